/*
 * Tests of orders through their whole path. Orders saved on the device are opened offline with
 * totals computed from local tables, edited in place and deleted, and when sent, new clients go
 * first and take the server's ids. Failures when sending clients or orders keep everything local
 * and show the server's reason or "error". The user's server-side orders are then listed,
 * filtered, read from a cache when offline and cloned into the cart. guardarPedido builds a
 * pending order through the cart screens and nuevoCliente fills the new-client form; the tests
 * check local state by counting rows in Pedidos, PedidosProductos, PedidoActual and Clientes.
 */
package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Los pedidos: pendientes en el dispositivo, su envío, los del servidor y su detalle. */
public class PedidosTest extends PruebaTienda {

	@Test
	public void unPedidoPendienteSeAbreSinConexionYSeBorra() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		// Client 58 with two lines: REF100 x2 and REF111 x1.
		guardarPedido(pantalla, "58", "REF100", "2", "REF111", "1");
		pulsarInicio(pantalla, R.string.pedidos_pendientes);
		PedidosListado listado = (PedidosListado) fragmento(pantalla);
		// Opened from the home button the send bar stays hidden; the drawer entry used in the
		// sending tests shows it.
		assertEquals(View.GONE, listado.getView().findViewById(R.id.barraEnvio).getVisibility());
		assertEquals("Ferretería Modelo", texto(fila(listado.lista, 0), R.id.text1));
		// Un cliente sin país: el detalle lo deja en blanco
		new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase()
				.execSQL("UPDATE Clientes SET Pais='' WHERE IdCliente='58'");

		// El detalle se calcula con los datos locales: tarifa 2 del cliente 58, IVA y recargo por tipo
		listado.lista.performItemClick(fila(listado.lista, 0), 0, 0);
		View detalle = fragmento(pantalla).getView();
		assertEquals(contexto().getString(R.string.pedido_de) + " Ferretería Modelo", texto(detalle, R.id.tituloPedido));
		assertTrue(texto(detalle, R.id.textEstado).endsWith(contexto().getString(R.string.pendiente)));
		assertTrue(!texto(detalle, R.id.textDireccion).contains("null"));
		// One child per order line.
		assertEquals(2, ((ViewGroup) detalle.findViewById(R.id.listView)).getChildCount());
		assertTrue(texto(detalle, R.id.textTotalsinIvas).endsWith("39.43"));
		ViewGroup totales = detalle.findViewById(R.id.linearTotales);
		// The totals block has five rows here; the fifth ends with the final amount 47.07.
		assertEquals(5, totales.getChildCount());
		assertTrue(((TextView) totales.getChildAt(4)).getText().toString().endsWith("47.07"));

		pantalla.onBackPressed();
		listado = (PedidosListado) fragmento(pantalla);
		fila(listado.lista, 0).findViewById(R.id.borrar).performClick();
		// Delete asks for confirmation; the positive button confirms.
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, listado.lista.getAdapter().getCount());
		assertEquals(0, contar("SELECT * FROM Pedidos"));
		// Deleting the order also removes its lines.
		assertEquals(0, contar("SELECT * FROM PedidosProductos"));
	}

	@Test
	public void modificarUnPedidoPendienteLoGuardaEnElMismo() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		guardarPedido(pantalla, "58", "REF100", "2");
		pulsarInicio(pantalla, R.string.pedidos_pendientes);
		PedidosListado listado = (PedidosListado) fragmento(pantalla);
		listado.lista.performItemClick(fila(listado.lista, 0), 0, 0);
		// Modify loads the pending order back into the cart with its client and notes.
		fragmento(pantalla).getView().findViewById(R.id.botonModificar).performClick();

		ListadoCarro carro = (ListadoCarro) fragmento(pantalla);
		// The order's client is restored as the current client in the preferences.
		assertEquals("58", prefs().getString("idCliente", ""));
		assertEquals("Urgente", texto(carro.getView(), R.id.editTextObservaciones));
		ViewGroup filas = carro.getView().findViewById(R.id.listBuscador);
		assertEquals(1, filas.getChildCount());
		// Tapping the quantity opens the input dialog, where 5 replaces 2.
		filas.getChildAt(0).findViewById(R.id.textCantidad).performClick();
		escribirDialogo("5");
		carro.getView().findViewById(R.id.buttonGuardar).performClick();

		assertEquals(1, contar("SELECT * FROM Pedidos"));
		assertEquals(1, contar("SELECT * FROM PedidosProductos"));
		// Still one order under IdPedido 0 with one line, now 5 units: the save updated the same
		// order instead of adding a new one.
		assertEquals(1, contar("SELECT * FROM PedidosProductos WHERE IdPedido=0 AND IdProducto=100 AND Cantidad=5"));
	}

	@Test
	public void enviarMandaAntesLosClientesNuevosYQuitaLosPedidosAceptados() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		// The new client is then chosen by its local id -4.
		nuevoCliente(pantalla, "Afilados Sur");
		guardarPedido(pantalla, "-4", "REF100", "1");
		guardarPedido(pantalla, "58", "REF105", "1");

		// Drawer item 3 opens the pending orders with the send bar visible.
		pantalla.onNavigationDrawerItemSelected(3);
		PedidosListado listado = (PedidosListado) fragmento(pantalla);
		assertEquals(View.VISIBLE, listado.getView().findViewById(R.id.barraEnvio).getVisibility());
		CheckBox todos = listado.getView().findViewById(R.id.botTodos);
		// Select-all ticks every row and a second click clears them all.
		todos.performClick();
		assertTrue(marcada(listado, 0) && marcada(listado, 1));
		todos.performClick();
		assertTrue(!marcada(listado, 0) && !marcada(listado, 1));
		// Solo el pedido del cliente nuevo
		int fila = listado.listaPedidos.get(0).getIdCliente().equals("-4") ? 0 : 1;
		fila(listado.lista, fila).findViewById(R.id.checkBox).performClick();
		listado.getView().findViewById(R.id.botEnviar).performClick();
		// After a successful send the screen switches to the server order list.
		esperar(() -> fragmento(pantalla) instanceof MisPedidosListado);
		assertEquals(contexto().getString(R.string.elementos_enviados), ShadowToast.getTextOfLatestToast());

		// El cliente toma el id del servidor; el pedido aceptado sale de las tablas locales
		assertEquals(0, contar("SELECT * FROM Clientes WHERE IdCliente='-4'"));
		assertEquals(1, contar("SELECT * FROM Clientes WHERE IdCliente='61' AND Nombre='Afilados Sur'"));
		// Only client 58's order, which was not selected, stays on the device.
		assertEquals(1, contar("SELECT * FROM Pedidos"));
		assertEquals(1, contar("SELECT * FROM Pedidos WHERE IdCliente='58'"));
		assertEquals(0, contar("SELECT * FROM PedidosProductos WHERE IdProducto=100"));
		// Y el servidor ya lo lista, a nombre del cliente nuevo
		ListView misPedidos = ((MisPedidosListado) fragmento(pantalla)).lista;
		// The server list now has three orders, the new 815 first, under the new client's name.
		esperar(() -> misPedidos.getAdapter().getCount() == 3);
		assertEquals("815", texto(fila(misPedidos, 0), R.id.textCodigo));
		assertEquals("Afilados Sur", texto(fila(misPedidos, 0), R.id.text1));
	}

	@Test
	public void siElEnvioDeClientesFallaLoAvisaYNoMandaLosPedidos() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		// Un nombre en blanco pasa la validación de la app, pero el servidor lo rechaza
		nuevoCliente(pantalla, " ");
		guardarPedido(pantalla, "58", "REF100", "1");
		pantalla.onNavigationDrawerItemSelected(3);
		PedidosListado listado = (PedidosListado) fragmento(pantalla);
		((CheckBox) listado.getView().findViewById(R.id.botTodos)).performClick();

		// Sin una respuesta que leer (sesión rechazada) el aviso dice "error"
		String firma = prefs().getString("firma", "");
		// commit writes at once, so the send below uses the bad signature.
		prefs().edit().putString("firma", "mala").commit();
		listado.getView().findViewById(R.id.botEnviar).performClick();
		// The wait matches on the title because another dialog may show first.
		esperar(() -> dialogoAbierto() != null && "ERROR".equals(shadowOf(dialogoAbierto()).getTitle().toString()));
		assertEquals("error", shadowOf(dialogoAbierto()).getMessage().toString());
		// The negative button dismisses the error so the send can be tried again.
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_NEGATIVE);

		prefs().edit().putString("firma", firma).commit();
		listado.getView().findViewById(R.id.botEnviar).performClick();
		esperar(() -> dialogoAbierto() != null && "ERROR".equals(shadowOf(dialogoAbierto()).getTitle().toString()));
		// The server's reason for rejecting the blank name is shown as the dialog message.
		assertEquals("Falta el nombre del cliente ", shadowOf(dialogoAbierto()).getMessage().toString());
		assertTrue(fragmento(pantalla) instanceof PedidosListado);
		assertEquals(1, contar("SELECT * FROM Pedidos"));
		// The order and the client with local id -4 are both kept for a later try.
		assertEquals(1, contar("SELECT * FROM Clientes WHERE IdCliente='-4'"));
	}

	@Test
	public void siElEnvioDePedidosFallaLoAvisaYLosConserva() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		guardarPedido(pantalla, "57", "REF100", "1");
		pantalla.onNavigationDrawerItemSelected(3);
		PedidosListado listado = (PedidosListado) fragmento(pantalla);
		((CheckBox) listado.getView().findViewById(R.id.botTodos)).performClick();
		// Sesión rechazada: el servidor no da la lista de pedidos aceptados
		prefs().edit().putString("firma", "mala").commit();
		listado.getView().findViewById(R.id.botEnviar).performClick();
		// The failed send ends with the progress dialog closed and an "error" toast.
		esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("error", ShadowToast.getTextOfLatestToast());
		assertTrue(fragmento(pantalla) instanceof PedidosListado);
		// The order stays in the table.
		assertEquals(1, contar("SELECT * FROM Pedidos"));
	}

	@Test
	public void unaRespuestaDeErrorNoBorraLaCacheDeMisPedidos() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.mis_pedidos);
		MisPedidosListado misPedidos = (MisPedidosListado) fragmento(pantalla);
		// The first online visit to the list and a detail fills the cache used offline below.
		esperar(() -> misPedidos.lista.getAdapter().getCount() == 2);
		misPedidos.lista.performItemClick(fila(misPedidos.lista, 0), 0, 0);
		ViewGroup lineas = fragmento(pantalla).getView().findViewById(R.id.listView);
		esperar(() -> lineas.getChildCount() == 2);
		pantalla.onBackPressed();
		esperar(() -> fragmento(pantalla) == misPedidos && !ShadowDialog.getLatestDialog().isShowing());

		// Sesión rechazada (NUSER) en el detalle, que borra la sesión, y luego en la lista
		prefs().edit().putString("firma", "mala").commit();
		misPedidos.lista.performItemClick(fila(misPedidos.lista, 0), 0, 0);
		// The rejected session leaves id at -1 in the preferences.
		esperar(() -> prefs().getInt("id", 0) == -1);
		pantalla.onBackPressed();
		esperar(() -> fragmento(pantalla) == misPedidos && !ShadowDialog.getLatestDialog().isShowing());

		// Sin conexión, tras volver a entrar, la lista y el detalle salen de la caché
		sesion("agente@tienda.example", "agente05");
		sinServidor(() -> {
			pantalla.onBackPressed();
			pulsarInicio(pantalla, R.string.mis_pedidos);
			MisPedidosListado sinConexion = (MisPedidosListado) fragmento(pantalla);
			esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
			// Both orders come from the cached list reply.
			assertEquals(2, sinConexion.lista.getAdapter().getCount());
			sinConexion.lista.performItemClick(fila(sinConexion.lista, 0), 0, 0);
			ViewGroup lineasCache = fragmento(pantalla).getView().findViewById(R.id.listView);
			esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
			// The detail's two lines also come from the cache.
			assertEquals(2, lineasCache.getChildCount());
		});
	}

	@Test
	public void misPedidosListaLosDelServidorYElDetalleSeClonaAlCarro() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.mis_pedidos);
		MisPedidosListado misPedidos = (MisPedidosListado) fragmento(pantalla);
		esperar(() -> misPedidos.lista.getAdapter().getCount() == 2);
		((EditText) misPedidos.getView().findViewById(R.id.autoCompleteTextView1)).setText("ferre");
		esperar(() -> misPedidos.lista.getAdapter().getCount() == 1);
		assertEquals("813", texto(fila(misPedidos.lista, 0), R.id.textCodigo));

		// El detalle viene de mostrarPedido.php: tarifa 2, IVA 21 % y recargo 5,2 %
		misPedidos.lista.performItemClick(fila(misPedidos.lista, 0), 0, 0);
		View detalle = fragmento(pantalla).getView();
		ViewGroup lineas = detalle.findViewById(R.id.listView);
		// The detail lines arrive from the server later than the screen, hence the wait.
		esperar(() -> lineas.getChildCount() == 2);
		assertTrue(texto(detalle, R.id.textAgente).endsWith("Ana García"));
		assertTrue(texto(detalle, R.id.textNombre).endsWith("Ferretería Modelo"));
		// Sin dirección de envío propia, la del cliente
		assertTrue(texto(detalle, R.id.textDireccionEnvio).contains("Madrid"));
		assertEquals("Cliente nuevo en la zona", texto(detalle, R.id.textObservacionesPrivado));
		assertTrue(texto(lineas.getChildAt(0), R.id.textPrecioTotal).startsWith("101.76"));
		// Taxes on the 140.01 base: 21 % is 29.40, 5.2 % is 7.28, and 140.01 + 29.40 + 7.28 =
		// 176.69.
		assertTrue(texto(detalle, R.id.textTotalsinIvas).endsWith("140.01"));
		ViewGroup totales = detalle.findViewById(R.id.linearTotales);
		assertEquals("I.V.A (21%): 29.40", ((TextView) totales.getChildAt(0)).getText().toString());
		assertEquals(contexto().getString(R.string.recargo) + " (5.2%): 7.28", ((TextView) totales.getChildAt(1)).getText().toString());
		assertEquals(contexto().getString(R.string.total) + ": 176.69", ((TextView) totales.getChildAt(2)).getText().toString());

		// Clonar: sus líneas al carro, para su cliente
		detalle.findViewById(R.id.botonCargar).performClick();
		assertTrue(fragmento(pantalla) instanceof ListadoCarro);
		// Cloning also makes the order's client 58 the current client.
		assertEquals("58", prefs().getString("idCliente", ""));
		// Each order line becomes a cart row with its quantity: 6 of product 103 and 1 of product
		// 108.
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=103 AND Cantidad=6"));
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=108 AND Cantidad=1"));
		// The cart shows exactly the two cloned lines.
		assertEquals(2, ((ViewGroup) fragmento(pantalla).getView().findViewById(R.id.listBuscador)).getChildCount());
	}

	@Test
	public void misPedidosNoSeRepitenAlVolverDelDetalle() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.mis_pedidos);
		MisPedidosListado misPedidos = (MisPedidosListado) fragmento(pantalla);
		esperar(() -> misPedidos.lista.getAdapter().getCount() == 2);
		misPedidos.lista.performItemClick(fila(misPedidos.lista, 0), 0, 0);
		// The detail's own back button rebuilds the list fragment's view.
		fragmento(pantalla).getView().findViewById(R.id.botonVolver).performClick();
		// La vista de nuevo creada vuelve a pedir la lista: se espera a que su aviso de carga se cierre
		esperar(() -> fragmento(pantalla) == misPedidos && !ShadowDialog.getLatestDialog().isShowing());
		// La búsqueda filtra lo cargado: un solo pedido de Ferretería Modelo, no dos iguales
		((EditText) misPedidos.getView().findViewById(R.id.autoCompleteTextView1)).setText("ferre");
		ArrayAdapter<Pedido> pedidos = misPedidos.adapterClientes;
		// The wait ends when the filter leaves under two rows or the first two are the same order;
		// the count of 1 then rules out a duplicate in either case.
		esperar(() -> pedidos.getCount() < 2 || pedidos.getItem(0).getIdPedido().equals(pedidos.getItem(1).getIdPedido()));
		assertEquals(1, pedidos.getCount());
	}

	// ---- Ayudas ----

	/**
	 * Desde el carro de la barra superior: elige el cliente, añade cada par código-cantidad con el
	 * buscador del carro y lo guarda con la observación "Urgente".
	 */
	private static void guardarPedido(PantallaInicio pantalla, String idCliente, String... lineas) {
		// The cart action opens the client list for an agent or the cart directly for a client.
		pantalla.onOptionsItemSelected(pantalla.menu_superior.findItem(R.id.action_carro));
		// El cliente va directo a su carro; el agente lo elige antes
		if (fragmento(pantalla) instanceof ClientesListado) {
			ClientesListado clientes = (ClientesListado) fragmento(pantalla);
			// El botón de elegir esconde el teclado del foco actual (en Robolectric hay que darlo)
			shadowOf(pantalla).setCurrentFocus(clientes.campoBuscar);
			// Every row whose client id matches is clicked, with no early exit.
			for (int i = 0; i < clientes.lista.getAdapter().getCount(); i++) {
				if (((Cliente) clientes.lista.getAdapter().getItem(i)).getIdCliente().equals(idCliente)) {
					fila(clientes.lista, i).findViewById(R.id.botonCliente).performClick();
				}
			}
		}
		View carro = fragmento(pantalla).getView();
		AutoCompleteTextView buscador = carro.findViewById(R.id.autcompletarCarro);
		// lineas holds code and quantity pairs; an odd count throws when the quantity is read.
		for (int i = 0; i < lineas.length; i += 2) {
			String codigo = lineas[i];
			buscador.setText(codigo);
			// The search is awaited until its only suggestion is the product with exactly that
			// code.
			esperar(() -> buscador.getAdapter().getCount() == 1 && ((Producto) buscador.getAdapter().getItem(0)).getCodigo().equals(codigo));
			// The listener is called directly for position 0, with null parent and view.
			buscador.getOnItemClickListener().onItemClick(null, null, 0, 0);
			// The quantity dialog opened by the pick takes the units.
			escribirDialogo(lineas[i + 1]);
		}
		((EditText) carro.findViewById(R.id.editTextObservaciones)).setText("Urgente");
		carro.findViewById(R.id.buttonGuardar).performClick();
		// A successful save returns to the home screen.
		assertTrue(fragmento(pantalla) instanceof Inicio);
	}

	/** Da de alta un cliente desde el botón de la portada, con el nombre dado. */
	private static void nuevoCliente(PantallaInicio pantalla, String nombre) {
		pulsarInicio(pantalla, R.string.nuevo_cliente);
		NuevoCliente formulario = (NuevoCliente) fragmento(pantalla);
		// The form is filled only after the province spinner has loaded entries.
		esperar(() -> ((Spinner) formulario.getView().findViewById(R.id.spinnerProvincia)).getCount() > 0);
		// campos and valores are parallel: the same index is one field and its text.
		int[] campos = {R.id.editTextNombre, R.id.editTextCif, R.id.editTextDireccion, R.id.editTextLocalidad,
				R.id.editTextCP, R.id.editTextTelefono, R.id.editTextEmail};
		String[] valores = {nombre, "B02999999", "C/ Real 5", "Albacete", "02002", "967333444", "afilados@sur.example"};
		for (int i = 0; i < campos.length; i++) {
			((EditText) formulario.getView().findViewById(campos[i])).setText(valores[i]);
		}
		formulario.getView().findViewById(R.id.buttonGuardar).performClick();
		// Saving goes back to the home screen; the test then uses the client's local id.
		assertTrue(fragmento(pantalla) instanceof Inicio);
	}

	private static boolean marcada(PedidosListado listado, int posicion) {
		// The row's own checkbox marks the order for sending.
		return ((CheckBox) fila(listado.lista, posicion).findViewById(R.id.checkBox)).isChecked();
	}
}

package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** El carro: abrirlo, sus líneas y su cabecera, cambiar o quitar líneas, guardarlo como pedido o borrarlo. */
public class CarroTest extends PruebaTienda {

	@Test
	public void elClienteAbreSuCarroYAnadeUnProductoConSuPrecio() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		assertEquals(R.drawable.carro, iconoCarro(pantalla));
		ListadoCarro carro = (ListadoCarro) abrirCarro(pantalla);
		assertEquals("57", prefs().getString("idCliente", ""));
		// El cliente 57 tiene un vencimiento sin pagar: banda roja y botón de vencimientos
		View vista = carro.getView();
		assertEquals("Cuchillería Ejemplo SL", texto(vista, R.id.nombreCliente));
		assertEquals(Color.RED, ((ColorDrawable) vista.findViewById(R.id.fondoCliente).getBackground()).getColor());
		assertEquals(View.VISIBLE, vista.findViewById(R.id.botonVencimiento).getVisibility());

		// Tarifa 1: 12,50 con el 5 % de PrecioMinimo como descuento
		anadir(carro, "REF100", "2");
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=100 AND Cantidad=2"));
		assertEquals(R.drawable.carro2, iconoCarro(pantalla));

		// Al volver a abrirlo, las filas salen de PedidoActual
		View fila = ((LinearLayout) abrirCarro(pantalla).getView().findViewById(R.id.listBuscador)).getChildAt(0);
		assertEquals("12.50 €", texto(fila, R.id.textPrecio));
		assertEquals("-5.0%", texto(fila, R.id.textDto));
		assertEquals("23.75 €", texto(fila, R.id.textPrecioTotal));
		assertEquals(R.drawable.disponible, shadowOf(((ImageView) fila.findViewById(R.id.imagenDisponible)).getDrawable()).getCreatedFromResId());
		assertEquals("23.75 €", texto(fragmento(pantalla).getView(), R.id.subtotal));
	}

	@Test
	public void cambiarLaCantidadRepreciaLaLineaYBorrarLaQuita() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		ListadoCarro carro = (ListadoCarro) abrirCarro(pantalla);
		anadir(carro, "REF100", "2");
		anadir(carro, "REF105", "3");
		LinearLayout lista = carro.getView().findViewById(R.id.listBuscador);
		View fila = lista.getChildAt(1);
		assertEquals("89.70 €", texto(fila, R.id.textPrecioTotal));

		// Desde 10 unidades el REF105 lleva un 10 % de descuento, y desde 12 el tramo de 28,40
		fila.findViewById(R.id.textCantidad).performClick();
		escribirDialogo("12");
		assertEquals("28.40 €", texto(fila, R.id.textPrecio));
		assertEquals("-10.0%", texto(fila, R.id.textDto));
		assertEquals("306.72 €", texto(fila, R.id.textPrecioTotal));
		assertEquals("330.47 €", texto(carro.getView(), R.id.subtotal));
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=105 AND Cantidad=12 AND Descuento=10 AND PrecioTotal BETWEEN 306.71 AND 306.73"));

		// De vuelta a 3: sin descuento en la fila ni en PedidoActual
		fila.findViewById(R.id.textCantidad).performClick();
		escribirDialogo("3");
		assertEquals("29.90 €", texto(fila, R.id.textPrecio));
		assertEquals("", texto(fila, R.id.textDto));
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=105 AND Cantidad=3 AND Descuento=0"));

		lista.getChildAt(0).findViewById(R.id.borrar).performClick();
		assertEquals(1, lista.getChildCount());
		assertEquals("89.70 €", texto(carro.getView(), R.id.subtotal));
		lista.getChildAt(0).findViewById(R.id.borrar).performClick();
		assertEquals(0, contar("SELECT * FROM PedidoActual"));
		assertEquals(R.drawable.carro, iconoCarro(pantalla));
	}

	@Test
	public void elAgenteEligeClienteYGuardaElCarroComoPedidoLocal() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		// Sin cliente elegido, el carro pasa antes por el listado de clientes
		assertTrue(abrirCarro(pantalla) instanceof ClientesListado);
		elegirCliente(pantalla, "58");
		ListadoCarro carro = (ListadoCarro) fragmento(pantalla);
		View vista = carro.getView();
		assertEquals("Ferretería Modelo", texto(vista, R.id.nombreCliente));
		// Sin vencimientos pendientes: ni banda roja ni botón; el agente tiene observaciones privadas
		assertEquals(View.GONE, vista.findViewById(R.id.botonVencimiento).getVisibility());
		assertTrue(!(vista.findViewById(R.id.fondoCliente).getBackground() instanceof ColorDrawable));
		assertEquals(View.VISIBLE, vista.findViewById(R.id.marcoObservacionesPrivado).getVisibility());
		anadir(carro, "REF100", "2");
		((EditText) vista.findViewById(R.id.editTextObservaciones)).setText("Urgente");
		((EditText) vista.findViewById(R.id.textObservacionesPrivado)).setText("Paga al contado");
		vista.findViewById(R.id.buttonGuardar).performClick();

		assertEquals(contexto().getString(R.string.pedido_guardado), ShadowToast.getTextOfLatestToast());
		assertTrue(fragmento(pantalla) instanceof Inicio);
		assertEquals(1, contar("SELECT * FROM Pedidos WHERE IdPedido=0 AND IdCliente='58' AND Observaciones='Urgente'"
				+ " AND ObservacionesPrivado='Paga al contado' AND IdPropietario=5 AND TipoPropietario=2"));
		assertEquals(1, contar("SELECT * FROM PedidosProductos WHERE IdPedido=0 AND IdProducto=100 AND Cantidad=2"));
		assertEquals(0, contar("SELECT * FROM PedidoActual"));
		assertEquals("", prefs().getString("idCliente", "x"));
		assertEquals("", prefs().getString("ObservacionesPrivado", "x"));
		// Atrás vuelve al carro ya guardado, sin cliente: añadir pasa antes por el listado de clientes
		pantalla.onBackPressed();
		anadir((ListadoCarro) fragmento(pantalla), "REF105", "1");
		assertTrue(fragmento(pantalla) instanceof ClientesListado);
		assertEquals(0, contar("SELECT * FROM PedidoActual"));

		// El siguiente pedido toma el id uno menor
		abrirCarro(pantalla);
		elegirCliente(pantalla, "60");
		anadir((ListadoCarro) fragmento(pantalla), "REF105", "1");
		fragmento(pantalla).getView().findViewById(R.id.buttonGuardar).performClick();
		assertEquals(1, contar("SELECT * FROM Pedidos WHERE IdPedido=-1 AND IdCliente='60'"));
	}

	@Test
	public void borrarElCarroPideConfirmacion() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		anadir((ListadoCarro) abrirCarro(pantalla), "REF100", "1");
		fragmento(pantalla).getView().findViewById(R.id.buttonBorrar).performClick();
		assertEquals(contexto().getString(R.string.borrar_aviso), shadowOf(dialogoAbierto()).getMessage());
		// "No" sale del carro sin tocarlo
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(fragmento(pantalla) instanceof Inicio);
		assertEquals(1, contar("SELECT * FROM PedidoActual"));

		abrirCarro(pantalla).getView().findViewById(R.id.buttonBorrar).performClick();
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(fragmento(pantalla) instanceof Inicio);
		assertEquals(0, contar("SELECT * FROM PedidoActual"));
	}

	// ---- Ayudas ----

	/** Pulsa el carro de la barra superior y devuelve la pantalla que abre. */
	private static Fragment abrirCarro(PantallaInicio pantalla) {
		pantalla.onOptionsItemSelected(pantalla.menu_superior.findItem(R.id.action_carro));
		return fragmento(pantalla);
	}

	/** Escribe el código en el buscador del carro, toma la sugerencia y da la cantidad. */
	private static void anadir(ListadoCarro carro, String codigo, String cantidad) {
		AutoCompleteTextView buscador = carro.getView().findViewById(R.id.autcompletarCarro);
		buscador.setText(codigo);
		esperar(() -> buscador.getAdapter().getCount() == 1 && ((Producto) buscador.getAdapter().getItem(0)).getCodigo().equals(codigo));
		buscador.getOnItemClickListener().onItemClick(null, null, 0, 0);
		escribirDialogo(cantidad);
	}

	/** En ClientesListado, pulsa el botón de elegir del cliente dado. */
	private static void elegirCliente(PantallaInicio pantalla, String idCliente) {
		View vista = fragmento(pantalla).getView();
		// El botón de elegir esconde el teclado del foco actual: el usuario ha tocado el buscador
		// (ShadowActivity solo da un foco si se le asigna)
		shadowOf(pantalla).setCurrentFocus(vista.findViewById(R.id.autoCompleteTextView1));
		ListView lista = vista.findViewById(R.id.listViewClientes);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			if (((Cliente) lista.getAdapter().getItem(i)).getIdCliente().equals(idCliente)) {
				lista.getAdapter().getView(i, null, lista).findViewById(R.id.botonCliente).performClick();
				break;
			}
		}
		assertTrue(fragmento(pantalla) instanceof ListadoCarro);
	}

	private static int iconoCarro(PantallaInicio pantalla) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(pantalla.menu_superior.findItem(R.id.action_carro).getIcon()).getCreatedFromResId();
	}
}

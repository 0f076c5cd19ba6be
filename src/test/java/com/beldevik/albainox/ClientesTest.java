/*
 * Exercises the customer screens: an agent's customer list with its colour coding and name search,
 * choosing a customer, the customer sheet and its links, the user's own data opened from the side
 * menu, and creating or editing a customer through NuevoCliente. Tests read fragment fields such
 * as lista, campoBuscar or the form's edit texts and spinners directly. They adjust rows through
 * AlbainoxSQLiteHelper before a screen opens, and afterwards count matching rows with contar to
 * prove what was saved. escribir sets a field and idles the main looper so that work posted by the
 * change runs before the next step.
 */
package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Clientes: listado y elección, ficha y datos propios, cliente nuevo o modificado. */
public class ClientesTest extends PruebaTienda {

	/**
	 * The agent sees three of its own customers, with C57 on red and C58 with no background.
	 * Opening C58 sets idCliente to 58. The button on the Bazar search row selects customer 60,
	 * empties the cart, shows a toast and moves to ListadoCarro.
	 */
	@Test
	public void elAgenteVeSusClientesLosFiltraYEligeUno() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		// Una línea en el carro, que elegir cliente vacía
		new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase()
				.execSQL("INSERT INTO PedidoActual (IdProducto, Cantidad) VALUES (100, 1)");
		pulsarInicio(pantalla, R.string.mis_clientes);
		ClientesListado listado = (ClientesListado) fragmento(pantalla);

		// Solo los clientes del agente (C59 es de otro); rojo el que tiene vencimientos impagados
		ListView lista = listado.lista;
		assertEquals(3, lista.getAdapter().getCount());
		assertEquals("C57 - Cuchillería Ejemplo SL", texto(fila(lista, 0), R.id.text1));
		assertEquals(Color.RED, fondo(fila(lista, 0).findViewById(R.id.clienteElemento)));
		assertEquals("C58 - Ferretería Modelo", texto(fila(lista, 1), R.id.text1));
		assertNull(fila(lista, 1).findViewById(R.id.clienteElemento).getBackground());

		// Pulsar una fila abre su ficha, también sin ninguna vista con el foco
		lista.performItemClick(fila(lista, 1), 1, 1);
		// Idling the main looper lets the fragment transaction finish before the current fragment
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("58", ((VistaCliente) fragmento(pantalla)).idCliente);

		// De vuelta al listado, la búsqueda por nombre deja una fila y su botón elige el cliente
		pantalla.onBackPressed();
		ClientesListado otro = (ClientesListado) fragmento(pantalla);
		// A fresh ClientesListado is read after going back. The lower-case query still finds Bazar
		// Levante, so name matching ignores case.
		escribir(otro.campoBuscar, "bazar");
		esperar(() -> otro.lista.getAdapter().getCount() == 1);
		assertEquals("C60 - Bazar Levante", texto(fila(otro.lista, 0), R.id.text1));
		fila(otro.lista, 0).findViewById(R.id.botonCliente).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("60", prefs().getString("idCliente", ""));
		assertEquals(0, contar("SELECT * FROM PedidoActual"));
		assertEquals(contexto().getString(R.string.sel_cliente), ShadowToast.getTextOfLatestToast());
		assertTrue(fragmento(pantalla) instanceof ListadoCarro);
	}

	@Test
	public void laFichaMuestraLosDatosDelClienteYSusAccesos() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		// Las columnas opcionales sin valor (NULL) salen en blanco
		new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase()
				.execSQL("UPDATE Clientes SET Nombre2=NULL, Fax=NULL WHERE IdCliente='57'");
		pulsarInicio(pantalla, R.string.mis_clientes);
		tocarFila((ClientesListado) fragmento(pantalla), 0);
		View ficha = fragmento(pantalla).getView();

		// Datos de Clientes con los nombres de tarifa, forma de pago, provincia y país
		assertEquals("Client: Cuchillería Ejemplo SL", texto(ficha, R.id.textTitulo));
		assertEquals("C57", texto(ficha, R.id.editTextCodigo));
		assertEquals("B02000057", texto(ficha, R.id.editTextCif));
		assertEquals("", texto(ficha, R.id.editTextNombreFiscal));
		assertEquals("", texto(ficha, R.id.editTextFax));
		assertEquals("Tarifa general", texto(ficha, R.id.spinnerTarifa));
		assertEquals("Recibo a 30 días", texto(ficha, R.id.editTextFormasPago));
		assertEquals("Albacete", texto(ficha, R.id.spinnerProvincia));
		assertEquals("España", texto(ficha, R.id.spinnerPais));
		assertEquals("Pol. Ind. Campollano, nave 4", texto(ficha, R.id.editTextDireccionEnvio));
		// Un cliente ya enviado no se modifica
		assertEquals(View.INVISIBLE, ficha.findViewById(R.id.buttonModificar).getVisibility());

		// Sus accesos abren pedidos, vencimientos y facturas de este cliente
		ficha.findViewById(R.id.buttonPedidos).performClick();
		assertEquals("57", ((MisPedidosListado) fragmento(pantalla)).idCliente);
		pantalla.onBackPressed();
		fragmento(pantalla).getView().findViewById(R.id.buttonVencimientos).performClick();
		MisVencimientos vencimientos = (MisVencimientos) fragmento(pantalla);
		assertEquals(2, vencimientos.lista.getAdapter().getCount());
		// The title total is 181.5 over the two due dates, formatted with %.2f in the default
		// locale just as the screen formats it, for example 181.50 under an English locale.
		assertEquals("Due dates. Total: " + String.format("%.2f", 181.5), texto(vencimientos.getView(), R.id.textTitulo));
		pantalla.onBackPressed();
		fragmento(pantalla).getView().findViewById(R.id.buttonFacturas).performClick();
		FacturasListado facturas = (FacturasListado) fragmento(pantalla);
		// The due dates are asserted at once, but the invoice rows are waited for before row 1 is
		// read.
		esperar(() -> facturas.lista.getAdapter().getCount() == 2);
		assertEquals("C57 - Cuchillería Ejemplo SL", texto(fila(facturas.lista, 1), R.id.textNombre));
	}

	@Test
	public void elMenuMisDatosMuestraLosDelUsuario() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		// Los datos los completa refresh.php al volver la pantalla
		esperar(() -> !prefs().getString("Direccion", "").isEmpty());
		// Un dato de envío sin valor (NULL) sale en blanco
		new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase()
				.execSQL("UPDATE Clientes SET CargoEnvio=NULL WHERE IdCliente='57'");
		ListView menu = pantalla.findViewById(R.id.navigation_drawer);
		assertEquals(contexto().getString(R.string.menu_datos), menu.getAdapter().getItem(1));
		// Item 1 of the drawer is first checked to be menu_datos and then clicked through the
		// list's shadow.
		shadowOf(menu).performItemClick(1);
		View ficha = fragmento(pantalla).getView();

		// Opened from the menu, the sheet has an empty idCliente, unlike the 58 set when a list
		// row is clicked.
		assertEquals("", ((VistaCliente) fragmento(pantalla)).idCliente);
		assertEquals("Client: Cuchillería Ejemplo SL", texto(ficha, R.id.textTitulo));
		assertEquals("C/ Mayor 12", texto(ficha, R.id.editTextDireccion));
		assertEquals("cliente@tienda.example", texto(ficha, R.id.editTextEmail));
		assertEquals(View.GONE, ficha.findViewById(R.id.editTextCodigo).getVisibility());
		// El envío sale de su fila en Clientes
		assertEquals(View.VISIBLE, ficha.findViewById(R.id.vista_envio).getVisibility());
		assertEquals("Pol. Ind. Campollano, nave 4", texto(ficha, R.id.editTextDireccionEnvio));
		assertEquals("", texto(ficha, R.id.editTextCargoEnvio));
	}

	@Test
	public void nuevoClienteSeCompruebaSeGuardaYSeModifica() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.nuevo_cliente);
		NuevoCliente nuevo = (NuevoCliente) fragmento(pantalla);
		View vista = nuevo.getView();
		Spinner tarifa = vista.findViewById(R.id.spinnerTarifa);
		assertEquals(2, tarifa.getCount());
		assertEquals(3, nuevo.pago.getCount());
		assertEquals("España", nuevo.pais.getSelectedItem().toString());
		// Las provincias del país elegido
		esperar(() -> nuevo.provincia.getCount() == 3);

		// Sin datos: un aviso por campo obligatorio y nada guardado
		vista.findViewById(R.id.buttonGuardar).performClick();
		// All missing fields are gathered into one dialog message, so each field is checked with
		// contains. Closing with the negative button leaves the 4 existing customers unchanged.
		String aviso = shadowOf(dialogoAbierto()).getMessage().toString();
		assertTrue(aviso.contains(contexto().getString(R.string.error_cliente, contexto().getString(R.string.nombre))));
		assertTrue(aviso.contains(contexto().getString(R.string.error_cliente, "E-mail")));
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(4, contar("SELECT * FROM Clientes"));

		// Un CIF ya dado de alta tampoco vale
		escribir(nuevo.nombreEdit, "Afilados Sur");
		// The CIF is typed in lower case yet collides with C57's B02000057, so the duplicate check
		// ignores case.
		escribir(nuevo.cif, "b02000057");
		escribir(nuevo.direccion, "C/ Real 5");
		escribir(nuevo.localidad, "Albacete");
		escribir(nuevo.cpostal, "02002");
		escribir(nuevo.movil, "600111222");
		escribir(nuevo.email, "afilados@sur.example");
		nuevo.provincia.setSelection(1);
		vista.findViewById(R.id.buttonGuardar).performClick();
		// Only the CIF error remains, so the message is exactly one " - " line ending in a
		// newline.
		assertEquals(" - " + contexto().getString(R.string.error_cliente_cif) + "\n", shadowOf(dialogoAbierto()).getMessage().toString());
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_NEGATIVE);

		escribir(nuevo.cif, "B02999999");
		vista.findViewById(R.id.buttonGuardar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(contexto().getString(R.string.cliente_guardado), ShadowToast.getTextOfLatestToast());
		assertTrue(fragmento(pantalla) instanceof Inicio);
		// Id local negativo hasta enviarlo, del agente, con la provincia elegida
		assertEquals(1, contar("SELECT * FROM Clientes WHERE IdCliente='-4' AND Nombre='Afilados Sur'"
				+ " AND IdDelegado='5' AND Provincia='28' AND Pais='108'"));

		// En el listado sale en verde; su ficha deja modificarlo
		pulsarInicio(pantalla, R.string.mis_clientes);
		ListView lista = ((ClientesListado) fragmento(pantalla)).lista;
		// The row joins code and name, so a customer without a code shows " - " before its name.
		assertEquals(" - Afilados Sur", texto(fila(lista, 0), R.id.text1));
		// Light green marks the customer created on the device, against red for unpaid dues and no
		// background otherwise.
		assertEquals(Color.parseColor("#c7edd3"), fondo(fila(lista, 0).findViewById(R.id.clienteElemento)));
		tocarFila((ClientesListado) fragmento(pantalla), 0);
		View modificar = fragmento(pantalla).getView().findViewById(R.id.buttonModificar);
		assertEquals(View.VISIBLE, modificar.getVisibility());
		modificar.performClick();
		NuevoCliente edicion = (NuevoCliente) fragmento(pantalla);
		assertEquals("Afilados Sur", edicion.nombreEdit.getText().toString());
		// The province list fills in only after the form opens, so the test waits until the stored
		// province, Madrid, is selected again.
		esperar(() -> "Madrid".equals(String.valueOf(edicion.provincia.getSelectedItem())));
		escribir(edicion.telefono, "967333444");
		// Un país sin provincias también se guarda, sin provincia
		edicion.pais.setSelection(1);
		assertEquals("Francia", edicion.pais.getSelectedItem().toString());
		esperar(() -> edicion.provincia.getCount() == 0);
		edicion.getView().findViewById(R.id.buttonGuardar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// There are still 5 rows, so the edit updated customer -4 instead of adding one. Provincia
		// is stored empty because the new country has no provinces.
		assertEquals(5, contar("SELECT * FROM Clientes"));
		assertEquals(1, contar("SELECT * FROM Clientes WHERE IdCliente='-4' AND Telefono='967333444' AND Cif='B02999999'"
				+ " AND Pais='75' AND Provincia=''"));
	}

	@Test
	public void modificarUnClienteConservaSuFormaDePagoYSuPais() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		// Un cliente creado en el dispositivo, de Lisboa, con recibo a 30 días y con código, tipo, descuento,
		// recargo, IVA e impagado que el formulario no edita
		SQLiteDatabase bd = new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase();
		bd.execSQL("INSERT INTO Clientes (IdCliente,Codigo,Nombre,Nombre2,Cif,IdFormaPago,IdTarifa,IdDelegado,CuentaBancaria,Direccion,Localidad,"
				+ "CodigoPostal,Provincia,Pais,Telefono,Movil,Fax,Email,Observaciones,Tipo,IdDescuento,RecargoEquivalencia,IdIva,Impagado)"
				+ " VALUES ('-1','A1','Loja Nova','','PT500','2','1','5','','Rua 1',"
				+ "'Lisboa','1100','201','177','','910000000','','loja@nova.example','','1','1','1','E','1')");
		bd.close();
		pulsarInicio(pantalla, R.string.mis_clientes);
		tocarFila((ClientesListado) fragmento(pantalla), 0);
		fragmento(pantalla).getView().findViewById(R.id.buttonModificar).performClick();
		NuevoCliente edicion = (NuevoCliente) fragmento(pantalla);
		// Saving before the provinces load could store an empty province; the previous test shows
		// that a country with an empty list saves Provincia=''.
		esperar(() -> edicion.provincia.getCount() > 0);
		escribir(edicion.fax, "910000001");
		edicion.getView().findViewById(R.id.buttonGuardar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, contar("SELECT * FROM Clientes WHERE IdCliente='-1' AND Fax='910000001' AND IdFormaPago='2' AND Pais='177' AND Provincia='201'"
				+ " AND Codigo='A1' AND Tipo=1 AND IdDescuento=1 AND RecargoEquivalencia=1 AND IdIva='E' AND Impagado='1'"));
	}

	private static void escribir(EditText campo, String texto) {
		// Used for fields whose changes trigger further work, such as the search filter and the
		// form inputs.
		campo.setText(texto);
		shadowOf(Looper.getMainLooper()).idle();
	}
}

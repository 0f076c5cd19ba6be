package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * La sincronización de la base de datos (issue 4): versionesBBDD.php, la descarga por FTP de
 * DescargarDatos con sus cargadores, el reprecio del carro y de los pedidos guardados y el fallo del FTP.
 */
public class SincronizacionTest extends PruebaTienda {

	@Test
	public void descargaLosFicherosYGuardaLasVersiones() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();

		// Las tablas tienen el contenido de los ficheros del FTP
		assertEquals(12, contar("SELECT * FROM Productos"));
		assertEquals("REF100|12.5|5|30|1", fila("SELECT Codigo,Precio,PrecioMinimo,Stock,Iva FROM Productos WHERE IdProducto=100"));
		assertEquals("Navaja plegable roble", fila("SELECT Nombre FROM ProductosDescripcion WHERE IdProducto=100 AND IdIdioma='spa'"));
		assertEquals("Oak folding knife", fila("SELECT Nombre FROM ProductosDescripcion WHERE IdProducto=100 AND IdIdioma='eng'"));
		assertEquals("11|12.5|49|11.88|999999|11.25",
				fila("SELECT Unidades1,Precio1,Unidades2,Precio2,Unidades3,Precio3 FROM TarifasProductos WHERE IdTarifa='1' AND IdProducto='100'"));
		assertEquals("Cuchillería Ejemplo SL|1|1|5", fila("SELECT Nombre,IdTarifa,IdDescuento,IdDelegado FROM Clientes WHERE IdCliente='57'"));
		assertEquals(4, contar("SELECT * FROM Clientes"));
		assertEquals("123|2025-02-10|121.00|1", fila("SELECT Factura,FechaVencimiento,ImporteVencimiento,Estado FROM Vencimientos WHERE IdCliente='57' AND Ejercicio='2025'"));
		assertEquals(2, contar("SELECT * FROM Vencimientos WHERE IdCliente='57'"));
		assertEquals("Ana García|0", fila("SELECT Nombre,Ejecutivo FROM Agentes WHERE IdDelegado='5'"));
		assertEquals(2, contar("SELECT * FROM AgentesTarifas WHERE IdDelegado='5' AND IdTarifa IN ('1','2')"));
		assertEquals(2, contar("SELECT * FROM CondicionesEspeciales"));
		assertEquals(4, contar("SELECT * FROM DescuentosProductos WHERE IdDescuento='1'"));
		assertEquals(4, contar("SELECT * FROM SubfamiliasDescripcion WHERE IdIdioma='spa'"));
		assertEquals(3, contar("SELECT * FROM FormasPago"));
		// La copia local de cada fichero se borra tras cargarla
		assertFalse(new File(contexto().getFilesDir(), "PRODUCTOS.json").exists());

		// VersionBD guarda la versión y la fecha de cada módulo de modulos.json
		assertEquals(7, contar("SELECT * FROM VersionBD"));
		int[] versiones = {3, 5, 4, 2, 7, 6, 1};
		for (int modulo = 0; modulo < versiones.length; modulo++) {
			assertEquals(versiones[modulo] + "|2025-01-10", fila("SELECT Version,Fecha FROM VersionBD WHERE Modulo=" + modulo));
		}

		// La comprobación manual del menú lateral no encuentra nada nuevo
		pantalla.onNavigationDrawerItemSelected(2);
		String actualizada = contexto().getString(R.string.bd_actualizada);
		esperar(() -> actualizada.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(dialogoAbierto());
	}

	@Test
	public void elRepreciadoRespetaLaCantidadYElDescuentoDeCadaPedido() throws Exception {
		sesion("agente@tienda.example", "agente05");
		prefs().edit().putString("idCliente", "57").commit();
		// Dos pedidos guardados de clientes del agente con el mismo producto y el carro abierto;
		// REF105 lleva desde 10 unidades un 10 % de descuento por volumen
		SQLiteDatabase bd = new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase();
		bd.execSQL("INSERT INTO Pedidos (IdPedido,IdCliente,Fecha) VALUES (1,57,'2025-01-15'),(2,58,'2025-01-16')");
		bd.execSQL("INSERT INTO PedidosProductos (IdPedido,IdProducto,Cantidad,PrecioUnitario,PrecioTotal) VALUES (1,104,5,0,0),(2,104,20,0,0),(1,105,10,0,0)");
		bd.execSQL("INSERT INTO PedidoActual (IdProducto,Cantidad,Orden,PrecioUnitario,PrecioTotal,Descuento) VALUES (104,20,1,0,0,0),(105,10,2,0,0,0)");
		bd.close();

		pantallaSincronizada();

		// Cliente 57, tarifa 1: tramo hasta 11 unidades; cliente 58, tarifa 2
		assertEquals("5|14.5|72.5", fila("SELECT Cantidad,PrecioUnitario,PrecioTotal FROM PedidosProductos WHERE IdPedido=1 AND IdProducto=104"));
		assertEquals("20|12.32", fila("SELECT Cantidad,PrecioUnitario FROM PedidosProductos WHERE IdPedido=2"));
		assertEquals("269.1", fila("SELECT ROUND(PrecioTotal,2) FROM PedidosProductos WHERE IdProducto=105"));
		// El carro se precia con el cliente elegido (57): tramo de 12 a 49 unidades
		assertEquals("20|13.77", fila("SELECT Cantidad,PrecioUnitario FROM PedidoActual WHERE IdProducto=104"));
		assertEquals("29.9|10|269.1", fila("SELECT PrecioUnitario,Descuento,ROUND(PrecioTotal,2) FROM PedidoActual WHERE IdProducto=105"));
	}

	@Test
	public void sinFtpMuestraElErrorYGuardaVersionesCero() throws Exception {
		sesion("agente@tienda.example", "agente05");
		servidor.pararFtp();
		try {
			PantallaInicio pantalla = Robolectric.buildActivity(PantallaInicio.class).setup().get();
			esperar(() -> dialogoAbierto() != null);
			pulsar(dialogoAbierto(), DialogInterface.BUTTON_POSITIVE);
			String sinConexion = contexto().getString(R.string.no_internet);
			esperar(() -> dialogoAbierto() != null && sinConexion.equals(shadowOf(dialogoAbierto()).getMessage().toString()));

			// Una fila de versión 0 por módulo, así la próxima comprobación lo vuelve a descargar todo
			assertEquals(7, contar("SELECT * FROM VersionBD WHERE Version=0 AND Fecha=''"));
			assertEquals(7, contar("SELECT * FROM VersionBD"));
			assertEquals(0, contar("SELECT * FROM Productos"));
			assertFalse(pantalla.terminado);

			// Tras el aviso se vuelve a PantallaInicio
			pulsar(dialogoAbierto(), DialogInterface.BUTTON_POSITIVE);
			assertEquals(PantallaInicio.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
		} finally {
			servidor.arrancarFtp();
		}
	}

	@Test
	public void laColaDeFicherosSoloTieneLosDeLaUltimaComprobacion() throws Exception {
		sesion("agente@tienda.example", "agente05");
		// Todo al día salvo el módulo 0 (versión 2, el servidor tiene la 3): actualización opcional
		SQLiteDatabase bd = new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase();
		bd.execSQL("INSERT INTO VersionBD (Version,Modulo,Fecha) VALUES (2,0,''),(5,1,''),(4,2,''),(2,3,''),(7,4,''),(6,5,''),(1,6,'')");
		bd.close();

		ActivityController<PantallaInicio> controlador = Robolectric.buildActivity(PantallaInicio.class).setup();
		esperar(() -> dialogoAbierto() != null);
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_NEGATIVE);
		// Al volver a la pantalla se comprueba otra vez
		controlador.pause().resume();
		esperar(() -> dialogoAbierto() != null);
		assertEquals(Arrays.asList("IVAS.json", "FORMAS_PAGO.json", "PAISES.json", "PROVINCIAS.json"), controlador.get().ficheros);
	}

	@Test
	public void unFicheroQueFaltaEnElFtpDaLaDescargaPorFallida() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = Robolectric.buildActivity(PantallaInicio.class).setup().get();
		esperar(() -> dialogoAbierto() != null);
		dialogoAbierto().dismiss();

		new DescargarDatos(pantalla, new ArrayList<>(Arrays.asList("IVAS.json", "NO_ESTA.json")), new JSONArray()).execute(new ArrayList[0]);
		String sinConexion = contexto().getString(R.string.no_internet);
		esperar(() -> dialogoAbierto() != null && sinConexion.equals(shadowOf(dialogoAbierto()).getMessage().toString()));
	}

	@Test
	public void cargaBloquesSinDescripcionesYNoDaPorCargadoUnFicheroCortado() throws Exception {
		// Un bloque entero (BLOQUE_INSERT + 1 filas) sin descripciones y otro con una familia y un producto que sí las tienen
		JSONObject familia = new JSONArray(Files.readString(Path.of("stubs/datos/ftp/app/FAMILIAS.json"))).getJSONObject(0);
		String textoProductos = Files.readString(Path.of("stubs/datos/ftp/app/PRODUCTOS.json"));
		JSONObject producto = new JSONArray(textoProductos).getJSONObject(0);
		JSONArray familias = new JSONArray();
		JSONArray productos = new JSONArray();
		int filas = AlbainoxSQLiteHelper.BLOQUE_INSERT + 2;
		for (int i = 1; i <= filas; i++) {
			familias.put(new JSONObject(familia.toString()).put("IdFamilia", i).put("Descripcion", i < filas ? new JSONArray() : familia.getJSONArray("Descripcion")));
			productos.put(new JSONObject(producto.toString()).put("IdProducto", i).put("Descripcion", i < filas ? new JSONArray() : producto.getJSONArray("Descripcion")));
		}
		Files.writeString(new File(contexto().getFilesDir(), "FAMILIAS.json").toPath(), familias.toString());
		Files.writeString(new File(contexto().getFilesDir(), "PRODUCTOS.json").toPath(), productos.toString());
		AlbainoxSQLiteHelper bd = new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
		ProgressDialog progreso = new ProgressDialog(contexto());
		bd.actualizaFamilias(contexto(), "FAMILIAS.json", progreso);
		bd.actualizaProductos(contexto(), "PRODUCTOS.json", progreso);
		assertEquals(filas, contar("SELECT * FROM Familias"));
		assertEquals(2, contar("SELECT * FROM FamiliasDescripcion WHERE IdFamilia=" + filas));
		assertEquals(filas, contar("SELECT * FROM Productos"));
		assertEquals(2, contar("SELECT * FROM ProductosDescripcion WHERE IdProducto=" + filas));

		// Un fichero de productos cortado a medias deja el catálogo vacío: la carga avisa del fallo
		Files.writeString(new File(contexto().getFilesDir(), "PRODUCTOS.json").toPath(), textoProductos.substring(0, textoProductos.length() / 2));
		assertThrows(IOException.class, () -> bd.actualizaProductos(contexto(), "PRODUCTOS.json", progreso));
	}

	/** Primera fila de la consulta, columnas unidas por "|" (null si no hay filas). */
	private static String fila(String consulta) {
		SQLiteDatabase bd = new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getReadableDatabase();
		Cursor cursor = bd.rawQuery(consulta, null);
		String resultado = null;
		if (cursor.moveToFirst()) {
			StringBuilder columnas = new StringBuilder(cursor.getString(0));
			for (int i = 1; i < cursor.getColumnCount(); i++) {
				columnas.append('|').append(cursor.getString(i));
			}
			resultado = columnas.toString();
		}
		cursor.close();
		return resultado;
	}
}

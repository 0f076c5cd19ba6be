package com.beldevik.albainox;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import servidor.ServidorTienda;

/**
 * Base de las pruebas: arranca una vez el servidor sustituto de la tienda (stubs/) en este equipo,
 * apunta la app a él (tienda.url, tienda.ftp) y da las ayudas para esperar a las tareas de fondo.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaTienda {

	protected static ServidorTienda servidor;

	@Before
	public void prepararServidor() throws Exception {
		if (servidor == null) {
			servidor = new ServidorTienda(0, 21);
			servidor.arrancar();
			System.setProperty("tienda.url", servidor.getUrlBase() + "/");
			System.setProperty("tienda.ftp", ServidorTienda.IP);
		}
		servidor.reiniciarDatos();
	}

	protected static Context contexto() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs() {
		return contexto().getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
	}

	/** Ejecuta el hilo principal hasta que se cumple la condición (las tareas de fondo son reales). */
	protected static void esperar(BooleanSupplier condicion) {
		long limite = System.currentTimeMillis() + 20000;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > limite) {
				throw new AssertionError("Tiempo de espera agotado");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Guarda en MisDatos la sesión que da identificar.php, como la guarda MainActivity. */
	protected static void sesion(String email, String pwd) throws Exception {
		HashMap<String, String> datos = new HashMap<>();
		datos.put("email", email);
		datos.put("pwd", pwd);
		JSONObject usuario = new JSONObject(Constantes.envioPost(datos, Constantes.URL_BASE + "/identificar.php"));
		prefs().edit().putString("email", email).putString("contrasena", pwd)
				.putInt("id", usuario.getInt("Id")).putString("firma", usuario.getString("Contrasena"))
				.putInt("Tipo", usuario.getInt("Tipo")).putInt("Ejecutivo", usuario.getInt("Ejecutivo"))
				.putInt("Stock", usuario.getInt("Stock")).putString("Nombre", usuario.getString("Nombre"))
				.putString("idCliente", usuario.getInt("Tipo") != 2 ? usuario.getString("Id") : "").commit();
	}

	/** Abre PantallaInicio con la sesión guardada y acepta la descarga de la base de datos. */
	protected static PantallaInicio pantallaSincronizada() {
		PantallaInicio pantalla = Robolectric.buildActivity(PantallaInicio.class).setup().get();
		esperar(() -> dialogoAbierto() != null);
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_POSITIVE);
		esperar(() -> pantalla.terminado && contar("SELECT * FROM VersionBD") > 0);
		return pantalla;
	}

	protected static AlertDialog dialogoAbierto() {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		return dialogo != null && dialogo.isShowing() ? dialogo : null;
	}

	protected static void pulsar(AlertDialog dialogo, int boton) {
		assertNotNull(dialogo);
		dialogo.getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Fragment fragmento(PantallaInicio pantalla) {
		shadowOf(Looper.getMainLooper()).idle();
		return pantalla.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Pulsa el botón de la rejilla de Inicio con ese título. */
	protected static void pulsarInicio(PantallaInicio pantalla, int titulo) {
		pulsarInicio(pantalla, contexto().getString(titulo));
	}

	protected static void pulsarInicio(PantallaInicio pantalla, String titulo) {
		GridView rejilla = fragmento(pantalla).getView().findViewById(R.id.gridview);
		for (int i = 0; i < rejilla.getAdapter().getCount(); i++) {
			if (((BotonPortada) rejilla.getAdapter().getItem(i)).getTitulo().equals(titulo)) {
				rejilla.getAdapter().getView(i, null, rejilla).findViewById(R.id.imagenBoton).performClick();
				fragmento(pantalla);
				return;
			}
		}
		throw new AssertionError("No hay botón " + titulo);
	}

	/** Deja correr el hilo principal un momento (dibujado y selección de los desplegables). */
	protected static void pasar() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Toca una fila del listado de clientes. En un aparato el campo de búsqueda tiene el foco (la app
	 * lo usa para cerrar el teclado); el getCurrentFocus de Robolectric solo da el que se le pone.
	 */
	protected static void tocarFila(ClientesListado listado, int posicion) {
		shadowOf(listado.getActivity()).setCurrentFocus(listado.campoBuscar);
		listado.lista.performItemClick(fila(listado.lista, posicion), posicion, posicion);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Escribe en el diálogo de cantidad abierto y lo acepta. */
	protected static void escribirDialogo(String valor) {
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialogo).getView()).setText(valor);
		pulsar(dialogo, DialogInterface.BUTTON_POSITIVE);
	}

	/** La fila que dibuja el adaptador del listado en esa posición. */
	protected static View fila(ListView lista, int posicion) {
		return lista.getAdapter().getView(posicion, null, lista);
	}

	protected static String texto(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	protected static int fondo(View vista) {
		return ((ColorDrawable) vista.getBackground()).getColor();
	}

	/** Lo que se hace con el servidor sustituto cerrado. */
	protected interface Accion {
		void hacer() throws Exception;
	}

	/** Cierra el servidor sustituto durante la acción (las peticiones fallan) y lo vuelve a abrir en el mismo puerto. */
	protected static void sinServidor(Accion accion) throws Exception {
		int puerto = Integer.parseInt(servidor.getUrlBase().replaceAll(".*:", ""));
		servidor.parar();
		try {
			accion.hacer();
		} finally {
			servidor = new ServidorTienda(puerto, 21);
			servidor.arrancar();
		}
	}

	protected static int contar(String consulta, String... valores) {
		SQLiteDatabase bd = new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getReadableDatabase();
		Cursor cursor = bd.rawQuery(consulta, valores);
		int filas = cursor.getCount();
		cursor.close();
		return filas;
	}
}

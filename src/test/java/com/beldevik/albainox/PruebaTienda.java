package com.beldevik.albainox;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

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

	protected static int contar(String consulta, String... valores) {
		SQLiteDatabase bd = new AlbainoxSQLiteHelper(contexto(), "DBAlbainox", null, 17).getReadableDatabase();
		Cursor cursor = bd.rawQuery(consulta, valores);
		int filas = cursor.getCount();
		cursor.close();
		return filas;
	}
}

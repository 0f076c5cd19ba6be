/*
 * Covers the settings fragment and related app-wide behaviour: turning push registration off and
 * on, switching language, changing the password against the test server, wiping local data, the
 * version line, push message handling in GcmIntentService, contact, the web catalogue shown
 * without a session, and the exit prompt. Settings are reached through abrirDelMenu, which clicks
 * the drawer entry whose text matches a string resource. Server state is checked through servidor
 * and through direct POSTs built by datosLogin and identificar. The language buttons change the
 * JVM default Locale, so the Locale is saved when the instance is created and restored after each
 * test.
 */
package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Configuración (notificaciones, idioma, contraseña, borrar datos, versión), notificaciones push,
 * contacto, catálogo web y salir de la aplicación.
 */
public class ConfiguracionTest extends PruebaTienda {

	/**
	 * JUnit creates a new instance for each test, so this holds the Locale as it was before that
	 * test's body ran.
	 */
	private final Locale idiomaInicial = Locale.getDefault();

	@After
	public void restaurarIdioma() {
		Locale.setDefault(idiomaInicial);
	}

	@Test
	public void notificacionesApagarYEncenderVuelveARegistrar() throws Exception {
		Settings.Secure.putString(contexto().getContentResolver(), Settings.Secure.ANDROID_ID, "dispositivo18");
		// registration_id is kept in the InicioActivity preferences file, not in prefs(), so that
		// file is opened by name.
		SharedPreferences registro = contexto().getSharedPreferences("InicioActivity", Context.MODE_PRIVATE);
		sesion("cliente@tienda.example", "cliente57");
		// Al entrar con sesión la app registra el dispositivo
		Robolectric.buildActivity(InicioActivity.class).setup();
		esperar(() -> servidor.dispositivo("dispositivo18") != null && !registro.getString("registration_id", "").isEmpty());
		// The first GcmId is kept to prove that the later registration is a new one.
		String primerId = servidor.dispositivo("dispositivo18").getString("GcmId");

		Configuracion configuracion = (Configuracion) abrirDelMenu(pantallaSincronizada(), R.string.menu_settings);
		// Apagar: NOTIFICACION false y el servidor borra el dispositivo
		configuracion.boton_notificacion.performClick();
		assertFalse(prefs().getBoolean("NOTIFICACION", true));
		esperar(() -> servidor.dispositivo("dispositivo18") == null);

		// Encender: NOTIFICACION true y el registration id borrado donde lo guarda RegisterApp
		configuracion.boton_notificacion.performClick();
		assertTrue(prefs().getBoolean("NOTIFICACION", false));
		assertEquals("", registro.getString("registration_id", null));

		// El siguiente arranque registra de nuevo
		Robolectric.buildActivity(InicioActivity.class).setup();
		esperar(() -> servidor.dispositivo("dispositivo18") != null);
		assertNotEquals(primerId, servidor.dispositivo("dispositivo18").getString("GcmId"));
	}

	@Test
	public void idiomasCambianElLocaleYReabrenLaPantalla() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		Configuracion configuracion = (Configuracion) abrirDelMenu(pantalla, R.string.menu_settings);
		int[] botones = {R.id.botEspanol, R.id.botIngles, R.id.botFrances};
		String[] idiomas = {"es", "en", "fr"};
		for (int i = 0; i < botones.length; i++) {
			configuracion.getView().findViewById(botones[i]).performClick();
			assertEquals(idiomas[i], Locale.getDefault().getLanguage());
			assertEquals(idiomas[i], contexto().getString(R.string.idioma_web));
			assertTrue(pantalla.isFinishing());
			// getNextStartedActivity consumes the intent it returns, so each round reads the
			// restart caused by that round's click.
			Intent reinicio = shadowOf(pantalla).getNextStartedActivity();
			assertEquals(PantallaInicio.class.getName(), reinicio.getComponent().getClassName());
			if (idiomas[i].equals("en")) {
				// La pantalla reabierta sale en inglés
				PantallaInicio reabierta = Robolectric.buildActivity(PantallaInicio.class, reinicio).setup().get();
				GridView rejilla = fragmento(reabierta).getView().findViewById(R.id.gridview);
				assertEquals("New products", ((BotonPortada) rejilla.getAdapter().getItem(1)).getTitulo());
			}
		}
	}

	@Test
	public void cambiarContrasena() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		Configuracion configuracion = (Configuracion) abrirDelMenu(pantallaSincronizada(), R.string.menu_settings);
		EditText actual = configuracion.getView().findViewById(R.id.contrasenaActual);
		EditText nueva = configuracion.getView().findViewById(R.id.contrasenaNueva);
		TextView boton = configuracion.getView().findViewById(R.id.cambiaContrasena);

		// Menos de 6 caracteres: aviso, nada enviado, y el botón sigue sirviendo para corregir
		actual.setText("cliente57");
		nueva.setText("corta");
		boton.performClick();
		assertEquals(contexto().getString(R.string.contrasena_caracteres), ShadowToast.getTextOfLatestToast());
		assertTrue(boton.isEnabled());

		// Sin conexión: aviso, y el botón sigue sirviendo para reintentar
		nueva.setText("nueva123");
		ConnectivityManager red = (ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved so it can be restored after the offline check; without that,
		// every later step would run offline.
		NetworkInfo activa = red.getActiveNetworkInfo();
		shadowOf(red).setActiveNetworkInfo(null);
		boton.performClick();
		assertEquals(contexto().getString(R.string.no_internet), shadowOf(dialogoAbierto()).getMessage().toString());
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(boton.isEnabled());
		shadowOf(red).setActiveNetworkInfo(activa);

		// El servidor no contesta: aviso, y el botón sigue sirviendo
		sinServidor(() -> {
			boton.performClick();
			esperar(() -> contexto().getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(boton.isEnabled());
		});

		boton.performClick();
		esperar(() -> contexto().getString(R.string.contrasena_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("nueva123", prefs().getString("contrasena", ""));
		// La firma guardada es la que da ahora el servidor con la contraseña nueva
		assertEquals(identificar("nueva123").getString("Contrasena"), prefs().getString("firma", ""));
		// The raw reply is read here, not through identificar, because a NOK text is not JSON.
		assertTrue(Constantes.envioPost(datosLogin("cliente57"), Constantes.URL_BASE + "/identificar.php").startsWith("NOK"));
	}

	@Test
	public void contrasenaActualErronea() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		Configuracion configuracion = (Configuracion) abrirDelMenu(pantalla, R.string.menu_settings);
		// Contraseña actual errónea: el servidor dice NOK y la app borra la sesión y pide entrar
		((EditText) configuracion.getView().findViewById(R.id.contrasenaActual)).setText("erronea1");
		((EditText) configuracion.getView().findViewById(R.id.contrasenaNueva)).setText("nueva123");
		configuracion.getView().findViewById(R.id.cambiaContrasena).performClick();
		esperar(() -> contexto().getString(R.string.identificacion_mal).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", prefs().getString("firma", ""));
		assertEquals(MainActivity.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
		// En el servidor sigue valiendo la contraseña de antes
		assertEquals(57, identificar("cliente57").getInt("Id"));
	}

	@Test
	public void eliminarDatosBorraLaBaseYReabre() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		Configuracion configuracion = (Configuracion) abrirDelMenu(pantalla, R.string.menu_settings);
		File cache = new File(contexto().getCacheDir(), "imagen.jpg");
		assertTrue(cache.createNewFile());

		configuracion.eliminarDatos.performClick();
		// Nothing is deleted until the positive button of this titled confirmation dialog is
		// pressed.
		assertEquals(contexto().getString(R.string.eliminar_datos), shadowOf(dialogoAbierto()).getTitle().toString());
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(contexto().getDatabasePath(AlbainoxSQLiteHelper.NOMBRE_DB).exists());
		assertFalse(cache.exists());
		assertTrue(pantalla.isFinishing());
		assertEquals(PantallaInicio.class.getName(), shadowOf(pantalla).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lineaDeVersion() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		Configuracion configuracion = (Configuracion) abrirDelMenu(pantallaSincronizada(), R.string.menu_settings);
		// Versión de la app, 17 y la versión de cada módulo (modulos.json) y la fecha de descarga
		assertEquals("Version: 1.0\nDB version: 17.3.5.4.2.7.6.1 - " + prefs().getString("fechaDescarga", "?"),
				configuracion.versionApp.getText().toString());
	}

	@Test
	public void notificacionPush() throws Exception {
		// A RECEIVE broadcast carrying the Notice extra reaches the app's receiver, which starts
		// GcmIntentService. The captured service intent is then run directly so that the resulting
		// notification can be read.
		Intent mensaje = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.beldevik.albainox")
				.setPackage("com.beldevik.albainox").putExtra("Notice", "Nuevas ofertas");
		contexto().sendBroadcast(mensaje);
		shadowOf(Looper.getMainLooper()).idle();
		Intent servicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), servicio.getComponent().getClassName());

		// handleIntent runs the service's work on the test thread, so the notification exists as
		// soon as the call returns.
		Robolectric.buildIntentService(GcmIntentService.class, servicio).create().handleIntent();
		Notification aviso = notificacion();
		assertEquals("Nuevas ofertas", aviso.extras.getString(Notification.EXTRA_TEXT));
		Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
		assertEquals(InicioActivity.class.getName(), abre.getComponent().getClassName());

		// Los avisos de error y de mensajes borrados ponen su propio texto
		Robolectric.buildIntentService(GcmIntentService.class, new Intent(servicio).putExtra("message_type", "send_error")).create().handleIntent();
		assertTrue(notificacion().extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: "));
		Robolectric.buildIntentService(GcmIntentService.class, new Intent(servicio).putExtra("message_type", "deleted_messages")).create().handleIntent();
		assertTrue(notificacion().extras.getString(Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));
	}

	@Test
	public void contactoDesdeElMenu() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		assertTrue(abrirDelMenu(pantallaSincronizada(), R.string.menu_contacto) instanceof Contacto);
	}

	@Test
	public void catalogoWebSinSesion() {
		// With no session, InicioActivity starts another activity. Its intent is used to build
		// CatalogoWeb, whose WebView must have loaded Constantes.URL.
		InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
		Intent siguiente = shadowOf(inicio).getNextStartedActivity();
		CatalogoWeb catalogo = Robolectric.buildActivity(CatalogoWeb.class, siguiente).setup().get();
		WebView web = catalogo.findViewById(R.id.webView);
		assertEquals(Constantes.URL, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void atrasEnInicioPreguntaYVaAlEscritorio() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		// Back on the home screen asks with aviso_salir, and confirming starts a MAIN intent in
		// the HOME category.
		pantalla.onBackPressed();
		assertEquals(contexto().getString(R.string.aviso_salir), shadowOf(dialogoAbierto()).getMessage().toString());
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_POSITIVE);
		Intent casa = shadowOf(pantalla).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, casa.getAction());
		assertTrue(casa.hasCategory(Intent.CATEGORY_HOME));
	}

	/** Pulsa la opción del menú lateral con ese texto y devuelve el fragmento que queda abierto. */
	private static Fragment abrirDelMenu(PantallaInicio pantalla, int texto) {
		// The drawer fragment's view is the ListView itself, so getView is cast directly. Items
		// are compared with the resource text, and every match is clicked with a null view.
		ListView lista = (ListView) pantalla.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			if (contexto().getString(texto).equals(lista.getAdapter().getItem(i))) {
				lista.performItemClick(null, i, i);
			}
		}
		// Returns whichever fragment is current after the clicks; if no entry matched, that is the
		// one already open.
		return fragmento(pantalla);
	}

	/** La notificación que tiene puesta GcmIntentService. */
	private static Notification notificacion() {
		// Fails the test when GcmIntentService has posted nothing under its NOTIFICATION_ID.
		NotificationManager gestor = (NotificationManager) contexto().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification aviso = shadowOf(gestor).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertNotNull(aviso);
		return aviso;
	}

	private static HashMap<String, String> datosLogin(String pwd) {
		// Builds the form fields sent to identificar.php; only the password differs between calls.
		HashMap<String, String> datos = new HashMap<>();
		datos.put("email", "cliente@tienda.example");
		datos.put("pwd", pwd);
		return datos;
	}

	private static JSONObject identificar(String pwd) throws Exception {
		// The reply is parsed as JSON, so a NOK reply would throw here. It is called only with
		// passwords the server is expected to accept.
		return new JSONObject(Constantes.envioPost(datosLogin(pwd), Constantes.URL_BASE + "/identificar.php"));
	}
}

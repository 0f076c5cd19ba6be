/*
 * Tests the session lifecycle against the stub store server started by PruebaTienda. Most tests
 * first store a login through sesion(), then launch an activity with Robolectric and use esperar()
 * to wait for the real background tasks. Results are checked in three places: the MisDatos
 * preferences, the records the stub server keeps, and row counts in the local database. The logout
 * tests need pantallaSincronizada() first, so VersionBD starts with its seven module rows.
 */
package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** La sesión: arranque con sesión guardada, acceso, refresco del perfil y cierre. */
public class SesionTest extends PruebaTienda {

	@Test
	public void conSesionGuardadaIdentificaRegistraElDispositivoYAbreLaPantallaPrincipal() throws Exception {
		sesion("agente@tienda.example", "agente05");
		// The Android id is fixed so the device record the stub server receives can be looked up
		// by a known key.
		Settings.Secure.putString(contexto().getContentResolver(), Settings.Secure.ANDROID_ID, "dispositivo1");
		InicioActivity entrada = Robolectric.buildActivity(InicioActivity.class).setup().get();
		esperar(() -> shadowOf(entrada).peekNextStartedActivity() != null);
		assertEquals(PantallaInicio.class.getName(), shadowOf(entrada).getNextStartedActivity().getComponent().getClassName());

		// RegisterApp guarda el id en el fichero InicioActivity y lo manda a register_android.php
		String dispositivo = "dispositivo1";
		// Registration runs in the background after the activity switch, so the test waits
		// separately until the server has recorded it.
		esperar(() -> servidor.dispositivo(dispositivo) != null);
		String registro = contexto().getSharedPreferences("InicioActivity", Context.MODE_PRIVATE).getString("registration_id", "");
		assertEquals(registro, servidor.dispositivo(dispositivo).getString("GcmId"));
		// "5" matches the id that sesion() stored for this agent (see the check in
		// cancelarElCierreDeSesionLaConserva).
		assertEquals("5", servidor.dispositivo(dispositivo).getString("Id"));
	}

	@Test
	public void unaSesionRechazadaSeBorraYVuelveAlAcceso() throws Exception {
		sesion("agente@tienda.example", "agente05");
		// Changing only the stored password makes the saved session fail identification on the
		// next start.
		prefs().edit().putString("contrasena", "otra").commit();
		InicioActivity entrada = Robolectric.buildActivity(InicioActivity.class).setup().get();
		esperar(() -> shadowOf(entrada).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(entrada).getNextStartedActivity().getComponent().getClassName());
		// A rejected session must leave an empty stored signature, not just open the login screen.
		assertEquals("", prefs().getString("firma", ""));
	}

	@Test
	public void elAccesoGuardaLaSesionOAvisaDeUnaContrasenaMala() {
		MainActivity acceso = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) acceso.findViewById(R.id.textoUsuario)).setText("cliente@tienda.example");
		((EditText) acceso.findViewById(R.id.textoContrasena)).setText("mala");
		acceso.findViewById(R.id.botonAceptar).performClick();
		esperar(() -> ShadowToast.getLatestToast() != null);
		assertEquals(contexto().getString(R.string.identificacion_mal), ShadowToast.getTextOfLatestToast());
		// A bad password must leave the login screen open.
		assertFalse(acceso.isFinishing());

		// Una página de error en lugar de los datos del usuario tampoco da acceso
		int avisos = ShadowToast.shownToastCount();
		// RequestTask is run directly against a URL that gives an error page instead of user data.
		acceso.new RequestTask().execute(Constantes.URL + "/no_existe");
		esperar(() -> ShadowToast.shownToastCount() > avisos);
		assertEquals(contexto().getString(R.string.identificacion_mal), ShadowToast.getTextOfLatestToast());
		assertFalse(acceso.isFinishing());

		((EditText) acceso.findViewById(R.id.textoContrasena)).setText("cliente57");
		acceso.findViewById(R.id.botonAceptar).performClick();
		esperar(acceso::isFinishing);
		assertEquals(PantallaInicio.class.getName(), shadowOf(acceso).getNextStartedActivity().getComponent().getClassName());
		assertEquals(57, prefs().getInt("id", -1));
		assertEquals(0, prefs().getInt("Tipo", -1));
		// A client login (Tipo 0) stores its own id as the selected client.
		assertEquals("57", prefs().getString("idCliente", ""));
		assertEquals("Cuchillería Ejemplo SL", prefs().getString("Nombre", ""));
		assertFalse(prefs().getString("firma", "").isEmpty());
	}

	@Test
	public void alVolverALaPantallaPrincipalRefrescaElPerfil() throws Exception {
		sesion("agente@tienda.example", "agente05");
		// Stale name and Ejecutivo values let the wait prove that opening PantallaInicio fetched
		// the profile again.
		prefs().edit().putString("Nombre", "viejo").putInt("Ejecutivo", 3).commit();
		Robolectric.buildActivity(PantallaInicio.class).setup();
		esperar(() -> prefs().getString("Nombre", "").equals("Ana García"));
		assertEquals(0, prefs().getInt("Ejecutivo", -1));
	}

	@Test
	public void cerrarSesionPreguntaYBorraLasVersionesYLosVencimientos() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		String firma = prefs().getString("firma", "");
		// The test relies on drawer item 6 opening the logout confirmation.
		pantalla.onNavigationDrawerItemSelected(6);
		assertNotNull(dialogoAbierto());
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_POSITIVE);

		// The current signature is kept as last_firma before the session is cleared.
		assertEquals(firma, prefs().getString("last_firma", ""));
		assertEquals(0, contar("SELECT * FROM VersionBD WHERE Modulo IN (1,2,4,5)"));
		// Only modules 1, 2, 4 and 5 are removed, so 3 of the 7 version rows stay.
		assertEquals(3, contar("SELECT * FROM VersionBD"));
		assertEquals(0, contar("SELECT * FROM Vencimientos"));
		Intent siguiente = shadowOf(pantalla).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
	}

	@Test
	public void cancelarElCierreDeSesionLaConserva() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		String firma = prefs().getString("firma", "");
		pantalla.onNavigationDrawerItemSelected(6);
		pulsar(dialogoAbierto(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(firma, prefs().getString("firma", ""));
		assertEquals(5, prefs().getInt("id", -1));
		// All 7 version rows from the sync remain after a cancelled logout.
		assertEquals(7, contar("SELECT * FROM VersionBD"));
	}
}

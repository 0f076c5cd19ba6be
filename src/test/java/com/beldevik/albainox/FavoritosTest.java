/*
 * Robolectric tests of a signed-in client's favourites and product alerts. They cover the
 * favourite button on a product sheet, removing entries and changing alert boxes in the favourites
 * list (online, offline and while a search filter is on), the alerts list opened from the top bar,
 * and a technical sheet reached from an alert. Each test checks up to three places: widgets and
 * toasts, local SQLite rows through contar, and the server's own reply fetched by servidor with
 * the stored session fields. Server syncs finish later than the clicks, so server and adapter
 * states are awaited with esperar rather than asserted at once.
 */
package com.beldevik.albainox;

import static com.beldevik.albainox.CatalogoTest.abrirFicha;
import static com.beldevik.albainox.CatalogoTest.codigos;
import static com.beldevik.albainox.CatalogoTest.comprar;
import static com.beldevik.albainox.CatalogoTest.tocar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Los favoritos, sus avisos y el listado de alertas, con el servidor. */
public class FavoritosTest extends PruebaTienda {

	@Test
	public void elBotonDeFavoritosLoAnadeYLoQuitaTambienEnElServidor() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.novedades);
		// Novelty row 0 is product 100, the id the server check below expects.
		Button boton = abrirFicha(pantalla, 0).findViewById(R.id.botonFavoritos);

		// The toast and the button label change on the click itself, but the server call completes
		// later, so its state is awaited.
		boton.performClick();
		assertEquals(contexto().getString(R.string.anadido_favoritos), ShadowToast.getTextOfLatestToast());
		assertEquals(contexto().getString(R.string.eliminar_favorito), boton.getText().toString());
		esperar(() -> favoritosDelServidor().contains("\"IdProducto\":\"100\""));
		// The stock threshold 24 travels with the favourite; favoritosDelServidor posts an empty
		// product list and the returned JSON text is searched.
		assertTrue(favoritosDelServidor().contains("\"AlertaValorStock\":\"24\""));

		boton.performClick();
		assertEquals(contexto().getString(R.string.eliminado_favoritos), ShadowToast.getTextOfLatestToast());
		assertEquals(contexto().getString(R.string.anadir_favoritos), boton.getText().toString());
		// After the second click the server list must end up as exactly "[]".
		esperar(() -> favoritosDelServidor().equals("[]"));
	}

	@Test
	public void elListadoDeFavoritosQuitaUnoYGuardaSusAvisosAlCerrarElDialogo() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		// Dos favoritos marcados desde otro dispositivo
		servidor("sincronizar_favoritos.php", "[" + favorito(100) + "," + favorito(103) + "]");
		// The list fills after the favourites sync answers, hence the wait for two rows instead of
		// an immediate count.
		pulsarInicio(pantalla, R.string.productos_favoritos);
		ListView lista = fragmento(pantalla).getView().findViewById(R.id.listBuscador);
		esperar(() -> lista.getAdapter().getCount() == 2);
		// codigos gives the product codes in row order, so this also checks the order 100 then
		// 103.
		assertEquals(Arrays.asList("REF100", "REF103"), codigos(lista));
		// La fila de REF100 (novedad) reutilizada para REF103 no conserva la novedad
		assertEquals("", texto(lista.getAdapter().getView(1, fila(lista, 0), lista), R.id.textNovedad));

		// The row leaves the adapter at once; the later checks show the server only learns of it
		// when the alerts dialog is closed.
		fila(lista, 0).findViewById(R.id.borrar).performClick();
		assertEquals(Arrays.asList("REF103"), codigos(lista));

		fila(lista, 0).findViewById(R.id.alertas).performClick();
		// pasar runs before the latest dialog is fetched, so the click's queued work has shown it.
		pasar();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox oferta = dialogo.findViewById(R.id.checkBoxOferta);
		// favorito() sends alertaoferta 1, so the offer box starts checked.
		assertTrue(oferta.isChecked());
		oferta.setChecked(false);
		pulsar(dialogo, DialogInterface.BUTTON_POSITIVE);
		// Al cerrarse el diálogo se envían el borrado y el aviso cambiado
		esperar(() -> favoritosDelServidor().contains("\"AlertaOferta\":\"0\""));
		// The removed product 100 no longer appears in the server reply.
		assertFalse(favoritosDelServidor().contains("\"100\""));
		// The local row keeps its stock alert at 1 while the offer alert is now 0.
		assertEquals(1, contar("SELECT * FROM ProductosFavoritos WHERE IdProducto=103 AND AlertaOferta=0 AND AlertaStock=1"));

		// REF103 va en envases de 6: 12 unidades son dos envases justos
		comprar(fila(lista, 0), "12");
		// 12 is a multiple of the pack size 6, so the quantity is stored unchanged.
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=103 AND Cantidad=12"));
	}

	@Test
	public void unFavoritoQuitadoSinConexionNoVuelveAlListado() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		servidor("sincronizar_favoritos.php", "[" + favorito(100) + "," + favorito(103) + "]");
		pulsarInicio(pantalla, R.string.productos_favoritos);
		ListView lista = fragmento(pantalla).getView().findViewById(R.id.listBuscador);
		esperar(() -> lista.getAdapter().getCount() == 2);
		// The removal happens while online, but it is not sent until the dialog closes, and that
		// send happens offline below.
		fila(lista, 0).findViewById(R.id.borrar).performClick();

		sinServidor(() -> {
			// Al cerrar el diálogo de avisos la sincronización falla y el listado se lee de la tabla
			ListAdapter antes = lista.getAdapter();
			fila(lista, 0).findViewById(R.id.alertas).performClick();
			pasar();
			pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			// A different adapter object shows the list was rebuilt, which happens when the sync
			// fails and the table is read.
			esperar(() -> lista.getAdapter() != antes);
		});
		// The server still holds product 100, yet the local removal sticks.
		assertEquals(Arrays.asList("REF103"), codigos(lista));
	}

	@Test
	public void quitarUnFavoritoConLaBusquedaActivaLoQuitaDelListado() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		servidor("sincronizar_favoritos.php", "[" + favorito(100) + "," + favorito(103) + "]");
		pulsarInicio(pantalla, R.string.productos_favoritos);
		ListView lista = fragmento(pantalla).getView().findViewById(R.id.listBuscador);
		EditText buscar = fragmento(pantalla).getView().findViewById(R.id.autoCompleteTextView1);
		esperar(() -> lista.getAdapter().getCount() == 2);
		// "oak" matches only REF100 (the "Oak folding knife" of the last test), leaving one row.
		buscar.setText("oak");
		esperar(() -> lista.getAdapter().getCount() == 1);
		fila(lista, 0).findViewById(R.id.borrar).performClick();
		// Removing the only match empties the filtered list.
		esperar(() -> lista.getAdapter().getCount() == 0);
		buscar.setText("");
		// With the filter cleared only REF103 remains, so the removal reached the full data and
		// not just the filtered view.
		esperar(() -> lista.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("REF103"), codigos(lista));
	}

	@Test
	public void lasAlertasSeAvisanSeListanPorTipoSeBorranEnElServidorYSePuedenComprar() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		ListView lista = abrirAlertas(pantalla);
		assertEquals(Arrays.asList("REF100", "REF102", "REF103"), codigos(lista));
		// Each alert row shows its date followed by the text for its alert type.
		assertEquals("15/01/2025 - " + contexto().getString(R.string.alerta_bajada), texto(fila(lista, 0), R.id.textAlerta));
		assertEquals("20/01/2025 - " + contexto().getString(R.string.alerta_rotura_stock), texto(fila(lista, 1), R.id.textAlerta));
		assertEquals("25/01/2025 - " + contexto().getString(R.string.alerta_reposicion), texto(fila(lista, 2), R.id.textAlerta));
		// Vistas, el servidor las borra y el aviso desaparece al volver
		esperar(() -> servidor("listarAlertas.php", "[]").equals("[]"));
		// The pause and resume make the screen check alerts again, and the stored "alertas" flag
		// must turn false.
		volver(pantalla);
		// The default true keeps a missing key from passing the check.
		esperar(() -> !prefs().getBoolean("alertas", true));

		// REF103 va en envases de 6: 7 unidades se guardan como 12
		comprar(fila(lista, 2), "7");
		// 7 units rounds up to whole packs of 6: two packs, so 12.
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=103 AND Cantidad=12"));
		// y 12, dos envases justos, siguen siendo 12
		comprar(fila(lista, 2), "12");
		// The same line stays at 12 and does not grow to 24, so a repeat purchase replaces the
		// quantity.
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=103 AND Cantidad=12"));
	}

	@Test
	public void sinConexionElListadoDeAlertasCierraElDialogoDeCarga() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		// The alerts action only shows after the screen has paused and resumed, as abrirAlertas
		// explains.
		volver(pantalla);
		MenuItem accion = pantalla.menu_superior.findItem(R.id.action_alertas);
		esperar(accion::isVisible);
		sinServidor(() -> {
			pantalla.onOptionsItemSelected(accion);
			fragmento(pantalla);
			// The cast requires the latest dialog to be the progress dialog opened by the action.
			ProgressDialog carga = (ProgressDialog) ShadowDialog.getLatestDialog();
			// The failed request must still dismiss the loading dialog, otherwise the wait never
			// ends.
			esperar(() -> !carga.isShowing());
		});
	}

	@Test
	public void laFichaTecnicaDeUnProductoAbiertoDesdeLasAlertasMuestraUnaLineaPorClave() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		// Row 0 of the alerts list is REF100, whose sheet opens.
		tocar(abrirAlertas(pantalla), 0);
		View ficha = fragmento(pantalla).getView();
		// The description is followed by a line with the catalogue page.
		assertEquals("8 cm blade.\n" + contexto().getString(R.string.pagina_catalogo) + ": 10", texto(ficha, R.id.textDescripcion));

		ficha.findViewById(R.id.abrirfichatecnica).performClick();
		View tecnica = fragmento(pantalla).getView();
		assertEquals("Oak folding knife", texto(tecnica, R.id.titulo));
		assertEquals("8 cm blade.", texto(tecnica, R.id.definicion));
		ListView lineas = tecnica.findViewById(R.id.fichatecnica);
		List<Object> textos = new ArrayList<>();
		for (int i = 0; i < lineas.getAdapter().getCount(); i++) {
			textos.add(lineas.getAdapter().getItem(i));
		}
		// One line per key of the technical sheet, in the order given.
		assertEquals(Arrays.asList("Blade: 8 cm", "Weight: 90 g", "Material: Stainless steel"), textos);
	}

	// ---- Ayudas ----

	/** Abre el listado desde la acción de alertas de la barra, cuando aparece. */
	private static ListView abrirAlertas(PantallaInicio pantalla) {
		// La primera respuesta de listarAlertas.php llega antes de existir el menú: se vuelve a la pantalla
		volver(pantalla);
		// The action exists in the menu before it becomes visible, so visibility is what is
		// awaited.
		MenuItem accion = pantalla.menu_superior.findItem(R.id.action_alertas);
		esperar(accion::isVisible);
		pantalla.onOptionsItemSelected(accion);
		ListView lista = fragmento(pantalla).getView().findViewById(R.id.listBuscador);
		// The test data holds three alerts; callers rely on the rows being present when this
		// returns.
		esperar(() -> lista.getAdapter().getCount() == 3);
		return lista;
	}

	/** La pantalla pasa a segundo plano y vuelve (onPause, onResume). */
	private static void volver(PantallaInicio pantalla) {
		// Calling onPause then onResume through Instrumentation runs the real lifecycle callbacks
		// in order.
		Instrumentation instrumentacion = InstrumentationRegistry.getInstrumentation();
		instrumentacion.callActivityOnPause(pantalla);
		instrumentacion.callActivityOnResume(pantalla);
	}

	private static String favorito(int idProducto) {
		// State 0 with all three alerts on and a stock threshold of 24, the value the server
		// echoes as AlertaValorStock.
		return "{\"idproducto\":" + idProducto + ",\"estado\":0,\"alertareposicion\":1,\"alertaoferta\":1,\"alertastock\":1,\"alertastockvalor\":24}";
	}

	private static String favoritosDelServidor() {
		// An empty product list sent to the sync page returns the favourites it holds.
		return servidor("sincronizar_favoritos.php", "[]");
	}

	/** Pide una página del servidor con la sesión guardada, como la app. */
	private static String servidor(String pagina, String productos) {
		HashMap<String, String> datos = new HashMap<>();
		// -1 is sent for tipo and id when no session is stored.
		datos.put("tipo", "" + prefs().getInt("Tipo", -1));
		datos.put("id", "" + prefs().getInt("id", -1));
		datos.put("firma", prefs().getString("firma", ""));
		datos.put("productos", productos);
		// envioPost posts the map to URL_BASE plus the page and returns the reply as a string.
		return Constantes.envioPost(datos, Constantes.URL_BASE + "/" + pagina);
	}
}

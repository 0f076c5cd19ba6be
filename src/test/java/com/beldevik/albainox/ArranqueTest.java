/*
 * Robolectric tests for startup and the home screen as each kind of user sees it. The first test
 * follows the chain of intents from InicioActivity to CatalogoWeb to MainActivity, building each
 * activity from the intent its predecessor started. The second logs in three users through the
 * inherited sesion helper and compares the titles in the home grid and the number of entries in
 * the side menu. The helper botones collects BotonPortada titles from the grid, and texto resolves
 * string ids through the shared test context.
 */
package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** El arranque: la actividad de entrada, el catálogo web, el formulario de acceso y la pantalla principal. */
public class ArranqueTest extends PruebaTienda {

	@Test
	public void sinSesionAbreElCatalogoWebYElAccesoMuestraSuFormulario() {
		InicioActivity entrada = Robolectric.buildActivity(InicioActivity.class).setup().get();
		// Returns the intent started during setup; with no session, InicioActivity must send the
		// user to the web catalogue.
		Intent siguiente = shadowOf(entrada).getNextStartedActivity();
		assertEquals(CatalogoWeb.class.getName(), siguiente.getComponent().getClassName());

		CatalogoWeb catalogo = Robolectric.buildActivity(CatalogoWeb.class, siguiente).setup().get();
		catalogo.findViewById(R.id.botonEntrar).performClick();
		siguiente = shadowOf(catalogo).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
		// Building from the captured intent starts the login screen the same way the app would.
		MainActivity acceso = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
		for (int id : new int[]{R.id.textoUsuario, R.id.textoContrasena, R.id.botonAceptar, R.id.botonCancelar}) {
			assertEquals(View.VISIBLE, acceso.findViewById(id).getVisibility());
		}
	}

	@Test
	public void laPantallaPrincipalMuestraElMenuYLosBotonesDeCadaUsuario() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		List<String> cliente = botones(Robolectric.buildActivity(PantallaInicio.class).setup().get());
		assertTrue(cliente.contains(texto(R.string.mis_pedidos_pendientes)));
		assertTrue(cliente.contains(texto(R.string.estadisticas)));
		assertTrue(!cliente.contains(texto(R.string.mis_clientes)));

		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = Robolectric.buildActivity(PantallaInicio.class).setup().get();
		List<String> agente = botones(pantalla);
		assertTrue(agente.contains(texto(R.string.nuevo_cliente)));
		assertTrue(agente.contains(texto(R.string.nuevo_pedido)));
		assertTrue(!agente.contains(texto(R.string.mis_pedidos_pendientes)));
		ListView menu = (ListView) pantalla.findViewById(R.id.navigation_drawer);
		// Seven entries: home, data, update, sync, settings, contact and close, because a user
		// whose Ejecutivo is not 2 gets the sync option.
		assertEquals(7, menu.getCount());

		// Ejecutivo 2: sin pedidos, y el menú lateral sin la sincronización
		sesion("consulta@tienda.example", "consulta06");
		pantalla = Robolectric.buildActivity(PantallaInicio.class).setup().get();
		List<String> consulta = botones(pantalla);
		assertEquals(4, consulta.size());
		// Six entries, because Ejecutivo 2 drops the sync option from the side menu.
		assertEquals(6, ((ListView) pantalla.findViewById(R.id.navigation_drawer)).getCount());
	}

	private static List<String> botones(PantallaInicio pantalla) {
		// The grid exists only in the Inicio fragment, so the test fails here if another screen is
		// showing.
		assertTrue(fragmento(pantalla) instanceof Inicio);
		GridView rejilla = (GridView) fragmento(pantalla).getView().findViewById(R.id.gridview);
		List<String> titulos = new ArrayList<>();
		// Reading from the adapter rather than from child views counts every button, including any
		// not laid out on screen.
		for (int i = 0; i < rejilla.getAdapter().getCount(); i++) {
			titulos.add(((BotonPortada) rejilla.getAdapter().getItem(i)).getTitulo());
		}
		return titulos;
	}

	private static String texto(int id) {
		return contexto().getString(id);
	}
}

/*
 * Drives the catalogue screens of PantallaInicio under Robolectric: the family tree with its brand
 * filter, the Novedades, Outlet and search lists, the product sheet, its image gallery, and adding
 * lines to the current order. Each test opens a session, gets a synchronised screen from
 * PruebaTienda, moves through the screens by clicking real views, and then checks adapter
 * contents, prices, visibilities, cached files or rows in the local SQLite database. The static
 * helpers tocar, abrirFicha, codigos and comprar handle list clicks, opening a sheet, reading
 * product codes and buying. ejecutar writes straight to the app database so that a screen rebuilt
 * afterwards reads the change.
 */
package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** El catálogo: familias, novedades, outlet, buscador, ficha del producto, galería y compra. */
public class CatalogoTest extends PruebaTienda {

	/**
	 * Walks family 0 to its first subfamily and checks the four products listed there. REF100
	 * shows its price, the stock icon and the favourite mark from the row inserted below. REF101
	 * shows a customer-specific price, and REF102 has no stock and no favourite. The test then
	 * filters by brand and checks that both the subfamilies and the product list shrink.
	 */
	@Test
	public void elCatalogoLlevaDeUnaSubfamiliaASusProductosConPrecioStockYFavorito() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		// Un favorito ya guardado en el dispositivo
		ejecutar("INSERT INTO ProductosFavoritos (Id,IdProducto,Estado,AlertaReposicion,AlertaOferta,AlertaStock,AlertaValorStock) VALUES ('57',100,0,1,1,1,24)");
		pulsarInicio(pantalla, R.string.catalogo);
		View catalogo = fragmento(pantalla).getView();
		Spinner marcas = catalogo.findViewById(R.id.spinnerFabricantes);
		assertEquals(contexto().getString(R.string.get_marca), marcas.getSelectedItem().toString());
		ExpandableListView familias = catalogo.findViewById(R.id.expandableListCatalogo);
		// Before any brand is chosen there are two top-level families, and group 0 holds two
		// subfamilies.
		assertEquals(2, familias.getExpandableListAdapter().getGroupCount());
		assertEquals(2, familias.getExpandableListAdapter().getChildrenCount(0));

		// Navajas > Plegables: la subfamilia 10
		tocar(familias, 0);
		// Positions are flat list positions. Position 0 expands group 0, and once it is open
		// position 1 is that group's first child, so this second click opens the subfamily's
		// product list.
		tocar(familias, 1);
		ListView lista = fragmento(pantalla).getView().findViewById(R.id.listBuscador);
		assertEquals(Arrays.asList("REF100", "REF101", "REF102", "REF111"), codigos(lista));
		View fila = fila(lista, 0);
		assertEquals("12.50 €", texto(fila, R.id.textPrecio));
		// The stock indicator is identified by the drawable resource it was created from, because
		// the ImageView offers no other way to tell which icon is shown.
		assertEquals(R.drawable.disponible, shadowOf(((ImageView) fila.findViewById(R.id.imagenDisponible)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, fila.findViewById(R.id.esfavorito).getVisibility());
		// REF101 con el precio especial del cliente; REF102 sin existencias ni favorito
		assertEquals("7.95 €", texto(fila(lista, 1), R.id.textPrecio));
		fila = fila(lista, 2);
		assertEquals(R.drawable.nodisponible, shadowOf(((ImageView) fila.findViewById(R.id.imagenDisponible)).getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, fila.findViewById(R.id.esfavorito).getVisibility());
		// El cliente no elige tarifa
		assertEquals(View.GONE, fragmento(pantalla).getView().findViewById(R.id.spinnerTarifas).getVisibility());

		// Con una marca elegida solo quedan sus subfamilias y sus productos
		pantalla.getSupportFragmentManager().popBackStackImmediate();
		// The views are looked up again after the pop because the restored catalogue fragment may
		// have built a new view.
		catalogo = fragmento(pantalla).getView();
		marcas = catalogo.findViewById(R.id.spinnerFabricantes);
		// Entry 0 of the spinner is the get_marca prompt checked above. pasar lets the reload run
		// before the counts are read, and with this brand group 0 keeps a single subfamily whose
		// products reduce to REF102.
		marcas.setSelection(3);
		pasar();
		familias = catalogo.findViewById(R.id.expandableListCatalogo);
		assertEquals(1, familias.getExpandableListAdapter().getChildrenCount(0));
		tocar(familias, 1);
		assertEquals(Arrays.asList("REF102"), codigos(fragmento(pantalla).getView().findViewById(R.id.listBuscador)));

		// Abierta la segunda familia, una marca que solo tiene la primera deja una sola familia
		ejecutar("INSERT INTO Fabricantes (IdFabricante,Nombre,Prioridad) VALUES (4,'Solo navajas',0)");
		// Brand 4 owns only product 111, which the first list showed under family 0. Choosing that
		// brand while family 1 is expanded must therefore drop family 1 entirely instead of
		// leaving it open and empty.
		ejecutar("UPDATE Productos SET IdFabricante=4 WHERE IdProducto=111");
		pantalla.getSupportFragmentManager().popBackStackImmediate();
		catalogo = fragmento(pantalla).getView();
		familias = catalogo.findViewById(R.id.expandableListCatalogo);
		// getFlatListPosition turns group 1 into its flat index under the current expansion state,
		// so the header is clicked wherever it happens to sit.
		tocar(familias, familias.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
		marcas = catalogo.findViewById(R.id.spinnerFabricantes);
		marcas.setSelection(4);
		pasar();
		assertEquals(1, familias.getExpandableListAdapter().getGroupCount());
	}

	/**
	 * Novedades lists three products carrying the novelty label. Outlet, reached through its
	 * literal button title, lists REF109 only.
	 */
	@Test
	public void novedadesYOutletListanSusProductos() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.novedades);
		ListView lista = fragmento(pantalla).getView().findViewById(R.id.listBuscador);
		assertEquals(Arrays.asList("REF100", "REF101", "REF105"), codigos(lista));
		// The expected label carries a leading space before the novedad string.
		assertEquals(" " + contexto().getString(R.string.novedad), texto(fila(lista, 0), R.id.textNovedad));
		// Sin ninguna vista enfocada la ficha también se abre
		lista.performItemClick(fila(lista, 0), 0, lista.getItemIdAtPosition(0));
		assertTrue(fragmento(pantalla) instanceof FichaProducto);
		pantalla.getSupportFragmentManager().popBackStackImmediate();

		// The first pop closed the sheet; this second pop leaves Novedades, so the home grid is
		// back before Outlet is pressed.
		pantalla.getSupportFragmentManager().popBackStackImmediate();
		pulsarInicio(pantalla, "Outlet");
		assertEquals(Arrays.asList("REF109"), codigos(fragmento(pantalla).getView().findViewById(R.id.listBuscador)));
	}

	/**
	 * An agent without a chosen customer sees the tariff spinner with two tariffs. The search list
	 * stays without an adapter until the query is long enough.
	 */
	@Test
	public void elBuscadorFiltraPorCodigoYUnAgenteSinClienteEligeTarifa() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		// Here the search is opened through the top menu item, not through the home grid.
		pantalla.onOptionsItemSelected(pantalla.menu_superior.findItem(R.id.action_buscar));
		View buscador = fragmento(pantalla).getView();
		ListView lista = buscador.findViewById(R.id.listBuscador);
		EditText campo = buscador.findViewById(R.id.autoCompleteTextView1);
		Spinner tarifas = buscador.findViewById(R.id.spinnerTarifas);
		assertEquals(View.VISIBLE, tarifas.getVisibility());
		assertEquals(2, tarifas.getAdapter().getCount());
		assertNull(lista.getAdapter());

		// Con menos de cuatro letras no se lista nada
		campo.setText("REF");
		pasar();
		assertNull(lista.getAdapter());
		// The lower-case query ref11 still matches REF110 and REF111, so code matching ignores
		// case. The results are not there at once, so the test waits until the adapter exists and
		// has both rows.
		campo.setText("ref11");
		esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("REF110", "REF111"), codigos(lista));

		// La tarifa elegida se guarda y da el precio
		assertEquals("1", prefs().getString("idTarifa", ""));
		assertEquals("21.40 €", texto(fila(lista, 1), R.id.textPrecio));
		tarifas.setSelection(1);
		pasar();
		assertEquals("2", prefs().getString("idTarifa", ""));
		assertEquals("18.19 €", texto(fila(lista, 1), R.id.textPrecio));
	}

	/**
	 * For a customer session the sheet shows name, description, price and stock text, hides the
	 * executive panel, and shows Comprar.
	 */
	@Test
	public void laFichaMuestraElProductoYGuardaSuImagenGrandeParaVerlaSinRed() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.novedades);
		View ficha = abrirFicha(pantalla, 0);
		assertEquals("Oak folding knife", texto(ficha, R.id.textProducto));
		// The description and the catalogue page, 10 here, are joined with a newline into one
		// text.
		assertEquals("8 cm blade.\n" + contexto().getString(R.string.pagina_catalogo) + ": 10", texto(ficha, R.id.textDescripcion));
		assertEquals("12.50 €", texto(ficha, R.id.textPrecio));
		assertEquals(contexto().getString(R.string.stock), texto(ficha, R.id.imagenDisponible));
		assertEquals(View.GONE, ficha.findViewById(R.id.linearEjecutivo).getVisibility());
		assertEquals(View.VISIBLE, ficha.findViewById(R.id.botonComprar).getVisibility());
		// La imagen de /G/ se descarga y queda en la caché como <id>G.png
		esperar(() -> conImagen(ficha) && new File(contexto().getCacheDir(), "100G.png").exists());

		// Sin red, la ficha se vuelve a abrir con la imagen guardada
		shadowOf((ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// botonVolver returns to the list so that abrirFicha can click row 0 again.
		ficha.findViewById(R.id.botonVolver).performClick();
		assertTrue(conImagen(abrirFicha(pantalla, 0)));
	}

	@Test
	public void unEjecutivoVeEnLaFichaLosPreciosDeSusTarifasYLosCostes() throws Exception {
		// This session has no customer selected. The sheet therefore adds the executive panel with
		// a sale price per tariff and the dollar cost, but hides Comprar.
		sesion("consulta@tienda.example", "consulta06");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.novedades);
		View ficha = abrirFicha(pantalla, 0);
		assertEquals(View.VISIBLE, ficha.findViewById(R.id.linearEjecutivo).getVisibility());
		String panel = texto(ficha, R.id.textEjecutivo);
		assertTrue(panel, panel.contains(contexto().getString(R.string.precios_venta)));
		assertTrue(panel, panel.contains("Tarifa general: 12.50 €"));
		assertTrue(panel, panel.contains(contexto().getString(R.string.coste_dolares) + ": 5.62 $"));
		// Sin cliente: precio a la vista pero sin comprar
		assertEquals("12.50 €", texto(ficha, R.id.textPrecio));
		assertEquals(View.GONE, ficha.findViewById(R.id.botonComprar).getVisibility());
	}

	/**
	 * The zoom button stores 100.png in the cache and then starts Galeria, passing the file names
	 * in the IMAGENES extra. The gallery built from that intent has one TouchImageView page, and
	 * its back button finishes it.
	 */
	@Test
	public void laLupaDescargaLaImagenAmpliadaYAbreLaGaleria() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.novedades);
		abrirFicha(pantalla, 0).findViewById(R.id.botZoom).performClick();
		// The activity is started only after the download, so the test waits for it instead of
		// reading it at once.
		esperar(() -> shadowOf(pantalla).peekNextStartedActivity() != null);
		Intent intent = shadowOf(pantalla).getNextStartedActivity();
		assertEquals(Galeria.class.getName(), intent.getComponent().getClassName());
		assertEquals(new ArrayList<>(Arrays.asList("100.png")), intent.getSerializableExtra("IMAGENES"));
		assertTrue(new File(contexto().getCacheDir(), "100.png").exists());

		// Galeria is built from the captured intent, so it reads exactly the extras the sheet
		// sent.
		Galeria galeria = Robolectric.buildActivity(Galeria.class, intent).setup().get();
		ExtendedViewPager paginas = galeria.findViewById(R.id.view_pager);
		assertEquals(1, paginas.getAdapter().getCount());
		assertTrue(paginas.getChildAt(0) instanceof TouchImageView);
		galeria.findViewById(R.id.volver_galeria).performClick();
		assertTrue(galeria.isFinishing());
	}

	@Test
	public void comprarDesdeElListadoRedondeaAlEnvaseYDesdeLaFichaAbreElCarro() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.catalogo);
		ExpandableListView familias = fragmento(pantalla).getView().findViewById(R.id.expandableListCatalogo);
		// Navajas > Multiusos: REF103 (envases de 6) y REF104
		tocar(familias, 0);
		tocar(familias, 2);
		ListView lista = fragmento(pantalla).getView().findViewById(R.id.listBuscador);
		assertEquals(Arrays.asList("REF103", "REF104"), codigos(lista));

		// 7 unidades pasan a 12, con el precio del tramo de esa cantidad
		comprar(fila(lista, 0), "7");
		// REF103 comes in packs of 6, so 7 is rounded up to the next multiple: ceil(7/6) × 6 = 12.
		// A toast reports the multiple, and the line is priced at 18.95, the tier price for 12
		// units.
		assertEquals(contexto().getString(R.string.unidadesmultiplo) + " 6", ShadowToast.getTextOfLatestToast());
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=103 AND Cantidad=12 AND PrecioUnitario=18.95"));
		// Envases justos no suman otro: 6 en el listado y 12 en la ficha
		comprar(fila(lista, 0), "6");
		// Exact multiples are stored as typed. The query checks that 6 entered from the list row
		// and then 12 entered from the sheet are each kept without rounding.
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=103 AND Cantidad=6"));
		comprar(abrirFicha(pantalla, 0), "12");
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=103 AND Cantidad=12"));
		// Buying from the sheet opened the cart, so two pops go back past the cart and the sheet
		// to the product list.
		pantalla.getSupportFragmentManager().popBackStackImmediate();
		pantalla.getSupportFragmentManager().popBackStackImmediate();

		View ficha = abrirFicha(pantalla, 1);
		comprar(ficha, "3");
		// REF104 costs 14.50 a unit, so 3 units give PrecioTotal 43.5. The line gets Orden 2,
		// after the line already held for REF103.
		assertEquals(1, contar("SELECT * FROM PedidoActual WHERE IdProducto=104 AND Cantidad=3 AND PrecioTotal=43.5 AND Orden=2"));
		assertTrue(fragmento(pantalla) instanceof ListadoCarro);
	}

	/**
	 * Toca una fila de la lista con la lista enfocada, como en el dispositivo (FichaProducto lee la
	 * vista enfocada; en Robolectric la actividad solo la conoce si se le dice).
	 */
	static void tocar(ListView lista, int posicion) {
		// requestFocus alone does not set the activity's current focus in Robolectric, so the
		// shadow is told explicitly. pasar then runs the posted work, so the caller finds the next
		// fragment already in place.
		lista.requestFocus();
		shadowOf((Activity) lista.getContext()).setCurrentFocus(lista);
		lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, lista.getItemIdAtPosition(posicion));
		pasar();
	}

	/**
	 * Works only while the current fragment has listBuscador. It asserts that the click opened a
	 * FichaProducto and returns that fragment's view for lookups.
	 */
	static View abrirFicha(PantallaInicio pantalla, int posicion) {
		tocar(fragmento(pantalla).getView().findViewById(R.id.listBuscador), posicion);
		Fragment ficha = fragmento(pantalla);
		assertTrue(ficha instanceof FichaProducto);
		return ficha.getView();
	}

	/**
	 * Codes are read from the adapter items, not from row views, so the result covers every row
	 * whether or not it is laid out.
	 */
	static List<String> codigos(ListView lista) {
		List<String> codigos = new ArrayList<>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			codigos.add(((Producto) lista.getAdapter().getItem(i)).getCodigo());
		}
		return codigos;
	}

	/** Pulsa Comprar (en una fila o en la ficha), escribe la cantidad y acepta. */
	static void comprar(View vista, String cantidad) {
		// Rows and the sheet both use the id botonComprar, so either view can be passed in.
		vista.findViewById(R.id.botonComprar).performClick();
		escribirDialogo(cantidad);
	}

	/**
	 * Only a BitmapDrawable holding a bitmap counts as an image; no drawable, or a drawable of
	 * another type, counts as no image.
	 */
	private static boolean conImagen(View ficha) {
		Drawable imagen = ((ImageView) ficha.findViewById(R.id.imagenProducto)).getDrawable();
		return imagen instanceof BitmapDrawable && ((BitmapDrawable) imagen).getBitmap() != null;
	}

	private static void ejecutar(String sentencia) {
		// Opens its own helper on the app database and closes it after the one statement, so the
		// change is written before the screen reloads its data.
		SQLiteDatabase bd = new AlbainoxSQLiteHelper(contexto(), AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase();
		bd.execSQL(sentencia);
		bd.close();
	}
}

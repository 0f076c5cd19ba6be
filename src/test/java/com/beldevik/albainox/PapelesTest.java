/*
 * Tests of a user's paperwork screens: due dates, invoices with their PDF, and the statistics and
 * pending-orders web pages, for an agent and for a client. Due dates are checked for order,
 * colour, re-sorting through the two spinners and name search. Invoices are checked online,
 * offline from their cached reply, for one client with no cache, and when leaving while a request
 * hangs on a socket that never answers. The web pages are checked by the last URL loaded in the
 * WebView, which carries the session fields and, for an agent, the chosen client.
 */
package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import servidor.ServidorTienda;

/** Papeles de los clientes: vencimientos, facturas y su PDF, estadísticas y pedidos pendientes. */
public class PapelesTest extends PruebaTienda {

	@Test
	public void vencimientosOrdenadosYBuscados() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.vencimientos);
		MisVencimientos vencimientos = (MisVencimientos) fragmento(pantalla);

		// El agente sin cliente elegido ve todos, por fecha de factura descendente; rojo = impagado
		assertEquals("C59 Loja do Campo", texto(fila(vencimientos.lista, 0), R.id.textNombre));
		// Four due dates in all; row 0 is unpaid and red, the last one has no background at all.
		assertEquals(4, vencimientos.lista.getAdapter().getCount());
		assertEquals(Color.RED, fondo(fila(vencimientos.lista, 0)));
		assertNull(fila(vencimientos.lista, 3).getBackground());
		assertEquals("Invoice: 98", texto(fila(vencimientos.lista, 3), R.id.textFactura));

		// Por fecha de vencimiento ascendente
		vencimientos.orden.setSelection(1);
		vencimientos.ordenTipo.setSelection(1);
		// The re-sort is awaited on both ends of the list, first client and last due date.
		esperar(() -> "C57 Cuchillería Ejemplo SL".equals(texto(fila(vencimientos.lista, 0), R.id.textNombre))
				&& "Due date: 2025-04-20".equals(texto(fila(vencimientos.lista, 3), R.id.textFechaVencimiento)));
		assertEquals("Invoice: 140", texto(fila(vencimientos.lista, 2), R.id.textFactura));

		// La búsqueda por nombre
		vencimientos.campoBuscar.setText("bazar");
		// "bazar" matches a single client name, whose invoice is 131.
		esperar(() -> vencimientos.lista.getAdapter().getCount() == 1);
		assertEquals("Invoice: 131", texto(fila(vencimientos.lista, 0), R.id.textFactura));
	}

	@Test
	public void facturasConSuPdf() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.facturas);
		FacturasListado facturas = (FacturasListado) fragmento(pantalla);

		// Las de los clientes del agente (C59 es de otro)
		esperar(() -> facturas.lista.getAdapter().getCount() == 4);
		View primera = fila(facturas.lista, 0);
		assertEquals("C57 - Cuchillería Ejemplo SL", texto(primera, R.id.textNombre));
		// Totals are printed with two decimals.
		assertEquals("Total: 121.00", texto(primera, R.id.textTotal));
		// Sin fichero no hay botón
		assertEquals(View.GONE, fila(facturas.lista, 1).findViewById(R.id.botonPdf).getVisibility());

		primera.findViewById(R.id.botonPdf).performClick();
		// The PDF opens as an ACTION_VIEW intent; the shadow records it instead of starting a
		// viewer.
		Intent visor = shadowOf(pantalla).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visor.getAction());
		// The URL is the server base, a double slash and the invoice file path.
		assertEquals(servidor.getUrlBase() + "//files/clientes/facturas/A-2025-123.pdf", visor.getDataString());
	}

	@Test
	public void sinConexionLasFacturasSalenDeSuPropiaCache() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.facturas);
		esperar(() -> ((FacturasListado) fragmento(pantalla)).lista.getAdapter().getCount() == 4);
		// Mis pedidos guarda también su respuesta
		pantalla.onBackPressed();
		pulsarInicio(pantalla, R.string.mis_pedidos);
		esperar(() -> ((MisPedidosListado) fragmento(pantalla)).lista.getAdapter().getCount() == 2);
		pantalla.onBackPressed();

		// The base URL is read before going offline; its port is needed for the silent socket
		// below.
		String url = servidor.getUrlBase();
		sinServidor(() -> {
			pulsarInicio(pantalla, R.string.facturas);
			FacturasListado facturas = (FacturasListado) fragmento(pantalla);
			// Hasta que se cierra el "cargando" tras el fallo de la petición
			esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
			// The four rows come from the invoice listing's own cached reply.
			assertEquals(4, facturas.lista.getAdapter().getCount());

			// Las de un cliente no salen de esa caché de todas: sin la suya, el aviso
			pantalla.onBackPressed();
			pulsarInicio(pantalla, R.string.mis_clientes);
			// Row 1 is client 58, whose invoices were never loaded, so no cache exists for them.
			tocarFila((ClientesListado) fragmento(pantalla), 1);
			fragmento(pantalla).getView().findViewById(R.id.buttonFacturas).performClick();
			FacturasListado deUnCliente = (FacturasListado) fragmento(pantalla);
			esperar(() -> dialogoAbierto() != null);
			assertEquals(contexto().getString(R.string.no_internet), shadowOf(dialogoAbierto()).getMessage().toString());
			// No rows are shown while the no-internet dialog is open.
			assertEquals(0, deUnCliente.lista.getAdapter().getCount());
			pulsar(dialogoAbierto(), DialogInterface.BUTTON_POSITIVE);

			// Salir antes de que falle una petición lenta (un servidor que no contesta) no cierra la app
			try (ServerSocket mudo = new ServerSocket(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)), 50,
					InetAddress.getByName(ServidorTienda.IP))) {
				pulsarInicio(pantalla, R.string.mis_clientes);
				tocarFila((ClientesListado) fragmento(pantalla), 1);
				fragmento(pantalla).getView().findViewById(R.id.buttonFacturas).performClick();
				fragmento(pantalla);
				// Back is pressed while the invoice request is still waiting.
				pantalla.onBackPressed();
				esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
				// The app stays on the client view with no error dialog left behind.
				assertTrue(fragmento(pantalla) instanceof VistaCliente);
				assertNull(dialogoAbierto());
			}
		});
	}

	@Test
	public void estadisticasYPedidosPendientesEnLaWeb() throws Exception {
		sesion("cliente@tienda.example", "cliente57");
		PantallaInicio pantalla = pantallaSincronizada();
		// A client session has tipo 0 and its own id 57.
		String sesion = "?tipo=0&id=57&firma=" + prefs().getString("firma", "") + "&idioma=" + contexto().getString(R.string.idioma_web);

		pulsarInicio(pantalla, R.string.estadisticas);
		String pagina = cargada(pantalla);
		assertEquals(servidor.getUrlBase() + "//app//estadisticas.php" + sesion, pagina);
		pantalla.onBackPressed();
		pulsarInicio(pantalla, R.string.mis_pedidos_pendientes);
		pagina = cargada(pantalla);
		assertEquals(servidor.getUrlBase() + "//app//pedidos_pendientes.php" + sesion, pagina);
	}

	@Test
	public void estadisticasYPedidosPendientesDeUnCliente() throws Exception {
		sesion("agente@tienda.example", "agente05");
		PantallaInicio pantalla = pantallaSincronizada();
		pulsarInicio(pantalla, R.string.mis_clientes);
		tocarFila((ClientesListado) fragmento(pantalla), 1);
		// An agent has tipo 2 and id 5, and the chosen client 58 is appended as cliente.
		String sesion = "?tipo=2&id=5&firma=" + prefs().getString("firma", "") + "&idioma=" + contexto().getString(R.string.idioma_web) + "&cliente=58";

		fragmento(pantalla).getView().findViewById(R.id.buttonPedidosPdtes).performClick();
		String pagina = cargada(pantalla);
		assertEquals(servidor.getUrlBase() + "//app//pedidos_pendientes.php" + sesion, pagina);
		pantalla.onBackPressed();
		fragmento(pantalla).getView().findViewById(R.id.buttonEstadisticas).performClick();
		pagina = cargada(pantalla);
		assertEquals(servidor.getUrlBase() + "//app//estadisticas.php" + sesion, pagina);
	}

	/** La dirección que cargó la WebView de Estadisticas. */
	private static String cargada(PantallaInicio pantalla) {
		WebView web = fragmento(pantalla).getView().findViewById(R.id.webView);
		// The WebView shadow records the URL instead of loading it.
		return shadowOf(web).getLastLoadedUrl();
	}
}

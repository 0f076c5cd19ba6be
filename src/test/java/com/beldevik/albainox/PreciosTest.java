package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

/**
 * Reglas de precio de Constantes.calculaPrecio y calculaPrecioTarifas sobre las tablas que carga
 * la sincronización (datos de stubs/datos/ftp/app).
 */
public class PreciosTest extends PruebaTienda {

	@Before
	public void sincronizar() throws Exception {
		sesion("agente@tienda.example", "agente05");
		pantallaSincronizada();
	}

	@Test
	public void tramosDeTarifaYDeDescuento() {
		// Cliente 57, tarifa 1, producto 104: gana el primer tramo cuyas unidades alcanzan la cantidad
		assertEquals(14.50, precio(104, 57, 11).get("Precio"), 0.001);
		assertEquals(13.77, precio(104, 57, 12).get("Precio"), 0.001);
		assertEquals(13.05, precio(104, 57, 50).get("Precio"), 0.001);
		// Producto 108 (PrecioMinimo 5): el 0 % del primer tramo de descuento no baja el 5 inicial
		HashMap<String, Double> pocos = precio(108, 57, 5);
		assertEquals(45.00, pocos.get("Precio"), 0.001);
		assertEquals(5.0, pocos.get("Descuento"), 0.001);
		// y el 10 % del segundo tramo sí lo supera; Precio queda sin descontar
		HashMap<String, Double> muchos = precio(108, 57, 20);
		assertEquals(42.75, muchos.get("Precio"), 0.001);
		assertEquals(10.0, muchos.get("Descuento"), 0.001);
	}

	@Test
	public void condicionEspecialYPrecioMinimoSegunTarifa() {
		// Cliente 59 (tarifa 1, descuento 1) tiene precio especial del 108: gana y quita el descuento
		HashMap<String, Double> especial = precio(108, 59, 20);
		assertEquals(40.00, especial.get("Precio"), 0.001);
		assertEquals(0.0, especial.get("Descuento"), 0.001);
		// PrecioMinimo (5 en el 100) es el descuento inicial con la tarifa 1 ...
		HashMap<String, Double> tarifa1 = precio(100, 57, 1);
		assertEquals(12.50, tarifa1.get("Precio"), 0.001);
		assertEquals(5.0, tarifa1.get("Descuento"), 0.001);
		assertEquals(21.0, tarifa1.get("Iva"), 0.001);
		// ... pero no con la 2 (cliente 58)
		HashMap<String, Double> tarifa2 = precio(100, 58, 1);
		assertEquals(10.62, tarifa2.get("Precio"), 0.001);
		assertEquals(0.0, tarifa2.get("Descuento"), 0.001);
		// Sin cliente (-1) la tarifa es la elegida por el agente (idTarifa); la 3, sin filas, deja el precio base
		prefs().edit().putString("idTarifa", "3").commit();
		HashMap<String, Double> tarifa3 = precio(100, -1, 1);
		assertEquals(12.50, tarifa3.get("Precio"), 0.001);
		assertEquals(5.0, tarifa3.get("Descuento"), 0.001);
	}

	@Test
	public void tarifasDelAgente() {
		// El agente 5 tiene las tarifas 1 y 2; 20 unidades del 100 caen en el segundo tramo de la 1
		ArrayList<Elemento> tarifas = Constantes.calculaPrecioTarifas(contexto(), 100, 5, 20);
		Map<String, String> precios = new TreeMap<>();
		for (Elemento tarifa : tarifas) {
			precios.put(tarifa.getIdElemento(), tarifa.toString());
		}
		assertEquals("{Tarifa general=11.88, Tarifa mayorista=10.62}", precios.toString());
		// El agente 6 solo tiene la tarifa 1
		assertEquals(1, Constantes.calculaPrecioTarifas(contexto(), 100, 6, 20).size());
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Double> precio(int idProducto, int idCliente, int cantidad) {
		return Constantes.calculaPrecio(contexto(), idProducto, idCliente, cantidad);
	}
}

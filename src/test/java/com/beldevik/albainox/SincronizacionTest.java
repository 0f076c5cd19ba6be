package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SincronizacionTest extends PruebaTienda {

	@Test
	public void descargaLosFicherosYGuardaLasVersiones() throws Exception {
		sesion("agente@tienda.example", "agente05");
		pantallaSincronizada();
		assertEquals(12, contar("SELECT * FROM Productos"));
		assertTrue(contar("SELECT * FROM Vencimientos") > 0);
		assertEquals(7, contar("SELECT * FROM VersionBD WHERE Version>0"));
	}
}

package com.beldevik.albainox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

	@Test
	public void sinSesionAbreElCatalogoWeb() {
		InicioActivity actividad = Robolectric.buildActivity(InicioActivity.class).setup().get();
		Intent siguiente = shadowOf(actividad).getNextStartedActivity();
		assertEquals(CatalogoWeb.class.getName(), siguiente.getComponent().getClassName());
	}
}

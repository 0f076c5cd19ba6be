package com.beldevik.albainox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pantalla de contacto: solo muestra los datos de la empresa.
 */
public class Contacto extends TrackerFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_contacto, container, false);
    }
}

package com.beldevik.albainox;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Base de las pantallas. Al volver a primer plano registra en el log la vista de la pantalla con
 * el nombre de nombrePantalla. Las subclases que quieran otro nombre lo asignan antes de llamar a
 * super.onResume().
 */
public abstract class TrackerFragment extends Fragment {

    /** Nombre de la pantalla; si no se asigna, el nombre de la clase **/
    protected String nombrePantalla;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Las pantallas participan en el menú superior (ListadoCarro cambia el icono del carro)
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nombrePantalla == null) {
            nombrePantalla = getClass().getSimpleName();
        }
        Log.i("PANTALLA", nombrePantalla);
    }
}

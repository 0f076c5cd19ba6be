package com.beldevik.albainox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Menú lateral. Al pulsar una opción cierra el menú y avisa a la actividad con la posición.
 * Los usuarios con Ejecutivo 2 no tienen la opción de sincronización: PantallaInicio suma 1 a
 * las posiciones desde la 3 para ellos.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * La actividad que contiene el menú lateral debe implementarla.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View vistaFragmento;

    /** Si es la primera creación se abre Inicio al montar el menú **/
    private boolean primeraVez;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        primeraVez = (savedInstanceState == null);
        // Para recibir el botón de inicio de la barra y abrir el menú
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lista = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        SharedPreferences prefs = getActivity().getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        ArrayList<String> opciones = new ArrayList<>();
        opciones.add(getString(R.string.menu_inicio));
        opciones.add(getString(R.string.menu_datos));
        opciones.add(getString(R.string.menu_actualizacion));
        if (prefs.getInt("Ejecutivo", 0) != 2) {
            opciones.add(getString(R.string.menu_sincronizacion));
        }
        opciones.add(getString(R.string.menu_settings));
        opciones.add(getString(R.string.menu_contacto));
        opciones.add(getString(R.string.menu_cerrar));

        lista.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, opciones));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                seleccionar(position);
            }
        });
        return lista;
    }

    /**
     * Enlaza el DrawerLayout con el botón de inicio de la barra de acciones.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        vistaFragmento = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.drawer_abrir, R.string.drawer_cerrar);
        drawerLayout.addDrawerListener(drawerToggle);
        // El icono se sincroniza cuando la barra ya está configurada
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        if (primeraVez) {
            primeraVez = false;
            seleccionar(0);
        }
    }

    private void seleccionar(int position) {
        drawerLayout.closeDrawer(vistaFragmento);
        callbacks.onNavigationDrawerItemSelected(position);
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(vistaFragmento);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}

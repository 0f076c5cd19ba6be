/*
 * Shows the product catalogue as an expandable list of families and their subfamilies, narrowed by
 * a manufacturer chosen in a spinner. onCreateView fills the spinner from the local SQLite
 * database. The spinner's first entry has id -1, which means no filter. onCreateView then calls
 * cargarDatos, which builds the list for the given manufacturer. Picking a manufacturer rebuilds
 * the list. Tapping a subfamily opens ListadoReferencias for that subfamily and the current
 * manufacturer. lastExpanded is shared between the click listener and cargarDatos so the tapped
 * group can be reopened.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Locale;

public class Catalogo extends TrackerFragment {

    CatalogoExpandableListAdapter mAdapter;
    ExpandableListView lista;
    Context context;
    ArrayList<Fabricantes> listaFabricantes;
    Spinner fabricantes;
    /**
     * -1 means no group has been tapped yet. Any other value is a group position, not a family id.
     */
    int lastExpanded = -1;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_catalogo, container, false);
        context = rootView.getContext();
        fabricantes = (Spinner) rootView.findViewById(R.id.spinnerFabricantes);

        AlbainoxSQLiteHelper db = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
        SQLiteDatabase dbase = db.getWritableDatabase();
        listaFabricantes = new ArrayList<>();
        // Its id of -1 tells cargarDatos to list every family. Because the spinner adapter is
        // built from this same list, spinner positions equal listaFabricantes indexes.
        listaFabricantes.add(new Fabricantes(-1, getResources().getString(R.string.get_marca)));

        // Manufacturers with a higher Prioridad come first, and ties are ordered by ascending id.
        String select =
        " SELECT n.IdFabricante,n.Nombre FROM Fabricantes n ORDER BY n.Prioridad DESC, n.IdFabricante ASC";

        Cursor c = dbase.rawQuery(select, null);
        if (c.moveToFirst()) {
            do {
                int id = c.getInt(0);
                String nombre = c.getString(1);
                Fabricantes fab= new Fabricantes(id, nombre);
                listaFabricantes.add(fab);
            } while (c.moveToNext());
        }

        c.close();
        dbase.close();

        ArrayAdapter<Fabricantes> adapterFabricantes = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, listaFabricantes);
        fabricantes.setAdapter(adapterFabricantes);

        lista = (ExpandableListView) rootView.findViewById(R.id.expandableListCatalogo);
        // The first load is unfiltered, matching the placeholder entry at spinner position 0.
        cargarDatos(rootView,-1);

        fabricantes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 passes -1, which removes the manufacturer filter.
                cargarDatos(rootView,listaFabricantes.get(position).getIdFabricante());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        lista.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The position is recorded whether the tap opens or closes the group. Returning
                // false lets the list still expand or collapse it.
                lastExpanded = groupPosition;
                return false;
            }

        });
        lista.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                int idSubfamilia = mAdapter.getChild(groupPosition, childPosition).getIdSubfamilia();
                // The filter is read from the spinner at tap time, so the new screen gets -1 when
                // no manufacturer is chosen.
                int position = fabricantes.getSelectedItemPosition();
                int idFabricante = listaFabricantes.get(position).getIdFabricante();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment frag = new ListadoReferencias();
                ((ListadoReferencias) frag).setIdSubfamilia(idSubfamilia);
                ((ListadoReferencias)frag).setIdFabricante(idFabricante);
                // Adding the transaction to the back stack makes Back return to this catalogue.
                fragmentManager.beginTransaction().replace(R.id.container, frag).addToBackStack(null).commit();
                return true;
            }
        });

        return rootView;
    }

    /**
     * Runs one family query, then one subfamily query for each family found. It fills grupos and
     * familia in step, so familia.get(i) holds the subfamilies of grupos.get(i).
     */
    private void cargarDatos(View rootView, int idFabricante){
        AlbainoxSQLiteHelper db = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
        SQLiteDatabase dbase = db.getWritableDatabase();

        String busqueda = "";
        String busqueda2 = "";
        // With a manufacturer, the joins keep only families and subfamilies that have at least one
        // of its products, and DISTINCT folds the repeated rows that the join gives for each
        // product. For example, id 7 adds p.IdFabricante='7'.
        if(idFabricante!=-1) {
            busqueda = " INNER JOIN Productos p ON p.IdFamilia=n.IdFamilia AND p.IdFabricante='" + idFabricante+"' ";
            busqueda2 = " INNER JOIN Productos p ON p.IdSubfamilia=n.IdSubfamilia AND p.IdFabricante='" + idFabricante+"' ";
        }


        // Names come from the description tables for the device's three-letter ISO language code,
        // such as "spa" for Spanish. A family with no description in that language is not listed.
        String select =
                " SELECT DISTINCT n.IdFamilia,nd.Nombre FROM Familias n"+
                        " INNER JOIN FamiliasDescripcion nd ON n.IdFamilia=nd.IdFamilia AND nd.IdIdioma='"+ Locale.getDefault().getISO3Language()+"' "+
                        busqueda+
                        " ORDER BY n.Orden ASC";
        Cursor c1 = dbase.rawQuery(select, null);
        ArrayList<Familia> grupos = new ArrayList<>();
        ArrayList<ArrayList<Familia>> familia = new ArrayList<>();
        if (c1.moveToFirst()) {
            do {
                int idFamilia = c1.getInt(0);
                Familia fam = new Familia(idFamilia);
                fam.setNombre(c1.getString(1));
                grupos.add(fam);
                // The join text in busqueda2 has to come before WHERE to form valid SQL.
                select =
                 " SELECT DISTINCT n.IdSubfamilia, n.IdFamilia, nd.Nombre FROM Subfamilias n" +
                                 " INNER JOIN SubfamiliasDescripcion nd ON n.IdSubfamilia=nd.IdSubfamilia AND nd.IdIdioma='" + Locale.getDefault().getISO3Language() + "' "+
                                 busqueda2 +" WHERE n.IdFamilia='" + idFamilia + "' " +
                                 " ORDER BY n.Orden ASC" ;
                Cursor c2 = dbase.rawQuery(select, null);
                ArrayList<Familia> subfamilia = new ArrayList<>();
                // Both branches append a list, which keeps familia aligned with grupos. A family
                // with no matching subfamilies shows as a group with no children.
                if (c2.moveToFirst()) {
                    do {
                        int idSubfamilia = c2.getInt(0);
                        int idFamilia2 = c2.getInt(1);
                        Familia sub = new Familia(idFamilia2, idSubfamilia);
                        String nombreSub = c2.getString(2);
                        sub.setNombre(nombreSub);
                        subfamilia.add(sub);
                    } while (c2.moveToNext());
                    familia.add(subfamilia);
                } else {
                    familia.add(subfamilia);
                }
                c2.close();
            } while (c1.moveToNext());
        }
        c1.close();
        dbase.close();
        // A new adapter is built for each load and replaces the old one, so previously open groups
        // come back closed.
        mAdapter = new CatalogoExpandableListAdapter(context, grupos, familia);
        lista.setAdapter(mAdapter);
        // Vuelve a abrir el último grupo pulsado, por posición, si la lista nueva aún la tiene.
        if(lastExpanded!=-1 && lastExpanded<grupos.size())
            lista.expandGroup(lastExpanded);
    }
}

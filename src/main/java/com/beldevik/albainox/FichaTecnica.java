/*
 * Shows a product's name and definition, then its technical sheet as one "key: value" line per
 * entry of a JSON object. setProducto must be called before the view is created; with no product,
 * onCreateView throws NullPointerException at the first getter.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FichaTecnica extends TrackerFragment {
    Context context;
    public Producto producto;
    View rootView;
    TextView titulo;
    TextView definicion;
    ListView fichatecnica;
    ArrayList<String> lineas;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fichatecnica, container, false);
        context = rootView.getContext();
        lineas = new ArrayList<String>();
        titulo = (TextView) rootView.findViewById(R.id.titulo);
        definicion = (TextView) rootView.findViewById(R.id.definicion);
        fichatecnica = (ListView)rootView.findViewById(R.id.fichatecnica);
        titulo.setText(producto.getNombre());
        definicion.setText(producto.getDefinicion());

        try {
            // The sheet is turned into text and parsed again. If that fails, the list stays empty
            // while the name and definition are already shown.
            JSONObject jsonObject = new JSONObject(producto.getFichatecnica().toString());
            String key, value;
            Iterator<String> keysItr = jsonObject.keys();
            // Lines follow the order JSONObject.keys returns, not a sorted order.
            while (keysItr.hasNext()) {
                key = keysItr.next();
                try {
                    value = jsonObject.get(key).toString();
                    Log.e("KEY,VAUE",key+","+value);
                    // Removes "<br />" tags, so key "Peso" with value "2 kg<br />" becomes "Peso:
                    // 2 kg". Values that are not strings are shown through their toString.
                    lineas.add(key+": "+value.replace("<br />", ""));
                }
                catch (JSONException ignore) {
                }
            }
            ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(context, R.layout.list_item_text, lineas);
            fichatecnica.setAdapter(itemsAdapter);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return rootView;
    }

    public void setProducto(Producto producto) {
        this.producto = producto;
    }

}

/*
 * Lists invoices fetched from the server, optionally for one client, and lets the user narrow them
 * by typing. onCreateView shows a progress dialog, builds a signed URL from the stored login
 * values and queues a Volley GET. The reply either reports a bad login, carries an "NOK-" error,
 * or is a JSON array that is saved to a cache file, read back and parsed into Factura rows. On a
 * network error the last cached copy is parsed instead, and only if none exists does a dialog send
 * the user to Inicio. Rows are drawn by the inner AdaptadorFacturas, which offers a PDF link when
 * an invoice has a file.
 */
package com.beldevik.albainox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacturasListado extends TrackerFragment {

    ArrayList<Factura> listaFacturas = new ArrayList<>();
    AdaptadorFacturas adapterFacturas;
    ListView lista;
    EditText campoBuscar;
    Context context;
    /**
     * Empty means all invoices; a non-empty value must be set before the view is created to take
     * effect.
     */
    String idCliente="";
    /**
     * Holds the raw text of the last response; the error path reads it back. Each client's
     * listing keeps its own copy, named with idCliente in front.
     */
    static final String FICHERO_CACHE = "facturas.json";

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_clientes, container, false);
        context = rootView.getContext();
        lista = (ListView)rootView.findViewById(R.id.listViewClientes);
        TextView titulo = (TextView) rootView.findViewById(R.id.textTitulo);
        titulo.setText(getString(R.string.facturas));
        SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        // The dialog is dismissed first thing in both callbacks, so it stays up until Volley
        // delivers either a response or an error.
        final ProgressDialog Asycdialog = new ProgressDialog(context);
        Asycdialog.setMessage(getString(R.string.cargando));
        Asycdialog.show();
        String tipo=""+prefs.getInt("Tipo", -1);
        String id=""+prefs.getInt("id", -1);
        // Missing preference values become "-1" or "" in the query rather than failing here.
        String firma=""+prefs.getString("firma", "");

        String url= Constantes.URL_BASE + "/listarFacturas.php?tipo="+tipo+"&id="+id+"&firma="+firma;

        // Listar facturas de un cliente en concreto
        if (!idCliente.isEmpty()) {
            url += "&cliente="+idCliente;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>(){
            public void onResponse(String response) {
                Log.i("RESPUESTA",response);

                Asycdialog.dismiss();

                // Prefixes are checked in order, "NUSER" first and then "NOK"; anything else is
                // taken as the JSON listing.
                if (response.startsWith("NUSER")) {
                    // Error autentificando usuario
                    Toast.makeText(context,getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();
                    Constantes.borrarDatosPersonales(context, true);
                    Intent loginIntent = new Intent(getActivity(), MainActivity.class);
                    startActivity(loginIntent);
                } else {
                    if (response.startsWith("NOK")) {
                        // For "NOK-Sin datos" the toast shows "ERROR: Sin datos"; any text after a
                        // second dash is dropped.
                        String[] sError = response.split("-");
                        Toast.makeText(context,"ERROR: "+sError[1], Toast.LENGTH_LONG).show();
                    } else {

                        // The response is written and then read back, so this path and the error
                        // path parse the same stored text. Because saving comes before parsing,
                        // even text that fails to parse replaces the cached copy.
                        Constantes.guardaFichero(idCliente+FICHERO_CACHE, response, context);
                        try {
                            String respuesta = Constantes.leerFichero(idCliente+FICHERO_CACHE, context);
                            rellenarAdapter(respuesta);
                        } catch (Exception ex) {
                            // A parse failure is only logged; rows added before the bad entry stay
                            // in the list.
                            ex.printStackTrace();
                        }

                        adapterFacturas.notifyDataSetChanged();
                    }
                }
            }}, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Asycdialog.dismiss();
                // Si ya se salió de la pantalla no queda nada que mostrar
                if (!isAdded()) {
                    return;
                }
                try {

                    // Falls back to the copy saved by the last successful request for the same
                    // idCliente.
                    String respuesta = Constantes.leerFichero(idCliente+FICHERO_CACHE, context);
                    rellenarAdapter(respuesta);

                }  catch (IOException ex) {
                    // An IOException here is taken to mean there is no cached copy. The user gets
                    // a no-internet dialog whose OK button replaces this screen with Inicio, kept
                    // on the back stack.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.no_internet))
                            .setTitle("ERROR");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            FragmentManager fragmentManager;
                            fragmentManager = getActivity().getSupportFragmentManager();
                            Fragment selectFragment = new Inicio();
                            fragmentManager.beginTransaction()
                                    .replace(R.id.container, selectFragment).addToBackStack(null).commit();
                        }
                    });
                    builder.show();
                } catch (JSONException jsEx) {
                    // A cached copy that fails to parse is only logged, leaving any rows parsed
                    // before the failure.
                    jsEx.printStackTrace();
                }
                }
        });
        // The request is queued before the adapter is created below. Volley delivers callbacks on
        // the main thread, so they run after onCreateView returns, when adapterFacturas is already
        // set.
        PedidosSingleton.getInstance(context).addToRequestQueue(stringRequest);
        adapterFacturas = new AdaptadorFacturas(getActivity());
        lista.setAdapter(adapterFacturas);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long rowId) {
            }
        });

        campoBuscar = (EditText)rootView.findViewById(R.id.autoCompleteTextView1);
        // This second adapter replaces the one created above and is the one the callbacks and the
        // filter use; both wrap the same listaFacturas list.
        adapterFacturas = new AdaptadorFacturas(getActivity());
        lista.setAdapter(adapterFacturas);
        campoBuscar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ArrayAdapter's filter matches the typed text against the start of each Factura's
                // toString, or of any word in it, so it searches by client code and name.
                adapterFacturas.getFilter().filter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return rootView;
    }

    /**
     * Parses the text as a JSON array and adds one Factura per object. getString throws
     * JSONException if any of the thirteen keys is missing, which ends the loop while earlier
     * objects stay added. Key spellings such as "TrasportistaNombre" must match the server's
     * exactly. Each call appends and never clears rows from an earlier call.
     */
    private void rellenarAdapter(String respuesta) throws JSONException {
        JSONArray datos = new JSONArray(respuesta);
        for (int i=0; i<datos.length(); i++) {
            JSONObject dato = datos.getJSONObject(i);
            String codigo_cliente  = dato.getString("CodigoCliente");
            String nombre_cliente  = dato.getString("NombreCliente");
            String ejercicio  = dato.getString("Ejercicio");
            String serie_facturacion  = dato.getString("SerieFacturacion");
            String factura  = dato.getString("Factura");
            String fecha  = dato.getString("FechaFactura");
            String base  = dato.getString("Base");
            String iva  = dato.getString("IVA");
            String total  = dato.getString("Total");
            String transportista_nombre  = dato.getString("TrasportistaNombre");
            String transportista_telefono  = dato.getString("TrasportistaTelefono");
            String bultos  = dato.getString("Bultos");
            String fichero  = dato.getString("Fichero");

            Factura factu = new Factura();
            factu.setCodigo_cliente(codigo_cliente);
            factu.setNombre_cliente(nombre_cliente);
            factu.setEjercicio(ejercicio);
            factu.setSerie_facturacion(serie_facturacion);
            factu.setFactura(factura);
            factu.setFecha_factura(fecha);
            factu.setBase(base);
            factu.setIva(iva);
            factu.setTotal(total);
            factu.setTransportista_nombre(transportista_nombre);
            factu.setTransportista_telefono(transportista_telefono);
            factu.setBultos(bultos);
            factu.setFichero(fichero);
            // Added through adapterFacturas, so the row lands in whichever adapter that field
            // holds when the callback runs.
            adapterFacturas.add(factu);

        }
            }

    /**
     * An inner class, so it can use the fragment's getString, startActivity and adapterFacturas
     * field. The constructor passes listaFacturas as the backing list and producto_elemento as the
     * base layout, while getView inflates factura_elemento itself.
     */
    public class AdaptadorFacturas extends ArrayAdapter<Factura>{
        Activity context;

        AdaptadorFacturas(Activity context) {
            super(context, R.layout.producto_elemento, listaFacturas);
            this.context = context;
        }

        /**
         * Inflates a fresh row on every call instead of reusing convertView, and fills each field
         * from adapterFacturas.getItem(position). Labels and values go through Html.fromHtml, so
         * markup in the label strings or in server text is rendered.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View item = inflater.inflate(R.layout.factura_elemento, null);
            TextView textNombre = (TextView) item.findViewById(R.id.textNombre);
            textNombre.setText(adapterFacturas.getItem(position).toString());

            TextView textEjercicio = (TextView) item.findViewById(R.id.textEjercicio);
            textEjercicio.setText(Html.fromHtml(getString(R.string.vencimiento_ej)+": "+adapterFacturas.getItem(position).getEjercicio()));

            TextView textFactura = (TextView) item.findViewById(R.id.textFactura);
            textFactura.setText(Html.fromHtml(getString(R.string.vencimiento_factura)+": "+adapterFacturas.getItem(position).getFacturaString()));

            TextView textTotal = (TextView) item.findViewById(R.id.textTotal);
            textTotal.setText(Html.fromHtml(getString(R.string.factura_total)+": "+adapterFacturas.getItem(position).getTotal()));

            TextView textTransportista = (TextView) item.findViewById(R.id.textTransportista);
            textTransportista.setText(Html.fromHtml(getString(R.string.factura_transportista)+": "+adapterFacturas.getItem(position).getTransportista()));

            TextView textBultos = (TextView) item.findViewById(R.id.textBultos);
            textBultos.setText(Html.fromHtml(getString(R.string.factura_bultos)+": "+adapterFacturas.getItem(position).getBultos()));

            ImageButton botonPdf = (ImageButton)item.findViewById(R.id.botonPdf);
            // The PDF button shows only when getFichero returns a non-empty value, which is a file
            // name that is neither empty nor "null".
            if (!adapterFacturas.getItem(position).getFichero().isEmpty()) {
                botonPdf.setVisibility(View.VISIBLE);
            } else {
                botonPdf.setVisibility(View.GONE);
            }

            botonPdf.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens whatever app handles the address made of Constantes.URL, then
                    // "/files/clientes/facturas/", then the file name as sent by the server.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constantes.URL + "/files/clientes/facturas/"+adapterFacturas.getItem(position).getFichero()));
                    startActivity(intent);
                }
            });


            return(item);
        }
    }
}

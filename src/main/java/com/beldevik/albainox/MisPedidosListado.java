/*
 * Fragment listing the user's orders. It shows a progress dialog and queues a GET to
 * listarPedidos.php built from the Tipo, id and firma saved at login, plus a cliente filter when
 * idCliente is set. A normal reply is saved to the cache file listado.json, read back and parsed
 * into Pedido rows in AdaptadorClientes, which is backed by listaPedidos. On a network error the
 * last cached reply is shown instead. "NUSER" clears the personal data and opens the login screen,
 * and "NOK-..." shows the server's message. Tapping a row opens PedidoExtendido for that order,
 * and the search field filters the rows.
 */
package com.beldevik.albainox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class MisPedidosListado extends TrackerFragment {

    Context context;
    ListView lista;
    AdaptadorClientes adapterClientes;
    EditText campoBuscar;
    ArrayList<Pedido> listaPedidos = new ArrayList<Pedido>();

    /**
     * When set to a non-empty value, this limits the request to one client through the cliente
     * parameter.
     */
    String idCliente="";

    // Fichero de cache
    static final String FICHERO_CACHE = "listado.json";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.layout_clientes, container, false);
        context = rootView.getContext();
        lista = (ListView) rootView.findViewById(R.id.listViewClientes);

        TextView textoTitulo = (TextView) rootView.findViewById(R.id.textTitulo);
        textoTitulo.setText(getString(R.string.mis_pedidos));

        SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

        final ProgressDialog Asycdialog = new ProgressDialog(context);
        Asycdialog.setMessage(getString(R.string.cargando));
        Asycdialog.show();

        // For example, Tipo 1, id 5 and firma "abc" give
        // ".../listarPedidos.php?tipo=1&id=5&firma=abc". With no login data the defaults give
        // tipo=-1, id=-1 and an empty firma.
        String url = Constantes.URL_BASE + "/listarPedidos.php?tipo="+prefs.getInt("Tipo",-1)+"&id="+prefs.getInt("id",-1)+"&firma="+prefs.getString("firma","");

        if(!idCliente.isEmpty()){
            url += "&cliente="+idCliente;
        }

        // Hacemos la petición web
        StringRequest jsObjRequest = new StringRequest(
                Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Asycdialog.dismiss();

                // "NUSER" means the saved credentials were refused. The personal data is cleared
                // and the login screen is opened on top.
                if (response.startsWith("NUSER")) {
                    Toast.makeText(context, getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();

                    Constantes.borrarDatosPersonales(context,true);

                    // Vamos a la página de login
                    Intent I = new Intent(getActivity(), MainActivity.class);
                    startActivity(I);
                } else if (response.startsWith("NOK")) {
                    // A reply like "NOK-reason" shows "ERROR: reason". Only the text between the
                    // first and second dash is used.
                    String errorAux[] = response.split("-");
                    Toast.makeText(context, "ERROR: "+errorAux[1], Toast.LENGTH_LONG).show();
                } else {
                    try {

                        // The fresh reply is saved first and then read back, so the list and the
                        // offline fallback always parse the same stored text.
                        Constantes.guardaFichero(FICHERO_CACHE, response, context);
                        // Rellenamos los datos desde el fichero de caché recién guardado
                        String respuesta = Constantes.leerFichero(FICHERO_CACHE, context);
                        rellenarAdapter(respuesta);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The adapter is refreshed even if parsing failed, showing whatever rows were
                    // added before the failure.
                    adapterClientes.notifyDataSetChanged();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Asycdialog.dismiss();

                // No hay conexión a internet o no se puede conectar con el servidor web
                // Cargamos el fichero de cache
                try {
                    // No cache file raises IOException, and the dialog then sends the user to
                    // Inicio. A cache that cannot be parsed only logs the JSONException.
                    String respuesta = Constantes.leerFichero(FICHERO_CACHE, context);
                    rellenarAdapter(respuesta);
                }
                catch (IOException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.no_internet))
                            .setTitle("ERROR")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                    Inicio fragmentInicio = new Inicio();
                                    // Inicio replaces this fragment in the container and is pushed
                                    // on the back stack.
                                    fragmentManager.beginTransaction().replace(R.id.container, fragmentInicio).addToBackStack(null).commit();

                                }
                            });
                    builder.show();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Añadimos a la cola de peticiones
        PedidosSingleton.getInstance(context).addToRequestQueue(jsObjRequest);



        // The request is queued before this point, but Volley delivers its callbacks on the main
        // thread after onCreateView returns, so the adapter field is set by then.
        adapterClientes = new AdaptadorClientes(getActivity());
        lista.setAdapter(adapterClientes);

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position,
                                    long id) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                PedidoExtendido fragmentinicio = new PedidoExtendido();
                // getItem uses the currently filtered rows, so the tapped position matches what
                // the user sees after searching.
                fragmentinicio.idPedido = adapterClientes.getItem(position).getIdPedido();
                fragmentManager.beginTransaction().replace(R.id.container, fragmentinicio).addToBackStack(null).commit();

            }
        });

        campoBuscar = (EditText) rootView.findViewById(R.id.autoCompleteTextView1);

        // This second adapter replaces the one set above. It is the one the response callbacks and
        // the filter use, because they read the field when they run.
        adapterClientes = new AdaptadorClientes(getActivity());
        lista.setAdapter(adapterClientes);

        campoBuscar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When user changed the Text
                adapterClientes.getFilter().filter(s.toString());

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
     * Expects a JSON array whose objects have IdPedido, CodigoCliente, NombreCliente and Fecha. A
     * missing key throws after the earlier items are already added.
     */
    private void rellenarAdapter(String respuesta) throws JSONException {
        JSONArray list = new JSONArray(respuesta);
        // Al volver, la vista se crea de nuevo sobre la misma listaPedidos: se vacía lo ya cargado
        adapterClientes.clear();
        for (int i = 0; i < list.length(); i++) {
            JSONObject elemento = list.getJSONObject(i);
            String id = elemento.getString("IdPedido");
            String codigo = elemento.getString("CodigoCliente");
            String nombre = elemento.getString("NombreCliente");
            String fecha = elemento.getString("Fecha");

            Pedido ped = new Pedido();
            ped.setIdPedido(id);
            ped.setNombre(nombre);
            ped.setCodigo(codigo);
            ped.setFecha(fecha);

            adapterClientes.add(ped);
        }
    }


    /**
     * Backed by the fragment's listaPedidos, so clear and add on this adapter change that same
     * list.
     */
    public class AdaptadorClientes extends ArrayAdapter<Pedido> {

        Activity context;

        AdaptadorClientes(Activity context) {
            super(context, R.layout.producto_elemento, listaPedidos);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Each row is inflated fresh from pedido_elemento, and the delete area in it is always
            // hidden for this list.
            View rootView = inflater.inflate(R.layout.pedido_elemento, null);

            TextView codigo = (TextView) rootView.findViewById(R.id.textCodigo);
            // The code column shows the order id. getCodigo appears only in the log line below.
            codigo.setText(adapterClientes.getItem(position).getIdPedido());

            TextView nombrec = (TextView) rootView.findViewById(R.id.text1);
            nombrec.setText(adapterClientes.getItem(position).getNombre());

            TextView fecha = (TextView) rootView.findViewById(R.id.textFecha);
            RelativeLayout layoutBorrar  = (RelativeLayout) rootView.findViewById(R.id.layoutBorrar);
            layoutBorrar.setVisibility(RelativeLayout.GONE);
            fecha.setText(adapterClientes.getItem(position).getFecha());


            Log.i("ELEMENTO",adapterClientes.getItem(position).getIdPedido()+" "+adapterClientes.getItem(position).getNombre()+" "+adapterClientes.getItem(position).getCodigo());
            return (rootView);
        }
    }


}

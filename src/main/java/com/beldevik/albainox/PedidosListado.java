/*
 * Shows the orders stored in the local SQLite database, each joined to its client's name, and lets
 * the user select some of them and upload them to the server. onCreateView loads the rows into
 * listaPedidos, which is shared by the adapter, the select-all box, the per-row checkboxes and
 * both background tasks. The send button first checks for a network, then calls sincronizaDatos.
 * For Tipo 2 users it runs RequestClientes, which swaps local client ids for server ids, and only
 * then chains RequestPedidos; other users go straight to RequestPedidos. Orders the server accepts
 * are deleted locally, and the screen moves on to MisPedidosListado.
 */
package com.beldevik.albainox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose view and list are built once in onCreateView. Its inner adapter and tasks read
 * and write the fields below, so those fields must be set before the tasks run.
 */
public class PedidosListado extends TrackerFragment {
    /**
     * Taken from the inflated root view and used by the dialogs and by both tasks. It is later
     * cast to FragmentActivity, so the fragment must be hosted by one.
     */
    Context context;

    /**
     * Read only by getView, which hides each row's code text when this is true.
     */
    public boolean offline=false;
    ListView lista;
    EditText campoBuscar;
    AdaptadorClientes adapterClientes;
    /**
     * Read when the view is created and when each row is drawn, so it must be set before the
     * fragment's view exists. When true, the send bar and the per-row checkboxes are shown.
     */
    public boolean envio=false;
    RelativeLayout barraEnvio;
    CheckBox marcarTodos;
    Button enviar;
    /**
     * Progress dialog shared by both tasks. Each onPreExecute creates it and the matching
     * onPostExecute dismisses it. RequestClientes dismisses it before chaining RequestPedidos,
     * which then creates a new one.
     */
    ProgressDialog dialog;
    /**
     * Passed to the adapter as its backing list, so adapter.remove also removes from here.
     * RequestPedidos reads the selection flags from this list.
     */
    ArrayList<Pedido>listaPedidos;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.layout_pedidos, container, false);
        context=rootView.getContext();

        barraEnvio=(RelativeLayout)rootView.findViewById(R.id.barraEnvio);
        // When envio is false the bar keeps the visibility set in the layout.
        if(envio){
            barraEnvio.setVisibility(View.VISIBLE);
        }
        lista = (ListView)rootView.findViewById(R.id.listViewClientes);
        TextView textTitulo = (TextView)rootView.findViewById(R.id.textTitulo);

        textTitulo.setText(getString(R.string.pedidos_pendientes));


        // The MisDatos preferences hold the session values read below: Ejecutivo, Tipo and id.
        SharedPreferences shared = context.getSharedPreferences("MisDatos",Context.MODE_PRIVATE);
        shared.getString("idCliente","");
        AlbainoxSQLiteHelper usdbh =
                new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
        SQLiteDatabase db = usdbh.getWritableDatabase();
        listaPedidos=new ArrayList<>();
        String filtroDelegado="";
        int ejecutivo = shared.getInt("Ejecutivo",-1);
        int Tipo = shared.getInt("Tipo",-1);
        int IdDelegado = shared.getInt("id",-1);
        // Only a non-executive user with Tipo 2 is restricted to clients with their own delegate
        // id. For example, Ejecutivo 0, Tipo 2 and id 7 append AND nd.IdDelegado='7'. Every other
        // user sees all orders.
        if(ejecutivo==0&&Tipo==2){
            filtroDelegado="AND nd.IdDelegado='"+IdDelegado+"'";
        }

        // The filter is appended to the ON clause, which for an inner join narrows the result the
        // same way a WHERE would. Orders whose client is missing from Clientes drop out of the
        // join. Rows come newest first by Fecha.
        Cursor c = db.rawQuery(" SELECT n.IdPedido,nd.Nombre,n.Fecha, n.Observaciones, n.IdCliente, n.ObservacionesPrivado FROM Pedidos n INNER JOIN Clientes nd ON nd.IdCliente=n.IdCliente "+filtroDelegado+" ORDER BY n.Fecha DESC", null);
        //Nos aseguramos de que existe al menos un registro
        if (c.moveToFirst()) {
            do {
                // Columns are read by index, so this list must follow the column order of the
                // SELECT above.
                String id = c.getString(0);
                String nombre = c.getString(1);
                Pedido pedido = new Pedido();
                pedido.setIdPedido(id);
                pedido.setNombre(nombre);
                pedido.setFecha(c.getString(2));
                pedido.setObservaciones(c.getString(3));
                pedido.setIdCliente(c.getString(4));
                pedido.setObservacionesPrivado(c.getString(5));
                // Every order starts unselected, so nothing is uploaded until the user ticks it or
                // uses select-all.
                pedido.setSeleccionado(false);
                listaPedidos.add(pedido);

            } while(c.moveToNext());
        }
        // From here the screen works from the in-memory list. Later changes to the tables only
        // show up when the view is created again.
        db.close();

        // The adapter is created after the list is filled because it wraps listaPedidos directly.
        adapterClientes = new AdaptadorClientes(this.getActivity());
        lista.setAdapter(adapterClientes);
        // Opens the tapped order in PedidoExtendido with offline set. The transaction is added to
        // the back stack, so Back returns to this list.
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adaptador, View view,
                                    int posicion, long id) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                PedidoExtendido fragment = new PedidoExtendido();
                fragment.offline=true;
                fragment.idPedido=adapterClientes.getItem(posicion).getIdPedido();
                fm.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });

        marcarTodos = (CheckBox) rootView.findViewById(R.id.botTodos);
        // Sets or clears every order's flag, then calls notifyDataSetChanged so the row checkboxes
        // are redrawn to match.
        marcarTodos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    for(int i=0;i<listaPedidos.size();i++){
                        listaPedidos.get(i).setSeleccionado(true);
                    }
                    adapterClientes.notifyDataSetChanged();
                }else{
                    for(int i=0;i<listaPedidos.size();i++){
                        listaPedidos.get(i).setSeleccionado(false);
                    }
                    adapterClientes.notifyDataSetChanged();
                }
            }
        });
        enviar = (Button) rootView.findViewById(R.id.botEnviar);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null active network means there is no connection. The error dialog's OK button
                // then sends the user to Inicio instead of syncing. The code does not check
                // whether any order is selected before sending.
                ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conMgr.getActiveNetworkInfo() == null) {
                    // No hay red de datos
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.no_internet))
                            .setTitle("ERROR")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
                                    Inicio fragment = new Inicio();
                                    fm.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();

                                }
                            });
                    builder.show();
                } else {
                    sincronizaDatos();
                }
            }
        });

        return rootView;
    }

    /**
     * With Tipo 2 the clients are uploaded first and the orders only follow on success, through
     * RequestClientes.onPostExecute. With any other Tipo the orders go straight away.
     */
    private void sincronizaDatos(){
        SharedPreferences shared = context.getSharedPreferences("MisDatos",Context.MODE_PRIVATE);
        int Tipo = shared.getInt("Tipo",-1);
        if(Tipo==2)
                new RequestClientes().execute(Constantes.URL_BASE + "/cargarClientes.php");
        else
        new RequestPedidos().execute(Constantes.URL_BASE + "/cargarPedidos.php");
    }


    /**
     * Builds one pedido_elemento row per entry of listaPedidos. The layout given to super is not
     * used, because getView inflates its own.
     */
    public class AdaptadorClientes extends ArrayAdapter<Pedido> {
        Activity context;

        AdaptadorClientes(Activity context) {
            super(context, R.layout.producto_elemento, listaPedidos);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a fresh view is inflated on every call, so each row's
            // listeners are bound to its current position.
            View item = context.getLayoutInflater().inflate(R.layout.pedido_elemento, null);

            CheckBox check = (CheckBox) item.findViewById(R.id.checkBox);
            if(envio){
                check.setVisibility(View.VISIBLE);
                // The checked state is restored before the listener below is attached. That way
                // restoring the state does not fire the listener and rewrite the flag.
                check.setChecked(listaPedidos.get(position).isSeleccionado());
            }
            // Keeps the order's flag in step with its box, using the position captured when the
            // row was drawn.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    if(isChecked){
                        listaPedidos.get(position).setSeleccionado(true);
                    }else{
                        listaPedidos.get(position).setSeleccionado(false);
                    }
                }
            });

            TextView textCod = (TextView) item.findViewById(R.id.textCodigo);
            textCod.setText(adapterClientes.getItem(position).getCodigo());
            // In offline mode the code text is removed from the layout, not just left blank.
            if(offline){
                textCod.setVisibility(View.GONE);
            }
            TextView nombre = (TextView)item.findViewById(R.id.text1);
            nombre.setText(adapterClientes.getItem(position).getNombre());
            TextView fecha = (TextView)item.findViewById(R.id.textFecha);
            fecha.setText(adapterClientes.getItem(position).getFecha());
            ImageButton borrar = (ImageButton)item.findViewById(R.id.borrar);
            // Asks for confirmation first. On OK the order is deleted from the database, then
            // removed from the adapter, which also drops it from listaPedidos and refreshes the
            // list.
            borrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.borrar_aviso))
                            .setTitle(getString(R.string.borrar))
                            .setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    AlbainoxSQLiteHelper usdbh =
                                            new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                                    usdbh.borraPedido(adapterClientes.getItem(position).getIdPedido());
                                    Log.i("PEDIDO",adapterClientes.getItem(position)+" "+position);
                                    adapterClientes.remove(adapterClientes.getItem(position));

                                }
                            });
                    builder.show();
                }
            });

            return(item);
        }
    }

    /**
     * Sends the selected orders, with their product lines, as JSON in a form POST, then deletes
     * the orders the server accepted from the local tables.
     */
    class RequestPedidos extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            // Maps the device language to a code. "spa" gives 1, anything containing "eng" gives
            // 2, and any other language (for example "fra") gives 3.
            int idioma = 1;
            String lang = Locale.getDefault().getISO3Language();
            if(lang.equalsIgnoreCase("spa")){
               idioma=1;
            }else if(lang.contains("eng")){
                idioma=2;
            }else{
                idioma=3;
            }
            SharedPreferences shared = context.getSharedPreferences("MisDatos",Context.MODE_PRIVATE);
            AlbainoxSQLiteHelper usdbh =
                    new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
            SQLiteDatabase db = usdbh.getWritableDatabase();
            JSONArray pedidosJSON = new JSONArray();
            // Every order adds one element to pedidosJSON. Selected orders carry their fields and
            // a Productos array; unselected ones add an empty object, because the put below sits
            // outside the if. So the array length always equals listaPedidos.size().
            for(int i=0;i<listaPedidos.size();i++){
                JSONObject objeto = new JSONObject();
                Cursor cProd;
                try {
                    if(listaPedidos.get(i).isSeleccionado()) {
                        objeto.put("IdPedido", listaPedidos.get(i).getIdPedido());
                        objeto.put("IdCliente", listaPedidos.get(i).getIdCliente());
                        objeto.put("Observaciones", listaPedidos.get(i).getObservaciones());
                        objeto.put("ObservacionesPrivado", listaPedidos.get(i).getObservacionesPrivado());
                        objeto.put("Fecha", listaPedidos.get(i).getFecha());

                        // Each product line becomes an object such as
                        // {"IdProducto":"12","Cantidad":"3"}, with both values read as strings.
                        cProd = db.rawQuery(" SELECT IdProducto,Cantidad FROM PedidosProductos WHERE IdPedido=?", new String[]{listaPedidos.get(i).getIdPedido()});
                        Log.i("SENTENCIA"," SELECT IdProducto,Cantidad FROM PedidosProductos WHERE IdPedido='"+listaPedidos.get(i).getIdPedido()+"'");
                        JSONArray productosJSON = new JSONArray();
                        if(cProd.moveToFirst()){
                            do {
                                JSONObject objeto2 = new JSONObject();
                                objeto2.put("IdProducto", cProd.getString(0));
                                objeto2.put("Cantidad", cProd.getString(1));
                                productosJSON.put(objeto2);
                            }while (cProd.moveToNext());
                        }
                    objeto.put("Productos",productosJSON);
                }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                pedidosJSON.put(objeto);
            }
            // The fields go out URL-encoded. pedidos carries the JSON text, and tipo, id and firma
            // come from the stored session.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);

            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("idioma" , ""+idioma));
            nameValuePairs.add(new BasicNameValuePair("tipo" , ""+shared.getInt("Tipo",-1)));
            nameValuePairs.add(new BasicNameValuePair("id" , ""+shared.getInt("id",-1)));
            nameValuePairs.add(new BasicNameValuePair("firma" ,  ""+shared.getString("firma","")));
            nameValuePairs.add(new BasicNameValuePair("pedidos" ,  ""+pedidosJSON.toString()));
            // Stays -1 if the package lookup fails, so the version field is always sent.
            int versionApp = -1;
            try {
                versionApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            nameValuePairs.add(new BasicNameValuePair("version", ""+versionApp));
            // Sent as ANDROID;manufacturer;model;release, separated by semicolons.
            nameValuePairs.add(new BasicNameValuePair("infoHardware", "ANDROID;"+Build.MANUFACTURER+";"+Build.MODEL+";"+Build.VERSION.RELEASE));

            // Queda vacío si el envío va bien; un fallo lo deja como error, que onPostExecute avisa
            String resultado="";
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();

                String stringResultado = convertStreamToString(content);

                Log.i("JSON PEDIDO",""+pedidosJSON.toString());
                Log.i("RESPUESTA PEDIDO",""+stringResultado);

                // The reply must be a JSON array of objects with Error and IdPedido. A JSON null
                // Error reads back as the text "null", which marks the order as accepted, so the
                // order and its product lines are deleted. Any other Error leaves the order stored
                // and does not change resultado.
                JSONArray jsonList = new JSONArray(stringResultado);

                for(int i=0; i < jsonList.length(); i++)
                {
                    JSONObject obj = jsonList.getJSONObject(i);
                    if(obj.getString("Error").equalsIgnoreCase("null")){
                        db.execSQL("DELETE FROM Pedidos WHERE IdPedido=?", new Object[]{obj.getString("IdPedido")});
                        db.execSQL("DELETE FROM PedidosProductos WHERE IdPedido=?", new Object[]{obj.getString("IdPedido")});
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                resultado="NOK - error";
            } catch (JSONException e) {
                e.printStackTrace();
                resultado="NOK - error";
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                resultado="NOK - error";
            } catch (IOException e) {
                e.printStackTrace();
                resultado="NOK - error";
            }catch (Exception e) {
                e.printStackTrace();
                resultado="NOK - error";
            }
            db.close();

            return resultado;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot dismiss it while the POST is running.
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Enviando Pedidos...");
            dialog.setCancelable(false);
            dialog.show();
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            // The result is split on " - " and the second part is shown. For example, "NOK -
            // error" splits into ["NOK","error"] and the toast reads "error".
            if(result.startsWith("NOK")||result.startsWith("NUSER")){
                String[] arrayError=result.split(" - ");
                Toast.makeText(context, arrayError[1], Toast.LENGTH_LONG).show();
            }else {
                // On an empty result the user gets the sent toast and is moved to
                // MisPedidosListado, which is added to the back stack.
                FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                MisPedidosListado fragment = new MisPedidosListado();
                Toast.makeText(context, getResources().getString(R.string.elementos_enviados), Toast.LENGTH_LONG).show();
                fm.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }

        }
    }


    /**
     * Uploads the clients whose id is zero or negative. For each one the server confirms, it
     * rewrites that id to the server's IdClienteWeb in Clientes, in Pedidos and in listaPedidos.
     */
    class RequestClientes extends AsyncTask<String, String, String> {
        /**
         * Collects the server's Error texts, each followed by a space. An empty value at the end
         * is what lets the order upload start.
         */
        String error="";

        @Override
        protected String doInBackground(String... uri) {

            int idioma = 1;
            String lang = Locale.getDefault().getISO3Language();
            if(lang.equalsIgnoreCase("spa")){
                idioma=1;
            }else if(lang.contains("eng")){
                idioma=2;
            }else{
                idioma=3;
            }
            SharedPreferences shared = context.getSharedPreferences("MisDatos",Context.MODE_PRIVATE);
            AlbainoxSQLiteHelper usdbh =
                    new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
            SQLiteDatabase db = usdbh.getWritableDatabase();

            Cursor c2;

            // Only clients with IdCliente <= 0 are selected. A non-executive user is further
            // limited to their own delegate id. This task only runs for Tipo 2, so Tipo is not
            // checked here.
            c2= db.rawQuery(" SELECT IdCliente,Nombre,Nombre2,Cif,Tipo,IdFormaPago,"+
                    "IdTarifa,IdDelegado,CuentaBancaria,Direccion,Localidad,CodigoPostal,"+
                    "Provincia,Pais,Telefono,Movil,Fax,Email,Observaciones "+
                    "FROM Clientes "+
                    " WHERE IdCliente<=0 "+((shared.getInt("Ejecutivo",-1)==0)?"AND IdDelegado='"+shared.getInt("id",-1)+"'":""), null);
            JSONArray clientesJSON = new JSONArray();
            if(c2.moveToFirst()){
                do {
                    JSONObject objeto = new JSONObject();
                    try
                    {
                        objeto.put("IdCliente", c2.getString(0));
                        objeto.put("Nombre", c2.getString(1));
                        objeto.put("Nombre2", c2.getString(2));
                        objeto.put("Cif", c2.getString(3));
                        objeto.put("Tipo", c2.getString(4));
                        objeto.put("IdFormaPago", c2.getString(5));
                        objeto.put("IdTarifa", c2.getString(6));
                        objeto.put("IdDelegado", c2.getString(7));
                        objeto.put("CuentaBancaria", c2.getString(8));
                        objeto.put("Direccion", c2.getString(9));
                        objeto.put("Localidad", c2.getString(10));
                        objeto.put("CodigoPostal", c2.getString(11));
                        objeto.put("Provincia", c2.getString(12));
                        objeto.put("Pais", c2.getString(13));
                        objeto.put("Telefono", c2.getString(14));
                        objeto.put("Movil", c2.getString(15));
                        objeto.put("Fax", c2.getString(16));
                        // Email is trimmed before sending.
                        objeto.put("Email", c2.getString(17).trim());
                        objeto.put("Observaciones", c2.getString(18));
                        // A JSONException drops only this client; the loop carries on with the
                        // next row.
                        clientesJSON.put(objeto);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }while (c2.moveToNext());
            }




            // The same JSON is also written to aux_envio.json in internal storage. A write failure
            // is only logged, and the POST still sends the text in its clientes field.
            File ficheroEnvio=new File(context.getFilesDir(), "aux_envio.json");
            try {
                FileWriter fichero = new FileWriter(ficheroEnvio);
                BufferedWriter salida = new BufferedWriter(fichero);
                salida.write(clientesJSON.toString());
                salida.close();
            } catch (Exception e) {
                Log.e("Ficheros", "Error al escribir fichero a memoria interna");
            }

            HttpClient httpclient;
            HttpPost httppost;
            try {
                File fileEnvio=new File(context.getFilesDir(), "aux_envio.json");

                httpclient = new DefaultHttpClient();
                httppost = new HttpPost(uri[0]);

                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                HttpResponse response;
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idioma" , ""+idioma));
                nameValuePairs.add(new BasicNameValuePair("tipo" , ""+shared.getInt("Tipo",-1)));
                nameValuePairs.add(new BasicNameValuePair("id" , ""+shared.getInt("id",-1)));
                nameValuePairs.add(new BasicNameValuePair("firma" ,  ""+shared.getString("firma","")));
                nameValuePairs.add(new BasicNameValuePair("clientes" ,  ""+clientesJSON.toString()));
                int versionApp = -1;
                try {
                    versionApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                nameValuePairs.add(new BasicNameValuePair("version", ""+versionApp));
                nameValuePairs.add(new BasicNameValuePair("infoHardware", "ANDROID;"+Build.MANUFACTURER+";"+Build.MODEL+";"+Build.VERSION.RELEASE));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                Log.i("JSON",""+clientesJSON.toString());

                response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();

                String stringResultado = convertStreamToString(content);

                Log.i("RESPUESTA CLIENTE",""+stringResultado);

                // Each reply object pairs the local IdCliente with the server's IdClienteWeb.
                // Error "null" marks the client as accepted.
                JSONArray jsonList = new JSONArray(stringResultado);

                for(int i=0; i < jsonList.length(); i++)
                {
                    JSONObject obj = jsonList.getJSONObject(i);
                    if(obj.getString("Error").equalsIgnoreCase("null")){
                        // If a row with the server id already exists, the local row is deleted and
                        // its orders are repointed to that id. Otherwise the local row takes the
                        // server id. For example, local -3 and server 1520 with no row 1520 means
                        // Clientes -3 becomes 1520 and every order with -3 follows.
                        Cursor cExiste = db.rawQuery(" SELECT IdCliente FROM Clientes "+
                                        " WHERE IdCliente=?"
                                , new String[]{obj.getString("IdClienteWeb")});
                        if (cExiste.moveToFirst()) {
                            do {
                                Log.i("ENTRA","ESTE ID YA EXISTE, BORRAMOS");
                                db.execSQL("DELETE FROM Clientes WHERE IdCliente=?", new Object[]{obj.getString("IdCliente")});
                                db.execSQL("UPDATE Pedidos SET IdCliente=? WHERE IdCliente=?;COMMIT;", new Object[]{obj.getString("IdClienteWeb"), obj.getString("IdCliente")});
                            }while (cExiste.moveToNext());
                        }else{
                            Log.i("ENTRA","ID NUEVO");
                            db.execSQL("UPDATE Clientes SET IdCliente=? WHERE IdCliente=?;COMMIT;", new Object[]{obj.getString("IdClienteWeb"), obj.getString("IdCliente")});
                            Log.i("ENTRA","UPDATE Clientes SET IdCliente='"+obj.getString("IdClienteWeb")+"' WHERE IdCliente='"+obj.getString("IdCliente")+"'");
                            db.execSQL("UPDATE Pedidos SET IdCliente=? WHERE IdCliente=?;COMMIT;", new Object[]{obj.getString("IdClienteWeb"), obj.getString("IdCliente")});
                            Log.i("ENTRA","UPDATE Pedidos SET IdCliente='"+obj.getString("IdClienteWeb")+"' WHERE IdCliente='"+obj.getString("IdCliente")+"';COMMIT;");
                        }

                        // RequestPedidos builds its JSON from listaPedidos, not from the table.
                        // Without this step the orders would still go out with the old negative
                        // id.
                        for(int j=0; j < listaPedidos.size(); j++){
                            if(listaPedidos.get(j).getIdCliente().equalsIgnoreCase(obj.getString("IdCliente"))){
                                listaPedidos.get(j).setIdCliente(obj.getString("IdClienteWeb"));
                            }
                        }
                    }else{
                        // Any rejected client makes the result non-empty, which stops the order
                        // upload and shows these messages instead.
                        error+=obj.getString("Error")+" ";
                    }
                }

            } catch (Exception e) {
                Log.i("ALGO PASA",""+e);
                db.close();
                return "error";

            }
            db.close();

            return error;
        }


        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage("Enviando Clientes...");
            dialog.setCancelable(false);
            dialog.show();
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            Log.v("ERROR_CLIENTES",result);
            // Only an empty result chains the order upload. That upload creates its own progress
            // dialog in its onPreExecute.
            if(result.isEmpty()) {
                new RequestPedidos().execute(Constantes.URL_BASE + "/cargarPedidos.php");
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(result)
                        .setTitle("ERROR")
                        .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                            // The listener does nothing because the dialog closes by itself when
                            // the button is pressed.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.setCancelable(false);
                builder.show();
            }
        }
    }

    /**
     * Reads the stream as UTF-8 line by line and adds "\n" after each line, so a non-empty reply
     * always ends in a newline, which the JSON parser accepts. An empty stream gives "". The
     * stream is closed before returning, but a read error throws before the close is reached.
     */
    public static String convertStreamToString(InputStream is) throws Exception {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line+"\n");
        }

        is.close();
        return sb.toString();

    }


}

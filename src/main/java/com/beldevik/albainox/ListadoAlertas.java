/*
 * Shows the signed-in user's product alerts as a list. onCreateView asks the server for the alert
 * list, using the type, id and signature kept in the "MisDatos" preferences, and passes the body
 * to alertas.json. It then reads that file back, and rellenarAdapter turns each alert into a
 * Producto filled from the local SQLite catalogue. When that parsing finishes, resetAlertas
 * notifies the server. The inner adapter draws each row with price, stock and flags, and lets a
 * client add the product to the cart through a quantity dialog. datosProductos is the one list
 * shared by the loading code and the adapter.
 */
package com.beldevik.albainox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows only appear after the Volley callback has appended to datosProductos and called
 * notifyDataSetChanged; until then the list is empty.
 */
public class ListadoAlertas extends TrackerFragment {

    /**
     * Backing list of the adapter: rellenarAdapter appends to it, and the adapter's clear/add in
     * the filter rewrite it.
     */
    ArrayList<Producto> datosProductos;
    Context context;
    AdaptadorProductos arrayAdapter;
    ListView listaProductos;
    /**
     * Kept as fields because the anonymous click and key listeners need to reach the dialog after
     * it is built; each buy click replaces both.
     */
    AlertDialog.Builder alert;
    AlertDialog dialog;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View viewAlertas = inflater.inflate(R.layout.layout_alertas, container, false);

        context = viewAlertas.getContext();
        datosProductos = new ArrayList<>();
        listaProductos = viewAlertas.findViewById(R.id.listBuscador);

        // The same preference file supplies Tipo, id, firma and idCliente throughout this class.
        final SharedPreferences sharedPreferences = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

        // Dismissed at the start of both the success and the error callback, so it stays up
        // exactly until the request ends.
        final ProgressDialog Asycdialog = new ProgressDialog(context);
        Asycdialog.setMessage(getString(R.string.cargando));
        Asycdialog.show();

        // Missing preferences are sent as -1 or an empty firma; the values are appended without
        // encoding.
        String url=Constantes.URL_BASE + "/listarAlertas.php?tipo=" + sharedPreferences.getInt("Tipo",-1)
                + "&id=" + sharedPreferences.getInt("id",-1)
                + "&firma=" + sharedPreferences.getString("firma","");



        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The body is handed to guardaFichero before its prefix is checked, so
                        // NUSER and NOK bodies are passed to it as well.
                        Constantes.guardaFichero("alertas.json", response, context);
                        Asycdialog.dismiss();

                        // On NUSER the personal data is wiped and MainActivity is started, so the
                        // alert list is never built.
                        if (response.startsWith("NUSER")){
                            Toast.makeText(context, getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();
                            Constantes.borrarDatosPersonales(context, true);
                            Intent i = new Intent(getActivity(), MainActivity.class);
                            startActivity(i);
                        }else if (response.startsWith("NOK")){
                            // NOK bodies are read as "NOK-message": split[1] is the text between
                            // the first and second hyphen, so "NOK-a-b" shows only "a".
                            String[] split=response.split("-");
                            Toast.makeText(context, "ERROR: " + split[1], Toast.LENGTH_LONG).show();
                        }else {
                            try {
                                // The list is built from the file just written, not from the
                                // response string; a JSONException stops the loop, but rows added
                                // so far stay in the list.
                                String resultado = Constantes.leerFichero("alertas.json", context);
                                rellenarAdapter(resultado);
                                // Solo se piden borrar en el servidor las alertas ya leidas
                                resetAlertas();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Volley delivers responses on the main thread after onCreateView has
                            // returned, so arrayAdapter is already set here. This runs even when
                            // parsing failed, showing whatever rows were added.
                            arrayAdapter.notifyDataSetChanged();
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Asycdialog.dismiss();
                        // Only whether the cached file can be read matters here. Its contents are
                        // not shown, so on a network error the list stays empty either way.
                        try {
                            Constantes.leerFichero("alertas.json", context);
                        }catch (IOException e){
                            // Shown only when no cached file can be read; pressing OK swaps this
                            // screen for Inicio.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(context.getString(R.string.no_internet))
                                    .setTitle("ERROR")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();


                                            // context came from the inflated view, so it is the
                                            // hosting activity; the cast relies on that.
                                            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                                            Inicio inicio = new Inicio();
                                            // Comenzamos los cambios
                                            fragmentManager.beginTransaction()
                                                    // reemplazamos los elementos del Container
                                                    .replace(R.id.container, inicio)
                                                    // Añadimos la transacción a la pila para que el botón back funcione.
                                                    .addToBackStack(null)
                                                    // Guardar los datos
                                                    .commit();
                                        }
                                    });
                            builder.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

        // Add the request to the RequestQueue.
        PedidosSingleton.getInstance(context).addToRequestQueue(stringRequest);


        // Created after the request is queued but before any response can be delivered, since
        // delivery happens on this same thread later.
        arrayAdapter = new AdaptadorProductos(getActivity());

        listaProductos.setAdapter(arrayAdapter);

        listaProductos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads the adapter's current list, which may have been narrowed by the
                // filter, so position maps to the visible row.
                Producto producto = arrayAdapter.getItem(position);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FichaProducto fichaproducto = new FichaProducto();
                fichaproducto.setProducto(producto);

                // Comenzamos los cambios
                fragmentManager.beginTransaction()
                        // reemplazamos los elementos del Container
                        .replace(R.id.container, fichaproducto)
                        // Añadimos la transacción a la pila para que el botón back funcione.
                        .addToBackStack(null)
                        // Guardar los datos
                        .commit();
            }
        });



        return viewAlertas;
    }

    @Override
    public void onResume() {
        // Set before super.onResume() so the field already holds "Alertas" when the parent's
        // onResume runs.
        nombrePantalla="Alertas";
        super.onResume();

    }

    /*
    ************************************************************************
    ADAPTADOR PARA LA LISTA DE PRODUCTOS
    ***********************************************************************
     */
    public class AdaptadorProductos extends ArrayAdapter<Producto> {
        /**
         * The activity, kept separately from the fragment's context so getView can call
         * getLayoutInflater on it.
         */
        Activity context;
        List<Producto> items;
        /**
         * Snapshot copy of datosProductos taken at construction; performFiltering searches only
         * this copy, not rows added afterwards.
         */
        List<Producto> tempItems;
        List<Producto> suggestions;
        /**
         * One shared holder reference, reassigned on every getView call to the holder of the row
         * being bound.
         */
        ViewHolder holder;

        AdaptadorProductos(Activity context) {
            // Passing datosProductos makes the adapter display that very list, so appends in
            // rellenarAdapter become visible after notifyDataSetChanged without re-creating the
            // adapter.
            super(context, R.layout.producto_alerta, datosProductos);
            this.context = context;
            this.items = datosProductos;
            this.tempItems = new ArrayList<>(datosProductos);
            this.suggestions = new ArrayList<>();
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View item = convertView;

            // A new row is inflated and its views looked up once; recycled rows reuse the holder
            // stored in the view's tag.
            if (item == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                item = inflater.inflate(R.layout.producto_alerta, null);

                holder = new ViewHolder();

                holder.nombre = item.findViewById(R.id.textProducto);
                holder.textoAlerta = item.findViewById(R.id.textAlerta);
                holder.precio = item.findViewById(R.id.textPrecio);
                holder.imagenProducto = item.findViewById(R.id.imagenProducto);
                holder.esFavorito = item.findViewById(R.id.esfavorito);
                holder.codigo = item.findViewById(R.id.textCodigo);
                holder.stockImg = item.findViewById(R.id.imagenDisponible);
                holder.comprar = item.findViewById(R.id.botonComprar);
                holder.textoStock = item.findViewById(R.id.textStock);
                holder.textoNovedad = item.findViewById(R.id.textNovedad);
                holder.textoFOS = item.findViewById(R.id.textFOS);

                // Clears the image on a freshly inflated row before any URL is assigned.
                holder.imagenProducto.setImageBitmap(null);

                holder.position = position;
                item.setTag(holder);
            }
            else {
                holder = (ViewHolder) item.getTag();
            }

            // arrayAdapter is this same adapter, reached through the outer field, so
            // getItem(position) is the product for this row.
            if (arrayAdapter.getItem(position).esFavorito()){
                holder.esFavorito.setVisibility(View.VISIBLE);
            }else{
                holder.esFavorito.setVisibility(View.GONE);
            }
            holder.nombre.setText(arrayAdapter.getItem(position).getNombre());
            holder.textoAlerta.setText(arrayAdapter.getItem(position).getTextoAlerta());

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
            Log.i("IDCLIENTE", sharedPreferences.getString("idCliente", ""));
            // A non-empty idCliente gives that client's unit price for quantity 1. Otherwise the
            // price is calculated for client -1 and the buy button is hidden.
            if (sharedPreferences.contains("idCliente") && !sharedPreferences.getString("idCliente","").isEmpty()){
                HashMap precioMap = Constantes.calculaPrecio(context, arrayAdapter.getItem(position).getIdProducto(), Integer.parseInt(sharedPreferences.getString("idCliente", "")), 1);

                // String.format uses the default locale, so 12.5 becomes "12,50 €" on a Spanish
                // device and "12.50 €" on an English one.
                holder.precio.setText(String.format("%.2f", (Double) precioMap.get("Precio")) + " €");
            }else{
                HashMap precioMap = Constantes.calculaPrecio(context, arrayAdapter.getItem(position).getIdProducto(), -1, 1);
                holder.precio.setText(String.format("%.2f", (Double) precioMap.get("Precio")) + " €");
                holder.comprar.setVisibility(View.GONE);
            }

            // Only products with an image name load a picture; the file name is appended to the
            // fixed product image path under Constantes.URL.
            if (!arrayAdapter.getItem(position).getImagen_nombre().isEmpty()){
                ImageLoader imageLoader = PedidosSingleton.getInstance(context).getImageLoader();
                String url = Constantes.URL + "/files/productos/productos/P/" + arrayAdapter.getItem(position).getImagen_nombre();

                holder.imagenProducto.setImageUrl(url, imageLoader);
            }


            holder.position = position;
            holder.codigo.setText(arrayAdapter.getItem(position).getCodigo());

            // Stock display is handed off to the product, with the row's icon and text views and
            // its stock-break date.
            arrayAdapter.getItem(position).mostrarStock(context, holder.stockImg, holder.textoStock, arrayAdapter.getItem(position).getFecharoturastock());

            // FOS and novelty labels appear only when the flag is exactly 1; any other value
            // clears the text so recycled rows do not keep an old label.
            if (arrayAdapter.getItem(position).getFOS()==1) {
                holder.textoFOS.setText(" FOS");
            }else{
                holder.textoFOS.setText("");
            }

            if (arrayAdapter.getItem(position).getNovedad()==1) {
                holder.textoNovedad.setText(" " + getString(R.string.novedad));
            }else{
                holder.textoNovedad.setText("");
            }
            // The listener is re-created on every bind so it captures this row's final position.
            holder.comprar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    alert = new AlertDialog.Builder(context);
                    alert.setTitle(getResources().getString(R.string.cantidad));

                        // Set an EditText view to get user input
                        final EditText input = new EditText(context);
                        // A numeric keyboard restricts entry to digits, so the text is either
                        // empty or parseable by Integer.parseInt within int range.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        input.requestFocus();
                        alert.setView(input);

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            AlbainoxSQLiteHelper htppConexionBDD = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

                            String valor = input.getText().toString();
                            // An empty entry falls back to the product's minimum units.
                            if (valor.isEmpty()){
                                valor = ""+arrayAdapter.getItem(position).getUnidadesminimas();
                            }

                            // A request smaller than one pack is raised to exactly one pack. For
                            // example, 4 with packs of 10 gives 10, and the toast quotes the
                            // minimum units.
                            if (Integer.parseInt(valor)<arrayAdapter.getItem(position).getEnvaseunidades()){
                                arrayAdapter.getItem(position).setCantidad(arrayAdapter.getItem(position).getEnvaseunidades());
                                Toast.makeText(context, getResources().getString(R.string.unidadesminimas)+" "+arrayAdapter.getItem(position).getUnidadesminimas(), Toast.LENGTH_LONG).show();
                            } else{
                                // Pack size 1 keeps the typed value unchanged.
                                if (arrayAdapter.getItem(position).getEnvaseunidades()!=1){
                                    // Se redondea al alza al siguiente envase completo: 25
                                    // unidades en envases de 10 dan 30, y 20 se quedan en 20.
                                    int cantidad = Math.round((Integer.parseInt(valor)-1)/arrayAdapter.getItem(position).getEnvaseunidades())+1;
                                    Log.e("CANTIDAD-->", ""+cantidad);
                                    arrayAdapter.getItem(position).setCantidad(arrayAdapter.getItem(position).getEnvaseunidades()*cantidad);
                                    Toast.makeText(context, getResources().getString(R.string.unidadesmultiplo)+" "+arrayAdapter.getItem(position).getEnvaseunidades(), Toast.LENGTH_LONG).show();
                                } else{
                                    arrayAdapter.getItem(position).setCantidad(Integer.parseInt(valor));
                                }
                            }

                            SharedPreferences sharedPreferences = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

                            // The price is recalculated for the chosen quantity and this client,
                            // since calculaPrecio is given the quantity and may return a different
                            // unit price and discount.
                            HashMap precioMap = Constantes.calculaPrecio(context, arrayAdapter.getItem(position).getIdProducto(), Integer.parseInt(sharedPreferences.getString("idCliente", "")), arrayAdapter.getItem(position).getCantidad());
                            arrayAdapter.getItem(position).setPrecio((double) precioMap.get("Precio"));

                            // Descuento is a percentage. For example, price 10, discount 15 and
                            // quantity 30 give 10 × 0.85 × 30 = 255 as the total; without a
                            // discount the total is price × quantity.
                            if ((double) precioMap.get("Descuento")!=0){

                                double precioconDescuento = (double) precioMap.get("Precio")*(1-((double)precioMap.get("Descuento")/100));
                                arrayAdapter.getItem(position).setPrecioTotal(precioconDescuento * arrayAdapter.getItem(position).getCantidad());

                                arrayAdapter.getItem(position).setDescuento((double) precioMap.get("Descuento"));
                            } else{
                                arrayAdapter.getItem(position).setPrecioTotal((double) precioMap.get("Precio") * arrayAdapter.getItem(position).getCantidad());
                            }

                            // Quantity is stored as a string; unit price, total and discount come
                            // from the values just set on the product.
                            htppConexionBDD.insertaProducto(arrayAdapter.getItem(position).getIdProducto(), String.format("%d", arrayAdapter.getItem(position).getCantidad()), -1, arrayAdapter.getItem(position).getPrecio(), arrayAdapter.getItem(position).getPrecioTotal(), arrayAdapter.getItem(position).getDescuento());

                            SQLiteDatabase db = htppConexionBDD.getWritableDatabase();
                            // Reloads the cart rows from the database into the datosProductos
                            // field, replacing the reference held by the fragment.
                            datosProductos= htppConexionBDD.productosCarro(context, db);

                            db.close();

                        }
                    });

                    // Needs no code: AlertDialog buttons dismiss the dialog on their own.
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //We ignore this.
                        }
                    });

                    dialog = alert.create();


                    dialog.show();

                    // Attached after show() because getButton returns null before the dialog is
                    // shown. Enter runs the same Ok handler, and consuming the key stops the field
                    // from also handling it.
                    input.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){

                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

                                return true;
                            }
                            return false;
                        }
                    });

                }
            });

            return(item);
        }

        @Override
        public Filter getFilter() {
            // Returns a filter that searches tempItems by product code.
            return nameFilter;
        }

        Filter nameFilter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Producto) resultValue).getCodigo();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is case-insensitive on the code anywhere in it, so "ab" matches "XAB1".
                // A null constraint returns empty results, which publishResults turns into an
                // empty list.
                if(constraint != null) {
                    // suggestions is one reused list, cleared on each run, and it is handed out as
                    // the result values.
                    suggestions.clear();
                    for (Producto productos : tempItems) {
                        // Note: change the "contains" to "startsWith" to only show items starting with the given char sequence
                        if(productos.getCodigo().toLowerCase().contains(constraint.toString().toLowerCase())){
                            suggestions.add(productos);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    return new FilterResults();
                }
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // clear() and add() act on the adapter's backing list, datosProductos itself, so
                // filtering rewrites the fragment's list; tempItems keeps the full set to filter
                // from next time.
                List<Producto> filterList = (ArrayList<Producto>) results.values;
                if(results != null && results.count > 0) {
                    clear();
                    for (Producto productos : filterList) {
                        add(productos);
                        notifyDataSetChanged();
                    }
                } else {
                    clear();
                    notifyDataSetChanged();
                }
            }
        };

    }

    /**
     * Caches each row's views so recycled rows skip findViewById; only some of the fields are
     * filled in getView.
     */
    static class ViewHolder {
        TextView nombre, precio,  codigo;
        TextView textoStock;
        int position;
        HashMap precioMap;
        NetworkImageView imagenProducto;
        ProgressBar progreso;
        ImageView esFavorito;
        ImageButton comprar;
        ImageView stockImg;
        TextView textoNovedad;
        TextView textoFOS;
        TextView textoAlerta;
    }

    /**
     * Expects a JSON array of objects with IdProducto, Fecha and Alerta. Alerts whose product is
     * missing locally, or has no description in the device language, add no row. A malformed body
     * throws before any row is added, and a missing key throws partway through.
     */
    private void rellenarAdapter(String resultado) throws JSONException {

        // The whole body must be a JSON array, otherwise JSONException propagates to the caller's
        // catch.
        JSONArray json = new JSONArray(resultado);
        AlbainoxSQLiteHelper htppConexionBDD = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
        SQLiteDatabase db = htppConexionBDD.getWritableDatabase();
        Cursor c;

        for (int i = 0; i < json.length(); i++) {
            JSONObject jsonData = json.getJSONObject(i);

            //COMPRUEBO SI EL PRODUCTO ESTÁ EN EL LISTADO DE PRODUCTOS YA DESCARGADO
            //Creamos el filtro de búsqueda
            String selection = " SELECT n.IdProducto ," +
                    "nd.Nombre, " +
                    "n.Stock, " +
                    "n.Codigo, " +
                    "n.Precio, " +
                    "n.Imagen, " +
                    "nd.Descripcion, " +
                    "n.FechaRecepcion, " +
                    "n.Descatalogado, " +
                    "n.Novedad, " +
                    "n.FOS, " +
                    "n.DisenoEspana, " +
                    "n.PaginaCatalogo, " +
                    "n.UnidadesMinimas, " +
                    "n.EnvaseUnidades " +
                    "FROM Productos n " +
                    "INNER JOIN ProductosDescripcion nd ON nd.IdProducto=n.IdProducto AND nd.IdIdioma='" + Locale.getDefault().getISO3Language() + "' " +
                    "WHERE n.IdProducto=? " +
                    "ORDER BY n.Codigo ASC ";

            //Ejecutamos la consulta
            c = db.rawQuery(selection, new String[]{jsonData.getString("IdProducto")});
            //Recorremos los resultados para rellenar el array list.
            if (c.moveToFirst()) {

                // Each matching row becomes a separate entry, all sharing this alert's text.
                do {
                    //Nos situamos en la posición 0, es decir el Id
                    int idProducto = c.getInt(0);
                    // Column indexes follow the SELECT order, from 0 for IdProducto to 14 for
                    // EnvaseUnidades; changing the query means renumbering these.
                    Producto productoBuscado = new Producto(context, idProducto);
                    productoBuscado.setNombre(c.getString(1));
                    productoBuscado.setStock(c.getInt(2));
                    productoBuscado.setCodigo(c.getString(3));
                    productoBuscado.setPrecio(c.getFloat(4));
                    productoBuscado.setImagen_nombre(c.getString(5));
                    productoBuscado.setDescripcion(c.getString(6));
                    productoBuscado.setFechaRecepcion(c.getString(7));
                    productoBuscado.setDescatalogado(c.getInt(8));
                    productoBuscado.setNovedad(c.getInt(9));
                    productoBuscado.setFOS(c.getInt(10));
                    productoBuscado.setDisenoEspana(c.getInt(11));
                    productoBuscado.setPaginaCatalogo(c.getString(12));
                    productoBuscado.setUnidadesminimas(c.getInt(13));
                    productoBuscado.setEnvaseunidades(c.getInt(14));

                    //Creo el nombre de la alerta
                    String nombreAlerta=jsonData.getString("Fecha")+" - ";

                    // Alerta 0, 1 and 2 map to restock, price drop and stock break; any other
                    // value leaves only the date followed by " - ".
                    switch(jsonData.getInt("Alerta")) {
                        case 0:
                            nombreAlerta+=getString(R.string.alerta_reposicion);
                            break;
                        case 1:
                            nombreAlerta+=getString(R.string.alerta_bajada);
                            break;
                        case 2:
                            nombreAlerta+=getString(R.string.alerta_rotura_stock);
                            break;

                    }
                    productoBuscado.setTextoAlerta(nombreAlerta);
                    datosProductos.add(productoBuscado);

                } while (c.moveToNext());
            }
        }

        // Closed once after all alerts are processed; it is not reached when a JSONException is
        // thrown mid-loop.
        db.close();
    }

    /**
     * Called only after rellenarAdapter returns without throwing, since it follows it in the same
     * try block. It sends the same three credentials.
     */
    private void resetAlertas() {

        SharedPreferences sharedPreferences = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        String url=Constantes.URL_BASE + "/resetAlertas.php?tipo=" + sharedPreferences.getInt("Tipo",-1)
                + "&id=" + sharedPreferences.getInt("id",-1)
                + "&firma=" + sharedPreferences.getString("firma","");

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Handles NUSER like the list request does, wiping personal data and
                        // returning to MainActivity.
                        if (response.startsWith("NUSER")){
                            Toast.makeText(context, getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();
                            Constantes.borrarDatosPersonales(context, true);
                            Intent i = new Intent(getActivity(), MainActivity.class);
                            startActivity(i);
                        }else if (response.startsWith("NOK")){
                            // NOK bodies are split the same way as in the list request, so only
                            // the text after the first hyphen, up to the next one, is shown. Any
                            // other body is ignored.
                            String[] split=response.split("-");
                            Toast.makeText(context, "ERROR: " + split[1], Toast.LENGTH_LONG).show();
                        }


                    }
                },
                new Response.ErrorListener() {
                    // Network errors are dropped with no message and no retry.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        // Add the request to the RequestQueue.
        PedidosSingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
}

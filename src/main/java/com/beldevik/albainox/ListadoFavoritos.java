/*
 * Shows the user's favourite products, keeps them in step with the server and lets the user remove
 * one, open its alert settings, open its detail sheet or add it to the cart. On creation the
 * fragment asks the server for the current favourites, rewrites the local ProductosFavoritos table
 * from the reply and then rebuilds the list from that table joined with the product tables. On
 * pause it sends the local favourites, including rows marked as removed, and rewrites the table
 * again without touching the screen. The list's adapter wraps the shared datosProductos list, and
 * the search field filters it as the user types. Each row's buttons act on the local database and
 * on the product held at that row's position.
 */
package com.beldevik.albainox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListadoFavoritos extends TrackerFragment {

    ListView listaProductos;
    Context context;
    EditText campoBuscar;
    /**
     * Backing list of the adapter built in the constructor. cargarProductos refills it in place
     * from the database, while the buy handler points the field at the cart's products.
     */
    ArrayList<Producto> datosProductos;
    /**
     * Reassigned from the helper before each use, because several paths close it once their work
     * is done.
     */
    SQLiteDatabase db;
    AlbainoxSQLiteHelper cometaldb;
    AlertDialog.Builder alert;
    AlertDialog dialog;
    /**
     * This fragment itself, kept so the inner classes can hand it to the alerts dialog as its
     * holder.
     */
    TrackerFragment fragment;
    ProgressBar progreso;
    /**
     * Replaced by a new instance on each cargarProductos call. The listeners read this field when
     * they run, so they work on the current adapter.
     */
    AdaptadorProductos arrayAdapter;

    /**
     * Builds the view, opens the local database and starts the first sync. The list stays empty
     * until the sync's reply or error handler calls cargarProductos.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_favoritos, container, false);
        context = v.getContext();
        fragment = this;
        datosProductos = new ArrayList<>();
        listaProductos = (ListView)v.findViewById(R.id.listBuscador);
        cometaldb = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
        db = cometaldb.getWritableDatabase();
        // Sends an empty product array and asks the server for the current favourites. Because
        // isSalir is false, the reply reloads the list. The reply handler uses the adapter and
        // progress bar assigned below.
        sincronizarFavoritos(context, false, false);
        campoBuscar = (EditText)v.findViewById(R.id.autoCompleteTextView1);
        arrayAdapter = new AdaptadorProductos(getActivity());
        progreso = (ProgressBar)v.findViewById(R.id.progressBar);
        listaProductos.setAdapter(arrayAdapter);
        campoBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Puts the adapter held in the field back on the list before each edit, so the
                // filter below runs on the adapter being shown.
                listaProductos.setAdapter(arrayAdapter);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ArrayAdapter filters in the background. The filtered results replace what the
                // adapter shows, while datosProductos keeps the full list.
                arrayAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listaProductos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               // position indexes the adapter's current, possibly filtered, items, so getItem
               // returns the product the user touched.
               Producto p = arrayAdapter
                        .getItem(position);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FichaProducto fragment = new FichaProducto();
                fragment.setProducto(p);
                // The detail sheet replaces this fragment and goes on the back stack, so Back
                // returns here. Leaving this way runs onPause, which sends the favourites.
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        // Assigned before super.onResume() is called, so the inherited field already holds this
        // screen's name during that call.
        nombrePantalla= "Favoritos";
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // isSalir is true here, so the reply only rewrites the table and does not reload the list
        // of a screen that is going away.
        sincronizarFavoritos(context, true, true);
    }

    /**
     * Sends a GET to the sync service with the client type, client id, signature and, when
     * enviarFavoritos is true, every local favourite row for that client as a JSON array. The
     * reply either signs the user out, reports an error or replaces the local favourites table.
     * isSalir decides whether the list is reloaded, both after a good reply and after a network
     * error.
     */
    public void sincronizarFavoritos(final Context ctxt, final boolean isSalir, boolean enviarFavoritos){
        SharedPreferences sharedPref = ctxt.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        // The id is stored as an int and turned into text here; with no stored id it becomes "-1".
        String idCliente=""+sharedPref.getInt("id", -1);
        int tipo=sharedPref.getInt("Tipo", -1);
        String firma=sharedPref.getString("firma", "");
        // Reopened here because cargarProductos and the row handlers close the shared database.
        db = cometaldb.getWritableDatabase();
        JSONArray arrayProductos = new JSONArray();
        if(enviarFavoritos) {
            // Reads every row for this client, including rows with Estado 1 set by the delete
            // button, so removals are sent to the server too.
            Cursor cursorProducto = db.rawQuery(" SELECT n.IdProducto, n.Estado, n.AlertaReposicion, n.AlertaOferta, n.AlertaStock, n.AlertaValorStock FROM ProductosFavoritos n WHERE n.Id='" + idCliente + "'", null);

            if (cursorProducto.moveToFirst()) {
                do {
                    try {
                        JSONObject producto = new JSONObject();
                        // Each row becomes an object such as {"idproducto":42,"estado":1,...}. The
                        // lower-case keys differ from the capitalised keys read back from the
                        // reply.
                        producto.put("idproducto", cursorProducto.getInt(0));
                        producto.put("estado", cursorProducto.getInt(1));
                        producto.put("alertareposicion", cursorProducto.getInt(2));
                        producto.put("alertaoferta", cursorProducto.getInt(3));
                        producto.put("alertastock", cursorProducto.getInt(4));
                        producto.put("alertastockvalor", cursorProducto.getInt(5));

                        Log.e("PRODUCTO-->", "" + producto.toString());
                        arrayProductos.put(producto);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursorProducto.moveToNext());
            }
            cursorProducto.close();
            // The database is closed only on this path; with enviarFavoritos false it stays open.
            db.close();
        }
        Log.e("ARRAY_PRODUCTOS_FAV-->", ""+arrayProductos.toString());
        // The signature is left out of the logged URL
        String serviceSinFirma = Constantes.URL_BASE + "/sincronizar_favoritos.php?tipo="+tipo+"&id="+idCliente+"&productos="+arrayProductos.toString();
        String SERVICE 	= serviceSinFirma+"&firma="+firma;
        Log.v("URLLLL", serviceSinFirma);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, SERVICE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // On a reply starting with NUSER, the identificacion_mal message is shown, the
                // stored personal data is cleared and MainActivity is started.
                if(response.startsWith("NUSER")) {
                    Toast.makeText(ctxt, ctxt.getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();
                    Constantes.borrarDatosPersonales(ctxt, true);
                    Intent intent = new Intent(ctxt, MainActivity.class);
                    ctxt.startActivity(intent);
                }
                else if (response.startsWith("NOK")){
                    // The message is the second dash-separated piece: "NOK-Sin datos" shows
                    // "ERROR: Sin datos", while "NOK-a-b" shows only "ERROR: a".
                    String[] resultados = response.split("-");
                    Toast.makeText(ctxt, "ERROR: "+resultados[1], Toast.LENGTH_LONG).show();
                }
                else {
                    try {
                        // Any other reply is read as a JSON array of favourite rows. If parsing
                        // fails here, the exception is only printed and the table is left
                        // unchanged. A failure inside the loop leaves only the rows inserted so
                        // far.
                        JSONArray jsonResult = new JSONArray(response);
                        Log.e("JSON_RESULTADO-->", "" + jsonResult.toString());
                        db = cometaldb.getWritableDatabase();
                        // The whole table is emptied, not just this client's rows, so afterwards
                        // it holds exactly the rows in the reply.
                        db.execSQL("DELETE FROM ProductosFavoritos;");
                        for (int n = 0; n < jsonResult.length(); n++) {
                            JSONObject objResult = jsonResult.getJSONObject(n);
                            // Every inserted row gets Estado '0', so local removal marks do not
                            // survive a sync. A removed item stays gone only if the reply leaves
                            // it out.
                            db.execSQL("INSERT INTO ProductosFavoritos (Id,IdProducto,Estado,AlertaReposicion,AlertaOferta,AlertaStock,AlertaValorStock) VALUES (?,?,'0',?,?,?,?)",
                                    new Object[]{objResult.getString("IdCliente"), objResult.getString("IdProducto"), objResult.getString("AlertaReposicion"), objResult.getString("AlertaOferta"), objResult.getString("AlertaStock"), objResult.getString("AlertaValorStock")});
                        }
                        db.close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!isSalir){
                        // clear() vacía lo que muestra el adaptador y cargarProductos vacía
                        // datosProductos antes de volver a llenarla.
                        arrayAdapter.clear();
                        cargarProductos();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On an error the table is not touched, and unless the screen is being left, the
                // list is rebuilt from the local data as it stands.
                if (!isSalir){
                    arrayAdapter.clear();
                    cargarProductos();
                }
            }
        });
        // Caching is off, so each sync goes to the server instead of reusing an earlier reply for
        // the same URL.
        stringRequest.setShouldCache(false);
        PedidosSingleton.getInstance(ctxt).addToRequestQueue(stringRequest);
    }

    /**
     * Rebuilds datosProductos from the local tables and puts a fresh adapter on the list. It lists
     * only products that have a description in the device's language and a favourite row with
     * Estado 0, sorted by code.
     */
    private void cargarProductos(){
        // Tras una búsqueda el adaptador ya no usa datosProductos y su clear() no la vacía
        datosProductos.clear();
        db = cometaldb.getWritableDatabase();
        Cursor cursorProducto = db.rawQuery(" SELECT n.IdProducto ,nd.Nombre, n.Stock, n.Codigo, n.Precio, n.Imagen, nd.Descripcion, n.FechaRecepcion, " +
                "n.Novedad, n.FOS, n.DisenoEspana, nf.AlertaStock, nf.AlertaOferta, nf.AlertaReposicion, n.PaginaCatalogo,nd.Definicion,nd.FichaTecnica,n.UnidadesMinimas,n.EnvaseUnidades,n.FechaRoturaStock FROM Productos n " +
                "INNER JOIN ProductosDescripcion nd ON nd.IdProducto=n.IdProducto AND nd.IdIdioma='" + Locale.getDefault().getISO3Language() + "' " +
                "INNER JOIN ProductosFavoritos nf ON nf.IdProducto=n.IdProducto " +
                "WHERE nf.Estado=0 " +
                "ORDER BY n.Codigo ASC ", null);
        if (cursorProducto.moveToFirst()) {
            do {
                int idProducto = cursorProducto.getInt(0);
                // Column indexes follow the SELECT order above.
                Producto p = new Producto(context, idProducto);
                p.setNombre(cursorProducto.getString(1));
                p.setStock(cursorProducto.getInt(2));
                p.setCodigo((cursorProducto.getString(3)));
                p.setPrecio(cursorProducto.getFloat(4));
                p.setImagen_nombre(cursorProducto.getString(5));
                p.setDescripcion(cursorProducto.getString(6));
                p.setNovedad(cursorProducto.getInt(8));
                p.setFOS(cursorProducto.getInt(9));
                p.setDisenoEspana(cursorProducto.getInt(10));
                p.setAlertaStock(cursorProducto.getInt(11));
                p.setAlertaOferta(cursorProducto.getInt(12));
                p.setAlertaReposicion(cursorProducto.getInt(13));
                p.setPaginaCatalogo(cursorProducto.getString(14));
                p.setDefinicion(cursorProducto.getString(15));
                p.setFichatecnica(cursorProducto.getString(16));
                p.setUnidadesminimas(cursorProducto.getInt(17));
                p.setEnvaseunidades(cursorProducto.getInt(18));
                p.setFecharoturastock(cursorProducto.getString(19));
                datosProductos.add(p);
            } while (cursorProducto.moveToNext());
        }
        db.close();
        // A new adapter over the refilled list drops any filter left on the old one. The search
        // text stays in the field until the next edit filters again.
        arrayAdapter = new AdaptadorProductos(getActivity());
        listaProductos.setAdapter(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
        // Hides the progress bar once the first load finishes; later loads leave it hidden.
        progreso.setVisibility(View.GONE);
    }

    /**
     * Binds each product to a producto_elemento_favorito row and wires that row's delete, alerts
     * and buy buttons. getView inflates its own layout, so the layout passed to super is not the
     * one shown.
     */
    public class AdaptadorProductos extends ArrayAdapter<Producto>
    {
        Activity context;
        /**
         * One holder field shared by all rows. Each getView call points it at the holder of the
         * row being bound.
         */
        ViewHolder holder;

        AdaptadorProductos(Activity context) {
            super(context, R.layout.producto_elemento, datosProductos);
            this.context = context;
        }

        /**
         * Recycled rows keep their widget lookups in the tag. Every bind refills the texts and
         * icons and sets the three button listeners again, so a reused row acts on the item now at
         * its position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View item = convertView;
            if(item == null)
            {
                LayoutInflater inflater = context.getLayoutInflater();
                // Inflated with a null parent, so layout parameters from the root of the row
                // layout are not applied.
                item = inflater.inflate(R.layout.producto_elemento_favorito, null);
                holder = new ViewHolder();
                holder.nombre = (TextView) item.findViewById(R.id.textProducto);
                holder.precio = (TextView) item.findViewById(R.id.textPrecio);
                holder.imagenProducto = item.findViewById(R.id.imagenProducto);
                holder.codigo = (TextView) item.findViewById(R.id.textCodigo);
                holder.stockImg = (ImageView) item.findViewById(R.id.imagenDisponible);
                holder.comprar = (ImageButton) item.findViewById(R.id.botonComprar);
                holder.borrar = (ImageButton) item.findViewById(R.id.borrar);
                holder.alertas = (ImageButton) item.findViewById(R.id.alertas);
                holder.textoStock = (TextView) item.findViewById(R.id.textStock);
                holder.textoNovedad = (TextView) item.findViewById(R.id.textNovedad);
                holder.textoFOS = (TextView) item.findViewById(R.id.textFOS);

                holder.position = position;
                item.setTag(holder);
            }
            else{
                holder=(ViewHolder)item.getTag();
            }
            holder.nombre.setText(arrayAdapter.getItem(position).getNombre());

            SharedPreferences sharedPref = getActivity().getSharedPreferences("MisDatos",Context.MODE_PRIVATE);
            // Prices are shown only when a non-empty idCliente string is stored. Otherwise the
            // price and the buy button are hidden.
            if (sharedPref.contains("idCliente") && !sharedPref.getString("idCliente","").isEmpty()) {
                // This is the price for one unit. The stored string id is parsed to an int for the
                // lookup.
                HashMap<String, Double> hashOfertas = Constantes.calculaPrecio(context, arrayAdapter.getItem(position).getIdProducto(), Integer.parseInt(sharedPref.getString("idCliente","")), 1);
                // Formatted with two decimals in the default locale, so 12.5 becomes "12.50 €", or
                // "12,50 €" under a Spanish locale.
                holder.precio.setText(String.format("%.2f", hashOfertas.get("Precio")) + " €");
            }
            else{
                holder.precio.setVisibility(View.GONE);
                holder.comprar.setVisibility(View.GONE);
            }

            ImageLoader imageLoader = PedidosSingleton.getInstance(context).getImageLoader();
            // Volley's ImageLoader loads the picture from a fixed path followed by the product's
            // image name.
            holder.imagenProducto.setImageUrl(Constantes.URL + "/files/productos/productos/P/" + arrayAdapter.getItem(position).getImagen_nombre(), imageLoader);
            holder.position = position;

            holder.codigo.setText(arrayAdapter.getItem(position).getCodigo());
            // The highlighted icon marks a product with at least one of its three alerts set to 1.
            if(arrayAdapter.getItem(position).getAlertaOferta()==1||arrayAdapter.getItem(position).getAlertaReposicion()==1||arrayAdapter.getItem(position).getAlertaStock()==1){
                holder.alertas.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.alertas2));
            }
            else{
                holder.alertas.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.alertas));
            }
            // The product fills the stock image and text itself, given its stock-break date.
            arrayAdapter.getItem(position).mostrarStock(context, holder.stockImg, holder.textoStock, arrayAdapter.getItem(position).getFecharoturastock());
            if(arrayAdapter.getItem(position).getFOS()==1){
                holder.textoFOS.setText(" FOS");
            }
            else{
                holder.textoFOS.setText("");
            }
            if(arrayAdapter.getItem(position).getNovedad()==1){
                holder.textoNovedad.setText(" "+getString(R.string.novedad));
            }
            else{
                holder.textoNovedad.setText("");
            }

            holder.borrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    db = cometaldb.getWritableDatabase();
                    // Marks the row instead of deleting it. The next sync still sends it with
                    // estado 1, while the list query, which wants Estado=0, no longer shows it.
                    db.execSQL("UPDATE ProductosFavoritos SET Estado=1 WHERE IdProducto='"+arrayAdapter.getItem(position).getIdProducto()+"'");
                    db.close();
                    // Con la búsqueda activa el adaptador ya no muestra datosProductos: se quita
                    // de su lista y se vuelve a filtrar
                    arrayAdapter.remove(arrayAdapter.getItem(position));
                    arrayAdapter.getFilter().filter(campoBuscar.getText());
                }
            });

            holder.alertas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogoAlertas dialogo = new DialogoAlertas();
                    dialogo.setIdProducto(arrayAdapter.getItem(position).getIdProducto());
                    dialogo.show(((FragmentActivity) context).getSupportFragmentManager(), "alertas");
                    dialogo.holder = fragment;
                }
            });

            holder.comprar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    alert = new AlertDialog.Builder(
                            context);
                    alert.setTitle("Cantidad");
                    final EditText input = new EditText(context);
                    // Only a numeric keyboard is offered, but an empty entry is still possible and
                    // is handled below.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.requestFocus();
                    alert.setView(input);

                    alert.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    AlbainoxSQLiteHelper db = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                                    String result = input.getText().toString();
                                    // An empty entry falls back to the product's minimum units.
                                    if(result.isEmpty()){
                                        result=""+arrayAdapter.getItem(position).getUnidadesminimas();
                                    }
                                    // A quantity below one package's size is raised to exactly one
                                    // package, and the toast reports the minimum units.
                                    if(Integer.parseInt(result)<arrayAdapter.getItem(position).getEnvaseunidades()){
                                        arrayAdapter.getItem(position).setCantidad(arrayAdapter.getItem(position).getEnvaseunidades());
                                        Toast.makeText(context, getResources().getString(R.string.unidadesminimas)+" "+arrayAdapter.getItem(position).getUnidadesminimas(), Toast.LENGTH_LONG).show();
                                    }
                                    else{
                                        if(arrayAdapter.getItem(position).getEnvaseunidades()!=1){
                                            // Se redondea al alza al siguiente envase completo: 14
                                            // unidades en envases de 6 dan 18, y 12 se quedan en 12.
                                            int cant = Math.round((Integer.parseInt(result)-1)/arrayAdapter.getItem(position).getEnvaseunidades());
                                            cant++;
                                            Log.e("CANTIDAD-->",""+cant);
                                            arrayAdapter.getItem(position).setCantidad(cant*arrayAdapter.getItem(position).getEnvaseunidades());
                                            Toast.makeText(context, getResources().getString(R.string.unidadesmultiplo)+" "+arrayAdapter.getItem(position).getEnvaseunidades(), Toast.LENGTH_LONG).show();
                                        }
                                        else{
                                            arrayAdapter.getItem(position).setCantidad(Integer.parseInt(result));
                                        }
                                    }
                                    SharedPreferences sharedPref = context.getSharedPreferences("MisDatos",Context.MODE_PRIVATE);
                                    // The price is looked up again for the chosen quantity, which
                                    // may change the unit price or discount. The map supplies
                                    // Precio and Descuento.
                                    HashMap<String, Double> hashOfertas = Constantes.calculaPrecio(context, arrayAdapter.getItem(position).getIdProducto(), Integer.parseInt(sharedPref.getString("idCliente","")), arrayAdapter.getItem(position).getCantidad());
                                    arrayAdapter.getItem(position).setPrecio(hashOfertas.get("Precio"));
                                    if(hashOfertas.get("Descuento")!=0) {
                                        // Descuento is a percentage: a price of 10, a quantity of
                                        // 6 and a discount of 20 give (1 - 0.2) × 10 × 6 = 48.
                                        arrayAdapter.getItem(position).setPrecioTotal((1-(hashOfertas.get("Descuento")/100))*hashOfertas.get("Precio")*arrayAdapter.getItem(position).getCantidad());
                                        arrayAdapter.getItem(position).setDescuento(hashOfertas.get("Descuento"));
                                    }
                                    else{
                                        // Without a discount the total is unit price times
                                        // quantity, and the product keeps whatever descuento it
                                        // had before.
                                        arrayAdapter.getItem(position).setPrecioTotal(hashOfertas.get("Precio")*arrayAdapter.getItem(position).getCantidad());
                                    }
                                    // The quantity is passed as text; the prices and discount are
                                    // the values just computed.
                                    db.insertaProducto(arrayAdapter.getItem(position).getIdProducto(),String.format("%d", arrayAdapter.getItem(position).getCantidad()), -1, arrayAdapter.getItem(position).getPrecio(), arrayAdapter.getItem(position).getPrecioTotal(), arrayAdapter.getItem(position).getDescuento());
                                    SQLiteDatabase dbh = db.getWritableDatabase();
                                    // datosProductos now refers to the cart's products. The
                                    // adapter still holds the list it was built with, which is
                                    // cleared and refilled with them.
                                    datosProductos=db.productosCarro(context, dbh);
                                    arrayAdapter.clear();
                                    arrayAdapter.addAll(datosProductos);
                                    arrayAdapter.notifyDataSetChanged();
                                    dbh.close();
                                    // The cart listing then replaces this screen and goes on the
                                    // back stack.
                                    FragmentManager fragmentManager = getActivity()
                                            .getSupportFragmentManager();
                                    ListadoCarro fragment = new ListadoCarro();
                                    fragmentManager.beginTransaction()
                                            .replace(R.id.container, fragment)
                                            .addToBackStack(null).commit();
                                }
                            });

                    alert.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            });
                    dialog = alert.create();
                    dialog.show();
                    // Enter on the quantity field confirms the dialog
                    input.setOnKeyListener(new View.OnKeyListener()
                    {
                        public boolean onKey(View v, int keyCode, KeyEvent event)
                        {
                            // Only the key-down event confirms, so one Enter press does not click
                            // the button twice.
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                    (keyCode == KeyEvent.KEYCODE_ENTER))
                            {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });

            return item;
        }
    }

    /**
     * Widget references for one row, stored as the row view's tag so recycled rows skip the
     * lookups.
     */
    static class ViewHolder {
        TextView nombre;
        TextView codigo;
        NetworkImageView imagenProducto;
        TextView precio;
        ImageView stockImg;
        TextView textoStock;
        TextView textoNovedad;
        TextView textoFOS;
        ImageButton comprar;
        ImageButton alertas;
        ImageButton borrar;
        /**
         * Set to the bound position on every getView call, also for reused rows.
         */
        int position;
        HashMap precioMap;
    }

}

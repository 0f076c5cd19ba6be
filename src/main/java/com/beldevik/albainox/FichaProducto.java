/*
 * Shows the detail sheet for one product. The sheet loads the description and technical sheet from
 * SQLite for the device language and shows a price: the client's own price, or a generic one when
 * no client is identified. It also shows an HTML block of tariffs, costs and sales unless the
 * Ejecutivo preference is 0. The product must be passed in through setProducto before the view is
 * built, because onCreateView and onResume read it at once. Images come from cache files or from
 * two AsyncTasks. The buy button writes the item to the cart table and opens ListadoCarro. The
 * favourites button edits ProductosFavoritos and then calls sincronizarFavoritos, which sends
 * every favourite row of the user to the server and replaces the local table with the server's
 * reply.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FichaProducto extends TrackerFragment {
    /**
     * Stays null until setProducto is called, and every lifecycle method here dereferences it, so
     * the fragment cannot be shown without it.
     */
    Producto producto = null;
    Context context = null;
    AlertDialog.Builder alert = null;
    /**
     * Kept as a field so that the Enter-key listener on the quantity field can reach the positive
     * button of the dialog that is already shown.
     */
    AlertDialog dialog;
    Button botonComprar;
    Button botonFavoritos;
    Button botonVolver;
    ProgressBar progressBar;
    ImageView imageFicha;
    ImageView FOS;
    /**
     * Shared by the cache read in onCreateView and by CargarImagenTask, which resets it and fills
     * it from the download.
     */
    Bitmap imagen;
    FloatingActionButton fichatecnica;
    ImageButton zoom;
    LinearLayout loader;
    TextView novedad;
    ImageView disenoEspana;
    /**
     * Mirrors what the favourites button shows; each click flips it, so the next click takes the
     * other SQL branch.
     */
    boolean esFavorito;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View miVista = inflater.inflate(R.layout.producto_ficha, container, false);
        context = miVista.getContext();
        //QUITO EL TECLADO VIRTUAL
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus, and a window token is needed to
        // hide the keyboard, so the call is skipped in that case.
        if (getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        loader = miVista.findViewById(R.id.loader);
        // The loader stays hidden until the zoom button starts TareaAsync, whose onPostExecute
        // hides it again.
        loader.setVisibility(View.INVISIBLE);
        botonComprar = miVista.findViewById(R.id.botonComprar);
        botonVolver = miVista.findViewById(R.id.botonVolver);
        botonFavoritos = miVista.findViewById(R.id.botonFavoritos);
        progressBar = miVista.findViewById(R.id.progressBar);
        zoom = miVista.findViewById(R.id.botZoom);
        imageFicha =  miVista.findViewById(R.id.imagenProducto);
        fichatecnica = miVista.findViewById(R.id.abrirfichatecnica);

        fichatecnica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FichaTecnica receives this same Producto object, and the transaction goes on the
                // back stack so that Back returns to this sheet.
                androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FichaTecnica fragF = new FichaTecnica();
                fragF.setProducto(producto);
                fragmentManager.beginTransaction().replace(R.id.container,fragF).addToBackStack(null).commit();

            }
        });


        // La definición y la ficha técnica se leen aquí: el carro, los pedidos y las alertas no las cargan.
        SQLiteDatabase bdFicha = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB).getReadableDatabase();
        // Filters by product id and by the three-letter ISO 639-2 code of the default locale, so
        // each language has its own row; when no row matches, the product keeps the definition and
        // technical sheet it already had.
        Cursor cursorFicha = bdFicha.rawQuery("SELECT Definicion, FichaTecnica FROM ProductosDescripcion WHERE IdProducto=? AND IdIdioma=?",
                new String[]{""+producto.getIdProducto(), java.util.Locale.getDefault().getISO3Language()});
        if (cursorFicha.moveToFirst()) {
            producto.setDefinicion(cursorFicha.getString(0));
            producto.setFichatecnica(cursorFicha.getString(1));
        }
        bdFicha.close();

        TextView textProducto = miVista.findViewById(R.id.textProducto);
        textProducto.setText(producto.getNombre());
        TextView textDescripcion = miVista.findViewById(R.id.textDescripcion);
        textDescripcion.setText(producto.getDefinicion());
        // The catalogue page is appended only when it is non-null and non-empty, as the
        // definition, a line break, the localised label, a colon and the page value.
        if (producto.getPaginaCatalogo()!= null && producto.getPaginaCatalogo().length()>0){
            textDescripcion.setText(producto.getDefinicion() + "\n" + getString(R.string.pagina_catalogo) +": " + producto.getPaginaCatalogo());
        }
        TextView textEjecutivo = (TextView) miVista.findViewById(R.id.textEjecutivo);
        LinearLayout linearEjecutivo = (LinearLayout) miVista.findViewById(R.id.linearEjecutivo);
        TextView textCodigo = (TextView) miVista.findViewById(R.id.textCodigo);
        textCodigo.setText("Ref: "+producto.getCodigo());
        TextView textPrecio = (TextView) miVista.findViewById(R.id.textPrecio);
        FOS = miVista.findViewById(R.id.textFOS);
        // Each badge shows only when its flag equals exactly 1; any other value hides it with
        // GONE, so it also takes no space in the layout.
        if (producto.getFOS()!=1) FOS.setVisibility(View.GONE);
        disenoEspana = miVista.findViewById(R.id.textDisenoEspana);
        if (producto.getDisenoEspana()!=1) disenoEspana.setVisibility(View.GONE);
        novedad = miVista.findViewById(R.id.textNovedad);
        if (producto.getNovedad()!=1) novedad.setVisibility(View.GONE);

        //ZONA DATOS EJECUTIVO --//
        SharedPreferences preferences = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        // The default of -1 for a missing key is also non-zero, so a user with no stored Ejecutivo
        // value still gets the panel.
        int ejecutivo = preferences.getInt("Ejecutivo", -1);
        if (ejecutivo != 0) {
            linearEjecutivo.setVisibility(View.VISIBLE);
            String mensaje = "";
            // Each returned element becomes one line of the form "id: value €", with the user id
            // taken from "id" (default 0) and a quantity of 1.
            ArrayList<Elemento> listaPrecios = Constantes.calculaPrecioTarifas(context, producto.getIdProducto(),preferences.getInt("id", 0),1);
            mensaje += "<h3>"+getString(R.string.precios_venta)+"</h3>";
            for (int i =0; i < listaPrecios.size(); i++) {
                mensaje += listaPrecios.get(i).getIdElemento() + ": " + listaPrecios.get(i).toString() + " €<br/>";
            }
            // A value of 3 sees only the sale prices; every other non-zero value also gets costs,
            // units pending, the reception date and the yearly sales.
            if (ejecutivo != 3 ){
                mensaje += "<h3>"+getString(R.string.costes)+"</h3>";
                // String.format uses the default locale and two decimals, so 3.456 is shown as
                // 3.46 or 3,46 depending on the device.
                mensaje += getString(R.string.coste_dolares) + ": " + String.format("%.2f", producto.getCosteDolares()) + " $<br/>";
                mensaje += getString(R.string.cambio_dolar) + ": " + String.format("%.2f", producto.getCambioDolar()) + " €<br/>";
                mensaje += getString(R.string.gastos_importacion) + ": " + String.format("%.2f", producto.getGastosImportacion()) + " %<br/>";
                mensaje += getString(R.string.precio_compra) + ": " + String.format("%.2f", producto.getPrecioCompra()) + " €<br/>";
                mensaje += "<h3>"+getString(R.string.pendiente_recibir)+"</h3>";
                mensaje += getString(R.string.unidades) + ": " + producto.getPendienteRecibir() + " "+ getString(R.string.unidades)+"<br/>";
                mensaje += getString(R.string.fecha_recepcion) + ": " + producto.getFechaRecepcion() + " <br/>";
                // The year is read, then moved back by one, so UnidadesVenta1 is labelled with the
                // current year and UnidadesVenta2 with the year before.
                Calendar myCal = Calendar.getInstance();
                int anoActual = myCal.get(Calendar.YEAR);
                myCal.add(Calendar.YEAR,-1);
                int anoAnterior = myCal.get(Calendar.YEAR);
                mensaje += "<h3>"+getString(R.string.ventas_anuales)+"</h3>";
                mensaje += getString(R.string.ventas)+" "+anoActual+": "+producto.getUnidadesVenta1()+" "+getString(R.string.unidades)+"<br/>";
                mensaje += getString(R.string.ventas)+" "+anoAnterior+": "+producto.getUnidadesVenta2()+" "+getString(R.string.unidades)+"<br/>";
            }
            // Html.fromHtml turns the h3 headings and br breaks into styled text for the TextView.
            textEjecutivo.setText(Html.fromHtml(mensaje));

        }
        /**
         * Propósito: Si el cliente está identificado mostramos su precio y el botón de comprar; si no, ocultamos el botón de comprar
         */
        double precioFinal=0;
        // An identified client is a stored, non-empty idCliente string; it is parsed with
        // Integer.parseInt, so it must hold digits only.
        if (preferences.contains("idCliente") && !preferences.getString("idCliente","").isEmpty()) {
            HashMap<String, Object> precio = Constantes.calculaPrecio(context,producto.getIdProducto(), Integer.parseInt(preferences.getString("idCliente","")),1);
            // Precio comes out of the map as an Object and is unboxed to double by the cast.
            precioFinal = (double) precio.get("Precio");
            textPrecio.setText(String.format("%.2f",precioFinal)+" €");
        } else {
            // With no client, the price is hidden only when Ejecutivo is exactly 0; otherwise the
            // generic price for client -1 is shown. In both branches the buy button is hidden.
            if (preferences.getInt("Ejecutivo", -1) == 0) {
                textPrecio.setVisibility(View.GONE);
            }else{
                HashMap<String, Object> precio = Constantes.calculaPrecio(context,producto.getIdProducto(), -1,1);
                precioFinal = (double) precio.get("Precio");
                textPrecio.setText(String.format("%.2f",precioFinal)+" €");
            }
            botonComprar.setVisibility(View.GONE);

        }

        TextView imagenDisponible = miVista.findViewById(R.id.imagenDisponible);
        // The stock indicator is written into imagenDisponible, using the product's stock-break
        // date.
        producto.mostrarStock(context, null, imagenDisponible,producto.getFecharoturastock());

        /**
         * Propósito: Mostrar zoom si hay imagen, sino ocultar zoom
         */
        if (producto.getImagen_nombre().isEmpty() || producto.getImagen_nombre().equalsIgnoreCase("null")) {
            progressBar.setVisibility(View.INVISIBLE);
            zoom.setVisibility(View.INVISIBLE);
        } else {
            imagen = null;
            // A cached copy for the product is read from the cache dir as <id>G.png, which avoids
            // a download.
            File file = new File(context.getCacheDir(),producto.getIdProducto()+"G.png");
            if (file.exists()) {
                imagen = BitmapFactory.decodeFile(file.getAbsolutePath());
                imageFicha.setImageBitmap(imagen);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                ConnectivityManager connMgr = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // With no active network no task is started, so the progress bar stays visible
                // over the empty image view.
                if (networkInfo != null) {
                    CargarImagenTask o = new CargarImagenTask();
                    o.execute();
                }
            }
        }
        /**
         * Propósito: Ir atrás en el histórico de fragments
         */
        botonVolver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pops this sheet off the back stack and returns to the fragment that opened it.
                getActivity().getSupportFragmentManager().popBackStack();
            }

        });

        /**
         * Propósito: Mostrar dialogo para insertar cantidad del producto para comprar
         */
        botonComprar.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // A new builder and EditText are made on each click, so no quantity from an
                // earlier dialog carries over.
                alert = new AlertDialog.Builder(context);
                alert.setTitle(getResources().getString(R.string.cantidad));
                final EditText input = new EditText(context);
                // Shows the numeric keyboard so that the value parsed below is normally digits.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.requestFocus();
                alert.setView(input);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AlbainoxSQLiteHelper bd= new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                        String value = input.getText().toString();
                        // An empty field is treated as the product's minimum units.
                        if (value.isEmpty()) value=""+producto.getUnidadesminimas();
                        Log.e("ENVASE-->",""+producto.getEnvaseunidades());
                        // Below one package, the quantity is raised to a full package: with
                        // packages of 6, typing 4 stores 6 and shows the minimum-units toast.
                        if (Integer.parseInt(value)<producto.getEnvaseunidades()) {
                            producto.setCantidad(producto.getEnvaseunidades());
                            Toast.makeText(context, getResources().getString(R.string.unidadesminimas)+" "+producto.getUnidadesminimas(), Toast.LENGTH_LONG).show();
                        } else {
                            // A package size of 1 accepts the typed quantity as it is.
                            if (producto.getEnvaseunidades()==1) {
                                producto.setCantidad(Integer.parseInt(value));
                            } else {
                                // Se redondea al alza a envases completos: (n-1)/envase+1. Por
                                // ejemplo, 13 unidades con envases de 6 dan 3 envases, 18 unidades,
                                // y 12 unidades se quedan en 2 envases.
                                int resto=Math.round((Integer.parseInt(value)-1)/producto.getEnvaseunidades())+1;
                                Log.e("CANTIDAD-->",""+resto);
                                producto.setCantidad(producto.getEnvaseunidades()*resto);
                                Toast.makeText(context, getResources().getString(R.string.unidadesmultiplo)+" "+producto.getEnvaseunidades(), Toast.LENGTH_LONG).show();
                            }
                        }
                        // Shown after either branch, once the final quantity is stored in the
                        // product.
                        Toast.makeText(context, "Añadido a la lista", Toast.LENGTH_SHORT).show();
                        Log.i("CANTIDAD", value);
                        SharedPreferences preferences = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
                        //Insertamos producto en la tabla Carrito de la BD
                        HashMap<String, Object> precio = Constantes.calculaPrecio(context,producto.getIdProducto(), Integer.parseInt(preferences.getString("idCliente","")),producto.getCantidad());
                        producto.setPrecio((double) precio.get("Precio"));

                        // Descuento is a percentage: a price of 10 with a discount of 15 gives 10
                        // × (1 − 0.15) = 8.5 per unit, and 6 units give a total of 51.0. Precio
                        // itself is stored without the discount.
                        if ((Double)precio.get("Descuento")!=0.0) {
                            double pvpsindto=(double) precio.get("Precio");
                            double result = 1-(double) precio.get("Descuento")/100;
                            double preciocondto=pvpsindto*result;
                            producto.setPrecioTotal(preciocondto*producto.getCantidad());
                            producto.setDescuento((double)precio.get("Descuento"));
                        } else {
                            // Without a discount, the total is the unit price times the quantity,
                            // and the product's discount field is left as it was.
                            double preciosindto=(double) precio.get("Precio");
                            producto.setPrecioTotal(preciosindto*producto.getCantidad());
                        }
                        // The quantity is passed as its decimal text, together with the unit
                        // price, the total and the discount computed above.
                        bd.insertaProducto(producto.getIdProducto(), String.format("%d",producto.getCantidad()),-1,producto.getPrecio(),producto.getPrecioTotal(),producto.getDescuento());
                        androidx.fragment.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        ListadoCarro fragmenth = new ListadoCarro();
                        // The cart replaces this sheet on the back stack, so Back returns here.
                        fragmentManager.beginTransaction().replace(R.id.container,fragmenth).addToBackStack(null).commit();
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel only dismisses the dialog; nothing is written.
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });
                // The dialog must exist before the key listener below uses it to find the positive
                // button.
                dialog= alert.create();
                dialog.show();
                //Pulsar tecla Enter
                input.setOnKeyListener(new View.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                       // Only ACTION_DOWN is handled, so one Enter press clicks Ok once instead of
                       // once on press and again on release; returning true consumes the key.
                       if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                          dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                          return true;
                        }
                       return false;
                        }
                }
                );

            }

        });
        zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Instanciamos y ejecutamos TareaAsíncrona.
                TareaAsync t = new TareaAsync();
                // The loader shows while the large image is fetched, and TareaAsync.onPostExecute
                // hides it on both outcomes.
                loader.setVisibility(View.VISIBLE);
                t.execute();
            }
        });
        // The button starts in its "add" look; it switches to the remove background and text only
        // when the product is already a favourite.
        esFavorito = producto.esFavorito();
        if (esFavorito){
            botonFavoritos.setBackgroundResource(R.drawable.fondo_boton_favorito);
            botonFavoritos.setText(getString(R.string.eliminar_favorito));
        }
        botonFavoritos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sentenciaSQL;
                AlbainoxSQLiteHelper bd= new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                SQLiteDatabase db=bd.getWritableDatabase();
                // The user id is stored as an int but written into the Id column as text, and it
                // is -1 when it is missing.
                String idUsuario=""+context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE).getInt("id", -1);

                if (!esFavorito) {
                    // A new favourite has Estado 0, the replenishment, offer and stock alerts set
                    // to 1, and a stock alert value of 24.
                    sentenciaSQL = "INSERT INTO ProductosFavoritos (Id,IdProducto,Estado,AlertaReposicion,AlertaOferta,AlertaStock,AlertaValorStock) VALUES ('"+idUsuario+"',";
                    sentenciaSQL += producto.getIdProducto() + ",0,1,1,1,24)";
                    Toast.makeText(context, getString(R.string.anadido_favoritos), Toast.LENGTH_SHORT).show();
                    botonFavoritos.setBackgroundResource(R.drawable.fondo_boton_favorito);
                    botonFavoritos.setText(getString(R.string.eliminar_favorito));
                    esFavorito = true;
                }else{
                    // Removing keeps the row and marks it with Estado 1 and all alerts at 0, so
                    // the sync below still sends it to the server with that state.
                    sentenciaSQL = "UPDATE ProductosFavoritos SET Estado=1,AlertaReposicion=0,AlertaOferta=0,AlertaStock=0,AlertaValorStock=0 WHERE IdProducto="+producto.getIdProducto()+" ";
                    Toast.makeText(context, getString(R.string.eliminado_favoritos), Toast.LENGTH_SHORT).show();
                    botonFavoritos.setBackgroundResource(R.drawable.fondo_boton);
                    botonFavoritos.setText(getString(R.string.anadir_favoritos));
                    esFavorito = false;
                }
                Log.e("SENTENCIA_SQL-->",""+sentenciaSQL);
                // The local write runs before the sync, so the SELECT in sincronizarFavoritos
                // already sees this change.
                db.execSQL(sentenciaSQL);
                db.close();
                sincronizarFavoritos(context);
            }
        });
        return miVista;
    }
    /**
     * Builds a JSON array from every ProductosFavoritos row of the stored user and sends it by GET
     * with tipo, id and firma. It then reacts to the text reply: NUSER logs the user out, NOK
     * shows an error, and anything else is read as the new favourite list.
     */
    private void sincronizarFavoritos(Context ctxt){
        SharedPreferences preferences = ctxt.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        String idUsuario=""+preferences.getInt("id", -1);
        int tipo = preferences.getInt("Tipo", -1);
        String firma = preferences.getString("firma", "");
        AlbainoxSQLiteHelper bd= new AlbainoxSQLiteHelper(ctxt, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
        SQLiteDatabase db=bd.getWritableDatabase();
        String sentenciaSQL = "SELECT n.IdProducto, n.Estado, n.AlertaReposicion, n.AlertaOferta, n.AlertaStock, n.AlertaValorStock FROM ProductosFavoritos n ";
        // Only the rows of the current user id are sent.
        sentenciaSQL += "WHERE n.Id='"+idUsuario+"' ";
        Log.e("SENTENCIA_SQL-->",""+sentenciaSQL);
        Cursor cursor=db.rawQuery(sentenciaSQL, null);
        JSONArray jsProductos = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                try {
                    JSONObject jsProducto = new JSONObject();
                    // The keys are lower case, and the AlertaValorStock column is sent under the
                    // key "alertastockvalor".
                    jsProducto.put("idproducto",cursor.getInt(0));
                    jsProducto.put("estado",cursor.getInt(1));
                    jsProducto.put("alertareposicion",cursor.getInt(2));
                    jsProducto.put("alertaoferta",cursor.getInt(3));
                    jsProducto.put("alertastock",cursor.getInt(4));
                    jsProducto.put("alertastockvalor",cursor.getInt(5));
                    Log.e("PRODUCTO-->",""+jsProducto.toString());
                    jsProductos.put(jsProducto);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        Log.e("ARRAY_PRODUCTOS_FAV-->",""+jsProductos.toString());
        // The JSON array goes into the query string as it is, for example
        // productos=[{"idproducto":12,"estado":0,...}].
        String  URL = Constantes.URL_BASE + "/sincronizar_favoritos.php?tipo="+tipo+"&id="+idUsuario+"&productos="+jsProductos.toString()+"&firma="+firma;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String respuesta) {
                        Log.e("RESPUESTA-->",""+respuesta);
                        // A reply starting with NUSER clears the personal data through
                        // borrarDatosPersonales and starts MainActivity.
                        if (respuesta.startsWith("NUSER")) {
                            Toast.makeText(ctxt, ctxt.getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();
                            Constantes.borrarDatosPersonales(ctxt,true);
                            Intent intent = new Intent(ctxt, MainActivity.class);
                            ctxt.startActivity(intent);
                        } else if (respuesta.startsWith("NOK")) {
                            String[] splitstr = respuesta.split("-");
                            // The text between the first and second dash is shown, so "NOK-abc"
                            // displays "ERROR: abc".
                            Toast.makeText(ctxt, "ERROR: " + splitstr[1], Toast.LENGTH_LONG).show();
                        }else {
                            try {
                                AlbainoxSQLiteHelper bd= new AlbainoxSQLiteHelper(ctxt, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                                SQLiteDatabase db = bd.getWritableDatabase();
                                JSONArray json = new JSONArray(respuesta);
                                // The table is emptied and refilled from the reply, so it then
                                // matches the server list, with Estado '0' on every row. If
                                // parsing fails before this line, nothing is deleted; if it fails
                                // later in the loop, only the rows inserted so far remain.
                                db.execSQL("DELETE FROM ProductosFavoritos");
                                // recorrer objetos in json
                                for (int i = 0; i < json.length(); i++) {
                                    JSONObject jsonObject = json.getJSONObject(i);
                                    String stringsentenciaSQL = "INSERT INTO ProductosFavoritos (Id,IdProducto,Estado,AlertaReposicion,AlertaOferta, AlertaStock,AlertaValorStock) VALUES (?,?,'0',?,?,?,?)";
                                    // The IdCliente value from the server is stored in the Id
                                    // column, which the SELECT above filters by.
                                    db.execSQL(stringsentenciaSQL, new Object[]{jsonObject.getString("IdCliente"), jsonObject.getString("IdProducto"), jsonObject.getString("AlertaReposicion"), jsonObject.getString("AlertaOferta"), jsonObject.getString("AlertaStock"), jsonObject.getString("AlertaValorStock")});
                                }
                                db.close();
                            }catch (JSONException e) {
                                e.printStackTrace();}
                        }
                    }
                }, new Response.ErrorListener() {
            // A network error leaves the local table with the change just made and shows nothing.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // The request is queued on the shared queue and answered later on the main thread, after
        // this method has already returned.
        PedidosSingleton.getInstance(ctxt).addToRequestQueue(stringRequest);
        db.close();
    }

    /**
     * Asincrona para coger imagen con url
     */
    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap> {
        public CargarImagenTask() { }

        /**
         * Downloads the product's G-folder image, decodes it, and stores it as <id>G.png in the
         * cache dir, so the next opening of the sheet reads it from disk instead.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Clears the shared bitmap first, so a failed download returns null.
            imagen=null;
            try {
                URL imageUrl = new URL(Constantes.URL + "/files/productos/productos/G/"+producto.getImagen_nombre());
                HttpURLConnection con = (HttpURLConnection) imageUrl
                        .openConnection();
                con.setDoInput(true);
                con.connect();
                InputStream in = con.getInputStream();
                imagen = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // Log exception
                e.printStackTrace();
            }
            // Only a decoded bitmap is written, so a failed download never leaves a cache file
            // that would skip the next attempt.
            if (imagen != null) {
                File file =  new File(context.getCacheDir(),producto.getIdProducto()+"G.png");
                FileOutputStream fOut;
                try {
                    fOut = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fOut);
                    imagen.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    bos.flush();
                    bos.close();
                } catch (FileNotFoundException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                } catch (IOException e) {
                    Log.w("TAG", "Error saving image file: " + e.getMessage());
                }
            }
            // On failure this is null, and onPostExecute sets a null bitmap, which leaves the view
            // empty while still hiding the progress bar.
            return imagen;
        }

        @Override
        protected void onPostExecute(Bitmap resultado) {
            // Runs on the main thread, the only thread where the image view may be updated.
            imageFicha.setImageBitmap(resultado);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Asincrona para descargar la imagen ampliada y abrir la galería
     */
    private class TareaAsync extends AsyncTask<String, String, Boolean> {
        /**
         * Holds cache file names only, not full paths; it is passed to Galeria under the extra key
         * "IMAGENES".
         */
        ArrayList<String> imagenes;
        @Override
        protected Boolean doInBackground(String... args) {
            imagenes = new ArrayList<>();
            File file =  new File(context.getCacheDir(),producto.getIdProducto()+".png");
            if(file.exists()){
                imagenes.add(file.getName());
            } else {
                Bitmap result= null;
                try {
                    URL url=new URL(Constantes.URL + "/files/productos/productos/E/"+producto.getImagen_nombre());
                    Log.i("SADFSDF",url.toString());
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setDoInput(true);
                    c.connect();
                    InputStream is = c.getInputStream();
                    result = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (result != null) {
                    file = new File(context.getCacheDir(), producto.getIdProducto() + ".png");
                    FileOutputStream fOut;
                    try {
                        fOut = new FileOutputStream(file);
                        BufferedOutputStream bos = new BufferedOutputStream(fOut);
                        result.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        bos.flush();
                        bos.close();
                    } catch (FileNotFoundException e) {
                        Log.w("TAG", "Error saving image file: " + e.getMessage());
                    } catch (IOException e) {
                        Log.w("TAG", "Error saving image file: " + e.getMessage());
                    }
                    imagenes.add(file.getName());
                }else{
                    // False only when nothing was decoded, which leads to the no-connection dialog
                    // below.
                    return false;
                }
            }
            return true;
        }
        // por último ejecuta esto qué es de la interfaz gráfica
        protected void onPostExecute(Boolean resutado) {
            // On success the loader is hidden and Galeria is started with the list of image names.
            if (resutado==true) {
                Activity act = (Activity) context;
                loader.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(act, Galeria.class);
                intent.putExtra("IMAGENES", imagenes);
                act.startActivity(intent);

            }else{
                loader.setVisibility(View.INVISIBLE);
                // The same no-connection message is shown for any download or decode failure.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("ERROR")
                        .setMessage("No hay conexión a internet")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        }
    }
    @Override
    public void onResume() {
        // Assigned before super.onResume, so the inherited field already holds this product's code
        // when the superclass method runs.
        nombrePantalla = "Producto "+producto.getCodigo();
        super.onResume();
    }
    /**
     * Hay que setear el producto antes de iniciar el fragment
     * @param producto
     */
    public void setProducto(Producto producto){
        // Call this before the fragment is added, since onCreateView reads the product straight
        // away.
        this.producto=producto;
    }
}

/*
 * Shows one order in detail (header, customer and shipping data, product lines and tax totals) and
 * lets the user copy its products into the current cart. With `offline` set, the order is read
 * from local SQLite tables and prices and taxes are computed on the device. Otherwise it is
 * fetched from the server as JSON, saved in a per-order cache file and, when the request fails,
 * rebuilt from that cache. Both paths fill `listaPedidos`, which AdaptadorClientes renders row by
 * row into the `lista` layout. The caller must set `idPedido` and `offline` before the view is
 * created, because onCreateView reads them at once.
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
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PedidoExtendido extends TrackerFragment {
    /**
     * Name of this order's cache file, set to pedido<idPedido>.json just before the request. The
     * error handler reads the same file back when the network fails.
     */
    String FICHERO_PEDIDO_CACHE;
    TextView codigo,fecha,estado,agente,cif,nombre,direccion,telefono,movil,fax,email,creado,gastos,observaciones,titulo,formaPago,
            direccionEnvio,telefonoEnvio,movilEnvio,emailEnvio,observacionesPrivado,totalsinivas;
    View marcoObservacionesPrivado;
    Context context;
    LinearLayout lista;
    Button volver, clonar,modificar;
    /**
     * Products of the order in display order. They are filled by the offline query or by
     * rellenarPedido, rendered through the adapter, and copied into the cart by the clone and edit
     * buttons.
     */
    ArrayList<Producto> listaPedidos;
    AdaptadorClientes adapterClientes;
    /**
     * Id of the order to show. It is bound into the SQL query, the request URL and the cache file
     * name, and passed on to ListadoCarro when editing.
     */
    public String idPedido;
    /**
     * Customer id and its IdIva value from the loaded order. idCliente is written to preferences
     * when products go to the cart; exentoIva equal to "E" (any case) stops tax lines from being
     * added.
     */
    String idCliente,exentoIva;
    /**
     * Chooses the data source: true reads the local database and shows the edit button, false
     * queries the server.
     */
    public boolean offline=false;
    /**
     * Receives the generated tax, surcharge and grand total lines in both paths.
     */
    LinearLayout containerIvas;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.layout_pedido, container, false);
        context=vista.getContext();
        lista = (LinearLayout) vista.findViewById(R.id.listView);
        codigo = (TextView) vista.findViewById(R.id.textCodigo);
        fecha = (TextView) vista.findViewById(R.id.textFecha);
        estado = (TextView) vista.findViewById(R.id.textEstado);
        agente = (TextView) vista.findViewById(R.id.textAgente);
        cif = (TextView) vista.findViewById(R.id.textCif);
        nombre = (TextView) vista.findViewById(R.id.textNombre);
        titulo = (TextView) vista.findViewById(R.id.tituloPedido);
        direccion = (TextView) vista.findViewById(R.id.textDireccion);
        telefono = (TextView) vista.findViewById(R.id.textTelefono);
        movil = (TextView) vista.findViewById(R.id.textMovil);
        fax = (TextView) vista.findViewById(R.id.textFax);
        email = (TextView) vista.findViewById(R.id.textEmail);
        direccionEnvio = (TextView) vista.findViewById(R.id.textDireccionEnvio);
        telefonoEnvio = (TextView) vista.findViewById(R.id.textTelefonoEnvio);
        movilEnvio = (TextView) vista.findViewById(R.id.textMovilEnvio);
        emailEnvio = (TextView) vista.findViewById(R.id.textEmailEnvio);
        formaPago=(TextView)vista.findViewById(R.id.textFormaPago);
        creado= (TextView) vista.findViewById(R.id.textCreado);
        gastos = (TextView) vista.findViewById(R.id.textGastosEnvio);
        totalsinivas= (TextView) vista.findViewById(R.id.textTotalsinIvas);
        observaciones = (TextView) vista.findViewById(R.id.textObservaciones);
        marcoObservacionesPrivado=((TableRow)vista.findViewById(R.id.marcoObservacionesPrivado));
        observacionesPrivado = (TextView) vista.findViewById(R.id.textObservacionesPrivado);
        containerIvas=(LinearLayout) vista.findViewById(R.id.linearTotales);
        modificar = (Button) vista.findViewById(R.id.botonModificar);

        // Only users whose stored Tipo is 2 see the private observations row; a missing value
        // reads as -1 and hides it.
        SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        int tipo = prefs.getInt("Tipo",-1) ;
        if(tipo!=2){
            marcoObservacionesPrivado.setVisibility(View.GONE);
        }
        // Starts empty on each view creation; both loading paths append to it before rows are
        // rendered.
        listaPedidos=new ArrayList<Producto>();
        if (offline) {
            modificar.setVisibility(View.VISIBLE);
            AlbainoxSQLiteHelper usdbh =
                    new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

            SQLiteDatabase db = usdbh.getWritableDatabase();
            // LEFT JOINs keep the order even when a customer, payment, province, country or agent
            // lookup is missing; those columns then come back as NULL. Indexes used below follow
            // this select list: 0 order id, 1 observations, 2 customer name, 16 customer id, 17
            // IdIva, 18 private observations, 21 to 28 shipping fields.
            String query=" SELECT n.IdPedido,n.Observaciones,nd.Nombre,n.Fecha, na.Nombre" +
                    " AS Agente, nd.Cif, nd.Direccion, nd.CodigoPostal, nd.Localidad, p.Nombre AS Provincia" +
                    ", pa.Nombre AS Pais, nd.Telefono, nd.Movil, nd.Fax, nd.Email, fp.Nombre AS FormaPago" +
                    ", nd.IdCliente, nd.IdIva,n.ObservacionesPrivado, nd.ResponsableEnvio, nd.CargoEnvio, nd.DireccionEnvio" +
                    ", nd.LocalidadEnvio, nd.CodigoPostalEnvio, p2.Nombre AS ProvinciaEnvio, pa2.Nombre AS PaisEnvio" +
                    ", nd.TelefonoEnvio, nd.MovilEnvio, nd.EmailEnvio FROM Pedidos n LEFT JOIN Clientes nd " +
                    "ON nd.IdCliente=n.IdCliente LEFT JOIN FormasPago fp ON fp.Id=nd.IdFormaPago LEFT JOIN AUXProvincias p" +
                    " ON p.Id=nd.Provincia LEFT JOIN AUXProvincias p2 ON p2.Id=nd.IdProvinciaEnvio " +
                    "LEFT JOIN AUXPaises pa ON pa.Id=nd.Pais LEFT JOIN AUXPaises pa2 ON pa2.Id=nd.IdPaisEnvio " +
                    "LEFT JOIN Agentes na ON na.IdDelegado=nd.IdDelegado  WHERE n.IdPedido=? ORDER BY n.Fecha DESC";


            // The order id is bound as a parameter rather than concatenated into the SQL text.
            Cursor c = db.rawQuery(query, new String[]{""+idPedido});
            // Running net total, plus per-key tax and surcharge sums. ivas is keyed by the AUXIva
            // name and recargos by its Valor2 figure, so products sharing a rate add into one
            // line.
            double precioTotal = 0;
            HashMap<String, Double> ivas = new HashMap<>();
            HashMap<String, Double> recargos = new HashMap<>();
            // Every matching row rewrites the same header views, and idCliente and exentoIva keep
            // the values of the last row read.
            if (c.moveToFirst()){
                do{
                    Log.v("LLEGA","llega");
                    codigo.setText(Html.fromHtml("<strong>"+getString(R.string.codigo)+":</strong> <br/>"+c.getString(0))) ;
                    fecha.setText(Html.fromHtml("<strong>"+getString(R.string.fecha)+":</strong> <br/>"+c.getString(3)));
                    // Orders stored locally always show the pending state, and their creator reads
                    // "Pendiente" further down.
                    estado.setText(Html.fromHtml("<strong>"+getString(R.string.estado)+":</strong> <br/>"+getString(R.string.pendiente))) ;
                    agente.setText(Html.fromHtml("<strong>"+getString(R.string.agente)+":</strong> <br/>"+c.getString(4))) ;
                    cif.setText(Html.fromHtml("<strong>CIF:</strong> <br/>"+c.getString(5)));
                    nombre.setText(Html.fromHtml("<strong>"+getString(R.string.nombre)+":</strong> <br/>"+c.getString(2)));
                    titulo.setText(getResources().getString(R.string.pedido_de)+" "+c.getString(2));
                    // String.valueOf turns a SQL NULL from getString into the text "null", so the
                    // test blanks both real NULLs and stored "null" strings. Postcode, locality
                    // and country are blanked this way; street and province are printed as they
                    // are.
                    direccion.setText(Html.fromHtml("<strong>"+getString(R.string.direccion)+":</strong> <br/>"+c.getString(6)+
                            " "+(String.valueOf(c.getString(7)).equalsIgnoreCase("null")? "" : c.getString(7))+" "+(String.valueOf(c.getString(8)).equalsIgnoreCase("null")? "" : c.getString(8))+
                            " "+c.getString(9)+" "+(String.valueOf(c.getString(10)).equalsIgnoreCase("null")? "" : c.getString(10)))) ;
                    telefono.setText(Html.fromHtml("<strong>"+getString(R.string.telefono)+":</strong> <br/>"+(String.valueOf(c.getString(11)).equalsIgnoreCase("null")? "" : c.getString(11)))) ;
                    movil.setText(Html.fromHtml("<strong>"+getString(R.string.movil)+":</strong> <br/>"+(String.valueOf(c.getString(12)).equalsIgnoreCase("null")? "" : c.getString(12)))) ;
                    fax.setText(Html.fromHtml("<strong>"+getString(R.string.fax)+":</strong> <br/>"+(String.valueOf(c.getString(13)).equalsIgnoreCase("null")? "" : c.getString(13)))) ;
                    email.setText(Html.fromHtml("<strong>E-mail:</strong> <br/>"+c.getString(14))) ;

                    // The shipping address prints postcode (23) before locality (22), the reverse
                    // of the customer address above.
                    direccionEnvio.setText(Html.fromHtml("<strong>"+getString(R.string.direccion)+":</strong> <br/>" +c.getString(21)+
                            " "+(String.valueOf(c.getString(23)).equalsIgnoreCase("null")? "" : c.getString(23)) +" "+ (String.valueOf(c.getString(22)).equalsIgnoreCase("null")? "" : c.getString(22)) +
                            " "+c.getString(24)+" "+(String.valueOf(c.getString(25)).equalsIgnoreCase("null")? "" : c.getString(25)))) ;
                    telefonoEnvio.setText(Html.fromHtml("<strong>"+getString(R.string.telefono)+":</strong> <br/>"+
                            (String.valueOf(c.getString(26)).equalsIgnoreCase("null")? "" : c.getString(26)))) ;
                    movilEnvio.setText(Html.fromHtml("<strong>"+getString(R.string.movil)+":</strong> <br/>"+
                            (String.valueOf(c.getString(27)).equalsIgnoreCase("null")? "" : c.getString(27)))) ;
                    emailEnvio.setText(Html.fromHtml("<strong>E-mail:</strong> <br/>"+c.getString(28))) ;
                    formaPago.setText(Html.fromHtml("<strong>"+getString(R.string.forma_pago)+":</strong> <br/>"
                        +(String.valueOf(c.getString(15)).equalsIgnoreCase("null")? "" : c.getString(15))));
                    idCliente=c.getString(16);
                    exentoIva=c.getString(17);
                    creado.setText(Html.fromHtml("<strong>"+getString(R.string.creado)+":</strong><br/> Pendiente"));
                    // No shipping cost is read from the local tables, so that field is hidden for
                    // these orders.
                    gastos.setVisibility(View.GONE);
                    observaciones.setText(((c.getString(1).startsWith("null"))?"":c.getString(1)));
                    observacionesPrivado.setText(((String.valueOf(c.getString(18)).startsWith("null"))?"":c.getString(18)));


                    // Product lines of this order, with name and description in the device
                    // language (three-letter ISO 639-2 code). The LEFT JOINs keep lines that have
                    // no translation or VAT row. Indexes: 0 code, 1 name, 2 image, 4 quantity, 5
                    // product id, 7 VAT name, 8 VAT rate, 9 surcharge rate, 10 description.
                    Cursor c2 = db.rawQuery(" SELECT DISTINCT np.Codigo, nd.Nombre, np.Imagen," +
                            " np.Precio, n.Cantidad, n.IdProducto, np.Iva, ni.Nombre, ni.Valor, ni.Valor2, nd.Descripcion FROM PedidosProductos n " +
                            "INNER JOIN Productos np ON np.IdProducto=n.IdProducto LEFT JOIN ProductosDescripcion nd " +
                            "ON nd.IdProducto=n.IdProducto AND nd.IdIdioma=? " +
                            "LEFT JOIN AUXIva ni ON ni.Id=np.Iva " +
                            "WHERE n.IdPedido=? ORDER BY np.Codigo ASC",
                            new String[]{Locale.getDefault().getISO3Language(), ""+c.getString(0)});


                    if (c2.moveToFirst()) {
                        do {
                            String idProducto;
                            String nombre;
                            String fototmp;

                            //Recuperamos los valores de los registros
                            idProducto=c2.getString(5);
                            nombre=c2.getString(1);
                            fototmp=c2.getString(2);


                            String idcliente=""+(idCliente);
                            // Price and discount come from calculaPrecio for this product,
                            // customer and quantity, not from np.Precio. The returned map must
                            // hold both "Precio" and "Descuento", since both are unboxed below.
                            HashMap<String,Double> precio= Constantes.calculaPrecio(context,c2.getInt(5),Integer.parseInt(idcliente),c2.getInt(4));
                            int tmpCantidad=c2.getInt(4);
                            //Rellenar la lista de Productos
                            Producto meProdu= new Producto(context, Integer.parseInt(idProducto));
                            meProdu.setNombre(nombre);
                            meProdu.setDescripcion(c2.getString(10));
                            meProdu.setCodigo(c2.getString(0));
                            meProdu.setPrecio(precio.get("Precio"));
                            meProdu.setDescuento(precio.get("Descuento"));
                            meProdu.setCantidad(tmpCantidad);
                            double tmpTotal;
                            // Example: Precio 10, Descuento 20, quantity 3 gives 10 × (1 − 20/100)
                            // × 3 = 24. With a discount of 0 the else branch yields the same 10 ×
                            // 3 form without the factor.
                            if(precio.get("Descuento")!=0){
                                tmpTotal=precio.get("Precio")*(1-(precio.get("Descuento")/100))*tmpCantidad;
                            }else{
                                tmpTotal=precio.get("Precio")*tmpCantidad;

                            }
                            meProdu.setPrecioTotal(tmpTotal);
                            // Adds the line total to the order's net total, which is shown before
                            // any tax is added.
                            precioTotal += tmpTotal;
                            /*Rellenamos los datos de los ivas para ir luego metiéndolos en el linear layout correspondiente*/

                            // Tendremos dos tipos de info para mostrar, el IVA propiamente dicho (parte superior), y el RECARGO
                            if (!exentoIva.equalsIgnoreCase("E")) {
                                // si es Exento no lo tendremos en cuenta a la hora de mostrar impuestos
                                double accum;

                                // Si ya existe este TIPO de iva la var "accum" tendrá su valor anterior y se irá sumando el actual
                                if (!ivas.containsKey(c2.getString(7)))
                                    accum = 0.0;
                                else
                                    accum = ivas.get(c2.getString(7));

                                // El accum nos servirá para sumar a cada tipo de cuáles
                                accum = accum + tmpTotal * (c2.getDouble(8) / 100);
                                // Stores the running sum for this VAT name. For example, a line
                                // total of 24 at rate 21 adds 24 × 21/100 = 5.04.
                                ivas.put(c2.getString(7), accum);

                                // Surcharges use Valor2 both as map key and as rate. A line of 24
                                // with Valor2 5.2 adds 1.248 under the key "5.2".
                                double accum_rec;

                                // Si ya existe este TIPO de recargo la var "accum_rec" tendrá su valor anterior y se irá sumando el actual
                                if (!recargos.containsKey(c2.getString(9))) {
                                    accum_rec = 0.0;
                                } else {
                                    accum_rec = recargos.get(c2.getString(9));
                                }

                                // El accum nos servirá para sumar a cada tipo de cuáles
                                accum_rec = accum_rec + tmpTotal * (c2.getDouble(9) / 100);
                                recargos.put(c2.getString(9), accum_rec);
                            }else{
                                // el IVA para este caso siempre vale 0
                                ivas.put(c2.getString(7),0.0);
                                recargos.put(c2.getString(9),0.0);
                            }



                            // The image file name is kept for the adapter, which builds the image
                            // URL from it.
                            meProdu.setImagen_nombre(fototmp);
                            listaPedidos.add(meProdu);

                        } while (c2.moveToNext());
                    }
                    // Each product cursor is closed before the next order row is read.
                    c2.close();
                }while(c.moveToNext());
                // The net total is printed before taxes are added to precioTotal below. It uses
                // two decimals and the default locale's decimal separator.
                totalsinivas.setText(Html.fromHtml("<strong>" + getString(R.string.total_neto) + ":</strong> <br/>" +
                        String.format("%.2f", precioTotal)));
                // For exempt customers the zero entries are never shown, and the grand total
                // equals the net total.
                if(!exentoIva.equalsIgnoreCase("E")) {
                    // HashMap order is unspecified, so tax lines may appear in any order. Each
                    // amount is also added to precioTotal, turning it into the gross total.
                    for (Map.Entry<String, Double> mapEntry : ivas.entrySet()) {
                        TextView tv = new TextView(context);
                        tv.setText(Html.fromHtml("<strong>" + mapEntry.getKey() + ":</strong> <br/>" +
                                String.format("%.2f", mapEntry.getValue())));
                        precioTotal += mapEntry.getValue();
                        tv.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
                        tv.setGravity(Gravity.END);
                        containerIvas.addView(tv);
                    }
                    // Each surcharge line shows its key, a rate figure, followed by a percent
                    // sign.
                    for (Map.Entry<String, Double> mapEntry : recargos.entrySet()) {
                        TextView tv = new TextView(context);
                        tv.setText(Html.fromHtml("<strong>" + getString(R.string.recargo) + " (" + mapEntry.getKey() + "%):</strong><br/>" +
                                String.format(" % .2f", mapEntry.getValue())));
                        precioTotal += mapEntry.getValue();
                        tv.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
                        tv.setGravity(Gravity.END);
                        containerIvas.addView(tv);
                    }
                }
                // Grand total is net plus every VAT and surcharge amount. For example, 24 + 5.04 +
                // 1.248 = 30.288 is shown rounded to 30.29.
                TextView tvfinal = new TextView(context);
                tvfinal.setText(Html.fromHtml("<strong>"+getString(R.string.total)+":</strong> <br/>" + String.format(" % .2f", precioTotal)));
                tvfinal.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
                tvfinal.setGravity(Gravity.END);
                containerIvas.addView(tvfinal);


            }
            // The cursor is closed before the database it came from.
            c.close();
            db.close();
        }else {




            // Blocks the screen while the request runs; both callbacks dismiss it first.
            final ProgressDialog Asycdialog = new ProgressDialog(context);
            Asycdialog.setMessage(getString(R.string.cargando));
            Asycdialog.show();

            FICHERO_PEDIDO_CACHE="pedido"+idPedido+".json";

            // Credentials from preferences travel as query parameters (user type, user id and
            // stored signature), followed by the order id.
            String url = Constantes.URL_BASE + "/mostrarPedido.php?" + "tipo=" + prefs.getInt("Tipo", -1) + "&id=" + prefs.getInt("id", -1) + "&firma=" + prefs.getString("firma", "")+"&pedido="+idPedido;


            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String respuesta) {
                    Asycdialog.dismiss();


                    // NUSER means the stored identity was refused: personal data is cleared and
                    // MainActivity is started.
                    if (respuesta.startsWith("NUSER")) {
                        Toast.makeText(context, getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();
                        Constantes.borrarDatosPersonales(context,true);
                        Intent i = new Intent(getActivity(), MainActivity.class);
                        startActivity(i);
                    } else if (respuesta.startsWith("NOK")) {
                        // NOK answers carry their message after the first hyphen. For example,
                        // "NOK-texto" shows "ERROR: texto".
                        Toast.makeText(context, "ERROR: " + respuesta.split("-")[1], Toast.LENGTH_LONG).show();
                    }else {

                        try {
                            //Aquí guardar respuesta
                            Constantes.guardaFichero(FICHERO_PEDIDO_CACHE,respuesta,context);
                            String datosFich=   Constantes.leerFichero(FICHERO_PEDIDO_CACHE,context);
                            rellenarPedido(datosFich);
                        } catch (Exception e) {

                            // A failure to save or read the cache is only logged, and the screen
                            // is left without order data.
                            e.printStackTrace();
                        }
                        // Rows were already added to `lista` by rellenarPedido; this only tells
                        // the adapter that its list changed.
                        adapterClientes.notifyDataSetChanged();

                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Asycdialog.dismiss();

                    try {
                        // On a network error, the last cached copy of this order is shown if one
                        // was saved.
                        String datosFich = Constantes.leerFichero(FICHERO_PEDIDO_CACHE, context);
                        rellenarPedido(datosFich);

                    } catch (IOException e) {
                        // An IOException here means no readable cache exists. The user is told
                        // there is no connection and, on OK, is sent to Inicio.
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                        builder1.setMessage(getString(R.string.no_internet));
                        builder1.setTitle("ERROR");
                        builder1.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // lo llevamos a la pantalla de inicio
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        Fragment fragment = new Inicio();
                                        fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
                                    }
                                });
                        builder1.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            // The request runs on the shared queue held by PedidosSingleton.
            PedidosSingleton.getInstance(context).addToRequestQueue(stringRequest);
        }

         // The adapter is built after the branch, on listaPedidos. Volley delivers responses later
         // on the main thread, so in the online path this loop finds no products and
         // rellenarPedido adds the rows itself. In the offline path the products are already
         // loaded here.
         adapterClientes= new AdaptadorClientes(this.getActivity());
        for (int i = 0; i < adapterClientes.getCount(); i++) {
            // getView ignores convertView, so each call inflates a new row that is added directly
            // to the LinearLayout.
            View item = adapterClientes.getView(i, null, null);
            lista.addView(item);
        }

        volver = (Button) vista.findViewById(R.id.botonVolver);
        volver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        clonar= (Button) vista.findViewById(R.id.botonCargar);
        clonar.setOnClickListener(new View.OnClickListener() {
            // Replaces the cart: empties PedidoActual, makes this order's customer the current
            // one, and inserts each product with its list position, price, line total and
            // discount.
            public void onClick(View view) {
                //Abrimos la BBDD y borramos todos los productos que hubiere para volcar estos, borramos el cliente actual y lo cambiamos por el del carro, y cargamos los productos
                AlbainoxSQLiteHelper usdbh =
                        new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

                //Abrimos la base de datos 'DBAlbainox' en modo escritura
                SQLiteDatabase db = usdbh.getWritableDatabase();
                //Borramos
                db.execSQL("DELETE FROM PedidoActual");
                db.close();


                //Modificamos el cliente
                SharedPreferences.Editor edit= context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE).edit();
                edit.putString("idCliente",idCliente);
                edit.apply();

                //Volcamos los productos
                Producto artTemp;
                int pos;
                for(pos=0; pos<listaPedidos.size();pos++){
                    artTemp=listaPedidos.get(pos);
                    //Primero Validamos si se trata de un pedido OffLine si es así continuamos
                    //y si no, hay que validar si ese producto es valido a pesar de estar online
                    if(!offline) {

                        if (usdbh.existeProducto(artTemp.getIdProducto())) {
                            usdbh.insertaProducto(artTemp.getIdProducto(), "" + artTemp.getCantidad(), pos, artTemp.getPrecio(), artTemp.getPrecioTotal(), artTemp.getDescuento());
                        }
                    }else{
                        usdbh.insertaProducto(artTemp.getIdProducto(), "" + artTemp.getCantidad(), pos, artTemp.getPrecio(), artTemp.getPrecioTotal(), artTemp.getDescuento());
                    }

                }

                //Activar el Layout del Carro
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Unlike the edit button, no order id is handed to ListadoCarro here.
                Fragment fragment = new ListadoCarro();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
            }
        });
        //MODIFICACION DE UN PEDIDO OFFLINE PARA SU EDCION

        modificar.setOnClickListener(new View.OnClickListener() {
            // Does the same copy as the clone button but without the catalogue check. ListadoCarro
            // also receives this order's id and both observation texts, taken from the views as
            // currently shown.
            public void onClick(View view) {
                //Abrimos la BBDD y borramos todos los productos que hubiere para volcar estos, borramos el cliente actual y lo cambiamos por el del carro, y cargamos los productos
                AlbainoxSQLiteHelper usdbh =
                        new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

                //Abrimos la base de datos 'DBAlbainox' en modo escritura
                SQLiteDatabase db = usdbh.getWritableDatabase();
                //Borramos
                db.execSQL("DELETE FROM PedidoActual");
                db.close();
                //Modificamos el cliente
                SharedPreferences.Editor edit= context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE).edit();
                edit.putString("idCliente",idCliente);
                edit.apply();

                //Volcamos los productos
                Producto artTemp;
                int pos;
                for(pos=0; pos<listaPedidos.size();pos++){
                    artTemp=listaPedidos.get(pos);

                    usdbh.insertaProducto(artTemp.getIdProducto(),""+artTemp.getCantidad(),pos,artTemp.getPrecio(),artTemp.getPrecioTotal(),artTemp.getDescuento());


                }

                //Activar el Layout del Carro
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Fragment f=new ListadoCarro();
                ((ListadoCarro)f).idPedido=idPedido;
                ((ListadoCarro)f).textoObservaciones=observaciones.getText().toString();
                ((ListadoCarro)f).textoObservacionesPrivado=observacionesPrivado.getText().toString();
                fragmentManager.beginTransaction().replace(R.id.container, f).addToBackStack(null).commit();
            }
        });

        return vista;
    }
    /**
     * Fills every view from the JSON answer. It repeats the NUSER and NOK checks because it also
     * runs on cached text. Header fields use fixed keys, and a missing key throws; the Ivas and
     * IvasRecargos objects become summary lines and the Productos array becomes list entries.
     * Product rows are appended to `lista` even if parsing stopped part way, showing whatever
     * products were read.
     */
    private void rellenarPedido(String respuesta) throws JSONException {
        if (respuesta.startsWith("NUSER")) {
            Toast.makeText(context, getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();
            Constantes.borrarDatosPersonales(context,true);

            Intent i = new Intent(context, MainActivity.class);
            startActivity(i);
        } else if (respuesta.startsWith("NOK")) {
            Toast.makeText(context, "ERROR: " + respuesta.split("-")[1], Toast.LENGTH_LONG).show();
        }else {

            try {
                Log.i("RESPUESTA",""+respuesta);
                JSONObject pedidoInfo = new JSONObject(respuesta);
                codigo.setText(Html.fromHtml("<strong>"+getString(R.string.codigo)+":</strong> <br/>"+pedidoInfo.getString("IdPedido"))) ;
                fecha.setText(Html.fromHtml("<strong>"+getString(R.string.fecha)+":</strong> <br/>"+pedidoInfo.getString("Fecha")));
                estado.setText(Html.fromHtml("<strong>"+getString(R.string.estado)+":</strong> <br/>"+pedidoInfo.getString("EstadoPedido"))) ;
                agente.setText(Html.fromHtml("<strong>"+getString(R.string.agente)+":</strong> <br/>"+pedidoInfo.getString("AgenteNombre"))) ;
                cif.setText(Html.fromHtml("<strong>CIF:</strong> <br/>"+pedidoInfo.getString("ClienteCif"))) ;
                nombre.setText(Html.fromHtml("<strong>"+getString(R.string.nombre)+":</strong> <br/>"+pedidoInfo.getString("ClienteNombre"))) ;
                titulo.setText(getResources().getString(R.string.pedido_de)+" "+pedidoInfo.getString("ClienteNombre"));
                // Android's getString returns a JSON null as the text "null". Here only postcode
                // and province are blanked that way; locality and country are printed as sent.
                direccion.setText(Html.fromHtml("<strong>"+getString(R.string.direccion)+":</strong> <br/>"+pedidoInfo.getString("ClienteDireccion")+" "+pedidoInfo.getString("ClienteLocalidad")+" "+
                        (pedidoInfo.getString("ClienteCodigoPostal").equalsIgnoreCase("null")? "" : pedidoInfo.getString("ClienteCodigoPostal"))+" "+
                                (pedidoInfo.getString("ClienteProvincia").equalsIgnoreCase("null")? "" : pedidoInfo.getString("ClienteProvincia"))+" "+pedidoInfo.getString("ClientePais"))) ;
                telefono.setText(Html.fromHtml("<strong>"+getString(R.string.telefono)+":</strong> <br/>"+(pedidoInfo.getString("ClienteTelefono").equalsIgnoreCase("null")? "" : pedidoInfo.getString("ClienteTelefono")))) ;
                movil.setText(Html.fromHtml("<strong>"+getString(R.string.movil)+":</strong> <br/>"+(pedidoInfo.getString("ClienteMovil").equalsIgnoreCase("null")? "" : pedidoInfo.getString("ClienteMovil")))) ;
                fax.setText(Html.fromHtml("<strong>"+getString(R.string.fax)+":</strong> <br/>"+(pedidoInfo.getString("ClienteFax").equalsIgnoreCase("null")? "" : pedidoInfo.getString("ClienteFax")))) ;
                email.setText(Html.fromHtml("<strong>E-mail:</strong> <br/>"+pedidoInfo.getString("ClienteEmail"))) ;

                direccionEnvio.setText(Html.fromHtml("<strong>"+getString(R.string.direccion)+":</strong> <br/>"+pedidoInfo.getString("Direccion")+" "+pedidoInfo.getString("Localidad")+" "+
                        (pedidoInfo.getString("CodigoPostal").equalsIgnoreCase("null")? "" : pedidoInfo.getString("CodigoPostal"))+" "+
                        (pedidoInfo.getString("Provincia").equalsIgnoreCase("null")? "" : pedidoInfo.getString("Provincia"))+" "+pedidoInfo.getString("Pais"))) ;
                telefonoEnvio.setText(Html.fromHtml("<strong>"+getString(R.string.telefono)+":</strong> <br/>"+(pedidoInfo.getString("Telefono").equalsIgnoreCase("null")? "" : pedidoInfo.getString("Telefono")))) ;
                movilEnvio.setText(Html.fromHtml("<strong>"+getString(R.string.movil)+":</strong> <br/>"+(pedidoInfo.getString("Movil").equalsIgnoreCase("null")? "" : pedidoInfo.getString("Movil")))) ;
                emailEnvio.setText(Html.fromHtml("<strong>E-mail:</strong> <br/>"+pedidoInfo.getString("Email"))) ;
                formaPago.setText(Html.fromHtml("<strong>"+getString(R.string.forma_pago)+":</strong> <br/>"+
                        (pedidoInfo.getString("FormaPago").equalsIgnoreCase("null")? "" : pedidoInfo.getString("FormaPago"))));
                // Creator, shipping cost and net total are shown exactly as the server formats
                // them.
                creado.setText(Html.fromHtml("<strong>"+getString(R.string.creado)+":</strong> <br/>"+pedidoInfo.getString("CreadorPedido")));
                gastos.setText(Html.fromHtml("<strong>"+getString(R.string.gastos_envio)+":</strong> <br/>"+pedidoInfo.getString("GastosEnvio")));
                totalsinivas.setText(Html.fromHtml("<strong>" + getString(R.string.total_neto) + ":</strong> <br/>" + pedidoInfo.getString("TotalSinIvas")));
                observaciones.setText((pedidoInfo.getString("Observaciones").startsWith("null"))?"":pedidoInfo.getString("Observaciones"));

                observacionesPrivado.setText((pedidoInfo.getString("ObservacionesPrivado").startsWith("null"))?"":pedidoInfo.getString("ObservacionesPrivado"));
                // Starts as an empty object, so a missing or null "Ivas" draws no lines.
                JSONObject ivas = new JSONObject();
                idCliente=pedidoInfo.getString("IdCliente");

                if (!pedidoInfo.isNull("Ivas")){
                    ivas =pedidoInfo.getJSONObject("Ivas");

                }for (int j = 0; j < ivas.length(); j++) {
                    TextView tv = new TextView(context);
                    // Each key is a rate and its value the amount. For example, {"21": "5.04"}
                    // gives "I.V.A (21%): 5.04".
                    tv.setText(Html.fromHtml("<strong>I.V.A (" + ivas.names().getString(j) + "%):</strong> " + ivas.getString(ivas.names().getString(j))));
                    tv.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
                    tv.setGravity(Gravity.END);
                    containerIvas.addView(tv);
                }

                // The same variable is reset and reused for the surcharge object, with the same
                // handling of a missing or null value.
                ivas= new JSONObject();
                if (!pedidoInfo.isNull("IvasRecargos")){
                    ivas =pedidoInfo.getJSONObject("IvasRecargos");

                }for (int j = 0; j < ivas.length(); j++) {
                    TextView tv = new TextView(context);
                    tv.setText(Html.fromHtml("<strong>"+getString(R.string.recargo)+" (" + ivas.names().getString(j) + "%):</strong> " + ivas.getString(ivas.names().getString(j))));
                    tv.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
                    tv.setGravity(Gravity.END);
                    containerIvas.addView(tv);
                }


                TextView tvfinal = new TextView(context);
                // The total is the server's text, not recomputed from the lines above.
                tvfinal.setText(Html.fromHtml("<strong>"+getString(R.string.total)+":</strong> "+pedidoInfo.getString("Total")));
                tvfinal.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
                tvfinal.setGravity(Gravity.END);
                containerIvas.addView(tvfinal);


                // A missing "Productos" key throws here, and no products are read.
                JSONArray productos = pedidoInfo.getJSONArray("Productos");

                for (int j = 0; j < productos.length(); j++) {
                    JSONObject producto = productos.getJSONObject(j);
                    String idProducto, imagen, referencia, nombre, precio, total,cantidad;
                    idProducto=producto.getString("IdProducto");
                    referencia=producto.getString("Referencia");
                    nombre=producto.getString("Nombre");
                    imagen=producto.getString("Imagen");
                    precio=producto.getString("Precio");
                    cantidad=producto.getString("Cantidad");
                    total=producto.getString("Total");

                    // Numbers arrive as strings and are parsed. A non-numeric IdProducto, Precio,
                    // Cantidad or Total ends the loop through the catch below.
                    Producto meProdu = new Producto(context, Integer.parseInt(idProducto));
                    meProdu.setNombre(nombre);
                    meProdu.setCodigo(referencia);
                    meProdu.setPrecio(Double.parseDouble(precio));
                    meProdu.setCantidad(Integer.parseInt(cantidad));
                    meProdu.setPrecioTotal(Double.parseDouble(total));
                    meProdu.setImagen_nombre(imagen);
                    // A "null" discount leaves the product's own default discount in place.
                    if(!producto.getString("Descuento").equalsIgnoreCase("null")){
                        meProdu.setDescuento(Double.parseDouble(producto.getString("Descuento")));
                    }
                    listaPedidos.add(meProdu);
                }
            } catch (Exception e) {
                    e.printStackTrace();
                }

            Log.i("LISTA PEDIDOS",""+listaPedidos.size());
            // The adapter reads listaPedidos, so its count includes the products appended above.
            for (int i = 0; i < adapterClientes.getCount(); i++) {
                View item = adapterClientes.getView(i, null, null);
                lista.addView(item);
            }


        }
    }

    /**
     * Renders each Producto into a producto_carro row in read-only form: the delete button is
     * hidden, and stock display is left to the product's own mostrarStock.
     */
    public class AdaptadorClientes extends ArrayAdapter<Producto> {
        Activity context;

        /**
         * listaPedidos is given to ArrayAdapter as its backing list, which is how products
         * appended later show up in getCount.
         */
        AdaptadorClientes(Activity context) {
            super(context, R.layout.producto_carro, listaPedidos);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call, with no parent, since rows are added to the
            // LinearLayout by hand.
            View item = inflater.inflate(R.layout.producto_carro, null);
            ImageButton elimina=(ImageButton)item.findViewById(R.id.borrar);
            elimina.setVisibility(View.INVISIBLE);

            ImageView stockImg=(ImageView)item.findViewById(R.id.imagenDisponible);
            stockImg.setVisibility(View.INVISIBLE);
            TextView art= (TextView) item.findViewById(R.id.textProducto);
            // Items are read through the outer adapterClientes field, which refers to this same
            // adapter once it is assigned.
            art.setText(adapterClientes.getItem(position).getNombre());

            // Tapping the name opens FichaProducto for that product and keeps this screen on the
            // back stack.
            art.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Producto pe=adapterClientes.getItem(position);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment fragmentFicha = new FichaProducto();
                    ((FichaProducto) fragmentFicha).setProducto(pe);
                    fragmentManager.beginTransaction().replace(R.id.container, fragmentFicha).addToBackStack(null).commit();
                }
            });

            TextView cantidad= (TextView) item.findViewById(R.id.textCantidad);
            cantidad.setText(PedidoExtendido.this.getString(R.string.cantidad_carro)+": "+adapterClientes.getItem(position).getCantidad());

            TextView codi = (TextView) item.findViewById(R.id.textCodigo);
            codi.setText(adapterClientes.getItem(position).getCodigo());

            TextView textStock = (TextView) item.findViewById(R.id.textStock);
            textStock.setText("");

            TextView pecio = (TextView) item.findViewById(R.id.textPrecio);
            // The unit price prints as the raw double, while the line total below uses two
            // decimals in the default locale.
            pecio.setText(adapterClientes.getItem(position).getPrecio()+" €");

            TextView dto = (TextView) item.findViewById(R.id.textDto);
            // The discount label appears only when nonzero; for example, 20.0 shows "-20.0%".
            if(adapterClientes.getItem(position).getDescuento()!=0){
                dto.setText("-"+adapterClientes.getItem(position).getDescuento()+"%");
            }

            TextView ptotal = (TextView) item.findViewById(R.id.textPrecioTotal);
            ptotal.setText(String.format("%.2f",adapterClientes.getItem(position).getPrecioTotal())+" €");

            NetworkImageView imag = (NetworkImageView) item.findViewById(R.id.imagenProducto);
            // The image loads only when a file name is present. Its URL is the base URL, the
            // products folder and the file name, fetched through the shared Volley ImageLoader.
            if(!adapterClientes.getItem(position).getImagen_nombre().isEmpty()) {
                ImageLoader imageLoader = PedidosSingleton.getInstance(context).getImageLoader();
                imag.setImageUrl(Constantes.URL + "/files/productos/productos/P/" + adapterClientes.getItem(position).getImagen_nombre(), imageLoader);
            }
            // mostrarStock receives the stock image and text that were hidden or blanked above,
            // together with the product's stock-break date, and may change them.
            adapterClientes.getItem(position).mostrarStock(context,stockImg,textStock,adapterClientes.getItem(position).getFecharoturastock());
            return (item);
        }
    }
}

/*
 * Shows and edits the current order cart. onCreateView loads the cart rows from the local SQLite
 * database through the helper's productosCarro, builds one VistaProductoCarro per row, and fills
 * an autocomplete field with every product that has a description in the device language. Picking
 * a suggestion opens a quantity dialog that prices the product with Constantes.calculaPrecio,
 * stores it in PedidoActual and appends it to the list. The public notes, the private notes, the
 * chosen client id and the user type are kept in the "MisDatos" shared preferences; the notes are
 * written there on every keystroke and cleared when the cart is saved as a Pedidos row or deleted.
 * recargaTotal keeps the subtotal, the help text and the toolbar cart icon in step with
 * datosProductos.
 */
package com.beldevik.albainox;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("ALL")
public class ListadoCarro extends TrackerFragment {

    /**
     * Products currently in the cart, in display order. It must stay in step with the child views
     * of listaProductos, because rows are always added to both together. Its size is the position
     * given to a newly inserted row, and it drives the subtotal, the help text and the menu icon.
     */
    public ArrayList<Producto> datosProductos;
    Context context;
    public LinearLayout listaProductos;
    /**
     * Rebuilt from zero on every recargaTotal call as the sum of each cart product's
     * getPrecioTotal.
     */
    public double subtotal=0.0;
    /**
     * Every product returned by the description join; it is the suggestion source only and is
     * separate from the cart contents.
     */
    ArrayList<Producto> datosAutocompletar;
    AutoCompleteTextView autocompletar;
    ArrayAdapter<Producto> arrayAutocompletar;
    TextView subtotalText,cliente,observacionesPrivado;
    /**
     * Read once when the view is created. The save handler writes this value into a new order,
     * while the navigation buttons and the price lookup read the preference again.
     */
    String idCliente;
    /**
     * Set from outside before the view is built when an existing order is opened. It is applied to
     * the fields at the end of onCreateView only when idPedido is non-empty.
     */
    public String textoObservaciones;
    public String textoObservacionesPrivado;
    EditText observaciones;
    View rootView;
    ScrollView scrollView;
    LinearLayout linearCabecera,linearPie,linearCliente;
    Fragment fragment;
    ImageButton vencimientos,clienteFicha,pedidosCliente;
    AlertDialog.Builder alert;
    AlertDialog dialog;
    View marcoObservacionesPrivado;
    /**
     * When non-null and non-empty, the cart edits that existing order: saving updates it and
     * deleting removes it. salirCarro resets it to "".
     */
    public String idPedido;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.layout_carro, container, false);
        context = rootView.getContext();
        // Kept in a field so that the anonymous listeners and each VistaProductoCarro row can
        // receive this fragment.
        fragment=this;

        datosAutocompletar =new ArrayList<>();
        autocompletar=(AutoCompleteTextView) rootView.findViewById(R.id.autcompletarCarro);
        subtotalText=rootView.findViewById(R.id.subtotal);
        vencimientos = (ImageButton) rootView.findViewById(R.id.botonVencimiento);
        clienteFicha = (ImageButton) rootView.findViewById(R.id.botonCliente);
        pedidosCliente = (ImageButton) rootView.findViewById(R.id.botonPedidos);
        observaciones = (EditText) rootView.findViewById(R.id.editTextObservaciones);
        marcoObservacionesPrivado = (View) rootView.findViewById(R.id.marcoObservacionesPrivado);
        observacionesPrivado = (TextView) rootView.findViewById(R.id.textObservacionesPrivado);
        scrollView=rootView.findViewById(R.id.scrollView4);
        linearCabecera = rootView.findViewById(R.id.linearCabecera);
        linearPie=rootView.findViewById(R.id.linearPie);
        linearCliente=rootView.findViewById(R.id.fondoCliente);
        // Heights are 0, so the weights alone split the
        // space: landscape gives footer:list:header 3:4:2, portrait gives 2:6:1. These values must
        // stay identical to those in onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    3);
            linearPie.setLayoutParams(param0);

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    4);
            scrollView.setLayoutParams(param1);

            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    2);
            linearCabecera.setLayoutParams(param2);

        } else {
            LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    2);
            linearPie.setLayoutParams(param0);

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    6);
            scrollView.setLayoutParams(param1);

            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1);
            linearCabecera.setLayoutParams(param2);
        }
        datosProductos =new ArrayList<>();
        listaProductos=rootView.findViewById(R.id.listBuscador);

        SharedPreferences prefs =
                context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        // Empty when no client has been chosen. In that case the client query below finds no row,
        // so the name stays unset and the due-dates button keeps its layout state.
        idCliente=prefs.getString("idCliente", "");
        cliente=rootView.findViewById(R.id.nombreCliente);

        // The private-notes frame stays visible only when the stored Tipo is 2; the default -1
        // hides it.
        int tipoUsuario= prefs.getInt("Tipo", -1);
        if(tipoUsuario!=2){
            marcoObservacionesPrivado.setVisibility(View.GONE);
        }

        AlbainoxSQLiteHelper harticulos = new AlbainoxSQLiteHelper(context,
                AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

        // The same handle serves productosCarro and both queries below, and it is closed only
        // after both cursors are closed.
        SQLiteDatabase db = harticulos.getWritableDatabase();

        // Replaces the empty list created above with the cart rows the helper reads.
        datosProductos=harticulos.productosCarro(context,db);

        // Restores notes typed earlier so they survive leaving the cart. The text is set before
        // the watchers are attached, so this restore does not write back to the preferences.
        observaciones.setText(prefs.getString("Observaciones", ""));
        observacionesPrivado.setText(prefs.getString("ObservacionesPrivado", ""));

        // Each edit saves the whole field text, so the stored value always equals what is on
        // screen. apply writes asynchronously and does not block typing.
        observaciones.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String observacionesString=observaciones.getText()+"";
                // guardamos la información en MisDatos
                SharedPreferences.Editor editor0 = prefs.edit();
                editor0.putString("Observaciones",observacionesString);
                editor0.apply(); // Muy importante
            }
        });

        // Same write-through as the public notes, stored under the private key.
        observacionesPrivado.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String observacionesString=observacionesPrivado.getText()+"";
                // guardamos la información en MisDatos
                SharedPreferences.Editor editor0 = prefs.edit();
                editor0.putString("ObservacionesPrivado",observacionesString);
                editor0.apply(); // Muy importante

            }
        });


        // Each of the three header buttons opens another screen for the client id currently in the
        // preferences. The fragment replaces the container and is added to the back stack, so Back
        // returns to the cart.
        pedidosCliente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                MisPedidosListado fragmentDos = new MisPedidosListado();
                SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

                fragmentDos.idCliente=prefs.getString("idCliente","");

                fragmentManager.beginTransaction().replace(R.id.container, fragmentDos).addToBackStack(null).commit();
            }
        });

        clienteFicha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                VistaCliente fragmentDos = new VistaCliente();
                SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

                fragmentDos.idCliente=prefs.getString("idCliente","");

                fragmentManager.beginTransaction().replace(R.id.container, fragmentDos).addToBackStack(null).commit();
            }
        });

        vencimientos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                MisVencimientos fragmentDos = new MisVencimientos();
                SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

                fragmentDos.idCliente=prefs.getString("idCliente","");

                fragmentManager.beginTransaction().replace(R.id.container, fragmentDos).addToBackStack(null).commit();
            }
        });

        // Loads every product joined with the description row whose IdIdioma equals the device
        // locale's three-letter ISO language code, ordered by Codigo; products without a
        // description in that language are left out. The column indexes read below follow the
        // SELECT order, so both must change together.
        Cursor c =  db.rawQuery( " SELECT n.IdProducto ,nd.Nombre, n.Stock, n.Codigo, n.Precio, n.Imagen, n.FechaRecepcion, n.Descatalogado, nd.Descripcion, n.FOS, n.DisenoEspana, n.PaginaCatalogo,n.UnidadesMinimas,n.EnvaseUnidades,n.FechaRoturaStock FROM Productos n INNER JOIN ProductosDescripcion nd ON nd.IdProducto=n.IdProducto AND nd.IdIdioma='"+Locale.getDefault().getISO3Language()+"' ORDER BY n.Codigo ASC ",null);

        //Nos aseguramos de que existe al menos un registro
        if (c.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            do {
                int idProducto=c.getInt(0);
                // A new Producto is built for each row; index 0 is IdProducto and index 14 is
                // FechaRoturaStock.
                Producto producto= new Producto(context,idProducto);
                producto.setNombre(c.getString(1));
                producto.setStock(c.getInt(2));
                producto.setCodigo(c.getString(3));
                producto.setPrecio(c.getFloat(4));
                producto.setImagen_nombre(c.getString(5));
                producto.setFechaRecepcion(c.getString(6));
                producto.setDescatalogado(c.getInt(7));
                producto.setDescripcion(c.getString(8));
                producto.setFOS(c.getInt(9));
                producto.setDisenoEspana(c.getInt(10));
                producto.setPaginaCatalogo(c.getString(11));
                producto.setUnidadesminimas(c.getInt(12));
                producto.setEnvaseunidades(c.getInt(13));

                producto.setFecharoturastock(c.getString(14));



                datosAutocompletar.add(producto);


            } while(c.moveToNext());
        }

        // Returns at most one row for the chosen client: its name and the count of Vencimientos
        // rows whose Estado is not 0. The LEFT JOIN keeps a client with no such rows, and COUNT
        // over the unmatched null column then gives 0.
        Cursor ca= db.rawQuery(" SELECT n.Nombre, COUNT(ce.IdCliente) as Impagados FROM Clientes n LEFT JOIN Vencimientos ce ON n.IdCliente=ce.IdCliente AND ce.Estado<>0 WHERE  n.IdCliente= ? GROUP BY n.IdCliente",new String[]{idCliente});

        //Nos aseguramos de que existe al menos un registro
        if (ca.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            do {
                cliente.setText(ca.getString(0));
                // A count of 0 hides the due-dates button. Any open entry keeps the button visible
                // and paints the client strip red.
                if(ca.getInt(1)==0){
                    vencimientos.setVisibility(View.GONE);
                }else{
                    linearCliente.setBackgroundColor(Color.RED);
                }

            } while(ca.moveToNext());
        }

        // The cursors are closed before the database they read from.
        c.close();
        ca.close();
        db.close();

        // Builds one row view for each loaded cart product, in stored order, then recargaTotal
        // sets the subtotal, the help text and the menu icon.
        for(int j=0;j<datosProductos.size();j++){
            VistaProductoCarro vistaProducto= new VistaProductoCarro(context,datosProductos.get(j),fragment);
            listaProductos.addView(vistaProducto);
        }
        recargaTotal();
        // The dropdown shows this adapter's current items, which is why the click handler reads
        // the chosen product from the adapter by position rather than from datosAutocompletar.
        arrayAutocompletar=new AutocompletarAdapter(getActivity(),android.R.layout.simple_dropdown_item_1line,datosAutocompletar);
        autocompletar.setAdapter(arrayAutocompletar);

        autocompletar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, final int position, long id){

                // The builder and the dialog are kept in fields because the key listener created
                // after show() needs the dialog to reach its positive button.
                alert =  new AlertDialog.Builder(context);

                alert.setTitle(getResources().getString(R.string.cantidad_carro));

                // Set an EditText view to get user input
                final EditText input = new EditText(context);
                // Restricts the keyboard to digits, so the text is either empty or a whole number.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.requestFocus();
                alert.setView(input);


                // Reads the quantity, applies the default, requires a chosen client, prices the
                // product, stores it in PedidoActual and appends it to the list and the totals.
                // Each step depends on the one before.
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        AlbainoxSQLiteHelper sql = new AlbainoxSQLiteHelper(context,
                                AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

                        Producto seleccionado=arrayAutocompletar.getItem(position);


                        String cantidad = input.getText().toString();

                        // An empty field falls back to the product's minimum units; for example, a
                        // minimum of 6 and no input gives "6".
                        if(cantidad.isEmpty()){
                            cantidad=seleccionado.getUnidadesminimas()+""; //Si no se pone cantidad toma las unidades mínimas por defecto
                        }

                        // The quantity is passed as text; getCantidad is then used as an integer
                        // for the price lookup and the %d format below.
                        seleccionado.setCantidadCarro(cantidad,context);

                        // se obtienen las preferencias
                        SharedPreferences prefs =
                                context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
                        // Sin cliente elegido (se borra al guardar o borrar el carro) se pasa antes por
                        // el listado de clientes, como desde la barra superior.
                        if(prefs.getString("idCliente", "").isEmpty()){
                            // At this point the quantity is already set on the chosen product, but
                            // nothing has been inserted. The product must be picked again after a
                            // client is chosen.
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new ClientesListado()).addToBackStack(null).commit();
                            return;
                        }
                        // The price lookup receives the product id, the client id parsed as an int
                        // and the quantity. It returns a map with "Precio" as the unit price and
                        // "Descuento" as a percentage.
                        HashMap<String, Double> devuelve = Constantes.calculaPrecio(context,seleccionado.getIdProducto(), Integer.parseInt(prefs.getString("idCliente", "")),seleccionado.getCantidad());

                        seleccionado.setDescuento(devuelve.get("Descuento"));
                        seleccionado.setPrecio(devuelve.get("Precio"));

                        // The line total is quantity times the discounted unit price. For example,
                        // Precio 10, Descuento 15 and Cantidad 4 give (1 - 0.15) * 10 * 4 = 34.0;
                        // with no discount the same product gives 10 * 4 = 40.
                        if(seleccionado.getDescuento()!=0.00){
                            seleccionado.setPrecioTotal(((1-(devuelve.get("Descuento")/100))*devuelve.get("Precio"))*seleccionado.getCantidad());
                        }else{
                            seleccionado.setPrecioTotal(devuelve.get("Precio")*seleccionado.getCantidad());
                        }



                        // The position is the list size before the append, so the first product
                        // gets 0 and each later one gets the index it is about to occupy. The
                        // quantity is stored as a decimal string.
                        sql.insertaProducto(seleccionado.getIdProducto(),String.format("%d",seleccionado.getCantidad()),datosProductos.size(),devuelve.get("Precio"),seleccionado.getPrecioTotal(),seleccionado.getDescuento());

                        // The append comes after the insert so that the position written above
                        // matches this product's index in the list.
                        datosProductos.add(seleccionado);

                        VistaProductoCarro vistaProducto= new VistaProductoCarro(context,seleccionado,fragment);
                        listaProductos.addView(vistaProducto);

                        recargaTotal();
                        // Scrolls so the new row is visible, then clears and refocuses the search
                        // field so the next product can be typed at once.
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);

                        autocompletar.setText("");
                        autocompletar.requestFocus();

                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
                // The dialog must exist before the key listener is attached, because the listener
                // looks up its positive button.
                dialog = alert.create();
                dialog.show();

                // Enter on key-down presses Ok, so a quantity can be confirmed without touching
                // the screen. Only ACTION_DOWN is handled, so the key-up does not add the product
                // twice. Returning false still lets the field process the key.
                input.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // If the event is a key-down event on the "enter" button
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            // Perform action on key press

                            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.performClick();
                        }
                        return false;
                    }
                });


            }});


        // Asks for confirmation before the cart is emptied. Both answers leave the screen through
        // salirCarro.
        Button botonBorrar = (Button) rootView.findViewById(R.id.buttonBorrar);
        botonBorrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(getResources().getString(R.string.borrar));
                alertDialog.setMessage(getResources().getString(R.string.borrar_aviso));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        AlbainoxSQLiteHelper aux = new AlbainoxSQLiteHelper(context,
                                AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                        SQLiteDatabase dbaux = aux.getWritableDatabase();

                        // Removes every row of PedidoActual, so the whole cart is gone, not just
                        // the rows shown.
                        dbaux.execSQL("DELETE FROM PedidoActual");

                        SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
                        int tipoUsuario= prefs.getInt("Tipo", -1);
                        // The chosen client is forgotten only when the stored Tipo is 2; other
                        // user types keep their client id.
                        if(tipoUsuario==2){
                            // guardamos la información en MisDatos
                            SharedPreferences.Editor editor0 = prefs.edit();
                            editor0.putString("idCliente","");
                            editor0.apply(); // Muy importante
                        }

                        // guardamos la información en MisDatos
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("Observaciones","");
                        editor.putString("ObservacionesPrivado","");
                        editor.apply(); // Muy importante

                        // Setting the fields to empty also fires their watchers, which write the
                        // same empty strings back to the preferences.
                        observacionesPrivado.setText("");
                        observaciones.setText("");

                        dbaux.close();

                        //Borrar pedido y sus relaciones
                        if(idPedido!=null && !idPedido.isEmpty()){
                            AlbainoxSQLiteHelper auxPedidos = new AlbainoxSQLiteHelper(context,
                                    AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                            SQLiteDatabase dbauxPedidos = auxPedidos.getWritableDatabase();
                            dbauxPedidos.execSQL("DELETE FROM Pedidos WHERE idPedido=?", new Object[]{idPedido});
                            dbauxPedidos.execSQL("DELETE FROM PedidosProductos WHERE idPedido=?", new Object[]{idPedido});
                            dbauxPedidos.close();
                        }

                        dialog.cancel();

                        salirCarro();
                    }
                });
                // "No" deletes nothing, yet it still leaves the cart for Inicio.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        salirCarro();
                    }
                });
                alertDialog.show();
            }
        });

        // Does nothing when the cart is empty, so an order without products is never written.
        Button botonGuardar = (Button) rootView.findViewById(R.id.buttonGuardar);
        botonGuardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(datosProductos.size()>0){

                    AlbainoxSQLiteHelper aux = new AlbainoxSQLiteHelper(context,
                            AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                    SQLiteDatabase dbaux = aux.getWritableDatabase();

                    String fechaPedido;

                    long ts = System.currentTimeMillis();

                    // Stores the order time as day/month/year with a 24-hour clock, formatted in
                    // the default locale.
                    SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Date dato = new Date(ts);
                    fechaPedido = formatoFecha.format(dato);

                    //obtenemos el id del nuevo pedido: uno menos que el menor existente
                    int nuevoIdPedido=0;

                    // The new order id is one less than the smallest existing IdPedido. For
                    // example, a smallest id of -3 gives -4, 12 gives 11, and an empty table
                    // leaves 0. LIMIT 0,1 returns at most one row, so the loop body runs once at
                    // most.
                    Cursor c = dbaux.rawQuery("SELECT IdPedido FROM Pedidos ORDER BY IdPedido ASC LIMIT 0,1", null);

                    //Nos aseguramos de que existe al menos un registro
                    if (c.moveToFirst()) {
                        //Recorremos el cursor hasta que no haya más registros
                        do {
                            nuevoIdPedido=c.getInt(0);
                            nuevoIdPedido=nuevoIdPedido-1;
                        } while(c.moveToNext());
                    }
                    c.close();

                    Log.i("IDPEDIDO",""+nuevoIdPedido);

                    // Edit mode refreshes the date and both notes, then deletes and reinserts
                    // every product row so removed items disappear. IdCliente and the owner
                    // columns keep their stored values.
                    if(idPedido!=null && !idPedido.isEmpty()){
                        dbaux.execSQL("UPDATE Pedidos SET Fecha=?, Observaciones=?, ObservacionesPrivado=? WHERE IdPedido=?",
                                new Object[]{fechaPedido, observaciones.getText().toString(), observacionesPrivado.getText().toString(), idPedido});
                        dbaux.execSQL("DELETE FROM PedidosProductos WHERE idPedido=?", new Object[]{idPedido});
                        for(int k =0;k<datosProductos.size();k++){
                            dbaux.execSQL("INSERT INTO PedidosProductos (IdPedido,IdProducto,Cantidad) VALUES (?,?,?) ",
                                    new Object[]{idPedido, String.valueOf(datosProductos.get(k).getIdProducto()), String.valueOf(datosProductos.get(k).getCantidad())});
                        }
                    }else{
                        // A new order takes the computed id, the client id read when the view was
                        // created, and the owner id and type from the preferences.
                        ContentValues nuevoRegistro = new ContentValues();

                        nuevoRegistro.put("IdPedido",nuevoIdPedido);
                        nuevoRegistro.put("IdCliente",idCliente);
                        nuevoRegistro.put("Fecha",fechaPedido);
                        nuevoRegistro.put("Observaciones",observaciones.getText().toString());
                        nuevoRegistro.put("ObservacionesPrivado",observacionesPrivado.getText().toString());
                        nuevoRegistro.put("IdPropietario",prefs.getInt("id", -1));
                        nuevoRegistro.put("TipoPropietario",prefs.getInt("Tipo", -1));

                        dbaux.insert("Pedidos", null, nuevoRegistro);
                        //Añadimos los productos al pedido
                        for(int k =0;k<datosProductos.size();k++){
                            dbaux.execSQL("INSERT INTO PedidosProductos (IdPedido,IdProducto,Cantidad) VALUES ('"+nuevoIdPedido+"','"+datosProductos.get(k).getIdProducto()+"','"+datosProductos.get(k).getCantidad()+"') ");
                        }
                    }

                    // The working cart is emptied only after the order and its products have been
                    // written.
                    dbaux.execSQL("DELETE FROM PedidoActual ");

                    // se establecen los valores de la preferencia
                    SharedPreferences prefs =
                            context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
                    int tipoUsuario= prefs.getInt("Tipo", -1);
                    if(tipoUsuario==2){
                        // guardamos la información en MisDatos
                        SharedPreferences.Editor editor0 = prefs.edit();
                        editor0.putString("idCliente","");
                        editor0.apply(); // Muy importante
                    }

                    // guardamos la información en MisDatos
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("Observaciones","");
                    editor.putString("ObservacionesPrivado","");
                    editor.apply(); // Muy importante

                    dbaux.close();

                    // After the save, a confirmation is shown, the menu is refreshed so the cart
                    // icon updates, and the user is sent to Inicio.
                    Toast toast1 =
                            Toast.makeText(context,
                                    getResources().getString(R.string.pedido_guardado), Toast.LENGTH_LONG);

                    toast1.show();

                    ((FragmentActivity)context).invalidateOptionsMenu();

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Inicio fragmentDos = new Inicio();
                    fragmentManager.beginTransaction().replace(R.id.container, fragmentDos).addToBackStack(null).commit();

                }

            }
        });

        // These run last so an edited order's notes replace the values restored from the
        // preferences. Their watchers then store these notes in the preferences as well.
        if(idPedido!=null && !idPedido.isEmpty()){
            observaciones.setText(textoObservaciones);
            observacionesPrivado.setText(textoObservacionesPrivado);
        }

        return rootView;
    }

    /**
     * The second menu item, at index 1, shows the empty or the full cart icon depending on
     * datosProductos. recargaTotal, the save handler and salirCarro call invalidateOptionsMenu so
     * this runs again.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        if (datosProductos.isEmpty()){
            menu.getItem(1).setIcon(R.drawable.carro);
            Log.i("CARRO ENTRA","NO! HAY PODUCTOS");
        }
        else{
            menu.getItem(1).setIcon(R.drawable.carro2);
            Log.i("CARRO ENTRA","HAY PODUCTOS");
        }
    }

    /**
     * Shows the help text only when the cart has products, then sums every product's line total
     * and refreshes the menu. It is public so that other classes can call it.
     */
    public void recargaTotal(){
        if(datosProductos.size()>0){
            rootView.findViewById(R.id.textoAyuda).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.textoAyuda).setVisibility(View.GONE);
        }

        subtotal=0;
        for(int i=0;i<datosProductos.size();i++){
            subtotal=subtotal+datosProductos.get(i).getPrecioTotal();
            Log.i("VALOR FINAL",subtotalText.getText().toString()+" "+subtotal);
        }
        // Two decimals in the default locale followed by the euro sign; for example, line totals
        // of 12.5 and 3.25 give "15.75 €", or "15,75 €" in locales that use a decimal comma.
        subtotalText.setText(String.format("%.2f", subtotal)+" €");
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Reapplies the orientation weights chosen in onCreateView, because the view is not rebuilt
     * here; both sets of values must match.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    3);
            linearPie.setLayoutParams(param0);

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    4);
            scrollView.setLayoutParams(param1);

            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    2);
            linearCabecera.setLayoutParams(param2);

        } else {
            LinearLayout.LayoutParams param0 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    2);
            linearPie.setLayoutParams(param0);

            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    6);
            scrollView.setLayoutParams(param1);

            LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1);
            linearCabecera.setLayoutParams(param2);
        }
    }

    /**
     * Clears idPedido so this fragment instance is no longer in edit mode, refreshes the menu, and
     * replaces the container with Inicio on the back stack.
     */
    private void salirCarro() {
        idPedido = "";

        ((FragmentActivity)context).invalidateOptionsMenu();

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Inicio fragmentDos = new Inicio();
        fragmentManager.beginTransaction().replace(R.id.container, fragmentDos).addToBackStack(null).commit();
    }

}

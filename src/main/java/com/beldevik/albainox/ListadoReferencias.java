/*
 * Lists products from the local SQLite database and lets the user search them by code, open one,
 * or add a quantity to the cart. onCreateView builds one query from the filter fields (subfamily,
 * manufacturer, new-product or discontinued flags), which the setters fill beforehand. It loads
 * every matching row into datosProductos and hands that list to AdaptadorProductos, whose Filter
 * narrows it by code as the user types. Without a stored client id a tariff spinner is shown, and
 * choosing a tariff stores idTarifa and redraws the rows. Each row prices itself through
 * Constantes.calculaPrecio, and its buy button writes the chosen quantity to the cart through
 * AlbainoxSQLiteHelper.
 */
package com.beldevik.albainox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Works as a filtered product list or as the free-text searcher, depending on which filters were
 * set. The setters must be called before the view is created, because onCreateView reads the
 * filter fields once to build its query.
 */
public class ListadoReferencias extends  TrackerFragment {
    /**
     * Rows loaded by the query. The adapter is built on this same list, so its clear and add calls
     * change this list too.
     */
    ArrayList<Producto> datosProductos;
    ListView listaProductos;
    EditText campoBuscar;
    Context context;
    AdaptadorProductos arrayAdapter;
    AlertDialog dialog;
    AlertDialog.Builder alert;
    /**
     * -1 means no filter on that column. As int fields they start at 0, so a caller that skips
     * setIdSubfamilia or setIdFabricante gets a filter on id 0, not the unfiltered list.
     */
    int idSubfamilia,idFabricante;
    /**
     * Set in onCreateView when no filter applies. The list then stays hidden except while a search
     * of more than three characters is active.
     */
    boolean esBuscardor=false;
    boolean esNovedad=false;
    boolean esDescatalogado=false;
    Spinner spinnerTarifas;
    /**
     * Tariffs in the same order as the spinner's adapter, so a spinner position indexes straight
     * into this list.
     */
    ArrayList<Elemento> arrayTarifa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_referencias, container, false);
        context = rootView.getContext();

        datosProductos = new ArrayList<>();
        listaProductos = (ListView) rootView.findViewById(R.id.listBuscador);
        spinnerTarifas=(Spinner) rootView.findViewById(R.id.spinnerTarifas);

        // Three-letter ISO 639 code of the device locale, matched against
        // ProductosDescripcion.IdIdioma. The inner join leaves out products with no description
        // row in that language.
        String language = Locale.getDefault().getISO3Language();

        AlbainoxSQLiteHelper db = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
        SQLiteDatabase dbalbainox = db.getWritableDatabase();
        SharedPreferences prefe = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        // A stored client id hides the tariff choice. Without one, the tariffs linked to the
        // logged-in delegate (preference id, -1 if absent) are loaded into the spinner.
        if(!prefe.getString("idCliente","").isEmpty()){
            spinnerTarifas.setVisibility(View.GONE);
        }else{

        arrayTarifa = new ArrayList<>();
        // DISTINCT keeps each tariff once even when several AgentesTarifas rows link it to the
        // same delegate.
        Cursor cursortarifa = dbalbainox.rawQuery(" SELECT DISTINCT n.Id,n.Nombre FROM AUXTarifa n INNER JOIN AgentesTarifas at ON at.IdTarifa=n.Id AND at.IdDelegado='" + prefe.getInt("id", -1) + "'", null);

        if (cursortarifa.moveToFirst()) {
            do {
                String id = cursortarifa.getString(0);
                String nombre = cursortarifa.getString(1);

                Elemento tarifa = new Elemento(id,nombre);

                arrayTarifa.add(tarifa);

            } while (cursortarifa.moveToNext());
        }
        cursortarifa.close();

        ArrayAdapter tarifaadaptador = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, arrayTarifa);
        spinnerTarifas.setAdapter(tarifaadaptador);
        spinnerTarifas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                SharedPreferences.Editor editor = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE).edit();
                editor.putString("idTarifa", arrayTarifa.get(position).getIdElemento());
                editor.apply();

                arrayAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        }

        // The manufacturer condition starts with AND and is appended after condicionCategoria.
        // When no WHERE was built, it extends the inner join's ON clause instead, which filters
        // the rows the same way.
        String condicionfabricante = "";
        if (idFabricante != -1) {
            condicionfabricante = " AND n.IdFabricante='"+idFabricante +"' ";
        }
        String condicionCategoria = "";
        // Category conditions overwrite one another in order: subfamily, then new products, then
        // discontinued. With esDescatalogado set, only the Descatalogado condition survives.
        if (idSubfamilia != -1) {
            condicionCategoria = " WHERE n.IdSubfamilia='"+idSubfamilia +"' ";

        }

        // A product counts as new only while today at 00:00:00 lies between NovedadFechaIni and
        // NovedadFechaFin, both ends included. A period ending at noon today still matches, but
        // one ending yesterday does not.
        if(esNovedad){
            Calendar calendario;
            calendario= Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String fechaString= formatter.format(calendario.getTime());

            condicionCategoria = " WHERE n.Novedad=1 AND n.NovedadFechaIni <= Datetime('"+fechaString+" 00:00:00') AND n.NovedadFechaFin >= Datetime('"+fechaString+" 00:00:00')";
        }

        if(esDescatalogado){
            condicionCategoria = " WHERE n.Descatalogado=1 ";
        }



        // Columns are read below by position. Index 6 repeats nd.Nombre as the description, and
        // index 19, the second n.Precio, is never read. Adding or reordering columns shifts every
        // getter index after the change.
        String sqlproductos = "SELECT n.IdProducto ,nd.Nombre, n.Stock, n.Codigo, n.Precio, n.Imagen, nd.Nombre, n.FechaRecepcion, n.Descatalogado, n.Novedad, n.FOS, n.DisenoEspana, n.CosteDolares, n.CambioDolar, n.PrecioCompra, n.UnidadesVentas1, n.UnidadesVentas2, n.PendienteRecibir,n.GastosImportacion, n.Precio, n.PaginaCatalogo, nd.Definicion, nd.FichaTecnica,n.UnidadesMinimas,n.EnvaseUnidades,n.FechaRoturaStock FROM Productos n INNER JOIN ProductosDescripcion nd ON nd.IdProducto=n.IdProducto AND nd.IdIdioma='"+ language +"' "+condicionCategoria+ " " + condicionfabricante+
                " ORDER BY n.Codigo ASC";
        Cursor cursorproductos = dbalbainox.rawQuery(sqlproductos, null);
        Log.e("REF SQL-->",""+sqlproductos);
        if (cursorproductos.moveToFirst()) {
            do {
                int id= cursorproductos.getInt(0);
                Producto producto=new Producto(context,id);
                producto.setNombre(cursorproductos.getString(1));
                producto.setStock(cursorproductos.getInt(2));
                producto.setCodigo(cursorproductos.getString(3));
                producto.setPrecio(cursorproductos.getFloat(4));
                producto.setImagen_nombre(cursorproductos.getString(5));
                producto.setDescripcion(cursorproductos.getString(6));
                producto.setFechaRecepcion(cursorproductos.getString(7));
                producto.setDescatalogado(cursorproductos.getInt(8));
                producto.setNovedad(cursorproductos.getInt(9));
                producto.setFOS(cursorproductos.getInt(10));
                producto.setDisenoEspana(cursorproductos.getInt(11));
                producto.setCosteDolares(cursorproductos.getFloat(12));
                producto.setCambioDolar(cursorproductos.getFloat(13));
                producto.setPrecioCompra(cursorproductos.getFloat(14));
                producto.setUnidadesVenta1(cursorproductos.getInt(15));
                producto.setUnidadesVenta2(cursorproductos.getInt(16));
                producto.setPendienteRecibir(cursorproductos.getInt(17));
                producto.setGastosImportacion(cursorproductos.getFloat(18));
                producto.setPaginaCatalogo(cursorproductos.getString(20));
                producto.setDefinicion(cursorproductos.getString(21));
                producto.setFichatecnica(cursorproductos.getString(22));
                producto.setUnidadesminimas(cursorproductos.getInt(23));
                producto.setEnvaseunidades(cursorproductos.getInt(24));
                producto.setFecharoturastock(cursorproductos.getString(25));



                datosProductos.add(producto);

            } while (cursorproductos.moveToNext());
        }
        cursorproductos.close();
        // All rows are copied into Producto objects before the database is closed, so the list
        // holds no cursor.
        dbalbainox.close();

        campoBuscar = (EditText) rootView.findViewById(R.id.autoCompleteTextView1);



        //Adaptador listado productos
        arrayAdapter = new AdaptadorProductos(getActivity());
        //Sin filtro la lista se rellena al buscar; con filtro se muestra directamente
        if(idSubfamilia==-1 && idFabricante ==-1 && !esNovedad && !esDescatalogado) {
            esBuscardor = true;

        }else{
            listaProductos.setAdapter(arrayAdapter);
        }

        // beforeTextChanged attaches the adapter on each edit, which makes the searcher list
        // appear as soon as typing starts. Its condition is true whenever either id is -1.
        campoBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(idSubfamilia==-1 || idFabricante==-1) {
                    listaProductos.setAdapter(arrayAdapter);
                }

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering starts at four characters. With one to three characters nothing is
                // filtered, and in searcher mode the list is detached. Clearing the field filters
                // with an empty string, which every code contains, so the full list is restored;
                // in searcher mode the list is then detached again.
                if (s.length() > 3) {
                    // Cargo la lista Buscador
                    arrayAdapter.getFilter().filter(s.toString());


                } else {
                    if (s.length() == 0) {
                        arrayAdapter.getFilter().filter("");
                    }
                    if(esBuscardor) {
                        //Quito la lista del buscador
                        listaProductos.setAdapter(null);
                    }

                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        listaProductos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Producto datosproductos = arrayAdapter.getItem(position);//Ojo guarda la posicion en el listado no en el get
                FichaProducto fragmentReferencia=new FichaProducto();
                fragmentReferencia.setProducto(datosproductos);
                // The product screen replaces this one in R.id.container and goes on the back
                // stack, so Back returns to this list.
                fragmentManager.beginTransaction().replace(R.id.container, fragmentReferencia).addToBackStack(null).commit();
            }
        });


        return rootView;
    }

    /**
     * Names the screen after the first filter found, in this order: subfamily, new products,
     * discontinued. A manufacturer-only list is named Buscador, like the unfiltered one.
     * nombrePantalla is assigned before super.onResume() runs.
     */
    public void onResume(){
        if(idSubfamilia!=-1){
            nombrePantalla="SubFamilia "+idSubfamilia;

        }else if(esNovedad){
            nombrePantalla="Novedades";
        }else if(esDescatalogado) {
            nombrePantalla = "Outlet";
        }else{
            nombrePantalla="Buscador";

        }
        super.onResume();
    }

    public void setIdSubfamilia(int idcategoria){
        idSubfamilia=idcategoria;
    }

    public void setEsNovedad(boolean esNovedads){
        esNovedad=esNovedads;
    }
    public void setEsDescatalogado(boolean esDescatalogados){
        esDescatalogado=esDescatalogados;
    }
    public void setIdFabricante(int idfabricante){
        idFabricante=idfabricante;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById. position is
     * rewritten on every getView.
     */
    static class ViewHolder {
        TextView nombre, precio, codigo;
        ImageView esFavorito,stockImg;
        NetworkImageView imagenProducto;
        ImageButton comprar;
        int position;
        HashMap precioMap;
        TextView textoStock,textoNovedad,textoFOS;
        ProgressBar progreso;
    }

    /**
     * ArrayAdapter over the fragment's product list. It draws each row with price, stock and
     * flags, offers a buy action per row, and supplies the code filter.
     */
    public class AdaptadorProductos extends ArrayAdapter<Producto> {
        Activity context;
        List<Producto> items,tempItems, suggestions;
        /**
         * One holder field is shared by all rows; each getView call reassigns it before use.
         */
        ViewHolder holder;

        AdaptadorProductos(Activity context) {
            super(context, R.layout.producto_elemento, datosProductos);
            this.context = context;
            items = datosProductos;
            // Snapshot of the full query result for the filter to search. Publishing results calls
            // clear(), which empties the backing list itself, so the filter cannot search that
            // list.
            tempItems = new ArrayList<>(datosProductos);
            suggestions = new ArrayList<>();
        }

        /**
         * Fills a row from getItem(position), reusing convertView and its ViewHolder when one is
         * passed in. Favourite mark, name, price, image, code, stock, FOS and novedad are set on
         * every call, so a recycled row does not keep the previous product's values for them.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            View fila = convertView;
            if (fila == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                fila = inflater.inflate(R.layout.producto_elemento, null);
                holder = new ViewHolder();

                holder.nombre = (TextView) fila.findViewById(R.id.textProducto);
                holder.precio = (TextView) fila.findViewById(R.id.textPrecio);
                holder.imagenProducto = (NetworkImageView) fila.findViewById(R.id.imagenProducto);
                holder.esFavorito = (ImageView) fila.findViewById(R.id.esfavorito);
                holder.codigo = (TextView) fila.findViewById(R.id.textCodigo);
                holder.stockImg = (ImageView) fila.findViewById(R.id.imagenDisponible);
                holder.comprar = (ImageButton) fila.findViewById(R.id.botonComprar);
                holder.textoStock=(TextView) fila.findViewById(R.id.textStock);
                holder.textoNovedad = (TextView) fila.findViewById(R.id.textNovedad);
                holder.textoFOS = (TextView) fila.findViewById(R.id.textFOS);

                holder.imagenProducto.setImageBitmap(null);
                holder.position = position;


                fila.setTag(holder);


            } else {
                holder = (ViewHolder) fila.getTag();

            }

            if (arrayAdapter.getItem(position).esFavorito()) {
                holder.esFavorito.setVisibility(View.VISIBLE);

            } else {
                holder.esFavorito.setVisibility(View.GONE);

            }


            holder.nombre.setText(arrayAdapter.getItem(position).getNombre());

            SharedPreferences prefe= getActivity().getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
            Log.i("IDCLIENTE", ""+prefe.getString("idCliente",""));
            // With a client id stored, the price for one unit is computed for that client.
            // Otherwise calculaPrecio gets -1 and the buy button is hidden, since the buy handler
            // below parses the client id.
            if(prefe.contains("idCliente") && !prefe.getString("idCliente","").isEmpty()){
                HashMap datosPrecio= Constantes.calculaPrecio(context,arrayAdapter.getItem(position).getIdProducto(),Integer.parseInt(prefe.getString("idCliente","")),1);
                // The price map holds a Double under Precio. Formatting uses the default locale,
                // so the decimal separator follows the device.
                holder.precio.setText(String.format("%.2f",(double)datosPrecio.get("Precio")) + " \u20ac");
            }else{
                HashMap datosPrecio=Constantes.calculaPrecio(context,arrayAdapter.getItem(position).getIdProducto(),-1,1);
                holder.precio.setText(String.format("%.2f",(double)datosPrecio.get("Precio")) + " \u20ac");
                holder.comprar.setVisibility(View.GONE);
            }


            // A non-empty image name loads through the shared Volley ImageLoader from the P folder
            // under Constantes.URL.
            if (!arrayAdapter.getItem(position).getImagen_nombre().isEmpty()) {
                ImageLoader mImageLoader = PedidosSingleton.getInstance(context).getImageLoader();
                holder.imagenProducto.setImageUrl(Constantes.URL + "/files/productos/productos/P/" + arrayAdapter.getItem(position).getImagen_nombre(), mImageLoader);

            } else {
                // Una fila reciclada no debe conservar la imagen del producto anterior
                holder.imagenProducto.setImageUrl(null, null);
            }

            holder.position=position;
            holder.codigo.setText(arrayAdapter.getItem(position).getCodigo());
            arrayAdapter.getItem(position).mostrarStock(context,holder.stockImg,holder.textoStock,arrayAdapter.getItem(position).getFecharoturastock());

            if(arrayAdapter.getItem(position).getFOS()==1){
                holder.textoFOS.setText(" FOS");
            }else{
                holder.textoFOS.setText("");
            }

            if(arrayAdapter.getItem(position).getNovedad()==1){
                holder.textoNovedad.setText(" "+getString(R.string.novedad));
            }else{
                holder.textoNovedad.setText("");
            }

            // A new listener is set on every bind and captures this call's position, so it acts on
            // the product the row currently shows.
            holder.comprar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // Asks for a number of units. The dialog is kept in a field so the Enter key
                    // listener below can press its OK button.
                    alert = new AlertDialog.Builder(context);
                    alert.setTitle("Cantidad");
                    final EditText input = new EditText(context);
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.requestFocus();
                    alert.setView(input);
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            AlbainoxSQLiteHelper db = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                            String cantidad=input.getText().toString();
                            // Empty input falls back to the product's minimum units.
                            if (cantidad.isEmpty()){
                                cantidad=arrayAdapter.getItem(position).getUnidadesminimas()+"";
                            }
                            // A quantity below one package becomes exactly one package: 5 units
                            // with packages of 12 become 12. The toast then reports the minimum
                            // units value.
                            if(Integer.parseInt(cantidad)<arrayAdapter.getItem(position).getEnvaseunidades()){
                                arrayAdapter.getItem(position).setCantidad(arrayAdapter.getItem(position).getEnvaseunidades());
                                Toast.makeText(context, getResources().getString(R.string.unidadesminimas)+" "+arrayAdapter.getItem(position).getUnidadesminimas(), Toast.LENGTH_LONG).show();
                            }else if(arrayAdapter.getItem(position).getEnvaseunidades()!=1){
                                 // Se redondea al alza a envases completos: (n-1)/envase+1. Por
                                 // ejemplo, 25 unidades con envases de 12 dan 3 envases, 36
                                 // unidades, y 24 unidades se quedan en 2 envases.
                                 int divisor=Math.round((Integer.parseInt(cantidad)-1)/arrayAdapter.getItem(position).getEnvaseunidades());
                                divisor=divisor+1;
                                Log.e("CANTIDAD-->",""+divisor);
                                arrayAdapter.getItem(position).setCantidad(arrayAdapter.getItem(position).getEnvaseunidades()*divisor);

                                Toast.makeText(context, getResources().getString(R.string.unidadesmultiplo)+" "+arrayAdapter.getItem(position).getEnvaseunidades(), Toast.LENGTH_LONG).show();

                            }else {
                                // With a package size of 1, the typed quantity is kept as it is.
                                arrayAdapter.getItem(position).setCantidad(Integer.parseInt(cantidad));
                            }


                            SharedPreferences prefe = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
                            // The price is recomputed for the final quantity, so
                            // quantity-dependent prices apply. This parses idCliente, which is
                            // non-empty whenever the buy button was left visible.
                            HashMap datosPrecio=Constantes.calculaPrecio(context,arrayAdapter.getItem(position).getIdProducto(),Integer.parseInt(prefe.getString("idCliente","")),arrayAdapter.getItem(position).getCantidad());
                            arrayAdapter.getItem(position).setPrecio((double)datosPrecio.get("Precio"));

                            // Descuento is a percentage. With Precio 10.0 and Descuento 15, one
                            // unit costs 10 × 0.85 = 8.5 and 24 units total 204.0. The stored unit
                            // price stays undiscounted, and the discount is stored separately.
                            if((double)datosPrecio.get("Descuento")!=0){
                                double precioDesc=(double)datosPrecio.get("Precio")*(1-(double)datosPrecio.get("Descuento")/100);
                                arrayAdapter.getItem(position).setPrecioTotal(precioDesc*arrayAdapter.getItem(position).getCantidad());
                                arrayAdapter.getItem(position).setDescuento((double)datosPrecio.get("Descuento"));

                            }else{
                                arrayAdapter.getItem(position).setPrecioTotal((double)datosPrecio.get("Precio")*arrayAdapter.getItem(position).getCantidad());

                            }

                            // The cart line is written with the quantity as a decimal string and
                            // -1 as the third argument. The cart is then read back through
                            // productosCarro into the datosProductos field; the adapter still
                            // holds the list it was built with.
                            db.insertaProducto(arrayAdapter.getItem(position).getIdProducto(),String.format("%d",arrayAdapter.getItem(position).getCantidad()) , -1, arrayAdapter.getItem(position).getPrecio(), arrayAdapter.getItem(position).getPrecioTotal(),arrayAdapter.getItem(position).getDescuento());

                            SQLiteDatabase dbAlbainox = db.getWritableDatabase();

                            datosProductos = db.productosCarro(context, dbAlbainox);
                            dbAlbainox.close();
                        }
                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    dialog = alert.create();
                    dialog.show();


                    // Set after show(), so dialog already exists. Enter on key-down presses OK,
                    // and returning true keeps the key from reaching the EditText.
                    input.setOnKeyListener(new View.OnKeyListener() {
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

                                return true;
                            }
                            return false;
                        }
                    });




                }
            });


            return (fila);
        }

        /**
         * Always returns the single nameFilter instance, so every call from the search field goes
         * through it.
         */
        @Override
        public Filter getFilter() {
            return nameFilter;
        }

        /**
         * Custom Filter implementation for custom suggestions we provide.
         */
        Filter nameFilter = new Filter() {
            // Turns a result into its product code, the same field the search matches on.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Producto) resultValue).getCodigo();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Case-insensitive substring match on the product code over tempItems: the query
                // ab12 matches AB123 and XAB12. A null constraint returns empty results with count
                // 0.
                if (constraint != null) {
                    // Cada búsqueda llena una lista nueva, que se entrega como results.values: la
                    // siguiente pasada no toca la que publishResults recorre en el hilo principal.
                    suggestions = new ArrayList<>();
                    for (Producto producto : tempItems) {
                        if (producto.getCodigo().toLowerCase().contains(constraint.toString().toLowerCase())) {
                            suggestions.add(producto);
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
                // Runs on the main thread. The adapter, and with it its backing list, is emptied
                // and refilled with the matches; zero matches leave the list empty.
                List<Producto> filterList = (ArrayList<Producto>) results.values;
                if (results != null && results.count > 0) {
                    clear();
                    for (Producto producto : filterList) {
                        add(producto);
                        notifyDataSetChanged();
                    }
                } else {
                    clear();
                    notifyDataSetChanged();
                }
            }
        };
    }
}

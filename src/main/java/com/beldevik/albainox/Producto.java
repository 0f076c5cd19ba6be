/*
 * Holds one catalogue product for the app, mostly as plain fields with getters and setters. A few
 * methods also reach the local SQLite database, the cache directory or the network. mostrarStock
 * and esFavorito find the logged-in user in the "MisDatos" preferences and query tables through
 * AlbainoxSQLiteHelper. getDescripcion fills in a missing description in the device language, and
 * setImagen loads the picture from the cache or starts CargarImagenTask to download and cache it.
 * setCantidadCarro turns a typed quantity into one that respects the minimum order and the package
 * size. esFavorito, getDescripcion and setImagen use the context stored by the constructor.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Producto {
    private int idProducto;
    private String nombre;
    private String descripcion;
    private String definicion;
    private String codigo;
    private String imagen_nombre;
    private String fechaRecepcion;
    private int stock;
    private double precio;
    private double descuento;
    private String iva;
    private int idFamilia;
    private int idSubfamilia;
    /**
     * Package-private, unlike most fields, so other classes in the package can read it directly.
     */
    int fabricante;
    /**
     * mostrarStock treats -1 as discontinued.
     */
    private int descatalogado;
    /**
     * Used for preferences, database and cache-directory access in esFavorito, getDescripcion and
     * setImagen; mostrarStock and setCantidadCarro use the context passed to them instead.
     */
    private Context context;
    private double precioTotal;
    private int cantidad;
    private int unidadesVenta1;
    private int unidadesVenta2;
    private double precioCompra;
    private double cambioDolar;
    private double costeDolares;
    private int disenoEspana;
    private double gastosImportacion;
    private int pendienteRecibir;
    private String paginaCatalogo;
    private String fecharoturastock;
    private int envaseunidades;
    private int unidadesminimas;
    private String fichatecnica;
    private int novedad;
    private String novedadFechaIni;
    private String novedadFechaFin;
    /**
     * Null until setImagen finds a cached file or CargarImagenTask delivers a download; also null
     * after a failed download.
     */
    Bitmap imagen;
    private int FOS;
    private int alertaStock;
    private int alertaOferta;
    private int alertaReposicion;
    private String textoAlerta;


    public String getFichatecnica() {
        return fichatecnica;
    }
    public void setFichatecnica(String fichatecnica) {
        this.fichatecnica = fichatecnica;
    }
    public int getUnidadesminimas() {
        return unidadesminimas;
    }
    public void setUnidadesminimas(int unidadesminimas) {
        this.unidadesminimas = unidadesminimas;
    }
    public int getEnvaseunidades() {
        return envaseunidades;
    }
    public void setEnvaseunidades(int envaseunidades) {
        this.envaseunidades = envaseunidades;
    }
    public String getFecharoturastock() {
        return fecharoturastock;
    }
    public void setFecharoturastock(String fecharoturastock) {
        this.fecharoturastock = fecharoturastock;
    }

    public String getPaginaCatalogo() {
        return paginaCatalogo;
    }
    public void setPaginaCatalogo(String paginaCatalogo) {
        this.paginaCatalogo = paginaCatalogo;
    }

    public int getPendienteRecibir() {
        return pendienteRecibir;
    }
    public double getGastosImportacion() {
        return gastosImportacion;
    }
    public void setGastosImportacion(double gastosImportacion) {
        this.gastosImportacion = gastosImportacion;
    }
    public void setPendienteRecibir(int pendienteRecibir) {
        this.pendienteRecibir = pendienteRecibir;
    }
    public double getCosteDolares() {
        return costeDolares;
    }
    public void setCosteDolares(double costeDolares) {
        this.costeDolares = costeDolares;
    }
    public double getCambioDolar() {
        return cambioDolar;
    }
    public void setCambioDolar(double cambioDolar) {
        this.cambioDolar = cambioDolar;
    }
    public double getPrecioCompra() {
        return precioCompra;
    }
    public void setPrecioCompra(double precioCompra) {
        this.precioCompra = precioCompra;
    }
    public int getUnidadesVenta1() {
        return unidadesVenta1;
    }
    public void setUnidadesVenta1(int unidadesVenta1) {
        this.unidadesVenta1 = unidadesVenta1;
    }
    public int getUnidadesVenta2() {
        return unidadesVenta2;
    }
    public void setUnidadesVenta2(int unidadesVenta2) {
        this.unidadesVenta2 = unidadesVenta2;
    }
    public int getCantidad() {
        return cantidad;
    }
    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    /**
     * Only the id and context are set here; every other field keeps its Java default until a
     * setter runs.
     */
    public Producto(Context context, int idProducto) {
        super();
        this.context = context;
        this.idProducto = idProducto;
        this.descuento = 0;
    }

    /**
     * Writes the stock status into imageView when it is not null, otherwise into textView, and
     * then always appends extra detail to textView, so textView must not be null. The user's row
     * in Clientes, or in Agentes when Tipo is 2, decides whether stock is shown at all, and
     * whether a percentage of the stock count is shown.
     */
    public void mostrarStock(Context context, ImageView imageView, TextView textView, String fechaRoturaStock)
    {
        //Obtenemos los preferencias
        SharedPreferences prefs =
                context.getSharedPreferences(
                        "MisDatos", Context.MODE_PRIVATE);

        // Cleared first because every later step appends to the current text.
        textView.setText("");

        //Abrimos la base de datos 'DBAlbainox' en modo escritura
        AlbainoxSQLiteHelper usdbh =
                new AlbainoxSQLiteHelper(context,
                        AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

        // The numeric id is turned into a string and quoted in the SQL below; -1 when no user is
        // stored.
        String idUsuario = prefs.getInt("id",-1)+"";

        SQLiteDatabase db = usdbh.getWritableDatabase();

        // These -1 defaults remain when no row matches, and then the stock is hidden.
        int mostrarStock =-1;
        int stockValoracion =-1;
        int stockValoracionValor =-1;

        Cursor cursoru;
        String cadenaconsulta;

        if(prefs.getInt("Tipo",-1)!=2)
            cadenaconsulta=" SELECT n.Stock,n.StockValoracion,n.StockValoracionValor FROM Clientes n  WHERE n.IdCliente='" + idUsuario + "'";
        else
            cadenaconsulta=" SELECT n.Stock,n.StockValoracion,n.StockValoracionValor FROM Agentes n  WHERE n.IdDelegado='" + idUsuario + "'";

        cursoru = db.rawQuery(cadenaconsulta, null);

        if (cursoru.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            do {
                // If several rows match, the values from the last row win.
                mostrarStock = cursoru.getInt(0);
                stockValoracion = cursoru.getInt(1);
                stockValoracionValor = cursoru.getInt(2);
                // Both 0 and anything below 10 (negatives included) become 100, so the shown
                // amount is then the full stock.
                if(stockValoracionValor==0)
                    stockValoracionValor=100;
                else if (stockValoracionValor<10)
                    stockValoracionValor=100;

            } while (cursoru.moveToNext());
        }

        cursoru.close();
        db.close();

        // Stock is shown only when the user's Stock column is exactly 1.
        if(mostrarStock==1)
        {
            if (imageView!=null) {
                // Three bands: none at 0 or below, "ask" up to Constantes.ROTURA_STOCK, available
                // above it.
                if (stock <= 0) {
                    imageView.setImageResource(R.drawable.nodisponible);
                } else if (stock <= Constantes.ROTURA_STOCK) {
                    imageView.setImageResource(R.drawable.preguntar);
                } else {
                    imageView.setImageResource(R.drawable.disponible);
                }
            }
            else{
                if (stock <= 0) {
                    textView.setText(context.getString(R.string.nostock));
                } else if (stock <= Constantes.ROTURA_STOCK) {
                    textView.setText(context.getString(R.string.stock_preguntar));
                } else {
                    textView.setText(context.getString(R.string.stock));
                }
            }
        }
        else
        {
            if (imageView!=null)
                imageView.setVisibility(View.GONE);
            else
                textView.setText("");
        }

        // Overrides the band just chosen, but only for a product that is in stock and whose stock
        // is being shown.
        if(descatalogado==-1 && mostrarStock==1 && stock>0)
        {
            if (imageView!=null)
                imageView.setImageResource(R.drawable.descatalogado);
            else
                textView.setText(context.getString(R.string.descatalogado));
        }

        //Ejecutivo
        if(prefs.getInt("Ejecutivo",0)!=0)
        {
            // For any nonzero Ejecutivo value this replaces all text built so far with the raw
            // count.
            textView.setText(" - "+ stock + " pz");
        }
        else if(stockValoracion==1 && stock>0)
        {
            // Integer arithmetic: with stock 37 and a value of 50, 37*50/100 = 1850/100 = 18
            // pieces, truncated.
            textView.setText((textView.getText() + " - "+ stock*stockValoracionValor/100 + " pz"));
        }
        else
        {
            textView.setText(textView.getText()+"");
        }


        // The reception date is added for products out of stock, or always when Ejecutivo is set.
        if(stock<=0 || prefs.getInt("Ejecutivo",0)!=0)
        {
            if(fechaRecepcion!=null && !fechaRecepcion.isEmpty()) {
                // The pending quantity in parentheses appears only when it is positive and
                // Ejecutivo is nonzero and not 3.
                textView.setText(textView.getText() + " - " + context.getString(R.string.fecha_recepcion) + ": " + fechaRecepcion + (pendienteRecibir > 0 && prefs.getInt("Ejecutivo", 0) != 0 && prefs.getInt("Ejecutivo", 0) != 3 ? " (" + pendienteRecibir + ")" : ""));
            }else{
                textView.setText(textView.getText() + "");
            }
        }

        // For Tipo 2 the stock-break date passed in by the caller goes on a new line, even when it
        // is null.
        if (prefs.getInt("Tipo",-1)==2) {
            //Agentes
            textView.setText(textView.getText().toString() + " \nF.Rot: " + fechaRoturaStock);
        }

    }

    /**
     * Returns true when ProductosFavoritos has at least one row for this user and product; the
     * Estado column is selected but never read, so a row counts whatever its value.
     */
    public boolean esFavorito() {
        //Obtenemos los preferencias
        SharedPreferences prefs =
                context.getSharedPreferences(
                        "MisDatos", Context.MODE_PRIVATE);

        boolean favorito = false;

        String idUsuario = prefs.getInt("id", -1)+"";

        //Abrimos la base de datos 'DBAlbainox' en modo escritura
        AlbainoxSQLiteHelper usdbh =
                new AlbainoxSQLiteHelper(this.context,
                        AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

        SQLiteDatabase db = usdbh.getWritableDatabase();

        String cadenaconsulta = " SELECT n.Estado FROM ProductosFavoritos n WHERE n.Id='"+idUsuario+"' AND n.IdProducto='"+idProducto+"'";

        Cursor cursoru = db.rawQuery(cadenaconsulta, null);

        if (cursoru.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            do {
                favorito = true;
            } while(cursoru.moveToNext());
        }

        cursoru.close();
        db.close();

        return favorito;
    }

    public double getPrecioTotal() {
        return precioTotal;
    }
    public void setPrecioTotal(double precioTotal) {
        this.precioTotal = precioTotal;
    }
    public int getIdProducto() {
        return idProducto;
    }
    public void setIdProducto(int idProducto) {
        this.idProducto = idProducto;
    }
    public Bitmap getImagen() { return imagen;}
    public int getFabricante() {
        return fabricante;
    }
    public void setFabricante(int fabricante) {
        this.fabricante = fabricante;
    }
    public int getIdFamilia() {
        return idFamilia;
    }
    public void setIdFamilia(int idFamilia) {
        this.idFamilia = idFamilia;
    }
    public int getIdSubfamilia() {
        return idSubfamilia;
    }
    public void setIdSubfamilia(int idSubfamilia) {
        this.idSubfamilia = idSubfamilia;
    }
    public String getNombre() {
        return nombre;
    }
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
    /**
     * Only a null or empty field triggers the lookup. The query is matched on the default locale's
     * three-letter ISO language code, for example "spa" for Spanish.
     */
    public String getDescripcion() {

        if(descripcion==null || descripcion.isEmpty())
        {
            //le buscamos la descripcion a este producto unicamente si la descripcion no la teniamos
            //Abrimos la base de datos 'DBAlbainox' en modo escritura
            AlbainoxSQLiteHelper usdbh =
                    new AlbainoxSQLiteHelper(context,
                            AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

            SQLiteDatabase db = usdbh.getWritableDatabase();

            String cadenaconsulta = "";

            cadenaconsulta = "SELECT nd.Descripcion FROM ProductosDescripcion nd WHERE nd.IdIdioma='" + Locale.getDefault().getISO3Language() + "' AND nd.IdProducto=?";

            // The product id is bound as a parameter, while the language code is placed directly
            // in the SQL text.
            Cursor cursoru = db.rawQuery(cadenaconsulta, new String[]{""+idProducto});

            // This local shadows the field, so the found text is returned but not stored, and each
            // call with an empty field queries again.
            String descripcion = "";
            if (cursoru.moveToFirst()) {
                //Recorremos el cursor hasta que no haya más registros
                do {
                    // With several matching rows, the last one is returned; with none, the empty
                    // string is returned.
                    descripcion = cursoru.getString(0);
                } while (cursoru.moveToNext());
            }

            cursoru.close();
            db.close();

            return descripcion;
        }

        return descripcion;
    }
    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
    public String getDefinicion() {
        return definicion;
    }
    public void setDefinicion(String definicion) {
        this.definicion = definicion;
    }
    public String getCodigo() {
        return codigo;
    }
    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }
    public String getImagen_nombre() {
        return imagen_nombre;
    }

    @Override
    public String toString() {
        // Used wherever a product is shown as a plain string, for example "A123 - Name".
        return codigo+" - "+nombre;
    }

    public void setImagen_nombre(String imagen_nombre) {
        this.imagen_nombre = imagen_nombre;
    }
    public String getFechaRecepcion() {
        return fechaRecepcion;
    }
    /**
     * Both an empty value and the text "null" in any letter case are stored as "", so
     * mostrarStock's isEmpty check skips them; the argument itself must not be null.
     */
    public void setFechaRecepcion(String fechaRecepcion) {
        if(fechaRecepcion.isEmpty() || fechaRecepcion.equalsIgnoreCase("null"))
            this.fechaRecepcion="";
        else
            this.fechaRecepcion = fechaRecepcion;
    }
    public String getIva() {
        return iva;
    }
    public void setIva(String iva) {
        this.iva = iva;
    }
    public int getStock() {
        return stock;
    }
    public void setStock(int stock) {
        this.stock = stock;
    }
    public double getPrecio() {
        return precio;
    }
    public void setPrecio(double precio) {
        this.precio = precio;
    }
    public int getDescatalogado() {
        return descatalogado;
    }
    public void setDescatalogado(int descatalogado) {
        this.descatalogado = descatalogado;
    }
    public Context getContext() {
        return context;
    }
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * imagen_nombre must not be null. When it is empty, nothing happens and any earlier bitmap
     * stays.
     */
    public void setImagen() {

        if(!imagen_nombre.isEmpty()) {

            // Cleared before loading, so a caller reading getImagen right after a download has
            // started gets null until the task finishes.
            imagen = null;

            File cacheDir = context.getCacheDir();
            // The cache file is keyed by product id rather than by the image name, so a changed
            // image name still finds the older file.
            File imageFile = new File (cacheDir, this.idProducto+".jpg");

            if(imageFile.exists())
                imagen = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
            else
                new CargarImagenTask().execute();

        }

    }


    /**
     * Descarga la imagen del producto y la guarda en la caché; el campo imagen se asigna en el hilo
     * principal, en onPostExecute.
     */
    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {

            Bitmap imagen = null;

            HttpURLConnection connection = null;
            try {
                // The download path is fixed; only the image name varies.
                URL url = new URL(Constantes.URL_BASE + "/files/data/productos/productos/G/"+imagen_nombre);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();

                // decodeStream returns null for data it cannot decode, which is handled the same
                // way as a network failure below.
                imagen = BitmapFactory.decodeStream(input);
                input.close();


            } catch (IOException e) {
                e.printStackTrace();
            }
            if (connection != null)
                connection.disconnect();

            // Guardamos la imagen en la cache solo si se ha podido descargar
            if (imagen != null) {
                File cacheDir = context.getCacheDir();
                // Same file name that setImagen checks, so the next call loads from disk instead
                // of the network.
                File imageFile = new File (cacheDir, idProducto+".jpg");

                try{
                     FileOutputStream fos = new FileOutputStream(imageFile);
                     BufferedOutputStream bos = new BufferedOutputStream(fos);
                     // Always re-encoded as JPEG at quality 100, whatever the server sent, which
                     // matches the .jpg file name.
                     imagen.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                     bos.flush();
                     bos.close();
                }
                 catch(FileNotFoundException e){
                     Log.w("TAG", "Error saving image file: " + e.getMessage());
                }
                 catch (IOException e) {
                     Log.w("TAG", "Error saving image file: " + e.getMessage());
                }
            }

            return imagen;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread and writes the outer field; views that already drew the
            // product are not refreshed by this.
            imagen = bitmap;
        }
    }

    public double getDescuento() {
        return descuento;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public int getFOS() {
        return FOS;
    }

    public void setFOS(int FOS) {
        this.FOS = FOS;
    }
    public int getDisenoEspana() {
        return disenoEspana;
    }
    public void setDisenoEspana(int disenoEspana) {
        this.disenoEspana = disenoEspana;
    }

    public int getNovedad() {
        return novedad;
    }

    public void setNovedad(int novedad) {
        this.novedad = novedad;
    }

    public String getNovedadFechaIni() {
        return novedadFechaIni;
    }

    public void setNovedadFechaIni(String novedadFechaIni) {
        this.novedadFechaIni = novedadFechaIni;
    }

    public String getNovedadFechaFin() {
        return novedadFechaFin;
    }

    public void setNovedadFechaFin(String novedadFechaFin) {
        this.novedadFechaFin = novedadFechaFin;
    }

    public int getAlertaStock() {
        return alertaStock;
    }

    public void setAlertaStock(int alertaStock) {
        this.alertaStock = alertaStock;
    }

    public int getAlertaOferta() {
        return alertaOferta;
    }

    public void setAlertaOferta(int alertaOferta) {
        this.alertaOferta = alertaOferta;
    }

    public int getAlertaReposicion() {
        return alertaReposicion;
    }

    public void setAlertaReposicion(int alertaReposicion) {
        this.alertaReposicion = alertaReposicion;
    }

    public String getTextoAlerta() {
        return textoAlerta;
    }

    public void setTextoAlerta(String textoAlerta) {
        this.textoAlerta = textoAlerta;
    }

    /**
     * sCantidad must be a decimal integer, or parseInt throws NumberFormatException. The minimum
     * is checked before the package size, so a raised minimum is not rounded to a package
     * multiple.
     */
    public void setCantidadCarro(String sCantidad,Context context) {

        int cantAux = Integer.parseInt(sCantidad);

        // A value equal to the minimum passes on to the package-size check.
        if(cantAux<getUnidadesminimas())
        {
            setCantidad(getUnidadesminimas());
            Toast.makeText(context, context.getResources().getString(R.string.unidadesminimas) + " " + getUnidadesminimas(), Toast.LENGTH_LONG).show();
        }
        else if(getEnvaseunidades()!=0 && cantAux%getEnvaseunidades()!=0)
        {
            // Rounds up to the next full package: 7 with packages of 6 gives ceil(7/6.0) = 2, then
            // 2 × 6 = 12.
            setCantidad((int)Math.ceil(Integer.parseInt(sCantidad)/(double)getEnvaseunidades())*getEnvaseunidades());
            Toast.makeText(context, context.getResources().getString(R.string.unidadesmultiplo) + " " + getEnvaseunidades(), Toast.LENGTH_LONG).show();
        }
        else
        {
            // Reached when the value meets the minimum and either no package size is set (0) or it
            // is already an exact multiple.
            setCantidad(Integer.parseInt(sCantidad));
        }

    }
}

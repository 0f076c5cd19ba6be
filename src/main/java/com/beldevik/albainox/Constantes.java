/*
 * Static helpers for the app: wiping the stored login and profile data, computing a product's
 * price, discount and VAT from the local SQLite database, listing a product's price under each
 * tariff a delegate can use, posting a JSON body over HTTP, and saving or reading private text
 * files. Each pricing method opens its own database through AlbainoxSQLiteHelper and closes it
 * before returning. The "MisDatos" preferences file is shared state: borrarDatosPersonales
 * overwrites it, and calculaPrecio reads its "idTarifa" key when no client is given.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Constantes {
    /**
     * Read once, when the class is initialised, from the "tienda.url" system property with a
     * fallback, so setting the property later has no effect on this or the URLs built from it.
     */
    public static final String URL = System.getProperty("tienda.url", "https://www.tienda.example/");
    public static final String URL_BASE = URL+"/app/";
    public static final String URL_NOTIFICACIONES=URL_BASE+"/register_android.php";

    /**
     * Also overridable, through the "tienda.ftp" system property, at class load.
     */
    public static final String FTP_SERVER = System.getProperty("tienda.ftp", "www.tienda.example");
    public static final String FTP_USER = "tienda.example.ftp";
    public static final String FTP_PWD = "FTP_PASSWORD";

    /**
     * Starting VAT percentage in calculaPrecio, kept only when no product row is found.
     */
    public static final int IVA_DEFECTO = 21;
    public static final int ROTURA_STOCK = 24;

    //Ids de los usuarios de prueba
    public static final List<Integer> USUARIOS_TEST = Arrays.asList(18, 50);

    /**
     * Seven consecutive indices, 0 through 6.
     */
    public static final int EXPORTACIONAPP_MODULO1 = 0;
    public static final int EXPORTACIONAPP_MODULO2 = 1;
    public static final int EXPORTACIONAPP_MODULO3 = 2;
    public static final int EXPORTACIONAPP_MODULO4 = 3;
    public static final int EXPORTACIONAPP_MODULO5 = 4;
    public static final int EXPORTACIONAPP_MODULO6 = 5;
    public static final int EXPORTACIONAPP_MODULO7 = 6;

    /**
     * Overwrites the stored credentials and profile fields rather than removing them, so later
     * reads get "" or -1 instead of their own defaults. The client id is cleared only when cliente
     * is true, and the stored registration id is blanked as well.
     */
    public static void borrarDatosPersonales(Context context, boolean cliente){
        SharedPreferences datosPersonales = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_datos = datosPersonales.edit();

        editor_datos.putString("contrasena", "");
        editor_datos.putInt("id", -1);
        editor_datos.putString("firma", "");
        editor_datos.putInt("Tipo", -1);
        editor_datos.putString("Nombre", "");
        editor_datos.putString("Cif", "");
        editor_datos.putString("Direccion", "");
        editor_datos.putString("Localidad", "");
        editor_datos.putString("CodigoPostal", "");
        editor_datos.putString("Provincia", "");
        editor_datos.putString("Pais", "");
        editor_datos.putString("Telefono", "");
        editor_datos.putString("Movil", "");
        editor_datos.putString("Fax", "");
        editor_datos.putInt("Ejecutivo", 0);

        if(cliente){
            editor_datos.putString("idCliente", "");
        }

        // apply() saves asynchronously, so the method returns before the values reach disk.
        editor_datos.apply();

        //Borramos el registration id
        SharedPreferences registrationPreferences = context.getSharedPreferences(InicioActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_registro = registrationPreferences.edit();
        editor_registro.putString("registration_id", "");
        String borrado = registrationPreferences.getString("registration_id", "");
        Log.v("BORRADO", borrado);
        editor_registro.apply();
    }

    /**
     * Returns a map with PrecioBase, Precio, Descuento and Iva. It reads the client's tariff and
     * discount ids, then the product's base price, minimum price and VAT. A special client price,
     * if one exists, wins outright; otherwise the tariff's quantity brackets and the discount
     * brackets apply.
     */
    public static HashMap calculaPrecio(Context context, int IdProducto, int IdCliente, int cantidad){
        HashMap <String, Double> precios=new HashMap<>();
        AlbainoxSQLiteHelper usdbh = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
        SQLiteDatabase db = usdbh.getWritableDatabase();

        Cursor c = null;
        String descuento="",precioTabla="";
        double PrecioFinal = 0, DescuentoFinal = 0;
        double Precio=0, IvaGenerico = IVA_DEFECTO;

        try {
            // -1 means no client: the tariff comes from the logged-in user's preferences and the
            // discount id stays "", so no discount bracket row is matched by id.
            if(IdCliente!=-1){
                c = db.rawQuery(" SELECT n.Nombre,n.IdTarifa, n.IdDescuento FROM Clientes n WHERE n.IdCliente='" + IdCliente+"'", null);
                // With several matching rows the last one wins; column 0 is read but not used.
                if (c.moveToFirst()) {
                    //Recorremos el cursor hasta que no haya más registros
                    do {
                        c.getString(0);
                        precioTabla = c.getString(1);
                        descuento = c.getString(2);

                    } while(c.moveToNext());
                }
                c.close();
            }else{
                SharedPreferences datos = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
                precioTabla=datos.getString("idTarifa", "");
                Log.v("TARIFA", precioTabla);
            }

            // PrecioMinimo is loaded into DescuentoFinal as a starting discount percentage, not as
            // a price.
            c = db.rawQuery(" SELECT n.Precio,n.PrecioMinimo, i.Valor FROM Productos n " +
                    "LEFT JOIN AUXIva i ON i.Id=n.Iva WHERE n.IdProducto='" + IdProducto + "'", null);
            if (c.moveToFirst()) {
                //Recorremos el cursor hasta que no haya más registros
                do {
                    Precio = c.getDouble(0);
                    //El precio mínimo se toma como descuento inicial
                    DescuentoFinal = c.getDouble(1);
                    IvaGenerico = c.getInt(2);//IVA

                } while(c.moveToNext());
            }

            //Buscamos precios particulares para un cliente y producto especificados
            c.close();
            // A row here replaces the price and zeroes the discount, so the result reports the
            // special price with Descuento 0 and skips both bracket tables.
            c = db.rawQuery("SELECT n.Precio FROM CondicionesEspeciales n WHERE n.IdProducto='"+IdProducto+"' AND IdCliente='"+IdCliente+"'", null);

            if (c.moveToFirst()) {
                //Recorremos el cursor hasta que no haya más registros
                do {
                    Precio=c.getDouble(0);
                } while(c.moveToNext());
                DescuentoFinal=0;

            }else{

                //Calculamos el precio segun tarifa y producto, entre las unidades especificadas
                c.close();
                // Picks the first bracket whose unit limit is at least cantidad: with limits 10
                // and 50 and cantidad 20, 10 < 20, 50 >= 20, so Precio2 applies. Past all five
                // limits the price becomes 0; with no tariff row the base product price stays.
                c = db.rawQuery(" SELECT pt.Unidades1, pt.Precio1, pt.Unidades2, pt.Precio2, pt.Unidades3, pt.Precio3, pt.Unidades4, pt.Precio4, pt.Unidades5, pt.Precio5 FROM TarifasProductos pt WHERE pt.IdTarifa=? AND pt.IdProducto='" + IdProducto + "'", new String[]{ String.valueOf(precioTabla) });
                if (c.moveToFirst()) {
                    do {
                        if (c.getDouble(0) >= cantidad) {
                            Precio = c.getDouble(1);
                        } else if (c.getDouble(2) >= cantidad) {
                            Precio = c.getDouble(3);
                        } else if (c.getDouble(4) >= cantidad) {
                            Precio = c.getDouble(5);
                        } else if (c.getDouble(6) >= cantidad) {
                            Precio = c.getDouble(7);
                        } else if (c.getDouble(8) >= cantidad) {
                            Precio = c.getDouble(9);
                        } else {
                            Precio = 0;
                        }
                    } while (c.moveToNext());
                }

                // Only tariffs "1" and "3" keep PrecioMinimo as the starting discount; any other
                // tariff, including "", starts from 0.
                String[] tarifasDescuento = { "1", "3" };
                if (!Arrays.asList(tarifasDescuento).contains(precioTabla)) {
                    DescuentoFinal=0;
                }

                //Obtenemos la información del descuento
                c.close();
                // Same bracket choice as the price table, but the larger discount is kept: a
                // starting 5 with bracket Dto 8 becomes 8, with Dto 3 stays 5. Past all five
                // limits the discount is left unchanged rather than zeroed.
                c = db.rawQuery(" SELECT pt.Unidades1, pt.Dto1, pt.Unidades2, pt.Dto2, pt.Unidades3, pt.Dto3, pt.Unidades4, pt.Dto4, pt.Unidades5, pt.Dto5 FROM DescuentosProductos pt " +
                        "INNER JOIN AUXDescuentos at ON pt.IdDescuento=at.Id " +
                        " WHERE pt.IdProducto='" + IdProducto + "' AND pt.IdDescuento=?", new String[]{ String.valueOf(descuento) });
                if (c.moveToFirst()) {

                    do {
                        if (c.getDouble(0) >= cantidad) {
                            if (DescuentoFinal > c.getDouble(1)) {
                            } else {
                                DescuentoFinal = c.getDouble(1);
                            }
                        } else if (c.getDouble(2) >= cantidad) {
                            if (DescuentoFinal > c.getDouble(3)) {
                            } else {
                                DescuentoFinal = c.getDouble(3);
                            }
                        } else if (c.getDouble(4) >= cantidad) {
                            if (DescuentoFinal > c.getDouble(5)) {
                            } else {
                                DescuentoFinal = c.getDouble(5);
                            }
                        } else if (c.getDouble(6) >= cantidad) {
                            if (DescuentoFinal > c.getDouble(7)) {
                            } else {
                                DescuentoFinal = c.getDouble(7);
                            }
                        } else if (c.getDouble(8) >= cantidad) {
                            if (DescuentoFinal > c.getDouble(9)) {
                            } else {
                                DescuentoFinal = c.getDouble(9);
                            }
                        }
                    } while (c.moveToNext());
                }

            }

            // Closes the last open cursor and the database before the arithmetic, which needs
            // neither.
            if (c != null) {
                c.close();
            }
            db.close();

            //Calculamos el total después de un descuento.
            if(DescuentoFinal!=0){
                PrecioFinal=(( 1- DescuentoFinal/100)*Precio);
            }else{
                DescuentoFinal=0;
                PrecioFinal=0;
            }

            // PrecioFinal is only nonzero when DescuentoFinal is nonzero, so in this branch Precio
            // is stored equal to PrecioBase and the percentage travels in Descuento: 100 with 8%
            // gives PrecioBase 100, Precio 100, Descuento 8. A zero price, a zero discount or a
            // discount that would raise the price falls to the else branch with Descuento 0.
            if(PrecioFinal!=0&&PrecioFinal < Precio){
                precios.put("PrecioBase", Precio);
                precios.put("Precio", (DescuentoFinal == 0 ? PrecioFinal : Precio));
                precios.put("Descuento", DescuentoFinal);
                precios.put("Iva", IvaGenerico);
            }else{
                precios.put("PrecioBase", Precio);
                precios.put("Precio", Precio);
                precios.put("Descuento", 0.0);
                precios.put("Iva", IvaGenerico);
            }

        }catch (Throwable e){
            if (c != null) {
                c.close();
            }
            throw e;
        }

        return precios;
    }

    /**
     * Builds one Elemento per tariff linked to idDelegado in AgentesTarifas, pairing the tariff's
     * toString() with its bracket price for cantidad. An empty list comes back when the delegate
     * has no tariffs.
     */
    public static ArrayList<Elemento> calculaPrecioTarifas(Context context, int IdProducto, int idDelegado, int cantidad){
        AlbainoxSQLiteHelper usdbh = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
        SQLiteDatabase db = usdbh.getWritableDatabase();

        Cursor c = null;

        ArrayList<Elemento> tarifas = new ArrayList<>();

        ArrayList<Elemento> tarifa_res = new ArrayList<>();
        double Precio=0;

        try {
            c = db.rawQuery(" SELECT n.Id,n.Nombre FROM AUXTarifa n " +
                    "INNER JOIN AgentesTarifas at ON at.IdTarifa=n.Id AND at.IdDelegado='"+idDelegado+"'", null);

            if (c.moveToFirst()) {
                //Recorremos el cursor hasta que no haya más registros
                do {
                    String IdTarifa=c.getString(0);
                    String NombreTarifa=c.getString(1);
                    Elemento tarifa = new Elemento(IdTarifa, NombreTarifa);

                    tarifas.add(tarifa);
                } while(c.moveToNext());
            }


            // The product price is re-read for every tariff so each starts from the base price; a
            // tariff with no TarifasProductos row therefore shows the base price, not the previous
            // tariff's result.
            for(int i=0; i<tarifas.size(); i++){
                c.close();
                c = db.rawQuery(" SELECT n.Precio,n.PrecioMinimo, i.Valor FROM Productos n " +
                        "LEFT JOIN AUXIva i ON i.Id=n.Iva WHERE n.IdProducto='" + IdProducto + "'", null);

                if (c.moveToFirst()) {
                    //Recorremos el cursor hasta que no haya más registros
                    do {
                        Precio = c.getDouble(0);
                    } while(c.moveToNext());
                }
            //Calculamos el precio segun tarifa y producto, entre las unidades especificadas
                c.close();
                // Same first-bracket-at-or-above-cantidad rule as calculaPrecio, giving 0 when
                // cantidad exceeds all five limits.
                c = db.rawQuery(" SELECT pt.Unidades1, pt.Precio1, pt.Unidades2, pt.Precio2, pt.Unidades3, pt.Precio3, pt.Unidades4, pt.Precio4, pt.Unidades5, pt.Precio5 FROM TarifasProductos pt WHERE pt.IdTarifa=? AND pt.IdProducto='" + IdProducto + "'", new String[]{ String.valueOf(tarifas.get(i).getIdElemento()) });
                if (c.moveToFirst()) {
                    do {
                        if (c.getDouble(0) >= cantidad) {
                            Precio = c.getDouble(1);
                        } else if (c.getDouble(2) >= cantidad) {
                            Precio = c.getDouble(3);
                        } else if (c.getDouble(4) >= cantidad) {
                            Precio = c.getDouble(5);
                        } else if (c.getDouble(6) >= cantidad) {
                            Precio = c.getDouble(7);
                        } else if (c.getDouble(8) >= cantidad) {
                            Precio = c.getDouble(9);
                        } else {
                            Precio = 0;
                        }
                    } while (c.moveToNext());
                }
                // String.format uses the default locale, so 12.5 may appear as "12,50" under a
                // Spanish locale.
                Elemento tarifa = new Elemento(tarifas.get(i).toString(), String.format("%.2f", Precio));
                tarifa_res.add(tarifa);
            }

        }finally {
            if (c != null) {
                c.close();
            }
        }
        db.close();

        return tarifa_res;
    }

    /**
     * Sends param as one flat JSON object in a POST body and returns the response body when the
     * status is 200, or "" otherwise. Exceptions are printed, not thrown, so an error also yields
     * "" or whatever was read before it.
     */
    public static String envioPost(HashMap<String, String> param, String path) {
        StringBuilder res = new StringBuilder();
        try {
            URL url = new URL(path);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            // Sin esto, el HttpURLConnection de Java (y no solo el de Android) no deja escribir el cuerpo
            con.setDoOutput(true);
            con.connect();

            JSONObject jsonParam = new JSONObject();
            // Each entry is removed as it is copied, so the caller's map is empty afterwards and
            // cannot be reused for a retry. Keys in a map are unique, so accumulate stores plain
            // values, never arrays.
            Iterator<Map.Entry<String, String>> iterator = param.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                jsonParam.accumulate(entry.getKey().toString(), entry.getValue());
                iterator.remove();
            }

            Writer writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
            writer.write(String.valueOf(jsonParam));
            writer.close();

            // Any other status leaves the body unread and the result empty.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //recibimos la respuesta y leemos el ok
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line;
                // readLine drops line breaks, so a multi-line reply is joined into one line with
                // no separators.
                while ((line = in.readLine()) != null) {
                    res.append(line);
                }in.close();
                Log.i("RESPUESTA", "" + res.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return res.toString();
    }

    /**
     * Writes to the app's private internal storage, replacing any existing file with that name, in
     * the platform's default charset. A write error is only logged, so the caller cannot tell it
     * failed.
     */
    public static void guardaFichero(String filename, String fileContents, Context cont) {

        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(cont.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(fileContents);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Reads a file written by guardaFichero; lines are joined without their line breaks, so text
     * with newlines does not round-trip exactly. A missing file surfaces as a
     * FileNotFoundException from openFileInput.
     */
    public static String leerFichero(String filename, Context cont) throws IOException {

        InputStream inputStream = cont.openFileInput(filename);

        if ( inputStream != null ) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }

            // Closing the underlying stream ends the read; the readers wrapping it hold no other
            // resource.
            inputStream.close();
            return stringBuilder.toString();
        }else{
            return "";
        }
    }
}

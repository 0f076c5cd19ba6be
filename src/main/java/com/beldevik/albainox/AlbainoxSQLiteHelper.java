/*
 * Keeps the app's local SQLite database: it creates the catalogue, customer, order, cart and
 * lookup tables, migrates older schemas step by step, and refills tables from JSON files in the
 * app's files directory. Each loader opens the writable database and usually empties its target
 * table. It then reads the file through getJson, parses it as a JSON array and writes the rows in
 * multi-row INSERT blocks sized by BLOQUE_INSERT, moving a ProgressDialog along and closing the
 * database at the end. The language map filled in the constructor turns server language ids into
 * the three-letter codes that the cart queries later match against the device locale. Cart methods
 * edit PedidoActual one product at a time, and the read methods join it with Productos and
 * ProductosDescripcion to build Producto objects. Special prices are kept only for customers
 * already in Clientes, so the customer load has to run before actualizaPreciosEspeciales.
 */
package com.beldevik.albainox;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearly every method opens its own connection with getWritableDatabase and closes it before
 * returning. productosCarro is the exception: it works on a database handed in by the caller and
 * leaves closing it to that caller.
 */
public class AlbainoxSQLiteHelper extends SQLiteOpenHelper{
    /**
     * This class never reads these two constants itself; the constructor takes the database name
     * and version as arguments. The highest onUpgrade step is for oldVersion below 17, so raising
     * VERSION_DB needs a matching new step there and the same change in onCreate.
     */
    static final String NOMBRE_DB = "DBAlbainox";
    static final int VERSION_DB = 17;
    /**
     * Rows per INSERT statement is BLOQUE_INSERT + 1, because each loader counts bloque down to
     * zero before it flushes. With the value 1, five rows go out as rows 0–1, rows 2–3, then row 4
     * alone, because the last row always flushes. With 1000, each statement carries up to 1001
     * rows. The choice is made once from the running SDK level.
     */
    static final int BLOQUE_INSERT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 1000 : 1;

    /**
     * Maps server language ids to the codes stored in the IdIdioma columns. The constructor fills
     * it, and the family, subfamily and product loaders read it. An id missing from the map gives
     * null, which those loaders then write as the text 'null'.
     */
    public HashMap<Integer,String> idiomas = new HashMap<Integer,String>();

    public AlbainoxSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
        //Valores de tabla idiomas del servidor para conversión realizada en varios metodos
        idiomas.put(1,"spa");
        idiomas.put(2,"eng");
        idiomas.put(3,"fra");

    }

    /**
     * These schema strings are instance fields, so they are set during construction. That is
     * before any getWritableDatabase call can make SQLiteOpenHelper run onCreate.
     */
    String sqlCreateVersionBD = " CREATE TABLE VersionBD (Version INTEGER, Modulo INTEGER, Fecha TEXT)";
    String sqlCreateFabricantes = " CREATE TABLE Fabricantes (IdFabricante INTEGER, Nombre TEXT, Prioridad INTEGER)";
    String sqlCreateFamilias = " CREATE TABLE Familias (IdFamilia INTEGER, Codigo TEXT, Orden INTEGER, Imagen TEXT)";
    String sqlCreateFamiliasDescripcion = " CREATE TABLE FamiliasDescripcion (IdIdioma TEXT, IdFamilia INTEGER, Nombre TEXT)";
    String sqlCreateSubfamilias = " CREATE TABLE Subfamilias (IdSubfamilia INTEGER, IdFamilia INTEGER, Codigo TEXT, Orden INTEGER, Imagen TEXT)";
    String sqlCreateSubfamiliasDescripcion = " CREATE TABLE SubfamiliasDescripcion (IdIdioma TEXT, IdSubfamilia INTEGER, Nombre TEXT)";
    /**
     * A fresh install gets all these columns at once. Older databases reach the same list through
     * the ALTER steps in onUpgrade, so a new column has to be added both here and as a new upgrade
     * step.
     */
    String sqlCreateProductos = " CREATE TABLE Productos (IdProducto INTEGER, IdFamilia INTEGER, IdSubfamilia INTEGER, Codigo TEXT, IdFabricante INTEGER, Imagen TEXT, Precio FLOAT, PrecioMinimo FLOAT, Iva INTEGER, Stock INTEGER, Descatalogado INTEGER,FechaRecepcion TEXT, Novedad INTEGER, FOS INTEGER, DisenoEspana INTEGER, NovedadFechaIni TEXT, NovedadFechaFin TEXT, PendienteRecibir INTEGER, CosteDolares FLOAT, CambioDolar FLOAT, GastosImportacion FLOAT, PrecioCompra FLOAT, UnidadesVentas1 FLOAT, UnidadesVentas2 FLOAT, PaginaCatalogo TEXT, UnidadesMinimas INTEGER, EnvaseUnidades INTEGER, FechaRoturaStock TEXT)";
    String sqlCreateProductosDescripcion = " CREATE TABLE ProductosDescripcion (IdIdioma TEXT, IdProducto INTEGER, Nombre TEXT, Descripcion TEXT, Definicion TEXT, FichaTecnica TEXT)";
    /**
     * The cart. insertaProducto keeps one row per product, and Orden sets the display order that
     * productosCarro sorts on in descending order, so the highest Orden comes first.
     */
    String sqlCreatePedidosTemp = " CREATE TABLE PedidoActual (IdProducto INTEGER, Cantidad INTEGER, Orden INTEGER, PrecioUnitario REAL, PrecioTotal REAL,Descuento FLOAT)";
    String sqlCreatePedidos = " CREATE TABLE Pedidos (IdPedido INTEGER, IdCliente INTEGER, Fecha TEXT, Observaciones TEXT, ObservacionesPrivado TEXT, IdPropietario INTEGER DEFAULT 0, TipoPropietario INTEGER DEFAULT -1)";
    String sqlCreatePedidosProductos = " CREATE TABLE PedidosProductos (IdPedido INTEGER, IdProducto INTEGER, Cantidad INTEGER, PrecioUnitario REAL, PrecioTotal REAL)";
    String sqlCreateVencimientos = " CREATE TABLE Vencimientos (IdCliente TEXT, CodigoCliente TEXT, NombreCliente TEXT, Estado INTEGER, Tipo TEXT, Ejercicio TEXT, SerieFacturacion TEXT, Factura TEXT, FechaFactura TEXT, NumeroOrdenEfecto TEXT, FechaVencimiento TEXT, ImporteEfecto TEXT, ImporteVencimiento TEXT)";

    /**
     * Runs only when no database file exists, and builds the schema of the current version
     * directly, so onUpgrade is not run afterwards for that install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        /*  creacion de todas las tablas necessarias para el APP  */

        db.execSQL(sqlCreateFabricantes);
        db.execSQL(sqlCreateFamilias);
        db.execSQL(sqlCreateFamiliasDescripcion);
        db.execSQL(sqlCreateSubfamilias);
        db.execSQL(sqlCreateSubfamiliasDescripcion);
        db.execSQL(sqlCreateProductos);
        db.execSQL(sqlCreateProductosDescripcion);
        db.execSQL(sqlCreatePedidosTemp);
        db.execSQL(sqlCreatePedidos);
        db.execSQL(sqlCreatePedidosProductos);
        db.execSQL(sqlCreateVersionBD);

        db.execSQL(sqlCreateVencimientos);

        // These lookup tables use a TEXT Id as the primary key, and most also declare Nombre
        // UNIQUE. Two records with the same Id, or with the same Nombre where it is unique, make
        // the whole block INSERT of the matching loader fail, and the loader's catch ends the
        // load.
        db.execSQL("CREATE TABLE AUXPaises (\n" +
                "  `Id` TEXT NOT NULL PRIMARY KEY,\n" +
                "  `Nombre` TEXT DEFAULT NULL UNIQUE\n" +
                "); ");
        db.execSQL("CREATE TABLE AUXProvincias (\n" +
                "  `Id` TEXT NOT NULL PRIMARY KEY,\n" +
                "  `Nombre` TEXT DEFAULT NULL UNIQUE,\n" +
                "  `Valor` TEXT DEFAULT NULL\n" +
                "); ");
        // Unlike the other AUX tables, Nombre carries no UNIQUE constraint here, so only a
        // repeated Id is rejected.
        db.execSQL("CREATE TABLE AUXTarifa (\n" +
                "  `Id` TEXT NOT NULL PRIMARY KEY,\n" +
                "  `Nombre` TEXT DEFAULT NULL,\n" +
                "  `Valor` TEXT DEFAULT NULL\n" +
                "); ");
        db.execSQL("CREATE TABLE AUXDescuentos (\n" +
                "  `Id` TEXT NOT NULL PRIMARY KEY,\n" +
                "  `Nombre` TEXT DEFAULT NULL UNIQUE,\n" +
                "  `Valor` TEXT DEFAULT NULL\n" +
                "); ");
        db.execSQL("CREATE TABLE FormasPago (\n" +
                "  `Id` TEXT NOT NULL PRIMARY KEY,\n" +
                "  `Nombre` TEXT DEFAULT NULL UNIQUE,\n" +
                "  `Valor` TEXT DEFAULT NULL\n" +
                "); ");
        db.execSQL("CREATE TABLE AUXIva (\n" +
                "  `Id` TEXT NOT NULL PRIMARY KEY,\n" +
                "  `Nombre` TEXT DEFAULT NULL UNIQUE,\n" +
                "  `Valor` TEXT DEFAULT NULL,\n" +
                "  `Valor2` TEXT DEFAULT NULL\n" +
                "); ");

        // Holds five quantity/price tiers plus a second set marked with an a suffix. There is no
        // key, so repeated IdTarifa/IdProducto pairs are all kept as separate rows.
        db.execSQL("CREATE TABLE TarifasProductos (\n" +
                "  `IdTarifa` TEXT NOT NULL,\n" +
                "  `IdProducto` TEXT DEFAULT NULL,\n" +
                "  `Unidades1` INTEGER DEFAULT NULL,\n" +
                "  `Precio1` FLOAT DEFAULT NULL,\n" +
                "  `Unidades2` INTEGER DEFAULT NULL,\n" +
                "  `Precio2` FLOAT DEFAULT NULL,\n" +
                "  `Unidades3` INTEGER DEFAULT NULL,\n" +
                "  `Precio3` FLOAT DEFAULT NULL,\n" +
                "  `Unidades4` INTEGER DEFAULT NULL,\n" +
                "  `Precio4` FLOAT DEFAULT NULL,\n" +
                "  `Unidades5` INTEGER DEFAULT NULL,\n" +
                "  `Precio5` FLOAT DEFAULT NULL,\n" +
                "  `Unidades1a` INTEGER DEFAULT NULL,\n" +
                "  `Precio1a` FLOAT DEFAULT NULL,\n" +
                "  `Unidades2a` INTEGER DEFAULT NULL,\n" +
                "  `Precio2a` FLOAT DEFAULT NULL,\n" +
                "  `Unidades3a` INTEGER DEFAULT NULL,\n" +
                "  `Precio3a` FLOAT DEFAULT NULL,\n" +
                "  `Unidades4a` INTEGER DEFAULT NULL,\n" +
                "  `Precio4a` FLOAT DEFAULT NULL,\n" +
                "  `Unidades5a` INTEGER DEFAULT NULL,\n" +
                "  `Precio5a` FLOAT DEFAULT NULL,\n" +
                "  `PaginaCatalogo` TEXT DEFAULT NULL\n" +
                ");  \n");

        // Like TarifasProductos, this table has no key; actualizaDescuento empties it before each
        // load.
        db.execSQL("CREATE TABLE DescuentosProductos (\n" +
                "  `IdDescuento` TEXT NOT NULL,\n" +
                "  `IdProducto` TEXT,\n" +
                "  `Nombre` TEXT DEFAULT NULL,\n" +
                "  `Unidades1` INTEGER DEFAULT NULL,\n" +
                "  `Dto1` FLOAT DEFAULT NULL,\n" +
                "  `Unidades2` INTEGER DEFAULT NULL,\n" +
                "  `Dto2` FLOAT DEFAULT NULL,\n" +
                "  `Unidades3` INTEGER DEFAULT NULL,\n" +
                "  `Dto3` FLOAT DEFAULT NULL,\n" +
                "  `Unidades4` INTEGER DEFAULT NULL,\n" +
                "  `Dto4` FLOAT DEFAULT NULL,\n" +
                "  `Unidades5` INTEGER DEFAULT NULL,\n" +
                "  `Dto5` FLOAT DEFAULT NULL\n" +
                ");  \n");

                // IdCliente is the primary key, so a customer id already present makes an INSERT
                // that repeats it fail. The shipping columns at the end match those that upgrade
                // step 17 appends.
                db.execSQL("CREATE TABLE Clientes (\n" +
                "  `IdCliente` TEXT NOT NULL PRIMARY KEY,\n" +
                "  `Codigo` TEXT,\n" +
                "  `Nombre` TEXT DEFAULT NULL,\n" +
                "  `Nombre2` TEXT DEFAULT NULL,\n" +
                "  `Cif` TEXT,\n" +
                "  `Tipo` INTEGER,\n" +
                "  `IdFormaPago` INTEGER,\n" +
                "  `IdTarifa` INTEGER,\n" +
                "  `IdDescuento` INTEGER,\n" +
                "  `RecargoEquivalencia` INTEGER,\n" +
                "  `IdIva` TEXT,\n" +
                "  `IdDelegado` TEXT,\n" +
                "  `Impagado` TEXT,\n" +
                "  `CuentaBancaria` TEXT,\n" +
                "  `Direccion` TEXT,\n" +
                "  `Localidad` TEXT,\n" +
                "  `CodigoPostal` TEXT,\n" +
                "  `Provincia` TEXT,\n" +
                "  `Pais` TEXT,\n" +
                "  `Telefono` TEXT,\n" +
                "  `Movil` TEXT,\n" +
                "  `Fax` TEXT,\n" +
                "  `Email` TEXT,\n" +
                "  `Stock` INTEGER,\n" +
                "  `StockValoracion` INTEGER,\n" +
                "  `StockValoracionValor` INTEGER,\n" +
                "  `Observaciones` TEXT,\n" +
                " `ResponsableEnvio` TEXT,\n" +
                " `CargoEnvio` TEXT,\n" +
                " `DireccionEnvio` TEXT,\n" +
                " `LocalidadEnvio` TEXT,\n" +
                " `CodigoPostalEnvio` TEXT,\n" +
                " `IdProvinciaEnvio` TEXT,\n" +
                " `IdPaisEnvio` TEXT,\n" +
                " `TelefonoEnvio` TEXT,\n" +
                " `MovilEnvio` TEXT,\n" +
                " `EmailEnvio` TEXT\n" +
                "); ");

        db.execSQL("CREATE TABLE Agentes (\n" +
                "  `IdDelegado` TEXT NOT NULL PRIMARY KEY,\n" +
                "  `Codigo` TEXT,\n" +
                "  `Nombre` TEXT DEFAULT NULL,\n" +
                "  `Nif` TEXT,\n" +
                "  `Direccion` TEXT,\n" +
                "  `Localidad` TEXT,\n" +
                "  `CodigoPostal` TEXT,\n" +
                "  `Provincia` TEXT,\n" +
                "  `Pais` TEXT,\n" +
                "  `Telefono` TEXT,\n" +
                "  `Movil` TEXT,\n" +
                "  `Fax` TEXT,\n" +
                "  `Email` TEXT,\n" +
                "  `Stock` INTEGER,\n" +
                "  `StockValoracion` INTEGER,\n" +
                "  `StockValoracionValor` INTEGER,\n" +
                "  `FacturaSerie` TEXT,\n" +
                "  `Ejecutivo` INTEGER\n" +
                "); ");

        // Only a link from agent to tariff, with no uniqueness constraint on the pair.
        db.execSQL("CREATE TABLE AgentesTarifas (\n" +
                "  `IdDelegado` TEXT,\n" +
                "  `IdTarifa` TEXT\n" +
                "); ");

        db.execSQL("CREATE TABLE CondicionesEspeciales (\n" +
                "  `IdCliente` TEXT,\n" +
                "  `IdProducto` INTEGER,\n" +
                "  `Precio` FLOAT\n" +
                "); ");

        // The alert defaults (0, 0, 0 and 24) are the same values that upgrade step 11 gives
        // existing databases.
        db.execSQL("CREATE TABLE ProductosFavoritos (\n" +
                "  `Id` TEXT,\n" +
                "  `IdProducto` INTEGER,\n" +
                "  `Estado` INTEGER,\n" +
                "  `AlertaReposicion` INTEGER DEFAULT 0,\n" +
                "  `AlertaOferta` INTEGER DEFAULT 0,\n" +
                "  `AlertaStock` INTEGER DEFAULT 0,\n" +
                "  `AlertaValorStock` INTEGER DEFAULT 24\n" +
                "); ");
    }

    /**
     * The ifs have no else, so steps run in order from oldVersion + 1 up to 17. For example, a
     * database at version 14 runs the blocks for 15, 16 and 17. Only the first two steps catch
     * SQLiteException; in any later step a failing ALTER leaves onUpgrade. Since SQLiteOpenHelper
     * runs the upgrade in a transaction and saves the new version only on success, the database
     * then stays at its old version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2){
            try
            {
                db.execSQL(" ALTER TABLE Fabricantes ADD Prioridad INTEGER");
            }
            catch(SQLiteException e)
            {
                //Mensaje de error si existe el campo creado
                Log.i("EXCEPTION","Ya existe el campo");
            }
        }

        // A database at version 1 runs the previous block first, so Prioridad already exists when
        // this block gets to it. The two Pedidos columns are added, the third ALTER throws, and
        // the catch logs it, leaving the end state correct.
        if (oldVersion < 3){
            try
            {
                db.execSQL(" ALTER TABLE Pedidos ADD IdPropietario INTEGER DEFAULT 0");
                db.execSQL(" ALTER TABLE Pedidos ADD TipoPropietario INTEGER DEFAULT -1");
                db.execSQL(" ALTER TABLE Fabricantes ADD Prioridad INTEGER");
            }
            catch(SQLiteException e)
            {
                //Mensaje de error si existe el campo creado
                Log.i("EXCEPTION","Ya existe el campo");
            }
        }

        if (oldVersion < 4){
            db.execSQL(" ALTER TABLE Pedidos ADD ObservacionesPrivado TEXT");
            db.execSQL(" ALTER TABLE Productos ADD FechaRecepcion TEXT");
        }

        if (oldVersion < 5){
            db.execSQL(" ALTER TABLE Agentes ADD StockValoracion INTEGER");
            db.execSQL(" ALTER TABLE Agentes ADD StockValoracionValor INTEGER");
            db.execSQL(" ALTER TABLE Clientes ADD Stock INTEGER");
            db.execSQL(" ALTER TABLE Clientes ADD StockValoracion INTEGER");
            db.execSQL(" ALTER TABLE Clientes ADD StockValoracionValor INTEGER");
        }

        // Creates the table with the same definition as onCreate, for databases that predate it.
        if (oldVersion < 6){
            db.execSQL("CREATE TABLE CondicionesEspeciales (\n" +
                    "  `IdCliente` TEXT,\n" +
                    "  `IdProducto` INTEGER,\n" +
                    "  `Precio` FLOAT\n" +
                    "); ");
        }

        // Created here with three columns only. Step 11 then adds the four alert columns, so a
        // database from version 6 or below ends with the same columns that onCreate gives.
        if (oldVersion < 7){
            db.execSQL("CREATE TABLE ProductosFavoritos (\n" +
                    "  `Id` TEXT,\n" +
                    "  `IdProducto` INTEGER,\n" +
                    "  `Estado` INTEGER\n" +
                    "); ");
        }

        if (oldVersion < 8){
            db.execSQL("ALTER TABLE PedidoActual ADD Descuento FLOAT");
        }

        if (oldVersion < 9){
            db.execSQL("ALTER TABLE Productos ADD Novedad INTEGER");
            db.execSQL("ALTER TABLE Productos ADD NovedadFechaIni TEXT");
            db.execSQL("ALTER TABLE Productos ADD NovedadFechaFin TEXT");
        }

        if(oldVersion < 10){
            db.execSQL("ALTER TABLE Productos ADD AlertaReposicion INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Productos ADD AlertaOferta INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Productos ADD AlertaStock INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE Productos ADD AlertaValorStock INTEGER DEFAULT 24");
            db.execSQL("ALTER TABLE Productos ADD FOS INTEGER DEFAULT 0");
        }

        if(oldVersion < 11){
            db.execSQL("ALTER TABLE ProductosFavoritos ADD AlertaReposicion INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE ProductosFavoritos ADD AlertaOferta INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE ProductosFavoritos ADD AlertaStock INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE ProductosFavoritos ADD AlertaValorStock INTEGER DEFAULT 24");
        }

        if(oldVersion < 12){
            db.execSQL("ALTER TABLE Productos ADD DisenoEspana INTEGER DEFAULT 0");
        }

        if(oldVersion < 13){
            db.execSQL("ALTER TABLE Productos ADD PendienteRecibir INTEGER DEFAULT NULL");
            db.execSQL("ALTER TABLE Productos ADD CosteDolares FLOAT DEFAULT NULL");
            db.execSQL("ALTER TABLE Productos ADD CambioDolar FLOAT DEFAULT NULL");
            db.execSQL("ALTER TABLE Productos ADD PrecioCompra FLOAT DEFAULT NULL");
            db.execSQL("ALTER TABLE Productos ADD UnidadesVentas1 INTEGER DEFAULT NULL");
            db.execSQL("ALTER TABLE Productos ADD UnidadesVentas2 INTEGER DEFAULT NULL");
        }

        if(oldVersion < 14){
            db.execSQL("ALTER TABLE Productos ADD GastosImportacion FLOAT DEFAULT NULL");
        }

        if(oldVersion < 15){
            db.execSQL("ALTER TABLE Productos ADD PaginaCatalogo TEXT DEFAULT NULL");
        }

        if(oldVersion < 16){
            db.execSQL("ALTER TABLE ProductosDescripcion ADD FichaTecnica TEXT");
        }

        // ALTER TABLE appends columns at the end. In onCreate these shipping fields also come last
        // in Clientes, so upgraded and new tables end up with the same column order.
        if(oldVersion < 17){
            Log.e("UPDATE CLIENTES","VERSION 17");
            db.execSQL("ALTER TABLE Clientes ADD ResponsableEnvio TEXT");
            db.execSQL("ALTER TABLE Clientes ADD CargoEnvio TEXT");
            db.execSQL("ALTER TABLE Clientes ADD DireccionEnvio TEXT");
            db.execSQL("ALTER TABLE Clientes ADD LocalidadEnvio TEXT");
            db.execSQL("ALTER TABLE Clientes ADD CodigoPostalEnvio TEXT");
            db.execSQL("ALTER TABLE Clientes ADD IdProvinciaEnvio TEXT");
            db.execSQL("ALTER TABLE Clientes ADD IdPaisEnvio TEXT");
            db.execSQL("ALTER TABLE Clientes ADD TelefonoEnvio TEXT");
            db.execSQL("ALTER TABLE Clientes ADD MovilEnvio TEXT");
            db.execSQL("ALTER TABLE Clientes ADD EmailEnvio TEXT");


            db.execSQL("ALTER TABLE Productos ADD UnidadesMinimas INTEGER");
            db.execSQL("ALTER TABLE Productos ADD EnvaseUnidades INTEGER");
            db.execSQL("ALTER TABLE Productos ADD FechaRoturaStock TEXT");
        }

    }

    /**
     * Reads the whole file from the app's files directory as UTF-8, sizing the buffer from
     * available() and filling it with a single read. On any exception it prints the trace and
     * returns "". Callers then fail in new JSONArray("") and end up in their own catch.
     */
    private String getJson(Context actContext, String fileName){
        String json = "";
        try{
            File f = new File(actContext.getFilesDir(),fileName);
            InputStream is = new FileInputStream(f);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Replaces the VAT lookup table with the contents of the JSON file. Every record must have Id,
     * Nombre, Valor and Valor2; a missing key throws and ends the load.
     */
    public void actualizaIvas(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        // The delete runs before the file is read and outside the try. If the file is missing or
        // not a JSON array, the table stays empty, and an empty array also leaves it empty.
        bd.execSQL("DELETE FROM AUXIva");

        try{
            String json = getJson(actContext, fileName);
            JSONArray jsonIvas = new JSONArray(json);

            String data = "";
            int bloque = BLOQUE_INSERT;
            for(int i=0;i<jsonIvas.length();i++){

                JSONObject jasonIva = jsonIvas.getJSONObject(i);

                // Integer percentage of records done before this one. With 4 records it shows 0,
                // 25, 50 and 75, so the loop itself never sets 100.
                progress.setProgress(i * 100 / jsonIvas.length());

                String id = jasonIva.getString("Id");
                String nombre = jasonIva.getString("Nombre");
                String valor = jasonIva.getString("Valor");
                String valor2 = jasonIva.getString("Valor2");

                // sqlEscapeString wraps each value in single quotes and doubles any quote inside
                // it, so O'Neil becomes 'O''Neil'. That keeps the concatenated VALUES list valid
                // SQL.
                data += "("+DatabaseUtils.sqlEscapeString(id)+","+DatabaseUtils.sqlEscapeString(nombre)+","+DatabaseUtils.sqlEscapeString(valor)+","+DatabaseUtils.sqlEscapeString(valor2)+"),";

                // The row is held back while block slots remain and it is not the last record.
                // Otherwise the block is flushed, so a partial final block is still written.
                if(bloque > 0 && i + 1 != jsonIvas.length()){
                    bloque--;
                }else{
                    // Every tuple is appended with a trailing comma, so the last one is dropped
                    // before the VALUES list goes into the statement.
                    data = data.substring(0,data.length() - 1);

                    bd.execSQL("INSERT INTO AUXIva (Id,Nombre,Valor,Valor2) VALUES "+data);

                    bloque = BLOQUE_INSERT;
                    data = "";
                }
            }
        }catch(Exception e){
            // An error stops the loop. Blocks already executed stay in AUXIva, and the rows still
            // waiting in data are dropped, since no transaction wraps the load.
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Same delete-then-block-insert pattern as actualizaIvas, for payment methods with Id, Nombre
     * and Valor. Nombre is UNIQUE in FormasPago, so two records with the same name make the block
     * fail.
     */
    public void actualizaFormasPago(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        bd.execSQL("DELETE FROM FormasPago");

        try{
            String json = getJson(actContext, fileName);
            JSONArray jsonFormasPago = new JSONArray(json);

            String data = "";
            int bloque = BLOQUE_INSERT;
            for(int i=0;i<jsonFormasPago.length();i++){

                JSONObject jsonFormaPago = jsonFormasPago.getJSONObject(i);

                progress.setProgress(i * 100 / jsonFormasPago.length());

                String id = jsonFormaPago.getString("Id");
                String nombre = jsonFormaPago.getString("Nombre");
                String valor = jsonFormaPago.getString("Valor");

                data += "("+DatabaseUtils.sqlEscapeString(id)+","+DatabaseUtils.sqlEscapeString(nombre)+","+DatabaseUtils.sqlEscapeString(valor)+"),";

                if(bloque > 0 && i + 1 != jsonFormasPago.length()){
                    bloque--;
                }else{
                    data = data.substring(0,data.length() - 1);

                    bd.execSQL("INSERT INTO FormasPago (Id,Nombre,Valor) VALUES "+data);

                    bloque = BLOQUE_INSERT;
                    data = "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Same pattern for the tariff list, filling AUXTarifa with Id, Nombre and Valor. Only a
     * repeated Id is rejected there.
     */
    public void actualizaAUXTarifa(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        bd.execSQL("DELETE FROM AUXTarifa");

        try{
            String json = getJson(actContext, fileName);
            JSONArray jsonTarifas = new JSONArray(json);

            String data = "";
            int bloque = BLOQUE_INSERT;
            for(int i=0;i<jsonTarifas.length();i++){

                JSONObject jsonTarifa = jsonTarifas.getJSONObject(i);

                progress.setProgress(i * 100 / jsonTarifas.length());

                String id = jsonTarifa.getString("Id");
                String nombre = jsonTarifa.getString("Nombre");
                String valor = jsonTarifa.getString("Valor");

                data += "("+DatabaseUtils.sqlEscapeString(id)+","+DatabaseUtils.sqlEscapeString(nombre)+","+DatabaseUtils.sqlEscapeString(valor)+"),";

                if(bloque > 0 && i + 1 != jsonTarifas.length()){
                    bloque--;
                }else{
                    data = data.substring(0,data.length() - 1);

                    bd.execSQL("INSERT INTO AUXTarifa (Id,Nombre,Valor) VALUES "+data);

                    bloque = BLOQUE_INSERT;
                    data = "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Same pattern for the discount list in AUXDescuentos, where both Id and Nombre must be unique
     * within the loaded data.
     */
    public void actualizaAUXDescuento(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        bd.execSQL("DELETE FROM AUXDescuentos");

        try{
            String json = getJson(actContext, fileName);
            JSONArray jsonDescuentos = new JSONArray(json);

            String data = "";
            int bloque = BLOQUE_INSERT;
            for(int i=0;i<jsonDescuentos.length();i++){

                JSONObject jsonDescuento = jsonDescuentos.getJSONObject(i);

                progress.setProgress(i * 100 / jsonDescuentos.length());

                String id = jsonDescuento.getString("Id");
                String nombre = jsonDescuento.getString("Nombre");
                String valor = jsonDescuento.getString("Valor");

                data += "("+DatabaseUtils.sqlEscapeString(id)+","+DatabaseUtils.sqlEscapeString(nombre)+","+DatabaseUtils.sqlEscapeString(valor)+"),";

                if(bloque > 0 && i + 1 != jsonDescuentos.length()){
                    bloque--;
                }else{
                    data = data.substring(0,data.length() - 1);

                    bd.execSQL("INSERT INTO AUXDescuentos (Id,Nombre,Valor) VALUES "+data);

                    bloque = BLOQUE_INSERT;
                    data = "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Same pattern for countries. Only Id and Nombre are read, so a record does not need a Valor
     * key.
     */
    public void actualizaPaises(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        bd.execSQL("DELETE FROM AUXPaises");

        try{
            String json = getJson(actContext, fileName);
            JSONArray jsonPaises = new JSONArray(json);

            String data = "";
            int bloque = BLOQUE_INSERT;
            for(int i=0;i<jsonPaises.length();i++){

                JSONObject jsonPais = jsonPaises.getJSONObject(i);

                progress.setProgress(i * 100 / jsonPaises.length());

                String id = jsonPais.getString("Id");
                String nombre = jsonPais.getString("Nombre");

                data += "("+DatabaseUtils.sqlEscapeString(id)+","+DatabaseUtils.sqlEscapeString(nombre)+"),";

                if(bloque > 0 && i + 1 != jsonPaises.length()){
                    bloque--;
                }else{
                    data = data.substring(0,data.length() - 1);

                    bd.execSQL("INSERT INTO AUXPaises (Id,Nombre) VALUES "+data);

                    bloque = BLOQUE_INSERT;
                    data = "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Same pattern for provinces, with Id, Nombre and Valor all required in each record.
     */
    public void actualizaProvincias(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        bd.execSQL("DELETE FROM AUXProvincias");

        try{
            String json = getJson(actContext, fileName);
            JSONArray jsonProvincias = new JSONArray(json);

            String data = "";
            int bloque = BLOQUE_INSERT;
            for(int i=0;i<jsonProvincias.length();i++){

                JSONObject jsonProvincia = jsonProvincias.getJSONObject(i);

                progress.setProgress(i * 100 / jsonProvincias.length());

                String id = jsonProvincia.getString("Id");
                String nombre = jsonProvincia.getString("Nombre");
                String valor = jsonProvincia.getString("Valor");

                data += "("+DatabaseUtils.sqlEscapeString(id)+","+DatabaseUtils.sqlEscapeString(nombre)+","+DatabaseUtils.sqlEscapeString(valor)+"),";

                if(bloque > 0 && i + 1 != jsonProvincias.length()){
                    bloque--;
                }else{
                    data = data.substring(0,data.length() - 1);

                    bd.execSQL("INSERT INTO AUXProvincias (Id,Nombre,Valor) VALUES "+data);

                    bloque = BLOQUE_INSERT;
                    data = "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Same pattern for manufacturers. Fabricantes has no key, so this method's delete is what
     * stops rows from being duplicated across loads.
     */
    public void actualizaFabricantes(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        bd.execSQL("DELETE FROM Fabricantes");

        try {
            String json = getJson(actContext, fileName);
            JSONArray jsonFabricantes = new JSONArray(json);

            String data = "";
            int bloque = BLOQUE_INSERT;
            for (int i = 0; i < jsonFabricantes.length(); i++) {

                JSONObject jsonFabricante = jsonFabricantes.getJSONObject(i);

                progress.setProgress(i * 100 / jsonFabricantes.length());

                String fabricanteId = jsonFabricante.getString("IdFabricante");
                String nombre = jsonFabricante.getString("Nombre");
                // Prioridad is read with getInt, so a non-numeric value throws and ends the load.
                // The number is then written inside quotes, and the column's INTEGER affinity
                // turns '5' back into 5.
                int prioridad = jsonFabricante.getInt("Prioridad");

                data += "(" + DatabaseUtils.sqlEscapeString(fabricanteId) + "," + DatabaseUtils.sqlEscapeString(nombre) + ",'" + prioridad + "'),";

                if(bloque > 0 && i + 1 != jsonFabricantes.length()){
                    bloque--;
                }else{
                    data = data.substring(0,data.length() - 1);

                    bd.execSQL("INSERT INTO Fabricantes (IdFabricante,Nombre,Prioridad) VALUES "+ data);

                    bloque = BLOQUE_INSERT;
                    data = "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Loads customers and their outstanding payments (Efectos) into Clientes and Vencimientos in
     * the same blocks. No DELETE runs first, so whatever the two tables already hold is kept.
     */
    public void actualizaClientes(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        try {
            String json = getJson(actContext, fileName);
            JSONArray jsonClientes = new JSONArray(json);

            // The stored user type and id decide which customers this device keeps: all of them,
            // or only the logged-in customer.
            SharedPreferences preferencias = actContext.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

            String data = "";
            String dataEfectos = "";
            int bloque = BLOQUE_INSERT;
            for (int cont = 0; cont < jsonClientes.length(); cont++) {

                JSONObject jsonCliente = jsonClientes.getJSONObject(cont);

                progress.setProgress(cont * 100 / jsonClientes.length());

                String clienteId = jsonCliente.getString("IdCliente");
                String codigo = jsonCliente.getString("Codigo");
                String nombre = jsonCliente.getString("Nombre");
                String nombre2 = jsonCliente.getString("Nombre2");
                String cif = jsonCliente.getString("Cif");
                String tipo = jsonCliente.getString("Tipo");
                String formaPago = jsonCliente.getString("IdFormaPago");
                String tarifa = jsonCliente.getString("IdTarifa");
                String descuento = jsonCliente.getString("IdDescuento");
                String recargoEquivalencia = jsonCliente.getString("RecargoEquivalencia");
                String iva = jsonCliente.getString("IdIva");
                String delegado = jsonCliente.getString("IdDelegado");
                String impagado = jsonCliente.getString("Impagado") == "null" ? "" : jsonCliente.getString("Impagado");
                String cuenta_bancaria = jsonCliente.getString("CuentaBancaria");
                String direccion = jsonCliente.getString("Direccion");
                String localidad = jsonCliente.getString("Localidad");
                String codigo_postal = jsonCliente.getString("CodigoPostal");
                String provincia = jsonCliente.getString("IdProvincia");
                String pais = jsonCliente.getString("IdPais");
                String telefono = jsonCliente.getString("Telefono");
                String movil = jsonCliente.getString("Movil");
                String fax = jsonCliente.getString("Fax");
                String email = jsonCliente.getString("Email");
                String stock = jsonCliente.getString("Stock");
                String stockValoracion = jsonCliente.getString("StockValoracion");
                String stockValoracionValor = jsonCliente.getString("StockValoracionValor");
                String Observaciones = jsonCliente.getString("Observaciones");

                String responsableEnvio = jsonCliente.getString("ResponsableEnvio");
                String cargoEnvio = jsonCliente.getString("CargoEnvio");
                String direccionEnvio = jsonCliente.getString("DireccionEnvio");
                String localidadEnvio = jsonCliente.getString("LocalidadEnvio");
                String codigoPostalEnvio = jsonCliente.getString("CodigoPostalEnvio");
                String provinciaEnvio = jsonCliente.getString("IdProvinciaEnvio");
                String paisEnvio = jsonCliente.getString("IdPaisEnvio");
                String telefonoEnvio = jsonCliente.getString("TelefonoEnvio");
                String movilEnvio = jsonCliente.getString("MovilEnvio");
                String emailEnvio = jsonCliente.getString("EmailEnvio");

                //Ejecutivo
                boolean pertenece = false;
                // A stored Tipo of 2 keeps every customer in the file.
                if(preferencias.getInt("Tipo",-1) == 2){
                    pertenece = true;
                }

                //Cliente
                if(!pertenece && Integer.parseInt(jsonCliente.getString("IdCliente")) == preferencias.getInt("id",-1)){
                    pertenece = true;
                }


                if(pertenece){
                    data += "(" + DatabaseUtils.sqlEscapeString(clienteId) + "," + DatabaseUtils.sqlEscapeString(codigo) + "," + DatabaseUtils.sqlEscapeString(nombre) + "," + DatabaseUtils.sqlEscapeString(nombre2) + "," + DatabaseUtils.sqlEscapeString(cif) + "," + DatabaseUtils.sqlEscapeString(tipo) + "," + DatabaseUtils.sqlEscapeString(formaPago) + "," + DatabaseUtils.sqlEscapeString(tarifa) + "," + DatabaseUtils.sqlEscapeString(descuento) + "," + DatabaseUtils.sqlEscapeString(recargoEquivalencia) + "," + DatabaseUtils.sqlEscapeString(iva) + "," + DatabaseUtils.sqlEscapeString(delegado) + "," + DatabaseUtils.sqlEscapeString(impagado) + "," + DatabaseUtils.sqlEscapeString(cuenta_bancaria) + "," + DatabaseUtils.sqlEscapeString(direccion) + "," + DatabaseUtils.sqlEscapeString(localidad) + "," + DatabaseUtils.sqlEscapeString(codigo_postal) + "," + DatabaseUtils.sqlEscapeString(provincia) + "," + DatabaseUtils.sqlEscapeString(pais) + "," + DatabaseUtils.sqlEscapeString(telefono) + "," + DatabaseUtils.sqlEscapeString(movil) + "," + DatabaseUtils.sqlEscapeString(fax) + "," + DatabaseUtils.sqlEscapeString(email) + "," + DatabaseUtils.sqlEscapeString(stock) + "," + DatabaseUtils.sqlEscapeString(stockValoracion) + "," + DatabaseUtils.sqlEscapeString(stockValoracionValor) + "," + DatabaseUtils.sqlEscapeString(Observaciones) + "," + DatabaseUtils.sqlEscapeString(responsableEnvio) + "," + DatabaseUtils.sqlEscapeString(cargoEnvio) + "," + DatabaseUtils.sqlEscapeString(direccionEnvio) + "," + DatabaseUtils.sqlEscapeString(localidadEnvio) + "," + DatabaseUtils.sqlEscapeString(codigoPostalEnvio) + "," + DatabaseUtils.sqlEscapeString(provinciaEnvio) + "," + DatabaseUtils.sqlEscapeString(paisEnvio) + "," + DatabaseUtils.sqlEscapeString(telefonoEnvio) + "," + DatabaseUtils.sqlEscapeString(movilEnvio) + "," + DatabaseUtils.sqlEscapeString(emailEnvio) + "),";

                    // getString gives the text of the value, so Efectos can be a nested array or a
                    // string holding one; either way it is parsed here as an array. Each payment
                    // row repeats the parent IdCliente as its first value.
                    JSONArray vencimientos = new JSONArray(jsonCliente.getString("Efectos"));
                    for (int j = 0; j < vencimientos.length(); j++){
                        JSONObject vencimiento = vencimientos.getJSONObject(j);
                        String codigoCliente = vencimiento.getString("CodigoCliente");
                        String nombreCliente = vencimiento.getString("NombreCliente");
                        String ejercicio = vencimiento.getString("Ejercicio");
                        String estadoVto = vencimiento.getString("Estado");
                        String tipoVto = vencimiento.getString("Tipo");
                        String serieFacturacion = vencimiento.getString("SerieFacturacion");
                        String factura = vencimiento.getString("Factura");
                        String fechafactura = vencimiento.getString("FechaFactura");
                        String numeroOrdenEfecto = vencimiento.getString("NumeroOrdenEfecto");
                        String fechaVencimiento = vencimiento.getString("FechaVencimiento");
                        String importeEfecto = vencimiento.getString("ImporteEfecto");
                        String importeVencimiento = vencimiento.getString("ImporteVencimiento");

                        dataEfectos += "("+DatabaseUtils.sqlEscapeString(jsonCliente.getString("IdCliente"))+","+DatabaseUtils.sqlEscapeString(codigoCliente)+","+DatabaseUtils.sqlEscapeString(nombreCliente)+","+DatabaseUtils.sqlEscapeString(ejercicio)+","+DatabaseUtils.sqlEscapeString(estadoVto)+","+DatabaseUtils.sqlEscapeString(tipoVto)+","+DatabaseUtils.sqlEscapeString(serieFacturacion)+","+DatabaseUtils.sqlEscapeString(factura)+","+DatabaseUtils.sqlEscapeString(fechafactura)+","+DatabaseUtils.sqlEscapeString(numeroOrdenEfecto)+","+DatabaseUtils.sqlEscapeString(fechaVencimiento)+","+DatabaseUtils.sqlEscapeString(importeEfecto)+","+DatabaseUtils.sqlEscapeString(importeVencimiento)+"),";
                    }
                }

                // The block counter advances for every record, kept or not. A flush can therefore
                // find data or dataEfectos empty, which is why each INSERT is guarded below.
                if(bloque > 0 && cont + 1 != jsonClientes.length()){
                    bloque--;
                }else{
                    // Skipping the statement when nothing was kept avoids executing "VALUES" with
                    // no tuples, which is a syntax error.
                    if(!data.isEmpty()) {
                        data = data.substring(0,data.length() - 1);
                        bd.execSQL("INSERT INTO Clientes (\n" +
                                "  `IdCliente`,\n" +
                                "  `Codigo`,\n" +
                                "  `Nombre` ,\n" +
                                "  `Nombre2` ,\n" +
                                "  `Cif`,\n" +
                                "  `Tipo` ,\n" +
                                "  `IdFormaPago` ,\n" +
                                "  `IdTarifa` ,\n" +
                                "  `IdDescuento` ,\n" +
                                "  `RecargoEquivalencia` ,\n" +
                                "  `IdIva` ,\n" +
                                "  `IdDelegado` ,\n" +
                                "  `Impagado` ,\n" +
                                "  `CuentaBancaria` ,\n" +
                                "  `Direccion` ,\n" +
                                "  `Localidad` ,\n" +
                                "  `CodigoPostal` ,\n" +
                                "  `Provincia` ,\n" +
                                "  `Pais` ,\n" +
                                "  `Telefono` ,\n" +
                                "  `Movil` ,\n" +
                                "  `Fax` ,\n" +
                                "  `Email` ,\n" +
                                "  `Stock` ,\n" +
                                "  `StockValoracion` ,\n" +
                                "  `StockValoracionValor` ,\n" +
                                "  `Observaciones`, \n" +
                                "  `ResponsableEnvio`, \n" +
                                "  `CargoEnvio`, \n" +
                                "  `DireccionEnvio`, \n" +
                                "  `LocalidadEnvio`, \n" +
                                "  `CodigoPostalEnvio`, \n" +
                                "  `IdProvinciaEnvio`, \n" +
                                "  `IdPaisEnvio`, \n" +
                                "  `TelefonoEnvio`, \n" +
                                "  `MovilEnvio`, \n" +
                                "  `EmailEnvio` \n" +
                                ") VALUES " + data);
                    }
                    // Payments are flushed with the customers of the same block, so a customer and
                    // its Vencimientos rows are written by the same pass.
                    if(!dataEfectos.isEmpty()) {
                        dataEfectos = dataEfectos.substring(0, dataEfectos.length() - 1);
                        bd.execSQL("INSERT INTO Vencimientos (\n" +
                                "  `IdCliente`,\n" +
                                "  `CodigoCliente`,\n" +
                                "  `NombreCliente` ,\n" +
                                "  `Ejercicio` ,\n" +
                                "  `Estado`,\n" +
                                "  `Tipo` ,\n" +
                                "  `SerieFacturacion` ,\n" +
                                "  `Factura` ,\n" +
                                "  `FechaFactura` ,\n" +
                                "  `NumeroOrdenEfecto` ,\n" +
                                "  `FechaVencimiento` ,\n" +
                                "  `ImporteEfecto` ,\n" +
                                "  `ImporteVencimiento` \n" +
                                ") VALUES " + dataEfectos);
                    }

                    bloque = BLOQUE_INSERT;
                    data = "";
                    dataEfectos = "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Reloads agents and their tariff links. Favourite products are also cleared here, so they are
     * empty after every agent load.
     */
    public void actualizaAgentes(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        bd.execSQL("DELETE FROM Agentes");
        bd.execSQL("DELETE FROM ProductosFavoritos");

        bd.execSQL("DELETE FROM AgentesTarifas");

        try {
            String json = getJson(actContext, fileName);
            JSONArray jsonAgentes = new JSONArray(json);

            for (int i = 0; i < jsonAgentes.length(); i++) {

                JSONObject jsonAgente = jsonAgentes.getJSONObject(i);

                progress.setProgress(i * 100 / jsonAgentes.length());

                // Unlike the other loaders, agents are written one row at a time through
                // ContentValues rather than in blocks.
                ContentValues values = new ContentValues();

                values.put("IdDelegado", jsonAgente.getString("IdDelegado"));
                values.put("Codigo", jsonAgente.getString("Codigo"));
                values.put("Nombre", jsonAgente.getString("Nombre"));
                values.put("Nif", jsonAgente.getString("Nif"));
                values.put("Direccion", jsonAgente.getString("Direccion"));
                values.put("Localidad", jsonAgente.getString("Localidad"));
                values.put("CodigoPostal", jsonAgente.getString("CodigoPostal"));
                values.put("Provincia", jsonAgente.getString("IdProvincia"));
                values.put("Pais", jsonAgente.getString("IdPais"));
                values.put("Telefono", jsonAgente.getString("Telefono"));
                values.put("Movil", jsonAgente.getString("Movil"));
                values.put("Fax", jsonAgente.getString("Fax"));
                values.put("Email", jsonAgente.getString("Email"));
                values.put("Stock", jsonAgente.getString("Stock"));
                // The two stock valuation fields must be integers, or getInt throws and ends the
                // load; the other fields are taken as text.
                values.put("StockValoracion", jsonAgente.getInt("StockValoracion"));
                values.put("StockValoracionValor", jsonAgente.getInt("StockValoracionValor"));
                values.put("FacturaSerie", jsonAgente.getString("FacturaSerie"));
                values.put("Ejecutivo", jsonAgente.getString("Ejecutivo"));

                // insert reports failure by returning -1 rather than throwing. A repeated
                // IdDelegado (the primary key) therefore skips that agent's row, but its tariffs
                // below are still inserted.
                bd.insert("Agentes", null, values);

                JSONArray jsonTarifas = jsonAgente.getJSONArray("Tarifas");
                for (int j = 0; j < jsonTarifas.length(); j++){
                    JSONObject tarifa = jsonTarifas.getJSONObject(j);
                    String tarifaId = tarifa.getString("IdTarifa");
                    // AgentesTarifas has no key or unique constraint, so OR REPLACE never finds a
                    // conflict and each pair becomes a new row. The Tarifas array is required on
                    // every agent; without it getJSONArray throws.
                    bd.execSQL("INSERT OR REPLACE INTO AgentesTarifas (IdDelegado,IdTarifa) VALUES (?,?)", new Object[]{jsonAgente.getString("IdDelegado"), tarifaId});
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Reloads families and their per-language names, building two VALUES lists in step and
     * flushing them at the same block boundary.
     */
    public void actualizaFamilias(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        bd.execSQL("DELETE FROM Familias");

        bd.execSQL("DELETE FROM FamiliasDescripcion");

        try{
            String json = getJson(actContext, fileName);
            JSONArray jsonFamilias = new JSONArray(json);

            String data = "";
            String dataDescripcion = "";
            int bloque = BLOQUE_INSERT;

            for(int i=0;i<jsonFamilias.length();i++){

                JSONObject jsonFamilia = jsonFamilias.getJSONObject(i);


                progress.setProgress(i * 100 / jsonFamilias.length());
                String familiaId = jsonFamilia.getString("IdFamilia");
                String orden = jsonFamilia.getString("Orden");
                String imagen = jsonFamilia.getString("Imagen");

                // Only IdFamilia, Orden and Imagen are written, so the Codigo column of Familias
                // stays NULL after this load.
                data += "("+DatabaseUtils.sqlEscapeString(familiaId)+","+DatabaseUtils.sqlEscapeString(orden)+","+DatabaseUtils.sqlEscapeString(imagen)+"),";

                // Every family must carry a Descripcion array; a missing one throws and stops the
                // load with the rows held for the current block.
                JSONArray jsonDescripcion = jsonFamilia.getJSONArray("Descripcion");

                for(int j = 0;j < jsonDescripcion.length(); j++){
                    JSONObject familia = jsonDescripcion.getJSONObject(j);
                    // The server id is turned into a code through idiomas, for example 2 becomes
                    // 'eng'. The code is quoted directly rather than through sqlEscapeString, and
                    // an unknown id is written as 'null'.
                    String idioma = idiomas.get(familia.getInt("IdIdioma"));
                    String nombreDescripcion = familia.getString("Nombre").replaceAll("'","'");

                    dataDescripcion += "('"+idioma+"',"+DatabaseUtils.sqlEscapeString(familiaId)+","+DatabaseUtils.sqlEscapeString(nombreDescripcion)+"),";

                }

                if(bloque > 0 && i + 1 != jsonFamilias.length()){
                    bloque--;
                }else{
                    // Los dos INSERT quitan la coma final de sus datos. Un bloque de familias sin
                    // ninguna Descripcion no tiene descripciones que insertar.
                    bd.execSQL("INSERT INTO Familias (IdFamilia,Orden,Imagen) VALUES "+ data.substring(0,data.length() - 1));
                    if(dataDescripcion.length() > 0)
                        bd.execSQL("INSERT INTO FamiliasDescripcion (IdIdioma,IdFamilia,Nombre) VALUES "+ dataDescripcion.substring(0,dataDescripcion.length() - 1));

                    bloque = BLOQUE_INSERT;
                    dataDescripcion = "";
                    data = "";
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Same two-list pattern as actualizaFamilias, for subfamilies. IdFamilia is copied from each
     * record, and Codigo is again left NULL.
     */
    public void actualizaSubfamilias(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();

        bd.execSQL("DELETE FROM Subfamilias");

        bd.execSQL("DELETE FROM SubfamiliasDescripcion");

        try{
            String json = getJson(actContext, fileName);
            JSONArray jsonSubfamilias = new JSONArray(json);

            String data = "";
            String dataDescripcion = "";
            int bloque = BLOQUE_INSERT;

            for(int i=0;i<jsonSubfamilias.length();i++){

                JSONObject jsonSubfamilia = jsonSubfamilias.getJSONObject(i);

                progress.setProgress(i * 100 / jsonSubfamilias.length());

                String subfamiliaId = jsonSubfamilia.getString("IdSubfamilia");
                String familiaId = jsonSubfamilia.getString("IdFamilia");
                String orden = jsonSubfamilia.getString("Orden");
                String imagen = jsonSubfamilia.getString("Imagen");

                data += "("+DatabaseUtils.sqlEscapeString(subfamiliaId)+","+DatabaseUtils.sqlEscapeString(familiaId)+","+DatabaseUtils.sqlEscapeString(orden)+","+DatabaseUtils.sqlEscapeString(imagen)+"),";

                JSONArray jsonDescripcion = jsonSubfamilia.getJSONArray("Descripcion");

                for(int j = 0;j < jsonDescripcion.length(); j++){
                    JSONObject subfamilia = jsonDescripcion.getJSONObject(j);
                    // Same language mapping as for families; an unmapped IdIdioma is stored as
                    // 'null'.
                    String idioma = idiomas.get(subfamilia.getInt("IdIdioma"));
                    String nombreDescripcion = subfamilia.getString("Nombre").replaceAll("'","'");

                    dataDescripcion += "('"+idioma+"',"+DatabaseUtils.sqlEscapeString(subfamiliaId)+","+DatabaseUtils.sqlEscapeString(nombreDescripcion)+"),";

                }


                if(bloque > 0 && i + 1 != jsonSubfamilias.length()){
                    bloque--;
                }else{
                    // Igual que en las familias: un bloque de subfamilias sin ninguna Descripcion
                    // no inserta descripciones.
                    bd.execSQL("INSERT INTO Subfamilias (IdSubfamilia,IdFamilia,Orden,Imagen) VALUES "+ data.substring(0,data.length() - 1));
                    if(dataDescripcion.length() > 0)
                        bd.execSQL("INSERT INTO SubfamiliasDescripcion (IdIdioma,IdSubfamilia,Nombre) VALUES "+ dataDescripcion.substring(0,dataDescripcion.length() - 1));

                    bloque = BLOQUE_INSERT;
                    data = "";
                    dataDescripcion = "";

                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Reloads the product catalogue and its per-language texts. Unlike the other loaders, any
     * failure is passed back to the caller as an IOException.
     */
    public void actualizaProductos(Context actContext, String fileName, ProgressDialog progress) throws IOException {
        SQLiteDatabase bd = getWritableDatabase();

        bd.execSQL("DELETE FROM Productos");

        bd.execSQL("DELETE FROM ProductosDescripcion");

        try {
            String json = getJson(actContext, fileName);
            JSONArray jsonProductos = new JSONArray(json);

            String data = "";
            StringBuilder dataDescripcion = new StringBuilder("");
            int bloque = BLOQUE_INSERT;
            for (int i = 0; i < jsonProductos.length(); i++) {

                JSONObject jsonProducto = jsonProductos.getJSONObject(i);

                progress.setProgress(i * 100 / jsonProductos.length());

                // Several JSON keys differ from the column names: CodigoProducto goes to Codigo,
                // Fichero to Imagen and IdIva to Iva.
                String productoId = jsonProducto.getString("IdProducto");
                String codigo = jsonProducto.getString("CodigoProducto");
                String familia = jsonProducto.getString("IdFamilia");
                String subfamilia = jsonProducto.getString("IdSubfamilia");
                String fabricante = jsonProducto.getString("IdFabricante");
                String imagen = jsonProducto.getString("Fichero");
                String precio = jsonProducto.getString("Precio");
                String precioMinimo = jsonProducto.getString("PrecioMinimo");
                String iva = jsonProducto.getString("IdIva");
                String stock = jsonProducto.getString("Stock");
                String descatalogado = jsonProducto.getString("Descatalogado");
                String fechaRecepcion = jsonProducto.getString("FechaRecepcion");
                String novedad = jsonProducto.getString("Novedad");
                String fos = jsonProducto.getString("FOS");
                String disenoEspana = jsonProducto.getString("DisenoEspana");
                String novedadFechaIni = jsonProducto.getString("NovedadFechaIni");
                String novedadFechaFin = jsonProducto.getString("NovedadFechaFin");
                String PaginaCatalogo = "";
                String UnidadesMinimas = "";
                String EnvaseUnidades = "";
                String FechaRoturaStock = "";
                if(jsonProducto.getString("PaginaCatalogo") != "null") PaginaCatalogo = jsonProducto.getString("PaginaCatalogo");
                if(jsonProducto.getString("UnidadesMinimas") != "null") UnidadesMinimas = jsonProducto.getString("UnidadesMinimas");
                if(jsonProducto.getString("EnvaseUnidades") != "null") EnvaseUnidades = jsonProducto.getString("EnvaseUnidades");
                if(jsonProducto.getString("FechaRoturaStock") != "null") FechaRoturaStock = jsonProducto.getString("FechaRoturaStock");

                // Reads the same MisDatos preferences as actualizaClientes to decide whether the
                // purchase-side fields below are kept.
                SharedPreferences p = actContext.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

                String pendienteRecibir = "";
                String costeDolares = "";
                String cambioDolar = "";
                String gastosImportacion = "";
                String precioCompra = "";
                String unidadesVentas1 = "";
                String unidadesVentas2 = "";

                // Cost, exchange rate, import cost, purchase price and sales units are copied only
                // for a stored Tipo of 2 whose Ejecutivo is not 3. In every other case they are
                // stored as empty strings.
                if(p.getInt("Tipo",-1) == 2 && p.getInt("Ejecutivo",-1) != 3) {
                    pendienteRecibir = jsonProducto.getString("PendienteRecibir");
                    costeDolares = jsonProducto.getString("CosteDolares");
                    cambioDolar = jsonProducto.getString("CambioDolar");
                    gastosImportacion = jsonProducto.getString("GastosImportacion");
                    precioCompra = jsonProducto.getString("PrecioCompra");
                    unidadesVentas1 = jsonProducto.getString("UnidadesVentas1");
                    unidadesVentas2 = jsonProducto.getString("UnidadesVentas2");
                }

                // Twenty-eight values, in exactly the order of the column list in the INSERT
                // below. Adding a field means changing both in the same position.
                data += "(" + DatabaseUtils.sqlEscapeString(productoId) + "," + DatabaseUtils.sqlEscapeString(codigo) + "," + DatabaseUtils.sqlEscapeString(familia) + "," + DatabaseUtils.sqlEscapeString(subfamilia) + "," + DatabaseUtils.sqlEscapeString(fabricante) + "," + DatabaseUtils.sqlEscapeString(imagen) + "," + DatabaseUtils.sqlEscapeString(precio) + "," + DatabaseUtils.sqlEscapeString(precioMinimo) + "," + DatabaseUtils.sqlEscapeString(iva) + "," + DatabaseUtils.sqlEscapeString(stock) + "," + DatabaseUtils.sqlEscapeString(descatalogado) + "," + DatabaseUtils.sqlEscapeString(fechaRecepcion) + "," + DatabaseUtils.sqlEscapeString(novedad) + "," + DatabaseUtils.sqlEscapeString(fos) + "," + DatabaseUtils.sqlEscapeString(disenoEspana) + "," + DatabaseUtils.sqlEscapeString(novedadFechaIni) + "," + DatabaseUtils.sqlEscapeString(novedadFechaFin) + "," + DatabaseUtils.sqlEscapeString(pendienteRecibir) + "," + DatabaseUtils.sqlEscapeString(costeDolares) + "," + DatabaseUtils.sqlEscapeString(cambioDolar) + "," + DatabaseUtils.sqlEscapeString(gastosImportacion) + "," + DatabaseUtils.sqlEscapeString(precioCompra) + "," + DatabaseUtils.sqlEscapeString(unidadesVentas1) + "," + DatabaseUtils.sqlEscapeString(unidadesVentas2) + "," + DatabaseUtils.sqlEscapeString(PaginaCatalogo) + "," + DatabaseUtils.sqlEscapeString(UnidadesMinimas) + "," + DatabaseUtils.sqlEscapeString(EnvaseUnidades) + "," + DatabaseUtils.sqlEscapeString(FechaRoturaStock) + "),";

                JSONArray jsonDescripcion = jsonProducto.getJSONArray("Descripcion");

                for (int j = 0; j < jsonDescripcion.length(); j++) {
                    JSONObject producto = jsonDescripcion.getJSONObject(j);
                    // Same language mapping as the family loader. These codes are what
                    // productosCarro and getProductoCarro match against the device's three-letter
                    // language.
                    String idioma = idiomas.get(producto.getInt("IdIdioma"));
                    String nombre = producto.getString("Nombre");
                    String descripcion = producto.getString("Descripcion");
                    String definicion = producto.getString("Definicion").replaceAll("'", "'");
                    String fichaTecnica = producto.getString("FichaTecnica").replaceAll("'", "'");

                    dataDescripcion.append("('" + idioma + "'," + DatabaseUtils.sqlEscapeString(productoId) + "," + DatabaseUtils.sqlEscapeString(nombre.replaceAll("'", "'")) + "," + DatabaseUtils.sqlEscapeString(descripcion) + "," + DatabaseUtils.sqlEscapeString(definicion) + "," + DatabaseUtils.sqlEscapeString(fichaTecnica) + "),");

                }

                if (bloque > 0 && i + 1 != jsonProductos.length()) {
                    bloque--;
                } else {
                    bd.execSQL("INSERT INTO Productos (IdProducto,Codigo,IdFamilia,IdSubfamilia,IdFabricante,Imagen,Precio,PrecioMinimo,Iva,Stock,Descatalogado,FechaRecepcion,Novedad,FOS,DisenoEspana,NovedadFechaIni,NovedadFechaFin, PendienteRecibir,CosteDolares,CambioDolar,GastosImportacion,PrecioCompra,UnidadesVentas1,UnidadesVentas2,PaginaCatalogo,UnidadesMinimas,EnvaseUnidades,FechaRoturaStock) VALUES " + data.substring(0, data.length() - 1));



                    // Se quita la coma final antes del INSERT. Si ningún producto del bloque tiene
                    // descripción, no hay nada que insertar.
                    if (dataDescripcion.length() > 0) {
                        dataDescripcion.deleteCharAt(dataDescripcion.lastIndexOf(","));
                        bd.execSQL("INSERT INTO ProductosDescripcion (IdIdioma,IdProducto,Nombre,Descripcion,Definicion,FichaTecnica) VALUES " + dataDescripcion);
                    }

                    dataDescripcion = new StringBuilder("");
                    bloque = BLOQUE_INSERT;
                    data = "";
                }
            }
        } catch (Exception e) {
            // The database is closed before the cause is wrapped in an IOException. Rows from
            // blocks that were already executed remain in both tables.
            Log.v("ERROR PROD", "" + e);
            e.printStackTrace();
            bd.close();
            // El catálogo ha quedado vacío o a medias: la descarga no se da por buena
            throw new IOException(e);
        }
        // Reached only when the loop finishes, because the catch throws.
        bd.close();
    }

    //Se inserta el producto en pedido temporal (Carro)
    public void insertaProducto(int productoId, String cantidad, int orden, double precioUnitario,double precioTotal, double descuento){
        // When the product is already in the cart, its quantity is replaced and the new total is
        // added to the stored one. Otherwise a new row is created. The quantity is bound as a
        // parameter, while the numbers are concatenated into the SQL.
        SQLiteDatabase bd = getWritableDatabase();

        Log.i("LLEGA4","");

        // The id is compared as quoted text, and SQLite's INTEGER affinity on IdProducto converts
        // '12' to 12 for the match.
        Cursor cursor2 = bd.rawQuery("SELECT IdProducto FROM PedidoActual WHERE IdProducto='"+productoId+"'",null);
        if (cursor2.moveToFirst()) {
            do {
                Log.i("LLEGA5","");
                // Unit price and discount stay as they were. Example: a stored PrecioTotal of 10.5
                // with precioTotal 5.25 becomes 15.75, while Cantidad becomes the passed string.
                // SQLite matches column names without regard to case, so precioTotal and
                // PrecioTotal are the same column.
                bd.execSQL("UPDATE PedidoActual SET Cantidad= ?, precioTotal=PrecioTotal+"+precioTotal+" WHERE IdProducto='"+productoId+"'", new Object[]{cantidad});
            } while(cursor2.moveToNext());
        }else{
            // An orden of -1 places the product last: with three rows in the cart, the subquery
            // gives 4. Any other value is stored as given.
            bd.execSQL("INSERT INTO PedidoActual (IdProducto, Cantidad, Orden, PrecioUnitario,PrecioTotal,Descuento) VALUES ('" + productoId + "',?,"+(orden == -1 ? "(SELECT (COUNT(IdProducto)+1) FROM PedidoActual)" : "'" + orden + "'")+"," + precioUnitario + "," + precioTotal + ","+descuento+")", new Object[]{cantidad});
        }

        bd.close();
    }

    //Se actualiza cantidad de producto en Pedido temporal (Carro)
    public void actualizaCantidad(int productoId, String cantidad, double precioUnitario, double precioTotal, double descuento) {
        SQLiteDatabase bd = getWritableDatabase();

        // This method never inserts, so the cart holds at most one row per product. The loop then
        // runs once, and its UPDATE already covers every matching row.
        Cursor cursor = bd.rawQuery("SELECT IdProducto FROM PedidoActual WHERE IdProducto='"+productoId+"'", null);

        if (cursor.moveToFirst()) {
            do {
                // Quantity, unit price, total and discount are all overwritten here. A product
                // not in the cart is left untouched, with no insert.
                bd.execSQL("UPDATE PedidoActual SET Cantidad=?, PrecioUnitario="+ precioUnitario +", PrecioTotal="+ precioTotal +", Descuento=? WHERE IdProducto='" + productoId+ "'", new Object[]{cantidad, descuento});
            } while (cursor.moveToNext());
        }

        bd.close();
    }

    //Borra tuplas de Pedido ACtual (Carro)
    public void borraProducto(int productoId) {
        SQLiteDatabase bd = getWritableDatabase();
        // Removes the product's row without renumbering the others, so their Orden values keep any
        // gap left behind.
        bd.execSQL("DELETE FROM PedidoActual WHERE IdProducto='" + productoId + "'");

        bd.close();
    }

    //Borra todo un Pedido
    public void borraPedido(String pedidoId) {
        // Removes the order header and all of its lines, matching both by the same IdPedido.
        SQLiteDatabase bd = getWritableDatabase();
        bd.execSQL("DELETE FROM Pedidos WHERE IdPedido=?", new Object[]{pedidoId});
        bd.execSQL("DELETE FROM PedidosProductos WHERE IdPedido=?", new Object[]{pedidoId});
        bd.close();
    }

    /**
     * Loads tariff prices per product. No DELETE runs first, so rows already in TarifasProductos
     * stay and the new ones are added.
     */
    public void actualizaTarifa(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();
        try {
            String json = getJson(actContext, fileName);
            JSONArray jsonTarifas = new JSONArray(json);

            String data = "";
            int bloque = BLOQUE_INSERT;
            for (int i = 0; i < jsonTarifas.length(); i++) {

                JSONObject jsonTarifa = jsonTarifas.getJSONObject(i);

                progress.setProgress(i * 100 / jsonTarifas.length());

                String tarifaId = jsonTarifa.getString("IdTarifa");
                String idProducto = jsonTarifa.getString("IdProducto");
                String unidades1 = jsonTarifa.getString("Unidades1");
                String precio1 = jsonTarifa.getString("Precio1");
                String unidades2 = jsonTarifa.getString("Unidades2");
                String precio2 = jsonTarifa.getString("Precio2");
                String unidades3 = jsonTarifa.getString("Unidades3");
                String precio3 = jsonTarifa.getString("Precio3");
                String unidades4 = jsonTarifa.getString("Unidades4");
                String precio4 = jsonTarifa.getString("Precio4");
                String unidades5 = jsonTarifa.getString("Unidades5");
                String precio5 = jsonTarifa.getString("Precio5");
                // The a tier fields are optional in each record and take a default when the key is
                // absent. The five main tiers are required.
                String unidades1a = jsonTarifa.has("Unidades1a") ? jsonTarifa.getString("Unidades1a") : "0";
                String precio1a = jsonTarifa.has("Precio1a") ? jsonTarifa.getString("Precio1a") : "0";
                String unidades2a = jsonTarifa.has("Unidades2a") ? jsonTarifa.getString("Unidades2a") : "0";
                String precio2a = jsonTarifa.has("Precio2a") ? jsonTarifa.getString("Precio2a") : "0";
                String unidades3a = jsonTarifa.has("Unidades3a") ? jsonTarifa.getString("Unidades3a") : "0";
                String precio3a = jsonTarifa.has("Precio3a") ? jsonTarifa.getString("Precio3a") : "0";
                String unidades4a = jsonTarifa.has("Unidades4a") ? jsonTarifa.getString("Unidades4a") : "0";
                String precio4a = jsonTarifa.has("Precio4a") ? jsonTarifa.getString("Precio4a") : "";
                String unidades5a = jsonTarifa.has("Unidades5a") ? jsonTarifa.getString("Unidades5a") : "0";
                String precio5a = jsonTarifa.has("Precio5a") ? jsonTarifa.getString("Precio5a") : "0";

                data += "("+DatabaseUtils.sqlEscapeString(tarifaId)+","+DatabaseUtils.sqlEscapeString(idProducto)+","+DatabaseUtils.sqlEscapeString(unidades1)+","+DatabaseUtils.sqlEscapeString(precio1)+","+DatabaseUtils.sqlEscapeString(unidades2)+","+DatabaseUtils.sqlEscapeString(precio2)+","+DatabaseUtils.sqlEscapeString(unidades3)+","+DatabaseUtils.sqlEscapeString(precio3)+","+DatabaseUtils.sqlEscapeString(unidades4)+","+DatabaseUtils.sqlEscapeString(precio4)+","+DatabaseUtils.sqlEscapeString(unidades5)+","+DatabaseUtils.sqlEscapeString(precio5)+","+DatabaseUtils.sqlEscapeString(unidades1a)+","+DatabaseUtils.sqlEscapeString(precio1a)+","+DatabaseUtils.sqlEscapeString(unidades2a)+","+DatabaseUtils.sqlEscapeString(precio2a)+","+DatabaseUtils.sqlEscapeString(unidades3a)+","+DatabaseUtils.sqlEscapeString(precio3a)+","+DatabaseUtils.sqlEscapeString(unidades4a)+","+DatabaseUtils.sqlEscapeString(precio4a)+","+DatabaseUtils.sqlEscapeString(unidades5a)+","+DatabaseUtils.sqlEscapeString(precio5a)+"),";

                if(bloque > 0 && i + 1 != jsonTarifas.length()){
                    bloque--;
                }else{
                    bd.execSQL("INSERT INTO TarifasProductos (IdTarifa,IdProducto,Unidades1,Precio1,Unidades2,Precio2,Unidades3,Precio3,Unidades4,Precio4,Unidades5,Precio5,Unidades1a,Precio1a,Unidades2a,Precio2a,Unidades3a,Precio3a,Unidades4a,Precio4a,Unidades5a,Precio5a) VALUES "+ data.substring(0,data.length() - 1));
                    bloque = BLOQUE_INSERT;
                    data = "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Same block pattern, with the discount tiers replacing DescuentosProductos after clearing it.
     * Nombre is the only optional key and defaults to an empty string.
     */
    public void actualizaDescuento(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();
        bd.execSQL("DELETE FROM DescuentosProductos");
        try {
            String json = getJson(actContext, fileName);
            JSONArray jsonDescuentos = new JSONArray(json);

            String data = "";
            int bloque = BLOQUE_INSERT;
            for (int i = 0; i < jsonDescuentos.length(); i++) {

                JSONObject jsonDescuento = jsonDescuentos.getJSONObject(i);

                progress.setProgress(i * 100 / jsonDescuentos.length());

                String descuentoId = jsonDescuento.getString("IdDescuento");
                String productoId = jsonDescuento.getString("IdProducto");
                String nombre = jsonDescuento.has("Nombre") ? jsonDescuento.getString("Nombre") : "";
                String unidades1 = jsonDescuento.getString("Unidades1");
                String dto1 = jsonDescuento.getString("Dto1");
                String unidades2 = jsonDescuento.getString("Unidades2");
                String dto2 = jsonDescuento.getString("Dto2");
                String unidades3 = jsonDescuento.getString("Unidades3");
                String dto3 = jsonDescuento.getString("Dto3");
                String unidades4 = jsonDescuento.getString("Unidades4");
                String dto4 = jsonDescuento.getString("Dto4");
                String unidades5 = jsonDescuento.getString("Unidades5");
                String dto5 = jsonDescuento.getString("Dto5");

                data += "("+DatabaseUtils.sqlEscapeString(descuentoId)+","+DatabaseUtils.sqlEscapeString(productoId)+","+DatabaseUtils.sqlEscapeString(nombre)+","+DatabaseUtils.sqlEscapeString(unidades1)+","+DatabaseUtils.sqlEscapeString(dto1)+","+DatabaseUtils.sqlEscapeString(unidades2)+","+DatabaseUtils.sqlEscapeString(dto2)+","+DatabaseUtils.sqlEscapeString(unidades3)+","+DatabaseUtils.sqlEscapeString(dto3)+","+DatabaseUtils.sqlEscapeString(unidades4)+","+DatabaseUtils.sqlEscapeString(dto4)+","+DatabaseUtils.sqlEscapeString(unidades5)+","+DatabaseUtils.sqlEscapeString(dto5)+"),";

                if(bloque > 0 && i + 1 != jsonDescuentos.length()){
                    bloque--;
                }else{
                    bd.execSQL("INSERT INTO DescuentosProductos (IdDescuento,IdProducto,Nombre,Unidades1,Dto1,Unidades2,Dto2,Unidades3,Dto3,Unidades4,Dto4,Unidades5,Dto5) VALUES "+ data.substring(0,data.length() - 1));
                    bloque = BLOQUE_INSERT;
                    data = "";
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Replaces CondicionesEspeciales, keeping only prices whose customer is already in Clientes.
     * If actualizaClientes has not run, every record is skipped.
     */
    public void actualizaPreciosEspeciales(Context actContext, String fileName, ProgressDialog progress){
        SQLiteDatabase bd = getWritableDatabase();
        bd.execSQL("DELETE FROM CondicionesEspeciales");
        try {
            String json = getJson(actContext, fileName);
            JSONArray jsonPrecios = new JSONArray(json);

            for (int i = 0; i < jsonPrecios.length(); i++) {
                JSONObject jsonPrecio = jsonPrecios.getJSONObject(i);

                progress.setProgress(i * 100 / jsonPrecios.length());

                String clienteid = jsonPrecio.getString("IdCliente");
                String productoId = jsonPrecio.getString("IdProducto");
                // Precio must be numeric for getDouble, and it is stored as its Java text form, so
                // 12.5 is written as "12.5".
                double precio = jsonPrecio.getDouble("Precio");
                // IdCliente is the primary key of Clientes, so this finds at most one row, and the
                // loop inserts the price once or not at all.
                Cursor c = bd.rawQuery("SELECT IdCliente FROM Clientes WHERE IdCliente=?", new String[]{clienteid});

                if(c.moveToFirst()) {
                    do {
                        bd.execSQL("INSERT INTO CondicionesEspeciales (IdCliente,IdProducto,Precio) VALUES (?,?,?)", new Object[]{clienteid, productoId, String.valueOf(precio)});
                    } while (c.moveToNext());
                }
                c.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        bd.close();
    }

    /**
     * Builds the cart list from PedidoActual joined with the product and its description in the
     * device language. The caller supplies and owns the database.
     */
    public ArrayList<Producto> productosCarro(Context context, SQLiteDatabase bd){
        // Both joins are inner joins. A cart row with no product in Productos, or with no
        // description whose IdIdioma equals getISO3Language() (for example 'spa' on a Spanish
        // device), is left out of the result.
        Cursor cursor = bd.rawQuery(
                " SELECT nc.IdProducto ," +
                        "nd.Nombre, " +
                        "n.Stock, " +
                        "n.Codigo, " +
                        "nc.PrecioUnitario, " +
                        "n.Imagen, " +
                        "nc.Cantidad, " +
                        "nc.PrecioTotal, " +
                        "n.FechaRecepcion, " +
                        "n.Descatalogado, " +
                        "nd.Descripcion, " +
                        "nc.Descuento," +
                        "n.UnidadesMinimas," +
                        "n.EnvaseUnidades," +
                        "n.FechaRoturaStock" +

                        " FROM Productos n " +
                        "INNER JOIN PedidoActual nc ON nc.IdProducto=n.IdProducto " +
                        "INNER JOIN ProductosDescripcion nd ON nd.IdProducto=n.IdProducto AND nd.IdIdioma='"+Locale.getDefault().getISO3Language()+"' ORDER BY nc.Orden DESC"
                ,null);

        ArrayList<Producto> productos = new ArrayList<Producto>();
        if(cursor.moveToFirst()){
            int i = 0;
            do{
                // The cursor indexes 0 to 14 follow the SELECT list order, so any column added
                // there has to be read at its new position here.
                int id = cursor.getInt(0);
                Producto p = new Producto(context,id);
                p.setNombre(cursor.getString(1));
                p.setStock(cursor.getInt(2));
                p.setCodigo(cursor.getString(3));
                p.setPrecio(cursor.getFloat(4));
                p.setImagen_nombre(cursor.getString(5));
                p.setCantidad(cursor.getInt(6));
                p.setPrecioTotal(cursor.getFloat(7));
                p.setFechaRecepcion(cursor.getString(8));
                p.setDescatalogado(cursor.getInt(9));
                p.setDescripcion(cursor.getString(10));
                p.setDescuento(cursor.getDouble(11));
                p.setUnidadesminimas(cursor.getInt(12));
                p.setEnvaseunidades(cursor.getInt(13));
                p.setFecharoturastock(cursor.getString(14));

                // Because i always equals the list size, add(i,p) appends, which keeps the Orden
                // DESC order from the query.
                productos.add(i,p);
                i++;
            }while(cursor.moveToNext());
        }

        return productos;
    }

    /**
     * True as soon as the catalogue has a row with this IdProducto, and false otherwise.
     */
    public boolean existeProducto(int id) {
        boolean existe = false;
        SQLiteDatabase bd = getWritableDatabase();

        String sql = " SELECT n.IdProducto " +
                "FROM Productos n " +
                "WHERE n.IdProducto='"+id+"'";

        Cursor cursor = bd.rawQuery(sql, null);

        if(cursor.moveToFirst()) {
            return true;
        }

        bd.close();
        return existe;
    }

    /**
     * Returns the cart entry for one product, or null if it is not in the cart or has no
     * description in the device language. The query uses the same joins as productosCarro.
     */
    public Producto getProductoCarro(int id, Context context) {
        SQLiteDatabase bd = getWritableDatabase();

        String sql = " SELECT nc.IdProducto ," +
                "nd.Nombre, " +
                "n.Stock, " +
                "n.Codigo, " +
                "nc.PrecioUnitario, " +
                "n.Imagen, " +
                "nc.Cantidad," +
                "nc.PrecioTotal " +
                "FROM Productos n " +
                "INNER JOIN PedidoActual nc ON nc.IdProducto=n.IdProducto " +
                "INNER JOIN ProductosDescripcion nd ON nd.IdProducto=n.IdProducto AND nd.IdIdioma='"+Locale.getDefault().getISO3Language()+"' WHERE n.IdProducto='"+id+"'";

        Producto p = null;
        Cursor cursor = bd.rawQuery(sql, null);
        ArrayList productos = new ArrayList();
        // If several rows match, p ends as the last one built. The local list is never returned.
        if(cursor.moveToFirst()){
            int i = 0;
            do{
                int idProd = cursor.getInt(0);
                // Only name, stock, code, unit price, image and quantity are set here, fewer
                // fields than productosCarro fills.
                p = new Producto(context, idProd);
                p.setNombre(cursor.getString(1));
                p.setStock(cursor.getInt(2));
                p.setCodigo(cursor.getString(3));
                p.setPrecio(cursor.getFloat(4));
                p.setImagen_nombre( cursor.getString(5));
                p.setCantidad(cursor.getInt(6));

                productos.add(i,p);
                Log.i("CARROPOS",idProd+" "+p.getCodigo());
                i++;
            }while(cursor.moveToNext());
        }

        bd.close();
        return p;
    }
}

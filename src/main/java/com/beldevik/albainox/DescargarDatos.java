/*
 * Downloads a list of data files from an FTP server into app storage, loads each one into the
 * local SQLite database, then reprices pending order lines, all off the UI thread. onPreExecute
 * checks connectivity and, when connected, shows a progress dialog and takes a wake lock.
 * doInBackground downloads every file first, then loads and deletes them in a second pass.
 * onPostExecute writes module versions from the JSON array into VersionBD and then either finishes
 * or shows an error. The dialog, wake lock, file list and JSON array are fields shared across
 * these phases, and on success the Context must be a PantallaInicio.
 */
package com.beldevik.albainox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The task's own ArrayList parameter is ignored, because the files come from the constructor;
 * progress values are status messages, and the Boolean result chooses the branch in onPostExecute.
 */
public class DescargarDatos extends AsyncTask<ArrayList, String, Boolean> {
	
	private Context context;
	/**
	 * Holds one JSON object per module, each with Version and Fecha; after the run each object's
	 * index is used as the Modulo key in VersionBD.
	 */
	JSONArray jsonObject;
	
	// Datos de red del movil
    ConnectivityManager connectivityManager;
    NetworkInfo activeNetworkInfo;
    /**
     * Created and acquired only by a connected onPreExecute; it stays null when no network was
     * found there.
     */
    PowerManager.WakeLock wl;
    
	// Lista de ficheros que tenemos que coger
    ArrayList<String> ficheros;
    
    /**
     * Created only when onPreExecute finds a network, and also passed to every load method of the
     * helper.
     */
    ProgressDialog dialog;
    
    
	/**
	 * The file list is kept by reference, not copied, so clearing it on success also empties the
	 * caller's list.
	 */
	public DescargarDatos(Context context,ArrayList<String> ficheros, JSONArray jsonObject) {
		 
		 this.context=context;
		 this.ficheros=ficheros;
		 this.jsonObject =   jsonObject;
	 }
	
	@Override
	protected Boolean doInBackground(ArrayList... arg0) {

		 try {
			 
			// Comprobamos que el dispositivo tenga conexion a internet
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			 
			 // Checked again because connectivity may have changed since onPreExecute; returning
			 // false leads to the error branch of onPostExecute.
			 if(activeNetworkInfo == null || !activeNetworkInfo.isConnected()){
			      return false;
			 }
		 
			 //1. Creamos el cliente y nos conectamos al servidor
			 FTPClient ftpClient = new FTPClient();
			 ftpClient.connect(Constantes.FTP_SERVER);
			 
			 boolean loginOK = ftpClient.login(Constantes.FTP_USER, Constantes.FTP_PWD);
			 
			 // After a refused login the session is logged out, and the combined check below then
			 // disconnects and aborts.
			 if (!loginOK) 
				 ftpClient.logout();
			 
			// After connection attempt, you should check the reply code to
			 // verify success.
			 int reply = ftpClient.getReplyCode();
			 // Either a refused login or a non-positive reply to the last command closes the
			 // connection and reports failure.
			 if (!loginOK || !FTPReply.isPositiveCompletion(reply)) {
				 ftpClient.disconnect();
				 return false;
			 }
			 
			 // Acciones básicas para la comunicación con el servidor
			 ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			 // Binary type keeps the bytes unchanged in transfer, and passive mode makes the
			 // client open each data connection, which every later getFichero call uses.
			 ftpClient.enterLocalPassiveMode();
			 
			 // Establecemos que cogeremos los ficheros del directorio /app/
			 ftpClient.changeWorkingDirectory("/app/");
			 
			 // Creamos nuestra base de datos en el móvil y para ello ejecutamos el constructor.
			 AlbainoxSQLiteHelper db=new AlbainoxSQLiteHelper(context,AlbainoxSQLiteHelper.NOMBRE_DB,null,AlbainoxSQLiteHelper.VERSION_DB);
			 
			 // Comenzamos a descargar cada uno de los ficheros que debemos actualizar.
			 for (int i =0;i<ficheros.size();i++){
				 
				 // Every file is downloaded before any is loaded, so a failed download reaches the
				 // IOException handler before the database is touched.
				 String fichero = ficheros.get(i);
				 
				 Log.v("FICHERO DW",fichero);
				 
				 SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
			     
				 // The counter is zero-based, so with five files the first message ends in 0/5 and
				 // the last in 4/5.
				 publishProgress(context.getString(R.string.descargando_datos)+" "+i+"/"+ficheros.size());
			     
			    if(prefs.getInt("Tipo",-1)==2 && fichero.startsWith("DELEGADOS")){
					 getFichero(ftpClient,fichero);
				 }
			    
			    getFichero(ftpClient, fichero);
			    
			 }
			 
			// Indicadores para vaciar las tablas de tarifas y clientes solo antes del primer fichero de cada tipo
			boolean flagTarifa = true;
			boolean flagClientes=true;
			
			 for(int i = 0;i<ficheros.size();i++){
				 
				 String fichero = ficheros.get(i);
				 
				 Log.v("FICHERO EX",fichero);
				
				// Cargamos los datos de cada fichero en la base de datos.
				 SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

				 // This check stands apart from the else-if chain below. Agents are loaded only
				 // for user type 2, and no other prefix matches DELEGADOS, so such a file is
				 // handled only here.
				 if(prefs.getInt("Tipo",-1)==2 && fichero.startsWith("DELEGADOS")){
					publishProgress(context.getString(R.string.load_agentes)+" "+i+"/"+ficheros.size());
					db.actualizaAgentes(context,fichero,dialog);
				}

	            // The prefixes are tested with startsWith. Longer names such as SUBFAMILIAS,
	            // AUXTARIFAS and AUXDESCUENTOS do not start with FAMILIAS, TARIFAS or DESCUENTOS,
	            // so each file reaches at most one branch.
	            if(fichero.startsWith("FORMAS_PAGO")){
	            	 
					 publishProgress(context.getString(R.string.load_fpago)+" "+i+"/"+ficheros.size());
					 
	                db.actualizaFormasPago(context,fichero,dialog);
	                
	            }else if(fichero.startsWith("PAISES")){
	                
	            	publishProgress(context.getString(R.string.load_paises)+" "+i+"/"+ficheros.size());
	                
	            	db.actualizaPaises(context,fichero,dialog);
	                
	            }else if(fichero.startsWith("PROVINCIAS")){
	                
	            	publishProgress(context.getString(R.string.load_provincias)+" "+i+"/"+ficheros.size());
	                
	                db.actualizaProvincias(context,fichero,dialog);
	            
	            }else if(fichero.startsWith("IVAS")){
	                
	            	publishProgress(context.getString(R.string.load_ivas)+" "+i+"/"+ficheros.size());
	                
	            	db.actualizaIvas(context,fichero,dialog);
	                
	            }else if(fichero.startsWith("FABRICANTES")){
	                
	            	publishProgress(context.getString(R.string.load_fabricantes)+" "+i+"/"+ficheros.size());
	                
	            	db.actualizaFabricantes(context,fichero,dialog);
	            
	            }else if(fichero.startsWith("FAMILIAS")){
	                
	            	publishProgress(context.getString(R.string.load_familias)+" "+i+"/"+ficheros.size());
	                
	            	db.actualizaFamilias(context,fichero,dialog);
	            
	            }else if(fichero.startsWith("SUBFAMILIAS")){
	                
	            	publishProgress(context.getString(R.string.load_subfamilias)+" "+i+"/"+ficheros.size());
	                
	            	db.actualizaSubfamilias(context,fichero,dialog);
	            
	            }else if(fichero.startsWith("PRODUCTOS")){
	                
	            	publishProgress(context.getString(R.string.load_productos)+" "+i+"/"+ficheros.size());
	                
	            	db.actualizaProductos(context,fichero,dialog);
	                
	            }else if(fichero.startsWith("AUXTARIFAS")){
	                
	            	publishProgress(context.getString(R.string.load_tarifas)+" "+i+"/"+ficheros.size());
	                
	            	db.actualizaAUXTarifa(context,fichero,dialog);
	                
	            }else if(fichero.startsWith("TARIFAS")){
                	
					// TarifasProductos is emptied only before the first TARIFAS file, so later
					// tariff files in the same run are loaded without clearing the table again.
					if(flagTarifa==true){
                		
                		SQLiteDatabase dbDelete = new AlbainoxSQLiteHelper(context,AlbainoxSQLiteHelper.NOMBRE_DB,null,AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase();

                		dbDelete.execSQL("DELETE FROM TarifasProductos");

                		dbDelete.close();
                		
                		flagTarifa=false;
                	}
					
	            	publishProgress(context.getString(R.string.load_tarifas)+" "+i+"/"+ficheros.size());
                    db.actualizaTarifa(context,fichero,dialog);
            
                }else if(fichero.startsWith("CLIENTES")){
                	
                	if(flagClientes==true){

                		SQLiteDatabase dbDelete = new AlbainoxSQLiteHelper(context,AlbainoxSQLiteHelper.NOMBRE_DB,null,AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase();

                		// Rows with a negative IdCliente are kept, and all Vencimientos rows are
                		// removed along with the clients, before the first CLIENTES file only.
                		dbDelete.execSQL("DELETE FROM Clientes WHERE IdCliente>=0");
                		dbDelete.execSQL("DELETE FROM Vencimientos");

                		dbDelete.close();

                		flagClientes=false;

                	}
                        
                	publishProgress(context.getString(R.string.load_clientes)+" "+i+"/"+ficheros.size());
                
                    db.actualizaClientes(context,fichero,dialog);
                
                }else if(fichero.startsWith("AUXDESCUENTOS")){
                    
                	publishProgress(context.getString(R.string.load_descuentos)+" "+i+"/"+ficheros.size());
                	
                	db.actualizaAUXDescuento(context,fichero,dialog);
                
                }else if(fichero.startsWith("DESCUENTOS")){
                    
                	publishProgress(context.getString(R.string.load_descuentos)+" "+i+"/"+ficheros.size());
                    
                	db.actualizaDescuento(context,fichero,dialog);
                
                }else if(fichero.startsWith("CONDICIONES_ESPECIALES")){
                    
                	publishProgress(context.getString(R.string.load_condiciones)+" "+i+"/"+ficheros.size());
                	
                	db.actualizaPreciosEspeciales(context,fichero,dialog);
                
                }

	            // The downloaded copy is removed after loading, whether or not its name matched a
	            // branch.
	            File file = new File(context.getFilesDir(), fichero);

	            file.delete();
	        }
			 
	            //Guardamos la fecha de descarga
	            SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
	            SharedPreferences.Editor editor = prefs.edit();
	            Calendar calendario = Calendar.getInstance();
	            
	            // Stored as day/month/year without zero padding; Calendar.MONTH counts from zero,
	            // hence the added 1.
	            editor.putString("fechaDescarga",calendario.get(Calendar.DAY_OF_MONTH)+"/"
	            						+(calendario.get(Calendar.MONTH)+1)+"/"
	            						+calendario.get(Calendar.YEAR));
	            editor.apply();
			 //Cerrar conexion con el servidor FTP
			 ftpClient.disconnect();
			 
			 // The FTP session is already closed here; the freshly loaded tables are now used to
			 // reprice the current order and the saved orders.
			 SQLiteDatabase database = db.getWritableDatabase();
			 
			 // Each line of the current order is repriced for the client id stored in preferences,
			 // using the prices and discounts just loaded.
			 Cursor cursor = database.rawQuery("SELECT IdProducto,Cantidad FROM PedidoActual",null);
			 
			 if(cursor.moveToFirst()){
				 
				 do{
					 
					 HashMap valores = Constantes.calculaPrecio(context,cursor.getInt(0),Integer.parseInt(prefs.getString("idCliente", "")),cursor.getInt(1));
							 
					 // precioTotal is the unit price less the discount times quantity, e.g. 20 × 0.92 × 4 = 73.6.
					 database.execSQL("UPDATE PedidoActual SET Cantidad= "+cursor.getInt(1)+", precioUnitario="+((Double) valores.get("Precio")).doubleValue()+
							 ", precioTotal="+((Double) valores.get("Precio"))*(1-((Double) valores.get("Descuento"))/100)*cursor.getInt(1)+", Descuento=? WHERE IdProducto='"+cursor.getString(0)+"'", new Object[]{valores.get("Descuento")});
					 
				 }while(cursor.moveToNext());
				 
			 }
			 
			 // Saved order lines are repriced only for orders whose client belongs to the delegate
			 // id stored in preferences, and each line uses its own order's client.
			 cursor = database.rawQuery("SELECT pp.IdProducto,pp.Cantidad,c.IdCliente,pp.IdPedido FROM PedidosProductos pp "+
			 		"INNER JOIN Pedidos p ON p.IdPedido=pp.IdPedido "+
			 		"INNER JOIN Clientes c ON p.IdCliente=c.IdCliente AND "+
			 		"c.IdDelegado='"+prefs.getInt("id",-1)+"'",null);
			 
			 if(cursor.moveToFirst()){
				 
				 do{
					 
					 HashMap valores = Constantes.calculaPrecio(context,cursor.getInt(0),Integer.parseInt(cursor.getString(2)),cursor.getInt(1));
							 
					 // Unlike the current order, no discount column is written here, only
					 // quantity, unit price and the discounted total.
					 database.execSQL("UPDATE PedidosProductos SET Cantidad= "+cursor.getInt(1)+", precioUnitario="+((Double) valores.get("Precio")).doubleValue()+
							 ", precioTotal="+((Double) valores.get("Precio"))*(1-((Double) valores.get("Descuento"))/100)*cursor.getInt(1)+" WHERE IdProducto='"+cursor.getString(0)+"' AND IdPedido=?", new Object[]{cursor.getString(3)});
					 
				 }while(cursor.moveToNext());
				 
			 }
			 
			 database.close();
			
		} catch (IOException e) {
			
			// Only IOException is caught, so any other exception raised above leaves
			// doInBackground instead of producing false.
			e.printStackTrace();
			
			Log.v("ERROR","llega el error");

			return false;
		}

		return true;
	}
	
	@Override
	protected void onPreExecute(){		
    	// Comprobamos que el dispositivo tenga conexion a internet
 		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		 
    	// Without a network no dialog or wake lock is created; personal data is cleared and
    	// MainActivity is started, while doInBackground still runs and returns false after its own
    	// check.
    	if(activeNetworkInfo != null && activeNetworkInfo.isConnected()){
    		
    		dialog=new ProgressDialog(context);

    		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		dialog.setMessage(context.getString(R.string.cargando));
    		dialog.setCancelable(false);
    		dialog.setMax(100);
    		dialog.setProgress(0);
    		dialog.show();
    		
    		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        	// A partial wake lock keeps the CPU running if the screen turns off during the
        	// download and load.
        	wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"My Tag");
        	wl.acquire();
    		
    	}else{
    		
    		Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
    		
    		Constantes.borrarDatosPersonales(context,false);
    		
    		Intent i = new Intent(context, MainActivity.class);
    		
    		context.startActivity(i);
    	}
    	
	}
	
	@Override
	protected void onProgressUpdate(String... valores){	
		
		// Only the text changes; the bar stays at the progress set in onPreExecute.
		dialog.setMessage(valores[0]); 

	}

    @Override
    protected void onPostExecute(Boolean result){
    	
    	if(result==true){
    		
    		// The cast that follows requires the Context to be a PantallaInicio, which success
    		// marks as finished.
    		dialog.dismiss();
    		
    		((PantallaInicio)context).terminado=true;

	        ficheros.clear();

	        try{


	            // For each module index i, the VersionBD row with Modulo i is replaced when its
	            // version is lower than the received one and created when it is missing; equal or
	            // higher versions are left alone. For example, stored 3 and received 5 give a row
	            // with version 5 and the received date.
	            for(int i=0;i<jsonObject.length();i++){


	                JSONObject jsonObjectHijo = jsonObject.getJSONObject(i);

	                int version = jsonObjectHijo.getInt("Version");
	                String fecha = jsonObjectHijo.getString("Fecha");



	                // A new helper and connection are opened and closed for each module.
	                SQLiteDatabase db = new AlbainoxSQLiteHelper(context,AlbainoxSQLiteHelper.NOMBRE_DB,null,AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase();

	                Cursor c = db.rawQuery(" SELECT n.Version,n.Modulo FROM VersionBD n "+
	                        " WHERE n.Modulo='"+i+"'",null);


	                if(c.moveToFirst()){
	                    do{

	                        if(c.getInt(0)<version){

	                            db.execSQL("DELETE FROM VersionBD WHERE Modulo='"+i+"'");
	                            db.execSQL("INSERT INTO VersionBD (Version,Modulo,Fecha) VALUES ('"+version+"','"+i+"',?)", new Object[]{fecha});

	                        }

	                    }while(c.moveToNext());
	                }else{
	                    db.execSQL("INSERT INTO VersionBD (Version,Modulo,Fecha) VALUES ('"+version+"','"+i+"',?)", new Object[]{fecha});

	                }

	                c.close();
	                db.close();

	            }


	        }catch (Exception e){

	            // A JSON or SQL error stops the remaining modules but still lets the wake lock
	            // below be released.
	            e.printStackTrace();

	        }

            wl.release();

		}else{
            try {

                // On failure, outdated or missing module rows get version 0 and an empty date
                // instead of the received version; for example, stored 3 and received 5 give a row
                // with 0.
                for(int i=0;i<jsonObject.length();i++){


                    JSONObject jsonObjectHijo = jsonObject.getJSONObject(i);

                    int version = jsonObjectHijo.getInt("Version");
                    jsonObjectHijo.getString("Fecha");



                    SQLiteDatabase db = new AlbainoxSQLiteHelper(context,AlbainoxSQLiteHelper.NOMBRE_DB,null,AlbainoxSQLiteHelper.VERSION_DB).getWritableDatabase();

                    Cursor c = db.rawQuery(" SELECT n.Version,n.Modulo FROM VersionBD n "+
                            " WHERE n.Modulo='"+i+"'",null);


                    if(c.moveToFirst()){
                        do{

                            if(c.getInt(0)<version){

                                db.execSQL("DELETE FROM VersionBD WHERE Modulo='"+i+"'");
                                db.execSQL("INSERT INTO VersionBD (Version,Modulo,Fecha) VALUES ('"+0+"','"+i+"','"+""+"')");

                            }

                        }while(c.moveToNext());
                    }else{
                        db.execSQL("INSERT INTO VersionBD (Version,Modulo,Fecha) VALUES ('"+0+"','"+i+"','"+""+"')");

                    }

                    c.close();
                    db.close();

                }


            }catch (Exception e){

                e.printStackTrace();

            }

            // Sin conexion en onPreExecute no se crean ni el dialogo ni el wakelock
            if(dialog!=null){
                dialog.dismiss();
            }

            if(wl!=null && wl.isHeld()){
                wl.release();
            }

	        // The dialog's OK button opens PantallaInicio again.
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);

	        builder.setMessage(context.getString(R.string.no_internet)).setTitle("ERROR")
	        			.setPositiveButton("OK", new DialogInterface.OnClickListener(){

	        				@Override
	        				public void onClick(DialogInterface dialog, int which) {

	        					dialog.cancel();

	        					Intent i = new Intent(context,PantallaInicio.class);

	        					context.startActivity(i);
	        				}

	        			});

	        builder.show();
	    	
		}
    }
	
	/**
	 * Streams one remote file of the given name from the current directory /app/ into a file of
	 * the same name under the app's files directory, which the load pass and the later delete rely
	 * on.
	 */
	private void getFichero(FTPClient ftpClient,String fichero) throws IOException {
        
        try {
            
            File file = new File(context.getFilesDir(), fichero);
            
            InputStream is = ftpClient.retrieveFileStream(fichero);
            
            // Sin el fichero en el servidor no hay flujo y la descarga falla
            if (is == null) {
                throw new IOException(ftpClient.getReplyString());
            }
            
            OutputStream os = new FileOutputStream(file);
            
            byte[] buffer = new byte[1024];
            
            int readCount;
            
            // read returns -1 at the end of the stream, which ends the loop.
            while ((readCount = is.read(buffer)) > 0) {
                
                os.write(buffer, 0, readCount);
                
            }
            
            os.close();
            is.close();
            
            // The commons-net client must complete each stream transfer before it accepts another
            // command, so the next retrieve in the loop depends on this call.
            ftpClient.completePendingCommand();
        
        } catch (IOException ex) {
            
        	// Rethrown unchanged so that doInBackground's handler returns false.
        	throw ex;
        
        }
    }
}

/*
 * Runs the settings screen. The notification toggle, three language buttons, a data-wipe button
 * and a password form are wired up in onCreateView, which also shows the app version, the database
 * module versions and the "fechaDescarga" preference. The password change runs in RequestTask: an
 * HTTP GET built from the "MisDatos" email and the two typed passwords. Depending on the reply,
 * the task stores the new credentials or wipes the personal data. Turning notifications off sends
 * a Volley request from logout. The data wipe uses clearApplicationData and deleteDir, then
 * deletes the database and restarts at PantallaInicio.
 */
package com.beldevik.albainox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Configuracion extends TrackerFragment {
	
	Context context;
	/**
	 * Set by the password click handler and read again in RequestTask.onPostExecute, which stores
	 * texto_nueva once the server accepts it.
	 */
	String texto_actual, texto_nueva;
	EditText actual,nueva;
	ProgressBar progreso;
	ToggleButton boton_notificacion;
	 /**
	  * Filled with ANDROID_ID in onCreateView and sent by logout as DeviceId.
	  */
	 String deviceId="";
	Boolean notificacion_activada;
	TextView versionApp;
	Button eliminarDatos;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	View rootView = inflater.inflate(R.layout.layout_configuracion, container, false);
	
	context= rootView.getContext();
	
	boton_notificacion = (ToggleButton) rootView.findViewById(R.id.boton_notificaciones);
	
	SharedPreferences prefs = context.getSharedPreferences("MisDatos", context.MODE_PRIVATE);
	
	// A missing key counts as notifications enabled.
	notificacion_activada=prefs.getBoolean("NOTIFICACION", true); //Por defecto true
	
	// The toggle is inverted: checked means notifications off. It is set before the listener is
	// attached, so this line triggers no save or request.
	boton_notificacion.setChecked(!notificacion_activada);
	
	deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

	boton_notificacion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// Unchecked turns notifications back on and blanks the stored registration id in the
			// preferences file named after InicioActivity.
			if(!isChecked){
				
				SharedPreferences.Editor editor = context.getSharedPreferences("MisDatos", context.MODE_PRIVATE).edit();
				editor.putBoolean("NOTIFICACION", true);
				editor.apply();
				
				SharedPreferences.Editor editors = context.getSharedPreferences(InicioActivity.class.getSimpleName(), context.MODE_PRIVATE).edit();
				editors.putString("registration_id", "");
				editors.apply();	
				
				Log.e("LIMPIAMOS GCM","UPDATE");
				
			}else{
			
				 // Checked turns notifications off and tells the notification server through
				 // logout.
				 SharedPreferences.Editor editor = context.getSharedPreferences("MisDatos", context.MODE_PRIVATE).edit();
					editor.putBoolean("NOTIFICACION", false);
					editor.apply();
					
				  logout();
			
			}

		}
	});
	
	//CAMBIO IDIOMA APP
	
	LinearLayout boton_español = (LinearLayout) rootView.findViewById(R.id.botEspanol);
	
	boton_español.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
	        // Changes the default locale and the application resources' configuration, then
	        // finishes the activity and starts PantallaInicio so its screens load strings in the
	        // new language. The English and French buttons repeat this with "en" and "fr".
	        Locale locale = new Locale("es"); 
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        Context contexto = context.getApplicationContext();
	        contexto.getResources().updateConfiguration(config, null);
			getActivity().finish();
			Intent intent = new Intent(getActivity(), PantallaInicio.class); 
			startActivity(intent);
		}
	});

	LinearLayout boton_ingles = (LinearLayout) rootView.findViewById(R.id.botIngles);
	
	boton_ingles.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
	        Locale locale = new Locale("en"); 
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        Context contexto = context.getApplicationContext();
	        contexto.getResources().updateConfiguration(config, null);
			getActivity().finish();
			Intent intent = new Intent(getActivity(), PantallaInicio.class); 
			startActivity(intent);
		}
	});

	LinearLayout boton_frances = (LinearLayout) rootView.findViewById(R.id.botFrances);
	
	boton_frances.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			
	        Locale locale = new Locale("fr"); 
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        Context contexto = context.getApplicationContext();
	        contexto.getResources().updateConfiguration(config, null);
			getActivity().finish();
			Intent intent = new Intent(getActivity(), PantallaInicio.class); 
			startActivity(intent);
		}
	});

	
	Button boton_cambiarPass=(Button) rootView.findViewById(R.id.cambiaContrasena);
	boton_cambiarPass.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
		     	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://extranet.tienda.example/index.php?idioma=es&menu=-1&id=0&pagina=1&ruta%5B%5D=1&clienteopcion=2"));
		     	startActivity(browserIntent);
		      
		}	
	});
	
	//ELIMINAR DATOS
	eliminarDatos=(Button) rootView.findViewById(R.id.eliminarDatos);
	eliminarDatos.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
		
            // Wipes only after the user confirms. "No" just closes the dialog.
            new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_menu_delete)
            .setTitle(R.string.eliminar_datos)
            .setMessage(R.string.eliminar_datos_info)
            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() { 
                @Override
                public void onClick(DialogInterface dialog, int which) { 
      					
                	// Clears the cache first, then removes the database, then restarts at
                	// PantallaInicio.
                	clearApplicationData();
    				context.deleteDatabase(AlbainoxSQLiteHelper.NOMBRE_DB);
    				getActivity().finish();
    				Intent intent = new Intent(getActivity(), PantallaInicio.class); 
    				startActivity(intent);

                }

            })
            .setNegativeButton("No", null).show();
			
		}	
			
	});

	//CAMBIO CONTRASEÑA
	
	progreso = (ProgressBar) rootView.findViewById(R.id.progreso);
	progreso.setVisibility(View.INVISIBLE);
	
	actual = (EditText) rootView.findViewById(R.id.contrasenaActual);
	nueva = (EditText) rootView.findViewById(R.id.contrasenaNueva);
	
    final Button enviar_contrasena = (Button ) rootView.findViewById(R.id.cambiaContrasena);

    enviar_contrasena.setOnClickListener(new View.OnClickListener() {

        public void onClick(View v) {

        	// Disabled to block a second submit while the request runs. Every failure path below
        	// enables it again.
        	enviar_contrasena.setEnabled(false);
        	
        	texto_actual=actual.getText().toString();
        	texto_nueva=nueva.getText().toString();
 
        	//COMPRUEBO EL NÚMERO DE CARACTERES
        	if (texto_actual.length()<6||texto_nueva.length()<6){

        		// Shown when either password is shorter than 6 characters. For example, "abc12"
        		// has 5 and is rejected.
        		Toast toast=  Toast.makeText(context, getString(R.string.contrasena_caracteres), Toast.LENGTH_LONG);
    			toast.show();
    			enviar_contrasena.setEnabled(true);
        	} else {
        	    	
        	//VERIFICO LA CONEXION A INTERNET
			ConnectivityManager check = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// A null active network counts as no connection.
			if (!(check.getActiveNetworkInfo() != null)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getString(R.string.no_internet))
				        .setTitle("ERROR")
				        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
					            progreso.setVisibility(View.INVISIBLE);
				            }
				        });
				
				AlertDialog dialog = builder.show();
				enviar_contrasena.setEnabled(true);

				
			} else {

				SharedPreferences prefs = context.getSharedPreferences("MisDatos", context.MODE_PRIVATE);
				String email = (prefs.getString("email", ""));
					
				RequestTask task = new RequestTask();
				
				// Uri.encode escapes each value, so characters such as & or = in a password don't
				// split the query string.
				task.execute( Constantes.URL_BASE + "/modificarContrasena.php?email="+Uri.encode(email)+"&pwd="+Uri.encode(texto_actual)+"&pwd_nueva="+Uri.encode(texto_nueva));
				Log.i("URL", Constantes.URL_BASE + "/modificarContrasena.php?email="+Uri.encode(email));
			}
			
        	}
        	
        }
    });
    
    versionApp = (TextView) rootView.findViewById(R.id.textoVersion);

    String versionNombre="";
	try {
		versionNombre= context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	} catch (Exception e) {
		e.printStackTrace();
		
	}
    
    // Builds the bold labels. The database version text is appended below once the query has run.
    versionApp.setText(Html.fromHtml("<b>"+getString(R.string.config_version)+": </b>"+versionNombre+ "<br/><b>"+getString(R.string.config_db)+": </b>"));
    
    AlbainoxSQLiteHelper admin = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
    SQLiteDatabase bd = admin.getWritableDatabase();
    
    String query=" SELECT Modulo,Version FROM VersionBD ORDER BY Modulo ASC";
    // Starts with the helper's schema version and adds "." plus each module version in Modulo
    // order. For example, schema 3 with modules at 5 and 2 gives "3.5.2".
    String versiones=AlbainoxSQLiteHelper.VERSION_DB+"";
	Cursor fila = bd.rawQuery(query, null);
	if (fila.moveToFirst()) {
	    do {
	        String version = fila.getString(1);
	        versiones+="."+version;
	        
	    } while(fila.moveToNext());
	}
	
	prefs = context.getSharedPreferences("MisDatos", context.MODE_PRIVATE);
	
	// The download date follows after " - ". It is empty if the preference was never set.
	versionApp.setText(versionApp.getText()+versiones+" - "+prefs.getString("fechaDescarga", ""));
    
	bd.close();
		
		
      return rootView;

	}
	
	/**
	 * Runs the password-change GET off the main thread and handles the reply on it.
	 */
	class RequestTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... uri) {

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			
		    try {
		        // Reads uri[0] only. Exactly one URL is expected.
		        response = httpclient.execute(new HttpGet(uri[0]));
		        StatusLine statusLine = response.getStatusLine();
		        
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            response.getEntity().writeTo(out);
		            out.close();
		            
		            responseString = out.toString();
		        } else{

		            // Closes the body of a non-200 response and throws. The catch below turns
		            // this, like any network error, into a null result.
		            response.getEntity().getContent().close();
		            throw new IOException(statusLine.getReasonPhrase());
		        }
		   
		    } catch (IOException e) {
		    }
		    
			return responseString;
		    
			
		}
		
		@Override
		protected void onPostExecute(String result) {
		   super.onPostExecute(result);
		   
	       
		   // A null result stands for any failure in doInBackground. The button is found again
		   // through getView to enable it.
		   if (result == null){ // SIN RESPUESTA DEL SERVIDOR
			   Toast.makeText(context, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			   getView().findViewById(R.id.cambiaContrasena).setEnabled(true);
			   return;
		   }
		   // A reply starting with "NOK" means the current credentials were rejected. The stored
		   // personal data is wiped and MainActivity is opened.
		   if (result.startsWith("NOK")){ // SI EL RESULTADO ES ERRÓNEO
			   Toast toast=  Toast.makeText(context, getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG);
			    toast.show();
			    Constantes.borrarDatosPersonales(context, true);
			    Intent intent = new Intent(context, MainActivity.class); 
			    startActivity(intent);
			    progreso.setVisibility(View.INVISIBLE);		   
			   
			   }else{
				   
				    // Any other reply counts as success. The new password is saved as typed.
				    SharedPreferences.Editor editor = context.getSharedPreferences("MisDatos", context.MODE_PRIVATE).edit();
				    
				    editor.putString("contrasena", texto_nueva);
					
					// "firma" is taken from the reply's "Contrasena" field. If the reply isn't
					// JSON or lacks that field, the old "firma" stays and "contrasena" is still
					// saved.
					try {
						JSONObject jObject = new JSONObject(result);
						editor.putString("firma", jObject.getString("Contrasena"));
					} catch (Exception e) {
						e.printStackTrace();
					}
		        	editor.commit();
		        			   
				   Toast toast=  Toast.makeText(context, getResources().getString(R.string.contrasena_ok), Toast.LENGTH_LONG);
				   toast.show();
				   progreso.setVisibility(View.INVISIBLE);		
				
                   // Goes back to the Inicio screen once the change has been stored.
                   FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                   Inicio fragmento= new Inicio();

                   fragmentManager.beginTransaction()
                   .replace(R.id.container, fragmento)
                   .addToBackStack(null)
                   .commit();
			   }
	    
		}
		
	}

  /**
   * Deletes every top-level entry of the cache directory except one named "lib", each through
   * deleteDir.
   */
  public void clearApplicationData() {
		
		File cache = getActivity().getCacheDir();
		
		if(cache.exists()){
			String[] children = cache.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(cache, s));
					Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
				}
			}
		Log.e("CACHE_BORRADA-->","SI");
		}else{
			Log.e("CACHE_BORRADA-->","NO_EXISTE");
		}
	}

	/**
	 * A plain file skips the loop and is deleted directly. A directory is emptied depth-first, and
	 * the first child that can't be deleted makes it return false, leaving the remaining entries
	 * and the directory itself in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
		
	}
  
  /**
   * Tells the notification server to drop this device. The reply or error is only logged.
   */
  private void logout() {

	     RequestQueue queue = Volley.newRequestQueue(context);
	     
	     
	     URI url = null;
	     
	     
		try {
			// Concatenating null writes the literal text "null" as GcmId.
			url = new URI(Constantes.URL_NOTIFICACIONES+"?DeviceId="+deviceId +"&GcmId="+null);
			Log.i("URL_ENVIO",""+url.toString());
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		
		      StringRequest strRequest = new StringRequest(Request.Method.GET, url.toString(),
		            new Response.Listener<String>()
		               {
		                  @Override
		                  public void onResponse(String response) {
			                  Log.e("REGISTER_GCM-->",""+response.toString());
			                  
		                  }
		               }, new Response.ErrorListener() {
		                    @Override
		                    public void onErrorResponse(VolleyError error) {
		                    	
		                    	Log.e("ERROR REGISTER GCM-->",""+error.getMessage());
		                    }
		            });
		      
		      // Volley sends the request on its own threads, so logout returns right away.
		      queue.add(strRequest);
		      
	 }

}

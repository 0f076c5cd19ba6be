/*
 * Main screen that hosts a navigation drawer, swaps the chosen section's fragment into
 * R.id.container, and checks the server each time it resumes with a network. onResume calls
 * cargaDatos, which starts RefreshUser to copy the user's profile into the "MisDatos" preferences
 * and RequestTask to compare each module's server version with the VersionBD table. Outdated or
 * missing modules fill ficheros, and a dialog hands that list to DescargarDatos. comprobarAlertas
 * runs a Volley request alongside them, caches the reply in alertas.json and toggles item 0 of
 * menu_superior, so onCreateOptionsMenu must have run before that reply arrives. The Tipo, id and
 * firma preferences identify the user on every request.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * CLASE QUE CONTROLA EL MENÚ LATERAL Y TODAS LAS OPERACIONES DE ACTUALIZACIÓN DE BASE DE DATOS
 *
 */
public class PantallaInicio extends AppCompatActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks {

		/**
		 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
		 */
		private NavigationDrawerFragment mNavigationDrawerFragment;
	
		/**
		 * Title applied by restoreActionBar; it starts as the activity title, and
		 * onSectionAttached replaces it with a menu string chosen by section number.
		 */
		private CharSequence mTitle;
	
		/** Contexto **/
		private Context context;
		
		/** Menu superior **/
		Menu menu_superior;
	
		/** Array de ficheros **/
		ArrayList<String> ficheros=new ArrayList<>();
	
		/** Si la actualización es obligatoria u opcional **/
		boolean obligatorio=false;
		
		/** Indicador de actualziación en ejecución **/
		public boolean terminado=true;
	
		/** Mensaje de espera de actualziación de la BD **/
		ProgressDialog dialog;
	
		/** Indicador de petición manual de actualización **/
		boolean actualizaManual=false;
		
		/** Versión actual de la aplicación **/
		String currentVersion;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_pantalla_inicio);
			ficheros=new ArrayList<>();
	
			context = this;

			// The drawer fragment is found by the id in the layout set just above, so
			// setContentView has to run first.
			mNavigationDrawerFragment = (NavigationDrawerFragment)
					getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
			// Read before restoreActionBar so the bar shows the activity title until a section
			// attaches.
			mTitle = getTitle();
			
			mNavigationDrawerFragment.setUp(
					R.id.navigation_drawer,
					(DrawerLayout) findViewById(R.id.drawer_layout));
			restoreActionBar();
		}
	
		/*************************************************************************************************
		 **	Tras seleccionar una opcion del menú lateral, cargamos el fragmento correspondiente
		 *	NOTA: Los datos relacionados al fragmento son cargados internamente desde la propia clase
		 ************************************************************************************************/
		public void onNavigationDrawerItemSelected(int position) {
			// Each drawer position becomes a fragment, except positions 2 and 6, which open
			// dialogs or start work and leave fragment null. With Ejecutivo 2, position 3 becomes
			// 4 and opens Configuracion.
			TrackerFragment fragment = null;

			FragmentManager fragmentManager = getSupportFragmentManager();
            SharedPreferences prefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
			int ejecutivo = prefs.getInt("Ejecutivo", 0);
			// When the "Ejecutivo" preference is 2, every drawer
			// index from 3 up is shifted by one, so case 3 (PedidosListado) is never reached and
			// drawer index 5 lands on case 6 (logout).
			if (ejecutivo==2&&position>=3){
				position++;
			}
			// Only Inicio gets a tag ("INICIO"); onBackPressed looks it up by that tag, and every
			// other fragment is added with an empty tag.
			String tag="";
			switch (position) {
			case 0:
				fragment = new Inicio();
				tag="INICIO";
				break;
			case 1:
				fragment = new VistaCliente();
				((VistaCliente) fragment).idCliente = "";
				break;
			case 2:
				// A manual update runs only when getActiveNetworkInfo returns a network; otherwise
				// the dialog's OK sends the user back to Inicio.
				ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null) {
					// Set before cargaDatos so that an empty file list in RequestTask produces the
					// "database up to date" toast.
					actualizaManual=true;
					cargaDatos();
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(getString(R.string.no_internet)).setTitle("ERROR").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							FragmentManager fragmentManager = getSupportFragmentManager();
							Inicio fragment = new Inicio();
							fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
						}
					});
					builder.show();
				}
				break;
			case 3:
				fragment = new PedidosListado();
				((PedidosListado)fragment).envio=true;
				break;
			case 4:
				fragment = new Configuracion();
				break;
			case 5:
				fragment = new Contacto();
				break;
			// Only OK logs out: the signature is copied to last_firma before
			// borrarDatosPersonales runs.
			case 6:
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setMessage(getString(R.string.aviso_salir)).setTitle("Salir")
						.setNegativeButton("Cancelar",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								})
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
										SharedPreferences sharedPrefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor=sharedPrefs.edit();
										editor.putString("last_firma", sharedPrefs.getString("firma", ""));
										editor.apply();
										Constantes.borrarDatosPersonales(context, false);
										AlbainoxSQLiteHelper usdbh =
												new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

										SQLiteDatabase db = usdbh.getWritableDatabase();
										// Without VersionBD rows for modules 1, 2, 4 and 5, the
										// next RequestTask finds no row for them and queues all
										// their files again.
										db.execSQL("DELETE FROM VersionBD WHERE Modulo=1 OR Modulo=2 OR Modulo=4 OR Modulo=5");
										db.execSQL("DELETE FROM Vencimientos");
										db.close();
										// MainActivity is started on top; this activity is not
										// finished here.
										Intent i = new Intent(PantallaInicio.this,MainActivity.class);
										startActivity(i);
									}
								});
				alert.show();
				break;
			// Any position above 6 or below 0 falls here and shows Catalogo.
			default:
				fragment = new Catalogo();
				break;
			}
			// Positions 2 and 6 handle their own navigation in dialogs and have no fragment, so
			// the replace is skipped for them. The check uses the position after the Ejecutivo
			// shift.
			if (position!=6&&position!=2) {
				// update the main content by replacing fragments
				
				fragmentManager.beginTransaction()
						.replace(R.id.container, fragment, tag).addToBackStack(null).commit();
			}
		}
	
		/**
		 * Section numbers run from 1 to 7, one above the drawer case they match (1 is Inicio, 7 is
		 * logout); any other number leaves mTitle unchanged.
		 */
		public void onSectionAttached(int number) {
			switch (number) {
			case 1:
				mTitle = getString(R.string.menu_inicio);
				break;
			case 2:
				mTitle = getString(R.string.menu_datos);
				break;
			case 3:
				mTitle = getString(R.string.menu_actualizacion);
				break;
			case 4:
				mTitle = getString(R.string.menu_sincronizacion);
				break;
			case 5:
				mTitle = getString(R.string.menu_settings);
				break;
			case 6:
				mTitle = getString(R.string.menu_contacto);
				break;
			case 7:
				mTitle = getString(R.string.menu_cerrar);
				break;
			}
		}
	
		/**
		 * Configures the support action bar with the launcher icon and the current mTitle;
		 * onCreate calls it last, once mTitle holds the activity title.
		 */
		public void restoreActionBar() {
			ActionBar actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.mipmap.ic_launcher);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setTitle(mTitle);
		}
	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {

			// The menu is stored before the drawer check. While the drawer is open nothing is
			// inflated, so the stored menu may lack the items that comprobarAlertas expects.
			menu_superior=menu;
			if (!mNavigationDrawerFragment.isDrawerOpen()) {
				// Only show items in the action bar relevant to this screen
				// if the drawer is not showing. Otherwise, let the drawer
				// decide what to show in the action bar.
				getMenuInflater().inflate(R.menu.pantalla_inicio, menu);
				return true;
			}
			return super.onCreateOptionsMenu(menu);
		}
	
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Handle action bar item clicks here. The action bar will
			// automatically handle clicks on the Home/Up button, so long
			// as you specify a parent activity in AndroidManifest.xml.
			int id = item.getItemId();
			if (id == R.id.action_alertas) {
				// The alerts item hides itself once opened; comprobarAlertas makes item 0 visible
				// again when the server returns a non-empty list.
				item.setVisible(false);
				FragmentManager fragmentManager = getSupportFragmentManager();
				ListadoAlertas fragment = new ListadoAlertas();
				fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
				return true;
			}else if (id == R.id.action_buscar) {
				FragmentManager fragmentManager = getSupportFragmentManager();
                SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
				ListadoReferencias fragment = new ListadoReferencias();
				fragment.setIdSubfamilia(-1);
				fragment.setIdFabricante(-1);
				fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
				return true;
			}else if (id == R.id.action_carro) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				SharedPreferences prefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
				// Users whose Tipo is not 2 always buy for themselves: idCliente is overwritten
				// with their own id (id 37 gives "37"). The client list is shown only for Tipo 2
				// with idCliente missing or empty.
				if (prefs.getInt("Tipo",-1)!=2){
					SharedPreferences.Editor editor=prefs.edit();
					editor.putString("idCliente", prefs.getInt("id",-1)+"");
					editor.apply();
				}
				if (!(prefs.contains("idCliente")&&!prefs.getString("idCliente", "").isEmpty())&&prefs.getInt("Tipo",-1)==2) {
					ClientesListado fragment = new ClientesListado();
					fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
					return true;
				}else {
					ListadoCarro fragment = new ListadoCarro();
					fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
					return true;
				}
			}
			return super.onOptionsItemSelected(item);
		}
	
		/**
		 * Every resume with a network refreshes the user, checks database versions and checks
		 * alerts; without one only a log line is written. A non-null active network is treated as
		 * online without checking that it is connected.
		 */
		@Override
		protected void onResume() {
			super.onResume();
			ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null) {
				Log.i("CONECTIVIDAD","SI");

				currentVersion = "";
				try {
					currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				} catch (Exception e) {
					e.printStackTrace();
				}
				cargaDatos();
				comprobarAlertas();
			}else{
				Log.i("CONECTIVIDAD","NO");
			}
		}
	
		@Override
		public void onBackPressed() {
			// Back is swallowed while an update is marked unfinished. super.onBackPressed is never
			// called, so back alone never finishes this activity: on a visible Inicio, OK goes to
			// the home screen, and elsewhere one back-stack entry is popped.
			if (terminado) {
				Inicio f = (Inicio) getSupportFragmentManager().findFragmentByTag("INICIO");
				if (f != null && f.isVisible()) {
					new AlertDialog.Builder(this)
					    .setIcon(android.R.drawable.ic_menu_close_clear_cancel)
					    .setMessage(R.string.aviso_salir)
					    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	Intent startMain = new Intent(Intent.ACTION_MAIN);
			        	        startMain.addCategory(Intent.CATEGORY_HOME);
			        	        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	        startActivity(startMain);
					        }

					    })
					    .setNegativeButton("NO", null)
					    .show();

				} else {
					getSupportFragmentManager().popBackStack();
				}
			}
		}
	
		/*************************************************************************************************
		 **	Método de petición de datos a la API para ver si hay actualizaciones disponibles de la BD
		 ************************************************************************************************/
		private void cargaDatos() {
			
			
			AlbainoxSQLiteHelper usdbh =
					new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
	
			SharedPreferences prefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
			
			// Both tasks use AsyncTask's default serial executor, so refresh.php is posted before
			// versionesBBDD.php. RequestTask reads the credentials in its background step, which
			// can run before RefreshUser's onPostExecute has stored the refreshed values.
			new RefreshUser().execute(Constantes.URL_BASE + "/refresh.php");
				
			new RequestTask().execute(Constantes.URL_BASE + "/versionesBBDD.php");
			Log.i("URL_VERSIONES",Constantes.URL_BASE + "/versionesBBDD.php");
		}
	
		/**
		 * Posts the credentials, version code and hardware string to the versions endpoint. The
		 * reply is either a text status starting with NUSER or NOK, or a JSON array holding one
		 * object per module, with the module number given by the array index.
		 */
		class RequestTask extends AsyncTask<String, String, String>{
			
			/**
			 * Kept after parsing so that the update dialog can pass the whole array to
			 * DescargarDatos.
			 */
			JSONArray jsonObject;
	
			@Override
			protected String doInBackground(String... uri) {
	
				SharedPreferences prefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
		        HashMap<String, String> postDataParams = new HashMap<String, String>();
		        int version=-1;
		        postDataParams.put("tipo", prefs.getInt("Tipo",-1)+"");
		        postDataParams.put("id", prefs.getInt("id",-1)+"");
		        postDataParams.put("firma", prefs.getString("firma", ""));

				try {
					// The version code stays -1 if the package lookup throws, and the server
					// receives "-1".
					version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					e.printStackTrace();
				}
				postDataParams.put("version",version+"");
				// Sent as "ANDROID;manufacturer;model;release", using the device's Build values.
				postDataParams.put("infoHardware","ANDROID;" + android.os.Build.MANUFACTURER+";"+android.os.Build.MODEL+";"+ Build.VERSION.RELEASE);
		        return Constantes.envioPost(postDataParams,uri[0]);
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// NUSER clears personal data (with true) and returns to MainActivity. NOK shows
				// the text after the first dash, so "NOK-abc" becomes "ERROR: abc".
				if (result.startsWith("NUSER")){
					Constantes.borrarDatosPersonales(context,true);
					Intent i = new Intent(context,MainActivity.class);
					startActivity(i);
				}else if (result.startsWith("NOK")){
					String[] datos= result.split("-");
					Toast.makeText(context,"ERROR: "+datos[1],Toast.LENGTH_LONG).show();
				}else {
					// Cada comprobación empieza con la cola vacía: solo cuentan los ficheros de esta respuesta
					ficheros = new ArrayList<>();
					try {
						jsonObject = new JSONArray(result);
						// The array index doubles as the module number: element 0 is compared with
						// the VersionBD row whose Modulo is 0, and so on.
						for (int i = 0; i < jsonObject.length(); i++) {
							JSONObject json = jsonObject.getJSONObject(i);
							int version = json.getInt("Version");
							String fecha = json.getString("Fecha");
							AlbainoxSQLiteHelper usdbh =
									new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);

							SQLiteDatabase db = usdbh.getWritableDatabase();
							String selectQuery = " SELECT n.Version,n.Modulo FROM VersionBD n " +
									" WHERE n.Modulo='" + i + "'";
							Cursor c = db.rawQuery(selectQuery, null);
							if (c.moveToFirst()) {
								do {
									// A module is outdated when its stored Version is below the
									// server's: stored 3 against server 5 queues its files, and
									// stored 5 queues nothing. Each older row for the same module
									// adds the files again.
									if (c.getInt(0) < version) {
										// Only the listed module constants make an outdated update
										// mandatory; a missing module also becomes mandatory for
										// the third constant checked below.
										if (i == Constantes.EXPORTACIONAPP_MODULO5 || i == Constantes.EXPORTACIONAPP_MODULO6) {
											obligatorio = true;
										}
										JSONArray f_prov = json.getJSONArray("Ficheros");
										Log.v("FICHERO FULL", f_prov+"");
										for (int j = 0; j < f_prov.length(); j++) {
											Log.v("FICHERO NAME", f_prov.getString(j)+"");

											ficheros.add(f_prov.getString(j));
										}
									}
								} while (c.moveToNext());
							} else {
								// No VersionBD row means the module has never been loaded, so
								// every file it lists is queued whatever the version.
								if (i == Constantes.EXPORTACIONAPP_MODULO5 || i == Constantes.EXPORTACIONAPP_MODULO6 || i == Constantes.EXPORTACIONAPP_MODULO7) {
									obligatorio = true;
								}
								Log.i("VERSION" + i, "0 - " + version);
								JSONArray f_prov = json.getJSONArray("Ficheros");
								for (int j = 0; j < f_prov.length(); j++) {
									ficheros.add(f_prov.getString(j));
								}
							}
							c.close();
							db.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (ficheros.size() > 0) {

						int id = getSharedPreferences("MisDatos", Context.MODE_PRIVATE).getInt("id", -1);

						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						// Marks the update unfinished so back presses are ignored, and resets
						// obligatorio so that the next check starts from false.
						if (obligatorio) {
							terminado = false;
							obligatorio = false;
							alert.setMessage("Se requiere actualizacion obligatoria de la Base de Datos").setTitle("Actualizacion").setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									// The listener reads the ficheros field when the button is
									// clicked; a newer check that has replaced the field by then
									// hands over its own list.
									new DescargarDatos(context, ficheros, jsonObject).execute(new ArrayList[0]);
								}
							});
							// los usuarios de prueba pueden cancelar la actualización obligatoria
							if (!Constantes.USUARIOS_TEST.contains(id)) {
								alert.setCancelable(false);
							}
							alert.show();
						} else {
							// Choosing "En otro momento" only closes the dialog; the same files
							// are offered again on the next resume.
							alert.setMessage("Se requiere actualizacion de la Base de Datos").setTitle("Actualizacion").setNegativeButton("En otro momento", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									new DescargarDatos(context, ficheros, jsonObject).execute(new ArrayList[0]);
								}
							});
							// Not cancelable, so the user has to choose one of the two buttons.
							alert.setCancelable(false);
							alert.show();
						}
					} else {
						if (actualizaManual) {
							Toast.makeText(context, getString(R.string.bd_actualizada), Toast.LENGTH_LONG).show();
							actualizaManual = false;
						}

					}
				}
			}
		}

	/*************************************************************************************************
	 **	Método de petición de datos de login de usuario
	 ************************************************************************************************/
	class RefreshUser extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... uri) {

			// Sends the same credentials, version code and hardware string as RequestTask, to
			// refresh.php.
			SharedPreferences prefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
			HashMap<String, String> postDataParams = new HashMap<String, String>();
			int version=-1;
			postDataParams.put("tipo", prefs.getInt("Tipo",-1)+"");
			postDataParams.put("id", prefs.getInt("id",-1)+"");
			postDataParams.put("firma", prefs.getString("firma", ""));

			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			postDataParams.put("version",version+"");
			postDataParams.put("infoHardware","ANDROID;" + android.os.Build.MANUFACTURER+";"+android.os.Build.MODEL+";"+ Build.VERSION.RELEASE);
			Log.v("REFRESH",prefs.getInt("Tipo",-1)+" "+prefs.getInt("id",-1));
			return Constantes.envioPost(postDataParams,uri[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// NOK clears personal data (with false) and shows a toast, but unlike NUSER in
			// RequestTask it stays on this screen.
			if (result.startsWith("NOK")){
				Toast.makeText(context,getResources().getString(R.string.identificacion_mal),Toast.LENGTH_LONG).show();
				Constantes.borrarDatosPersonales(context,false);
			}else {
				SharedPreferences sharedPrefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				try {

					// Fields are copied one by one. A missing or mistyped field throws and skips
					// the rest, but apply below still saves those already put; if "Cif" is
					// missing, id, firma, Tipo and Nombre are still stored.
					JSONObject json = new JSONObject(result);

					editor.putInt("id", json.getInt("Id"));
					editor.putString("firma", json.getString("Contrasena"));
					editor.putInt("Tipo", json.getInt("Tipo"));
					editor.putString("Nombre", json.getString("Nombre"));
					editor.putString("Cif", json.getString("Cif"));
					editor.putString("Direccion", json.getString("Direccion"));
					// getString turns a JSON null into the text "null". Here and for the other
					// checked fields that becomes an empty string, while Direccion and
					// CodigoPostal keep "null".
					editor.putString("Localidad", !"null".equals(json.getString("Localidad")) ? json.getString("Localidad") : "");
					editor.putString("CodigoPostal", json.getString("CodigoPostal"));
					editor.putString("Provincia", !"null".equals(json.getString("Provincia")) ? json.getString("Provincia") : "");
					editor.putString("Pais", !"null".equals(json.getString("Pais")) ? json.getString("Pais") : "");
					editor.putString("Telefono", !"null".equals(json.getString("Telefono")) ? json.getString("Telefono") : "");
					editor.putString("Movil", !"null".equals(json.getString("Movil")) ? json.getString("Movil") : "");
					editor.putString("Fax", !"null".equals(json.getString("Fax")) ? json.getString("Fax") : "");
					// onNavigationDrawerItemSelected reads this value to shift drawer positions.
					editor.putInt("Ejecutivo", json.getInt("Ejecutivo"));
					Log.v("EJECUTIVO",""+json.getInt("Ejecutivo"));
					editor.putInt("Stock", json.getInt("Stock"));
					editor.putInt("StockValoracion", json.getInt("StockValoracion"));
					editor.putInt("StockValoracionValor", json.getInt("StockValoracionValor"));

				}catch (Exception e){
					e.printStackTrace();
				}
				editor.apply();
			}
		}
	}
	
		private void comprobarAlertas(){
				
				SharedPreferences prefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
	
				// A GET request that carries Tipo, id and firma as query parameters built from the
				// preferences.
				final String url = Constantes.URL_BASE + "/listarAlertas.php"+"?tipo="+prefs.getInt("Tipo",-1)+
						"&id="+prefs.getInt("id", -1)+"&firma="+prefs.getString("firma", "");
				
				
				StringRequest stringRequest = new StringRequest
				(Request.Method.GET, url, new Response.Listener<String>() {
					        @Override
					        public void onResponse(String response) {
				                // The raw reply is written to alertas.json before its status is
				                // checked, so a NUSER or NOK reply also replaces the cached file.
				                Constantes.guardaFichero("alertas.json",response,context);
				                if(response.startsWith("NUSER")) {
									Toast.makeText(context, context.getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();
									Constantes.borrarDatosPersonales(context,true);
									Intent i = new Intent(context,MainActivity.class);
									context.startActivity(i);
				            	}else if (response.startsWith("NOK")) {
									String[] datos = response.split("-");
									Toast.makeText(context, "ERROR: " + datos[1], Toast.LENGTH_LONG).show();
								}else{
									try{
										// The list is parsed from the file just written, not from
										// the response string.
										String datos = Constantes.leerFichero("alertas.json",context);
										JSONArray array = new JSONArray(datos);
										if (array.length()!=0){
											// Item 0 is shown exactly when the list is non-empty,
											// and the "alertas" preference records the same true
											// or false.
											menu_superior.getItem(0).setVisible(true);
                                            SharedPreferences.Editor editor=context.getSharedPreferences("MisDatos",Context.MODE_PRIVATE).edit();
                                            editor.putBoolean("alertas",true);
                                            editor.apply();
										}else{
											menu_superior.getItem(0).setVisible(false);
                                            SharedPreferences.Editor editor=context.getSharedPreferences("MisDatos",Context.MODE_PRIVATE).edit();
                                            editor.putBoolean("alertas",false);
                                            editor.apply();
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								}
					        }
				        }, new Response.ErrorListener() {
				            @Override
				            public void onErrorResponse(VolleyError error) {
				            	try {
									// On a network error, a readable alertas.json means the error
									// passes silently; only an IOException while reading it shows
									// the no-internet dialog that returns to Inicio.
									String datos = Constantes.leerFichero("alertas.json",context);
			                	} catch (IOException e) {
			                		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    					builder.setMessage(context.getString(R.string.no_internet)).setTitle("ERROR").setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    						@Override
			    						public void onClick(DialogInterface dialog, int which) {
			    							dialog.cancel();
			    							FragmentManager fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();
			    							Inicio fragment = new Inicio();
			    							fragmentManager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
			    						}
			    					});
			    					builder.show();
			                	} catch (Exception e1) {
									e1.printStackTrace();
								}
				            }
				        });
			
			// Add the request to the RequestQueue.
				PedidosSingleton.getInstance(context).addToRequestQueue(stringRequest);
	
		}
}

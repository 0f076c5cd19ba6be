/*
 * Login screen. It fills in the email saved by the last successful login. When the user accepts,
 * it posts the email, the password, the app version code and device details to identificar.php on
 * a background task. On success it stores the returned user profile in the "MisDatos" preferences,
 * registers the device and opens PantallaInicio. accionAceptar copies the field texts into
 * textousuario and textopsw before starting RequestTask, and both doInBackground and onPostExecute
 * read those copies. A reply starting with "NOK", or one missing any expected profile field, keeps
 * the user here with an error toast.
 */
package com.beldevik.albainox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * registroDispositivo, called after a successful login, is inherited from RegistroActivity.
 */
public class MainActivity extends RegistroActivity {
    Context context;
    EditText usuario,contrasena;
    /**
     * These are snapshots of the two fields taken in accionAceptar. The request and the stored
     * credentials use these copies, not whatever the fields hold when the reply arrives.
     */
    String textousuario,textopsw;
    Button aceptar,cancelar;
    ProgressBar progreso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;




        progreso = (ProgressBar)findViewById(R.id.progreso);
        progreso.setVisibility(View.INVISIBLE);

        usuario = (EditText)findViewById(R.id.textoUsuario);
        // The "email" key is written in onPostExecute on success, so an empty default means no
        // earlier login on this device.
        SharedPreferences prefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        String email = prefs.getString("email", "");

        if (email.length() != 0){
            usuario.setText(email);
        }


        contrasena = (EditText)findViewById(R.id.textoContrasena);
        // The password field's listener lets Enter or D-pad center submit the form, the same as
        // the accept button.
        contrasena.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down triggers the login, so one key press sends one request. Key-up and
                // other keys return false and go on to normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            accionAceptar();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });


        aceptar = (Button)findViewById(R.id.botonAceptar);
        cancelar = (Button)findViewById(R.id.botonCancelar);



        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accionAceptar();
            }
        });




        // Cancel does not close this screen. It opens CatalogoWeb on top of it.
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent I = new Intent(MainActivity.this,CatalogoWeb.class);
                startActivity(I);
            }
        });

    }





    private void accionAceptar () {
        // The progress bar is hidden again on every outcome: the no-network dialog's OK, a "NOK"
        // reply, a parse failure, and success.
        progreso.setVisibility(View.VISIBLE);
        textousuario= usuario.getText().toString();
        textopsw= contrasena.getText().toString();
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Any active network counts as online. With none, nothing is sent and a dialog explains
        // why.
        if (networkInfo != null  )
        {
            String url = Constantes.URL_BASE + "/identificar.php";
            RequestTask tarea = new RequestTask();
            tarea.execute(url);
            Log.i("URL", url);

        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.no_internet))
                    .setTitle("ERROR")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            progreso.setVisibility(View.INVISIBLE);

                        }
                    });
            builder.show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back finishes this screen and also sends the whole task to the background instead of
        // returning to an earlier screen.
        finish();
        moveTaskToBack(true);
    }

    class RequestTask extends AsyncTask<String,String,String>
    {
        @Override
        protected String doInBackground(String... uri) {

            // These keys become the POST fields sent by Constantes.envioPost. Its returned string
            // is passed as-is to onPostExecute.
            HashMap nombreValores = new HashMap();

            nombreValores.put("email", textousuario);
            nombreValores.put("pwd", textopsw);

            // If the package info lookup throws, the server receives "-1" as the version.
            int versionApp = -1;
            try {
                versionApp = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;

            } catch (Exception e) {
                e.printStackTrace();
            }

            nombreValores.put("version", ""+versionApp);

            // This builds one semicolon-separated string such as "ANDROID;maker;model;release"
            // from the Build constants.
            String info = "ANDROID;"+android.os.Build.MANUFACTURER + ";"
                    + android.os.Build.MODEL + ";"
                    + android.os.Build.VERSION.RELEASE ;

            nombreValores.put("infoHardware", info);

            return Constantes.envioPost(nombreValores, uri[0]);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A reply beginning with "NOK" is treated as rejected credentials, and the personal
            // data is cleared through Constantes.
            if (result.startsWith("NOK")) {

                Toast.makeText(context, getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();

                Constantes.borrarDatosPersonales(context,false);

                progreso.setVisibility(View.INVISIBLE);
            }
            else
            {
                // All profile values go into this editor and are saved only by apply further down.
                // If parsing fails, the catch returns first, so none of them are stored.
                SharedPreferences prefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("email", textousuario);
                editor.putString("contrasena", textopsw);
                try {
                    // Solo se registra la longitud: la respuesta contiene la firma del usuario
                    Log.e("USUARIO-->", "" + result.length());
                    JSONObject Usuario = new JSONObject(result.toString());
                    editor.putInt("id", Usuario.getInt("Id"));
                    editor.putString("firma", Usuario.getString("Contrasena"));

                    // The stored signature is compared case-insensitively with the new one. If it
                    // is empty or different, the PedidoActual table is emptied and idCliente
                    // reset, so a pending order is not kept when the signature changes.
                    String oldFirma = prefs.getString("last_firma","");

                    if(oldFirma.isEmpty() || !prefs.getString("last_firma","").equalsIgnoreCase(Usuario.getString("Contrasena"))) {
                        AlbainoxSQLiteHelper usdbh = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                        SQLiteDatabase db = usdbh.getWritableDatabase();
                        db.execSQL("DELETE FROM PedidoActual");
                        db.close();
                        editor.putString("idCliente", "");
                    }

                    editor.putInt("Tipo", Usuario.getInt("Tipo"));
                    editor.putString("Nombre", Usuario.getString("Nombre"));
                    editor.putString("Cif", Usuario.getString("Cif"));
                    editor.putString("Direccion", Usuario.getString("Direccion"));
                    // org.json's getString turns a JSON null into the text "null". The optional
                    // address and contact fields store "" in that case instead.
                    String localidad = (!"null".equals(Usuario.getString("Localidad"))) ? Usuario.getString("Localidad") : "";
                    editor.putString("Localidad", localidad);
                    editor.putString("CodigoPostal", Usuario.getString("CodigoPostal"));
                    String provincia = (!"null".equals(Usuario.getString("Provincia"))) ? Usuario.getString("Provincia") : "";
                    editor.putString("Provincia", provincia);
                    String pais = (!"null".equals(Usuario.getString("Pais"))) ? Usuario.getString("Pais") : "";
                    editor.putString("Pais", pais);
                    String telefono = (!"null".equals(Usuario.getString("Telefono"))) ? Usuario.getString("Telefono") : "";
                    editor.putString("Telefono", telefono);
                    String movil = (!"null".equals(Usuario.getString("Movil"))) ? Usuario.getString("Movil") : "";
                    editor.putString("Movil", movil);
                    String fax = (!"null".equals(Usuario.getString("Fax"))) ? Usuario.getString("Fax") : "";
                    editor.putString("Fax", fax);
                    editor.putInt("Ejecutivo", Usuario.getInt("Ejecutivo"));
                    editor.putInt("Stock", Usuario.getInt("Stock"));
                    editor.putInt("StockValoracion", Usuario.getInt("StockValoracion"));
                    editor.putInt("StockValoracionValor", Usuario.getInt("StockValoracionValor"));

                    // For any Tipo other than 2, the user's own Id becomes idCliente. For Tipo 2
                    // it keeps its previous value, or "" if it was just reset above.
                    if (Usuario.getInt("Tipo") != 2) {
                        editor.putString("idCliente", Usuario.getString("Id"));
                    }
                }
                catch(Exception exc){
                    exc.printStackTrace();
                    // Una respuesta sin los datos del usuario no da acceso
                    Toast.makeText(context, getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();
                    progreso.setVisibility(View.INVISIBLE);
                    return;
                }
                editor.apply();
                Toast.makeText(context, getResources().getString(R.string.identificacion_ok), Toast.LENGTH_LONG).show();

                // This happens only after the profile has been saved.
                registroDispositivo(context);

                Intent I = new Intent(MainActivity.this, PantallaInicio.class);
                startActivity(I);
                progreso.setVisibility(View.INVISIBLE);
                // Finishing here means Back from PantallaInicio does not return to the login form.
                finish();

            }



        }
    }
}

/*
 * Decides where the app goes at start-up, based on the saved login data. A stored "firma" together
 * with an active network starts RequestTask, which posts the saved credentials and device details
 * to identificar.php. A reply starting with "NOK" clears personal data and opens MainActivity; any
 * other reply registers the device and opens PantallaInicio. Without a network it opens
 * PantallaInicio directly, and without a firma it opens CatalogoWeb.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;

public class InicioActivity extends RegistroActivity {

    Context context;
    SharedPreferences prefs;
    ProgressBar progreso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);



        //CONTEXTO
        context=this;

        //Progress bar.
        progreso=(ProgressBar) findViewById(R.id.progreso);
        progreso.setVisibility(ProgressBar.VISIBLE);


        //COMPROBACION DE SI TENEMOS DATOS DE INICIO DE SESION
        prefs = getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

        // An empty or missing firma skips the login check entirely.
        String firma=prefs.getString("firma","");

        //Si hay firma guardada se intenta identificar al usuario.
        if (firma.length()>0){


            //COMPROBAR CONECTIVIDAD
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means no connection. The user is then sent to PantallaInicio
            // without contacting the server.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            //Si hay acceso a internet hay que mandar a autenticar.
            if (activeNetwork != null) {
                String[] params = new String[ 1 ];

                //Identificar.
                params[ 0 ] = Constantes.URL_BASE + "/identificar.php";


                RequestTask tarea = new RequestTask();
                tarea.execute(params);
            }else{


                Intent inicio = new Intent(this, PantallaInicio.class);
                startActivity(inicio);
                progreso.setVisibility(ProgressBar.INVISIBLE);
            }


        }else{ //Sino volvemos al catalogo.
            // The progress bar made visible above is not hidden on this path.
            Intent inicio = new Intent(this, CatalogoWeb.class);
            startActivity(inicio);
        }

    }


    /**
     * doInBackground runs off the main thread and onPostExecute runs on it, so the Toast and the
     * activity starts are on the UI thread.
     */
    class RequestTask extends AsyncTask< String, String, String > {
        @Override
        protected String doInBackground(String... uri ) {


            HashMap<String, String> dataUser = new HashMap <String, String> ();

            dataUser.put("email", prefs.getString("email", ""));
            dataUser.put("pwd", prefs.getString("contrasena", ""));

            // Stays -1 if the package lookup throws, and the request is still sent with that
            // value.
            int codigoVersion=-1;

            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
                codigoVersion=info.versionCode;


            } catch (Exception e) {
                e.printStackTrace();
            }

            dataUser.put("version", codigoVersion+"");

            // Fields are separated by ";", for example "ANDROID;<manufacturer>;<model>;<release>".
            String info="ANDROID;"+android.os.Build.MANUFACTURER+";"+ android.os.Build.MODEL+";"+Build.VERSION.RELEASE;
            dataUser.put("infoHardware",info);
            return Constantes.envioPost(dataUser, uri[0]);
        }

        @Override
        protected void onPostExecute(String resultado) {
            super.onPostExecute(resultado);

            // Only a reply starting with "NOK" counts as a failed login. Any other reply,
            // including an empty one, is treated as success.
            if (resultado.startsWith("NOK")){

                Toast.makeText(InicioActivity.this.context, getResources().getString(R.string.identificacion_mal), Toast.LENGTH_LONG).show();
                // Personal data is cleared before MainActivity opens, so a later start finds no
                // firma and goes to CatalogoWeb.
                Constantes.borrarDatosPersonales(context,true);
                Intent i=new Intent(InicioActivity.this,MainActivity.class);
                startActivity(i);
                progreso.setVisibility(ProgressBar.INVISIBLE);

            }else{
                // Device registration runs only after a successful identification, and before
                // PantallaInicio opens.
                registroDispositivo(context);


                Intent inicio = new Intent(InicioActivity.this, PantallaInicio.class);
                startActivity(inicio);
                progreso.setVisibility(ProgressBar.INVISIBLE);
            }

        }
    }
}

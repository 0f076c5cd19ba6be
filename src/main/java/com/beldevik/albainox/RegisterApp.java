/*
 * Registers the device for Google Cloud Messaging push notifications on a background thread and
 * reports the outcome. doInBackground reads the Android ID, plus the user id and Tipo from the
 * "MisDatos" preferences, and stores the device id there. It then registers with GCM and passes
 * the resulting registration id to the notification server as a GET request through the
 * PedidosSingleton queue. Last, it saves that id with the app version in a preferences file named
 * after InicioActivity. An IOException from registration skips both the send and the save, and
 * onPostExecute logs the resulting message.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class RegisterApp extends AsyncTask<Void, Void, String> {

    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "GCMRelated";
    GoogleCloudMessaging gcm;
    Context ctx;
    /**
     * Instance fields rather than locals so that sendRegistrationIdToBackend can read the values
     * doInBackground has just set.
     */
    String deviceId = null;
    String gcmId = null;
    private int appVersion;
    int idUser = -1;
    int tipo = 0;

    public RegisterApp(Context ctx, GoogleCloudMessaging gcm, int appVersion) {
        this.ctx = ctx;
        this.gcm = gcm;
        this.appVersion = appVersion;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        String msg = "";
        try {

            // A null client from the caller is replaced with the shared instance.
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(ctx);
            }
            deviceId = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            SharedPreferences prefs =
                    ctx.getSharedPreferences(
                            "MisDatos", Context.MODE_PRIVATE);

            // Both fall back to -1 when no user is stored, and are sent to the server as -1.
            idUser = prefs.getInt("id", -1);
            tipo = prefs.getInt("Tipo", -1);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("deviceId", deviceId);
            editor.apply();

            Log.e("DEVICE_ID-->", deviceId);
            // gcm.register blocks on the network, which is why all of this runs in doInBackground;
            // when it throws, control jumps straight to the catch, and nothing is sent or saved.
            gcmId = gcm.register(SENDER_ID);
            Log.e("GCM_ID-->", gcmId + "");

            msg = "Device registered, registration ID=" + gcmId;

            // Enviamos el registro a nuestro servidor
            sendRegistrationIdToBackend();

            // Persists the registration ID in shared preferences
            storeRegistrationId(ctx, gcmId);
        } catch (IOException ex) {
            // Only IOException is caught; other exceptions escape the task.
            msg = "Error :" + ex.getMessage();
        }
        return msg;
    }

    /**
     * Uses its own preferences file keyed by InicioActivity's simple name, separate from
     * "MisDatos"; appVersion is stored with the id so the two can be compared later.
     */
    private void storeRegistrationId(Context ctx, String gcmId) {
        final SharedPreferences prefs = ctx.getSharedPreferences(
                InicioActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", gcmId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    private void sendRegistrationIdToBackend() {
        URI url = null;

        try {
            // Sends the four values as query parameters DeviceId, GcmId, Id and tipo.
            url = new URI(Constantes.URL_NOTIFICACIONES + "?" +
                    "DeviceId=" + deviceId + "&GcmId=" + gcmId + "&Id=" + idUser + "&tipo=" + tipo + "");
            Log.i("URL_ENVIO", url.toString() + "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("REGISTER_GCM-->", response.toString() + "");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ERROR REGISTER GCM-->", error.getMessage() + "");
            }
        });
        // La envía la cola común de PedidosSingleton; termina después de doInBackground.
        PedidosSingleton.getInstance(ctx).addToRequestQueue(stringRequest);
    }

    @Override
    protected void onPostExecute(String msg) {
        super.onPostExecute(msg);
        // Runs on the main thread with either the success text or the error text from
        // doInBackground.
        Log.e("REGISTER NOTIF-->", msg);
    }
}

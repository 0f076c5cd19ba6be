package com.beldevik.albainox;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Actividad base que registra el dispositivo para recibir notificaciones.
 */
public class RegistroActivity extends AppCompatActivity {

    /**
     * Registra el dispositivo en segundo plano si las notificaciones están activadas y no hay un
     * registration id guardado para la versión actual de la aplicación.
     */
    protected void registroDispositivo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("NOTIFICACION", true)) {
            return;
        }

        int codigoVersion = -1;
        try {
            codigoVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Mismo fichero y claves que escribe RegisterApp
        SharedPreferences registro = context.getSharedPreferences(InicioActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = registro.getString("registration_id", "");
        int versionGuardada = registro.getInt("appVersion", Integer.MIN_VALUE);

        if (registrationId.isEmpty() || versionGuardada != codigoVersion) {
            new RegisterApp(context, GoogleCloudMessaging.getInstance(context), codigoVersion).execute();
        }
    }
}

/*
 * STAND-IN (sustituto): play-services-gcm no lo sirve ningún repositorio. Esta clase se ha
 * escrito a partir de los usos del proyecto (GcmIntentService, RegisterApp) y solo tiene lo que
 * ellos llaman. No contacta con ningún servidor: register entrega un id aleatorio.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instancia;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instancia == null) {
            instancia = new GoogleCloudMessaging();
        }
        return instancia;
    }

    /**
     * Tipo del mensaje según el extra "message_type"; sin él es un mensaje normal.
     */
    public String getMessageType(Intent intent) {
        String tipo = intent.getStringExtra("message_type");
        return tipo == null ? MESSAGE_TYPE_MESSAGE : tipo;
    }

    /**
     * Entrega un registration id nuevo, sin red.
     */
    public String register(String... senderIds) throws IOException {
        return "registro-" + UUID.randomUUID();
    }
}

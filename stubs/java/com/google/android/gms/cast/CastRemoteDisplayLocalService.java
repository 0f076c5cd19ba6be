/*
 * STAND-IN (sustituto): play-services-cast no lo sirve ningún repositorio. Solo existe para que
 * compile com.google.android.gms.cast.zzaa (código descompilado suelto, sin uso en la app) y
 * tiene únicamente los miembros que zzaa llama.
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.util.Log;

public abstract class CastRemoteDisplayLocalService extends Service {

    /** Campo interno de la biblioteca que zzaa deja a null al terminar de parar la pantalla remota **/
    private Object pendiente;

    /** Registra un mensaje de estado **/
    void zzdn(String mensaje) {
        Log.d("CastRemoteDisplay", mensaje);
    }

    /** Con el nombre del accesor sintético que usa zzaa **/
    static void access$4100(CastRemoteDisplayLocalService servicio, Object valor) {
        servicio.pendiente = valor;
    }
}

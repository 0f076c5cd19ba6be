/*
 * Keeps a single Volley request queue for the process, and an ImageLoader that sends its requests
 * through that same queue. Both are reached through getInstance. The first call to getInstance
 * builds the object: it stores the application context, creates the queue from it, and wraps the
 * queue in an ImageLoader with an LruBitmapCache sized by LruBitmapCache.getCacheSize. Every image
 * the loader fetches is decoded as RGB_565. When the server lets the response be cached, the
 * loader's cache entry stays fresh for 30 days. addToRequestQueue sends any other request over the
 * same queue.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

public class PedidosSingleton {
    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static PedidosSingleton singleton = null;
    private RequestQueue requestQueue;
    /**
     * Static so that getRequestQueue can reach it; the constructor always stores the application
     * context here rather than the context it was given.
     */
    private static Context context;
    private ImageLoader imageLoader;

    private PedidosSingleton(Context context) {
        // This must run before getRequestQueue, which builds the queue from this field.
        PedidosSingleton.context = context.getApplicationContext();
        requestQueue = getRequestQueue();
        // The overridden makeImageRequest differs from the default only in the RGB_565 bitmap
        // config and in the rewritten cache lifetime below.
        imageLoader = new ImageLoader(requestQueue, new LruBitmapCache(LruBitmapCache.getCacheSize(context))) {
            @Override
            protected Request<Bitmap> makeImageRequest(final String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
                return new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // Reporting under the same cacheKey lets the loader match the bitmap to
                        // the memory-cache slot and the views that asked for it.
                        onGetImageSuccess(cacheKey, response);
                    }
                }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onGetImageError(cacheKey, error);
                    }
                }){
                    @Override
                    public Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
                        Response<Bitmap> ret = super.parseNetworkResponse(response);
                        // Una respuesta fallida, o sin entrada de caché porque el servidor
                        // prohíbe guardarla, se pasa tal cual.
                        if (!ret.isSuccess() || ret.cacheEntry == null) {
                            return ret;
                        }
                        long now = System.currentTimeMillis();
                        // 30 × 24 × 60 × 60 = 2,592,000 is computed as an int; multiplying by
                        // 1000L makes 2,592,000,000 a long, which is past the int range.
                        long thirtyDaysInMillis = 30 * 24 * 60 * 60 * 1000L;
                        Cache.Entry entry = ret.cacheEntry;
                        // Si el servidor deja guardarla, la imagen se da por fresca 30 días desde
                        // la descarga, digan lo que digan sus cabeceras. ttl es un instante en
                        // milisegundos, no una duración.
                        entry.ttl = now + thirtyDaysInMillis;
                        return Response.success(ret.result, entry);
                    }
                };
            }
        };
    }

    /**
     * Devuelve la unica instancia de esta clase
     */
    public static synchronized PedidosSingleton getInstance(Context context) {
        if (singleton == null) {
            singleton = new PedidosSingleton(context);
        }
        return singleton;
    }

    // Peticiones / Cola
    public RequestQueue getRequestQueue() {
        // Lazy creation; the constructor is the first caller, so later calls return the same
        // queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    // ImageLoader
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void addToRequestQueue(Request req) {
        getRequestQueue().add(req);
    }
}

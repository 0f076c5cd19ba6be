package com.beldevik.albainox;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Caché en memoria de las imágenes de Volley. El tamaño se mide en bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    /**
     * Bytes para tres pantallas completas de imágenes a 4 bytes por píxel.
     */
    public static int getCacheSize(Context context) {
        DisplayMetrics pantalla = context.getResources().getDisplayMetrics();
        int bytesPantalla = pantalla.widthPixels * pantalla.heightPixels * 4;
        return bytesPantalla * 3;
    }
}

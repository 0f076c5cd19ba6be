/*
 * A full-screen gallery, locked to landscape, that pages through images stored in the app's cache
 * directory. The file names arrive as an ArrayList of strings in the "IMAGENES" intent extra.
 * TouchImageAdapter builds one TouchImageView per page inside the ExtendedViewPager, and the pager
 * adds and removes these views as pages come and go.
 */
package com.beldevik.albainox;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Galeria extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galeria);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ExtendedViewPager mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new TouchImageAdapter());
    }

    private class TouchImageAdapter extends PagerAdapter {
        /**
         * Read when the adapter is built in onCreate, so the extra must be present; without it the
         * field is null and getCount throws.
         */
        private final ArrayList<String> imagenes = (ArrayList<String>) getIntent().getSerializableExtra("IMAGENES");
        public TouchImageAdapter() {
        }
        @Override
        public int getCount() {
            return imagenes.size();
        }
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            FileInputStream ficheroImagen = null;
            try {
                // Names are resolved relative to the cache directory, so an entry "foto1.jpg"
                // reads that file inside getCacheDir().
                File file = new File(getApplicationContext().getCacheDir(), imagenes.get(position));
                ficheroImagen = new FileInputStream(file);
                Log.i("FICHERO", file.getName());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            Drawable imagen = Drawable.createFromStream(ficheroImagen, null);
            try {
                // The stream is closed after decoding, since the Drawable no longer needs it.
                if (ficheroImagen != null) ficheroImagen.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            TouchImageView touchImageView = new TouchImageView(container.getContext());
            touchImageView.setImageDrawable(imagen);
            // The view itself is the page key: it is added to the container and returned here,
            // matched by identity in isViewFromObject, and removed in destroyItem.
            container.addView(touchImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return touchImageView;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}

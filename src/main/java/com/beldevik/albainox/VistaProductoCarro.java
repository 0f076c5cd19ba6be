/*
 * Builds one shopping-cart row from a Producto: it inflates a layout into itself, fills the name,
 * quantity, price, discount, total, code and stock views once, and requests the product image
 * through the Volley image loader. Its click handlers cast the hosting fragment to ListadoCarro
 * and keep three things in step: the SQLite cart row, the fragment's datosProductos list and
 * listaProductos layout, and the cart total. Tapping the name opens a FichaProducto sheet. Tapping
 * the quantity opens a numeric dialog that reprices the line. The inner AsyncTask downloads an
 * image directly and writes a PNG copy to the cache directory.
 */
package com.beldevik.albainox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class VistaProductoCarro extends LinearLayout {

    /**
     * The click handlers read this field when they run, so a product set later through setProducto
     * is the one deleted or repriced, even though the views keep the values filled in by
     * inicializar.
     */
    public Producto producto;
    LinearLayout r_layout;
    TextView nombre;
    TextView cantidad;
    TextView precio;
    TextView precioTotal;
    TextView descuento;
    TextView codigo;
    NetworkImageView imagenProducto;
    ProgressBar progreso;
    ImageView stockImg;
    TextView textoStock;
    ImageButton borrar;
    Context context;
    Fragment fragment;

    /**
     * Context and fragment are assigned before inicializar because it reads both. The name handler
     * needs the context to be a FragmentActivity, and every handler that touches the cart needs
     * the fragment to be a ListadoCarro, or the cast throws ClassCastException when the user
     * clicks.
     */
    public VistaProductoCarro(Context context, Producto producto, Fragment fragment) {
        super(context);
        this.context = context;
        this.producto = producto;
        this.fragment = fragment;
        inicializar();
    }

    public Producto getProducto() {
        return producto;
    }

    public void setProducto(Producto producto) {
        this.producto = producto;
    }

    private void inicializar() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated layout becomes a child of this view, so findViewById
        // on this view finds linearCarro.
        inflater.inflate(R.layout.producto_carro, this, true);

        r_layout = findViewById(R.id.linearCarro);

        nombre = r_layout.findViewById(R.id.textProducto);
        nombre.setText(producto.getNombre());

        cantidad = r_layout.findViewById(R.id.textCantidad);
        cantidad.setText(context.getString(R.string.cantidad_carro) + ": " + producto.getCantidad());

        context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        precio = r_layout.findViewById(R.id.textPrecio);
        // String.format uses the default locale, so 12.5 shows as "12.50 €" or "12,50 €" depending
        // on the device.
        precio.setText(String.format("%.2f", producto.getPrecio()) + " €");

        descuento = r_layout.findViewById(R.id.textDto);
        // When the discount is zero the label is not set and keeps whatever text the layout gives
        // it.
        if (producto.getDescuento() != 0) {
            descuento.setText("-" + producto.getDescuento() + "%");
        }

        precioTotal = r_layout.findViewById(R.id.textPrecioTotal);
        precioTotal.setText(String.format("%.2f", producto.getPrecioTotal()) + " €");

        codigo = r_layout.findViewById(R.id.textCodigo);
        codigo.setText(producto.getCodigo());

        imagenProducto = r_layout.findViewById(R.id.imagenProducto);
        // The image is requested only when the name is non-empty and is not the word "null" in any
        // letter case. Otherwise the NetworkImageView keeps its layout default.
        if (!producto.getImagen_nombre().isEmpty() && !producto.getImagen_nombre().equalsIgnoreCase("null")) {
            ImageLoader imageLoader = PedidosSingleton.getInstance(context).getImageLoader();
            imagenProducto.setImageUrl(Constantes.URL +
                    "/files/productos/productos/P/" + producto.getImagen_nombre(), imageLoader);
        }

        stockImg = r_layout.findViewById(R.id.imagenDisponible);
        textoStock = r_layout.findViewById(R.id.textStock);
        // Producto decides the stock icon and text from the stock-out date.
        producto.mostrarStock(context, stockImg, textoStock, producto.getFecharoturastock());

        borrar = r_layout.findViewById(R.id.borrar);
        borrar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The database row is deleted first. Then the view and the list entry are removed,
                // and the fragment recomputes its total.
                AlbainoxSQLiteHelper db = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                db.borraProducto(producto.getIdProducto());
                // indexOf must run before remove, because afterwards it would return -1. The index
                // is used as the child position in listaProductos, which holds only if both
                // collections list the products in the same order.
                int posicion = ((ListadoCarro) fragment).datosProductos.indexOf(producto);
                ((ListadoCarro) fragment).listaProductos.removeViewAt(posicion);
                ((ListadoCarro) fragment).datosProductos.remove(producto);
                ((ListadoCarro) fragment).recargaTotal();
            }

        });

        nombre.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The replace is added to the back stack, so pressing Back returns to the cart.
                FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                FichaProducto ficha = new FichaProducto();
                ficha.setProducto(producto);
                fragmentManager.beginTransaction().replace(R.id.container, ficha).addToBackStack(null).commit();
            }
        });

        cantidad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListadoCarro) fragment).alert = new AlertDialog.Builder(context);
                ((ListadoCarro) fragment).alert.setTitle(getResources().getString(R.string.cantidad));
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.requestFocus();
                ((ListadoCarro) fragment).alert.setView(input);

                ((ListadoCarro) fragment).alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A helper is opened on each confirm; the cart row is updated through it
                        // after the view is repriced.
                        AlbainoxSQLiteHelper db = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
                        String value = input.getText().toString();
                        // An empty entry falls back to the product's minimum units, so with a
                        // minimum of 6 the value becomes "6".
                        if (value.isEmpty()) {
                            value += producto.getUnidadesminimas();
                        }
                        producto.setCantidadCarro(value, context);
                        SharedPreferences sharedPrefs = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
                        // This runs after setCantidadCarro, so the price is looked up for the new
                        // quantity. idCliente must be stored in MisDatos as an integer string for
                        // parseInt to succeed. The returned map supplies both "Precio" and
                        // "Descuento".
                        HashMap<String, Double> precio = Constantes.calculaPrecio(context, producto.getIdProducto(), Integer.parseInt(sharedPrefs.getString("idCliente", "")), producto.getCantidad());
                        producto.setPrecio(precio.get("Precio"));
                        producto.setDescuento(precio.get("Descuento"));
                        VistaProductoCarro.this.precio.setText(String.format("%.2f", producto.getPrecio()) + " €");
                        if (precio.get("Descuento") != 0) {
                            Double precioActual = precio.get("Precio");
                            // Applies the percentage to the unit price before multiplying. For a
                            // price of 10.0, a discount of 15 and a quantity of 4, porcentaje is
                            // 0.85, the unit price becomes 8.5 and the total is 34.0.
                            Double porcentaje = 1.0 - (precio.get("Descuento") / 100.00);
                            precioActual = precioActual * porcentaje;
                            producto.setPrecioTotal(precioActual * producto.getCantidad());
                            descuento.setText("-" + precio.get("Descuento") + "%");
                        } else {
                            // With no discount the total is the price times the quantity, and the
                            // discount label is cleared so an earlier percentage does not linger.
                            producto.setPrecioTotal(precio.get("Precio") * producto.getCantidad());
                            descuento.setText("");
                        }
                        cantidad.setText(context.getString(R.string.cantidad_carro) + ": " + producto.getCantidad());
                        precioTotal.setText(String.format("%.2f", producto.getPrecioTotal()) + " €");
                        // The row stores the undiscounted unit price, the discount and the
                        // discounted line total, matching what the view shows.
                        db.actualizaCantidad(producto.getIdProducto(), String.format("%d", producto.getCantidad()), precio.get("Precio"), producto.getPrecioTotal(), producto.getDescuento());
                        ((ListadoCarro)fragment).recargaTotal();
                    }
                });

                ((ListadoCarro) fragment).alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }
                );
                ((ListadoCarro) fragment).dialog = ((ListadoCarro) fragment).alert.create();
                ((ListadoCarro) fragment).dialog.show();

                // The listener is attached after show, so the dialog and its positive button
                // already exist when Enter is pressed.
                input.setOnKeyListener(new OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        // Only ACTION_DOWN is handled, so one Enter press confirms once rather
                        // than on both down and up. Returning true consumes the key, and any other
                        // key falls through to the EditText.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            ((ListadoCarro) fragment).dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                            return true;
                        }
                        return false;
                    }
                });
            }

        });
    }

    /**
     * Downloads a product image with HttpURLConnection off the UI thread, keeps a PNG copy in the
     * app cache, then shows the bitmap and hides the progress bar.
     */
    private class CargarImagenTask extends AsyncTask<Void, Void, Bitmap> {

        ImageView imagenProducto;
        Bitmap imagen;
        Producto producto;
        ProgressBar progreso;

        public CargarImagenTask(Bitmap imagen, Producto producto, ProgressBar progreso, ImageView imagenProducto) {
            this.imagen = imagen;
            this.producto = producto;
            this.progreso = progreso;
            this.imagenProducto = imagenProducto;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // The bitmap passed to the constructor is discarded, so a failed download leaves
            // imagen null.
            imagen = null;
            try {
                String imagenUrl = Constantes.URL +
                        "/files/productos/productos/P/" + producto.getImagen_nombre();
                URL url = new URL(imagenUrl);
                Log.i("SADFSDF", url.toString());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                imagen = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Nothing to cache if the download failed
            if (imagen == null) {
                return null;
            }

            // The file name is the product id followed by "P.png", for example "42P.png" for id
            // 42. A later download for the same product overwrites it.
            File file = new File(context.getCacheDir(), producto.getIdProducto() + "P" + ".png");

            try {
                FileOutputStream fOut = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(fOut);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                imagen.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
                bos.close();
            } catch (FileNotFoundException e) {
                Log.w("TAG", "Error saving image file: " + e.getMessage());
            } catch (IOException e) {
                Log.w("TAG", "Error saving image file: " + e.getMessage());
            }

            return imagen;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. A null result clears the image, and the progress bar is
            // hidden whether or not the download succeeded.
            imagenProducto.setImageBitmap(result);
            progreso.setVisibility(INVISIBLE);
        }
    }
}

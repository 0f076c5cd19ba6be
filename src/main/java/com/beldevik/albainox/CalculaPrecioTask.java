/*
 * Gets a product's unit price off the main thread and writes it into a list row. doInBackground
 * reads the client id saved under "MisDatos" and passes it, with the product id and quantity, to
 * Constantes.calculaPrecio, then returns the "Precio" entry of the result. onPostExecute shows
 * that price. If the row has a total field, it also shows price times quantity and stores that
 * total on the Producto.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

public class CalculaPrecioTask extends AsyncTask<Void, Void, Double> {

    Context context;
    int idProducto;
    int cantidad;
    private View item;
    Producto producto;

    public CalculaPrecioTask(Context context, int idProducto, int cantidad, View item, Producto producto) {
        this.context = context;
        this.idProducto = idProducto;
        this.cantidad = cantidad;
        this.item = item;
        this.producto = producto;
    }

    @Override
    protected Double doInBackground(Void... params) {
        SharedPreferences preferencias = context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        // An idCliente must already be saved, because parseInt throws NumberFormatException on the
        // "" default.
        return (Double) Constantes.calculaPrecio(context, idProducto, Integer.parseInt(preferencias.getString("idCliente", "")), cantidad).get("Precio");
    }

    @Override
    protected void onPostExecute(Double precio) {

        ((TextView) item.findViewById(R.id.textPrecio)).setText(String.format("%.2f",precio)+" €");
        // Rows without a total field show only the unit price. For example, price 2.5 with
        // cantidad 4 shows a total of 10.00 € (10,00 € in a comma locale) and stores 10.0 on the
        // product.
        if(item.findViewById(R.id.textPrecioTotal)!=null) {
            ((TextView) item.findViewById(R.id.textPrecioTotal)).setText(String.format("%.2f",precio * cantidad)+" €");
            producto.setPrecioTotal(precio*cantidad);
        }

    }
}

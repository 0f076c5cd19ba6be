/*
 * Offers Producto suggestions for an autocomplete field by matching the typed text, ignoring case,
 * anywhere inside each product's code. The starting products are copied into tempItems at
 * construction, so every search scans that copy and not the list the adapter shows.
 * performFiltering collects matches into a new suggestions list, and publishResults clears the
 * adapter and refills it with them. Choosing a suggestion writes its code into the field.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class AutocompletarAdapter extends ArrayAdapter<Producto> implements Filterable {
    Context context;
    int resource;
    List<Producto> items;
    /**
     * Every search scans this copy, because clear() and add() in publishResults change the list
     * the adapter shows.
     */
    List<Producto> tempItems;
    List<Producto> suggestions;


    public AutocompletarAdapter(Context context, int resource, List<Producto> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
        this.items = items;
        tempItems = new ArrayList<>(items); // this makes the difference.
        suggestions = new ArrayList<>();
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Producto) resultValue).getCodigo();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // Lista nueva en cada búsqueda: no se vacía la que publishResults está recorriendo
                suggestions = new ArrayList<>();
                for (Producto producto : tempItems) {
                    // Both sides are lowercased, so typing "ab" matches the codes "AB-12" and
                    // "xAbc" but not "A-B".
                    if (producto.getCodigo().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(producto);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Producto> filterList = (ArrayList<Producto>) results.values;
            // If nothing matched, or the constraint was null and count stayed 0, the previous
            // suggestions stay on screen instead of being emptied.
            if (results != null && results.count > 0) {
                clear();
                for (Producto producto : filterList) {
                    add(producto);
                    notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public Filter getFilter() {
        return nameFilter;
    }
}

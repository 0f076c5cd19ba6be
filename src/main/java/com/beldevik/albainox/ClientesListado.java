/*
 * Shows the clients from the local SQLite database as a searchable list and lets the user open one
 * or pick it as the current client. onCreateView loads every row into listaClientes once, then
 * hands that list to AdaptadorClientes. Text typed in the search field goes through the adapter's
 * ModelFilter, which rebuilds the visible rows from a full copy kept inside the adapter. Tapping a
 * row opens VistaCliente. The row's button instead saves the client id in the "MisDatos"
 * preferences, empties PedidoActual and moves on to a screen chosen by previo.
 */
package com.beldevik.albainox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class ClientesListado extends TrackerFragment {
	
	/**
	 * Filled by the query in onCreateView. It is also the adapter's backing list, so each filter
	 * pass clears and refills it.
	 */
	ArrayList<Cliente> listaClientes;
	Context context;
	ListView lista;
	EditText campoBuscar;
	AdaptadorClientes adapterClientes;
	/**
	 * Chooses where the row button leads after a client is picked: 1 opens MisPedidosListado, and
	 * any other value opens ListadoCarro.
	 */
	public int previo=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	View rootView = inflater.inflate(R.layout.layout_clientes, container, false);
	
	context= rootView.getContext();
	lista = (ListView) rootView.findViewById(R.id.listViewClientes);
	
	SharedPreferences prefs = context.getSharedPreferences("MisDatos", context.MODE_PRIVATE);
	Log.i("ASDFSADF"," SELECT n.IdCliente,n.Nombre, n.Codigo FROM Clientes n  WHERE n.IdDelegado='"+prefs.getInt("id", -1)+"'");
	
	int idDelegado=prefs.getInt("id", -1);
	AlbainoxSQLiteHelper admin = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
    SQLiteDatabase bd = admin.getWritableDatabase(); 
    listaClientes =new ArrayList<Cliente>();
    
	// COUNT(ce.IdCliente) counts only the matched Vencimientos rows with Estado<>0, so a client
	// with none gets 0 from the LEFT JOIN. The delegate filter is added only when "Ejecutivo" is
	// 0. A missing key (-1) or any other value lists every client.
	Cursor fila = bd.rawQuery(" SELECT n.IdCliente,n.Nombre, n.Codigo, COUNT(ce.IdCliente) as Impagados FROM Clientes n LEFT JOIN Vencimientos ce" +
			" ON n.IdCliente=ce.IdCliente AND ce.Estado<>0 "+
		(prefs.getInt("Ejecutivo", -1)==0?"WHERE n.IdDelegado='"+prefs.getInt("id", -1)+"'":"")+
		" GROUP BY n.IdCliente ORDER BY n.Codigo ASC", null);
	
	// Columns map by position: 0 is the id, 1 the name, 2 the code and 3 the unpaid count.
	if (fila.moveToFirst()) {
		    do {
		        String idCliente = fila.getString(0);
		        String nombre = fila.getString(1);
		        String codigo = fila.getString(2);
		       
		        Cliente cliente= new Cliente(idCliente);
		        cliente.setCodigo(codigo);
		        cliente.setNombre(nombre);
		        cliente.setImpagado(fila.getInt(3));
		        
		        listaClientes.add(cliente);
		    } while(fila.moveToNext());
		}
	fila.close();
	bd.close();

	
        
	    campoBuscar = (EditText) rootView.findViewById(R.id.autoCompleteTextView1);

        // Must run after the list is loaded, because the adapter's constructor copies
        // listaClientes into its full snapshot.
        adapterClientes = new AdaptadorClientes(getActivity());

        lista.setAdapter(adapterClientes);
     
        campoBuscar.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters again on every keystroke. An empty field brings back the whole list.
				adapterClientes.getFilter().filter(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
        
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

            	// Hides the keyboard left open by the search field before the fragment is
            	// replaced.
            	InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        		if (getActivity().getCurrentFocus() != null)
        			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        	
        		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    			VistaCliente fragmento = new VistaCliente();
    			SharedPreferences prefs = context.getSharedPreferences("MisDatos", context.MODE_PRIVATE);

    			// Reads the item through the adapter, so the position refers to the filtered rows
    			// and not to the original order.
    			fragmento.idCliente=adapterClientes.getItem(position).getIdCliente();

    			fragmentManager.beginTransaction()
    				.replace(R.id.container, fragmento)
    				.addToBackStack(null)
                    .commit();
                
            }

        });
	
		

	 return rootView;
		}

	public class AdaptadorClientes extends ArrayAdapter<Cliente> implements Filterable {

		Activity context;
		private List<Cliente> allModelItemsArray;
		private List<Cliente> filteredModelItemsArray;
		private ModelFilter filter;

		AdaptadorClientes(Activity context) {

			// ArrayAdapter uses listaClientes itself as its storage, so clear() and add() in
			// publishResults change that same list.
			super(context, R.layout.producto_elemento, listaClientes);

			this.context = context;
			// A separate copy, so the full set survives after the filter empties the backing list.
			this.allModelItemsArray = new ArrayList<Cliente>();
			this.allModelItemsArray.addAll(listaClientes);
			this.filteredModelItemsArray = new ArrayList<Cliente>();
			this.filteredModelItemsArray.addAll(allModelItemsArray);
			getFilter();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Inflates a fresh row on every call and doesn't reuse convertView.
			View list_item = context.getLayoutInflater().inflate(R.layout.cliente_elemento, null);
			 
			TextView nombre = (TextView) list_item.findViewById(R.id.text1);
			
			nombre.setText(adapterClientes.getItem(position).getCodigo()+" - "+adapterClientes.getItem(position).getNombre());
			LinearLayout fondo= (LinearLayout) list_item.findViewById(R.id.clienteElemento);
			
            // The checks run in order, and the second colour wins. For example, a client with id
            // "-2" and 3 unpaid items turns green, not red.
            if(adapterClientes.getItem(position).getImpagado()>0){
         	   fondo.setBackgroundColor(Color.RED);
            }
            // IdCliente must be a numeric string, or parseInt throws.
            if(Integer.parseInt(adapterClientes.getItem(position).getIdCliente())<=0){
          	   fondo.setBackgroundColor(Color.parseColor("#c7edd3"));
             }		
            ImageButton mostrarCliente=(ImageButton) list_item.findViewById(R.id.botonCliente);
			
			mostrarCliente.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (context.getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
                    
				 	// Saves the chosen client and clears PedidoActual, so an order started for the
				 	// previous client doesn't carry over.
				 	SharedPreferences prefs = context.getSharedPreferences("MisDatos", context.MODE_PRIVATE);
				 	SharedPreferences.Editor editor = prefs.edit();
				 	
				 	
				 	editor.putString("idCliente", adapterClientes.getItem(position).getIdCliente());
				 	
					editor.commit();
					AlbainoxSQLiteHelper admin = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
				    SQLiteDatabase bd = admin.getWritableDatabase(); 
				    
				    bd.execSQL("DELETE FROM PedidoActual");
				    bd.close();
				    
					Toast toast=  Toast.makeText(context, context.getResources().getString(R.string.sel_cliente), Toast.LENGTH_LONG);
					toast.show();
				
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					if(previo==1){
						MisPedidosListado fragmento= new MisPedidosListado();
						
						fragmentManager.beginTransaction()
	 					.replace(R.id.container, fragmento)
	 					.addToBackStack(null)
	 	                 .commit();
					}else{
						ListadoCarro fragmento= new ListadoCarro();
						
						fragmentManager.beginTransaction()
	 					.replace(R.id.container, fragmento)
	 					.addToBackStack(null)
	 	                 .commit();
					}
				}
			});
			
			return(list_item);
		}

		@Override
		public Filter getFilter() {
			if (filter == null){
	            filter = new ModelFilter();
	        }
	        return filter;
		}

		private class ModelFilter extends Filter {

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

		// Both sides are lowercased, so the match ignores case. For example, "ab" matches the code
		// "AB12" or any name containing "Ab".
		String filterString = constraint.toString().toLowerCase();
		FilterResults results = new FilterResults();
		

		// An empty constraint returns the snapshot list itself rather than a filtered copy.
		if (filterString != null && filterString.toString().length() > 0) { 

		    ArrayList<Cliente> filterList = new ArrayList<Cliente>();
		    for (int i = 0, l = allModelItemsArray.size(); i < l; i++) {
		    	Cliente cliente = allModelItemsArray.get(i);
		        if ((cliente.getNombre().toLowerCase().contains(filterString))||(cliente.getCodigo().toLowerCase().contains(filterString))) {
		            filterList.add(cliente);
		        }
		    }
		    
		    results.count = filterList.size();
		    results.values = filterList;
		} else {
		    synchronized (this) {
		        results.values = allModelItemsArray;
		        results.count = allModelItemsArray.size();
		    }
	     }
		return results;
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
		    // Replaces the adapter contents item by item from the result, then invalidates the
		    // view so the list is redrawn.
		    filteredModelItemsArray = (ArrayList<Cliente>)results.values;
		    notifyDataSetChanged();
		    clear();
		    for (int i = 0, l = filteredModelItemsArray.size(); i < l; i++)
		        add(filteredModelItemsArray.get(i));
		    notifyDataSetInvalidated();		    
	       }
	    }
	}
}

/*
 * Loads payment due records from the app's local SQLite database into a list, and lets the user
 * sort and filter them. onCreateView fills two spinners, one with a sort column and one with a
 * sort direction, then calls cargarListado. cargarListado rebuilds listaPedidos from a query and
 * binds a fresh AdaptadorClientes to it. Choosing a new spinner value reruns the query, while
 * typing in the search field only filters the adapter already bound. The stored "Tipo" and "id"
 * preferences and idCliente decide which rows are read, and the title shows a sum of due amounts
 * when idCliente is set.
 */
package com.beldevik.albainox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class MisVencimientos extends TrackerFragment {
	ListView lista;
	AdaptadorClientes adapterClientes;
	Context context;
	View rootView;
	Spinner orden;
	Spinner ordenTipo;
	EditText campoBuscar;
	/**
	 * Client id as text. Empty means no client is chosen, which lets a Tipo 2 user see every
	 * client's rows and leaves the title without a total.
	 */
	public String idCliente="";

	/**
	 * Replaced by a new list on each cargarListado call. An adapter is tied to the list instance
	 * it was built with, so the adapter must be rebuilt after each reload.
	 */
	ArrayList<Vencimiento> listaPedidos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.layout_vencimientos, container,
				false);

		context = rootView.getContext();

		lista = (ListView) rootView.findViewById(R.id.listViewClientes);
		orden=(Spinner)rootView.findViewById(R.id.spinnerOrden1);
		ordenTipo=(Spinner)rootView.findViewById(R.id.spinnerOrden2);
		ArrayList<Elemento> listOrden= new ArrayList<Elemento>();
		// The first value of each Elemento is a column or keyword spliced into ORDER BY, and the
		// second is only the visible label. The first entries are selected by default, giving
		// FechaFactura DESC.
		listOrden.add(new Elemento("FechaFactura",getString(R.string.vencimiento_fechaf)));
		listOrden.add(new Elemento("FechaVencimiento",getString(R.string.vencimiento_fechav)));
		ArrayAdapter<Elemento> adapterOrden= new ArrayAdapter<Elemento>(context,android.R.layout.simple_spinner_dropdown_item,listOrden);
		orden.setAdapter(adapterOrden);
		ArrayList<Elemento> listOrdenTipo= new ArrayList<Elemento>();
		listOrdenTipo.add(new Elemento("DESC",getString(R.string.descendente)));
		listOrdenTipo.add(new Elemento("ASC",getString(R.string.ascendente)));
		ArrayAdapter<Elemento> adapterOrdenTipo= new ArrayAdapter<Elemento>(context,android.R.layout.simple_spinner_dropdown_item,listOrdenTipo);
		ordenTipo.setAdapter(adapterOrdenTipo);

		if (idCliente.isEmpty())
			idCliente = "";
		// Must run after both spinner adapters are set and rootView, context and lista are
		// assigned, because cargarListado reads the selected items and rebinds the list.
		cargarListado();

		campoBuscar = (EditText) rootView.findViewById(R.id.autoCompleteTextView1);
        // cargarListado already bound an adapter, and this replaces it with another over the same
        // listaPedidos. adapterClientes is the field that the search filter and getView read.
        this.adapterClientes = new AdaptadorClientes(getActivity());
        lista.setAdapter(adapterClientes);
        campoBuscar.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // When user changed the Text
                adapterClientes.getFilter().filter(s.toString());

            }
        });
		// Each new sort column reloads from the database so that the ORDER BY changes.
		orden.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				cargarListado();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Same reload for a change of direction between DESC and ASC.
		ordenTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
									   long arg3) {
				cargarListado();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		return rootView;
	}

	public void cargarListado(){
		TextView txt=(TextView)rootView.findViewById(R.id.textTitulo);
		txt.setText(getString(R.string.vencimientos));
		SharedPreferences prefs = context.getSharedPreferences("MisDatos",
				Context.MODE_PRIVATE);
		listaPedidos= new ArrayList<Vencimiento>();
		AlbainoxSQLiteHelper usdbh = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
		SQLiteDatabase db = usdbh.getWritableDatabase();

		String sql="SELECT   `IdCliente`," +
				"  `CodigoCliente`," +
				"  `NombreCliente` ," +
				"  `Ejercicio` ," +
				"  `Estado`," +
				"  `Tipo` ," +
				"  `SerieFacturacion` ," +
				"  `Factura` ," +
				"  `FechaFactura` ," +
				"  `NumeroOrdenEfecto` ," +
				"  `FechaVencimiento` ," +
				"  `ImporteEfecto` ," +
				"  `ImporteVencimiento` " +
				"FROM Vencimientos";
		String[] args = null;
		// A missing Tipo reads as -1, so any user who is not Tipo 2 sees only rows for their own
		// stored id. If "id" is missing too, the condition becomes IdCliente='-1'.
		int tipo=prefs.getInt("Tipo",-1);
		if(tipo!=2) {
			sql+="  WHERE IdCliente='"+ prefs.getInt("id", -1) + "'";

		}else{
			// For Tipo 2 with no chosen client, no WHERE clause is added and all rows are listed.
			if(!idCliente.isEmpty()){
				sql+="  WHERE IdCliente=?";
				args = new String[]{idCliente};
			}
		}

		// Column and direction cannot be bound as parameters, so the ids from the fixed spinner
		// lists are spliced in, for example " ORDER BY FechaVencimiento ASC".
		sql+=" ORDER BY "+((Elemento)orden.getSelectedItem()).getIdElemento()+" "+((Elemento)ordenTipo.getSelectedItem()).getIdElemento();
		Cursor c = db
				.rawQuery(sql, args);

		if (c.moveToFirst()) { // Nos aseguramos de que existe al menos un
								// registro
			// Recorremos el cursor hasta que no haya más registros
			do {
				// Column indices follow the SELECT list. Index 0 (IdCliente) is never read.
				String codigoCliente = c.getString(1);
				Vencimiento p = new Vencimiento(codigoCliente);
				p.setNombre(c.getString(2));
				// Estado is read as an int because getView compares it with 1 to colour the row.
				p.setEstado(c.getInt(4));
				p.setTipo(c.getString(5));
				p.setEjercicio(c.getString(3));
				p.setSerie(c.getString(6));
				p.setFactura(c.getString(7));
				p.setFecha(c.getString(8));
				p.setOrden(c.getString(9));
				p.setFechaVencimiento(c.getString(10));
				p.setImporte(c.getString(11));
				p.setImporteVencimiento(c.getString(12));

				listaPedidos.add(p);

			} while (c.moveToNext());
		}
		// A total is shown only for a chosen client; otherwise the title keeps the plain text set at the top.
		if(!idCliente.isEmpty()){
			// SUM without GROUP BY yields a single row, so the loop below sets the title once.
			Cursor c2 = db
					.rawQuery("SELECT   SUM(`ImporteVencimiento`) " +

							"FROM Vencimientos " +
							" WHERE IdCliente=?", new String[]{idCliente});

			if (c2.moveToFirst()) { // Nos aseguramos de que existe al menos un
				// registro
				// Recorremos el cursor hasta que no haya más registros
				do {
					// For example, a sum of 1234.5 is shown as 1234.50, using the default locale's
					// decimal separator.
					txt.setText(getString(R.string.vencimientos)+". "+getString(R.string.total)+": "+String.format("%.2f", c2.getDouble(0)));

				} while (c2.moveToNext());
			}
		}

		// Closing here is fine for the list, because its rows were already copied into Vencimiento
		// objects above.
		db.close();

		// A new adapter is needed because listaPedidos now refers to a new list that the previous
		// adapter does not hold. A new adapter also starts with no filter applied.
		this.adapterClientes = new AdaptadorClientes(getActivity());
        lista.setAdapter(adapterClientes);
	}

	/**
	 * Turns each Vencimiento into a row view. Items are read through the outer adapterClientes
	 * field, which cargarListado keeps pointing at the adapter bound to lista.
	 */
	public class AdaptadorClientes extends ArrayAdapter<Vencimiento> {
		Activity context;

		AdaptadorClientes(Activity context) {
			// Passes listaPedidos as it is at construction time, so this adapter stays bound to
			// that list instance.
			super(context, R.layout.vencimiento_elemento, listaPedidos);
			this.context = context;
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = context.getLayoutInflater().inflate(
					R.layout.vencimiento_elemento, null);

			((TextView) item.findViewById(R.id.textNombre))
					.setText(adapterClientes.getItem(position).getCodigo()
							+ " "
							+ adapterClientes.getItem(position).getNombre());

            ((TextView) item.findViewById(R.id.textTipo)).setText(Html
                    .fromHtml("<strong>" + getString(R.string.vencimiento_tipo) + ":</strong> "
                            + adapterClientes.getItem(position).getTipo()));

			((TextView) item.findViewById(R.id.textSerie)).setText(Html
                    .fromHtml("<strong>" + getString(R.string.vencimiento_serie) + ":</strong> "
                            + adapterClientes.getItem(position).getSerie()));

			((TextView) item.findViewById(R.id.textFactura)).setText(Html
                    .fromHtml("<strong>" + getString(R.string.vencimiento_factura) + ":</strong> "
                            + adapterClientes.getItem(position).getFactura()));
			((TextView) item.findViewById(R.id.textFecha)).setText(Html
					.fromHtml("<strong>" + getString(R.string.vencimiento_fechaf) + ":</strong> "
							+ adapterClientes.getItem(position).getFecha()));
			((TextView) item.findViewById(R.id.textOrden)).setText(Html
					.fromHtml("<strong>Nº :</strong> "
							+ adapterClientes.getItem(position).getOrden()));
			((TextView) item.findViewById(R.id.textFechaVencimiento)).setText(Html
					.fromHtml("<strong>" + getString(R.string.vencimiento_fechav) + ":</strong> "
							+ adapterClientes.getItem(position).getFechaVencimiento()));
			((TextView) item.findViewById(R.id.textImporte)).setText(Html
					.fromHtml("<strong>" + getString(R.string.vencimiento_importee) + ":</strong> "
							+ adapterClientes.getItem(position).getImporte()));
			// Rows with Estado 1 get a red background, and other values keep the layout's default.
			if(adapterClientes.getItem(position).getEstado()==1){
				((LinearLayout) item.findViewById(R.id.fondo_vencimiento)).setBackgroundColor(Color.RED);
			}
			return (item);
		}
	}

}

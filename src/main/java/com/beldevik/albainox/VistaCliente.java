/*
 * Shows one customer's record in one of two modes, chosen by idCliente. When idCliente is empty,
 * the form is filled from the "MisDatos" shared preferences, and only the shipping fields come
 * from the local Clientes table, looked up by the stored id. Otherwise the full row for that id is
 * read, every field is filled and a Cliente object is built for editing. Both modes open the
 * database through AlbainoxSQLiteHelper and close it before the method returns. Five buttons then
 * replace the container with order, statistics, pending-order, due-date and invoice screens, each
 * given the same idCliente.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

/**
 * Fragment whose screen name, nombrePantalla, is set in onResume from idCliente before the
 * superclass runs.
 */
public class VistaCliente extends TrackerFragment {

    /**
     * Taken from the inflated root view in onCreateView, not from the hosting activity.
     */
    Context context;
    /**
     * The caller must set this, non-null, before the view is created. An empty string selects the
     * own-data mode, and any other value must parse as an integer because of the Integer.parseInt
     * check further down.
     */
    public String idCliente;
    Button estadisticas;
    Button pedidos;
    Button facturas;
    Button vencimientos;
    Button pedidos_pendientes;
    /**
     * Built only in the id mode, once per returned row, and passed to NuevoCliente when the modify
     * button is clicked.
     */
    Cliente cliente;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_vistacliente, container,
				false);
		context=rootView.getContext();
		// Opens a writable handle. Each branch closes it after its single query, so the button
		// listeners never touch the database.
		AlbainoxSQLiteHelper usdbh = new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
		SQLiteDatabase albaino = usdbh.getWritableDatabase();
		// Whether the modify button shows or gets a listener is decided separately in each branch.
		Button bModificar=rootView.findViewById(R.id.buttonModificar);
		// Own-data mode: fields are filled from preferences, and rows that only apply to a managed
		// customer are hidden with GONE so they take no space.
		if (idCliente.isEmpty())
		{
			bModificar.setVisibility(View.INVISIBLE);
			// Preferences holding the signed-in user's own data, read by key: Nombre, Cif,
			// Direccion, Localidad, Provincia, Pais, Telefono, Movil, Fax, email, id and Tipo.
			SharedPreferences prefs = rootView.getContext().getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
			TextView lbl=rootView.findViewById(R.id.textCodigo);
			lbl.setVisibility(View.GONE);
			lbl=rootView.findViewById(R.id.editTextCodigo);
			lbl.setVisibility(View.GONE);
			
			lbl=rootView.findViewById(R.id.textTitulo);
			lbl.setText(getResources().getString(R.string.titulo_cliente)+" "+prefs.getString("Nombre",""));
						
			lbl=rootView.findViewById(R.id.editTextNombre);
			lbl.setText(prefs.getString("Nombre",""));
			
			lbl=rootView.findViewById(R.id.textNombre2);
			lbl.setVisibility(View.GONE);		
			lbl=rootView.findViewById(R.id.editTextNombreFiscal);
			lbl.setVisibility(View.GONE);	

			lbl=rootView.findViewById(R.id.editTextCif);		
						

			// The stored text may be the literal word "null" in any case. It is shown as empty, so
			// a stored "NULL" displays "", while any other value is shown unchanged.
			lbl.setText(prefs.getString("Cif","").equalsIgnoreCase("null")?"":prefs.getString("Cif",""));

			
			lbl=rootView.findViewById(R.id.textTarifa);
			lbl.setVisibility(View.GONE);

			// This view, like spinnerProvincia and spinnerPais, is handled through a TextView
			// reference here.
			lbl=rootView.findViewById(R.id.spinnerTarifa);	
			lbl.setVisibility(View.GONE);
			
				
			lbl=rootView.findViewById(R.id.textCuenta);
			lbl.setVisibility(View.GONE);			
		
			lbl=rootView.findViewById(R.id.editTextCuenta);
			lbl.setVisibility(View.GONE);			
						
			lbl=rootView.findViewById(R.id.editTextFormasPago);
			lbl.setVisibility(View.GONE);		

			lbl=rootView.findViewById(R.id.textFormaPago);
			lbl.setVisibility(View.GONE);							
			
			lbl=rootView.findViewById(R.id.editTextDireccion);
			// Each address and contact value below gets the same "null"-to-empty mapping before it
			// is displayed.
			String direccion=prefs.getString("Direccion","");
			if (direccion.equalsIgnoreCase("null"))
				direccion="";
			lbl.setText(direccion);		
			
			lbl=rootView.findViewById(R.id.editTextLocalidad);	
			String localidad=prefs.getString("Localidad","");
			if (localidad.equalsIgnoreCase("null"))
				localidad="";
			lbl.setText(localidad);
			
			lbl=rootView.findViewById(R.id.spinnerProvincia);
			String provincia=prefs.getString("Provincia","");
			if (provincia.equalsIgnoreCase("null"))
				provincia="";
			lbl.setText(provincia);		
			
			lbl=rootView.findViewById(R.id.spinnerPais);
			String pais=prefs.getString("Pais","");
			if (pais.equalsIgnoreCase("null"))
				pais="";
			lbl.setText(pais);		
			
			lbl=rootView.findViewById(R.id.editTextTelefono);	 
			String telefono=prefs.getString("Telefono","");
			if (telefono.equalsIgnoreCase("null"))
				telefono="";
			lbl.setText(telefono);		
			
			lbl=rootView.findViewById(R.id.editTextMovil);	
			String movil=prefs.getString("Movil","");
			if (movil.equalsIgnoreCase("null"))
				movil="";
			lbl.setText(movil);		
			
			lbl=rootView.findViewById(R.id.editTextFax);	
			String fax=prefs.getString("Fax","");
			if (fax.equalsIgnoreCase("null"))
				fax="";
			lbl.setText(fax);		
			
			lbl=rootView.findViewById(R.id.editTextEmail);	
			String email=prefs.getString("email","");
			if (email.equalsIgnoreCase("null"))
				email="";
			lbl.setText(email);		
			
			lbl=rootView.findViewById(R.id.textObservaciones);	
			lbl.setVisibility(View.GONE);		
							
			lbl=rootView.findViewById(R.id.editTextObservaciones);			
			lbl.setVisibility(View.GONE);		

			  // The select list order is relied on by the numeric getString and getInt indices: 0
			  // Codigo, 1 Nombre, 2 Nombre2, 3 Cif, 4 Tarifa, 6 CuentaBancaria, 7 to 8 address, 9
			  // to 10 province and country names, 11 to 15 contact and notes, 16 to 18 raw ids, 19
			  // CodigoPostal, 20 FormasPago, 21 to 30 shipping data. LEFT JOINs keep the customer
			  // row even when a lookup table has no match. The id comes from preferences, and -1
			  // is used when the key is absent.
			  String sql = "SELECT n.Codigo,n.Nombre, n.Nombre2, n.Cif, nt.Nombre AS Tarifa, ni.Nombre AS Iva, n.CuentaBancaria, n.Direccion, n.Localidad, npr.Nombre AS Provincia, npa.Nombre AS Pais, n.Telefono, n.Movil,  n.Fax, n.Email, n.Observaciones, n.IdTarifa,n.Provincia,n.Pais,n.CodigoPostal, fp.Nombre AS FormasPago," +
					       "n.ResponsableEnvio, n.CargoEnvio, n.DireccionEnvio, n.LocalidadEnvio, n.CodigoPostalEnvio, " +
					       "npr2.Nombre AS ProvinciaEnvio, npa2.Nombre AS PaisEnvio, n.TelefonoEnvio, n.MovilEnvio, n.EmailEnvio " +
    		  				  "FROM Clientes n " +
    		  				  "LEFT JOIN AUXTarifa nt ON nt.Id = n.IdTarifa  " +
    		  				  "LEFT JOIN AUXIva ni ON ni.Id = n.IdIva  " +
    		  				  "LEFT JOIN AUXProvincias npr ON npr.Id = n.Provincia  " +
					          "LEFT JOIN AUXProvincias npr2 ON npr2.Id = n.IdProvinciaEnvio  " +
    		  				  "LEFT JOIN FormasPago fp ON fp.Id = n.IdFormaPago  " +
    		  				  "LEFT JOIN AUXPaises npa ON npa.Id = n.Pais  " +
					          "LEFT JOIN AUXPaises npa2 ON npa2.Id = n.IdPaisEnvio  " +    		  				  
    		  				  "WHERE n.IdCliente='"+prefs.getInt("id", -1)+"'";
			  // Logs the full statement at error level on every screen build.
			  Log.e("SQL-->", "" + sql);
			  Cursor c1 = albaino.rawQuery(sql, null);
			  // If no row matches, the shipping fields keep their layout defaults.
			  if (c1.moveToFirst()) 
			  {
				    // Every row writes to the same views, so when several rows match, the last one
				    // is what is shown.
				    do 
				    {						    				    		
				    	lbl=rootView.findViewById(R.id.editTextResponsableEnvio);	
				    	// String.valueOf turns a SQL NULL from getString into "null", so both NULL
				    	// and the literal word end up as "". The other shipping columns below, up
				    	// to index 30, follow the same pattern.
				    	lbl.setText(String.valueOf(c1.getString(21)).equalsIgnoreCase("null")?"":c1.getString(21));
				    	
				    	lbl=rootView.findViewById(R.id.editTextCargoEnvio);		
				    	lbl.setText(String.valueOf(c1.getString(22)).equalsIgnoreCase("null")?"":c1.getString(22));
				    							
				    	lbl=rootView.findViewById(R.id.editTextDireccionEnvio);			
				    	lbl.setText(String.valueOf(c1.getString(23)).equalsIgnoreCase("null")?"":c1.getString(23));

				    	lbl=rootView.findViewById(R.id.editTextLocalidadEnvio);
				    	lbl.setText(String.valueOf(c1.getString(24)).equalsIgnoreCase("null")?"":c1.getString(24));					    					    							    				    	
				    	
				    	lbl=rootView.findViewById(R.id.editTextCodigoPostalEnvio);			
				    	lbl.setText(String.valueOf(c1.getString(25)).equalsIgnoreCase("null")?"":c1.getString(25));
				    	
				    	lbl=rootView.findViewById(R.id.editTextIdProvinciaEnvio);			
				    	lbl.setText(String.valueOf(c1.getString(26)).equalsIgnoreCase("null")?"":c1.getString(26));
				    	
				    	lbl=rootView.findViewById(R.id.editTextIdPaisEnvio);			
				    	lbl.setText(String.valueOf(c1.getString(27)).equalsIgnoreCase("null")?"":c1.getString(27));
				    				    	
				    	lbl=rootView.findViewById(R.id.editTextTelefonoEnvio);			
				    	lbl.setText(String.valueOf(c1.getString(28)).equalsIgnoreCase("null")?"":c1.getString(28));	
				    	
				    	lbl=rootView.findViewById(R.id.editTextMovilEnvio);			
				    	lbl.setText(String.valueOf(c1.getString(29)).equalsIgnoreCase("null")?"":c1.getString(29));	
				    	
				    	lbl=rootView.findViewById(R.id.editTextEmailEnvio);			
				    	lbl.setText(String.valueOf(c1.getString(30)).equalsIgnoreCase("null")?"":c1.getString(30));				    	
				    	
				    } while(c1.moveToNext());	
			  }
			  // Both the cursor and the database are closed here, before any listener is set up.
			  c1.close();
			  albaino.close();
			  
				// A preference Tipo of 2 hides the whole shipping block. A missing Tipo defaults
				// to -1 and leaves the block visible.
				if (prefs.getInt("Tipo",-1)==2)
				{
					LinearLayout vista_envio= rootView.findViewById(R.id.vista_envio);
					vista_envio.setVisibility(View.GONE);
				}
			  
		}
		else
		{
			TextView lbl;
			  // The same column list as the own-data query, so the same indices apply, but the id
			  // is passed as a bound argument.
			  String sql = "SELECT n.Codigo,n.Nombre, n.Nombre2, n.Cif, nt.Nombre AS Tarifa, ni.Nombre AS Iva, n.CuentaBancaria, n.Direccion, n.Localidad, npr.Nombre AS Provincia, npa.Nombre AS Pais, n.Telefono, n.Movil,  n.Fax, n.Email, n.Observaciones, n.IdTarifa,n.Provincia,n.Pais,n.CodigoPostal, fp.Nombre AS FormasPago, " +
								 "n.ResponsableEnvio, n.CargoEnvio, n.DireccionEnvio, n.LocalidadEnvio, n.CodigoPostalEnvio, " +
								 "npr2.Nombre AS ProvinciaEnvio, npa2.Nombre AS PaisEnvio, n.TelefonoEnvio, n.MovilEnvio, n.EmailEnvio " +	 
    		  				  "FROM Clientes n " +
    		  				  "LEFT JOIN AUXTarifa nt ON nt.Id = n.IdTarifa  " +
    		  				  "LEFT JOIN AUXIva ni ON ni.Id = n.IdIva  " +
    		  				  "LEFT JOIN AUXProvincias npr ON npr.Id = n.Provincia  " +
								"LEFT JOIN AUXProvincias npr2 ON npr2.Id = n.IdProvinciaEnvio  " +
    		  				  "LEFT JOIN FormasPago fp ON fp.Id = n.IdFormaPago  " +
    		  				  "LEFT JOIN AUXPaises npa ON npa.Id = n.Pais  " +
								"LEFT JOIN AUXPaises npa2 ON npa2.Id = n.IdPaisEnvio  " +			  				  
    		  				  "WHERE n.IdCliente=?";
			  Log.e("SQL-->", "" + sql);
			  // Binds idCliente as a string to the single placeholder.
			  Cursor c1 = albaino.rawQuery(sql, new String[]{idCliente});
			  if (c1.moveToFirst()) 
			  {
				    do 
				    {
				    										
				    	lbl=rootView.findViewById(R.id.textTitulo);
				    	// The title joins the localized label with the Nombre column, using the
				    	// same "null" mapping as the name field.
				    	lbl.setText(getResources().getString(R.string.titulo_cliente)+" "+(String.valueOf(c1.getString(1)).equalsIgnoreCase("null")?"":c1.getString(1)));
				    	
				    	lbl=rootView.findViewById(R.id.editTextCodigo);
				    	lbl.setText(String.valueOf(c1.getString(0)).equalsIgnoreCase("null")?"":c1.getString(0));
				    	
				    	lbl=rootView.findViewById(R.id.editTextNombre);
				    	lbl.setText(String.valueOf(c1.getString(1)).equalsIgnoreCase("null")?"":c1.getString(1));
				    	
				    	lbl=rootView.findViewById(R.id.editTextNombreFiscal);
				    	lbl.setText(String.valueOf(c1.getString(2)).equalsIgnoreCase("null")?"":c1.getString(2));
				    	
				    	lbl=rootView.findViewById(R.id.editTextCif);		
				    	lbl.setText(String.valueOf(c1.getString(3)).equalsIgnoreCase("null")?"":c1.getString(3));
				    	
				    	lbl=rootView.findViewById(R.id.spinnerTarifa);	
				    	lbl.setText(String.valueOf(c1.getString(4)).equalsIgnoreCase("null")?"":c1.getString(4));
				    		
				    	lbl=rootView.findViewById(R.id.editTextCuenta);			
				    	lbl.setText(String.valueOf(c1.getString(6)).equalsIgnoreCase("null")?"":c1.getString(6));
				    	
				    	lbl=rootView.findViewById(R.id.editTextDireccion);			
				    	lbl.setText(String.valueOf(c1.getString(7)).equalsIgnoreCase("null")?"":c1.getString(7));
				    	
				    	lbl=rootView.findViewById(R.id.editTextLocalidad);
				    	lbl.setText(String.valueOf(c1.getString(8)).equalsIgnoreCase("null")?"":c1.getString(8));
				    	
				    	lbl=rootView.findViewById(R.id.editTextCP);			
				    	// The postal code is column 19, so it is read out of select-list order.
				    	lbl.setText(String.valueOf(c1.getString(19)).equalsIgnoreCase("null")?"":c1.getString(19));
				    	
				    	lbl=rootView.findViewById(R.id.spinnerProvincia);		
				    	// The province and country names, columns 9 and 10, are set directly
				    	// without the "null" mapping used for the other fields.
				    	lbl.setText(c1.getString(9));
				    	
				    	lbl=rootView.findViewById(R.id.spinnerPais);		
				    	lbl.setText(c1.getString(10));				    	
				    	
				    	lbl=rootView.findViewById(R.id.editTextTelefono);			
				    	lbl.setText(String.valueOf(c1.getString(11)).equalsIgnoreCase("null")?"":c1.getString(11));	
				    	
				    	lbl=rootView.findViewById(R.id.editTextMovil);			
				    	lbl.setText(String.valueOf(c1.getString(12)).equalsIgnoreCase("null")?"":c1.getString(12));	
				    	
				    	lbl=rootView.findViewById(R.id.editTextFax);			
				    	lbl.setText(String.valueOf(c1.getString(13)).equalsIgnoreCase("null")?"":c1.getString(13));	
				    	
				    	lbl=rootView.findViewById(R.id.editTextEmail);			
				    	lbl.setText(String.valueOf(c1.getString(14)).equalsIgnoreCase("null")?"":c1.getString(14));			
				    				    	
				    	lbl=rootView.findViewById(R.id.editTextObservaciones);			
				    	lbl.setText(String.valueOf(c1.getString(15)).equalsIgnoreCase("null")?"":c1.getString(15));	
				    	
				    	lbl=rootView.findViewById(R.id.editTextFormasPago);			
				    	lbl.setText(String.valueOf(c1.getString(20)).equalsIgnoreCase("null")?"":c1.getString(20));	
				    	
				    	Log.e("RESPONSABLE-->","" + c1.getString(21));
				    	lbl=rootView.findViewById(R.id.editTextResponsableEnvio);			
				    	// Here the literal "null" shows as "vacío" instead of empty. Because
				    	// "null".equalsIgnoreCase(null) is false, a SQL NULL is passed straight to
				    	// setText.
				    	lbl.setText("null".equalsIgnoreCase(c1.getString(21))?"vacío":c1.getString(21));	
				    		
				    	lbl=rootView.findViewById(R.id.editTextCargoEnvio);			
				    	lbl.setText("null".equalsIgnoreCase(c1.getString(22))?"":c1.getString(22));		
				    					    	
				    	lbl=rootView.findViewById(R.id.editTextDireccionEnvio);			
				    	lbl.setText("null".equalsIgnoreCase(c1.getString(23))?"":c1.getString(23));		
				    					    	
				    	lbl=rootView.findViewById(R.id.editTextLocalidadEnvio);		
				    	lbl.setText("null".equalsIgnoreCase(c1.getString(24))?"":c1.getString(24));				    					    			
				    	
				    	lbl=rootView.findViewById(R.id.editTextCodigoPostalEnvio);			
				    	lbl.setText("null".equalsIgnoreCase(c1.getString(25))?"":c1.getString(25));	
				    	
				     	lbl=rootView.findViewById(R.id.editTextIdProvinciaEnvio);			
				    	lbl.setText("null".equalsIgnoreCase(c1.getString(26))?"":c1.getString(26));
				    	
				     	lbl=rootView.findViewById(R.id.editTextIdPaisEnvio);			
				    	lbl.setText("null".equalsIgnoreCase(c1.getString(27))?"":c1.getString(27));
				    	
				     	lbl=rootView.findViewById(R.id.editTextTelefonoEnvio);			
				    	lbl.setText("null".equalsIgnoreCase(c1.getString(28))?"":c1.getString(28));	
				    	
				     	lbl=rootView.findViewById(R.id.editTextMovilEnvio);			
				    	lbl.setText("null".equalsIgnoreCase(c1.getString(29))?"":c1.getString(29));	
				    	
				     	lbl=rootView.findViewById(R.id.editTextEmailEnvio);			
				    	lbl.setText("null".equalsIgnoreCase(c1.getString(30))?"":c1.getString(30));			
				    				    	// The name, fiscal name and Cif are read back from the
				    				    	// fields just filled, so they carry the same mapping.
				    				    	// Tarifa, province and country are stored as the raw
				    				    	// id columns 16 to 18, not as the displayed names.
				    				    	cliente=new Cliente(idCliente);
				    				    	cliente.setNombre(((TextView)rootView.findViewById(R.id.editTextNombre)).getText().toString());
				    				    	cliente.setNombreFiscal(((TextView)rootView.findViewById(R.id.editTextNombreFiscal)).getText().toString());		
				    				    	cliente.setCif(((TextView)rootView.findViewById(R.id.editTextCif)).getText().toString());
				    				    	cliente.setTarifa(c1.getInt(16));
				    				    	cliente.setProvincia(c1.getInt(17));
				    				    	cliente.setPais(c1.getInt(18));
				    				    	cliente.setCuenta(String.valueOf(c1.getString(6)).equalsIgnoreCase("null")?"":c1.getString(6));
				    				    	cliente.setDireccion(String.valueOf(c1.getString(7)).equalsIgnoreCase("null")?"":c1.getString(7));
				    				    	cliente.setLocalidad(String.valueOf(c1.getString(8)).equalsIgnoreCase("null")?"":c1.getString(8));
				    				    	cliente.setCpostal(String.valueOf(c1.getString(19)).equalsIgnoreCase("null")?"":c1.getString(19));
				    				    	cliente.setTelefono(String.valueOf(c1.getString(11)).equalsIgnoreCase("null")?"":c1.getString(11));
				    				    	cliente.setMovil(String.valueOf(c1.getString(12)).equalsIgnoreCase("null")?"":c1.getString(12));
				    				    	cliente.setFax(String.valueOf(c1.getString(13)).equalsIgnoreCase("null")?"":c1.getString(13));
				    				    	cliente.setEmail(String.valueOf(c1.getString(14)).equalsIgnoreCase("null")?"":c1.getString(14));
				    				    	cliente.setObservaciones(String.valueOf(c1.getString(15)).equalsIgnoreCase("null")?"":c1.getString(15));
				    				    	cliente.setFormaspago(String.valueOf(c1.getString(20)).equalsIgnoreCase("null")?"":c1.getString(20));
				    				    	
				    	
				    } while(c1.moveToNext());				  
			  }
			  c1.close();
			  albaino.close();
			  // A positive id hides the modify button, while zero or a negative id gets the edit
			  // listener. For example, "15" hides the button and "-3" enables it. A non-numeric id
			  // throws NumberFormatException here.
			  if (Integer.parseInt(idCliente)>0)
			  {
				  bModificar.setVisibility(View.INVISIBLE);
			  }
			  else
			  {
				  // The listener reads the cliente field when clicked. It holds whatever the last
				  // row built, or nothing if the query returned no row.
				  bModificar.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							
			        		// Llamar al Fragment mediante FragmentTransaction
			        		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			        		NuevoCliente mf = new NuevoCliente();
			        		mf.cliente=cliente;
			        		// Replacing the container and adding the transaction to the back stack
			        		// lets Back return to this screen.
			        		fragmentManager.beginTransaction().replace(R.id.container, mf).addToBackStack(null).commit();

						}
					});
			  }
		}		

		// The remaining buttons are wired the same way in both modes. Each creates a new fragment,
		// copies idCliente into it and swaps it into R.id.container on the back stack.
		pedidos=rootView.findViewById(R.id.buttonPedidos);
		pedidos.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				MisPedidosListado lpedidos=new MisPedidosListado();
				lpedidos.idCliente=idCliente;
		        	
				fragmentManager.beginTransaction().replace(R.id.container, lpedidos).addToBackStack(null).commit();
			}
		});
		
		// Statistics and pending orders share the Estadisticas fragment and differ only in the url
		// path assigned to it.
		estadisticas=rootView.findViewById(R.id.buttonEstadisticas);
		estadisticas.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				Estadisticas est=new Estadisticas();
				est.url="/estadisticas.php";
				est.idCliente=idCliente;
		        	
				fragmentManager.beginTransaction().replace(R.id.container, est).addToBackStack(null).commit();
			}
		});
		
		pedidos_pendientes=rootView.findViewById(R.id.buttonPedidosPdtes);
		pedidos_pendientes.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				Estadisticas est=new Estadisticas();
				// The same Estadisticas screen, pointed at the pending-orders path instead.
				est.url="/pedidos_pendientes.php";
				est.idCliente=idCliente;
		        	
				fragmentManager.beginTransaction().replace(R.id.container, est).addToBackStack(null).commit();
			}
		});		
		
		vencimientos=rootView.findViewById(R.id.buttonVencimientos);
		vencimientos.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				// This local variable shadows the vencimientos button field inside the listener.
				MisVencimientos vencimientos=new MisVencimientos();
				vencimientos.idCliente=idCliente;
		        	
				fragmentManager.beginTransaction().replace(R.id.container, vencimientos).addToBackStack(null).commit();
			}
		});
		
		// The facturas listener follows the same pattern, opening FacturasListado for the current
		// idCliente.
		facturas=rootView.findViewById(R.id.buttonFacturas);
		facturas.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FacturasListado listado=new FacturasListado();
				listado.idCliente=idCliente;
		        	
				fragmentManager.beginTransaction().replace(R.id.container, listado).addToBackStack(null).commit();
				
			}
		});
		
		// The root view is returned fully filled. All database access has already finished by this
		// point.
		return rootView;
	}

	@Override
	public void onResume() {
		// The screen name uses the same empty-id test as onCreateView. For example, id "42" gives
		// "Ficha Cliente 42".
		if (idCliente.isEmpty())
			nombrePantalla = "Datos Personales";
		else
			nombrePantalla = "Ficha Cliente "+idCliente;
		// Called after nombrePantalla is set, so the superclass resume sees the current name.
		super.onResume();
	}
}

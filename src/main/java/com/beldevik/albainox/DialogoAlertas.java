/*
 * Shows a dialog for editing the stock, restock and offer alerts of one favourite product, reading
 * them from ProductosFavoritos and writing them back. setIdProducto must be called before the
 * dialog is created, because the query uses the stored id. holder must be a ListadoFavoritos,
 * because closing the dialog casts it and resynchronises the favourites. Which alert controls
 * appear depends on the stock flags of the current client or agent.
 */
package com.beldevik.albainox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class DialogoAlertas extends DialogFragment implements DialogInterface.OnDismissListener{
	
	private EditText alertaRoturaValor;
	
	private CheckBox alertaRotura;
	private CheckBox alertaOferta;
	private CheckBox alertaReposicion;
	
	public ListadoFavoritos.AdaptadorProductos arrayAdapter;
	
	public TrackerFragment holder;
		
	/**
	 * Stays 0 until setIdProducto is called.
	 */
	private int idProducto;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View v = inflater.inflate(R.layout.dialog_alertas, null);
	    
	    builder.setView(v);
	    
	    alertaRotura = (CheckBox)v.findViewById(R.id.checkBoxRotura);
	    alertaRoturaValor = (EditText)v.findViewById(R.id.editTextRotura);
	    alertaOferta = (CheckBox)v.findViewById(R.id.checkBoxOferta);
	    alertaReposicion = (CheckBox)v.findViewById(R.id.checkBoxReposicion);
	    
	    //Ponemos los valores que contiene el favorito
	    SQLiteDatabase db = new AlbainoxSQLiteHelper(getActivity(),AlbainoxSQLiteHelper.NOMBRE_DB,null,AlbainoxSQLiteHelper.VERSION_DB)
        .getWritableDatabase();
	    
	    Cursor c = db.rawQuery("SELECT  AlertaStock, AlertaValorStock, AlertaReposicion, AlertaOferta FROM ProductosFavoritos"+
        		" WHERE IdProducto='"+idProducto+"'", null);
	    
	    // Flags are stored as 1 for on. A threshold equal to Constantes.ROTURA_STOCK is shown as
	    // an empty field, which is the same value the OK handler stores for an empty field.
	    if(c.moveToFirst()){
	    	do{
	    		alertaRotura.setChecked((c.getInt(0)==1) ? true : false);
	    		// The threshold field can be edited only while the stock alert is checked, the
	    		// same rule the listener below keeps.
	    		alertaRoturaValor.setEnabled(alertaRotura.isChecked());
	    		alertaRoturaValor.setText((c.getInt(1)==Constantes.ROTURA_STOCK) ? "" : c.getInt(1)+"");
	    		alertaReposicion.setChecked((c.getInt(2)==1) ? true : false);
	    		alertaOferta.setChecked((c.getInt(3)==1) ? true : false);
	    	}while(c.moveToNext());
	    }
	    c.close();
	    
	    db.close();
	    
	    SQLiteDatabase db2 = new AlbainoxSQLiteHelper(getActivity(),AlbainoxSQLiteHelper.NOMBRE_DB,null,AlbainoxSQLiteHelper.VERSION_DB)
        .getWritableDatabase();
	    
	    Cursor c2;
	    
	    SharedPreferences prefs = getActivity().getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
	    
	    // User type 2 reads its stock settings from Agentes and any other type reads them from
	    // Clientes, both keyed by the stored id, which is -1 if none is stored.
	    if(prefs.getInt("Tipo",-1) != 2){
	    	
	    	c2 = db2.rawQuery(" SELECT n.Stock,n.StockValoracion,n.StockValoracionValor"+
	    			" FROM Clientes n "+
		    	    " WHERE n.IdCliente='"+prefs.getInt("id",-1)+"'", null);
	    	
	    }else{
	    	
	    	c2 = db2.rawQuery(" SELECT n.Stock,n.StockValoracion,n.StockValoracionValor"+
	    			" FROM Agentes n "+
		    	    " WHERE n.IdDelegado='"+prefs.getInt("id",-1)+"'", null);
	    }
	    
	    if(c2.moveToFirst()){
	    	do{
	    		
	    		// Stock 0 hides the stock and restock alerts. StockValoracion 1 then shows the
	    		// threshold field again even if it was just hidden, while its checkbox stays
	    		// hidden.
	    		if(c2.getInt(0)==0){
	    			
	    			alertaRotura.setVisibility(View.GONE);
	    			alertaRoturaValor.setVisibility(View.GONE);
	    			alertaReposicion.setVisibility(View.GONE);
	    			
	    		}
	    		
	    		Log.e("STOCK_VALORACION-->", c2.getInt(1)+"");
	    		
	    		if(c2.getInt(1)==1){
	    			
	    			alertaRoturaValor.setVisibility(View.VISIBLE);
	    			
	    		}
	    		
	    	}while(c2.moveToNext());
	    }
	    c2.close();
	    
	    db2.close();
	    
	    builder.setTitle(getString(R.string.alertas));
	    	    
	    alertaRotura.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	    	  
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(alertaRotura.isChecked()){
					alertaRoturaValor.setEnabled(true);
				}else{
					alertaRoturaValor.setEnabled(false);
				}
				
			}
	    });

	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){  

	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		
	    		SQLiteDatabase db = new AlbainoxSQLiteHelper(getActivity(),AlbainoxSQLiteHelper.NOMBRE_DB,null,AlbainoxSQLiteHelper.VERSION_DB)
		        .getWritableDatabase();
	    		
	    		// Writes the current state of all three checkboxes; the threshold is bound as a
	    		// parameter, and empty text becomes Constantes.ROTURA_STOCK.
	    		db.execSQL("UPDATE ProductosFavoritos SET "+
	    				" AlertaStock="+((alertaRotura.isChecked()) ? "1" : "0" )+", "+
	    				"AlertaValorStock=?, "+
	    		        "AlertaReposicion="+(alertaReposicion.isChecked()? "1" : "0" )+", "+
	    		        "AlertaOferta="+((alertaOferta.isChecked()) ? "1" : "0" )+
	    		        " WHERE IdProducto='"+idProducto+"'",
	    		        new Object[]{(alertaRoturaValor.getText().toString().isEmpty()) ? Constantes.ROTURA_STOCK : alertaRoturaValor.getText().toString()});
	    		
	    		db.close();
	    		
	    		dialog.cancel();
	    		
	    	}

	    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {

	    		dialog.cancel();
	    	}

	    });
	    
	    // Create the AlertDialog object and return it
	    return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs however the dialog closes, including through either button, so favourites are
		// synchronised after a cancel as well.
		super.onDismiss(dialog);
		
		//Sincronizamos los favoritos
		((ListadoFavoritos)holder).sincronizarFavoritos(getActivity(), false,true);
		
	}

	public void setIdProducto(int idProducto) {
		this.idProducto = idProducto;
	} 
	
}

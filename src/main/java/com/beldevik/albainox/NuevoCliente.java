/*
 * Builds a form for creating or editing a client, fills its spinners from local SQLite lookup
 * tables, and saves the result as one row of the Clientes table. Everything happens in
 * onCreateView: it inflates the layout, loads the tariff, payment and country spinners, and, when
 * the public cliente field is set, preselects that client's values and copies its text fields. A
 * country listener reloads provinces each time the country changes. The save button checks
 * required fields and CIF uniqueness, then writes the row with INSERT OR REPLACE and replaces the
 * fragment with Inicio. Each of these steps opens its own database helper and closes the database
 * when it is done.
 */
package com.beldevik.albainox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class NuevoCliente extends TrackerFragment{
    /**
     * The inputs are kept as fields because the save listener reads them long after onCreateView
     * has returned.
     */
    EditText nombreEdit, nombre2, cif,direccion, localidad, cpostal, telefono, movil, fax, email, observaciones, cuentabanc;
    Spinner pais, provincia, pago;
    /**
     * Taken from the inflated view and used for the database helpers, preferences, adapters,
     * dialog and toast.
     */
    Context context;
    /**
     * When null the form creates a client; otherwise it drives every preselection, and saving
     * reuses its IdCliente. It is read while the view is built and again by the listeners, so it
     * has to be set before the view is created.
     */
    public Cliente cliente;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.layout_nuevocliente, container, false);
        context = returnView.getContext();
        nombreEdit = returnView.findViewById(R.id.editTextNombre);
        nombre2 = returnView.findViewById(R.id.editTextNombreFiscal);
        cif = returnView.findViewById(R.id.editTextCif);
        direccion = returnView.findViewById(R.id.editTextDireccion);
        localidad = returnView.findViewById(R.id.editTextLocalidad);
        cpostal = returnView.findViewById(R.id.editTextCP);
        telefono = returnView.findViewById(R.id.editTextTelefono);
        movil = returnView.findViewById(R.id.editTextMovil);
        fax = returnView.findViewById(R.id.editTextFax);
        email = returnView.findViewById(R.id.editTextEmail);
        observaciones = returnView.findViewById(R.id.editTextObservaciones);
        cuentabanc = returnView.findViewById(R.id.editTextCuenta);

        AlbainoxSQLiteHelper albainoxSQLiteHelper =
                new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB,
                        null, AlbainoxSQLiteHelper.VERSION_DB);
        // One writable database serves the three lookup queries and is closed further down, before
        // any listener runs; each listener opens its own.
        SQLiteDatabase sqldb = albainoxSQLiteHelper.getWritableDatabase();

        // The tariff spinner is a local variable, yet the save listener can still read it because
        // it is never reassigned.
        Spinner tarifa = (Spinner) returnView.findViewById(R.id.spinnerTarifa);
        provincia = (Spinner) returnView.findViewById(R.id.spinnerProvincia);
        pais = (Spinner) returnView.findViewById(R.id.spinnerPais);
        pago = (Spinner) returnView.findViewById(R.id.spinnerPago);
        String qry = "";
        ArrayAdapter<Elemento> spinnerArrayAdapterAux;

        // The agent id stored under "id" defaults to -1 when missing; the join then matches only
        // AgentesTarifas rows for that id, and an empty result leaves the tariff spinner empty so
        // saving fails validation.
        SharedPreferences prefs =
                context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        Elemento tar = null;
        ArrayList<Elemento> tarifas = new ArrayList<Elemento>();
        // DISTINCT collapses repeated tariffs when the join yields several AgentesTarifas rows for
        // the same tariff and delegate.
        qry = " SELECT DISTINCT n.Id,n.Nombre FROM AUXTarifa n " +
                "INNER JOIN AgentesTarifas at ON at.IdTarifa=n.Id " +
                "AND at.IdDelegado='"+prefs.getInt("id",-1)+"'";
        Cursor tfs = sqldb.rawQuery(qry, null);
        Log.i("SENTENCIA", qry);
        if (tfs.moveToFirst()) {
            do {
                String id = tfs.getString(0);
                String valor = tfs.getString(1);
                Elemento auxElement = new Elemento(id,valor);
                tarifas.add(auxElement);
                // The tariff is matched by id as text: a client tariff of 3 becomes "3" and
                // matches a row whose Id reads "3".
                if(cliente!= null && id.equalsIgnoreCase(cliente.getTarifa()+"")){
                    tar = auxElement;
                }
            } while (tfs.moveToNext());
        }

        spinnerArrayAdapterAux =
                new ArrayAdapter<Elemento>(context, android.R.layout
                        .simple_spinner_dropdown_item, tarifas);
        tarifa.setAdapter(spinnerArrayAdapterAux);
        if(tar != null){
            // getPosition finds the very object that was added to the list, so the lookup works
            // whatever equality Elemento defines.
            int pos = spinnerArrayAdapterAux.getPosition(tar);
            tarifa.setSelection(pos);
        }


        // Payment is matched by name (see below), while tariff, country and province are matched
        // by id.
        Elemento likePago = null;
        ArrayList<Elemento> formaspago = new ArrayList<Elemento>();
        qry = " SELECT Id,Nombre FROM FormasPago ";
        Cursor c = sqldb.rawQuery(qry, null);

        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                String valor = c.getString(1);
                Elemento auxElement = new Elemento(id,valor);
                formaspago.add(auxElement);
                // El cliente editado trae su forma de pago por nombre (VistaCliente)
                if(cliente != null && valor.equalsIgnoreCase(cliente.getFormaspago())){
                    likePago = auxElement;
                }
            } while (c.moveToNext());
        }

        spinnerArrayAdapterAux =
                new ArrayAdapter<Elemento>(context, android.R.layout
                        .simple_spinner_dropdown_item, formaspago);
        pago.setAdapter(spinnerArrayAdapterAux);
        // Without a match, the spinner keeps whichever item it selects by default once its adapter
        // is non-empty.
        if(likePago != null){
            pago.setSelection(spinnerArrayAdapterAux.getPosition(likePago));
        }

        Elemento likePais = null;
        ArrayList<Elemento> paises = new ArrayList<Elemento>();
        qry = " SELECT Id,Nombre FROM AUXPaises ";
        c = sqldb.rawQuery(qry, null);
        if (c.moveToFirst()) {
            do {
                String id = c.getString(0);
                String valor = c.getString(1);
                Elemento auxElement = new Elemento(id,valor);
                paises.add(auxElement);
                // The edited client's country is preselected; a new client gets Id 108.
                if(id.equalsIgnoreCase(cliente != null ? cliente.getPais()+"" : "108")){
                    likePais = auxElement;
                }
            } while (c.moveToNext());
        }

        spinnerArrayAdapterAux =
                new ArrayAdapter<Elemento>(context, android.R.layout
                        .simple_spinner_dropdown_item, paises);
        pais.setAdapter(spinnerArrayAdapterAux);
        // Provinces are loaded only by the listener installed below, for whichever country ends up
        // selected here.
        int pos = spinnerArrayAdapterAux.getPosition(likePais);
        pais.setSelection(pos);

        // All lookup rows have been copied into lists at this point, so the database is no longer
        // needed while the view is built.
        sqldb.close();

        // Every country change queries AUXProvincias for rows whose Valor equals the selected
        // country id and replaces the province adapter. The edited client's province is
        // preselected only if it belongs to that country's list.
        pais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Elemento likePcia = null;
                AlbainoxSQLiteHelper albainoxSQLiteHelper =
                        new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB,
                                null, AlbainoxSQLiteHelper.VERSION_DB);
                SQLiteDatabase sqldb = albainoxSQLiteHelper.getWritableDatabase();
                String qry = "";
                // The id comes from the spinner's selected item rather than from the position
                // argument; both refer to the same entry.
                String idPais = ((Elemento)pais.getSelectedItem()).getIdElemento();
                ArrayList<Elemento> pcia = new ArrayList<Elemento>();
                qry = " SELECT Id,Nombre FROM AUXProvincias WHERE Valor= '"+idPais+"' ";
                Cursor c = sqldb.rawQuery(qry, null);
                if (c.moveToFirst()) {
                    do {
                        String idPCIA = c.getString(0);
                        String valor = c.getString(1);
                        Elemento auxElement = new Elemento(idPCIA,valor);
                        pcia.add(auxElement);
                        if(cliente != null && idPCIA.equalsIgnoreCase(cliente.getProvincia()+"")){
                            likePcia = auxElement;
                        }
                    } while (c.moveToNext());
                }

                ArrayAdapter<Elemento> spinnerArrayAdapter2 =
                        new ArrayAdapter<Elemento>(context, android.R.layout
                                .simple_spinner_dropdown_item, pcia);

                provincia.setAdapter(spinnerArrayAdapter2);
                // When the client's province is missing from this country's list, for example
                // after picking another country, no explicit selection is made.
                if(likePcia != null){
                    int pos = spinnerArrayAdapter2.getPosition(likePcia);
                    provincia.setSelection(pos);
                }
                sqldb.close();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Only the edit path fills the text inputs; a new client starts with an empty form.
        if(cliente != null){
            nombreEdit.setText(cliente.getNombre());
            nombre2.setText(cliente.getNombreFiscal());
            cif.setText(cliente.getCif());
            direccion.setText(cliente.getDireccion());
            localidad.setText(cliente.getLocalidad());
            cpostal.setText(cliente.getCpostal());
            telefono.setText(cliente.getTelefono());
            movil.setText(cliente.getMovil());
            fax.setText(cliente.getFax());
            email.setText(cliente.getEmail());
            observaciones.setText(cliente.getObservaciones());
            cuentabanc.setText(cliente.getCuenta());
        }


        Button buttonGuardar = returnView.findViewById(R.id.buttonGuardar);

        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each failed check adds one " - " line, so every problem appears in a single
                // dialog; an empty name and an empty email give two lines.
                String error = "";
                if(nombreEdit.getText().toString().isEmpty()){
                    error += " - "+getResources().getString(R.string.error_cliente,getResources().getString(R.string.nombre))+"\n";
                }
                if(cif.getText().toString().isEmpty()){
                    error += " - "+getResources().getString(R.string.error_cliente,"CIF/NIF")+"\n";
                }
                // A spinner's selected item is null only when its list is empty, for example when
                // the agent has no tariffs.
                if(tarifa.getSelectedItem() == null){
                    error += " - "+getResources().getString(R.string.error_cliente,getResources().getString(R.string.tarifa))+"\n";
                }
                if(pago.getSelectedItem() == null){
                    error += " - "+getResources().getString(R.string.error_cliente,getResources().getString(R.string.forma_pago))+"\n";
                }
                if(direccion.getText().toString().isEmpty()){
                    error += " - "+getResources().getString(R.string.error_cliente,getResources().getString(R.string.direccion))+"\n";
                }
                if(localidad.getText().toString().isEmpty()){
                    error += " - "+getResources().getString(R.string.error_cliente,getResources().getString(R.string.localidad))+"\n";
                }
                if(cpostal.getText().toString().isEmpty()){
                    error += " - "+getResources().getString(R.string.error_cliente,getResources().getString(R.string.codigo_postal))+"\n";
                }
                if(pais.getSelectedItem() == null){
                    error += " - "+getResources().getString(R.string.error_cliente,getResources().getString(R.string.pais))+"\n";
                }
                // Either a landline or a mobile number satisfies this check; only both being empty
                // adds an error.
                if(telefono.getText().toString().isEmpty() && movil.getText().toString().isEmpty()){
                    error += " - "+getResources().getString(R.string.error_cliente,getResources().getString(R.string.telefono))+"\n";
                }
                if(email.getText().toString().isEmpty()){
                    error += " - "+getResources().getString(R.string.error_cliente,"E-mail")+"\n";
                }

                // Another client with the same CIF (other than the one being edited) is an error
                if (!cif.getText().toString().isEmpty()) {
                    AlbainoxSQLiteHelper albainoxSQLiteHelper =
                            new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB,
                                    null, AlbainoxSQLiteHelper.VERSION_DB);
                    SQLiteDatabase sqldb = albainoxSQLiteHelper.getWritableDatabase();
                    // The edited client's id is spliced into the SQL, while the CIF itself is
                    // bound as a parameter.
                    String qry = "SELECT IdCliente FROM Clientes WHERE UPPER(Cif)=? " +
                            (cliente != null ? " AND IdCliente<>'"+cliente.getIdCliente()+"'" : "");
                    // El CIF tecleado y el guardado se comparan los dos en mayúsculas; la fila
                    // guardada abajo conserva el CIF tal como se tecleó.
                    Cursor cr = sqldb.rawQuery(qry, new String[]{cif.getText().toString().toUpperCase()});
                    // The message is added once per matching row, so two other clients sharing the
                    // CIF add two identical lines.
                    if (cr.moveToFirst()) {
                        do {
                            error += " - "+getString(R.string.error_cliente_cif)+"\n";
                        } while (cr.moveToNext());
                    }
                    sqldb.close();
                }

                // On any error only the dialog is shown; nothing is written and the form keeps its
                // contents.
                if(!error.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(error)
                            .setTitle("ERROR")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                } else {
                    AlbainoxSQLiteHelper albainoxSQLiteHelper =
                            new AlbainoxSQLiteHelper(context, AlbainoxSQLiteHelper.NOMBRE_DB,
                                    null, AlbainoxSQLiteHelper.VERSION_DB);
                    SQLiteDatabase sqldb = albainoxSQLiteHelper.getWritableDatabase();

                    // New clients get a negative id until they are synchronised
                    String qry = "SELECT COUNT(IdCliente) FROM Clientes";
                    Cursor c = sqldb.rawQuery(qry, null);
                    // The new id is the row count negated: with 5 clients stored it becomes -5,
                    // and with an empty table it stays 0.
                    int idCliente = 0;
                    if (c.moveToFirst()) {
                        do {
                            idCliente = c.getInt(0) * -1;
                        } while (c.moveToNext());
                    }

                    // When editing, the stored id string is parsed back to an int, so the write
                    // targets the existing id instead of a new negative one.
                    idCliente = (cliente!= null ? Integer.parseInt(cliente.getIdCliente()) : idCliente);

                    SharedPreferences prefs =
                            context.getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

                    int idAgente = prefs.getInt("id", -1);
                    String insert =  "INSERT OR REPLACE INTO Clientes " +
                            "(IdCliente,Codigo,Nombre,Nombre2,Cif,Tipo," +
                            "IdFormaPago,IdTarifa,IdDescuento,RecargoEquivalencia," +
                            "IdIva,IdDelegado,CuentaBancaria,Direccion,Localidad," +
                            "CodigoPostal,Provincia,Pais,Telefono,Movil,Fax,Email," +
                            "Observaciones,Impagado) VALUES (" +
                            "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
                    // Al modificar, el código, el tipo, el descuento, el recargo, el IVA y el impagado
                    // se leen de la fila del cliente; un cliente nuevo lleva los de por defecto.
                    String[] guardados = {"", "0", "0", "0", "0", ""};
                    // For a new id with no stored row, guardados keeps its defaults: an empty
                    // Codigo and Impagado, and "0" for Tipo, IdDescuento, RecargoEquivalencia and
                    // IdIva.
                    Cursor fila = sqldb.rawQuery("SELECT Codigo,Tipo,IdDescuento,RecargoEquivalencia,IdIva,Impagado" +
                            " FROM Clientes WHERE IdCliente=?", new String[]{String.valueOf(idCliente)});
                    if (fila.moveToFirst()) {
                        for (int i = 0; i < guardados.length; i++) {
                            guardados[i] = fila.getString(i);
                        }
                    }
                    fila.close();
                    // Values are bound by position. Their order must match the column list above
                    // one for one.
                    sqldb.execSQL(insert, new Object[]{
                            String.valueOf(idCliente),
                            guardados[0],
                            nombreEdit.getText().toString(),
                            nombre2.getText().toString(),
                            cif.getText().toString(),
                            guardados[1],
                            ((Elemento)pago.getSelectedItem()).getIdElemento(),
                            ((Elemento)tarifa.getSelectedItem()).getIdElemento(),
                            guardados[2],
                            guardados[3],
                            guardados[4],
                            String.valueOf(idAgente),
                            cuentabanc.getText().toString(),
                            direccion.getText().toString(),
                            localidad.getText().toString(),
                            cpostal.getText().toString(),
                            provincia.getSelectedItem() != null ? ((Elemento)provincia.getSelectedItem()).getIdElemento() : "",
                            ((Elemento)pais.getSelectedItem()).getIdElemento(),
                            telefono.getText().toString(),
                            movil.getText().toString(),
                            fax.getText().toString(),
                            email.getText().toString(),
                            observaciones.getText().toString(),
                            guardados[5]});
                    // The database is closed before the toast and navigation, so the write is
                    // finished before the screen changes.
                    sqldb.close();
                    Toast.makeText(context, getResources().getString(R.string.cliente_guardado),
                            Toast.LENGTH_LONG).show();

                    // After a save the form is replaced by Inicio and the transaction goes on the
                    // back stack, so Back returns to this screen.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    // A fresh Inicio instance is created for every save, and no data is handed to
                    // it.
                    Inicio fragment2 = new Inicio();
                    fragmentManager.beginTransaction().replace(R.id.container, fragment2)
                            .addToBackStack(null)
                            .commit();

                }
            }
        });


        // The returned view holds the listeners installed above; they rely on the context and
        // fields captured during this call.
        return returnView;
    }
}

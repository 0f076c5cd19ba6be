/*
 * Builds the home screen as a grid of buttons, each with a title and an image, and opens the
 * matching screen when one is pressed. onCreateView reads the user's type flags from the
 * "MisDatos" preferences to decide which buttons go into the botones list, and checks the local
 * Pedidos table to pick the icon for pending orders. ImageAdapter draws the grid from that same
 * list. A click finds its target by comparing the button's title with the string resources used to
 * build the list, then calls a click method that replaces the container fragment and adds the
 * change to the back stack.
 */
package com.beldevik.albainox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class Inicio extends TrackerFragment {

    /**
     * Filled in onCreateView and read by ImageAdapter for drawing and for dispatching clicks, so a
     * grid position is also the index into this list.
     */
    private List<BotonPortada> botones;
    GridView listaBotones;

    Context context;

    ProgressDialog dialog;


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_inicio, container, false);
        context=v.getContext();
        listaBotones=(GridView) v.findViewById(R.id.gridview);

        // Defaults are -1 for Tipo and 0 for Ejecutivo, so a user with neither key stored fails
        // every "== 2" test and passes every "!= 2" test.
        SharedPreferences prefs = getActivity().getSharedPreferences("MisDatos", Context.MODE_PRIVATE);
        int tipoUsuario= prefs.getInt("Tipo",-1);
        int ejecutivo=prefs.getInt("Ejecutivo",0);

        // Buttons appear in the order they are added. With Tipo 2 and Ejecutivo 0 the grid holds
        // 12 buttons: the 4 fixed ones, 2 client buttons, new order, the 4 order and invoice
        // buttons, and statistics. With Tipo 0 and Ejecutivo 2 it holds 6: the 4 fixed ones, "mis
        // pedidos pendientes" and statistics.
        botones=new ArrayList<BotonPortada>();
        botones.add(new BotonPortada(getString(R.string.catalogo),R.drawable.catalogo));
        botones.add(new BotonPortada(getString(R.string.novedades),R.drawable.novedades));
        botones.add(new BotonPortada("Outlet",R.drawable.outlet));
        botones.add(new BotonPortada(getString(R.string.productos_favoritos),R.drawable.favoritos));

        if (tipoUsuario == 2 && ejecutivo != 2) {
            botones.add(new BotonPortada(getString(R.string.nuevo_cliente),R.drawable.nuevo_cliente));
            botones.add(new BotonPortada(getString(R.string.mis_clientes),R.drawable.clientes));
        }

        // Every other button that Ejecutivo 2 hides is added in the block further down.
        if ( ejecutivo != 2 ) {
            botones.add(new BotonPortada(getString(R.string.nuevo_pedido), R.drawable.nuevo_pedido));
        }

        // Both Tipo 0 and a missing Tipo (-1) get this button.
        if (tipoUsuario!=2) {
            botones.add(new BotonPortada(getString(R.string.mis_pedidos_pendientes), R.drawable.mis_pedidos_pendientes));
        }

        // The database is opened only here, so users with Ejecutivo 2 never touch it when the
        // screen is built.
        if ( ejecutivo != 2 ) {
            //INICIALIZAR BBDD
            AlbainoxSQLiteHelper usdbh = new AlbainoxSQLiteHelper(this.context, AlbainoxSQLiteHelper.NOMBRE_DB, null, AlbainoxSQLiteHelper.VERSION_DB);
            SQLiteDatabase bbdd = usdbh.getWritableDatabase();

            // Only whether at least one row exists matters. The owner id falls back to -1 if "id"
            // is not stored, and the ORDER BY does not change that check.
            String query = " SELECT n.IdPedido FROM Pedidos n WHERE n.IdPropietario='" + prefs.getInt("id", -1) + "' ORDER BY n.Fecha DESC";
            Cursor resultado = bbdd.rawQuery(query, null);

            int imagen = R.drawable.pedidos_pendientes;

            // Any matching order switches the icon to pedidos_pendientes2. With no rows the
            // default pedidos_pendientes icon stays.
            if (resultado.moveToFirst()) {
                imagen = R.drawable.pedidos_pendientes2;

            }


            botones.add(new BotonPortada(getString(R.string.pedidos_pendientes), imagen));
            // The cursor and the database are closed before the remaining buttons are added, so
            // nothing stays open after the view is built.
            resultado.close();
            bbdd.close();

            botones.add(new BotonPortada(getString(R.string.mis_pedidos), R.drawable.pedidos));
            botones.add(new BotonPortada(getString(R.string.facturas), R.drawable.facturas));
            botones.add(new BotonPortada(getString(R.string.vencimientos), R.drawable.vencimientos));
        }
        // Statistics appear for Tipo 2 only when Ejecutivo is exactly 0, and for Tipo 0 whatever
        // Ejecutivo is. A missing Tipo never qualifies.
        if ( ( tipoUsuario == 2 && ejecutivo == 0 ) || ( tipoUsuario == 0 ) ) {
            botones.add(new BotonPortada(getString(R.string.estadisticas),R.drawable.estadisticas));
        }

        // The adapter is built after the list is complete, because its constructor hands the
        // botones list to ArrayAdapter.
        ImageAdapter adapter=new ImageAdapter(getActivity());
        listaBotones.setAdapter(adapter);


        return v;
    }

    //FUNCION PARA EL CATALOGO
    private void clickCatalogo(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        Catalogo pantalla= new Catalogo();


        // Adding the transaction to the back stack lets Back return to this grid. Every click
        // method below follows the same replace and back-stack pattern.
        fragmentManager.beginTransaction()
                .replace(R.id.container, pantalla)
                .addToBackStack(null)
                .commit();

    }



    //FUNCION PARA LA PANTALLA NUEVOS PRODUCTOS
    private void clickNovedades(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        ListadoReferencias pantalla= new ListadoReferencias();
        // Passes -1 to both setIdFabricante and setIdSubfamilia, the same values clickOutlet uses.
        // Only the flag set here differs between the two.
        pantalla.setEsNovedad(true);
        pantalla.setIdFabricante(-1);
        pantalla.setIdSubfamilia(-1);

        fragmentManager.beginTransaction()
                .replace(R.id.container, pantalla)
                .addToBackStack(null)
                .commit();

    }


    //FUNCION PARA OUTLET (PRODUCTOS DESCATALOGADOS)
    private void clickOutlet(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        ListadoReferencias pantalla= new ListadoReferencias();
        pantalla.setEsDescatalogado(true);
        pantalla.setIdFabricante(-1);
        pantalla.setIdSubfamilia(-1);

        fragmentManager.beginTransaction()
                .replace(R.id.container, pantalla)
                .addToBackStack(null)
                .commit();

    }


    //FUNCION PARA NUEVO CLIENTE
    private void clickNuevoCliente(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        NuevoCliente pantalla= new NuevoCliente();


        fragmentManager.beginTransaction()
                .replace(R.id.container, pantalla)
                .addToBackStack(null)
                .commit();

    }


    //FUNCION PARA MIS CLIENTES
    private void clickClientes(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        ClientesListado pantalla= new ClientesListado();


        fragmentManager.beginTransaction()
                .replace(R.id.container, pantalla)
                .addToBackStack(null)
                .commit();

    }

    //FUNCION PARA PEDIDOS PENDIENTES.
    private void clickPedidosPendientes(){

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        PedidosListado pantalla= new PedidosListado();


        // The offline flag is set on the new fragment before the transaction commits.
        pantalla.offline=true;
        fragmentManager.beginTransaction()
                .replace(R.id.container, pantalla)
                .addToBackStack(null)
                .commit();

    }


    //FUNCION PARA MIS PEDIDOS
    private void clickMisPedidos(){

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        MisPedidosListado pantalla= new MisPedidosListado();
        fragmentManager.beginTransaction()
                .replace(R.id.container, pantalla)
                .addToBackStack(null)
                .commit();

    }


    //FUNCION PARA MIS FACTURAS
    private void clickFacturas(){

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        FacturasListado pantalla= new FacturasListado();
        fragmentManager.beginTransaction()
                .replace(R.id.container, pantalla)
                .addToBackStack(null)
                .commit();


    }


    //FUNCION PARA NUEVO PEDIDO . ENLAZA CON SELECCION CLIENTE PERO SOLO SI TODAVIA NO SE HA SELECCIONADO UN CLIENTE
    private void clickNuevoPedido(){
        //El id del cliente seleccionado se lee de las preferencias.


        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // A stored idCliente that is empty counts as no client, so the user is sent to
        // ClientesListado to pick one first. Otherwise they go straight to ListadoCarro.
        SharedPreferences prefs = getActivity().getSharedPreferences("MisDatos", Context.MODE_PRIVATE);

        //Si hay un cliente seleccionado.
        if (prefs.contains("idCliente") && !prefs.getString("idCliente","").isEmpty() ){
            ListadoCarro pantalla = new ListadoCarro();


            fragmentManager.beginTransaction()
                    .replace(R.id.container,pantalla)
                    .addToBackStack(null)
                    .commit();

            //Sino se manda directamente al listado para especificar primero el cliente.
        }else {

            ClientesListado pantalla = new ClientesListado();


            fragmentManager.beginTransaction()
                    .replace(R.id.container, pantalla)
                    .addToBackStack(null)
                    .commit();
        }

    }

    //FUNCION PARA FAVORITOS.
    private void clickFavoritos(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        ListadoFavoritos pantalla= new ListadoFavoritos();

        fragmentManager.beginTransaction()
                .replace(R.id.container,pantalla)
                .addToBackStack(null)
                .commit();


    }

    //FUNCION PARA ESTADISTICAS
    private void clickEstadisticas(){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        Estadisticas pantalla= new Estadisticas();
        // clickMisPedidosPendientes reuses the Estadisticas screen and only changes this path.
        pantalla.url="/estadisticas.php";

        fragmentManager.beginTransaction()
                .replace(R.id.container,pantalla)
                .addToBackStack(null)
                .commit();


    }


    //FUNCION PARA MIS PEDIDOS PENDIENTES.
    private void clickMisPedidosPendientes(){

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Estadisticas pantalla= new Estadisticas();
        pantalla.url="/pedidos_pendientes.php";

        fragmentManager.beginTransaction()
                .replace(R.id.container, pantalla)
                .addToBackStack(null)
                .commit();
    }


    //LISTENER CAMBIO DE ORIENTACION
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape gives 3 columns and any other orientation gives 2. The check reads the current
        // resources' configuration rather than newConfig.
        super.onConfigurationChanged(newConfig);


        // Checks the orientation of the screen
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            listaBotones.setNumColumns(3);
        } else {
            listaBotones.setNumColumns(2);
        }
    }







    /**
     * An inner class, so it reads the fragment's botones list and calls its private click methods
     * and getString.
     */
    public class ImageAdapter extends ArrayAdapter<BotonPortada>
    {
        private Context context;

        public ImageAdapter(Activity context) {
            // Passes botones as the backing list, which sets getCount to the number of buttons
            // built in onCreateView.
            super(context, R.layout.boton,botones);
            this.context = context;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)  {

            // Inflates a new boton_portada view on every call and ignores convertView.
            View item = LayoutInflater.from(context).inflate(R.layout.boton_portada,null);

            TextView nombre=(TextView) item.findViewById(R.id.nombreBoton);
            ImageButton imagen=(ImageButton) item.findViewById(R.id.imagenBoton);

            imagen.setImageResource(botones.get(position).getBoton());
            nombre.setText(botones.get(position).getTitulo());

            //CLICK PARA SELECCIONAR LOS BOTONES DE PORTADA.
            imagen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The position captured by getView picks the button, and its title then
                    // selects the action.
                    String nombre=botones.get(position).getTitulo();

                    // Each branch compares titles without regard to case, using the same resources
                    // that built the list. Two buttons with the same title would both open the
                    // first match, a title with no branch does nothing, and a new button needs its
                    // own branch here.
                    if (nombre.equalsIgnoreCase(getString(R.string.catalogo))){
                        clickCatalogo();

                    }else if (nombre.equalsIgnoreCase(getString(R.string.novedades))){
                        clickNovedades();

                    }else if (nombre.equalsIgnoreCase("Outlet")){
                        clickOutlet();

                    }else if (nombre.equalsIgnoreCase(getString(R.string.nuevo_pedido))){
                        clickNuevoPedido();

                    }else if (nombre.equalsIgnoreCase(getString(R.string.nuevo_cliente))){
                        clickNuevoCliente();

                    }else if (nombre.equalsIgnoreCase (getString(R.string.mis_clientes))){
                        clickClientes();

                    }else if (nombre.equalsIgnoreCase(getString(R.string.pedidos_pendientes))){
                        clickPedidosPendientes();

                    }else  if (nombre.equalsIgnoreCase(getString(R.string.mis_pedidos))){
                        clickMisPedidos();

                    }else if (nombre.equalsIgnoreCase(getString(R.string.mis_pedidos_pendientes))){
                        clickMisPedidosPendientes();

                    }else if (nombre.equalsIgnoreCase (getString(R.string.vencimientos))){
                        clickVencimientos();

                    }else if (nombre.equalsIgnoreCase (getString(R.string.facturas))){
                        clickFacturas();

                    }else if (nombre.equalsIgnoreCase(getString(R.string.productos_favoritos))){
                        clickFavoritos();

                    }else if (nombre.equalsIgnoreCase (getString(R.string.estadisticas))){
                        clickEstadisticas();

                    }
                }
            });
            return item;
        }
    }


    //FUNCION PARA MIS VENCIMIENTOS

    private void clickVencimientos(){

        // Opens MisVencimientos with the same back-stack behaviour as the other buttons.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        MisVencimientos pantalla= new MisVencimientos();
        fragmentManager.beginTransaction()
                .replace(R.id.container, pantalla)
                .addToBackStack(null)
                .commit();

    }


}

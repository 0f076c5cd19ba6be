/*
 * Shows a server page in a WebView when a network is connected. The page address joins the path in
 * the public url field with the login values stored in the "MisDatos" preferences. With no
 * connection it shows a toast and swaps in the Inicio fragment instead. The url field, and
 * idCliente if used, must be set before the view is created; a url left null is concatenated as
 * the text "null".
 */
package com.beldevik.albainox;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class Estadisticas extends TrackerFragment {

    private WebView webView;
    NetworkInfo activeNetworkInfo;
    ConnectivityManager connectivityManager;
    Context context;
    public String url;
    String idCliente="";
    static final String FICHERO_CACHE = "listado.json";

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_webview, container, false);
        context = rootView.getContext();
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        SharedPreferences prefs = context.getSharedPreferences("MisDatos",Context.MODE_PRIVATE);
        // A missing "Tipo" or "id" entry yields -1, which goes into the query as the text "-1".
        String tipo=""+prefs.getInt("Tipo", -1);
        String id=""+prefs.getInt("id", -1);
        String firma=""+prefs.getString("firma", "");
        String idioma = context.getString(R.string.idioma_web);
        // This local shadows the url field: the field supplies only the path after URL_BASE, and
        // the full address is never stored back.
        String url= Constantes.URL_BASE+this.url+"?tipo="+tipo+"&id="+id+"&firma="+firma+"&idioma="+idioma;

        // An empty idCliente leaves out the cliente parameter, so the server receives no client
        // filter.
        if (!idCliente.isEmpty()) {
            url += "&cliente="+idCliente;
        }

        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, hence the null check
        // before isConnected.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            webView = (WebView) rootView.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadUrl(url);
        } else {
            Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            ((FragmentActivity)context).invalidateOptionsMenu();
            FragmentManager fragmentManager;
            fragmentManager = getActivity().getSupportFragmentManager();
            Fragment selectFragment = new Inicio();
            // Inicio goes onto the back stack, so Back brings this fragment back; its view is
            // rebuilt and the network is checked again.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, selectFragment).addToBackStack(null).commit();
        }
        return rootView;
    }
}

package com.beldevik.albainox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Catálogo público de la web, para quien no ha iniciado sesión, con el botón que lleva al acceso.
 */
public class CatalogoWeb extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalogo_web);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Los enlaces se abren dentro de la propia WebView
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(Constantes.URL);

        findViewById(R.id.botonEntrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CatalogoWeb.this, MainActivity.class));
            }
        });
    }
}

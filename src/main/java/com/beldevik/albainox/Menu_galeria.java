/*
 * Header view that inflates the menu_galeria layout into itself and makes its volver_galeria
 * button finish the hosting activity. Both constructors keep the context and run the same setup,
 * so the view works whether it is built in code or from XML.
 */
package com.beldevik.albainox;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class Menu_galeria extends LinearLayout {

    Context context;
    Button Volver;

    public Menu_galeria(Context context)
    {
        super(context);
        this.context = context;
        inicializar();
    }

    public Menu_galeria(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        inicializar();
    }


    private void inicializar() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.menu_galeria, this, true);
        LinearLayout LinearLayout_Menu_galeria = (LinearLayout) findViewById(R.id.LinearLayoutMenu_galeria);


        Volver = (Button)findViewById(R.id.volver_galeria);

        // The stored context is cast to Activity, so this view must be created with an activity
        // context or the click will throw.
        Volver.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((Activity) context).finish();
            }
        });
    }


}

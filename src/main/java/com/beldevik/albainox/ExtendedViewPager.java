package com.beldevik.albainox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager de la galería: mientras una imagen ampliada se pueda desplazar, el arrastre
 * horizontal es para la imagen y no cambia de página.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).puedeDesplazar(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}

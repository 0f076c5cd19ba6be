package com.beldevik.albainox;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Imagen que se amplía con dos dedos (de 1x a 3x) y se desplaza con un dedo cuando está ampliada.
 * La escala 1 es la imagen entera centrada en la vista.
 */
public class TouchImageView extends AppCompatImageView {

    static final float ESCALA_MIN = 1f;
    static final float ESCALA_MAX = 3f;

    private final Matrix matriz = new Matrix();
    private final float[] valores = new float[9];
    private final PointF ultimo = new PointF();
    private final ScaleGestureDetector detectorEscala;
    /** Escala sobre la imagen ajustada a la vista **/
    private float escala = ESCALA_MIN;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        detectorEscala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float nueva = Math.max(ESCALA_MIN, Math.min(ESCALA_MAX, escala * detector.getScaleFactor()));
                float factor = nueva / escala;
                escala = nueva;
                matriz.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                limitar();
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Imagen entera y centrada
        Drawable imagen = getDrawable();
        if (imagen == null) {
            return;
        }
        float base = Math.min((float) w / imagen.getIntrinsicWidth(), (float) h / imagen.getIntrinsicHeight());
        matriz.setScale(base, base);
        matriz.postTranslate((w - imagen.getIntrinsicWidth() * base) / 2, (h - imagen.getIntrinsicHeight() * base) / 2);
        escala = ESCALA_MIN;
        setImageMatrix(matriz);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detectorEscala.onTouchEvent(event);
        // Dedo cuya posición se guarda: si se levanta el primero, se sigue con el segundo
        int indice = 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Con dos dedos el ViewPager no se queda el gesto
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                indice = event.getActionIndex() == 0 ? 1 : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!detectorEscala.isInProgress() && escala > ESCALA_MIN && event.getPointerCount() == 1) {
                    matriz.postTranslate(event.getX() - ultimo.x, event.getY() - ultimo.y);
                    limitar();
                }
                break;
        }
        ultimo.set(event.getX(indice), event.getY(indice));
        return true;
    }

    /**
     * Mantiene la imagen dentro de la vista: centrada si es más pequeña, sin bordes vacíos si es
     * más grande.
     */
    private void limitar() {
        matriz.getValues(valores);
        float ancho = getDrawable().getIntrinsicWidth() * valores[Matrix.MSCALE_X];
        float alto = getDrawable().getIntrinsicHeight() * valores[Matrix.MSCALE_Y];
        float x = valores[Matrix.MTRANS_X];
        float y = valores[Matrix.MTRANS_Y];
        float nuevaX = ancho <= getWidth() ? (getWidth() - ancho) / 2 : Math.max(getWidth() - ancho, Math.min(0, x));
        float nuevaY = alto <= getHeight() ? (getHeight() - alto) / 2 : Math.max(getHeight() - alto, Math.min(0, y));
        matriz.postTranslate(nuevaX - x, nuevaY - y);
        setImageMatrix(matriz);
    }

    /**
     * Indica si la imagen ampliada puede moverse con un arrastre horizontal de dx píxeles
     * (dx positivo: el dedo va a la derecha).
     */
    public boolean puedeDesplazar(int dx) {
        if (escala <= ESCALA_MIN) {
            return false;
        }
        matriz.getValues(valores);
        float x = valores[Matrix.MTRANS_X];
        float ancho = getDrawable().getIntrinsicWidth() * valores[Matrix.MSCALE_X];
        if (dx > 0) {
            return x < -1;
        }
        return x + ancho > getWidth() + 1;
    }
}

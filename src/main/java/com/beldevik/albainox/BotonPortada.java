package com.beldevik.albainox;

/**
 * Botón de la rejilla de inicio: el título y la imagen (id de R.drawable).
 */
public class BotonPortada {

    private String titulo;
    private int boton;

    public BotonPortada(String titulo, int boton) {
        this.titulo = titulo;
        this.boton = boton;
    }

    public String getTitulo() {
        return titulo;
    }
    public int getBoton() {
        return boton;
    }
}

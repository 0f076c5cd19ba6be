package com.beldevik.albainox;

/**
 * Fabricante (marca). El id -1 significa sin filtro de marca. toString devuelve el nombre, que
 * es lo que muestra el Spinner.
 */
public class Fabricantes {

    private int idFabricante;
    private String nombre;

    public Fabricantes(int idFabricante, String nombre) {
        this.idFabricante = idFabricante;
        this.nombre = nombre;
    }

    public int getIdFabricante() {
        return idFabricante;
    }

    @Override
    public String toString() {
        return nombre;
    }
}

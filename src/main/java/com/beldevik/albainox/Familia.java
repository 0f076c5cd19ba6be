package com.beldevik.albainox;

/**
 * Familia del catálogo, o subfamilia cuando se crea con los dos ids.
 */
public class Familia {

    private int idFamilia;
    private int idSubfamilia;
    private String nombre;

    public Familia(int idFamilia) {
        this.idFamilia = idFamilia;
    }

    public Familia(int idFamilia, int idSubfamilia) {
        this.idFamilia = idFamilia;
        this.idSubfamilia = idSubfamilia;
    }

    public int getIdSubfamilia() {
        return idSubfamilia;
    }
    public String getNombre() {
        return nombre;
    }
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}

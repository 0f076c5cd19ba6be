/*
 * Holds one invoice row as plain strings, as read from the server's JSON, and formats some of them
 * for display. Missing values can arrive as the text "null", so getTransportista, getBultos and
 * getFichero treat that text, in any letter case, as absent and return an empty string. Those
 * three getters call equalsIgnoreCase on their fields, so the matching setters must have run first
 * or they throw NullPointerException.
 */
package com.beldevik.albainox;

public class Factura {

    private String codigo_cliente;
    private String nombre_cliente;
    private String ejercicio;
    private String serie_facturacion;

    private String factura;

    private String fecha_factura;
    private String base;
    private String iva;
    private String total;

    private String transportista_nombre;
    private String transportista_telefono;

    private String bultos;
    private String fichero;

    public String getCodigo_cliente() {
        return codigo_cliente;
    }
    public void setCodigo_cliente(String codigo_cliente) {
        this.codigo_cliente = codigo_cliente;
    }
    public String getNombre_cliente() {
        return nombre_cliente;
    }
    public void setNombre_cliente(String nombre_cliente) {
        this.nombre_cliente = nombre_cliente;
    }
    public String getEjercicio() {
        return ejercicio;
    }
    public void setEjercicio(String ejercicio) {
        this.ejercicio = ejercicio;
    }
    public String getSerie_facturacion() { return serie_facturacion; }
    public void setSerie_facturacion(String serie_facturacion) {
        this.serie_facturacion = serie_facturacion;
    }
    public String getFactura() {
        return factura;
    }
    /**
     * Joins series, number and date for the row label: series "A", number "125" and date D give
     * "A-125, D". Any unset part appears as "null".
     */
    public String getFacturaString() {
        return serie_facturacion+"-"+factura + ", " + fecha_factura;
    }
    public void setFactura(String factura) {
        this.factura = factura;
    }
    public String getFecha_factura() {
        return fecha_factura;
    }
    public void setFecha_factura(String fecha_factura) {
        this.fecha_factura = fecha_factura;
    }
    public String getBase() {
        return base;
    }
    public void setBase(String base) {
        this.base = base;
    }
    public String getIva() {
        return iva;
    }
    public void setIva(String iva) {
        this.iva = iva;
    }
    public String getTotal() {
        return total;
    }
    public void setTotal(String total) {
        this.total = total;
    }
    /**
     * A name of "null" gives "". The name "Ruta" with phone "600" gives "Ruta (600)", and with a
     * phone that is "null" or empty gives just "Ruta". The phone is only read when a name is
     * present.
     */
    public String getTransportista() {
        if (!transportista_nombre.equalsIgnoreCase("null")) {
            String transportista = transportista_nombre;
            if (!transportista_telefono.equalsIgnoreCase("null") && (!transportista_telefono.isEmpty())) {
                transportista +=  " ("+ transportista_telefono+")";
            }
            return transportista;
        } else {
            return "";
        }
    }
    public String getTransportista_nombre() {
        return transportista_nombre;
    }
    public void setTransportista_nombre(String transportista_nombre) {
        this.transportista_nombre = transportista_nombre;
    }
    public String getTransportista_telefono() {
        return transportista_telefono;
    }
    public void setTransportista_telefono(String transportista_telefono) {
        this.transportista_telefono = transportista_telefono;
    }
    /**
     * Unlike getFichero, an empty string is not tested here, but it is returned unchanged, so the
     * result is the same "".
     */
    public String getBultos() {
        if (!bultos.equalsIgnoreCase("null"))
            return bultos;
        else
            return "";
    }
    public void setBultos(String bultos) { this.bultos = bultos; }
    /**
     * An empty result is what hides the PDF button in the invoice list.
     */
    public String getFichero() {
        if (!fichero.equalsIgnoreCase("null") && (!fichero.isEmpty()))
            return fichero;
        else
            return "";
    }
    public void setFichero(String fichero) {
        this.fichero = fichero;
    }
    /**
     * Used as the row title and as the text the list's search filter matches: client code, " - ",
     * client name.
     */
    @Override
    public String toString() {
        return this.codigo_cliente+ " - "+this.nombre_cliente;
    }

}

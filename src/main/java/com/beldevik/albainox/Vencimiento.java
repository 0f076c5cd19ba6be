package com.beldevik.albainox;

/**
 * Un vencimiento (efecto de cobro) de una factura. Los importes y fechas se guardan como texto.
 */
public class Vencimiento {

    private String codigo;
    private String nombre;
    private int estado;
    private String tipo;
    private String ejercicio;
    private String serie;
    private String factura;
    private String fecha;
    private String orden;
    private String fechaVencimiento;
    private String importe;
    private String importeVencimiento;

    /**
     * @param codigo código del cliente
     */
    public Vencimiento(String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }
    public String getNombre() {
        return nombre;
    }
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
    /**
     * Estado 1 pinta la fila en rojo.
     */
    public int getEstado() {
        return estado;
    }
    public void setEstado(int estado) {
        this.estado = estado;
    }
    public String getTipo() {
        return tipo;
    }
    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
    public void setEjercicio(String ejercicio) {
        this.ejercicio = ejercicio;
    }
    public String getSerie() {
        return serie;
    }
    public void setSerie(String serie) {
        this.serie = serie;
    }
    public String getFactura() {
        return factura;
    }
    public void setFactura(String factura) {
        this.factura = factura;
    }
    /**
     * Fecha de la factura.
     */
    public String getFecha() {
        return fecha;
    }
    public void setFecha(String fecha) {
        this.fecha = fecha;
    }
    /**
     * Número de plazo dentro de la factura.
     */
    public String getOrden() {
        return orden;
    }
    public void setOrden(String orden) {
        this.orden = orden;
    }
    public String getFechaVencimiento() {
        return fechaVencimiento;
    }
    public void setFechaVencimiento(String fechaVencimiento) {
        this.fechaVencimiento = fechaVencimiento;
    }
    public String getImporte() {
        return importe;
    }
    public void setImporte(String importe) {
        this.importe = importe;
    }
    public void setImporteVencimiento(String importeVencimiento) {
        this.importeVencimiento = importeVencimiento;
    }
    /**
     * Texto con el que compara el filtro del buscador del listado.
     */
    @Override
    public String toString() {
        return codigo + " - " + nombre;
    }
}

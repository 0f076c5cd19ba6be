package com.beldevik.albainox;

/**
 * Cabecera de un pedido, tanto del listado del servidor como de los pedidos guardados en el
 * dispositivo. Todos los valores se guardan como texto.
 */
public class Pedido {

    private String idPedido;
    private String idCliente;
    private String codigo;
    private String nombre;
    private String fecha;
    private String observaciones;
    private String observacionesPrivado;
    private boolean seleccionado;

    public String getIdPedido() {
        return idPedido;
    }
    public void setIdPedido(String idPedido) {
        this.idPedido = idPedido;
    }
    public String getIdCliente() {
        return idCliente;
    }
    public void setIdCliente(String idCliente) {
        this.idCliente = idCliente;
    }
    /**
     * Código del cliente. Los pedidos locales no lo rellenan y devuelven null.
     */
    public String getCodigo() {
        return codigo;
    }
    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }
    public String getNombre() {
        return nombre;
    }
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
    public String getFecha() {
        return fecha;
    }
    public void setFecha(String fecha) {
        this.fecha = fecha;
    }
    public String getObservaciones() {
        return observaciones;
    }
    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
    public String getObservacionesPrivado() {
        return observacionesPrivado;
    }
    public void setObservacionesPrivado(String observacionesPrivado) {
        this.observacionesPrivado = observacionesPrivado;
    }
    /**
     * Solo los pedidos seleccionados se envían al servidor.
     */
    public boolean isSeleccionado() {
        return seleccionado;
    }
    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }
    /**
     * Texto con el que compara el filtro del buscador del listado.
     */
    @Override
    public String toString() {
        return codigo + " - " + nombre;
    }
}

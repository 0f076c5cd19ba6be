/*
 * Holds one customer's data as a plain object: the id is set once by the constructor and every
 * other field through its setter, with no checks on any value. The code and the name start as
 * empty strings, so their getters return "" until set. Every other String field starts as null,
 * and the int fields start at 0. Callers fill only the fields they need, so any getter may return
 * a default rather than a loaded value.
 */
package com.beldevik.albainox;

/**
 * Datos de un cliente. Los ids se guardan como texto; un id menor o igual a 0 es un cliente
 * creado en el dispositivo y aún no enviado al servidor.
 */
public class Cliente {

    /**
     * Set only by the constructor and never changed afterwards. As text, it compares by
     * characters, so "58" and "058" are different ids.
     */
    private String idCliente;
    // Código y nombre empiezan vacíos: el filtro del listado los pasa a minúsculas.
    private String codigo = "";
    private String nombre = "";
    /**
     * Defaults to 0, which reads as no unpaid items until setImpagado is called.
     */
    private int impagado;
    /**
     * Like every String field below, this starts as null, unlike codigo and nombre, so code that
     * lowercases or concatenates it must handle null.
     */
    private String nombreFiscal;
    private String cif;
    /**
     * Tarifa, provincia and pais are plain ints that stay 0 when never set; nothing here checks
     * their range.
     */
    private int tarifa;
    private int provincia;
    private int pais;
    private String cuenta;
    private String direccion;
    private String localidad;
    private String cpostal;
    private String telefono;
    private String movil;
    private String fax;
    private String email;
    private String observaciones;
    private String formaspago;

    /**
     * Stores the id exactly as given; a null id is kept, and getIdCliente then returns null.
     */
    public Cliente(String idCliente) {
        this.idCliente = idCliente;
    }

    public String getIdCliente() {
        return idCliente;
    }
    public String getCodigo() {
        return codigo;
    }
    /**
     * Passing null replaces the empty default, so getCodigo would then return null and lose the
     * guarantee that code can always be lowercased.
     */
    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }
    public String getNombre() {
        return nombre;
    }
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
    /**
     * Número de vencimientos impagados; mayor que 0 pinta la fila en rojo.
     */
    public int getImpagado() {
        return impagado;
    }
    public void setImpagado(int impagado) {
        this.impagado = impagado;
    }
    public String getNombreFiscal() {
        return nombreFiscal;
    }
    public void setNombreFiscal(String nombreFiscal) {
        this.nombreFiscal = nombreFiscal;
    }
    public String getCif() {
        return cif;
    }
    public void setCif(String cif) {
        this.cif = cif;
    }
    public int getTarifa() {
        return tarifa;
    }
    public void setTarifa(int tarifa) {
        this.tarifa = tarifa;
    }
    public int getProvincia() {
        return provincia;
    }
    public void setProvincia(int provincia) {
        this.provincia = provincia;
    }
    public int getPais() {
        return pais;
    }
    public void setPais(int pais) {
        this.pais = pais;
    }
    public String getCuenta() {
        return cuenta;
    }
    public void setCuenta(String cuenta) {
        this.cuenta = cuenta;
    }
    public String getDireccion() {
        return direccion;
    }
    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }
    public String getLocalidad() {
        return localidad;
    }
    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }
    public String getCpostal() {
        return cpostal;
    }
    public void setCpostal(String cpostal) {
        this.cpostal = cpostal;
    }
    public String getTelefono() {
        return telefono;
    }
    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }
    public String getMovil() {
        return movil;
    }
    public void setMovil(String movil) {
        this.movil = movil;
    }
    public String getFax() {
        return fax;
    }
    public void setFax(String fax) {
        this.fax = fax;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getObservaciones() {
        return observaciones;
    }
    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
    public String getFormaspago() {
        return formaspago;
    }
    public void setFormaspago(String formaspago) {
        this.formaspago = formaspago;
    }
}

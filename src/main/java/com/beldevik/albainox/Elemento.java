/*
 * Pairs an id with a name; toString returns only the name, which list widgets display.
 */
package com.beldevik.albainox;

public class Elemento {
	
	private String idElemento;
	private String nombre;
	
	public Elemento(String idElemento,String nombre){
		
		this.idElemento=idElemento;
		this.nombre=nombre;
		
	}
	
	@Override
	public String toString(){
		
	    return nombre;
	    
	}

	public String getIdElemento() {
		return idElemento;
	}
	
}

/*
 * Serializable record holding a name, a number and an enabled flag.
 */
package ar.com.dorralix.tableroscostura.persist;

import java.io.Serializable;

public class Tablero implements Serializable {
	public String nombre;
	public Integer numero;
	public Boolean habilitado;
}

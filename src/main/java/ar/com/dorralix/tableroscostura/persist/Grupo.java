/*
 * Serializable tree node holding a name, a list of child groups and a list of boards, both started
 * empty.
 */
package ar.com.dorralix.tableroscostura.persist;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Grupo implements Serializable {
	public String nombre;
	public List<Grupo> subgrupos;
	public List<Tablero> tableros;
	public Grupo() {
		this.subgrupos = new ArrayList<Grupo>();
		this.tableros = new ArrayList<Tablero>();
	}
}

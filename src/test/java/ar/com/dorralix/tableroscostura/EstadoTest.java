/*
 * Checks board state and polling with the program connected through Linea, where board 1 answers
 * and board 9 does not. Enabling starts polling, and the state label follows the board. Refrescar
 * reads a register written on the line at once. On a group the button disables every board, and
 * refrescarBtn enables them again.
 */
package ar.com.dorralix.tableroscostura;

import static ar.com.dorralix.tableroscostura.Programa.esperar;
import static ar.com.dorralix.tableroscostura.Programa.hacer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Board state and polling against the board stand-in.
 */
class EstadoTest {

	static Programa programa;
	static Linea linea;

	@BeforeAll
	static void conectar() throws Exception {
		programa = new Programa();
		linea = new Linea(1);
		programa.conectar();
	}

	@AfterAll
	static void detener() throws Exception {
		linea.close();
	}

	private String texto(String id) {
		return ((Label) programa.nodo(id)).getText();
	}

	@Test
	void habilitarSondeaYElEstadoSigueAlTablero() throws Exception {
		GrupoTablerosModel root = programa.control().getRoot();
		hacer(() -> {
			root.nuevoTablero("presente", 1);
			root.nuevoTablero("ausente", 9);
		});
		TableroModel presente = root.getTableros().get(0);
		TableroModel ausente = root.getTableros().get(1);
		// Its text reads Habilitar while the selected board is disabled.
		Button habilitar = (Button) programa.nodo("deshabilitarBtn");

		programa.seleccionar(presente);
		assertEquals("Deshabilitado", texto("estadoLabel"));
		assertEquals("Habilitar", habilitar.getText());
		hacer(habilitar::fire);
		esperar(() -> "Accesible".equals(texto("estadoLabel")));
		assertEquals("1", texto("numeroLabel"));
		assertTrue(programa.nodo("estadoLabel").getStyleClass().contains("selected-accesible"));

		// Refrescar reads the board at once
		linea.set(1, TableroModel.rProduccionHs, 42);
		hacer(((Button) programa.nodo("refrescarBtn"))::fire);
		esperar(() -> "42 [u]".equals(((TextField) programa.nodo("produccionHsTF")).getText()));

		programa.seleccionar(ausente);
		hacer(habilitar::fire);
		esperar(() -> ausente.habilitado.get());
		// Gives the polls of board 9 time to go unanswered; a status of 0, no answer, shows as
		// Inaccesible.
		Thread.sleep(2000);
		assertEquals("Inaccesible", texto("estadoLabel"));

		// a group: its name and connected boards; Habilitar enables all, Deshabilitar disables all
		programa.seleccionar(root);
		assertEquals("todos", texto("estadoLabel"));
		// numeroLabel counts the group's boards that answer: only board 1.
		esperar(() -> "1".equals(texto("numeroLabel")));
		hacer(habilitar::fire);
		// Both boards were enabled, so the button disables every board of the group.
		assertFalse(presente.habilitado.get() || ausente.habilitado.get());
		esperar(() -> "0".equals(texto("numeroLabel")));
		// On a group, refrescarBtn enables every board again, and board 1 is counted once it
		// answers.
		hacer(((Button) programa.nodo("refrescarBtn"))::fire);
		assertTrue(presente.habilitado.get() && ausente.habilitado.get());
		esperar(() -> "1".equals(texto("numeroLabel")));
	}
}

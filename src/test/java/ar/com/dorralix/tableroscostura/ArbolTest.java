/*
 * Drives the tree of groups and boards through the running program. The tests add and remove
 * groups and boards via their dialogs and push rejected names and numbers through the new-board
 * and new-group validators. They also count how often an open dialog's group list reloads. The
 * program is shared, so state left by one test is seen by the next.
 */
package ar.com.dorralix.tableroscostura;

import static ar.com.dorralix.tableroscostura.Programa.completar;
import static ar.com.dorralix.tableroscostura.Programa.dialogo;
import static ar.com.dorralix.tableroscostura.Programa.esperar;
import static ar.com.dorralix.tableroscostura.Programa.hacer;
import static ar.com.dorralix.tableroscostura.Programa.iniciar;
import static ar.com.dorralix.tableroscostura.Programa.llamar;
import static ar.com.dorralix.tableroscostura.Programa.responder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tree of groups and boards, its dialogs and their rules.
 */
class ArbolTest {

	/**
	 * Shared by every test of the class; the groups one test leaves stay for the others.
	 */
	static Programa programa;

	@BeforeAll
	static void iniciarPrograma() throws Exception {
		programa = new Programa();
	}

	private static void escribir(DialogPane pane, String id, String texto) {
		((TextField) pane.lookup("#" + id)).setText(texto);
	}

	/**
	 * Types a board's name and number and waits until OK follows the validators.
	 */
	private static void escribir(DialogPane pane, String nombre, String numero, boolean rechazado) throws Exception {
		hacer(() -> {
			escribir(pane, "nombreTF", nombre);
			escribir(pane, "numeroTF", numero);
		});
		// true expects the pair refused and OK disabled; esperar retries until the button matches.
		esperar(() -> pane.lookupButton(ButtonType.OK).isDisabled() == rechazado);
	}

	/**
	 * Fires the named button, fills the name and, for boards, the number, and confirms with OK; a
	 * null number is used for the group dialog.
	 */
	private static String nuevo(String boton, String nombre, String numero) throws Exception {
		iniciar(programa.boton(boton)::fire);
		return completar(pane -> {
			escribir(pane, "nombreTF", nombre);
			if (numero != null)
				escribir(pane, "numeroTF", numero);
		}, ButtonType.OK);
	}

	@Test
	void agregarGruposYTablerosYQuitarlos() throws Exception {
		GrupoTablerosModel root = programa.control().getRoot();
		// With nothing selected the new items go to root; after corte is selected, Maquina 1 goes
		// into corte.
		programa.seleccionar(null);
		nuevo("Nuevo tablero", "Plancha", "4");
		nuevo("Nuevo grupo", "Corte", null);
		GrupoTablerosModel corte = root.getGrupos().get(0);
		programa.seleccionar(corte);
		nuevo("Nuevo tablero", "Maquina 1", "7");
		TableroModel maquina = corte.getTableros().get(0);

		// groups first, then boards; a board reads "N - name"
		TreeItem<Object> raiz = programa.arbol().getRoot();
		assertEquals(corte, raiz.getChildren().get(0).getValue());
		assertEquals(root.getTableros().get(0), raiz.getChildren().get(1).getValue());
		programa.seleccionar(maquina);
		// Waits until some tree cell shows the board as number, dash and name.
		esperar(() -> programa.arbol().lookupAll(".tree-cell").stream()
				.anyMatch(c -> "7 - Maquina 1".equals(((Labeled) c).getText())));

		iniciar(programa.boton("Quitar")::fire);
		// Quitar asks for confirmation; OK removes the board from both the model and the tree.
		assertEquals("¿Desea eliminar el siguiente elemento?", responder(null, ButtonType.OK));
		esperar(() -> corte.getTableros().isEmpty() && Programa.buscar(raiz, maquina) == null);

		// Removing the root group empties its groups and boards but keeps the root item itself.
		programa.seleccionar(root);
		iniciar(programa.boton("Quitar")::fire);
		responder(null, ButtonType.OK);
		esperar(() -> root.getGrupos().isEmpty() && root.getTableros().isEmpty() && raiz.getChildren().isEmpty());

		programa.seleccionar(null);
		iniciar(programa.boton("Quitar")::fire);
		// With no selection Quitar only shows a warning.
		assertEquals("Debe seleccionar algun elemento", responder(null, ButtonType.OK));
	}

	@Test
	void nombresYNumerosRechazados() throws Exception {
		hacer(() -> {
			programa.control().getRoot().nuevoGrupo("Costura");
			GrupoTablerosModel costura = programa.control().getRoot().getGrupos().get(0);
			costura.nuevoTablero("Recta", 12);
			costura.nuevoGrupo("Overlock");
		});
		GrupoTablerosModel costura = programa.control().getRoot().getGrupos().get(0);
		programa.seleccionar(costura);

		iniciar(programa.boton("Nuevo tablero")::fire);
		DialogPane pane = dialogo();
		// Each pair is refused: empty name, a dash, 31 characters, numbers 256 and -1 and a
		// non-number; Recta and 12 are the name and number of the board added above, so reusing
		// either is refused.
		String[][] rechazados = { { "", "1" }, { "Recta-2", "1" }, { "x".repeat(31), "1" }, { "Recta", "1" },
				{ "Recta 2", "256" }, { "Recta 2", "-1" }, { "Recta 2", "doce" }, { "Recta 2", "12" } };
		for (String[] caso : rechazados) {
			// A valid pair first enables OK, so each refusal is seen as OK turning disabled rather
			// than staying so.
			escribir(pane, "Recta 2", "255", false);
			escribir(pane, caso[0], caso[1], true);
		}
		responder(null, ButtonType.CANCEL);

		iniciar(programa.boton("Nuevo grupo")::fire);
		DialogPane grupo = dialogo();
		// Overlock already exists in Costura, so OK stays disabled and cancelling leaves a single
		// Overlock.
		hacer(() -> escribir(grupo, "nombreTF", "Overlock"));
		esperar(() -> grupo.lookupButton(ButtonType.OK).isDisabled());
		responder(null, ButtonType.CANCEL);
		assertEquals("Overlock", costura.getGrupos().stream().map(g -> g.getNombreGrupo().get())
				.collect(Collectors.joining()));
	}

	@Test
	void losDialogosSiguenElArbolUnaVezYSoloMientrasEstanAbiertos() throws Exception {
		GrupoTablerosModel root = programa.control().getRoot();
		for (String boton : new String[] { "Nuevo grupo", "Nuevo tablero" }) {
			iniciar(programa.boton(boton)::fire);
			ChoiceBox<?> grupos = (ChoiceBox<?>) dialogo().lookup("#grupoCB");
			AtomicInteger cambios = new AtomicInteger();
			hacer(() -> grupos.getItems().addListener((InvalidationListener) o -> cambios.incrementAndGet()));
			// one reload: the list is cleared and filled again
			hacer(() -> root.nuevoGrupo(boton + " 1"));
			assertEquals(2, cambios.get());
			responder(null, ButtonType.CANCEL);
			// The dialog is closed, so a new group leaves the count at 2: the group list no longer
			// follows the tree.
			hacer(() -> root.nuevoGrupo(boton + " 2"));
			assertEquals(2, cambios.get());
		}
		// Clears the groups added here so other tests start from an empty root.
		hacer(root::borrarTodo);
	}
}

/*
 * Checks what the panes read from the boards and write to them. All tests share one Programa, one
 * Linea serving boards 1 to 3, and the tree planta > linea > uno (board 1) and dos (board 2).
 * Setup waits until the group counts both boards as connected. Tests set registers with linea.set,
 * select tree items, click fields and buttons, and answer dialogs. linea.escritura then confirms
 * each register the program writes, and group actions are checked through the sorted list of their
 * progress dialog.
 */
package ar.com.dorralix.tableroscostura;

import static ar.com.dorralix.tableroscostura.Programa.boton;
import static ar.com.dorralix.tableroscostura.Programa.clic;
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

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the panes read from and write to the boards, against the board stand-in.
 */
class TableroTest {

	static Programa programa;
	static Linea linea;
	static GrupoTablerosModel grupo;
	static TableroModel uno;
	static TableroModel dos;

	@BeforeAll
	static void conectar() throws Exception {
		programa = new Programa();
		linea = new Linea(1, 2, 3);
		programa.conectar();
		hacer(() -> {
			programa.control().getRoot().nuevoGrupo("planta");
			programa.control().getRoot().getGrupos().get(0).nuevoGrupo("linea");
			grupo = programa.control().getRoot().getGrupos().get(0).getGrupos().get(0);
			grupo.nuevoTablero("uno", 1);
			grupo.nuevoTablero("dos", 2);
			uno = grupo.getTableros().get(0);
			dos = grupo.getTableros().get(1);
			uno.setHabilitado(true);
			dos.setHabilitado(true);
		});
		// Both boards must be reached before any test reads their values.
		esperar(() -> grupo.conectados.get() == 2);
	}

	@AfterAll
	static void detener() throws Exception {
		linea.close();
	}

	private String texto(String id) {
		Node nodo = programa.nodo(id);
		// Works for a TextField or any Labeled node with that id.
		return nodo instanceof TextField ? ((TextField) nodo).getText() : ((Labeled) nodo).getText();
	}

	private void esperarTexto(String id, String esperado) throws Exception {
		esperar(() -> esperado.equals(texto(id)));
	}

	private Button pulsador(String texto, int n) {
		// The buttons with that text among the siblings of produccionHsTF's parent, counted from
		// 1; get throws when fewer exist.
		return (Button) programa.nodo("produccionHsTF").getParent().lookupAll(".button").stream()
				.filter(b -> texto.equals(((Button) b).getText())).collect(Collectors.toList()).get(n - 1);
	}

	/**
	 * Waits until the progress dialog ended and returns what its list shows.
	 */
	private static List<String> progreso(int filas) throws Exception {
		DialogPane pane = dialogo();
		// Done when OK is enabled and the list shows exactly the expected number of results.
		esperar(() -> !pane.lookupButton(ButtonType.OK).isDisabled() && resultados(pane).size() == filas);
		List<String> resultados = llamar(() -> resultados(pane));
		responder(null, ButtonType.OK);
		return resultados;
	}

	private static List<String> resultados(DialogPane pane) {
		// Empty list cells give null text and are dropped; sorting fixes the order whatever order
		// the boards finish in.
		return pane.lookupAll(".list-cell").stream().map(c -> ((Labeled) c).getText()).filter(t -> t != null)
				.sorted().collect(Collectors.toList());
	}

	@Test
	void produccionDelTableroYDelGrupoYSusEscrituras() throws Exception {
		linea.set(1, TableroModel.rProduccionHs, 25);
		linea.set(2, TableroModel.rProduccionHs, 15);
		programa.seleccionar(uno);
		esperarTexto("produccionHsTF", "25 [u]");
		programa.seleccionar(grupo);
		// The group sums its boards: 25 + 15 = 40.
		esperarTexto("produccionHsTF", "40 [u]");
		// a group holding that group averages over its boards
		linea.set(1, TableroModel.rProductividadHs, 80);
		linea.set(2, TableroModel.rProductividadHs, 60);
		programa.seleccionar(grupo.getParent());
		// The parent group shows the average: (80 + 60) / 2 = 70.
		esperarTexto("productividadHsTF", "70 [%]");

		programa.seleccionar(uno);
		iniciar(() -> clic(programa.nodo("ritmoObjetivoTF")));
		responder("120", ButtonType.OK);
		// The value typed in the dialog must be written to board 1's rObjetivoHs.
		linea.escritura(1, TableroModel.rObjetivoHs, 120);

		linea.set(1, TableroModel.rPuls_Hab, 5);
		esperar(() -> uno.produccion.registroPulsadores.get() == 5);
		// In binary, 5 is 101. Enabling button 2 gives 111 = 7, and disabling button 1 then gives
		// 110 = 6, as the writes below expect.
		hacer(pulsador("Habilitar", 2)::fire);
		linea.escritura(1, TableroModel.rPuls_Hab, 7);
		esperar(() -> uno.produccion.registroPulsadores.get() == 7);
		hacer(pulsador("Deshabilitar", 1)::fire);
		linea.escritura(1, TableroModel.rPuls_Hab, 6);

		iniciar(boton(programa.escena.getRoot(), "Terminar turno")::fire);
		responder(null, ButtonType.OK);
		// Confirming "Terminar turno" writes rTurnoAct 0.
		linea.escritura(1, TableroModel.rTurnoAct, 0);
	}

	@Test
	void objetivoFueraDeRangoOTextoEsUnError() throws Exception {
		programa.seleccionar(uno);
		// 70000 is above 65535, -1 is below 0 and "diez" is not a number; each gives the same
		// error dialog.
		for (String valor : new String[] { "70000", "-1", "diez" }) {
			iniciar(() -> clic(programa.nodo("ritmoObjetivoTF")));
			responder(valor, ButtonType.OK);
			assertEquals("Debe ingresar un valor entre 0 y 65535", responder(null, ButtonType.OK));
		}
	}

	@Test
	void cambiarHoraDeUnTableroYDeUnGrupo() throws Exception {
		programa.seleccionar(uno);
		iniciar(programa.boton("Cambiar hora")::fire);
		responder("0904", ButtonType.OK);
		// "0904" is written as 0x0904 to rSetTime, followed by rCmd 1; the label then reads 09:04.
		linea.escritura(1, TableroModel.rSetTime, 0x0904);
		linea.escritura(1, TableroModel.rCmd, 1);
		esperarTexto("horaLabel", "09:04");

		iniciar(programa.boton("Cambiar hora")::fire);
		// Without four digits the input is refused with an error dialog.
		responder("9:4", ButtonType.OK);
		assertEquals("Hora ingresada mal formada", responder(null, ButtonType.OK));

		programa.seleccionar(grupo);
		iniciar(programa.boton("Cambiar hora")::fire);
		responder("1030", ButtonType.OK);
		// For a group, the time goes to each board and the progress list shows a success for each
		// one.
		assertEquals(List.of("Exito - Tablero nro 1", "Exito - Tablero nro 2"), progreso(2));
		esperar(() -> "10:30".equals(dos.relojTablero.horaString.get()));

		programa.seleccionar(dos);
		iniciar(programa.boton("Usar hora del sistema")::fire);
		responder(null, ButtonType.OK);
		// "Usar hora del sistema" writes rCmd 1 to the selected board.
		linea.escritura(2, TableroModel.rCmd, 1);
	}

	@Test
	void modoDePantalla() throws Exception {
		programa.seleccionar(uno);
		hacer(programa.boton("Turno")::fire);
		// The "Turno" button writes rPantalla 1, and the label then reads "Turno Actual".
		linea.escritura(1, TableroModel.rPantalla, 1);
		esperarTexto("valoresTableroLabel", "Turno Actual");

		programa.seleccionar(grupo);
		iniciar(programa.boton("Turno anterior")::fire);
		assertEquals(List.of("Exito - Tablero nro 1", "Exito - Tablero nro 2"), progreso(2));
		programa.seleccionar(dos);
		esperarTexto("valoresTableroLabel", "Turno Anterior");
	}

	@Test
	void horasDeLosTurnos() throws Exception {
		linea.set(1, TableroModel.rIniT2, 0x0800);
		programa.seleccionar(uno);
		TextField inicio = (TextField) programa.turno(2).lookup("#inicioTurnoTF");
		esperar(() -> "08:00".equals(inicio.getText()));

		iniciar(() -> clic(programa.turno(2).lookup("#finRecreoTF")));
		responder("1015", ButtonType.OK);
		linea.escritura(1, TableroModel.rFinRecT2, 0x1015);

		linea.set(1, TableroModel.rTurnoAct, 2);
		esperar(() -> uno.turnoActual.get() == 2);
		iniciar(() -> clic(inicio));
		responder("0700", ButtonType.OK);
		// While board 1 runs shift 2, editing that shift's start is refused with this message.
		assertEquals("El turno 2 esta en ejecucion debe terminarlo o esperar que termine", responder(null, ButtonType.OK));

		iniciar(boton(programa.turno(3), "Deshabilitar")::fire);
		responder(null, ButtonType.OK);
		// Disabling shift 3 writes 0xFFFF to each of its four time registers.
		linea.escritura(1, TableroModel.rIniT3, 0xFFFF);
		linea.escritura(1, TableroModel.rIniRecT3, 0xFFFF);
		linea.escritura(1, TableroModel.rFinRecT3, 0xFFFF);
		linea.escritura(1, TableroModel.rFinT3, 0xFFFF);

		hacer(boton(programa.turno(1), "Ver produccion")::fire);
		Window tabla = llamar(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene().getRoot() instanceof TableView).findFirst().orElseThrow());
		// The production table has five columns.
		assertEquals(5, ((TableView<?>) tabla.getScene().getRoot()).getColumns().size());
		hacer(tabla::hide);
	}

	@Test
	void progresoDeUnGrupoConExitoFallaYCancelacion() throws Exception {
		hacer(() -> {
			programa.control().getRoot().nuevoGrupo("mixto");
			GrupoTablerosModel mixto = programa.control().getRoot().getGrupos().get(1);
			mixto.nuevoTablero("tres", 3);
			// The script serves boards 1 to 3 only, so board 3 succeeds and board 9 fails.
			mixto.nuevoTablero("ausente", 9);
		});
		programa.seleccionar(programa.control().getRoot().getGrupos().get(1));
		iniciar(programa.boton("Hora")::fire);
		assertEquals(List.of("Exito - Tablero nro 3", "Falla - Tablero nro 9"), progreso(2));

		hacer(() -> {
			GrupoTablerosModel ausentes = programa.control().getRoot().getGrupos().get(1);
			// Boards 10 to 15 are not served either, so the run goes on after its first result and
			// Cancel can stop it midway.
			for (int n = 10; n < 16; n++)
				ausentes.nuevoTablero("ausente " + n, n);
		});
		iniciar(programa.boton("Hora")::fire);
		DialogPane pane = dialogo();
		esperar(() -> !resultados(pane).isEmpty());
		hacer(((Button) pane.lookupButton(ButtonType.CANCEL))::fire);
		esperar(() -> !pane.lookupButton(ButtonType.OK).isDisabled());
		esperar(() -> resultados(pane).stream().anyMatch(t -> t.startsWith("Cancelado - ")));
		assertTrue(llamar(() -> resultados(pane).stream().noneMatch(t -> t.startsWith("Exito - Tablero nro 1"))));
		responder(null, ButtonType.OK);
	}
}

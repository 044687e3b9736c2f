/*
 * Drives the serial port menus and checks the portName label's text and style class. All tests
 * share one Programa, and only the tests that need a line on the port start their own Linea on
 * board 1.
 */
package ar.com.dorralix.tableroscostura;

import static ar.com.dorralix.tableroscostura.Programa.esperar;
import static ar.com.dorralix.tableroscostura.Programa.hacer;
import static ar.com.dorralix.tableroscostura.Programa.iniciar;
import static ar.com.dorralix.tableroscostura.Programa.responder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The serial port menu and label against the board stand-in.
 */
class PuertoTest {

	static Programa programa;

	@BeforeAll
	static void iniciarPrograma() throws Exception {
		programa = new Programa();
	}

	private Label puerto() {
		return (Label) programa.nodo("portName");
	}

	@Test
	void conectaDesconectaYConectaAOtroPuerto() throws Exception {
		// try-with-resources ends the script when the test ends, whether or not it passes.
		try (Linea linea = new Linea(1)) {
			programa.conectar();
			assertTrue(puerto().getStyleClass().contains("serial-port-connected"));
			assertTrue(programa.menu("Conectar").isDisable());

			hacer(() -> programa.menu("Desconectar").fire());
			esperar(() -> "Sin puerto".equals(puerto().getText()));
			assertTrue(puerto().getStyleClass().contains("serial-port-disconnected"));

			iniciar(() -> programa.menu("Conectar a otro").fire());
			// The port name is typed into the dialog's text field before OK.
			responder(Programa.PUERTO, ButtonType.OK);
			esperar(() -> Programa.PUERTO.equals(puerto().getText()));
			hacer(() -> programa.menu("Desconectar").fire());
		}
	}

	@Test
	void unPuertoInexistenteMuestraElError() throws Exception {
		iniciar(() -> programa.menu("Conectar a otro").fire());
		responder("/dev/noexiste", ButtonType.OK);
		// The first responder answers the port dialog; the second answers the error dialog that
		// follows and returns its header.
		assertEquals("No se puede conectar al puerto /dev/noexiste", responder(null, ButtonType.OK));
		assertEquals("Sin puerto", puerto().getText());
	}

	@Test
	void detenerLaLineaDesconecta() throws Exception {
		Linea linea = new Linea(1);
		programa.conectar();
		// Ending the script's process must by itself take the label back to "Sin puerto", with no
		// menu action.
		linea.close();
		esperar(() -> "Sin puerto".equals(puerto().getText()));
	}
}

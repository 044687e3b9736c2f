/*
 * Starts the whole App on a new Stage with no tabs.cf in the working directory and answers the
 * load-failure alert. It then checks the shown window's icon, stylesheet and port label, and
 * selects the tree's root to reach every pane.
 */
package ar.com.dorralix.tableroscostura;

import static ar.com.dorralix.tableroscostura.Programa.llamar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The program's own start.
 */
class AppTest {

	@Test
	void arrancaConTodosLosPanelesYAvisaQueFaltaLaConfiguracion() throws Exception {
		Programa.iniciarFx();
		// The alert asserted below is the one App raises when it cannot load the default groups
		// and boards.
		Files.deleteIfExists(Path.of("tabs.cf"));
		Stage stage = llamar(Stage::new);
		var inicio = Programa.iniciar(() -> {
			try {
				new App().start(stage);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// responder answers the alert with OK and gives back its text; only afterwards is inicio
		// awaited.
		assertEquals("No se puede cargar lo grupos y tableros por defecto", Programa.responder(null, ButtonType.OK));
		inicio.get(20, TimeUnit.SECONDS);

		Scene escena = stage.getScene();
		assertTrue(stage.isShowing());
		assertFalse(stage.getIcons().isEmpty());
		assertTrue(escena.getStylesheets().contains("styles/tableros.css"));
		assertEquals("Sin puerto", ((Labeled) escena.lookup("#portName")).getText());
		// selecting the root group reaches every pane's presenter
		llamar(() -> {
			@SuppressWarnings("unchecked")
			TreeView<Object> arbol = (TreeView<Object>) escena.lookup("#arbolTableros");
			arbol.getSelectionModel().select(arbol.getRoot());
			return null;
		});
		assertEquals("todos", ((Labeled) escena.lookup("#estadoLabel")).getText());
		assertEquals("0 [u]", ((TextField) escena.lookup("#produccionHsTF")).getText());
		assertTrue(escena.lookup("#mostrarTurnoBtn").isVisible());
		assertEquals("NN", ((Labeled) escena.lookup("#horaLabel")).getText());
		// Four nodes carry the id inicioTurnoTF across the scene.
		assertEquals(4, escena.getRoot().lookupAll("#inicioTurnoTF").size());
	}
}

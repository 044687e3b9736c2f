/*
 * Checks the program's exit path on a fresh Programa connected to a Linea serving board 1. The
 * test first sets the spreadsheet folder, turns on automatic save, and builds one group holding
 * one enabled board. A close request answered with Cancel must change nothing; Salir answered with
 * OK must end the JavaFX thread, leave the device disconnected and leave only daemon "tableros-"
 * threads. The tabs.cf file written on exit is then read back in its write order.
 */
package ar.com.dorralix.tableroscostura;

import static ar.com.dorralix.tableroscostura.Programa.esperar;
import static ar.com.dorralix.tableroscostura.Programa.hacer;
import static ar.com.dorralix.tableroscostura.Programa.iniciar;
import static ar.com.dorralix.tableroscostura.Programa.responder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.dorralix.tableroscostura.model.SerialPortModel;
import ar.com.dorralix.tableroscostura.persist.Grupo;
import ar.com.dorralix.tableroscostura.service.DeviceAccessService;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Closing the window or Salir asks, then saves tabs.cf, disconnects and ends the program.
 */
class SalirTest {

	@TempDir
	Path carpeta;

	@Test
	void salirGuardaTabsCfDesconectaYTermina() throws Exception {
		Programa programa = new Programa();
		SerialPortModel puerto = programa.context.getBean(SerialPortModel.class);
		Linea linea = new Linea(1);
		programa.conectar();
		hacer(() -> {
			// These settings and this group are what tabs.cf is expected to hold once the program
			// exits.
			programa.control().setSheetFolder(carpeta.toString());
			programa.control().automaticSave.set(true);
			programa.control().getRoot().nuevoGrupo("Corte");
			programa.control().getRoot().getGrupos().get(0).nuevoTablero("Cinta", 1);
			programa.control().getRoot().getGrupos().get(0).getTableros().get(0).setHabilitado(true);
		});

		// closing the window asks; Cancel keeps the program as it was
		iniciar(() -> programa.stage.fireEvent(new WindowEvent(programa.stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		assertEquals("¿Desea cerrar la Aplicación?", responder(null, ButtonType.CANCEL));
		assertTrue(programa.stage.isShowing() && puerto.getConnected().get());
		// The constructor deleted tabs.cf, so its absence shows that Cancel saved nothing.
		assertFalse(Files.exists(Path.of("tabs.cf")));

		iniciar(programa.menu("Salir")::fire);
		responder(null, ButtonType.OK);
		long fin = System.currentTimeMillis() + 15000;
		// the board line stays until the program ended
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("JavaFX Application Thread"))) {
			assertTrue(System.currentTimeMillis() < fin, "JavaFX sigue en marcha");
			Thread.sleep(100);
		}
		assertFalse(programa.context.getBean(DeviceAccessService.class).getConnectionProperty().get().connected);
		linea.close();
		// what remains of the program does not keep the JVM alive
		assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("tableros-"))
				.allMatch(Thread::isDaemon));

		// Read in the order it was written: a boolean expected true, the folder path, then a Grupo
		// whose subgrupos[0] is the "Corte" group made above.
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream("tabs.cf"))) {
			assertTrue(ois.readBoolean());
			assertEquals(carpeta.toString(), ois.readUTF());
			Grupo grupo = ((Grupo) ois.readObject()).subgrupos.get(0);
			assertEquals("Corte Cinta 1 true", grupo.nombre + " " + grupo.tableros.get(0).nombre + " "
					+ grupo.tableros.get(0).numero + " " + grupo.tableros.get(0).habilitado);
		}
	}
}

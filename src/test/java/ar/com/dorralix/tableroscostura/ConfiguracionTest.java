/*
 * Covers the sheet folder label and a configuration file round trip. The folder, the
 * automatic-save flag, groups and boards are saved with guardarConfig, all reset, and restored
 * with cargarConfig. Foreign, textual, missing or malformed files must show an error dialog and
 * leave the tree untouched.
 */
package ar.com.dorralix.tableroscostura;

import static ar.com.dorralix.tableroscostura.Programa.esperar;
import static ar.com.dorralix.tableroscostura.Programa.hacer;
import static ar.com.dorralix.tableroscostura.Programa.iniciar;
import static ar.com.dorralix.tableroscostura.Programa.llamar;
import static ar.com.dorralix.tableroscostura.Programa.responder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;
import ar.com.dorralix.tableroscostura.presenter.MenuTablerosPresenter;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sheet folder and the configuration files.
 */
class ConfiguracionTest {

	static Programa programa;
	/**
	 * Fetched from the program's context so the tests call save and load directly with a path.
	 */
	static MenuTablerosPresenter menu;

	/**
	 * JUnit gives each test a new temporary directory for the files it writes.
	 */
	@TempDir
	Path carpeta;

	@BeforeAll
	static void iniciarPrograma() throws Exception {
		programa = new Programa();
		menu = programa.context.getBean(MenuTablerosPresenter.class);
	}

	@Test
	void laCarpetaElegidaSeMuestraEnElArbol() throws Exception {
		// what Directorio planillas does with the folder chosen
		hacer(() -> programa.control().setSheetFolder(carpeta.toString()));
		assertEquals(carpeta.toString(), ((Labeled) programa.nodo("folderName")).getText());
	}

	@Test
	void guardarYCargarConfiguracion() throws Exception {
		GrupoTablerosModel root = programa.control().getRoot();
		// Cinta is enabled and Ojal is not, so the flag must survive per board.
		hacer(() -> {
			programa.control().setSheetFolder(carpeta.toString());
			((CheckBox) programa.nodo("automaticSave")).setSelected(true);
			root.nuevoGrupo("Corte");
			root.getGrupos().get(0).nuevoTablero("Cinta", 5);
			root.getGrupos().get(0).nuevoTablero("Ojal", 6);
			root.getGrupos().get(0).getTableros().get(0).setHabilitado(true);
		});
		String archivo = carpeta.resolve("planta.cf").toString();
		hacer(() -> menu.guardarConfig(archivo));
		// Every saved value is changed, so the checks below pass only if loading restores them.
		hacer(() -> {
			root.borrarTodo();
			// user.dir gives a folder other than the saved one.
			programa.control().setSheetFolder(System.getProperty("user.dir"));
			((CheckBox) programa.nodo("automaticSave")).setSelected(false);
		});

		hacer(() -> menu.cargarConfig(archivo));
		assertTrue(programa.control().automaticSave.get());
		assertTrue(((CheckBox) programa.nodo("automaticSave")).isSelected());
		assertEquals(carpeta.toString(), ((Labeled) programa.nodo("folderName")).getText());
		GrupoTablerosModel corte = root.getGrupos().get(0);
		assertEquals("Corte", corte.getNombreGrupo().get());
		TableroModel cinta = corte.getTableros().get(0);
		TableroModel ojal = corte.getTableros().get(1);
		// Numbers, names and enabled flags of both boards in one string: Cinta 5 enabled, Ojal 6
		// not.
		assertEquals("5 Cinta true 6 Ojal false", cinta.numero.get() + " " + cinta.nombreDispositivo.get() + " "
				+ cinta.habilitado.get() + " " + ojal.numero.get() + " " + ojal.nombreDispositivo.get() + " " + ojal.habilitado.get());
		// The tree shows the loaded boards once it follows the new model.
		esperar(() -> Programa.buscar(programa.arbol().getRoot(), ojal) != null);
	}

	/**
	 * Loads in the background, reads the error dialog's content text, then answers it; the two
	 * texts are joined with " | ".
	 */
	private String cargarConError(Path archivo) throws Exception {
		iniciar(() -> menu.cargarConfig(archivo.toString()));
		DialogPane dialogo = Programa.dialogo();
		return llamar(dialogo::getContentText) + " | " + responder(null, ButtonType.OK);
	}

	@Test
	void configuracionesRechazadasNoTocanElArbol() throws Exception {
		hacer(() -> {
			programa.control().getRoot().borrarTodo();
			programa.control().getRoot().nuevoGrupo("Queda");
		});
		Path ajena = carpeta.resolve("ajena.cf");
		// Written as a boolean, the folder as UTF and then an object; a File there must be refused
		// by its class name.
		try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(ajena))) {
			oos.writeBoolean(false);
			oos.writeUTF(carpeta.toString());
			oos.writeObject(new File("ajeno"));
		}
		// Plain text, not an object stream at all.
		Path texto = Files.writeString(carpeta.resolve("texto.cf"), "no es una configuracion");
		Path otroObjeto = carpeta.resolve("otro.cf");
		// Same layout, but a String where the groups belong, reported as badly formed.
		try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(otroObjeto))) {
			oos.writeBoolean(false);
			oos.writeUTF(carpeta.toString());
			oos.writeObject("grupos");
		}

		String error = " | No se puede cargar lo grupos y tableros por defecto";
		assertEquals("java.io.File; Clase no admitida en archivo de configuracion" + error, cargarConError(ajena));
		assertTrue(cargarConError(texto).endsWith(error));
		// A file that does not exist.
		assertTrue(cargarConError(carpeta.resolve("falta.cf")).endsWith(error));
		assertEquals("Archivo " + otroObjeto + " mal formado" + error, cargarConError(otroObjeto));
		// After all four refusals the tree still holds only the group Queda.
		assertEquals(1, programa.control().getRoot().getGrupos().size());
		assertEquals("Queda", programa.control().getRoot().getGrupos().get(0).getNombreGrupo().get());
	}
}

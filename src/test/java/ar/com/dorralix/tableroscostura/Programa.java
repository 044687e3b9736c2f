/*
 * Builds the program's Spring context from spring-context.xml on the JavaFX thread, shows its main
 * scene on a new stage, and gives tests static helpers for running code on that thread and
 * waiting. enFx is the base: it queues a Callable with Platform.runLater and returns a future.
 * llamar and hacer wait up to 20 seconds on that future; iniciar does not wait, so an action that
 * opens a modal dialog can be answered from the test thread with responder. The lookup methods
 * search the live scene graph by id, style class or text.
 */
package ar.com.dorralix.tableroscostura;

import static org.junit.jupiter.api.Assertions.fail;

import ar.com.dorralix.tableroscostura.model.ControlTablerosModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Test helper: the program's own Spring context and main scene, shown on a stage as App shows them,
 * driven as a user drives them (buttons, menus, the tree, the dialogs).
 */
public class Programa {

	/**
	 * Linea passes this name to the script, and conectar picks the same name from the port menu.
	 */
	public static final String PUERTO = System.getProperty("gnu.io.rxtx.SerialPorts");

	public final ApplicationContext context;
	public final Scene escena;
	public final Stage stage;

	public Programa() throws Exception {
		iniciarFx();
		// Deleting tabs.cf gives each Programa the same starting state, and the dialog answered
		// below depends on the file being absent.
		Files.deleteIfExists(Path.of("tabs.cf"));
		// The context is built without waiting, because its startup shows a dialog that only the
		// test thread can answer before the context is ready.
		CompletableFuture<ApplicationContext> creado = enFx(() -> new ClassPathXmlApplicationContext("spring-context.xml"));
		// no tabs.cf yet: the program says so
		responder(null, ButtonType.OK);
		context = creado.get(20, TimeUnit.SECONDS);
		// Integer.valueOf throws if the "retries" property is missing or not a number.
		TableroModel.RETRIES = Integer.valueOf(context.getBean("serialparams", Properties.class).getProperty("retries"));
		escena = context.getBean("mainScene", Scene.class);
		stage = llamar(() -> {
			Stage s = new Stage();
			s.setScene(escena);
			s.show();
			return s;
		});
	}

	/**
	 * Starts JavaFX for a test; closing the dialogs that come before the main window must not end it.
	 */
	public static void iniciarFx() {
		Platform.startup(() -> {
		});
		// Keeps the JavaFX runtime alive when the last window closes, so the dialogs shown before
		// the stage do not end it.
		Platform.setImplicitExit(false);
	}

	public ControlTablerosModel control() {
		return context.getBean(ControlTablerosModel.class);
	}

	public static <T> CompletableFuture<T> enFx(Callable<T> accion) {
		CompletableFuture<T> resultado = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				resultado.complete(accion.call());
			} catch (Throwable e) {
				// Any Throwable from the action reaches the waiting caller, wrapped by get in an
				// ExecutionException.
				resultado.completeExceptionally(e);
			}
		});
		return resultado;
	}

	/**
	 * Runs the action on the JavaFX thread without waiting: it may open dialogs.
	 */
	public static CompletableFuture<Object> iniciar(Runnable accion) {
		return enFx(() -> {
			accion.run();
			return null;
		});
	}

	public static <T> T llamar(Callable<T> accion) throws Exception {
		// get throws TimeoutException when the JavaFX thread does not finish within 20 seconds.
		return enFx(accion).get(20, TimeUnit.SECONDS);
	}

	public static void hacer(Runnable accion) throws Exception {
		iniciar(accion).get(20, TimeUnit.SECONDS);
	}

	public static void esperar(BooleanSupplier condicion) throws Exception {
		long fin = System.currentTimeMillis() + 15000;
		// The condition is evaluated on the JavaFX thread, which owns the state it reads, every 50
		// ms until the 15 second limit.
		while (!llamar(condicion::getAsBoolean)) {
			if (System.currentTimeMillis() > fin)
				fail("no se cumplio la condicion esperada");
			Thread.sleep(50);
		}
	}

	public static DialogPane dialogo() throws Exception {
		long fin = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < fin) {
			// ControlsFX's validation puts its decoration pane around the dialog's
			DialogPane pane = llamar(() -> Window.getWindows().stream()
					.filter(w -> w.isShowing() && w.getScene() != null)
					.map(w -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane")).filter(p -> p != null)
					.findFirst().orElse(null));
			if (pane != null)
				return pane;
			Thread.sleep(50);
		}
		return fail("no aparecio el dialogo");
	}

	/**
	 * Waits for the next dialog, types the text in its field (when given) and presses the button.
	 * Returns the dialog's header.
	 */
	public static String responder(String texto, ButtonType boton) throws Exception {
		return completar(pane -> {
			if (texto != null)
				((TextField) pane.lookup(".text-field")).setText(texto);
		}, boton);
	}

	public static String completar(Consumer<DialogPane> completar, ButtonType boton) throws Exception {
		DialogPane pane = dialogo();
		hacer(() -> completar.accept(pane));
		Button b = (Button) pane.lookupButton(boton);
		// validation results arrive later
		esperar(() -> !b.isDisabled());
		return llamar(() -> {
			// Firing the button and reading the header in one JavaFX call lets a test compare an
			// error dialog's header with the expected message.
			b.fire();
			return pane.getHeaderText();
		});
	}

	public Node nodo(String id) {
		return escena.lookup("#" + id);
	}

	public Button boton(String texto) {
		return boton(escena.getRoot(), texto);
	}

	public static Button boton(Node dentro, String texto) {
		// Matches the exact button text; the first match wins and none throws
		// NoSuchElementException.
		return (Button) dentro.lookupAll(".button").stream()
				.filter(n -> texto.equals(((Labeled) n).getText())).findFirst().orElseThrow();
	}

	/**
	 * The content of the pane of shift n (1..4).
	 */
	public Parent turno(int n) {
		// Finds the TitledPane titled "Turno n" and returns its content, so later lookups stay
		// inside that shift's pane.
		return (Parent) escena.getRoot().lookupAll(".titled-pane").stream()
				.filter(n2 -> ("Turno " + n).equals(((TitledPane) n2).getText())).map(t -> ((TitledPane) t).getContent())
				.findFirst().orElseThrow();
	}

	public MenuItem menu(String texto) {
		MenuBar barra = (MenuBar) escena.getRoot().lookup(".menu-bar");
		// Returns null when no menu holds the text, which conectar's wait relies on.
		return barra.getMenus().stream().map(m -> buscar(m, texto)).filter(i -> i != null).findFirst().orElse(null);
	}

	private static MenuItem buscar(Menu menu, String texto) {
		for (MenuItem item : menu.getItems()) {
			if (texto.equals(item.getText()))
				return item;
			// Recurses into submenus, so an item nested at any depth is found.
			if (item instanceof Menu && buscar((Menu) item, texto) != null)
				return buscar((Menu) item, texto);
		}
		return null;
	}

	public static void clic(Node nodo) {
		// A synthetic primary-button click with click count 1 and still-since-press set, so the
		// node's click handlers run as for a real click.
		Event.fireEvent(nodo, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false,
				false, false, false, true, false, false, true, false, false, null));
	}

	@SuppressWarnings("unchecked")
	public TreeView<Object> arbol() {
		return (TreeView<Object>) nodo("arbolTableros");
	}

	/**
	 * Selects the tree item holding the value (null clears the selection), as a click would.
	 */
	public void seleccionar(Object valor) throws Exception {
		hacer(() -> {
			if (valor == null) {
				arbol().getSelectionModel().clearSelection();
				return;
			}
			TreeItem<Object> item = buscar(arbol().getRoot(), valor);
			// Expands every ancestor so the item is shown in the tree before it is selected.
			for (TreeItem<Object> p = item; p != null; p = p.getParent())
				p.setExpanded(true);
			arbol().getSelectionModel().select(item);
		});
	}

	public static TreeItem<Object> buscar(TreeItem<Object> item, Object valor) {
		// Matches by identity, not equals, so only the very object given selects an item.
		if (item.getValue() == valor)
			return item;
		for (TreeItem<Object> hijo : item.getChildren()) {
			TreeItem<Object> encontrado = buscar(hijo, valor);
			if (encontrado != null)
				return encontrado;
		}
		return null;
	}

	/**
	 * Puerto > Conectar > the stand-in's port, once the port scan listed it.
	 */
	public void conectar() throws Exception {
		// The entry appears only once the port scan lists it; the connection counts as done when
		// the portName label shows the same name.
		esperar(() -> menu(PUERTO) != null);
		hacer(() -> menu(PUERTO).fire());
		esperar(() -> PUERTO.equals(((Labeled) nodo("portName")).getText()));
	}
}

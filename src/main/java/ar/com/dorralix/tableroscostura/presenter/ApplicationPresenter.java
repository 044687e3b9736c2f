/*
 * Spring component that routes the main window's close button through a confirmation dialog and
 * loads and saves the configuration file around the application's run. After injection, init
 * installs the close handler and loads tabs.cf through the menu presenter. When the user confirms,
 * close saves to that same file, disconnects the device poller and exits JavaFX, in that order.
 */
package ar.com.dorralix.tableroscostura.presenter;

import ar.com.dorralix.tableroscostura.service.DeviceAccessService;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.StageStyle;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ApplicationPresenter {
	@Autowired
	@Qualifier("mainScene")
	private Scene mainScene;
	private static final String DEFAULT_CONFIG = "tabs.cf";
	@Autowired
	private MenuTablerosPresenter menu;
	@Autowired
	private DeviceAccessService poller;

	@PostConstruct
	private void init() {
		// The scene may get its window after init runs, so the handler is attached whenever a
		// non-null window is set; consuming the event keeps the window open unless close exits.
		mainScene.windowProperty().addListener((obs, oldWindow, newWindow) -> {
			Optional.ofNullable(newWindow).ifPresent((valor) -> valor.setOnCloseRequest(e->{
				e.consume(); // Consume the request so we can handle it.
				close();
			}));
		});
		menu.cargarConfig(DEFAULT_CONFIG);
	}

	public void close() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initStyle(StageStyle.UTILITY);
		alert.setTitle("Salir");
		alert.setHeaderText("¿Desea cerrar la Aplicación?");
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK) {
			menu.guardarConfig(DEFAULT_CONFIG);
			poller.disconnect();
			Platform.exit();
		}
	}
}

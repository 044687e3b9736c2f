package ar.com.dorralix.tableroscostura.presenter;

import javafx.fxml.FXML;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each FXML load its own presenter.
 */
@Component
@Scope("prototype")
public class MainPresenter {

	
	/**
	 * Filled by JavaFX from the fx:include with fx:id "turno1" plus the "Controller" suffix.
	 */
	@FXML
	private TurnoTableroPresenter turno1Controller;

	@FXML
	private TurnoTableroPresenter turno2Controller;
	
	@FXML
	private TurnoTableroPresenter turno3Controller;
	
	@FXML
	private TurnoTableroPresenter turno4Controller;

	/**
	 * Initializes the controller class. This method is automatically called after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
		// Board indexes are zero-based: turno1 gets 0 and turno4 gets 3.
		turno1Controller.setNro(0);
		turno2Controller.setNro(1);
		turno3Controller.setNro(2);
		turno4Controller.setNro(3);
	}
}

/*
 * Shows the selected board's clock and sets the clock of one board or of every board in a group,
 * either to a typed time or to the system time. A listener on ControlTablerosModel.selectedItem
 * rebinds the hour label on each selection change. For one board, setTime is called directly. For
 * a group, each board's setTime result is paired with its number, and the list is run through a
 * ProgressDialog.
 */
package ar.com.dorralix.tableroscostura.presenter;

import ar.com.dorralix.resourcepoller.Command;
import ar.com.dorralix.tableroscostura.model.ControlTablerosModel;
import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;
import ar.com.dorralix.util.ProgressDialog;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.stage.StageStyle;

import net.wimpi.modbus.io.ModbusTransaction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class HoraTableroPresenter {
	@Autowired
	private ControlTablerosModel tablerosModel;
	@FXML
	private Label horaLabel;
	
	@FXML
	private void initialize() {
		tablerosModel.selectedItem.addListener(this::changeSelected);
	}
	
	/**
	 * Binding again replaces the previous board's binding. The label must be unbound before set,
	 * since a bound property rejects set; NN marks that no board is selected.
	 */
	private void changeSelected(ObservableValue<? extends Object> obsval, Object oldval, Object newval) {
		if (newval instanceof TableroModel) {
			TableroModel tab = (TableroModel) newval;
			this.horaLabel.textProperty().bind(tab.relojTablero.horaString);
		} else {
			this.horaLabel.textProperty().unbind();
			this.horaLabel.textProperty().set("NN");
		}
	}
	
	public void cambiarHora() {
		// Only a board or a group opens the dialog; any other selection, or none, does nothing.
		if (tablerosModel.selectedItem.get() instanceof TableroModel || tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			TextInputDialog dialog = new TextInputDialog();
			dialog.setTitle("Nueva hora reloj del tablero");
			dialog.setHeaderText("Ingrese la nueva hora que desea que tenga el reloj del tablero.");
			dialog.setContentText("El formato de entrada es HHmm. Por ejemplo para setear a 9:04 ingrese 0904");
			Optional<String> result = dialog.showAndWait();
			result.ifPresent( s-> {
				try {
					if(tablerosModel.selectedItem.get() instanceof TableroModel) {
						TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
						// HHmm needs exactly four digits: 0904 parses to 09:04, while 904 or 2504
						// throw DateTimeParseException, which is caught below.
						tab.setTime(LocalTime.parse(result.get(), DateTimeFormatter.ofPattern("HHmm")));
					} else if(tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
						GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem.get();
						// The time is parsed as each setTime argument inside the loop. A malformed
						// entry therefore throws at the first board before any command is
						// collected, and an empty group parses nothing and gets an empty list.
						List<Map.Entry<Integer,Command<ModbusTransaction>>> comandos = new ArrayList<Map.Entry<Integer,Command<ModbusTransaction>>>();
						for(TableroModel tab : groups.getTablerosRecursive()) {
							comandos.add(
								new AbstractMap.SimpleEntry<Integer,Command<ModbusTransaction>>(
										tab.numero.get(), tab.setTime(
											LocalTime.parse(result.get(), DateTimeFormatter.ofPattern("HHmm")
										)
								))
							);
						}
						new ProgressDialog(comandos)
						.showAndWait();
					}
				} catch (DateTimeParseException ex) {
					Alert alert = new Alert(Alert.AlertType.ERROR);
					alert.setTitle("Error");
					alert.setHeaderText("Hora ingresada mal formada");
					alert.showAndWait();
				}
			});
		}
	}

	public void usarHoraSistema() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initStyle(StageStyle.UTILITY);
        alert.setTitle("Cambiar Hora");
        alert.setHeaderText("¿Desea usar hora del sistema?");
        Optional<ButtonType> result = alert.showAndWait();
        if(result.isPresent() && result.get() != ButtonType.OK) {
        		return;
        }
	    if (tablerosModel.selectedItem.get() instanceof TableroModel) {
	    		TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
	    		tab.setTime(LocalTime.now());
	    	} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
	    		GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem.get();
	    		List<Map.Entry<Integer,Command<ModbusTransaction>>> comandos = new ArrayList<Map.Entry<Integer,Command<ModbusTransaction>>>();
	    		// LocalTime.now() is read once per board, so boards later in the list get slightly
	    		// later times.
	    		for(TableroModel tab : groups.getTablerosRecursive()) {
					comandos.add(
						new AbstractMap.SimpleEntry<Integer,Command<ModbusTransaction>>(
								tab.numero.get(), tab.setTime(
									LocalTime.now()
						))
					);
				}
	    		new ProgressDialog(comandos)
					.showAndWait();
	    		}
	    }
}

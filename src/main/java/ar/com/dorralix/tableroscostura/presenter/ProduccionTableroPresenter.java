/*
 * Shows live production figures for whichever board or board group is selected in the shared
 * ControlTablerosModel, and sends register writes to the devices. initialize registers
 * changeSelected on selectedItem, and each selection change unbinds every text field and rebinds
 * it to the new item's production properties, or fills the fields with "NN". The action methods
 * read selectedItem when they are called. For a single TableroModel they call writeRegister
 * directly. For a GrupoTablerosModel they build a list of (board number, command) entries from
 * getTablerosRecursive and hand it to a ProgressDialog, waiting until it closes.
 */
package ar.com.dorralix.tableroscostura.presenter;

import ar.com.dorralix.resourcepoller.Command;
import ar.com.dorralix.tableroscostura.model.ControlTablerosModel;
import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;
import ar.com.dorralix.util.ProgressDialog;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseEvent;
import javafx.stage.StageStyle;

import net.wimpi.modbus.io.ModbusTransaction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new presenter each time one is requested, so each loaded
 * view gets its own set of bound fields and its own selection listener.
 */
@Component
@Scope("prototype")
public class ProduccionTableroPresenter {
	/**
	 * Holds the selection that every method reads; initialize dereferences it, so it must be
	 * injected before FXMLLoader calls initialize.
	 */
	@Autowired
	private ControlTablerosModel tablerosModel;
	@FXML
	private TextField produccionHsTF;
	@FXML
	private TextField productividadHsTF;
	@FXML
	private TextField objetivoHorarioTF;
	@FXML
	private TextField ritmoObjetivoTF;
	@FXML
	private TextField produccionHoraAnteriorTF;
	@FXML
	private TextField objetivosAcumuladosTF;
	@FXML
	private TextField produccionTurnoTF;
	@FXML
	private TextField productividadAcumuladaTF;
	@FXML
	private TextField turnoActualTF;
	/**
	 * Actual/anterior timing fields come in pairs per pulsador; for a single board each pair is
	 * disabled while that board's pulsadorNHab is false.
	 */
	@FXML
	private TextField tiempoActualP1TF;
	@FXML
	private TextField tiempoAnteriorP1TF;
	@FXML
	private TextField tiempoActualP2TF;
	@FXML
	private TextField tiempoAnteriorP2TF;
	@FXML
	private TextField tiempoActualP3TF;
	@FXML
	private TextField tiempoAnteriorP3TF;
	@FXML
	private TextField tiempoActualP4TF;
	@FXML
	private TextField tiempoAnteriorP4TF;

	/**
	 * Inicializa los textfields y crea los listeners. Se llama despues de que
	 * el archivo FXML fue cargado.
	 */
	@FXML
	private void initialize() {
		// A ChangeListener does not fire for the value already selected, so the fields stay as
		// loaded from FXML until the selection first changes.
		tablerosModel.selectedItem
				.addListener(this::changeSelected);
		// Clicking the rhythm field opens the dialog that writes rObjetivoHs; the field itself
		// shows ritmoObjetivo, not the written objective.
		ritmoObjetivoTF.addEventHandler(MouseEvent.MOUSE_CLICKED,
				event -> nuevoObjectivoHorario());
	}
	
	/**
	 * Asks for confirmation and, on OK, stops the turn and writes 0 to rTurnoAct. When the
	 * selection is neither a board nor a group, the alert is built but never shown and nothing
	 * happens.
	 */
	public void cerrarTurno() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.initStyle(StageStyle.UTILITY);
		alert.setTitle("Terminar Turno");
		// instanceof is false for null, so an empty selection skips both branches.
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
			alert.setHeaderText("\u00bfDesea sacar del turno actual a "+tab.nombreDispositivo.get()+"?");
			Optional<ButtonType> result = alert.showAndWait();
			// Closing the dialog or pressing Cancel gives an empty result or a non-OK button, and
			// nothing is sent.
			if (result.isPresent() && result.get() == ButtonType.OK) {
				// stopTurn runs before the register write; the Command returned by writeRegister
				// is not kept in the single-board case.
				tab.stopTurn();
				tab.writeRegister(TableroModel.rTurnoAct, 0);
			}
		} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem
					.get();
			alert.setHeaderText("\u00bfDesea sacar del turno actual a "+groups.getNombreGrupo().get()+"?");
			Optional<ButtonType> result = alert.showAndWait();
			if (result.isPresent() && result.get() == ButtonType.OK) {
				List<Map.Entry<Integer, Command<ModbusTransaction>>> comandos = new ArrayList<>();
				// Every board returned by getTablerosRecursive gets the same stopTurn call and the
				// same zero write.
				for (TableroModel tab : groups.getTablerosRecursive()) {
					tab.stopTurn();
					// The board number is the key, so ProgressDialog can pair each command with
					// the board it targets.
					comandos.add(new AbstractMap.SimpleEntry<>(tab.numero.get(), tab.writeRegister(TableroModel.rTurnoAct, 0)));
				}
				// showAndWait blocks this handler until the progress dialog is closed.
				new ProgressDialog(comandos).showAndWait();
			}
		}
	}

	/**
	 * Hablita el pulsador 1
	 */
	public void setPulsador1() {
		// Read-modify-write on the enable mask. The current value from
		// produccion.registroPulsadores is ORed with bit 1, so other bits stay as they were; for
		// example, 6 | 1 = 7.
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
			tab.writeRegister(TableroModel.rPuls_Hab,
					tab.produccion.registroPulsadores.get() | 1);
		} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem
					.get();
			List<Map.Entry<Integer, Command<ModbusTransaction>>> comandos = new ArrayList<>();
			for (TableroModel tab : groups.getTablerosRecursive()) {
				// Each board is ORed against its own mask, so boards with different masks keep
				// their own other bits; for example, board masks 2 and 8 become 3 and 9.
				comandos.add(new AbstractMap.SimpleEntry<>(tab.numero.get(), tab.writeRegister(TableroModel.rPuls_Hab,
				tab.produccion.registroPulsadores.get() | 1)));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}

	/**
	 * Hablita el pulsador 2
	 */
	public void setPulsador2() {
		// Sets bit 2 on the last known mask; for example, 5 | 2 = 7, and a mask that already has
		// the bit, such as 3, is written unchanged.
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
			tab.writeRegister(TableroModel.rPuls_Hab,
					tab.produccion.registroPulsadores.get() | 2);
		} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem
					.get();
			List<Map.Entry<Integer, Command<ModbusTransaction>>> comandos = new ArrayList<>();
			// Same per-board read-modify-write as the single case, with the resulting commands
			// shown together in one progress dialog.
			for (TableroModel tab : groups.getTablerosRecursive()) {
				comandos.add(new AbstractMap.SimpleEntry<>(tab.numero.get(), tab.writeRegister(TableroModel.rPuls_Hab,
				tab.produccion.registroPulsadores.get() | 2)));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}

	/**
	 * Habilita el pulsador 3
	 */
	public void setPulsador3() {
		// Sets bit 4; for example, 3 | 4 = 7.
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
			tab.writeRegister(TableroModel.rPuls_Hab,
					tab.produccion.registroPulsadores.get() | 4);
		} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem
					.get();
			List<Map.Entry<Integer, Command<ModbusTransaction>>> comandos = new ArrayList<>();
			for (TableroModel tab : groups.getTablerosRecursive()) {
				comandos.add(new AbstractMap.SimpleEntry<>(tab.numero.get(), tab.writeRegister(TableroModel.rPuls_Hab,
				tab.produccion.registroPulsadores.get() | 4)));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}

	/**
	 * Habilita el pulsador 4
	 */
	public void setPulsador4() {
		// Sets bit 8; for example, 7 | 8 = 15.
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
			tab.writeRegister(TableroModel.rPuls_Hab,
					tab.produccion.registroPulsadores.get() | 8);
		} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem
					.get();
			List<Map.Entry<Integer, Command<ModbusTransaction>>> comandos = new ArrayList<>();
			for (TableroModel tab : groups.getTablerosRecursive()) {
				comandos.add(new AbstractMap.SimpleEntry<>(tab.numero.get(), tab.writeRegister(TableroModel.rPuls_Hab,
				tab.produccion.registroPulsadores.get() | 8)));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}

	/**
	 * Inhabilita el pulsador 1
	 */
	public void clearPulsador1() {
		// Clears bit 1 by ANDing with its complement and keeps the rest; for example, 7 & ~1 = 6,
		// while 6 stays 6.
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
			tab.writeRegister(TableroModel.rPuls_Hab,
					tab.produccion.registroPulsadores.get() & ~1);
		} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem
					.get();
			List<Map.Entry<Integer, Command<ModbusTransaction>>> comandos = new ArrayList<>();
			// Each board's own mask is cleared independently before its command is queued.
			for (TableroModel tab : groups.getTablerosRecursive()) {
				comandos.add(new AbstractMap.SimpleEntry<>(tab.numero.get(), tab.writeRegister(TableroModel.rPuls_Hab,
				tab.produccion.registroPulsadores.get() & ~1)));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}

	/**
	 * Inhabilita el pulsador 2
	 */
	public void clearPulsador2() {
		// Clears bit 2; for example, 7 & ~2 = 5.
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
			tab.writeRegister(TableroModel.rPuls_Hab,
					tab.produccion.registroPulsadores.get() & ~2);
		} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem
					.get();
			List<Map.Entry<Integer, Command<ModbusTransaction>>> comandos = new ArrayList<>();
			for (TableroModel tab : groups.getTablerosRecursive()) {
				comandos.add(new AbstractMap.SimpleEntry<>(tab.numero.get(), tab.writeRegister(TableroModel.rPuls_Hab,
				tab.produccion.registroPulsadores.get() & ~2)));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}

	/**
	 * Inhabilita el pulsador 3
	 */
	public void clearPulsador3() {
		// Clears bit 4; for example, 15 & ~4 = 11.
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
			tab.writeRegister(TableroModel.rPuls_Hab,
					tab.produccion.registroPulsadores.get() & ~4);
		} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem
					.get();
			List<Map.Entry<Integer, Command<ModbusTransaction>>> comandos = new ArrayList<>();
			for (TableroModel tab : groups.getTablerosRecursive()) {
				comandos.add(new AbstractMap.SimpleEntry<>(tab.numero.get(), tab.writeRegister(TableroModel.rPuls_Hab,
				tab.produccion.registroPulsadores.get() & ~4)));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}

	/**
	 * Inhabilita el pulsador 4
	 */
	public void clearPulsador4() {
		// Clears bit 8; for example, 15 & ~8 = 7, and a mask without that bit is written
		// unchanged.
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
			tab.writeRegister(TableroModel.rPuls_Hab,
					tab.produccion.registroPulsadores.get() & ~8);
		} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			GrupoTablerosModel groups = (GrupoTablerosModel) tablerosModel.selectedItem
					.get();
			List<Map.Entry<Integer, Command<ModbusTransaction>>> comandos = new ArrayList<>();
			for (TableroModel tab : groups.getTablerosRecursive()) {
				comandos.add(new AbstractMap.SimpleEntry<>(tab.numero.get(), tab.writeRegister(TableroModel.rPuls_Hab,
				tab.produccion.registroPulsadores.get() & ~8)));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}

	/**
	 * Llama un dialogo para ingresar un valor para el objectivo horario Nuevo
	 * objetivo se considera entre 0 y 65535
	 */
	private void nuevoObjectivoHorario() {
		// Returns before showing the dialog when there is no board or group to write to.
		if (!(tablerosModel.selectedItem.get() instanceof TableroModel)
				&& !(tablerosModel.selectedItem.get() instanceof GrupoTablerosModel)) {
			return;
		}
		TextInputDialog dialog = new TextInputDialog();
		dialog.setTitle("Cambiar Objetivo Horario");
		dialog.setContentText("Nuevo Objetivo:");

		Optional<String> result = dialog.showAndWait();
		// Cancelling the dialog yields an empty Optional, and nothing is written.
		if (result.isPresent()) {
			try {
				// parseInt throws on empty, non-numeric or space-padded text, and on values beyond
				// int range. "abc" and " 5" both reach the catch block, while "70000" parses and
				// is rejected by the range check below.
				int nuevoObjetivo = Integer.parseInt(result.get());
				// The accepted range, 0 to 65535, matches what a 16-bit Modbus holding register
				// can hold.
				if (nuevoObjetivo < 0 || nuevoObjetivo > 65535) {
					// Out-of-range values are thrown as NumberFormatException so that they share
					// the single error alert with unparsable input.
					throw new NumberFormatException();
				}
				// The selection is read again after the dialog closes; if it is then neither type,
				// nothing is written and no error is shown.
				if (tablerosModel.selectedItem.get() instanceof TableroModel) {
					TableroModel tab = (TableroModel) tablerosModel.selectedItem.get();
					tab.writeRegister(TableroModel.rObjetivoHs, nuevoObjetivo);
				} else if (tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
					GrupoTablerosModel grupos = (GrupoTablerosModel) tablerosModel.selectedItem.get();
					List<Map.Entry<Integer, Command<ModbusTransaction>>> comandos = new ArrayList<>();
					
					for(TableroModel tab : grupos.getTablerosRecursive()) {
						// Every board in the group receives the same objective value.
						comandos.add(new AbstractMap.SimpleEntry<>(tab.numero.get(), tab.writeRegister(TableroModel.rObjetivoHs, nuevoObjetivo)));
					}
					new ProgressDialog(comandos).showAndWait();
				}
			} catch (NumberFormatException e) {
				// Shows the error and returns without reopening the input dialog, so the user must
				// click the field again to retry.
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Error");
				alert.setHeaderText("Debe ingresar un valor entre 0 y 65535");
				alert.showAndWait();
			}
			
		}
	}

	/**
	 * Vuelve a enlazar los campos con los valores del tablero o grupo
	 * seleccionado, o muestra "NN" si no hay ninguno.
	 */
	private void changeSelected(ObservableValue<? extends Object> obsval,
			Object oldval, Object newval) {
		// Every binding is removed first because calling set on a bound JavaFX property throws.
		// The group branch sets the disable properties and the "NN" branch sets the text, so both
		// need the fields unbound. Unbinding leaves each field showing its last bound value.
		produccionHsTF.textProperty().unbind();
		productividadHsTF.textProperty().unbind();
		ritmoObjetivoTF.textProperty().unbind();
		objetivoHorarioTF.textProperty().unbind();
		produccionHoraAnteriorTF.textProperty().unbind();
		objetivosAcumuladosTF.textProperty().unbind();
		produccionTurnoTF.textProperty().unbind();
		productividadAcumuladaTF.textProperty().unbind();
		tiempoActualP1TF.textProperty().unbind();
		tiempoAnteriorP1TF.textProperty().unbind();
		tiempoActualP2TF.textProperty().unbind();
		tiempoAnteriorP2TF.textProperty().unbind();
		tiempoActualP3TF.textProperty().unbind();
		tiempoAnteriorP3TF.textProperty().unbind();
		tiempoActualP4TF.textProperty().unbind();
		tiempoAnteriorP4TF.textProperty().unbind();
		// The disable bindings must also be released, or the group branch's set(false) would
		// throw.
		tiempoActualP1TF.disableProperty().unbind();
		tiempoAnteriorP1TF.disableProperty().unbind();
		tiempoActualP2TF.disableProperty().unbind();
		tiempoAnteriorP2TF.disableProperty().unbind();
		tiempoActualP3TF.disableProperty().unbind();
		tiempoAnteriorP3TF.disableProperty().unbind();
		tiempoActualP4TF.disableProperty().unbind();
		tiempoAnteriorP4TF.disableProperty().unbind();
		// turnoActualTF is only rebound in the board branch, so after a group is selected it keeps
		// the last text it showed.
		turnoActualTF.textProperty().unbind();
		// newval is null when the selection is cleared, which falls through to the "NN" branch.
		if (newval instanceof TableroModel) {
			TableroModel tab = (TableroModel) newval;
			// asString().concat builds a live string expression that updates whenever the model
			// property changes; for example, a produccionHora of 42 shows as "42 [u]".
			produccionHsTF.textProperty().bind(
					tab.produccion.produccionHora.asString().concat(" [u]"));
			productividadHsTF.textProperty().bind(tab.produccion.producividadHora
					.asString().concat(" [%]"));
			ritmoObjetivoTF.textProperty().bind(
					tab.produccion.ritmoObjetivo.asString().concat(" [u]/[h]"));
			objetivoHorarioTF.textProperty().bind(
					tab.produccion.objetivoHorario.asString().concat(" [u]"));
			produccionHoraAnteriorTF.textProperty().bind(
					tab.produccion.produccionHoraAnterior.asString().concat(
							" [u]"));
			objetivosAcumuladosTF.textProperty().bind(
					tab.produccion.objetivosAcumulados.asString()
							.concat(" [u]"));
			produccionTurnoTF.textProperty().bind(
					tab.produccion.produccionTurno.asString().concat(" [u]"));
			productividadAcumuladaTF.textProperty().bind(
					tab.produccion.productividadAcumulado.asString()
							.concat(" [%]"));
			tiempoActualP1TF.textProperty().bind(
					tab.produccion.tiempoP1Actual.asString().concat(" [s]"));
			tiempoAnteriorP1TF.textProperty().bind(
					tab.produccion.tiempoP1Anterior.asString().concat(" [s]"));
			tiempoActualP2TF.textProperty().bind(
					tab.produccion.tiempoP2Actual.asString().concat(" [s]"));
			tiempoAnteriorP2TF.textProperty().bind(
					tab.produccion.tiempoP2Anterior.asString().concat(" [s]"));
			tiempoActualP3TF.textProperty().bind(
					tab.produccion.tiempoP3Actual.asString().concat(" [s]"));
			tiempoAnteriorP3TF.textProperty().bind(
					tab.produccion.tiempoP3Anterior.asString().concat(" [s]"));
			tiempoActualP4TF.textProperty().bind(
					tab.produccion.tiempoP4Actual.asString().concat(" [s]"));
			tiempoAnteriorP4TF.textProperty().bind(
					tab.produccion.tiempoP4Anterior.asString().concat(" [s]"));
			// Each timing field is disabled whenever its pulsador enable flag is false, and it
			// re-enables on its own when the flag turns true.
			tiempoActualP1TF.disableProperty().bind(tab.produccion.pulsador1Hab.not());
			tiempoAnteriorP1TF.disableProperty().bind(tab.produccion.pulsador1Hab.not());
			tiempoActualP2TF.disableProperty().bind(tab.produccion.pulsador2Hab.not());
			tiempoAnteriorP2TF.disableProperty().bind(tab.produccion.pulsador2Hab.not());
			tiempoActualP3TF.disableProperty().bind(tab.produccion.pulsador3Hab.not());
			tiempoAnteriorP3TF.disableProperty().bind(tab.produccion.pulsador3Hab.not());
			tiempoActualP4TF.disableProperty().bind(tab.produccion.pulsador4Hab.not());
			tiempoAnteriorP4TF.disableProperty().bind(tab.produccion.pulsador4Hab.not());
			// The current turn is shown as a bare number with no unit suffix.
			turnoActualTF.textProperty().bind(tab.turnoActual.asString());
		} else if (newval instanceof GrupoTablerosModel) {
			// The group branch binds the same production figures as a single board, but through
			// the group's own produccion object.
			GrupoTablerosModel grupo = (GrupoTablerosModel) newval;
			produccionHsTF.textProperty().bind(
					grupo.produccion.produccionHora.asString().concat(" [u]"));
			productividadHsTF.textProperty().bind(grupo.produccion.producividadHora.asString().concat(" [%]"));
			ritmoObjetivoTF.textProperty().bind(
					grupo.produccion.ritmoObjetivo.asString().concat(" [u]/[h]"));
			objetivoHorarioTF.textProperty().bind(
					grupo.produccion.objetivoHorario.asString().concat(" [u]"));
			produccionHoraAnteriorTF.textProperty().bind(
					grupo.produccion.produccionHoraAnterior.asString().concat(
							" [u]"));
			objetivosAcumuladosTF.textProperty().bind(
					grupo.produccion.objetivosAcumulados.asString()
							.concat(" [u]"));
			produccionTurnoTF.textProperty().bind(
					grupo.produccion.produccionTurno.asString().concat(" [u]"));
			productividadAcumuladaTF.textProperty().bind(
					grupo.produccion.productividadAcumulado.asString()
							.concat(" [%]"));
			tiempoActualP1TF.textProperty().bind(grupo.produccion.tiempoP1Actual.asString().concat(" [s]"));
			tiempoAnteriorP1TF.textProperty().bind(grupo.produccion.tiempoP1Anterior.asString().concat(" [s]"));
			tiempoActualP2TF.textProperty().bind(grupo.produccion.tiempoP2Actual.asString().concat(" [s]"));
			tiempoAnteriorP2TF.textProperty().bind(grupo.produccion.tiempoP2Anterior.asString().concat(" [s]"));
			tiempoActualP3TF.textProperty().bind(grupo.produccion.tiempoP3Actual.asString().concat(" [s]"));
			tiempoAnteriorP3TF.textProperty().bind(grupo.produccion.tiempoP3Anterior.asString().concat(" [s]"));
			tiempoActualP4TF.textProperty().bind(grupo.produccion.tiempoP4Actual.asString().concat(" [s]"));
			tiempoAnteriorP4TF.textProperty().bind(grupo.produccion.tiempoP4Anterior.asString().concat(" [s]"));
			// For groups, the timing fields are always enabled, whatever the enable state of each
			// board's pulsador.
			tiempoActualP1TF.disableProperty().set(false);
			tiempoAnteriorP1TF.disableProperty().set(false);
			tiempoActualP2TF.disableProperty().set(false);
			tiempoAnteriorP2TF.disableProperty().set(false);
			tiempoActualP3TF.disableProperty().set(false);
			tiempoAnteriorP3TF.disableProperty().set(false);
			tiempoActualP4TF.disableProperty().set(false);
			tiempoAnteriorP4TF.disableProperty().set(false);
		
		} else {
			// Reached for null or any other selected type. The text is set to "NN", while the
			// disable properties keep whatever values they had when they were unbound.
			produccionHsTF.textProperty().set("NN");
			productividadHsTF.textProperty().set("NN");
			ritmoObjetivoTF.textProperty().set("NN");
			objetivoHorarioTF.textProperty().set("NN");
			produccionHoraAnteriorTF.textProperty().set("NN");
			objetivosAcumuladosTF.textProperty().set("NN");
			produccionTurnoTF.textProperty().set("NN");
			productividadAcumuladaTF.textProperty().set("NN");
			tiempoActualP1TF.textProperty().set("NN");
			tiempoAnteriorP1TF.textProperty().set("NN");
			tiempoActualP2TF.textProperty().set("NN");
			tiempoAnteriorP2TF.textProperty().set("NN");
			tiempoActualP3TF.textProperty().set("NN");
			tiempoAnteriorP3TF.textProperty().set("NN");
			tiempoActualP4TF.textProperty().set("NN");
			tiempoAnteriorP4TF.textProperty().set("NN");
			turnoActualTF.textProperty().set("NN");
		}
	}
}

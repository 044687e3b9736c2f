/*
 * Lets the operator view, change and disable the four times of one turno, either on the selected
 * board or on every board of a selected group. initialize registers a selection listener that
 * binds the four text fields to that turno's times on a single board. setNro sets the turno and
 * attaches one click handler per field, each holding the register address it writes. Writes to one
 * board are made directly, while for a group the per-board commands are collected and handed to a
 * ProgressDialog. Disabling a turno, and changing a time on a single board, are refused for the
 * turno that board is running.
 */
package ar.com.dorralix.tableroscostura.presenter;

import ar.com.dorralix.resourcepoller.Command;
import ar.com.dorralix.tableroscostura.model.ControlTablerosModel;
import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;
import ar.com.dorralix.tableroscostura.model.ProduccionTurnoModel;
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
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseEvent;

import net.wimpi.modbus.io.ModbusTransaction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class TurnoTableroPresenter{

	/**
	 * Base register of each turno, indexed by the zero-based nroTurno. turnoActual is compared
	 * with nroTurno+1, so the board counts turnos from 1.
	 */
	private static final int [] offsetTurno={TableroModel.rIniT1, TableroModel.rIniT2, TableroModel.rIniT3,TableroModel.rIniT4};
	// Desplazamiento de cada hora del turno respecto del registro de inicio del turno
	private static final int [] offsetHoraDeTurno={0,
			TableroModel.rIniRecT1-TableroModel.rIniT1,
			TableroModel.rFinRecT1-TableroModel.rIniT1,
			TableroModel.rFinT1-TableroModel.rIniT1};
	/**
	 * Positions in offsetHoraDeTurno for the four times.
	 */
	private static final int INICIO_TURNO=0;
	private static final int INICIO_RECREO=1;
	private static final int FIN_RECREO=2;
	private static final int FIN_TURNO=3;
	@Autowired
	private ControlTablerosModel tablerosModel;
	@FXML
	private TextField inicioTurnoTF;
	@FXML
	private TextField inicioRecreoTF;
	@FXML
	private TextField finRecreoTF;
	@FXML
	private TextField finTurnoTF;
	@FXML
	private Button desabilitarBTN;
	
	/**
	 * Zero-based turno handled by this presenter; it stays 0 until setNro is called.
	 */
	private Integer nroTurno=0;
	
	@FXML
	private void initialize() {
		// tablerosModel must already be injected when FXML calls this method.
		tablerosModel.selectedItem.addListener(this::changeSelected);
	}
	
	
	private void changeSelected(ObservableValue<? extends Object> obsval, Object oldval, Object newval){
		// Unbinding first is required: setting the text of a still-bound property throws, and the
		// new board's binding must replace the old one.
		inicioTurnoTF.textProperty().unbind();
		inicioRecreoTF.textProperty().unbind();
		finRecreoTF.textProperty().unbind();
		finTurnoTF.textProperty().unbind();

		if(newval instanceof TableroModel){
			TableroModel tab=(TableroModel) newval;
			// Binds to nroTurno as it is now. If setNro changes it later, the fields keep showing
			// the old turno until the selection changes again.
			inicioTurnoTF.textProperty().bind(tab.turnos[nroTurno].inicioTurno.horaString);
			inicioRecreoTF.textProperty().bind(tab.turnos[nroTurno].inicioRecreo.horaString);
			finRecreoTF.textProperty().bind(tab.turnos[nroTurno].finRecreo.horaString);
			finTurnoTF.textProperty().bind(tab.turnos[nroTurno].finTurno.horaString);
		}else{
			// Groups and an empty selection show "NN", since there is no single set of times to
			// display.
			inicioTurnoTF.textProperty().set("NN");
			inicioRecreoTF.textProperty().set("NN");
			finRecreoTF.textProperty().set("NN");
			finTurnoTF.textProperty().set("NN");
		}
	}
	/**
	 * address is fixed when the handler is built, so each field always writes the register
	 * computed for it in setNro.
	 */
	private EventHandler<MouseEvent> crearHandlerCambiarHora(Integer address){
		return (event)->{
			if(tablerosModel.selectedItem.get() instanceof TableroModel ||
					tablerosModel.selectedItem.get() instanceof GrupoTablerosModel ){
				TextInputDialog dialog = new TextInputDialog();
				dialog.setTitle("Cambiar Hora");	
				dialog.setContentText("El formato de entrada es HHmm. Por ejemplo para setear a 9:04 ingrese 0904");
				Optional<String> result = dialog.showAndWait();
				if (result.isPresent()){
					try{
						if(tablerosModel.selectedItem.get() instanceof TableroModel){
							TableroModel tab=(TableroModel)tablerosModel.selectedItem.get();
							if(tab.turnoActual.get()!=nroTurno+1)
								tab.setTimeTurno(address,LocalTime.parse(result.get(),DateTimeFormatter.ofPattern("HHmm")));
							else{
								Alert alert=new Alert(Alert.AlertType.ERROR);
								alert.setTitle("Turno Activo");
								alert.setHeaderText("El turno "+(nroTurno+1)+" esta en ejecucion debe terminarlo o esperar que termine");
								alert.showAndWait();
							}
						}else if(tablerosModel.selectedItem.get() instanceof GrupoTablerosModel){
							// For a group no running-turno check is made. The text is parsed
							// before each setTimeTurno call, so a bad entry throws on the first
							// board before any command is built. An empty group yields an empty
							// command list.
							GrupoTablerosModel grupos=(GrupoTablerosModel)tablerosModel.selectedItem.get();
							List<Map.Entry<Integer,Command<ModbusTransaction>>> comandos=new ArrayList<>();
							for(TableroModel tab:grupos.getTablerosRecursive()){
								comandos.add(new AbstractMap.SimpleEntry<Integer,Command<ModbusTransaction>>
								(tab.numero.get(),tab.setTimeTurno(address,LocalTime.parse(result.get(),DateTimeFormatter.ofPattern("HHmm")))));
							}
							new ProgressDialog(comandos).showAndWait();
							return;
						}
					}catch(DateTimeParseException e){
						Alert alert=new Alert(Alert.AlertType.ERROR);
						alert.setTitle("Error");
						alert.setHeaderText("Hora ingresada mal formada");
						alert.showAndWait();
					}
				}		
			}
		};
	}

	public void deshabilitar(){
		Alert desabilitar=new Alert(Alert.AlertType.CONFIRMATION);
		desabilitar.setTitle("Deshabilitar turno");
		desabilitar.setHeaderText("Confirme deshabilitacion del turno nro "+(nroTurno+1));
		Optional<ButtonType> result=desabilitar.showAndWait();
		// Returns when a button other than OK was chosen.
		if(result.isPresent() && result.get()!=ButtonType.OK)
			return;

		// Base register of this turno; the other three registers are reached through
		// offsetHoraDeTurno.
		int rTurno=offsetTurno[nroTurno];
		if(tablerosModel.selectedItem.get() instanceof TableroModel){
			TableroModel tab=(TableroModel)tablerosModel.selectedItem.get();
			if(tab.turnoActual.get()==(nroTurno+1)){
				Alert alert=new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Turno Activo");
				alert.setHeaderText("El turno "+(nroTurno+1)+" esta en ejecucion debe terminarlo o esperar que termine");
				alert.showAndWait();
			}else{
				// All four time registers are set to 0xFFFF. For a single board the returned
				// commands are ignored.
				tab.writeRegister(rTurno, 0xFFFF);
				tab.writeRegister(rTurno+offsetHoraDeTurno[INICIO_RECREO], 0xFFFF);
				tab.writeRegister(rTurno+offsetHoraDeTurno[FIN_RECREO], 0xFFFF);
				tab.writeRegister(rTurno+offsetHoraDeTurno[FIN_TURNO], 0xFFFF);
			}
		}
		if(tablerosModel.selectedItem.get() instanceof GrupoTablerosModel){
			GrupoTablerosModel groups=(GrupoTablerosModel)tablerosModel.selectedItem.get();
			List<Map.Entry<Integer,Command<ModbusTransaction>>> comandos=new ArrayList<>();
			for(TableroModel tab: groups.getTablerosRecursive()){
				// Boards running this turno are skipped without notice. For example, a group of
				// three boards with one active queues 8 commands, four for each remaining board,
				// keyed by board number.
				if(tab.turnoActual.get()!=(nroTurno+1)){
					comandos.add(new AbstractMap.SimpleEntry<Integer,Command<ModbusTransaction>>
					(tab.numero.get(),tab.writeRegister(rTurno, 0xFFFF)));
					comandos.add(new AbstractMap.SimpleEntry<Integer,Command<ModbusTransaction>>
					(tab.numero.get(),tab.writeRegister(rTurno+offsetHoraDeTurno[INICIO_RECREO], 0xFFFF)));
					comandos.add(new AbstractMap.SimpleEntry<Integer,Command<ModbusTransaction>>
					(tab.numero.get(),tab.writeRegister(rTurno+offsetHoraDeTurno[FIN_RECREO], 0xFFFF)));
					comandos.add(new AbstractMap.SimpleEntry<Integer,Command<ModbusTransaction>>
					(tab.numero.get(),tab.writeRegister(rTurno+offsetHoraDeTurno[FIN_TURNO], 0xFFFF)));
				}
			}
			new ProgressDialog(comandos).showAndWait();
		}

	}
	
	public void verProduccion(){
		if(tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab=(TableroModel)tablerosModel.selectedItem.get();
			// Groups are ignored here; only a single board's records are shown.
			List<ProduccionTurnoModel.ProduccionRecord> registro=tab.turnos[nroTurno].getRegistro();
			ProduccionTurnoTableroPresenter pre=new ProduccionTurnoTableroPresenter(registro);
			pre.show();
		}
	}
	
	/**
	 * Must run after FXML injection. Each call adds four more click handlers next to any earlier
	 * ones, and an nro outside 0..3 throws ArrayIndexOutOfBoundsException. For nro 1, the
	 * break-end field writes to rIniT2 + (rFinRecT1 - rIniT1).
	 */
	public void setNro(int nro){
		nroTurno=nro;
		final EventHandler<MouseEvent> handlerIniT=crearHandlerCambiarHora(offsetTurno[nroTurno]+offsetHoraDeTurno[INICIO_TURNO]);
		final EventHandler<MouseEvent> handlerIniR=crearHandlerCambiarHora(offsetTurno[nroTurno]+offsetHoraDeTurno[INICIO_RECREO]);
		final EventHandler<MouseEvent> handlerFinR=crearHandlerCambiarHora(offsetTurno[nroTurno]+offsetHoraDeTurno[FIN_RECREO]);
		final EventHandler<MouseEvent> handlerFinT=crearHandlerCambiarHora(offsetTurno[nroTurno]+offsetHoraDeTurno[FIN_TURNO]);

		inicioTurnoTF.addEventHandler(MouseEvent.MOUSE_CLICKED, handlerIniT);
		inicioRecreoTF.addEventHandler(MouseEvent.MOUSE_CLICKED, handlerIniR);
		finRecreoTF.addEventHandler(MouseEvent.MOUSE_CLICKED, handlerFinR);
		finTurnoTF.addEventHandler(MouseEvent.MOUSE_CLICKED, handlerFinT);
}
}

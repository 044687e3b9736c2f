/*
 * Shows which data the selected board is displaying and lets the operator switch that display
 * between the time, the current turno and the previous turno, on one board or on every board of a
 * selected group. initialize hides the controls while nothing is selected and registers a
 * selection listener. That listener rebinds the label and the three buttons' disabled state to the
 * newly selected board. Each button action writes the chosen DatosTablero value to the rPantalla
 * register, either directly for one board or as a batch of per-board commands passed to a
 * ProgressDialog for a group.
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

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import net.wimpi.modbus.io.ModbusTransaction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ValoresTableroPresenter {

	
	@Autowired
	private ControlTablerosModel tablerosModel;
	@FXML
	private Label valoresTableroLabel;
	@FXML
	private Label valoresTableroTagLabel;
	@FXML
	private Button mostrarHoraBtn;
	@FXML
	private Button mostrarTurnoBtn;
	@FXML
	private Button mostrarTurnoAnteriorBtn;
	
	@FXML
	private void initialize() {
		
		tablerosModel.selectedItem.addListener(this::changeSelected);
		
		// Visibility follows only whether something is selected; enabled state is set for each
		// selection in changeSelected.
		valoresTableroTagLabel.visibleProperty().bind(tablerosModel.selectedItem.isNotNull());
		valoresTableroLabel.visibleProperty().bind(tablerosModel.selectedItem.isNotNull());
		mostrarHoraBtn.visibleProperty().bind(tablerosModel.selectedItem.isNotNull());
		mostrarTurnoBtn.visibleProperty().bind(tablerosModel.selectedItem.isNotNull());
		mostrarTurnoAnteriorBtn.visibleProperty().bind(tablerosModel.selectedItem.isNotNull());
		valoresTableroLabel.visibleProperty().bind(tablerosModel.selectedItem.isNotNull());
	
}
	
	private void changeSelected(ObservableValue<? extends Object> obsval, Object oldval, Object newval){
		// Unbind before setText, because a bound property refuses a direct set and old bindings
		// would keep tracking the previous board.
		valoresTableroLabel.textProperty().unbind();
		mostrarHoraBtn.disableProperty().unbind();
		mostrarTurnoBtn.disableProperty().unbind();
		mostrarTurnoAnteriorBtn.disableProperty().unbind();
		
		// The label stays "NN" for groups and for an empty selection; for a board, the binding
		// just below replaces it.
		valoresTableroLabel.setText("NN");
		if(newval instanceof TableroModel) {
			TableroModel tab=(TableroModel)newval;
			valoresTableroLabel.textProperty().bind(Bindings.createStringBinding(()->
				Optional.ofNullable(tab.valoresTablero.get()).map(q->q.labelString()).orElse(""), tab.valoresTablero));
			// Each button is disabled when the board already shows that data, when estado is
			// INACCESIBLE, or when the board is not habilitado. For example, a reachable, enabled
			// board showing HORA leaves only the turno and previous-turno buttons clickable.
			mostrarHoraBtn.disableProperty()
			.bind(Bindings.createBooleanBinding(()->tab.valoresTablero.get()==TableroModel.DatosTablero.HORA,
					tab.valoresTablero)
					.or(Bindings.createBooleanBinding(()->
					tab.estado.get()==TableroModel.Estado.INACCESIBLE,tab.estado))
					.or(tab.habilitado.not()));
			mostrarTurnoBtn.disableProperty()
			.bind(Bindings.createBooleanBinding(()->tab.valoresTablero.get()==TableroModel.DatosTablero.TURNO,
					tab.valoresTablero)
					.or(Bindings.createBooleanBinding(()->
					tab.estado.get()==TableroModel.Estado.INACCESIBLE,tab.estado))
					.or(tab.habilitado.not()));
			mostrarTurnoAnteriorBtn.disableProperty()
			.bind(Bindings.createBooleanBinding(()->tab.valoresTablero.get()==TableroModel.DatosTablero.TURNO_ANTERIOR,
					tab.valoresTablero)
					.or(Bindings.createBooleanBinding(()->
					tab.estado.get()==TableroModel.Estado.INACCESIBLE,tab.estado))
					.or(tab.habilitado.not()));
		}else if(newval instanceof GrupoTablerosModel) {
			// A group has no single current display, so all three options stay available.
			mostrarHoraBtn.setDisable(false);
			mostrarTurnoBtn.setDisable(false);
			mostrarTurnoAnteriorBtn.setDisable(false);
		}else {
			// With nothing selected, the buttons are also hidden by the bindings made in
			// initialize.
			mostrarHoraBtn.setDisable(true);
			mostrarTurnoBtn.setDisable(true);
			mostrarTurnoAnteriorBtn.setDisable(true);
		}
	}
	
	public void mostrarHora() {
		if(tablerosModel.selectedItem.get() instanceof TableroModel) {
			TableroModel tab=(TableroModel)tablerosModel.selectedItem.get();
			// For a single board the returned command is discarded.
			tab.writeRegister(TableroModel.rPantalla, TableroModel.DatosTablero.HORA.getValue());
		}else if(tablerosModel.selectedItem.get() instanceof GrupoTablerosModel){
			GrupoTablerosModel grupo=(GrupoTablerosModel)tablerosModel.selectedItem.get();
			ObservableList<TableroModel> tableros= grupo.getTablerosRecursive();
			// Holds one entry per board from getTablerosRecursive, keyed by its numero, in list
			// order. The list is given to a ProgressDialog whose showAndWait blocks until it
			// closes.
			List<Map.Entry<Integer,Command<ModbusTransaction>>> comandos=new ArrayList<>();
			for(TableroModel tab:tableros){
				comandos.add(new AbstractMap.SimpleEntry<Integer,Command<ModbusTransaction>>
				(tab.numero.get(),tab.writeRegister(TableroModel.rPantalla, TableroModel.DatosTablero.HORA.getValue())));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}
	
	/**
	 * Same path as mostrarHora, writing DatosTablero.TURNO instead.
	 */
	public void mostrarTurno() {
		if(tablerosModel.selectedItem.get() instanceof TableroModel){
			TableroModel tab=(TableroModel)tablerosModel.selectedItem.get();
			tab.writeRegister(TableroModel.rPantalla, TableroModel.DatosTablero.TURNO.getValue());
		}else if(tablerosModel.selectedItem.get() instanceof GrupoTablerosModel){
			GrupoTablerosModel grupo=(GrupoTablerosModel)tablerosModel.selectedItem.get();
			ObservableList<TableroModel> tableros= grupo.getTablerosRecursive();
			List<Map.Entry<Integer,Command<ModbusTransaction>>> comandos=new ArrayList<>();
			for(TableroModel tab:tableros){
				comandos.add(new AbstractMap.SimpleEntry<Integer,Command<ModbusTransaction>>
				(tab.numero.get(),tab.writeRegister(TableroModel.rPantalla, TableroModel.DatosTablero.TURNO.getValue())));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}
	
	/**
	 * Same path as mostrarHora, writing DatosTablero.TURNO_ANTERIOR instead.
	 */
	public void mostrarTurnoAnterior() {
		if(tablerosModel.selectedItem.get() instanceof TableroModel){
			TableroModel tab=(TableroModel)tablerosModel.selectedItem.get();
			tab.writeRegister(TableroModel.rPantalla, TableroModel.DatosTablero.TURNO_ANTERIOR.getValue());
		}else if(tablerosModel.selectedItem.get() instanceof GrupoTablerosModel){
			GrupoTablerosModel grupo=(GrupoTablerosModel)tablerosModel.selectedItem.get();
			ObservableList<TableroModel> tableros= grupo.getTablerosRecursive();
			List<Map.Entry<Integer,Command<ModbusTransaction>>> comandos=new ArrayList<>();
			for(TableroModel tab:tableros){
				comandos.add(new AbstractMap.SimpleEntry<Integer,Command<ModbusTransaction>>
				(tab.numero.get(),tab.writeRegister(TableroModel.rPantalla, TableroModel.DatosTablero.TURNO_ANTERIOR.getValue())));
			}
			new ProgressDialog(comandos).showAndWait();
		}
	}
	
}

/*
 * Shows the state and number of whatever is selected in ControlTablerosModel.selectedItem, a
 * single board or a group, and drives the refresh and enable buttons. initialize splits the
 * selection into two bindings: one is non-null only for a board and the other only for a group.
 * Label texts, CSS classes, visibility and button state follow from these two bindings and from
 * the port's connection state. Listeners rebind local properties to the current board's or group's
 * properties, so the bindings follow the selection. The two handlers act on a board directly, or
 * on every board of a group.
 */
package ar.com.dorralix.tableroscostura.presenter;

import ar.com.dorralix.tableroscostura.model.ControlTablerosModel;
import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;
import ar.com.dorralix.tableroscostura.model.SerialPortModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;
import ar.com.dorralix.util.CollectionBindings;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class EstadoTableroPresenter {
	@FXML
	private Label estadoLabel;
	@FXML
	private Label estadoNombreLabel;
	@FXML
	private Label numeroLabel;
	@FXML
	private Label numeroTabGrupo;
	@FXML
	private StringProperty error;
	@FXML
	private StringProperty inaccesible;
	@FXML
	private StringProperty visible;
	@FXML
	private StringProperty deshabilitado;
	@FXML
	private StringProperty desconectado;
	/**
	 * Indexed by Estado.getValue(), in the same order as estadosCSS; see initialize.
	 */
	private StringProperty[] estados;
	/**
	 * A state whose getValue() is 2 picks selected-error here and the error text from estados;
	 * getValue() has to stay within 0..3 for both lookups.
	 */
	private static final String[] estadosCSS = {
			"selected-disabled",
			"selected-inaccesible",
			"selected-error",
			"selected-accesible"
	}; 
	private static final String desconectadoCSS = "selected-disconnected";
	private static final String ningunoCSS = "ninguno";
	@FXML
	private StringProperty numeroTab;
	@FXML
	private StringProperty conectadosGrupoLabel;
	@FXML
	private StringProperty estadoTablero;
	@FXML
	private StringProperty nombreGrupo;
	@FXML
	private Button refrescarBtn;
	@FXML
	private Button deshabilitarBtn;
	@FXML
	private StringProperty refrescar;
	@FXML
	private StringProperty habilitar;
	/**
	 * Text shown when a connected board has no state yet.
	 */
	private StringProperty ninguno = new SimpleStringProperty("");
	@FXML
	private StringProperty deshabilitar;
	@Autowired
	private SerialPortModel portModel;
	@Autowired
	private ControlTablerosModel tablerosModel;
	private TableroModel selectedTab;
	private GrupoTablerosModel selectedGroup;
	private ObjectProperty<TableroModel.Estado> estadoSelected = new SimpleObjectProperty<TableroModel.Estado>();
	private IntegerProperty conectadosGrupo = new SimpleIntegerProperty(0);
	private IntegerProperty nroTablero = new SimpleIntegerProperty();
	private BooleanProperty habilitadoSelected = new SimpleBooleanProperty();
	private ObservableList<String> estiloClasses;
	private StringProperty nombreGrupoBind = new SimpleStringProperty();
	
	@FXML
	public void initialize() {
		// Narrows selectedItem to a board or null, and to a group or null; at most one of the two
		// is non-null at a time.
		ObjectBinding<TableroModel> tabSelected = Bindings.createObjectBinding(() -> tablerosModel.selectedItem.getValue() instanceof TableroModel ? (TableroModel)tablerosModel.selectedItem.getValue() : null, tablerosModel.selectedItem);
		ObjectBinding<GrupoTablerosModel> groupSelected = Bindings.createObjectBinding(() -> tablerosModel.selectedItem.getValue() instanceof GrupoTablerosModel ? (GrupoTablerosModel)tablerosModel.selectedItem.getValue() : null, tablerosModel.selectedItem);
		groupSelected.addListener(this::bindSelectedGroup);
		tabSelected.addListener(this::bindSelectedTablero);
		this.estadoNombreLabel.visibleProperty().bind(tabSelected.isNotNull().or(groupSelected.isNotNull()));
		this.estadoNombreLabel.textProperty().bind(
				Bindings.when(tabSelected.isNotNull()).then(estadoTablero).otherwise(nombreGrupo)
				);
		this.numeroTabGrupo.visibleProperty().bind(tabSelected.isNotNull().or(groupSelected.isNotNull()));
		this.numeroTabGrupo.textProperty().bind(
				Bindings.when(tabSelected.isNotNull()).then(numeroTab).otherwise(conectadosGrupoLabel)
				);
		
		// A selected group or a disconnected port gives the disconnected class first. Otherwise
		// the board's state indexes estadosCSS, or the class is ninguno when there is no state;
		// for example, a connected board with state value 3 gives selected-accesible.
		StringBinding estadoCSSClass = Bindings.when(groupSelected.isNotNull()).then(desconectadoCSS).otherwise(
				Bindings.when(portModel.getConnected().not()).then(desconectadoCSS).otherwise(
						Bindings.createStringBinding(() -> (estadoSelected.getValue() == null ? ningunoCSS: estadosCSS[estadoSelected.getValue().getValue()]), estadoSelected)
						)
				);
		// Built here because the FXML-injected properties are still null when the field
		// initializers run.
		this.estados = new StringProperty[]{this.deshabilitado, this.inaccesible, this.error, this.visible};
		estiloClasses = CollectionBindings.reactiveList(
				FXCollections.<StringBinding>observableArrayList(estadoCSSClass)
				);
		Bindings.bindContent(this.estadoLabel.getStyleClass(), estiloClasses);
		// While connected, the text uses the same index as the CSS class; for a group the label
		// shows the group name instead.
		StringBinding estadoLabelText = Bindings.when(portModel.getConnected().not()).then(desconectado).otherwise(
				Bindings.createStringBinding(() -> estadoSelected.getValue() == null ? ninguno.get() : this.estados[estadoSelected.getValue().getValue()].get(), estadoSelected)
				);
		this.estadoLabel.visibleProperty().bind(tabSelected.isNotNull().or(groupSelected.isNotNull()));
		this.estadoLabel.textProperty().bind(
				Bindings.when(tabSelected.isNotNull()).then(estadoLabelText).otherwise(nombreGrupoBind)
				);
		this.numeroLabel.textProperty().bind(
				Bindings.when(tabSelected.isNotNull()).then(nroTablero.asString()).otherwise(conectadosGrupo.asString())
				);
		this.numeroLabel.visibleProperty().bind(tabSelected.isNotNull().or(groupSelected.isNotNull()));
		// The chain reads not((board and connected and state not DESHABILITADO) or group). So the
		// button is enabled for any group, and for a board only while the port is connected and
		// the board is not disabled.
		this.refrescarBtn.disableProperty().bind(
				tabSelected.isNotNull().and(portModel.getConnected()).and(
						this.estadoSelected.isEqualTo(TableroModel.Estado.DESHABILITADO).not()
				).or(groupSelected.isNotNull()).not()
				);
		this.refrescarBtn.textProperty().bind(
				Bindings.when(tabSelected.isNotNull()).then(refrescar).otherwise(habilitar)
				);
		this.refrescarBtn.visibleProperty().bind(tablerosModel.selectedItem.isNotNull());
		this.deshabilitarBtn.visibleProperty().bind(tablerosModel.selectedItem.isNotNull());
		this.deshabilitarBtn.disableProperty().bind(tablerosModel.selectedItem.isNull());
		// For a group the button always offers to disable, matching toggleHabilitado disabling all
		// its boards; for a board it offers the opposite of its current flag.
		this.deshabilitarBtn.textProperty().bind(
				Bindings.when(groupSelected.isNotNull()).then(this.deshabilitar).otherwise(
						Bindings.when(this.habilitadoSelected).then(deshabilitar).otherwise(habilitar)
						)
				);
	}
	
	/**
	 * A null group leaves the previous bindings in place; the group-side values are only displayed
	 * while a group is selected.
	 */
	private void bindSelectedGroup(ObservableValue<? extends GrupoTablerosModel> obj, GrupoTablerosModel old, GrupoTablerosModel nuevo) {
		if(nuevo != null) {
			conectadosGrupo.unbind();
			conectadosGrupo.bind(nuevo.conectados);
			nombreGrupoBind.unbind();
			nombreGrupoBind.bind(nuevo.getNombreGrupo());
		}
	}
	
	/**
	 * Unbinds on every change, so deselecting a board detaches its properties; the local values
	 * keep their last contents until the next board is bound.
	 */
	private void bindSelectedTablero(ObservableValue<? extends TableroModel> obj, TableroModel old, TableroModel nuevo) {
		estadoSelected.unbind();
		nroTablero.unbind();
		habilitadoSelected.unbind();
		if(nuevo != null) {
			estadoSelected.bind(nuevo.fullEstado);
			nroTablero.bind(nuevo.numero);
			habilitadoSelected.bind(nuevo.habilitado);
		}
		this.selectedTab = nuevo;
	}
	/**
	 * For a group the refresh button acts as enable-all: each board returned by
	 * getTablerosRecursive is enabled.
	 */
	public void refrescar() {
		TableroModel tab;
		GrupoTablerosModel grupos;
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			tab = (TableroModel)tablerosModel.selectedItem.get();
			tab.refrescar();
		} else if(tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			grupos = (GrupoTablerosModel)tablerosModel.selectedItem.get();
			for(TableroModel t : grupos.getTablerosRecursive()) {
				t.setHabilitado(true);
			}
		}
	}
	
	/**
	 * Flips one board's enabled flag, or disables every board returned by getTablerosRecursive for
	 * a group; with nothing selected nothing happens.
	 */
	public void toggleHabilitado() {
		TableroModel tab;
		GrupoTablerosModel grupos;
		if (tablerosModel.selectedItem.get() instanceof TableroModel) {
			tab = (TableroModel)tablerosModel.selectedItem.get();
			tab.setHabilitado(tab.habilitado.not().get());
		} else if(tablerosModel.selectedItem.get() instanceof GrupoTablerosModel) {
			grupos = (GrupoTablerosModel)tablerosModel.selectedItem.get();
			for(TableroModel t : grupos.getTablerosRecursive()) {
				t.setHabilitado(false);
			}
		}
	}
}

/*
 * Shows the groups and boards as a tree and lets the user add groups or boards and remove the
 * selected node. initialize roots the tree in ControlTablerosModel and copies the selected node's
 * value into the model's selectedItem, which the state and clock presenters read. It also binds
 * the port and folder labels to the serial port and the model. The add handlers get prototype
 * dialogs from the Spring bean factory, aimed at the group that selectedGroup picks. quitar asks
 * for confirmation, then deletes through the parent group or clears the root.
 */
package ar.com.dorralix.tableroscostura.presenter;

import ar.com.dorralix.tableroscostura.model.ControlTablerosModel;
import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;
import ar.com.dorralix.tableroscostura.model.SerialPortModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;
import ar.com.dorralix.util.CollectionBindings;
import ar.com.dorralix.util.RecursiveTreeItem;
import ar.com.dorralix.util.TreeCellFactory;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.StageStyle;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ArbolTablerosPresenter {
	@FXML
	private TreeView<Object> arbolTableros;
	@FXML
	private Label portName;
	@FXML
	private StringProperty noport;
	@FXML
	private Label folderName;
	@FXML
	private CheckBox automaticSave;
	@Autowired
	private BeanFactory factory;
	@Autowired
	private SerialPortModel port;
	@Autowired
	private ControlTablerosModel tableros;
	@Autowired
	private TreeCellFactory<Object> cellFactory;
	private TreeItem<Object> selectedItem;
	private ObservableList<String> classes;

	@FXML
	public void initialize() {
		arbolTableros.setCellFactory(this.cellFactory);
		// RecursiveTreeItem asks treeChildFactory for the children of each value, so groups open
		// into their subgroups and boards.
		arbolTableros.setRoot(new RecursiveTreeItem<Object>(this.tableros.getRoot(), this::treeChildFactory));
		arbolTableros.setEditable(false);
		ReadOnlyObjectProperty<TreeItem<Object>> selectedItemProperty = arbolTableros.getSelectionModel()
				.selectedItemProperty();
		selectedItemProperty.addListener((observable, oldItem, newItem) -> {
			this.selectedItem = newItem;
		});
		// Publishes the selected value rather than the TreeItem, and null when nothing is
		// selected, so readers of the model need no tree types.
		this.tableros.selectedItem.bind(Bindings.createObjectBinding(
				() -> selectedItemProperty.get() == null ? null : selectedItemProperty.get().getValue(),
				selectedItemProperty));

		// Shows the port name while connected and the noport text otherwise.
		this.portName.textProperty().bind(
				Bindings.when(port.getConnected()).then(port.getPortName()).otherwise(noport));
		this.folderName.textProperty().bind(this.tableros.directorio);
		this.tableros.automaticSave.bindBidirectional(automaticSave.selectedProperty());
		ObservableList<ObservableValue<String>> styleClasses = FXCollections.observableArrayList();
		// The first class is fixed; the second switches between the connected and disconnected
		// classes with the port state. The list derived from them is content-bound into the
		// label's style classes.
		styleClasses.addAll(new SimpleStringProperty("serial-port"), Bindings.when(port.getConnected())
				.then("serial-port-connected").otherwise("serial-port-disconnected"));
		this.classes = CollectionBindings.reactiveList(styleClasses);
		CollectionBindings.reactiveList(styleClasses);
		Bindings.bindContent(this.portName.getStyleClass(), this.classes);
	}

	/**
	 * A group's children are its subgroups followed by its boards, joined into one list; any other
	 * value is a leaf.
	 */
	private ObservableList<Object> treeChildFactory(Object item) {
		if (item instanceof GrupoTablerosModel) {
			GrupoTablerosModel group = (GrupoTablerosModel) item;
			return CollectionBindings.concat(group.getGrupos(), group.getTableros());
		} else {
			// lista vacia cuando no es grupo
			return FXCollections.emptyObservableList();
		}
	}

	@FXML
	public void agregarGrupo(ActionEvent e) {
		NuevoGrupoDialog dialog = this.factory.getBean(NuevoGrupoDialog.class);
		dialog.setGroup(selectedGroup());
		dialog.showAndWait();
	}

	/**
	 * With nothing selected the root's group is used, and a selected group is used as is. A
	 * selected board gives its parent's group, so new items go beside it.
	 */
	private GrupoTablerosModel selectedGroup() {
		return selectedItem == null ? (GrupoTablerosModel) arbolTableros.getRoot().getValue()
				: selectedItem.getValue() instanceof GrupoTablerosModel
						? (GrupoTablerosModel) selectedItem.getValue()
						: (GrupoTablerosModel) selectedItem.getParent().getValue();
	}

	@FXML
	public void agregarTablero(ActionEvent e) {
		NuevoTableroDialog dialog = this.factory.getBean(NuevoTableroDialog.class);
		dialog.setGroup(selectedGroup());
		dialog.showAndWait();
	}

	@FXML
	public void quitar(ActionEvent e) {
		// The message names a board as number-device name (board 3 gives "Tablero: 3-…") or a
		// group by its name; for any other value it stays empty.
		if (selectedItem != null) {
            Object selectedValue = selectedItem.getValue();
            StringBuilder nombreSB = new StringBuilder();
            if (selectedValue instanceof TableroModel) {
                TableroModel selectedTablero = (TableroModel) selectedValue;
                nombreSB.append("Tablero: ")
                        .append(selectedTablero.numero.get())
                        .append("-")
                        .append(selectedTablero.nombreDispositivo.getValue());
            } else if (selectedValue instanceof GrupoTablerosModel) {
                GrupoTablerosModel selectedGrupo = (GrupoTablerosModel) selectedValue;
                nombreSB.append("Grupo: ")
                        .append(selectedGrupo.getNombreGrupo().getValue());
            }
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initStyle(StageStyle.UTILITY);
            alert.setTitle("Eliminar");
            alert.setHeaderText("¿Desea eliminar el siguiente elemento?");
            alert.setContentText(nombreSB.toString());
            Optional<ButtonType> result = alert.showAndWait();
            if(result.isPresent() && result.get() == ButtonType.OK) {
            		// The root has no parent to delete from, so removing it clears the whole model
            		// instead.
            		if(selectedItem != arbolTableros.getRoot()) {
            			((GrupoTablerosModel) selectedItem.getParent().getValue()).borrarElemento(selectedItem.getValue());
            		} else {
            			//borrar todo, el root tiene padre null
            			this.tableros.limpiarRoot();
            		}
            }
        } else {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initStyle(StageStyle.UTILITY);
            alert.setTitle("Eliminar");
            alert.setHeaderText("Debe seleccionar algun elemento");
            alert.showAndWait();
        }
	}
}

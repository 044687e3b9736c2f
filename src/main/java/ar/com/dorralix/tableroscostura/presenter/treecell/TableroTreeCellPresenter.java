/*
 * Builds the tree-cell view of a board: a small circle whose CSS classes follow the board's state
 * and the serial connection, and a label "numero - nombreDispositivo". Both are bindings, so the
 * cell changes whenever the board or the port changes, with no extra code.
 */
package ar.com.dorralix.tableroscostura.presenter.treecell;

import ar.com.dorralix.tableroscostura.model.SerialPortModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;
import ar.com.dorralix.util.CollectionBindings;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableStringValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Shape;

import org.springframework.beans.factory.annotation.Autowired;

public class TableroTreeCellPresenter extends TreeCellPresenter {

	private static final String TABLERO_CLASS = "tablero-treecell";
	private static final String DISCONNECTED_CLASS = "tablero-treecell-diconnected-port";
	private static final String ACCESS_CLASS = "tablero-treecell-accessible";
	private static final String INACCESS_CLASS = "tablero-treecell-inaccessible";
	private static final String ERROR_CLASS = "tablero-treecell-error";
	private static final String DISABLED_CLASS = "tablero-treecell-disabled";
	/**
	 * Indexed by the integer value of the board's full state: 0 selects the disabled class, 1
	 * inaccessible, 2 error and 3 accessible. Any other value would throw when the binding is
	 * evaluated.
	 */
	private static final String[] CSS_CLASSES = { DISABLED_CLASS, INACCESS_CLASS, ERROR_CLASS, ACCESS_CLASS };

	@Autowired
	private SerialPortModel serialPort;
	/**
	 * The source list for the circle's style classes. Each call to crearIcono replaces it.
	 */
	private ObservableList<String> cssStyles;

	private static final double SIZE = 7;

	public TableroTreeCellPresenter(Object item) {
		super(item);
	}

	@Override
	protected Node crearIcono() {
		TableroModel tab = (TableroModel) item;
		ObservableStringValue tableroClass = new SimpleStringProperty(TABLERO_CLASS);
		ObservableStringValue tableroEstadoClass = Bindings.createStringBinding(() -> {
			return CSS_CLASSES[tab.fullEstado.get().getValue()];
		}, tab.fullEstado);
		// While the port is disconnected, the disconnected class replaces the state class, so the
		// icon shows no stale board state.
		ObservableStringValue treeCellClass = Bindings.when(serialPort.getConnected().not()).then(DISCONNECTED_CLASS)
				.otherwise(tableroEstadoClass);

		// The list holds the fixed base class followed by the class chosen above.
		cssStyles = CollectionBindings
				.reactiveList(FXCollections.observableArrayList(tableroClass, treeCellClass));
		Shape indicador = new Circle(SIZE);
		
		// bindContent keeps the circle's style class list equal to cssStyles and tracks later
		// changes to it.
		Bindings.bindContent(indicador.getStyleClass(), cssStyles);
		return indicador;
	}

	@Override
	protected StringExpression crearTextoItem() {
		ObservableIntegerValue numero = ((TableroModel) item).numero;
		StringExpression nombre = ((TableroModel) item).nombreDispositivo;
		// Example: numero 4 and nombre "Linea A" give "4 - Linea A". Because concat is used, the
		// result stays bound to both sources.
		StringExpression numeroST = Bindings.createStringBinding(() -> Integer.toString(numero.get()),
				numero);
		StringExpression separator = new SimpleStringProperty(" - ");
		return numeroST.concat(separator.concat(nombre));

	}
}

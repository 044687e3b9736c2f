/*
 * Holds the text, graphic and disabled flag that a tree cell shows for one item. init builds them
 * by calling overridable factory methods, so the getters return null until init has run.
 * Subclasses override crearIcono and crearTextoItem to change what is shown.
 */
package ar.com.dorralix.tableroscostura.presenter.treecell;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;

public class TreeCellPresenter {

	protected Object item;
	private StringExpression name;
	private Node graphic;

	private BooleanExpression disabled;

	public TreeCellPresenter(Object item) {
		this.item = item;
	}

	/**
	 * The subclass overrides run here and not in the constructor. This lets the factory inject
	 * fields before they are read; the order is icon, then text, then disabled flag.
	 */
	public void init() {
		graphic = crearIcono();
		name = crearTextoItem();
		disabled = getDisbaled();
	}

	protected BooleanExpression getDisbaled() {
		return new SimpleBooleanProperty(false);
	}

	protected Node crearIcono() {
		return null;
	}

	protected StringExpression crearTextoItem() {
		// A null item gives empty text; otherwise its toString is used, fixed at the time init
		// runs.
		return new SimpleStringProperty(item == null ? "" : item.toString());
	}

	public StringExpression getText() {
		return name;
	}

	public Node getGraphic() {
		return graphic;
	}

	public BooleanExpression isDisabled() {
		return disabled;
	}

}

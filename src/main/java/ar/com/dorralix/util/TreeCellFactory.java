/*
 * Creates tree cells that delegate their text, graphic and disabled state to a presenter built for
 * each displayed item. A new presenter comes from the factory on every update of a non-empty cell.
 * Reused cells drop earlier bindings before taking new ones.
 */
package ar.com.dorralix.util;

import ar.com.dorralix.tableroscostura.presenter.treecell.TreeCellPresenter;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.util.Callback;

public class TreeCellFactory<T> implements Callback<TreeView<T>, TreeCell<T>>  {

	private Callback<Object, TreeCellPresenter> presenterFactory;

	public TreeCellFactory(Callback<Object, TreeCellPresenter> factory) {
		// Rejected here so that a missing factory fails at construction rather than on first
		// render.
		if (factory == null) {
			throw new java.lang.NullPointerException();
		}
		this.presenterFactory = factory;
	}

	@Override
	public TreeCell<T> call(TreeView<T> param) {
		return new TreeCell<T>() {
			private TreeCellPresenter presenter;

			@Override
			protected void updateItem(T item, boolean empty) {
				super.updateItem(item, empty);

				// Cells are reused for different items, so old bindings must be released before
				// setting or binding new values, or the later set calls would fail on a bound
				// property.
				super.textProperty().unbind();
				super.graphicProperty().unbind();
				super.disableProperty().unbind();

				if (!empty && item != null) {
					presenter = presenterFactory.call(item);

					super.graphicProperty().set(presenter.getGraphic());
					super.textProperty().bind(presenter.getText());
					super.disableProperty().bind(presenter.isDisabled());						
				} else {
					// Empty cells are reset to no text, no graphic and enabled, so nothing shows
					// through from the item they displayed before.
					super.setText(null);
					super.setGraphic(null);
					super.setDisable(false);
				}
			}
		};
	}

}

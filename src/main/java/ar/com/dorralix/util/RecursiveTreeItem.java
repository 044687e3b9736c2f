package ar.com.dorralix.util;

import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

/**
 * TreeItem whose children are made, recursively, from the list the function gives for each value,
 * and follow that list's additions, removals and moves.
 */
public class RecursiveTreeItem<T> extends TreeItem<T> {

	private final Function<T, ObservableList<T>> childrenFactory;
	// Kept in a field: the tree follows it for as long as the item lives.
	private final ObservableList<T> source;

	public RecursiveTreeItem(T value, Function<T, ObservableList<T>> childrenFactory) {
		super(value);
		this.childrenFactory = childrenFactory;
		this.source = childrenFactory.apply(value);
		getChildren().setAll(source.stream().map(this::crearHijo).collect(Collectors.toList()));
		source.addListener((ListChangeListener<T>) this::sourceChanged);
	}

	private TreeItem<T> crearHijo(T value) {
		return new RecursiveTreeItem<>(value, childrenFactory);
	}

	private void sourceChanged(ListChangeListener.Change<? extends T> change) {
		while (change.next()) {
			if (change.wasPermutated() || change.wasReplaced() || change.wasRemoved()) {
				// the items whose values stay are kept, in the list's new order
				getChildren().setAll(source.stream()
						.map(value -> getChildren().stream().filter(item -> item.getValue() == value).findFirst()
								.orElseGet(() -> crearHijo(value)))
						.collect(Collectors.toList()));
				return;
			}
			getChildren().addAll(change.getFrom(),
					change.getAddedSubList().stream().map(this::crearHijo).collect(Collectors.toList()));
		}
	}
}

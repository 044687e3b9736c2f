/*
 * Builds JavaFX bindings that recompute an aggregate (minimum, maximum, average, sum, joined text
 * or a reduction) from an observable list whenever the list, or any observable reducer, mapper or
 * delimiter passed in, is invalidated. It also builds two derived observable lists. One keeps a
 * single list equal to several source lists joined end to end. The other holds the current values
 * of a list of observable values. Both derived lists keep themselves in step by replaying each
 * source change through the shared cloneList helper.
 */
package ar.com.dorralix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ListChangeListener.Change;
import javafx.collections.ModifiableObservableListBase;
import javafx.collections.ObservableList;

public class CollectionBindings {

	
	/**
	 * Streams the list as doubles and takes the smallest; an empty list yields the default, so []
	 * with default 5 gives 5.0 and [3, 1] gives 1.0.
	 */
	public static NumberBinding min(ObservableList<? extends Number> numbers, Number defaultValue) {
		return Bindings.createDoubleBinding(() -> numbers.stream().mapToDouble(number -> number.doubleValue()).min()
				.orElse(defaultValue.doubleValue()), numbers);
	}
	
	/**
	 * The supplier is called on every recomputation, including when the list is not empty, because
	 * its value is passed to orElse rather than orElseGet.
	 */
	public static NumberBinding min(ObservableList<? extends Number> numbers, Supplier<? extends Number> defaultValue) {
		return Bindings.createDoubleBinding(() -> numbers.stream().mapToDouble(number -> number.doubleValue()).min()
				.orElse(defaultValue.get().doubleValue()), numbers);
	}
	
	/**
	 * Mirrors min: [3, 1] gives 3.0, and an empty list falls back to the default.
	 */
	public static NumberBinding max(ObservableList<? extends Number> numbers, Number defaultValue) {
		return Bindings.createDoubleBinding(() -> numbers.stream().mapToDouble(number -> number.doubleValue()).max()
				.orElse(defaultValue.doubleValue()), numbers);
	}

	/**
	 * As with min, the supplier is evaluated on each recomputation whether or not the list is
	 * empty.
	 */
	public static NumberBinding max(ObservableList<? extends Number> numbers, Supplier<? extends Number> defaultValue) {
		return Bindings.createDoubleBinding(() -> numbers.stream().mapToDouble(number -> number.doubleValue()).max()
				.orElse(defaultValue.get().doubleValue()), numbers);
	}

	/**
	 * Arithmetic mean of the elements as doubles, so [2, 4] gives 3.0; the default is used only
	 * because an empty stream has no average.
	 */
	public static NumberBinding average(ObservableList<? extends Number> numbers, Number defaultValue) {
		return Bindings.createDoubleBinding(() -> numbers.stream().mapToDouble(number -> number.doubleValue())
				.average().orElse(defaultValue.doubleValue()), numbers);
	}

	public static NumberBinding average(ObservableList<? extends Number> numbers,
			Supplier<? extends Number> defaultValue) {
		return Bindings.createDoubleBinding(() -> numbers.stream().mapToDouble(number -> number.doubleValue())
				.average().orElse(defaultValue.get().doubleValue()), numbers);
	}

	/**
	 * An empty list sums to 0.0, so no default is needed.
	 */
	public static NumberBinding sum(ObservableList<? extends Number> numbers) {
		return Bindings.createDoubleBinding(() -> numbers.stream().mapToDouble(number -> number.doubleValue()).sum(),
				numbers);
	}

	/**
	 * Depends on both the list and the delimiter, so changing either rebuilds the text; each
	 * element goes through String.valueOf, so [1, null] with "," gives "1,null".
	 */
	public static StringBinding join(ObservableList<?> strings, ObservableValue<String> delimiter) {
		return Bindings.createStringBinding(() -> strings.stream().map(string -> String.valueOf(string))
				.collect(Collectors.joining(delimiter.getValue())), strings, delimiter);
	}

	/**
	 * Folds the elements with the reducer's current value, for example [1, 2, 3] with addition
	 * gives 6; an empty list gives the default, and swapping the reducer also triggers
	 * recomputation.
	 */
	public static <T> ObjectBinding<T> reducing(ObservableList<T> source, T defaultValue,
			ObservableValue<BinaryOperator<T>> reducer) {
		return Bindings.createObjectBinding(
				() -> source.stream().reduce(reducer.getValue()).orElse(defaultValue), source, reducer);
	}

	/**
	 * Uses orElseGet, so the supplier runs only when the list is empty.
	 */
	public static <T> ObjectBinding<T> reducing(ObservableList<T> source,
			ObservableValue<BinaryOperator<T>> reducer, Supplier<T> orElse) {
		return Bindings.createObjectBinding(
				() -> source.stream().reduce(reducer.getValue()).orElseGet(orElse), source, reducer);
	}

	/**
	 * The mapper is applied to the default as well when the list is empty, so it must accept that
	 * value; a change to the list, reducer or mapper invalidates the binding.
	 */
	public static <T, R> ObjectBinding<R> reduceAndMap(ObservableList<T> source, T defaultValue,
			ObservableValue<BinaryOperator<T>> reducer, ObservableValue<Function<T, R>> mapper) {
		return Bindings.createObjectBinding(() -> mapper.getValue()
				.apply(source.stream().reduce(reducer.getValue()).orElse(defaultValue)), source, reducer, mapper);
	}

	public static <T, R> ObjectBinding<R> reduceAndMap(ObservableList<T> source,
			ObservableValue<BinaryOperator<T>> reducer, ObservableValue<Function<T, R>> mapper, Supplier<T> orElse) {
		return Bindings.createObjectBinding(() -> mapper.getValue()
				.apply(source.stream().reduce(reducer.getValue()).orElseGet(orElse)), source, reducer, mapper);
	}

	/**
	 * The returned list is filled at construction and then follows every later change of each
	 * source list.
	 */
	@SafeVarargs
	public static <T> ObservableList<T> concat(ObservableList<? extends T>... lists) {
		return new ConcatedObservableList<>(lists);
	}

	// Replays the changes of a source list onto the given list, transforming added elements.
	private static <S, T> void cloneList(Change<? extends T> change, List<S> sublist, Function<T, S> transform) {
		// A single Change can hold several sub-changes, and each is applied at its own range of
		// the target in order.
		while (change.next()) {
			// A replacement also reports added and removed, so it is checked first; the old range
			// is cleared and the transformed new elements are inserted at the same start index.
			if (change.wasReplaced()) {
				sublist.subList(change.getFrom(), change.getFrom() + change.getRemovedSize()).clear();
				sublist.addAll(change.getFrom(),
						change.getAddedSubList().stream().map(transform).collect(Collectors.toList()));
			} else if (change.wasAdded()) {
				sublist.addAll(change.getFrom(),
						change.getAddedSubList().stream().map(transform).collect(Collectors.toList()));
			} else if (change.wasRemoved()) {
				sublist.subList(change.getFrom(), change.getFrom() + change.getRemovedSize()).clear();
			} else if (change.wasPermutated()) {
				// The old slice is copied before writing, because set overwrites in place; with
				// from 0, to 2 and a permutation mapping 0 to 1 and 1 to 0, the two elements swap.
				List<S> previous = new ArrayList<>(sublist.subList(change.getFrom(), change.getTo()));
				for (int j = change.getFrom(); j < change.getTo(); j++) {
					sublist.set(change.getPermutation(j), previous.get(j - change.getFrom()));
				}
			}
		}
	}

	/**
	 * Stores the joined contents in a plain list and keeps, for each source list, its current
	 * length so that list's slice can be located.
	 */
	private static class ConcatedObservableList<T> extends ModifiableObservableListBase<T> {
		/**
		 * Each entry must equal the number of elements the matching source currently occupies in
		 * delegate.
		 */
		private int[] listsSizes;
		private ListChangeListener<T>[] listeners;

		@SuppressWarnings("unchecked")
		public ConcatedObservableList(ObservableList<? extends T>... lists) {
			listsSizes = new int[lists.length];
			listeners = new ListChangeListener[lists.length];
			for (int i = 0; i < lists.length; i++) {
				final int listIndex = i;
				ObservableList<? extends T> list = lists[i];
				listsSizes[i] = list.size();
				listeners[i] = change -> {
					// With sources of sizes 2 and 3, a change in the second source starts at 0 + 2
					// = 2 and covers indexes 2 to 5 of this list.
					int initIndex = 0;
					for (int j = 0; j < listIndex; j++) {
						initIndex += listsSizes[j];
					}
					int endIndex = initIndex + listsSizes[listIndex];
					List<T> sublist = subList(initIndex, endIndex);
					cloneList(change, sublist, c -> c);
					// The stored size is refreshed only after the replay, because the slice bounds
					// above must match the old contents still present in this list.
					listsSizes[listIndex] = list.size();
				};
				list.addListener(listeners[i]);
				// The size recorded just before this addAll matches what is appended here, so
				// later offsets line up.
				addAll(list);
			}
		}

		/**
		 * Field initializers run before the constructor body, so delegate already exists when the
		 * constructor calls addAll.
		 */
		private List<T> delegate = new ArrayList<>();

		@Override
		public T get(int index) {
			return delegate.get(index);
		}

		@Override
		public int size() {
			return delegate.size();
		}

		@Override
		protected void doAdd(int index, T element) {
			delegate.add(index, element);
		}

		@Override
		protected T doSet(int index, T element) {
			return delegate.set(index, element);
		}

		@Override
		protected T doRemove(int index) {
			return delegate.remove(index);
		}
	}

	/**
	 * The listener argument is cast, so anything that is not an InvalidationListener throws
	 * ClassCastException.
	 */
	public static <T> void unbind(ObservableList<T> binded, Object listener) {
		binded.removeListener((InvalidationListener) listener);
	}

	/**
	 * The structural listener is registered before the initial values are copied and the per-value
	 * listeners are attached.
	 */
	public static <T> ObservableList<T> reactiveList(ObservableList<? extends ObservableValue<T>> source) {
		ReactiveObservableList<T> result = new ReactiveObservableList<T>(source);
		source.addListener((Change<? extends ObservableValue<? extends T>> c) -> result.changeListener(c));
		result.addAll(source.stream().map(o -> o.getValue()).collect(Collectors.toList()));
		result.addValueListeners();
		return result;
	}

	/**
	 * Each element is the current value of the source observable at the same index.
	 */
	private static class ReactiveObservableList<T> extends ModifiableObservableListBase<T> {
		private List<T> delegate = new ArrayList<>();
		/**
		 * Keyed by source observable, so all per-value listeners can be detached at once before
		 * indexes shift.
		 */
		private Map<ObservableValue<? extends T>, ChangeListener<T>> listeners = new HashMap<>();
		private ObservableList<? extends ObservableValue<T>> source;

		public ReactiveObservableList(ObservableList<? extends ObservableValue<T>> source) {
			this.source = source;
		}

		@Override
		public T get(int index) {
			return delegate.get(index);
		}

		public void addValueListeners() {
			int i = 0;
			for (ObservableValue<? extends T> elemento : source) {
				final int index = i;
				// The captured index is valid only until the source list changes structurally;
				// changeListener then rebuilds every listener with fresh indexes.
				ChangeListener<T> listener = (o, old, neu) -> {
					this.set(index, neu);
				};
				elemento.addListener(listener);
				listeners.put(elemento, listener);
				i++;
			}
		}

		@Override
		public int size() {
			return delegate.size();
		}

		@Override
		protected void doAdd(int index, T element) {
			delegate.add(index, element);
		}

		@Override
		protected T doSet(int index, T element) {
			return delegate.set(index, element);
		}

		@Override
		protected T doRemove(int index) {
			return delegate.remove(index);
		}

		/**
		 * Listeners are detached first so stale indexes cannot write into the list while its
		 * contents are reshaped; the replay maps each added observable to its value, and the
		 * listeners are then reattached.
		 */
		public void changeListener(Change<? extends ObservableValue<? extends T>> c) {
			listeners.forEach((k, v) -> k.removeListener(v));
			listeners.clear();
			cloneList(c, this, ObservableValue::getValue);
			addValueListeners();
		}
	}
	
}

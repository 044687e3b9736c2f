package ar.com.dorralix.resourcepoller;

import java.util.function.Consumer;

/**
 * Runs its actions in order and stops at the first one that fails; it succeeds only when all do.
 */
public class MultipleAction<T> implements Action<T> {

	private final Action<T>[] actions;

	@SafeVarargs
	public MultipleAction(Action<T>... actions) {
		this.actions = actions;
	}

	@Override
	public boolean execute(T resource, Consumer<T> consumer) {
		for (Action<T> action : actions) {
			if (!action.execute(resource, consumer))
				return false;
		}
		return true;
	}
}

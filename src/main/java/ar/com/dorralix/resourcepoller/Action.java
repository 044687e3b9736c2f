package ar.com.dorralix.resourcepoller;

import java.util.function.Consumer;

/**
 * Work that a poller runs on its resource for one consumer, in place of that consumer's regular
 * poll. Returns true when it succeeded.
 */
@FunctionalInterface
public interface Action<T> {
	boolean execute(T resource, Consumer<T> consumer);
}

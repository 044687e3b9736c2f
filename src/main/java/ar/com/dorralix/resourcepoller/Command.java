package ar.com.dorralix.resourcepoller;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One forced action waiting in a poller's queue. It ends once: run, failed or cancelled, and
 * waitFinish returns from then on; a command that started running can no longer be cancelled.
 */
public class Command<T> {

	private static final Logger logger = LoggerFactory.getLogger(Command.class);

	private final Consumer<T> consumer;
	private final Action<T> action;
	private final AtomicBoolean taken = new AtomicBoolean(false);
	private final CountDownLatch finished = new CountDownLatch(1);
	private volatile boolean result = false;
	private volatile boolean cancelled = false;

	Command(Consumer<T> consumer, Action<T> action) {
		this.consumer = consumer;
		this.action = action;
	}

	/**
	 * Runs the action on the resource unless the command was cancelled or failed.
	 */
	void run(T resource) {
		if (!taken.compareAndSet(false, true))
			return;
		try {
			result = action.execute(resource, consumer);
		} catch (RuntimeException e) {
			logger.error("Falla al ejecutar comando", e);
		}
		finished.countDown();
	}

	/**
	 * Ends the command as failed without running it.
	 */
	void fail() {
		if (taken.compareAndSet(false, true))
			finished.countDown();
	}

	/**
	 * Cancels the command if it has not started yet and releases its waiters.
	 */
	public void cancel() {
		if (taken.compareAndSet(false, true)) {
			cancelled = true;
			finished.countDown();
		}
	}

	/**
	 * Waits until the command ended. An interrupt does not end the wait; it is kept for the caller,
	 * which may then cancel the commands it still waits for.
	 */
	public void waitFinish() {
		boolean interrumpido = false;
		while (finished.getCount() != 0) {
			try {
				finished.await();
			} catch (InterruptedException e) {
				interrumpido = true;
			}
		}
		if (interrumpido)
			Thread.currentThread().interrupt();
	}

	public boolean getResult() {
		return result;
	}

	public boolean getCancelled() {
		return cancelled;
	}
}

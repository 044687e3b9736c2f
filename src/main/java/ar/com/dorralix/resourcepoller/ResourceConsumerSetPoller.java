package ar.com.dorralix.resourcepoller;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Shares one resource among a set of consumers. start() runs rounds on the calling thread until
 * stop(): first the forced commands in the order they came, then one poll of every consumer; between
 * rounds it waits up to the max idle time, or less when a command is forced.
 */
public class ResourceConsumerSetPoller<T> {

	private final List<Consumer<T>> consumers = new CopyOnWriteArrayList<>();
	private final BlockingQueue<Command<T>> forced = new LinkedBlockingQueue<>();
	private volatile T resource;
	private volatile int maxIdleTime;
	private volatile boolean running = false;
	private Thread loop;

	public void setResource(T resource) {
		this.resource = resource;
	}

	public void setMaxIdleTime(int maxIdleTime) {
		this.maxIdleTime = maxIdleTime;
	}

	public void addConsumer(Consumer<T> consumer) {
		if (!consumers.contains(consumer))
			consumers.add(consumer);
	}

	public void removeConsumer(Consumer<T> consumer) {
		consumers.remove(consumer);
	}

	public void start() {
		synchronized (this) {
			running = true;
			loop = Thread.currentThread();
		}
		try {
			while (running) {
				Command<T> cmd;
				while (running && (cmd = forced.poll()) != null)
					cmd.run(resource);
				for (Consumer<T> consumer : consumers) {
					if (!running)
						break;
					consumer.accept(resource);
				}
				if (running && (cmd = forced.poll(maxIdleTime, TimeUnit.MILLISECONDS)) != null)
					cmd.run(resource);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				running = false;
				loop = null;
				forced.forEach(Command::cancel);
				forced.clear();
				notifyAll();
			}
		}
	}

	/**
	 * Ends the loop and returns once it has left; the commands still queued are cancelled.
	 */
	public synchronized void stop() {
		running = false;
		// wakes a loop that waits between rounds
		if (loop != null)
			forced.add(new Command<>(null, (recurso, consumidor) -> true));
		while (loop != null && loop != Thread.currentThread()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Queues the action for the consumer and returns its command at once. While the loop is not
	 * running the command ends at once as failed.
	 */
	public synchronized Command<T> force(Consumer<T> consumer, Action<T> action) {
		Command<T> cmd = new Command<>(consumer, action);
		if (running)
			forced.add(cmd);
		else
			cmd.fail();
		return cmd;
	}
}

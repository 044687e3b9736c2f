/*
 * Runs the Python script stubs/tableros.py as a child process on the serial port in
 * Programa.PUERTO, with one argument per board number, so tests can drive it through its input and
 * check what it prints. A daemon thread copies every output line into a queue, with stderr merged
 * in. esperar consumes that queue in order, so each wait only sees lines printed after the
 * previous match. The constructor returns only once the script has printed its "tableros " line.
 */
package ar.com.dorralix.tableroscostura;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the board stand-in (stubs/tableros.py) on the port the tests name, as the program's
 * peer. Collects what it prints.
 */
public class Linea implements AutoCloseable {

	private final Process proceso;
	private final PrintWriter entrada;
	/**
	 * Filled by the reader thread and drained by esperar; a line taken from it is never put back.
	 */
	private final BlockingQueue<String> salida = new LinkedBlockingQueue<>();

	public Linea(int... tableros) throws Exception {
		List<String> comando = new ArrayList<>(List.of("python3", "-u",
				System.getProperty("basedir") + "/stubs/tableros.py", Programa.PUERTO));
		for (int t : tableros)
			comando.add(Integer.toString(t));
		// Merging stderr puts the script's error output in the same queue, where a failed wait can
		// be traced.
		proceso = new ProcessBuilder(comando).redirectErrorStream(true).start();
		entrada = new PrintWriter(proceso.getOutputStream(), true);
		Thread lector = new Thread(() -> new BufferedReader(new InputStreamReader(proceso.getInputStream())).lines()
				.forEach(salida::add));
		// Daemon, so a read blocked on the process output never keeps the JVM alive.
		lector.setDaemon(true);
		lector.start();
		esperar("tableros ");
	}

	/**
	 * Waits for a printed line that contains the text; the lines before it are dropped.
	 */
	public void esperar(String texto) throws InterruptedException {
		long fin = System.currentTimeMillis() + 15000;
		String linea;
		// The deadline is fixed up front and each poll waits only the time left; once that goes to
		// zero or below, poll returns null and the loop ends in fail.
		while ((linea = salida.poll(fin - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
			if (linea.contains(texto))
				return;
		fail("la linea de tableros no imprimio: " + texto);
	}

	public void escritura(int unidad, int registro, int valor) throws InterruptedException {
		esperar("escritura unidad " + unidad + " registro " + registro + " valor " + valor);
	}

	public void set(int unidad, int registro, int valor) throws InterruptedException {
		// The writer was built with autoflush, so println sends the command at once; the wait then
		// consumes the script's echo of the new value.
		entrada.println("set " + unidad + " " + registro + " " + valor);
		esperar("unidad " + unidad + " registro " + registro + " = " + valor);
	}

	@Override
	public void close() throws Exception {
		proceso.destroy();
		proceso.waitFor();
	}
}

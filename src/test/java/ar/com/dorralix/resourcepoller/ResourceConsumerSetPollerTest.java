/*
 * Checks the polling library's rules. ModbusHRPoller is run against Unidad, an in-memory
 * transaction that answers reads or throws on demand. Other cases cover the decorator passing on
 * the retry delay and a forced command failing at once while no loop runs. The rest are cancelling
 * and stopping a running loop with commands queued, and MultipleAction stopping at its first
 * failing action.
 */
package ar.com.dorralix.resourcepoller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.dorralix.resourcepoller.modbus.ModbusHRPoller;
import ar.com.dorralix.tableroscostura.service.ModbusTransactionDecorator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.junit.jupiter.api.Test;

/**
 * The polling library's rules that the board jobs rest on.
 */
class ResourceConsumerSetPollerTest {

	/**
	 * A unit whose register n holds n + respuestas*100, or that does not answer, or answers an error.
	 */
	static class Unidad implements ModbusTransaction {
		/**
		 * When set, execute throws it instead of answering: a ModbusIOException gives a silent
		 * unit, a ModbusSlaveException a device error.
		 */
		ModbusException falla;
		/**
		 * Added as respuestas*100 to every register, so answers can be told apart: with 1,
		 * register 42 reads 142.
		 */
		int respuestas = 0;
		int reintentos;
		long demora;
		ModbusRequest pedido;
		ModbusResponse respuesta;

		@Override
		public void execute() throws ModbusException {
			if (falla != null)
				throw falla;
			// Only read requests are answered; any other request would fail this cast.
			ReadMultipleRegistersRequest lectura = (ReadMultipleRegistersRequest) pedido;
			Register[] registros = new Register[lectura.getWordCount()];
			for (int i = 0; i < registros.length; i++)
				registros[i] = new SimpleRegister(lectura.getReference() + i + respuestas * 100);
			respuesta = new ReadMultipleRegistersResponse(registros);
		}

		public void setRequest(ModbusRequest req) {
			pedido = req;
		}

		public ModbusRequest getRequest() {
			return pedido;
		}

		public ModbusResponse getResponse() {
			return respuesta;
		}

		public int getTransactionID() {
			return 0;
		}

		public void setRetries(int retries) {
			reintentos = retries;
		}

		public int getRetries() {
			return reintentos;
		}

		public void setCheckingValidity(boolean b) {
		}

		public boolean isCheckingValidity() {
			return false;
		}

		public long getRetryDelayMillis() {
			return demora;
		}

		public void setRetryDelayMillis(long retryDelayMillis) {
			demora = retryDelayMillis;
		}
	}

	@Test
	void sinRespuestaQuedaInaccesibleYAlVolverAccesible() {
		List<String> imagenes = new ArrayList<>();
		// Unit 4, base 0, 43 registers read 20 at a time (requests of 20, 20 and 3), 2 retries;
		// the shown constructor ignores the executor, so null is passed.
		ModbusHRPoller tablero = new ModbusHRPoller(4, 0, 43, 20, 2, null) {
			public String getName() {
				return "cuatro";
			}

			protected void newImage(int[] anterior, int versionAnterior, int[] nueva, int version) {
				// Register 42 is the last of the image, so it shows whether the whole image was
				// read.
				imagenes.add(versionAnterior + ":" + anterior[42] + " " + version + ":" + nueva[42]);
				setStatus(2);
			}

			protected void changeStatus() {
				imagenes.add("estado " + getStatus());
			}
		};
		Unidad unidad = new Unidad();
		tablero.accept(unidad);
		// execute passes retries + 1, so 2 retries arrive as 3.
		assertEquals(3, unidad.getRetries());
		// The request sent last carries the unit id set by execute.
		assertEquals(4, unidad.pedido.getUnitID());

		// The silent poll keeps version 1; the next answer then gives version 2, with register 42
		// read as 142.
		unidad.falla = new ModbusIOException("sin respuesta");
		tablero.accept(unidad);
		unidad.falla = null;
		unidad.respuestas = 1;
		tablero.accept(unidad);
		unidad.falla = new ModbusSlaveException(2);
		tablero.accept(unidad);
		// Trace: the first poll moves version 0 (zeros) to 1 with 42, then status 2; no answer
		// sets 0; the next read gives 1:42 2:142 and status 2; the device error sets 1.
		assertEquals(List.of("0:0 1:42", "estado 2", "estado 0", "1:42 2:142", "estado 2", "estado 1"), imagenes);
	}

	@Test
	void elDecoradorPasaLaDemoraALaTransaccion() {
		Unidad unidad = new Unidad();
		new ModbusTransactionDecorator(unidad, e -> {
		}).setRetryDelayMillis(250);
		assertEquals(250, unidad.getRetryDelayMillis());
	}

	@Test
	void forzadoSinConexionFallaEnSeguida() {
		List<String> hechos = new ArrayList<>();
		// The poller never started, so force fails the command: neither the action nor the
		// consumer runs.
		Command<String> cmd = new ResourceConsumerSetPoller<String>().force(r -> hechos.add(r), (r, c) -> hechos.add("accion"));
		// fail counted the latch down, so waitFinish returns without any loop.
		assertTimeoutPreemptively(Duration.ofSeconds(2), cmd::waitFinish);
		assertFalse(cmd.getResult() || cmd.getCancelled());
		assertTrue(hechos.isEmpty());
	}

	@Test
	void cancelarLiberaAlQueEsperaYDetenerCancelaLosPendientes() throws Exception {
		ResourceConsumerSetPoller<String> poller = new ResourceConsumerSetPoller<>();
		poller.setResource("puerto");
		poller.setMaxIdleTime(50);
		// start keeps its own thread until stop.
		Thread lazo = new Thread(poller::start);
		lazo.start();
		List<String> hechos = new ArrayList<>();
		CountDownLatch ocupado = new CountDownLatch(1);
		CountDownLatch liberar = new CountDownLatch(1);
		Command<String> primero = null;
		while (ocupado.getCount() != 0) {
			// forced before the loop runs, a command fails at once: force again
			primero = poller.force(r -> {
			}, (r, c) -> {
				// Signals that the loop is inside this action, then holds it there until liberar
				// opens, so later commands stay queued.
				ocupado.countDown();
				try {
					liberar.await();
				} catch (InterruptedException e) {
				}
				return true;
			});
			// A command forced too early fails without counting ocupado down, so after 100 ms the
			// loop forces again.
			ocupado.await(100, TimeUnit.MILLISECONDS);
		}
		// Both wait behind the blocked first command.
		Command<String> segundo = poller.force(r -> {
		}, (r, c) -> hechos.add("segundo"));
		Command<String> tercero = poller.force(r -> {
		}, (r, c) -> hechos.add("tercero"));
		// a running command is not cancelled, and cancelling it does not wait for it
		assertTimeoutPreemptively(Duration.ofSeconds(1), primero::cancel);
		// run already took the command, so cancel changes nothing and returns at once.
		assertFalse(primero.getCancelled());
		// Not yet taken, so cancel marks it cancelled and releases its waiter.
		segundo.cancel();
		assertTimeoutPreemptively(Duration.ofSeconds(2), segundo::waitFinish);
		assertTrue(segundo.getCancelled());

		// stop runs on its own thread because it blocks until the loop leaves.
		Thread detener = new Thread(poller::stop);
		detener.start();
		// stop waits for the loop, busy with the first command
		while (detener.getState() != Thread.State.WAITING)
			Thread.sleep(5);
		// Once the first command returns, the loop sees running false and exits; its finally
		// cancels tercero and stop's wake-up command, then notifyAll lets stop return.
		liberar.countDown();
		detener.join(5000);
		assertFalse(detener.isAlive());
		assertTrue(primero.getResult());
		assertTimeoutPreemptively(Duration.ofSeconds(2), tercero::waitFinish);
		assertTrue(tercero.getCancelled() && hechos.isEmpty());
	}

	@Test
	void unaAccionMultipleSeDetieneEnLaPrimeraFalla() {
		List<String> hechos = new ArrayList<>();
		// The middle action returns false, so the third never runs.
		MultipleAction<String> acciones = new MultipleAction<>((r, c) -> hechos.add("primera"), (r, c) -> false,
				(r, c) -> hechos.add("tercera"));
		assertFalse(acciones.execute("puerto", r -> {
		}));
		assertEquals(List.of("primera"), hechos);
	}
}

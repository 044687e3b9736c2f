/*
 * Owns the single Modbus RTU serial link and the poller that shares it among the registered
 * devices. connect opens the port, wraps it in a serial transaction, hands that to the poller and
 * starts the poller on the injected executor; disconnect stops the poller and closes the port. The
 * connection state is an immutable SerialConnectionState, replaced as a whole inside a JavaFX
 * property that is exposed read-only. connect and disconnect are synchronized, and a hardware
 * error on the port calls disconnect.
 */
package ar.com.dorralix.tableroscostura.service;

import ar.com.dorralix.resourcepoller.Action;
import ar.com.dorralix.resourcepoller.Command;
import ar.com.dorralix.resourcepoller.ResourceConsumerSetPoller;
import ar.com.dorralix.resourcepoller.modbus.ModbusHRPoller;

import gnu.io.NRSerialPort;
import gnu.io.SerialPortEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import javafx.beans.binding.ObjectExpression;
import javafx.beans.property.SimpleObjectProperty;

import net.wimpi.modbus.io.ModbusSerialTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.net.SerialConnection;
import net.wimpi.modbus.util.SerialParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModbusRTUPollerService implements DeviceAccessService {

	private static final Logger logger = LoggerFactory.getLogger(ModbusRTUPollerService.class);

	@Autowired
	private ExecutorService executor;
	@Autowired
	private SerialParameters serialParamsModbus;
	@Autowired
	private Properties serialparams;
	private SerialConnection serialConn;

	public ResourceConsumerSetPoller<ModbusTransaction> getPoller() {
		return poller;
	}

	/**
	 * Created once with the service. Each connect gives this same poller a new transaction instead
	 * of replacing it.
	 */
	private ResourceConsumerSetPoller<ModbusTransaction> poller = new ResourceConsumerSetPoller<>();
	/**
	 * Starts as disconnected with an empty port. Each change replaces the whole object, so
	 * listeners see connected and port change together.
	 */
	private SimpleObjectProperty<SerialConnectionState> serialState = new SimpleObjectProperty<>(
			new SerialConnectionState());
	private ModbusTransaction transaction;

	@Override
	public List<String> buscarPuertos() {
		List<String> puertos = new ArrayList<String>(NRSerialPort.getAvailableSerialPorts());
		// nrjavaserial leaves out the port this program holds open: it stays listed while it exists.
		SerialConnectionState estado = serialState.get();
		if (estado.connected && !puertos.contains(estado.port) && new File(estado.port).exists())
			puertos.add(estado.port);
		return puertos;
	}

	@Override
	public ObjectExpression<SerialConnectionState> getConnectionProperty() {
		// Wraps the property in a read-only expression, so callers can observe the state but not
		// set it.
		return ObjectExpression.objectExpression(serialState);
	}

	@Override
	public synchronized void connect(String portName) throws Exception {
		// If already connected, connect does nothing and the portName argument is ignored.
		if (!serialState.get().connected) {
			// Stops the poller before its idle time and resource are replaced.
			poller.stop();
			// Example: idletime "500" gives 500. If the value is absent or is "abc", parseInt
			// throws a NumberFormatException and 2000 stays.
			int idleTime = 2000;
			try {
				idleTime = Integer.parseInt(serialparams.getProperty("idletime"));
			} catch (RuntimeException e) {
				// missing or invalid value: keep the default idle time
			}

			// Unlike idletime, delay has no default; a missing or non-numeric value makes connect
			// throw, before the port is opened.
			int delay = Integer.valueOf((String) serialparams.get("delay"));

			serialParamsModbus.setPortName(portName);
			serialConn = new SerialConnection(serialParamsModbus);
			serialConn.open();

			// Registered only after open succeeds; hardware errors then reach portListener.
			serialConn.setSerialPortEventListener(this::portListener);

			ModbusSerialTransaction transaction = new ModbusSerialTransaction(serialConn);
			transaction.setTransDelayMS(delay);
			this.transaction = transaction;
			poller.setMaxIdleTime(idleTime);
			poller.setResource(this.transaction);
			// poller.start runs on the executor, so connect returns without waiting for it. The
			// state becomes connected only after every earlier step succeeds, so if open throws,
			// the state stays disconnected.
			executor.execute(() -> poller.start());
			serialState.set(new SerialConnectionState(true, portName));
		}
	}

	public void portListener(SerialPortEvent e) {
		// Only hardware errors are handled; every other event type is ignored.
		if (e.getEventType() == SerialPortEvent.HARDWARE_ERROR) {
			logger.debug("SerialPortEvent {}", "HARDWARE_ERROR");
			disconnect();
		}
	}

	@Override
	public int getBaudRate() {
		return serialParamsModbus.getBaudRate();
	}

	@Override
	public void setBaudRate(int baudRate) {
		// Takes effect the next time connect builds a SerialConnection from these parameters.
		serialParamsModbus.setBaudRate(baudRate);
	}

	@Override
	public synchronized void disconnect() {
		// Does nothing when already disconnected, so a hardware error and a user request can both
		// call it safely in any order.
		if (serialState.get().connected) {
			poller.stop();
			if (serialConn != null)
				serialConn.close();
			serialConn = null;
			// The empty port matches the initial state of the service.
			serialState.set(new SerialConnectionState(false, ""));
		}
	}

	@Override
	public void addDevice(ModbusHRPoller tableroAccess) {
		poller.addConsumer(tableroAccess);

	}

	@Override
	public void removeDevice(ModbusHRPoller tableroAccess) {
		poller.removeConsumer(tableroAccess);

	}

	@Override
	public Command<ModbusTransaction> executeAction(ModbusHRPoller targetDevice,
			Action<ModbusTransaction> action) {
		return poller.force(targetDevice, action);
	}

}

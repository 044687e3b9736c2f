/*
 * Stand-in (stubs/) for the jamod fork's SerialConnection, which no registry serves. It opens the
 * port through nrjavaserial's gnu.io and hands it to jamod 1.2's RTU transport; the port's events
 * go to the listener set with setSerialPortEventListener. Compiled ahead of jamod 1.2, whose own
 * SerialConnection does not link against nrjavaserial.
 */
package net.wimpi.modbus.net;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;

import net.wimpi.modbus.io.ModbusRTUTransport;
import net.wimpi.modbus.io.ModbusSerialTransport;
import net.wimpi.modbus.io.ModbusTransport;
import net.wimpi.modbus.util.SerialParameters;

public class SerialConnection {

	private final SerialParameters parameters;
	private SerialPort serialPort;
	private ModbusSerialTransport transport;

	public SerialConnection(SerialParameters parameters) {
		this.parameters = parameters;
	}

	public void open() throws Exception {
		CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(parameters.getPortName());
		serialPort = id.open("Modbus Serial Master", 2000);
		try {
			serialPort.setSerialPortParams(parameters.getBaudRate(), parameters.getDatabits(),
					parameters.getStopbits(), parameters.getParity());
			serialPort.setFlowControlMode(parameters.getFlowControlIn() | parameters.getFlowControlOut());
			transport = new ModbusRTUTransport();
			transport.setEcho(parameters.isEcho());
			transport.setCommPort(serialPort);
			transport.setReceiveTimeout(parameters.getReceiveTimeout());
		} catch (Exception e) {
			serialPort.close();
			throw e;
		}
	}

	/**
	 * The listener runs on a thread of its own: it may close the port, which must not happen on
	 * nrjavaserial's monitor thread.
	 */
	public void setSerialPortEventListener(SerialPortEventListener listener) throws Exception {
		serialPort.addEventListener(evento -> new Thread(() -> listener.serialEvent(evento)).start());
		serialPort.notifyOnBreakInterrupt(true);
	}

	public ModbusTransport getModbusTransport() {
		return transport;
	}

	public void close() {
		serialPort.removeEventListener();
		serialPort.close();
	}
}

/*
 * Contract for device access over a single serial connection. Callers can list ports, open or
 * close one, observe the connection state, register pollers for repeated reads, and run one-off
 * actions on a chosen device.
 */
package ar.com.dorralix.tableroscostura.service;

import ar.com.dorralix.resourcepoller.Action;
import ar.com.dorralix.resourcepoller.Command;
import ar.com.dorralix.resourcepoller.modbus.ModbusHRPoller;

import java.util.List;

import javafx.beans.binding.ObjectExpression;

import net.wimpi.modbus.io.ModbusTransaction;

public interface DeviceAccessService {
	List<String> buscarPuertos();

	ObjectExpression<SerialConnectionState> getConnectionProperty();

	void connect(String portName) throws Exception;

	public int getBaudRate();

	public void setBaudRate(int baudRate);

	void disconnect();

	void addDevice(ModbusHRPoller tableroAccess);

	void removeDevice(ModbusHRPoller tableroAccess);

	Command<ModbusTransaction> executeAction(ModbusHRPoller targetDevice,
			Action<ModbusTransaction> modbusConsumer);

}

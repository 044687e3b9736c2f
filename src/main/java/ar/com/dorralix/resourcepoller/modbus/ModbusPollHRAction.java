package ar.com.dorralix.resourcepoller.modbus;

import ar.com.dorralix.resourcepoller.Action;

import java.util.function.Consumer;

import net.wimpi.modbus.io.ModbusTransaction;

/**
 * Reads the target's whole image now, as a regular poll does.
 */
public class ModbusPollHRAction implements Action<ModbusTransaction> {

	@Override
	public boolean execute(ModbusTransaction transaction, Consumer<ModbusTransaction> target) {
		return ((ModbusHRPoller) target).poll(transaction);
	}
}

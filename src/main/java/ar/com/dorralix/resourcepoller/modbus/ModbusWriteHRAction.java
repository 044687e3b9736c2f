/*
 * Forced action that writes one fixed value into one holding register of whichever poller it runs
 * for, through that poller's write, so the poller's unit id, base address and retry count apply.
 */
package ar.com.dorralix.resourcepoller.modbus;

import ar.com.dorralix.resourcepoller.Action;

import java.util.function.Consumer;

import net.wimpi.modbus.io.ModbusTransaction;

/**
 * Writes one holding register of the target's unit.
 */
public class ModbusWriteHRAction implements Action<ModbusTransaction> {

	private final int address;
	private final int value;

	public ModbusWriteHRAction(int address, int value) {
		this.address = address;
		this.value = value;
	}

	@Override
	public boolean execute(ModbusTransaction transaction, Consumer<ModbusTransaction> target) {
		return ((ModbusHRPoller) target).write(transaction, address, value);
	}
}

/*
 * Wraps a Modbus transaction so that a failed execute is reported to a callback before the
 * exception reaches the caller. Every other method forwards unchanged to the wrapped transaction.
 * It can stand in wherever a ModbusTransaction is expected, letting code observe communication
 * errors without changing how they propagate.
 */
package ar.com.dorralix.tableroscostura.service;

import java.util.function.Consumer;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public class ModbusTransactionDecorator implements ModbusTransaction {

	private ModbusTransaction transaction;
	/**
	 * Receives each ModbusException thrown by execute, on the thread that called execute.
	 */
	private Consumer<Exception> callBack;

	public ModbusTransactionDecorator(ModbusTransaction transaction, Consumer<Exception> callBack) {
		this.transaction = transaction;
		this.callBack = callBack;
	}

	@Override
	public void setRequest(ModbusRequest req) {
		transaction.setRequest(req);

	}

	@Override
	public ModbusRequest getRequest() {
		return transaction.getRequest();
	}

	@Override
	public ModbusResponse getResponse() {
		return transaction.getResponse();
	}

	@Override
	public int getTransactionID() {
		return transaction.getTransactionID();
	}

	@Override
	public void setRetries(int retries) {
		transaction.setRetries(retries);

	}

	@Override
	public int getRetries() {
		return transaction.getRetries();
	}

	@Override
	public void setCheckingValidity(boolean b) {
		transaction.setCheckingValidity(b);

	}

	@Override
	public boolean isCheckingValidity() {
		return transaction.isCheckingValidity();
	}

	@Override
	public void execute() throws ModbusException {
		// Only a ModbusException triggers the callback; runtime exceptions from the wrapped
		// transaction pass through without it.
		try {
			transaction.execute();
		} catch (ModbusException e) {
			// Anything the callback throws, including errors, is swallowed, so the caller always
			// receives the original ModbusException.
			try {
				callBack.accept(e);
			} catch (Throwable t) {
				// callback failures must not hide the original exception
			}
			throw e;
		}

	}

	@Override
	public long getRetryDelayMillis() {
		return transaction.getRetryDelayMillis();
	}

	@Override
	public void setRetryDelayMillis(long retryDelayMillis) {
		transaction.setRetryDelayMillis(retryDelayMillis);

	}

}

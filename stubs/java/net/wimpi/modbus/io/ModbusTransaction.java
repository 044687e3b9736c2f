/*
 * Stand-in (stubs/) for the jamod fork the program was written against, which no registry serves:
 * jamod 1.2's ModbusTransaction with the fork's retry delay (get and set). Compiled ahead of jamod
 * 1.2.
 */
package net.wimpi.modbus.io;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public interface ModbusTransaction {

	void setRequest(ModbusRequest req);

	ModbusRequest getRequest();

	ModbusResponse getResponse();

	int getTransactionID();

	void setRetries(int retries);

	int getRetries();

	void setCheckingValidity(boolean b);

	boolean isCheckingValidity();

	void execute() throws ModbusException;

	long getRetryDelayMillis();

	void setRetryDelayMillis(long retryDelayMillis);
}

package ar.com.dorralix.resourcepoller.modbus;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.SimpleRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the image of holding registers of one Modbus unit. Status: 0 no answer, 1 the device
 * answered with an error, 2 accessible (set by the subclass once it took an image).
 */
public abstract class ModbusHRPoller implements Consumer<ModbusTransaction> {

	private static final Logger logger = LoggerFactory.getLogger(ModbusHRPoller.class);

	private final int unitId;
	private final int baseAddress;
	private final int imageSize;
	private final int maxRegistersPerRequest;
	private final int retries;
	private int[] image;
	private int version = 0;
	private volatile int status = 0;

	/**
	 * The executor is the callers' pool; the image is delivered on the polling thread.
	 */
	public ModbusHRPoller(int unitId, int baseAddress, int imageSize, int maxRegistersPerRequest, int retries,
			ExecutorService executor) {
		this.unitId = unitId;
		this.baseAddress = baseAddress;
		this.imageSize = imageSize;
		this.maxRegistersPerRequest = maxRegistersPerRequest;
		this.retries = retries;
		this.image = new int[imageSize];
	}

	public abstract String getName();

	protected abstract void newImage(int[] oldimage, int oldversion, int[] newimage, int newversion);

	protected abstract void changeStatus();

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		if (this.status != status) {
			this.status = status;
			changeStatus();
		}
	}

	@Override
	public void accept(ModbusTransaction transaction) {
		poll(transaction);
	}

	/**
	 * Reads the whole image; a complete read is handed to newImage with the previous one.
	 */
	public boolean poll(ModbusTransaction transaction) {
		int[] nueva = new int[imageSize];
		for (int leidos = 0; leidos < imageSize; leidos += maxRegistersPerRequest) {
			int cantidad = Math.min(maxRegistersPerRequest, imageSize - leidos);
			if (!execute(transaction, new ReadMultipleRegistersRequest(baseAddress + leidos, cantidad)))
				return false;
			ReadMultipleRegistersResponse respuesta = (ReadMultipleRegistersResponse) transaction.getResponse();
			for (int i = 0; i < cantidad; i++)
				nueva[leidos + i] = respuesta.getRegisterValue(i);
		}
		int[] anterior = image;
		int versionAnterior = version;
		image = nueva;
		version++;
		newImage(anterior, versionAnterior, nueva, version);
		return true;
	}

	/**
	 * Writes one holding register; address counts from the base address.
	 */
	public boolean write(ModbusTransaction transaction, int address, int value) {
		return execute(transaction, new WriteSingleRegisterRequest(baseAddress + address, new SimpleRegister(value)));
	}

	private boolean execute(ModbusTransaction transaction, ModbusRequest request) {
		request.setUnitID(unitId);
		transaction.setRequest(request);
		// jamod counts the first try among its retries
		transaction.setRetries(retries + 1);
		try {
			transaction.execute();
			return true;
		} catch (ModbusSlaveException e) {
			logger.debug("{}: el dispositivo {} respondio error {}", getName(), unitId, e.getMessage());
			setStatus(1);
		} catch (ModbusException e) {
			logger.debug("{}: el dispositivo {} no responde: {}", getName(), unitId, e.getMessage());
			setStatus(0);
		}
		return false;
	}
}

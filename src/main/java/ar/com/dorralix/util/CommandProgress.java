/*
 * Runs a list of numbered commands on a background task and waits for each in turn. After each
 * command finishes, it republishes the growing list of completed entries and the progress count.
 */
package ar.com.dorralix.util;

import ar.com.dorralix.resourcepoller.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import net.wimpi.modbus.io.ModbusTransaction;

public class CommandProgress extends Task<ObservableList<Map.Entry<Integer,Command<ModbusTransaction>>>> {

	private List<Map.Entry<Integer,Command<ModbusTransaction>>> commands;
	
	public CommandProgress(List<Map.Entry<Integer,Command<ModbusTransaction>>> commands) {
		this.commands = commands;
	}

	@Override
	protected ObservableList<Map.Entry<Integer,Command<ModbusTransaction>>> call() throws Exception {
		List<Map.Entry<Integer,Command<ModbusTransaction>>> ret = new ArrayList<>();
		
		// Progress starts at 0 of n, and an empty list is published first so observers have a
		// value before any command finishes.
		updateMessage("Inicaindo...");
		updateProgress(0, commands.size());
		updateValue(FXCollections.observableArrayList(ret));
		
		int done = 0;
		boolean allCanceled = false;
		for (Map.Entry<Integer,Command<ModbusTransaction>> entry : commands) {
			Integer key = entry.getKey();
			Command<ModbusTransaction> cmd = entry.getValue();
			
			// On cancellation, every command is cancelled once. The loop still waits on and
			// records each one, so the result keeps the full input order.
			if (isCancelled()) {
				if (! allCanceled) {
					commands.forEach(e -> e.getValue().cancel());
					allCanceled = true;
				}
			}
			
			updateMessage("Ejecutando tablero "+key);
			cmd.waitFinish();
			done++;
			ret.add(entry);
			// A fresh list is published on each step so observers see each new completed entry.
			updateValue(FXCollections.observableArrayList(ret));
			updateProgress(done, commands.size());
		}

		updateMessage("Finalizado");
		return FXCollections.observableArrayList(ret);
	}
}

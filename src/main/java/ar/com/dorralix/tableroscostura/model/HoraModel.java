/*
 * Reads a clock time from a device memory array at a fixed index, decodes it from BCD, and exposes
 * the time, an error flag and a display string as JavaFX properties.
 */
package ar.com.dorralix.tableroscostura.model;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class HoraModel {
	private int rTimeIndex;
	public final ObjectProperty<LocalTime> hora = new SimpleObjectProperty<>();
	public final BooleanProperty error = new SimpleBooleanProperty(false);
	public final StringExpression horaString;

	public HoraModel(int rtime) {
		rTimeIndex = rtime;
		// Shows NN whenever hora is null, which is the case before the first successful read and
		// after a failed decode.
		horaString = Bindings.createStringBinding(() -> (hora.get() == null) ? "NN" : hora.get().toString(), hora);
	}

	public void actualizar(int[] memory) {
		int rtime = memory[rTimeIndex];
		try {
			// Out-of-range results throw DateTimeException. A nibble above 9 is not rejected on
			// its own, so 0x1A00 gives 1*10 + 10 = 20:00.
			LocalTime newTime = fromBCD(rtime);
			newTime.format(DateTimeFormatter.ofPattern("HH:mm"));
			setTime(false, newTime);
		} catch (DateTimeException e) {
			setTime(true, null);
		}

	}

	private void setTime(boolean error, LocalTime time) {
		this.error.set(error);
		this.hora.set(time);
	}

	// Decodifica una hora HHMM almacenada en BCD (un nibble por digito)
	public static LocalTime fromBCD(int rtime) {
		// For 0x1234: hours are 1*10 + 2 = 12 and minutes are 3*10 + 4 = 34.
		int hHora = (rtime & 0xF000) >> 12;
		int lHora = (rtime & 0x0F00) >> 8;
		int hMin = (rtime & 0x00F0) >> 4;
		int lMin = (rtime & 0x000F);
		return LocalTime.of(hHora * 10 + lHora, hMin * 10 + lMin);
	}

}

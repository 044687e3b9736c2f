/*
 * Mirrors one register image of a sewing production board into JavaFX observable properties so
 * that views can bind to them. The only method, actualizar, reads each value from an int array at
 * an index named by a TableroModel constant and stores it in the matching property. Counts are
 * copied as they are, times are scaled down by ten, and one register is split into four enable
 * flags.
 */
package ar.com.dorralix.tableroscostura.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class ProduccionModel {
	public final IntegerProperty ritmoObjetivo = new SimpleIntegerProperty();
	public final IntegerProperty objetivoHorario = new SimpleIntegerProperty();
	public final IntegerProperty produccionHora = new SimpleIntegerProperty();
	public final IntegerProperty producividadHora = new SimpleIntegerProperty();
	public final IntegerProperty produccionHoraAnterior = new SimpleIntegerProperty();

	/**
	 * Times are held in float because the raw registers carry tenths, which actualizar divides by
	 * 10.
	 */
	public final FloatProperty tiempoP1Actual = new SimpleFloatProperty();
	public final FloatProperty tiempoP1Anterior = new SimpleFloatProperty();
	public final FloatProperty tiempoP2Actual = new SimpleFloatProperty();
	public final FloatProperty tiempoP2Anterior = new SimpleFloatProperty();
	public final FloatProperty tiempoP3Actual = new SimpleFloatProperty();
	public final FloatProperty tiempoP3Anterior = new SimpleFloatProperty();
	public final FloatProperty tiempoP4Actual = new SimpleFloatProperty();
	public final FloatProperty tiempoP4Anterior = new SimpleFloatProperty();

	public final IntegerProperty objetivosAcumulados = new SimpleIntegerProperty();
	public final IntegerProperty produccionTurno = new SimpleIntegerProperty();
	public final IntegerProperty productividadAcumulado = new SimpleIntegerProperty();

	/**
	 * Flags for pushbuttons 1 to 4, decoded from the low four bits of the rPuls_Hab register.
	 */
	public final BooleanProperty pulsador1Hab = new SimpleBooleanProperty();
	public final BooleanProperty pulsador2Hab = new SimpleBooleanProperty();
	public final BooleanProperty pulsador3Hab = new SimpleBooleanProperty();
	public final BooleanProperty pulsador4Hab = new SimpleBooleanProperty();

	/**
	 * Raw, undecoded value of the same register that feeds the four flags above.
	 */
	public final IntegerProperty registroPulsadores = new SimpleIntegerProperty();

	/**
	 * The array must reach every TableroModel index used here, or an
	 * ArrayIndexOutOfBoundsException stops the update part way. The properties are set one after
	 * another, so listeners may see a partly updated model.
	 */
	public void actualizar(int[] newimage) {
		registroPulsadores.set(newimage[TableroModel.rPuls_Hab]);
		ritmoObjetivo.set(newimage[TableroModel.rObjetivoHs]);
		objetivoHorario.set(newimage[TableroModel.rTempObjHs]);
		produccionHora.set(newimage[TableroModel.rProduccionHs]);
		producividadHora.set(newimage[TableroModel.rProductividadHs]);
		produccionHoraAnterior.set(newimage[TableroModel.rProduccionHsAnt]);
		// A raw value of 123 becomes 12.3f.
		tiempoP1Actual.set(newimage[TableroModel.rAuxTiempo1] / 10f);
		tiempoP1Anterior.set(newimage[TableroModel.rT_Prend1] / 10f);
		tiempoP2Actual.set(newimage[TableroModel.rAuxTiempo2] / 10f);
		tiempoP2Anterior.set(newimage[TableroModel.rT_Prend2] / 10f);
		tiempoP3Actual.set(newimage[TableroModel.rAuxTiempo3] / 10f);
		tiempoP3Anterior.set(newimage[TableroModel.rT_Prend3] / 10f);
		tiempoP4Actual.set(newimage[TableroModel.rAuxTiempo4] / 10f);
		tiempoP4Anterior.set(newimage[TableroModel.rT_Prend4] / 10f);
		objetivosAcumulados.set(newimage[TableroModel.rObjetivoAcuTurno]);
		produccionTurno.set(newimage[TableroModel.rProduccionTurno]);
		productividadAcumulado.set(newimage[TableroModel.rProductividadAcu]);
		// Each flag tests one bit. For example, a raw value of 5 (binary 0101) enables buttons 1
		// and 3 and disables 2 and 4.
		pulsador1Hab.set((newimage[TableroModel.rPuls_Hab] & 1) != 0);
		pulsador2Hab.set((newimage[TableroModel.rPuls_Hab] & 2) != 0);
		pulsador3Hab.set((newimage[TableroModel.rPuls_Hab] & 4) != 0);
		pulsador4Hab.set((newimage[TableroModel.rPuls_Hab] & 8) != 0);
	}

}

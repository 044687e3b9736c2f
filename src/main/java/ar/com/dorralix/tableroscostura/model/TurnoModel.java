/*
 * Groups the four clock registers of one shift with its production tracker for a TableroModel.
 * Image pre-processing and the sheet folder, automatic save and stop settings are all passed on to
 * ProduccionTurnoModel, while actualizar only refreshes the four HoraModel values from a new
 * image.
 */
package ar.com.dorralix.tableroscostura.model;

import java.io.File;
import java.util.List;

import javafx.beans.value.ObservableBooleanValue;

public class TurnoModel {
    public final HoraModel inicioTurno;
    public final HoraModel inicioRecreo;
    public final HoraModel finRecreo;
    public final HoraModel finTurno;
    private TableroModel tableroModel;
    public final ProduccionTurnoModel produccion;

    /**
     * The four register indices come from the TableroModel map, so shift 1 uses 14, 24, 25 and 15
     * for start, break start, break end and end.
     */
    public TurnoModel(TableroModel tableroModel,
                      int nroT, int rIniT, int rIniRecT, int rFinRecT, int rFinT) {
        this.tableroModel = tableroModel;
        this.produccion = new ProduccionTurnoModel(tableroModel, nroT, rIniT, rIniRecT, rFinRecT, rFinT);
        this.inicioTurno = new HoraModel(rIniT);
        this.inicioRecreo = new HoraModel(rIniRecT);
        this.finRecreo = new HoraModel(rFinRecT);
        this.finTurno = new HoraModel(rFinT);
    }

    public void actualizar(int[] newimage) {
        inicioTurno.actualizar(newimage);
        inicioRecreo.actualizar(newimage);
        finRecreo.actualizar(newimage);
        finTurno.actualizar(newimage);

    }

    public void newImage(int[] oldimage, int oldversion, int[] newimage, int newversion) {
        produccion.newImage(oldimage, oldversion, newimage, newversion);
    }

    public List<ProduccionTurnoModel.ProduccionRecord> getRegistro() {
        return produccion.getRegistro();
    }

    public void setSheetFolder(File directorioPlanillas) {
        produccion.setSheetFolder(directorioPlanillas);
    }

    public void setAutomaticSave(ObservableBooleanValue automaticSave) {
        produccion.setAutomaticSave(automaticSave);
    }

    public void stop() {
        produccion.stop();
    }
}

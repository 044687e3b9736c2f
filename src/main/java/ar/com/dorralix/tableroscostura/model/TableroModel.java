/*
 * Models one Modbus panel as JavaFX properties fed from a polled image of its holding registers.
 * The register map is a fixed sequence of indices, and an inner ModbusHRPoller subclass reads that
 * image. On each new image it first lets every TurnoModel pre-process the old and new data, then
 * through App.runLater updates the production, clock, shift and display properties and sets its
 * status. Status codes 0, 1 and 2 map to INACCESIBLE, ERROR and ACCESIBLE, and fullEstado masks
 * them as DESHABILITADO while the panel is disabled. Writes go to the DeviceAccessService as
 * actions that end with a poll.
 */
package ar.com.dorralix.tableroscostura.model;

import ar.com.dorralix.resourcepoller.Action;
import ar.com.dorralix.resourcepoller.Command;
import ar.com.dorralix.resourcepoller.MultipleAction;
import ar.com.dorralix.resourcepoller.modbus.ModbusHRPoller;
import ar.com.dorralix.resourcepoller.modbus.ModbusPollHRAction;
import ar.com.dorralix.resourcepoller.modbus.ModbusWriteHRAction;
import ar.com.dorralix.tableroscostura.App;
import ar.com.dorralix.tableroscostura.persist.Tablero;
import ar.com.dorralix.tableroscostura.service.DeviceAccessService;

import java.io.File;
import java.time.LocalTime;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;

import net.wimpi.modbus.io.ModbusTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableroModel {

    /**
     * Screen shown on the panel; each constant carries the code read from rPantalla, so TURNO is
     * 1, TURNO_ANTERIOR 2 and HORA 0.
     */
    public enum DatosTablero {
        TURNO(1),
        TURNO_ANTERIOR(2),
        HORA(0);
        private int value;

        DatosTablero(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String labelString() {
            switch (this) {
                case TURNO:
                    return "Turno Actual";
                case TURNO_ANTERIOR:
                    return "Turno Anterior";
                case HORA:
                    return "Hora Actual";
            }
            // Not reached for any constant, since the switch covers all three; the return only
            // satisfies the compiler.
            return "";
        }

        public static DatosTablero fromId(int id) {
            for (DatosTablero type : DatosTablero.values()) {
                if (type.getValue() == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Panel access state; DESHABILITADO is never stored in estado by this class and only comes out
     * of fullEstado.
     */
    public enum Estado {
        DESHABILITADO(0),
        INACCESIBLE(1),
        ERROR(2),
        ACCESIBLE(3);
        private int value;

        Estado(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(TableroModel.class);

    private ExecutorService executor;
    private DeviceAccessService poller;
    private ModbusHRPoller tableroAccess;     // Resource accessed by the poller for this device

    private GrupoTablerosModel parent;

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Set from newversion as the first step of every image update, so it advances even when a
     * later step in that update throws.
     */
    private IntegerProperty memVersion = new SimpleIntegerProperty(0);
    public final IntegerProperty numero = new SimpleIntegerProperty();
    public final StringProperty nombreDispositivo = new SimpleStringProperty();
    public final BooleanProperty habilitado = new SimpleBooleanProperty(false);
    public final ObjectProperty<Estado> estado = new SimpleObjectProperty<>();
    public final ObjectBinding<Estado> fullEstado;
    public final ObjectProperty<DatosTablero> valoresTablero = new SimpleObjectProperty<>();
    /**
     * Instance initializers such as this one and turnos run after the static block has numbered
     * the registers, so rTime and the shift indices already hold their final values here.
     */
    public final HoraModel relojTablero = new HoraModel(rTime);
    public final ProduccionModel produccion = new ProduccionModel();
    public final IntegerProperty turnoActual = new SimpleIntegerProperty();
    /**
     * Four shifts, each bound to its own start, break-start, break-end and end registers; the
     * constructor's calls to setAutomaticSave and setSheetFolder rely on this array being filled
     * before the constructor body runs.
     */
    public final TurnoModel[] turnos = {
            new TurnoModel(this, 1, rIniT1, rIniRecT1, rFinRecT1, rFinT1),
            new TurnoModel(this, 2, rIniT2, rIniRecT2, rFinRecT2, rFinT2),
            new TurnoModel(this, 3, rIniT3, rIniRecT3, rFinRecT3, rFinT3),
            new TurnoModel(this, 4, rIniT4, rIniRecT4, rFinRecT4, rFinT4)};


    /**
     * Read only when a model is built and handed to its poller, so changing it affects only panels
     * created afterwards.
     */
    public static int RETRIES = 0;


    //// Posicion de los registros en la memoria del tablero

    // Ultimo comando recibido por el tablero
    public static final int rCmd;                       /* 0 */
    public static final int rSetTime;                   /* 1 */
    public static final int rTime;                      /* 2 */
    public static final int rProduccionHs;              /* 3 */
    public static final int rProduccionHsAnt;           /* 4 */
    public static final int rProductividadHs;           /* 5 */
    public static final int rObjetivoHs;                /* 6 */
    public static final int rProductividadAcu;          /* 7 */
    public static final int rProduccionTurno;           /* 8 */
    public static final int rProduccionTurnoAnt;        /* 9 */
    public static final int rTempObjHs;                 /* 10 */
    public static final int rTiempoPrendaAnterior;      /* 11 */
    public static final int rDatoListo;                 /* 12 */
    public static final int rObjAcuTurnoAnt;            /* 13 */
    public static final int rIniT1;                     /* 14 */
    public static final int rFinT1;                     /* 15 */
    public static final int rIniT2;                     /* 16 */
    public static final int rFinT2;                     /* 17 */
    public static final int rIniT3;                     /* 18 */
    public static final int rFinT3;                     /* 19 */
    public static final int rIniT4;                     /* 20 */
    public static final int rFinT4;                     /* 21 */
    public static final int rTurnoAct;                  /* 22 */
    public static final int rPantalla;                  /* 23 */
    public static final int rIniRecT1;                  /* 24 */
    public static final int rFinRecT1;                  /* 25 */
    public static final int rIniRecT2;                  /* 26 */
    public static final int rFinRecT2;                  /* 27 */
    public static final int rIniRecT3;                  /* 28 */
    public static final int rFinRecT3;                  /* 29 */
    public static final int rIniRecT4;                  /* 30 */
    public static final int rFinRecT4;                  /* 31 */
    public static final int rObjetivoAcuTurno;          /* 32 */
    public static final int rTempObjetivoHsAnt;         /* 33 */
    public static final int rT_Prend1;                  /* 34 */
    public static final int rT_Prend2;                  /* 35 */
    public static final int rT_Prend3;                  /* 36 */
    public static final int rT_Prend4;                  /* 37 */
    public static final int rAuxTiempo1;                /* 38 */
    public static final int rAuxTiempo2;                /* 39 */
    public static final int rAuxTiempo3;                /* 40 */
    public static final int rAuxTiempo4;                /* 41 */
    public static final int rPuls_Hab;                  /* 42 */


    // Posicion del primer registro de estado
    public static final int BASE_ADDRESS = 0;
    /**
     * Counter used only by the static block; it ends at 43, one past the last register index.
     */
    private static int nroReg = 0;

    // Tamaño de la imagen en el tablero
    public static final int IMAGE_SIZE;

    // Maximo de registros a recibir por llamada
    public static final int MAX_REGISTERS_PER_REQUEST = 20;

    static {
        // Each constant takes the next index in declaration order, rCmd 0 up to rPuls_Hab 42;
        // inserting a line here shifts every later address and the image size.
        rCmd = nroReg++;
        rSetTime = nroReg++;
        rTime = nroReg++;
        rProduccionHs = nroReg++;
        rProduccionHsAnt = nroReg++;
        rProductividadHs = nroReg++;
        rObjetivoHs = nroReg++;
        rProductividadAcu = nroReg++;
        rProduccionTurno = nroReg++;
        rProduccionTurnoAnt = nroReg++;
        rTempObjHs = nroReg++;
        rTiempoPrendaAnterior = nroReg++;
        rDatoListo = nroReg++;
        rObjAcuTurnoAnt = nroReg++;
        rIniT1 = nroReg++;
        rFinT1 = nroReg++;
        rIniT2 = nroReg++;
        rFinT2 = nroReg++;
        rIniT3 = nroReg++;
        rFinT3 = nroReg++;
        rIniT4 = nroReg++;
        rFinT4 = nroReg++;
        rTurnoAct = nroReg++;
        rPantalla = nroReg++;
        rIniRecT1 = nroReg++;
        rFinRecT1 = nroReg++;
        rIniRecT2 = nroReg++;
        rFinRecT2 = nroReg++;
        rIniRecT3 = nroReg++;
        rFinRecT3 = nroReg++;
        rIniRecT4 = nroReg++;
        rFinRecT4 = nroReg++;
        rObjetivoAcuTurno = nroReg++;
        rTempObjetivoHsAnt = nroReg++;
        rT_Prend1 = nroReg++;
        rT_Prend2 = nroReg++;
        rT_Prend3 = nroReg++;
        rT_Prend4 = nroReg++;
        rAuxTiempo1 = nroReg++;
        rAuxTiempo2 = nroReg++;
        rAuxTiempo3 = nroReg++;
        rAuxTiempo4 = nroReg++;
        rPuls_Hab = nroReg++;

        // 43 with the current list, above the 20-register request limit that is passed to the
        // poller alongside it.
        IMAGE_SIZE = nroReg;
    }

    public TableroModel(String nombre, int numero,
                        GrupoTablerosModel parent,
                        DeviceAccessService poller,
                        ExecutorService executor,
                        File directorioPlanillas,
                        ObservableBooleanValue automaticSave) {
        // turnos already exists at this point, so the shift settings can be pushed before any
        // other field is set.
        setAutomaticSave(automaticSave);
        setSheetFolder(directorioPlanillas);
        this.parent = parent;
        this.poller = poller;
        estado.set(Estado.INACCESIBLE);
        this.numero.set(numero);
        nombreDispositivo.set(nombre);
        this.executor = executor;
        // The inner poller reads numero and executor in its constructor, so it must be built after
        // both are assigned above; moving this line earlier would pass 0 and null.
        tableroAccess = new ModbusTableroPoller(RETRIES);
        tableroAccess.setStatus(0);
        // While habilitado is false the binding yields DESHABILITADO whatever estado holds; while
        // true it tracks estado.
        fullEstado = Bindings.when(habilitado).then(estado).otherwise(Estado.DESHABILITADO);
    }

    private void setEstado(Estado estado) {
        this.estado.set(estado);
    }

    /**
     * Enabling resets the poller status to 0 before registering it with the service, so a panel
     * re-enabled after errors restarts from status 0.
     */
    public void setHabilitado(boolean value) {
        habilitado.set(value);
        if (value) {
            tableroAccess.setStatus(0);
            poller.addDevice(tableroAccess);
        } else {
            poller.removeDevice(tableroAccess);
        }
    }

    /**
     * Queues one poll action on this panel, with no write.
     */
    public void refrescar() {
        poller.executeAction(tableroAccess, new ModbusPollHRAction());
    }

    public GrupoTablerosModel getParent() {
        return parent;
    }

    /**
     * Handles the panel-side half of polling: it names the device by nombreDispositivo and turns
     * raw images and status codes into model updates.
     */
    private class ModbusTableroPoller extends ModbusHRPoller {
        public ModbusTableroPoller(int retries) {
            super(numero.get(), BASE_ADDRESS, IMAGE_SIZE, MAX_REGISTERS_PER_REQUEST, retries, executor);
        }

        @Override
        public String getName() {
            return nombreDispositivo.get();
        }

        /**
         * Shift pre-processing runs on the poller's calling thread with both images, and the
         * property updates then go through App.runLater. Any RuntimeException there sets status 1
         * and is logged with the panel number; otherwise status 2 is set.
         */
        @Override
        protected synchronized void newImage(int[] oldimage, int oldversion, int[] newimage, int newversion) {
            // Pre process
            for (int i = 0; i < turnos.length; i++)
                turnos[i].newImage(oldimage, oldversion, newimage, newversion);

            // If all goes ok, process into model
            App.runLater(() -> {
                try {
                    memVersion.set(newversion);
                    produccion.actualizar(newimage);
                    turnoActual.set(newimage[rTurnoAct]);
                    // rPantalla holds the screen code; a value outside 0 to 2 makes fromId return
                    // null, which is stored as is.
                    valoresTablero.set(DatosTablero.fromId(newimage[rPantalla]));
                    relojTablero.actualizar(newimage);
                    for (int i = 0; i < turnos.length; i++)
                        turnos[i].actualizar(newimage);
                    setStatus(2);
                } catch (RuntimeException e) {
                    setStatus(1);
                    logger.error("Error en el dispositivo nro {}. Clase Exception: {}. Falla {}", numero.get(), e.getClass().getName(), e.getMessage());
                }
            }).run();
        }

        /**
         * Maps the poller's status code to an Estado; any code other than 0, 1 or 2 returns early
         * and leaves estado unchanged.
         */
        @Override
        protected synchronized void changeStatus() {
            // set status to model
            Estado estado;
            switch (getStatus()) {
                case 0 -> estado = Estado.INACCESIBLE;
                case 1 -> estado = Estado.ERROR;
                case 2 -> estado = Estado.ACCESIBLE;
                default -> { return; }
            }
            // set status to model object
            App.runLater((Consumer<Estado>) nuevoEstado -> TableroModel.this.setEstado(nuevoEstado)).accept(estado);
        }
    }

    /**
     * Writes one register and then polls, both in one MultipleAction, so the returned Command
     * covers the write and the read that follows it.
     */
    public Command<ModbusTransaction> writeRegister(int address, int value) {
        return poller.executeAction(
                tableroAccess,
                new MultipleAction(
                    new ModbusWriteHRAction(address, value),
                    new ModbusPollHRAction()));
    }

    /**
     * Packs hour and minute as four BCD digits: 14:35 gives 1*4096 + 4*256 + 3*16 + 5 = 5173,
     * which is 0x1435. The value goes to rSetTime before rCmd is set to 1, and a final poll reads
     * the image back.
     */
    public Command<ModbusTransaction> setTime(LocalTime now) {
        int bcdHour = now.getHour();
        int bcdMin = now.getMinute();
        int setTime = bcdHour / 10 * 4096 + bcdHour % 10 * 256 + bcdMin / 10 * 16 + bcdMin % 10;
        return poller.executeAction(
                tableroAccess,
                new MultipleAction(
                    new ModbusWriteHRAction(rSetTime, setTime),
                    new ModbusWriteHRAction(rCmd, 1),
                    new ModbusPollHRAction()));
    }

    /**
     * Same BCD packing as setTime, but written straight to the given register, such as a shift
     * start or end address, with no command word.
     */
    public Command<ModbusTransaction> setTimeTurno(Integer address, LocalTime hora) {
        int bcdHour = hora.getHour();
        int bcdMin = hora.getMinute();
        int setTime = bcdHour / 10 * 4096 + bcdHour % 10 * 256 + bcdMin / 10 * 16 + bcdMin % 10;
        return poller.executeAction(
                tableroAccess,
                new MultipleAction(
                        new ModbusWriteHRAction(address, setTime),
                        new ModbusPollHRAction()));
    }

    /**
     * Only the enabled flag, name and number are copied; state, shifts and production are not part
     * of the persisted record.
     */
    public Tablero getPersist() {
        Tablero ret = new Tablero();
        ret.habilitado = habilitado.getValue();
        ret.nombre = nombreDispositivo.getValue();
        ret.numero = numero.getValue();
        return ret;
    }

    public void setSheetFolder(File directorioPlanillas) {
        for (int i = 0; i < turnos.length; i++)
            turnos[i].setSheetFolder(directorioPlanillas);
    }

    public void setAutomaticSave(ObservableBooleanValue automaticSave) {
        for (int i = 0; i < turnos.length; i++)
            turnos[i].setAutomaticSave(automaticSave);
    }

    /**
     * Stops the production tracking of every shift; the poller registration is left as it is and
     * is handled by setHabilitado.
     */
    public void stopTurn() {
        for (int i = 0; i < turnos.length; i++)
            turnos[i].stop();
    }
}

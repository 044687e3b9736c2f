/*
 * Keeps an observable view of the serial ports and of the connection for the UI. After injection,
 * init starts a loop on the shared executor that every 1.5 seconds calls buscarPuertos through
 * App.runLater, and portNames is replaced only when the set of port names found by
 * DeviceAccessService changes. Connection changes reported by the service are mirrored into
 * connected and portName. Any change to the list disconnects when the connected port is no longer
 * listed.
 */
package ar.com.dorralix.tableroscostura.model;

import ar.com.dorralix.tableroscostura.App;
import ar.com.dorralix.tableroscostura.service.DeviceAccessService;
import ar.com.dorralix.tableroscostura.service.SerialConnectionState;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SerialPortModel {
    private BooleanProperty connected = new SimpleBooleanProperty(false);
    private StringProperty portName;
    private ObservableList<String> portNames = FXCollections.observableArrayList();

    @Autowired
    private ExecutorService executor;
    @Autowired
    private DeviceAccessService serial;

    public SerialPortModel() {
        portName = new SimpleStringProperty();
    }

    /**
     * Runs after Spring injects executor and serial; both are still null in the constructor, so
     * this wiring cannot move there.
     */
    @PostConstruct
    public void init() {
        executor.execute(this::actualizaPuertos);

        serial.getConnectionProperty().addListener(App.runLater((ChangeListener<SerialConnectionState>) this::connectionEvent));
        portNames.addListener(this::portsListChange);
    }

    private void portsListChange(ListChangeListener.Change<? extends String> cambio) {
        if (connected.get() && !portNames.contains(portName.get()))
            disconnect();
    }

    private void connectionEvent(ObservableValue<? extends SerialConnectionState> obs, SerialConnectionState old, SerialConnectionState neu) {
        portName.set(neu.port);
        connected.set(neu.connected);
    }

    /**
     * Blocks its thread until interrupted, so it has to run on the executor rather than on the
     * caller's thread; the first scan happens 1.5 seconds after start, not at once.
     */
    public void actualizaPuertos() {
        try {
            while (!Thread.interrupted()) {
                Thread.sleep(1500);
                App.runLater(this::buscarPuertos).run();
            }
        } catch (InterruptedException ex) {
        }
    }

    synchronized public void buscarPuertos() {
        boolean actualizar = false;
        List<String> nuevosPuertos = serial.buscarPuertos();
        // Membership is compared both ways, so order and duplicates are ignored: with [COM1, COM3]
        // shown and [COM3, COM1] found, nothing is set and no change event reaches
        // portsListChange.
        if (!portNames.containsAll(nuevosPuertos) ||
                !nuevosPuertos.containsAll(portNames))
            actualizar = true;

        if (actualizar) {
            portNames.setAll(nuevosPuertos);
        }
    }

    public void connect(String portName) throws Exception {
        serial.connect(portName);
    }

    public void disconnect() {
        serial.disconnect();
    }

    public ReadOnlyBooleanProperty getConnected() {
        return connected;
    }

    public ObservableList<String> getPortNames() {
        return portNames;
    }

    public ReadOnlyStringProperty getPortName() {
        return portName;
    }
}

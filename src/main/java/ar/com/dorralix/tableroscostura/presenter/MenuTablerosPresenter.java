/*
 * Builds and drives the menu bar for the serial port, shift spreadsheets and configuration file,
 * delegating the work to SerialPortModel and ControlTablerosModel. Port names flow from the
 * model's observable list into the connect submenu, and each generated item connects its own port.
 * Every failure is logged and shown as a modal alert rather than thrown to the caller. The
 * configuration file holds, in this order, the automatic-save flag, the spreadsheet folder as a
 * UTF string and the serialized Grupo tree; guardarConfig writes that sequence and cargarConfig
 * reads it back through an ObjectInputStream that resolves only allowed classes.
 */
package ar.com.dorralix.tableroscostura.presenter;

import ar.com.dorralix.tableroscostura.model.ControlTablerosModel;
import ar.com.dorralix.tableroscostura.model.SerialPortModel;
import ar.com.dorralix.tableroscostura.persist.Grupo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope
public class MenuTablerosPresenter {

	private static final Logger logger = LoggerFactory.getLogger(MenuTablerosPresenter.class);
	@Autowired
	private ControlTablerosModel control;

	@Autowired
	private ResourceBundle strings;

	@FXML
	private Menu conectarMenu;

	@FXML
	private MenuItem conectarOtroMenuItem;
	
	@FXML
	private MenuItem desconectarMenuItem;

	@Autowired
	private SerialPortModel portModel;
	
	@Autowired
	private ApplicationPresenter applicationControl;


	private ToggleGroup baudToggle = new ToggleGroup();

	/**
	 * Initializes the controller class. This method is automatically called
	 * after the fxml file has been loaded.
	 */
	@FXML
	public void initialize() {
		// The listener is registered before the first buscarPuertos call, so the port list that
		// call produces reaches the menu through actualizePorts.
		portModel.getPortNames().addListener(this::actualizePorts);
		
		// Bindeo del menu a la propiedad conectado
		desconectarMenuItem.disableProperty().bind(portModel.getConnected().not());
		// el menu conectar queda deshabilitado mientras haya un puerto conectado
		conectarMenu.disableProperty().bind(portModel.getConnected());
		buscarPuertos();
	}


	/**
	 * actualiza el menu de los puertos disponibles.
	 * @param e 
	 */
	private void actualizePorts(ListChangeListener.Change<? extends String> e) {
		// The submenu is rebuilt from the whole current list on every change instead of applying
		// the change delta, so duplicates or stale ports cannot pile up.
		conectarMenu.getItems().clear();
		e.getList().forEach(portName -> {
			MenuItem item = new MenuItem(portName);
			// Each item's handler captures its own portName, so choosing an entry connects exactly
			// the port it shows.
			item.setOnAction(event -> conectarPuerto(portName) );
			conectarMenu.getItems().add(item);
		});
		// clear() also removed the manual-entry item, so it is added back after the port items and
		// stays at the bottom.
		conectarMenu.getItems().add(conectarOtroMenuItem);
	}

	private void conectarPuerto(String portName) {
		try {
			portModel.connect(portName);
		} catch(Exception e) {
			logger.error("Fail to conect to port",e);
			Alert cantConnect = new Alert(Alert.AlertType.ERROR);
			cantConnect.setTitle("Error");
			cantConnect.setHeaderText("No se puede conectar al puerto " + portName);
			cantConnect.showAndWait();
		}
	}

	/**
	 * Actualiza el subMenu seleccionar puerto con los puertos disponibles.
	 */
	@FXML
	private void buscarPuertos() {
		portModel.buscarPuertos();
	}
	
	
	@FXML
	private void conectarOtro() {
		TextInputDialog dialog = new TextInputDialog();
				
		dialog.setTitle("Conectar al Puerto Serie");
		dialog.setContentText("Ingrese el puerto serial al que desea conectarse");

		Optional<String> result = dialog.showAndWait();
		// Cancelling the dialog yields an empty Optional, and then no connection is attempted.
		if (result.isPresent()) {
			conectarPuerto(result.get());
		}
	}
	

	private void setBaudRate(int baudRate) {
		baudToggle.selectToggle( 
				baudToggle.getToggles().filtered( e -> e.getUserData().equals(baudRate) ).get(0)
				);
	}
	
	
	/**
	 * i is used unchanged in the dialog title, the confirmation text and the call to
	 * control.guardarProduccionTurno; the four handlers below pass 1 to 4.
	 */
	private void guardarTurno(int i) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Guardar produccion turno " + i );
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("Planilla Calculo Excel (*.xls)", "*.xls") );
		fileChooser.setInitialDirectory(new File(control.getSheetFolder()));
		
		// showSaveDialog returns null when the user cancels, which skips the save and both alerts.
		File file = fileChooser.showSaveDialog(conectarMenu.getParentPopup());
		if(file != null) {
			try {
				control.guardarProduccionTurno(file.getAbsolutePath(), i);
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("Datos Gurdados");
				alert.setHeaderText("Se han guardados los datos de produccion del turno " + i);
				alert.showAndWait();				
			} catch(Exception e) {
				logger.error("Fail to save spreadsheet (Turno)",e);
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Error");
				alert.setHeaderText("Hubo un error al guardar el archivo"); 
				alert.setContentText(e.getMessage());
				alert.showAndWait();
			}
		}
	}
	
	
	@FXML
	private void guardarTurnoUno() {
		guardarTurno(1);
	}

	@FXML
	private void guardarTurnoDos() {
		guardarTurno(2);
	}

	@FXML
	private void guardarTurnoTres() {
		guardarTurno(3);
	}

	@FXML
	private void guardarTurnoCuatro() {
		guardarTurno(4);
	}

	@FXML
	private void desconectar() {
		portModel.disconnect();
	}

	@FXML
	private void seleccionarDirectorio() {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle("Directorio planillas");
		File directorioActual = new File(control.getSheetFolder());
		// If the stored folder no longer exists, the chooser opens in the working directory
		// instead.
		directoryChooser.setInitialDirectory(directorioActual.exists()?directorioActual:new File("."));

		File directorio = directoryChooser.showDialog(conectarMenu.getParentPopup());
		if(directorio!=null) {
			// The absolute path becomes the starting folder for later shift saves and is what
			// guardarConfig writes to the file.
			control.setSheetFolder(directorio.getAbsolutePath());
			Alert sheetFolderInfo = new Alert(Alert.AlertType.INFORMATION);
			sheetFolderInfo.setTitle("Directorio Planillas");
			sheetFolderInfo.setHeaderText("Directorio donde se guardan las planillas");
			sheetFolderInfo.setContentText(directorio.getAbsolutePath());
			sheetFolderInfo.showAndWait();				
		}
	}

	@FXML
	private void cargarConfiguracion() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Cargar Configuracion del Archivo");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("Tableros (*.cf)", "*.cf") );
		File file = fileChooser.showOpenDialog(conectarMenu.getParentPopup());
		if(file != null) {
			try {
				cargarConfig(file.getAbsolutePath());
			} catch(Exception e) {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Error");
				alert.setHeaderText("Hubo un error al cargar el archivo");
				alert.setContentText(e.getMessage());
				alert.showAndWait();
			}
		}
	}
	
	@FXML
	private void guardarConfiguracion() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Guardar Configuracion en Archivo");
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("Tableros (*.cf)", "*.cf") );
		File file = fileChooser.showSaveDialog(conectarMenu.getParentPopup());
		if(file != null) {
			try {
				guardarConfig(file.getAbsolutePath());
			} catch(Exception e) {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Error");
				alert.setHeaderText("Hubo un error al guardar el archivo");
				alert.setContentText(e.getMessage());
				alert.showAndWait();
			}
		}
	}
	
	@FXML
	private void salir() {
		applicationControl.close();
	}
	
	
	/**
	 * Carga la configuracion (guardado automatico, directorio de planillas y grupos) desde el archivo.
	 * @param configFile
	 */
	public void cargarConfig(String configFile) {
		// Reads must follow the order guardarConfig writes: boolean, UTF string, then the group
		// tree. The file is closed also when it is not a serialized stream.
		try(FileInputStream archivo = new FileInputStream(configFile); ObjectInputStream ois = abrirConfig(archivo)) {
			boolean automaticSave = ois.readBoolean();
			String directorioPlanillas = ois.readUTF();
			control.automaticSave.set(automaticSave);
			// An existing folder is applied right away. A missing one leaves the current folder in
			// place, and the user is told which folder is used only after the groups load.
			boolean exist = new File(directorioPlanillas).exists();
			if(exist)
				control.setSheetFolder(directorioPlanillas);
			// If the stream ends or holds an object that is not a Grupo, the exception reaches the
			// catch below. The automatic-save flag and any folder already applied stay set.
			Object grupos = ois.readObject();
			if (grupos instanceof Grupo ) {
				control.getRoot().setPersist((Grupo)grupos);
				// The current sheet folder is applied to the root again after the tree is
				// replaced, so the loaded groups use either the folder read from the file or the
				// one that was kept.
				control.getRoot().setSheetFolder(new File(control.getSheetFolder()));
			} else {
				throw new RuntimeException("Archivo " + configFile + " mal formado");
			}
			if(!exist) {
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("Directorio planillas");
				alert.setHeaderText("El directorio " + directorioPlanillas + " no existe.\nSe utiliza " + control.getSheetFolder());
				alert.showAndWait();
			}
		} catch(Exception e) {
			logger.error("Fail to load config file",e);
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText("No se puede cargar lo grupos y tableros por defecto");
			alert.setContentText(e.getMessage());
			alert.showAndWait();
		}
	}

	/**
	 * Abre el archivo de configuracion admitiendo solo las clases de los grupos persistidos
	 * y las clases basicas de java.lang y java.util.
	 */
	private static ObjectInputStream abrirConfig(InputStream archivo) throws IOException {
		// resolveClass is called for each class descriptor in the stream before that class is
		// loaded, so a name that is not allowed stops reading with InvalidClassException before
		// any of its code runs.
		return new ObjectInputStream(archivo) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				int dims = 0;
				// Leading '[' characters count the array dimensions. For example,
				// "[[Ljava.lang.String;" gives dims 2 and base "Ljava.lang.String;".
				while (name.length() > dims && name.charAt(dims) == '[') {
					dims++;
				}
				String base = name.substring(dims);
				boolean permitida;
				// A single-character base after the brackets is a primitive element type, as in
				// "[I", so such arrays are allowed.
				if (dims > 0 && base.length() == 1) {
					permitida = true;
				} else {
					if (dims > 0 && base.startsWith("L") && base.endsWith(";")) {
						// Object array names wrap the element class as "L...;". Stripping it turns
						// "Ljava.lang.String;" into "java.lang.String" so the prefix test below
						// sees a plain class name.
						base = base.substring(1, base.length() - 1);
					}
					// The trailing dot in each prefix matches that package and its subpackages,
					// for example java.util.concurrent, but not a package whose name merely begins
					// the same way.
					permitida = base.startsWith("java.lang.") || base.startsWith("java.util.")
							|| base.startsWith(Grupo.class.getPackage().getName() + ".");
				}
				if (!permitida) {
					throw new InvalidClassException(name, "Clase no admitida en archivo de configuracion");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Guarda la configuracion (guardado automatico, directorio de planillas y grupos) en el archivo.
	 * @param configFile
	 */
	public void guardarConfig(String configFile) {
		// The write order must match the read order in cargarConfig; if the two differ, loading
		// fails or reads the wrong values.
		try(ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(configFile))) {
			oos.writeBoolean(control.automaticSave.get());
			// writeUTF throws UTFDataFormatException when the encoded path exceeds 65535 bytes;
			// the catch below reports it like any other failure.
			oos.writeUTF(control.getSheetFolder());
			// cargarConfig accepts only a Grupo in this position, and every class in the tree must
			// pass the prefix check in abrirConfig to load again.
			oos.writeObject(control.getRoot().getPersist());
		} catch(Exception e) {
			logger.error("Fail to save config file",e);
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error");
			alert.setHeaderText("No se puede guardar lo grupos y tableros por defecto");
			alert.setContentText(e.getMessage());
			alert.showAndWait();
		}
	}

}

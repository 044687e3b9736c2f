package ar.com.dorralix.tableroscostura.presenter;

import ar.com.dorralix.tableroscostura.model.ControlTablerosModel;
import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

import javafx.beans.InvalidationListener;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import javax.annotation.PostConstruct;

import org.controlsfx.validation.Severity;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every request a new dialog with its own validation.
 */
@Component
@Scope("prototype")
public class NuevoGrupoDialog extends Dialog<Boolean> {

	private static final String nombreTF = "nombreTF";
	private static final String grupoCB = "grupoCB";
	
	private static final String NUEVO_GRUPO_TITLE = "Nuevo Grupo";
	private static final String NUEVO_GRUPO_HEADER= "Indique el nombre del nuevo grupo y seleccione el grupo al cual pertenece.";

	
	@Autowired
	private BeanFactory factory;
	@Autowired
	private Image package64;
	@Autowired
	private ControlTablerosModel controlTableros;
	
	/** nuevoGrupo pane defined in fxml */
	private Parent nuevoGrupo;
	private TextField nombre;
	private ChoiceBox<GrupoTablerosModel> grupos;
	/** Recarga el choicebox cuando cambia el arbol; cada grupo lo tiene una sola vez */
	private final InvalidationListener cambioArbol = o -> treeChange();
	
	
	 /**
	  * Inicializacion de la Ventana de Dialogo.
	 */
	@PostConstruct
	 public void init() {
		 // Setea estilos y modalidad de la ventana
		 initStyle( StageStyle.UTILITY );
	     initModality( Modality.APPLICATION_MODAL);

	     // Setea titulo y header
	     setTitle(NUEVO_GRUPO_TITLE);
	     setHeaderText(NUEVO_GRUPO_HEADER);
	     setGraphic( new ImageView( package64 ) );

	     // Carga el panel (al nuevo grupo) definido en el archivo fxml
	     nuevoGrupo = (Parent) factory.getBean("nuevoGrupo");
	     // Busca el textField con id nombreTF
	     nombre = (TextField) nuevoGrupo.getChildrenUnmodifiable().stream().
	    		 filter( n-> nombreTF.equals(n.getId())).findFirst().get();
	     // busca el choicebox con id grupoCB
	     grupos = (ChoiceBox<GrupoTablerosModel>) nuevoGrupo.getChildrenUnmodifiable().stream().
	    		 filter( n-> grupoCB.equals(n.getId())).findFirst().get();
	     // setea el convertidor toString / fromString
	     grupos.setConverter(new GrupoStringConverter(controlTableros.getRoot()));
	     // carga los grupos disponibles en el choicebox
	     treeChange();
	     // al cerrarse deja de seguir el arbol
	     setOnHidden(e -> grupos.getItems().forEach(g -> g.getGrupos().removeListener(cambioArbol)));
	     
	     // setea el contenido
	     getDialogPane().setContent(nuevoGrupo);
	     getDialogPane().getButtonTypes().addAll(ButtonType.OK , ButtonType.CANCEL );
	     ValidationSupport validationSupport = new ValidationSupport();
         // The name must be non-empty, contain only digits, letters and spaces, have at most 30
         // characters, and not already exist in the selected group.
         validationSupport.registerValidator(nombre, 
        		 Validator.combine(
        		 Validator.createEmptyValidator("Se requiere ingresar un nombre para el grupo", Severity.ERROR),
        		 Validator.createRegexValidator("Todos los caracteres deben ser alfanumericos", "[\\d\\p{IsAlphabetic}\\x20]*", Severity.ERROR),
        		 Validator.createPredicateValidator( s-> s.length() <= 30, "El nombre debe ser de longitud menor a 30 caracteres", Severity.ERROR),
        		 Validator.createPredicateValidator(this::notExistName,"Ya existe grupo no ese nombre", Severity.ERROR)
        		 ));
         
         // Este listener invalida el campo de nombre al cambiar el grupo seleccionado para activar la validacion del nombre
         grupos.valueProperty().addListener( observable -> {
        	 // Changing the text and restoring it makes the validators run again. Needed because
        	 // notExistName() depends on the selected group, not only on the text.
        	 String text = nombre.getText();
        	 nombre.setText(text+"*");
        	 nombre.setText(text);
         });
         
         // OK stays disabled while any rule fails. Because notExistName() needs a selected group, OK also
         // implies grupos has a value.
         getDialogPane().lookupButton(ButtonType.OK).disableProperty()
         				.bind( validationSupport.invalidProperty() );

	    // Seleccion del OK button
	     setResultConverter( dialogButton -> 
	     	result( dialogButton )
	     );  	     
	     
	     // al mostrarse la ventana se hacen las decoraciones iniciales
	     getDialogPane().getScene().getWindow().addEventHandler(
	    		 WindowEvent.WINDOW_SHOWN,
                 event -> {
                	 // Decorations and focus are applied once the window is actually shown.
                	 nombre.requestFocus();
                	 validationSupport.initInitialDecoration();
                 }
	     );   
	 }
	
	// Validacion personalizada: el nombre es valido si el grupo seleccionado no contiene ya
	// un grupo con el nombre ingresado
	private Boolean notExistName(String nombre) {
		// With no group selected the name counts as invalid.
		return Optional.ofNullable(grupos.getValue()
				).map( v -> !v.contieneGrupo(nombre) ).orElse(false);
	}

	// Al aceptar se crea el nuevo grupo dentro del grupo seleccionado
	private Boolean result(ButtonType dialogButton) {
		if( dialogButton == ButtonType.OK ) {
		     // Safe to dereference because OK is only enabled when a group is selected.
		     grupos.getValue().nuevoGrupo(nombre.getText());
		     return true;
		}
		return false;
	}
	
	/**
	 * Establece el grupo inicial seleccionado
	 * @param grupoTablerosModel
	 */
	public void setGroup(GrupoTablerosModel grupoTablerosModel) {
		// treeChange() selects the root, so the requested group must be set after it.
		treeChange();
		grupos.setValue( grupoTablerosModel );
	}

	/**
	 * Recorre el arbol de grupos desde la raiz y recarga los items del choicebox.
	 */
	private void treeChange() {
		// Depth-first walk from the root. The root comes first in the list, then the children in
		// reverse of their order in getGrupos(). The listener leaves the groups of the last walk first.
		grupos.getItems().forEach(g -> g.getGrupos().removeListener(cambioArbol));
		Stack<GrupoTablerosModel> nodesToExpand = new Stack<>();
		List<GrupoTablerosModel> result = new ArrayList<>();
		nodesToExpand.push(controlTableros.getRoot());
		while(!nodesToExpand.isEmpty()) {
			GrupoTablerosModel g = nodesToExpand.pop();
			// Each visited node gets the listener, so later tree changes reload the items.
			g.getGrupos().addListener(cambioArbol);
			g.getGrupos().stream().filter(e -> e instanceof GrupoTablerosModel).forEach( e -> nodesToExpand.push(e) );
			result.add( g );
		}
		grupos.getItems().clear();
		grupos.getItems().addAll( result );
		grupos.setValue(controlTableros.getRoot());
	}

	public static class GrupoStringConverter extends StringConverter<GrupoTablerosModel> {
		
		private GrupoTablerosModel root;
		
		public GrupoStringConverter(GrupoTablerosModel root) {
			this.root = root;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString(GrupoTablerosModel object) {
			// The root is shown by its own name. Other groups show their path without the root,
			// e.g. root > A > B gives "A.B".
			if( object== root)
				return object.getNombreGrupo().get();
			StringBuilder st = new StringBuilder();
			while(object.getParent() != null) {
				st.insert(0, "." + object.getNombreGrupo().get() );
				object = object.getParent();
			}
			// Removes the leading dot added by the first insert.
			st.deleteCharAt(0);
			return st.toString();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public GrupoTablerosModel fromString(String string) {
			// The ChoiceBox only needs toString, so conversion back is not supported.
			return null;
		}
		
	}




}

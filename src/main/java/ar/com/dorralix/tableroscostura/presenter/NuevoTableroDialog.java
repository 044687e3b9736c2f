/*
 * Modal dialog that asks for a name, a number and a parent group for a new board, and on OK
 * creates the board in the chosen group through nuevoTablero. init loads the Spring-provided form,
 * finds its controls, attaches validators and fills the choice box. treeChange walks the group
 * tree to list every group and hooks a listener on each group's child list, so any tree change
 * reloads the list. When the dialog closes, those listeners are removed. The OK button stays
 * disabled while either the name or the number is invalid.
 */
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

@Component
@Scope("prototype")
public class NuevoTableroDialog extends Dialog<Boolean> {

	/**
	 * Control ids are matched only against the direct children of the loaded form.
	 */
	private static final String numeroTF = "numeroTF";
	private static final String nombreTF = "nombreTF";
	private static final String grupoCB = "grupoCB";

	private static final String NUEVO_TABLERO_TITLE = "Nuevo Tablero";
	private static final String NUEVO_TABLERO_HEADER = "Ingrese un nombre y el numero asignado para el nuevo tablero.";

	@Autowired
	private BeanFactory factory;

	@Autowired
	private ControlTablerosModel controlTableros;

	@Autowired
	private Image ledBoard;

	private Parent nuevoTablero;
	private TextField nombre;
	private TextField numero;
	private ChoiceBox<GrupoTablerosModel> grupos;
	// Recarga el choicebox cuando cambia el arbol; cada grupo lo tiene una sola vez
	private final InvalidationListener cambioArbol = o -> treeChange();

	@PostConstruct
	public void init() {
		initStyle(StageStyle.UTILITY);
		initModality(Modality.APPLICATION_MODAL);
		setTitle(NUEVO_TABLERO_TITLE);
		setHeaderText(NUEVO_TABLERO_HEADER);
		setGraphic(new ImageView(ledBoard));

		// cargo la escena
		nuevoTablero = (Parent) factory.getBean("nuevoTablero");
		// findFirst().get() throws NoSuchElementException if no direct child has this id, so init
		// fails when a control is nested deeper in the form.
		nombre = (TextField) nuevoTablero.getChildrenUnmodifiable().stream()
				.filter((n) -> nombreTF.equals(n.getId())).findFirst().get();
		numero = (TextField) nuevoTablero.getChildrenUnmodifiable().stream()
				.filter((n) -> numeroTF.equals(n.getId())).findFirst().get();
		grupos = (ChoiceBox<GrupoTablerosModel>) nuevoTablero
				.getChildrenUnmodifiable().stream()
				.filter((n) -> grupoCB.equals(n.getId())).findFirst().get();
		// The converter keeps the root found now and recognises it by identity when labelling
		// choices.
		grupos.setConverter(new GrupoStringConverter(controlTableros.getRoot()));
		// Fills the choices and selects the root before the validators are registered.
		treeChange();
		// al cerrarse deja de seguir el arbol
		setOnHidden(e -> grupos.getItems().forEach(g -> g.getGrupos().removeListener(cambioArbol)));

		getDialogPane().setContent(nuevoTablero);
		getDialogPane().getButtonTypes().addAll(ButtonType.OK,
				ButtonType.CANCEL);

		// The name must be unique in the selected group, contain only digits, letters and spaces,
		// be no longer than 30 characters, and not be empty.
		ValidationSupport validationSupportNombre = new ValidationSupport();
		validationSupportNombre
				.registerValidator(
						nombre,
						Validator
								.combine(
										Validator
												.createPredicateValidator(
														this::notExistName,
														"Ya existe tablero con ese nombre dentro del grupo",
														Severity.ERROR),
										Validator
												.createRegexValidator(
														"Todos los caracteres deben ser alfanumericos",
														"[\\d\\p{IsAlphabetic}\\x20]*",
														Severity.ERROR),
										Validator
												.createPredicateValidator(
														(String s) -> {
															// Exactly 30 characters still passes.
															return s.length() <= 30;
														},
														"El nombre debe ser de longitud menor a 30 caracteres",
														Severity.ERROR),
										Validator
												.createEmptyValidator(
														"Se requiere ingresar un nombre para el grupo",
														Severity.ERROR)));

		ValidationSupport validationSupportNumero = new ValidationSupport();
		validationSupportNumero.registerValidator(numero, Validator.combine(
				Validator.createPredicateValidator(this::isValidNumber,
						"Debe ingresar un numero entre 0 y 255",
						Severity.ERROR),
				Validator.createPredicateValidator(this::notExistNumber,
						"Ya existe tablero con ese numero en algun grupo",
						Severity.ERROR)));

		// Hack en caso de cambiar el grupo, activo la validacion del nombre
		grupos.valueProperty()
				.addListener(
						(observable) -> {
							// Changing the text and then restoring it fires text changes, so the
							// name validators run again, this time against the newly selected
							// group.
							String text = nombre.getText();
							nombre.setText(text + "*");
							nombre.setText(text);
						});

		// Habilitar proceder o no cuando hay errores de validacion
		getDialogPane()
				.lookupButton(ButtonType.OK)
				.disableProperty()
				.bind(validationSupportNombre.invalidProperty().or(
						validationSupportNumero.invalidProperty()));
		// Runs when the dialog closes, and creates the board only if OK was pressed.
		setResultConverter(dialogButton -> result(dialogButton));

		// Inicializar controladores
		getDialogPane()
				.getScene()
				.getWindow()
				.addEventHandler(
						WindowEvent.WINDOW_SHOWN,
						(e) -> {
							// Decorations are drawn only after the window is shown, so errors
							// appear from the start without the user typing.
							nombre.requestFocus();
							validationSupportNombre.initInitialDecoration();
							validationSupportNumero.initInitialDecoration();

						});
	}

	/**
	 * With no group selected this returns false, so the name counts as invalid.
	 */
	private Boolean notExistName(String nombre) {
		return Optional.ofNullable(grupos.getValue())
				.map((v) -> !v.contieneNombreTablero(nombre)).orElse(false);
	}

	/**
	 * Unparsable text counts as not unique, so that error appears together with the range error.
	 */
	private Boolean notExistNumber(String numero) {
		try {
			return !controlTableros.contineTableroNumero(Integer
					.parseInt(numero));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * For example, "255" passes, while "256" and "12a" fail.
	 */
	private Boolean isValidNumber(String numero) {
		try {
			int n = Integer.parseInt(numero);
			if (0 <= n && n <= 255)
				return true;
			else
				return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private Boolean result(ButtonType dialogButton) {
		if (dialogButton == ButtonType.OK) {
			// OK is disabled while either field is invalid, so the number parses and a group is
			// selected at this point.
			grupos.getValue().nuevoTablero(nombre.getText(),
					Integer.parseInt(numero.getText()));
			return true;
		} else
			return false;
	}

	public void setGroup(GrupoTablerosModel grupoTablerosModel) {
		// treeChange resets the selection to the root, so the requested group must be set after
		// it.
		treeChange();
		grupos.setValue(grupoTablerosModel);
	}

	/**
	 * Walks the tree depth-first with a stack, so a parent is listed before its children. With
	 * root children A then B, the list is root, B, A.
	 */
	private void treeChange() {
		Stack<GrupoTablerosModel> nodesToExpand = new Stack<>();
		List<GrupoTablerosModel> result = new ArrayList<>();
		// The listener leaves the groups of the last walk before it is added again.
		grupos.getItems().forEach(g -> g.getGrupos().removeListener(cambioArbol));

		nodesToExpand.push(controlTableros.getRoot());
		while (!nodesToExpand.isEmpty()) {
			GrupoTablerosModel g = nodesToExpand.pop();
			// Each visited group gets the listener exactly once, because the earlier removal
			// cleared the previous walk's registrations.
			g.getGrupos().addListener(cambioArbol);
			g.getGrupos()
					.stream()
					.filter((e) -> (e instanceof GrupoTablerosModel))
					.forEach((e) -> nodesToExpand.push(e));
			result.add(g);
		}
		grupos.getItems().clear();
		grupos.getItems().addAll(result);
		// Any earlier selection is dropped in favour of the root.
		grupos.setValue(controlTableros.getRoot());
	}

	public static class GrupoStringConverter extends
			StringConverter<GrupoTablerosModel> {

		private GrupoTablerosModel root;

		public GrupoStringConverter(GrupoTablerosModel root) {
			this.root = root;
		}

		@Override
		public String toString(GrupoTablerosModel object) {
			// The root shows its own name. Any other group shows a dotted path of the names below
			// the root, so root>A>B gives "A.B".
			if (object == root)
				return object.getNombreGrupo().get();
			else {
				StringBuilder st = new StringBuilder();
				while (object.getParent() != null) {
					st.insert(0, "." + object.getNombreGrupo().get());
					object = object.getParent();
				}
				// Removes the leading dot left by the first insert.
				st.deleteCharAt(0);
				return st.toString();
			}
		}

		@Override
		public GrupoTablerosModel fromString(String string) {
			// Text is never parsed back into a group.
			return null;
		}
	}

}

/*
 * Gives a group node in the tree its label and icon: the label is the group's live name
 * expression, and the icon shows the injected image.
 */
package ar.com.dorralix.tableroscostura.presenter.treecell;

import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;

import javafx.beans.binding.StringExpression;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.springframework.beans.factory.annotation.Autowired;

public class GrupoTreeCellPresenter extends TreeCellPresenter {

	@Autowired
	private Image package16;

	public GrupoTreeCellPresenter(Object param) {
		super(param);
	}

	@Override
	protected StringExpression crearTextoItem() {
		return ((GrupoTablerosModel) item).getNombreGrupo();
	}

	@Override
	protected Node crearIcono() {
		// A new ImageView is made for each presenter because a JavaFX node can have only one
		// parent, while the Image itself can be shared.
		return new ImageView(package16);
	}

}

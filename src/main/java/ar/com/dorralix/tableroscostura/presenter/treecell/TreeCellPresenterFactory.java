/*
 * Picks a presenter from the item's runtime type: a group, a board, or the plain base class for
 * anything else, including null. It then injects the presenter's Spring dependencies and
 * initializes it.
 */
package ar.com.dorralix.tableroscostura.presenter.treecell;

import ar.com.dorralix.tableroscostura.model.GrupoTablerosModel;
import ar.com.dorralix.tableroscostura.model.TableroModel;

import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class TreeCellPresenterFactory implements Callback<Object, TreeCellPresenter> {


	@Autowired
	private AutowireCapableBeanFactory beanWire;
	
	@Override
	public TreeCellPresenter call(Object param) {
		TreeCellPresenter ret;
		if (param instanceof GrupoTablerosModel) {
			ret = new GrupoTreeCellPresenter(param);
		} else if (param instanceof TableroModel) {
			ret = new TableroTreeCellPresenter(param);
		} else {
			ret = new TreeCellPresenter(param);
		}
		// Injection must come before init, because the subclasses' crearIcono reads injected
		// fields such as the image and the serial port model.
		beanWire.autowireBean(ret);
		ret.init();
		return ret;
	}

}

/*
 * Models one node in a tree of sewing boards: each group holds its own boards and sub-groups, and
 * keeps a ProduccionModel and a connected-board count that are JavaFX bindings over them. Sums
 * such as hourly production, shift production and targets add the figures of accessible boards and
 * the totals of sub-groups. Averages such as productivity and the four timing pairs are weighted
 * by each child's connected count. The bindings are built by walking the current lists, so every
 * method here that adds, removes or reloads children calls bindProduccion afterwards. Target
 * properties are unbound and rebound in place, so a parent's bindings to this group's properties
 * keep working when this group rebuilds. Sheet folder and auto-save changes are pushed down the
 * whole tree.
 */
package ar.com.dorralix.tableroscostura.model;

import ar.com.dorralix.tableroscostura.persist.Grupo;
import ar.com.dorralix.tableroscostura.persist.Tablero;
import ar.com.dorralix.tableroscostura.service.DeviceAccessService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class GrupoTablerosModel {

	/**
	 * Direct boards of this group only; boards further down live in sub-groups and are gathered by
	 * getTablerosRecursive.
	 */
	private ObservableList<TableroModel> tableros = FXCollections.observableArrayList();
	/**
	 * Direct sub-groups, each keeping its own bindings that this group's bindings read.
	 */
	private ObservableList<GrupoTablerosModel> gruposTableros = FXCollections.observableArrayList();
	private StringProperty nombre;
	/**
	 * nuevoGrupo and setPersist pass this, so the children they create point to the group that
	 * holds them.
	 */
	private GrupoTablerosModel parent;
	/**
	 * poller, executor, directorioPlanillas and automaticSave are handed unchanged to every board
	 * and sub-group created here.
	 */
	private DeviceAccessService poller;
	private ExecutorService executor;

	// produccion grupal del modelo
	public final ProduccionModel produccion = new ProduccionModel();
	/**
	 * Accessible boards in this group and all nested groups. It is bound by bindConectados, and
	 * JavaFX rejects set on a bound property, so it must not be set directly.
	 */
	public final IntegerProperty conectados = new SimpleIntegerProperty(0);

	private File directorioPlanillas;
	private ObservableBooleanValue automaticSave;

	/**
	 * Bindings are built at once over empty lists, so a new group reports 0 for every sum, and 0 /
	 * 1 = 0 for every average, until children are added.
	 */
	public GrupoTablerosModel(String nombre, GrupoTablerosModel parent, DeviceAccessService poller, ExecutorService executor, File directorioPlanillas, ObservableBooleanValue automaticSave) {
		this.automaticSave = automaticSave;
		this.directorioPlanillas = directorioPlanillas;
		this.parent = parent;
		this.nombre = new SimpleStringProperty(nombre);
		this.poller = poller;
		this.executor = executor;
		bindProduccion();
	}

	/**
	 * Rebuilds every aggregate binding from the current lists. The lists themselves are not
	 * observed, so adding to getTableros() or getGrupos() directly leaves the figures stale until
	 * this runs again.
	 */
	private void bindProduccion() {
		bindConectados();
		objetivoHorarioBind();
		produccionHoraBind();
		producividadHoraBind();
		produccionHoraAnteriorBind();
		tiempoP1ActualBind();
		tiempoP1AnteriorBind();
		tiempoP2ActualBind();
		tiempoP2AnteriorBind();
		tiempoP3ActualBind();
		tiempoP3AnteriorBind();
		tiempoP4ActualBind();
		tiempoP4AnteriorBind();
		objetivosAcumuladosBind();
		produccionTurnoBind();
		productividadAcumuladoBind();
	}

	public ObservableList<TableroModel> getTableros() {
		return tableros;
	}

	public ObservableList<GrupoTablerosModel> getGrupos() {
		return gruposTableros;
	}

	/**
	 * A value that is neither a board nor a group changes no list, but the bindings are still
	 * rebuilt.
	 */
	public void borrarElemento(Object value) {
		if (value instanceof TableroModel) {
			borrarTablero((TableroModel) value);
		} else if (value instanceof GrupoTablerosModel) {
			borrarGrupo((GrupoTablerosModel) value);
		}
		bindProduccion();
	}

	/**
	 * borrarTodo first calls setHabilitado(false) on every board below value, so nothing in the
	 * removed subtree stays enabled.
	 */
	public void borrarGrupo(GrupoTablerosModel value) {
		value.borrarTodo();
		gruposTableros.remove(value);
		bindProduccion();
	}

	/**
	 * The board is disabled before removal; otherwise it would stay enabled while no group
	 * aggregates it.
	 */
	public void borrarTablero(TableroModel tab) {
		tab.setHabilitado(false);
		tableros.remove(tab);
		bindProduccion();
	}

	/**
	 * Works depth-first: this group's boards are disabled, then each sub-group empties itself, and
	 * only after both loops are the lists cleared, so neither loop runs over a list being changed.
	 */
	public void borrarTodo() {
		for (TableroModel tab : tableros) {
			tab.setHabilitado(false);
		}
		for (GrupoTablerosModel g : gruposTableros) {
			g.borrarTodo();
		}
		tableros.clear();
		gruposTableros.clear();
		bindProduccion();
	}

	public StringExpression getNombreGrupo() {
		return nombre;
	}

	/**
	 * The new group shares this group's services, folder and auto-save flag. Names are not checked
	 * here; contieneGrupo can be used first.
	 */
	public void nuevoGrupo(String nombre) {
		gruposTableros.add(new GrupoTablerosModel(nombre, this, poller, executor, directorioPlanillas, automaticSave));
		bindProduccion();
	}

	/**
	 * Neither the name nor the number is checked for duplicates here; contieneNombreTablero can be
	 * used first.
	 */
	public void nuevoTablero(String nombre, int numero) {
		tableros.add(new TableroModel(nombre, numero, this, poller, executor, directorioPlanillas, automaticSave));
		bindProduccion();
	}

	/**
	 * Looks only at direct sub-groups, not deeper ones. nombre must not be null, since equals is
	 * called on it.
	 */
	public Boolean contieneGrupo(String nombre) {
		return getGrupos().stream().anyMatch(e -> nombre.equals(e.getNombreGrupo().getValue()));
	}

	/**
	 * Compares against each direct board's nombreDispositivo; nested boards are not searched.
	 */
	public Boolean contieneNombreTablero(String nombre) {
		return getTableros().stream().anyMatch(e -> nombre.equals(e.nombreDispositivo.getValue()));
	}

	public GrupoTablerosModel getParent() {
		return parent;
	}

	public ObservableList<TableroModel> getTablerosRecursive() {
		// A fresh list on each call, not kept in step with later changes: this group's boards come
		// first, then each sub-group's boards in list order, depth-first.
		ObservableList<TableroModel> ret = FXCollections.observableArrayList();
		ret.addAll(tableros);
		for (GrupoTablerosModel gt : gruposTableros)
			ret.addAll(gt.getTablerosRecursive());
		return ret;
	}

	private void bindConectados() {
		// Each accessible board counts 1 and each sub-group adds its own count. Two accessible
		// boards, one not accessible, and a sub-group reporting 3 give 1 + 1 + 0 + 3 = 5.
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.createIntegerBinding((() -> tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE ? 1 : 0),tab.fullEstado));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.conectados);
		}
		conectados.unbind();
		conectados.bind(o);
	}

	/**
	 * Non-accessible boards add 0. Sub-groups add their own average times their own conectados. The
	 * sum is divided by conectados, and by 1 when that is 0, so no board connected gives 0 rather
	 * than a division by zero.
	 */
	private void productividadAcumuladoBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			// The boolean binding depends on fullEstado, so a state change re-evaluates it;
			// otherwise(0.0) drops the board from the sum once it leaves ACCESIBLE.
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.productividadAcumulado).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			// A sub-group's average is scaled back to a total before division: one accessible
			// board at 40 and a sub-group averaging 20 over 3 connected give (40 + 60) / 4 = 25.
			o = o.add(group.produccion.productividadAcumulado.multiply(group.conectados));
		}
		produccion.productividadAcumulado.unbind();
		produccion.productividadAcumulado.bind(o.divide(Bindings.when(conectados.isNotEqualTo(0)).then(conectados).otherwise(1)));
	}

	/**
	 * Plain sum, not an average: accessible boards at 120 and 80, one board not accessible, and a
	 * sub-group total of 50 give 250. Sub-group totals need no accessibility check, as they
	 * already leave out their own inaccessible boards.
	 */
	private void produccionTurnoBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.produccionTurno).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.produccionTurno);
		}
		produccion.produccionTurno.unbind();
		produccion.produccionTurno.bind(o);
	}

	/**
	 * Summed the same way as produccionTurnoBind.
	 */
	private void objetivosAcumuladosBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.objetivosAcumulados).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.objetivosAcumulados);
		}
		produccion.objetivosAcumulados.unbind();
		produccion.objetivosAcumulados.bind(o);
	}

	/**
	 * Average over connected boards. Two accessible boards at 30 and 50 give 80 / 2 = 40. A third,
	 * non-accessible board adds 0 to the sum and 0 to the count. A sub-group adds its average times
	 * its count.
	 */
	private void tiempoP1ActualBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.tiempoP1Actual).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.tiempoP1Actual.multiply(group.conectados));
		}
		produccion.tiempoP1Actual.unbind();
		produccion.tiempoP1Actual
				.bind(o.divide(Bindings.when(conectados.isNotEqualTo(0)).then(conectados).otherwise(1)));
	}

	/**
	 * Same weighted average as tiempoP1ActualBind, over the previous P1 value.
	 */
	private void tiempoP1AnteriorBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.tiempoP1Anterior).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.tiempoP1Anterior.multiply(group.conectados));
		}

		produccion.tiempoP1Anterior.unbind();
		produccion.tiempoP1Anterior
				.bind(o.divide(Bindings.when(conectados.isNotEqualTo(0)).then(conectados).otherwise(1)));
	}

	/**
	 * Same weighted average as tiempoP1ActualBind, for P2.
	 */
	private void tiempoP2ActualBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.tiempoP2Actual).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.tiempoP2Actual.multiply(group.conectados));
		}
		produccion.tiempoP2Actual.unbind();
		produccion.tiempoP2Actual
				.bind(o.divide(Bindings.when(conectados.isNotEqualTo(0)).then(conectados).otherwise(1)));
	}

	/**
	 * Same weighted average as tiempoP1ActualBind, for the previous P2 value.
	 */
	private void tiempoP2AnteriorBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.tiempoP2Anterior).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.tiempoP2Anterior.multiply(group.conectados));
		}
		produccion.tiempoP2Anterior.unbind();
		produccion.tiempoP2Anterior
				.bind(o.divide(Bindings.when(conectados.isNotEqualTo(0)).then(conectados).otherwise(1)));
	}

	/**
	 * Same weighted average as tiempoP1ActualBind, for P3.
	 */
	private void tiempoP3ActualBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.tiempoP3Actual).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.tiempoP3Actual.multiply(group.conectados));
		}
		produccion.tiempoP3Actual.unbind();
		produccion.tiempoP3Actual
				.bind(o.divide(Bindings.when(conectados.isNotEqualTo(0)).then(conectados).otherwise(1)));
	}

	/**
	 * Same weighted average as tiempoP1ActualBind, for the previous P3 value.
	 */
	private void tiempoP3AnteriorBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.tiempoP3Anterior).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.tiempoP3Anterior.multiply(group.conectados));
		}
		produccion.tiempoP3Anterior.unbind();
		produccion.tiempoP3Anterior
				.bind(o.divide(Bindings.when(conectados.isNotEqualTo(0)).then(conectados).otherwise(1)));
	}

	/**
	 * Same weighted average as tiempoP1ActualBind, for P4.
	 */
	private void tiempoP4ActualBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.tiempoP4Actual).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.tiempoP4Actual.multiply(group.conectados));
		}
		produccion.tiempoP4Actual.unbind();
		produccion.tiempoP4Actual
				.bind(o.divide(Bindings.when(conectados.isNotEqualTo(0)).then(conectados).otherwise(1)));
	}

	/**
	 * Same weighted average as tiempoP1ActualBind, for the previous P4 value.
	 */
	private void tiempoP4AnteriorBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.tiempoP4Anterior).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.tiempoP4Anterior.multiply(group.conectados));
		}
		produccion.tiempoP4Anterior.unbind();
		produccion.tiempoP4Anterior
				.bind(o.divide(Bindings.when(conectados.isNotEqualTo(0)).then(conectados).otherwise(1)));
	}

	/**
	 * Summed the same way as produccionTurnoBind.
	 */
	private void produccionHoraAnteriorBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.produccionHoraAnterior).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.produccionHoraAnterior);
		}
		produccion.produccionHoraAnterior.unbind();
		produccion.produccionHoraAnterior.bind(o);
	}

	/**
	 * Averaged, unlike produccionHoraBind: each sub-group's figure is multiplied by its conectados
	 * before the whole sum is divided by this group's count.
	 */
	private void producividadHoraBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.producividadHora).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.producividadHora.multiply(group.conectados));
		}
		produccion.producividadHora.unbind();
		produccion.producividadHora
				.bind(o.divide(Bindings.when(conectados.isNotEqualTo(0)).then(conectados).otherwise(1)));
	}

	/**
	 * Summed the same way as produccionTurnoBind.
	 */
	private void produccionHoraBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.produccionHora).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.produccionHora);
		}
		produccion.produccionHora.unbind();
		produccion.produccionHora.bind(o);
	}

	/**
	 * Summed the same way as produccionTurnoBind.
	 */
	private void objetivoHorarioBind() {
		NumberBinding o = Bindings.createIntegerBinding(() -> 0);
		for (TableroModel tab : tableros) {
			o = o.add(Bindings.when(Bindings.createBooleanBinding(() -> {
				if (tab.fullEstado.get() == TableroModel.Estado.ACCESIBLE)
					return true;
				return false;
			}, tab.fullEstado)).then(tab.produccion.objetivoHorario).otherwise(0.0));
		}
		for (GrupoTablerosModel group : gruposTableros) {
			o = o.add(group.produccion.objetivoHorario);
		}
		produccion.objetivoHorario.unbind();
		produccion.objetivoHorario.bind(o);
	}

	public Grupo getPersist() {
		// Builds a separate tree of Grupo objects: the name, then sub-groups recursively, then
		// boards, so later model changes do not alter the returned value.
		Grupo ret = new Grupo();
		ret.nombre = nombre.get();
		ret.subgrupos
				.addAll(gruposTableros.stream().map(g -> g.getPersist()).collect(Collectors.<Grupo>toList()));
		ret.tableros.addAll(tableros.stream().map(g -> g.getPersist()).collect(Collectors.<Tablero>toList()));
		return ret;
	}

	/**
	 * Replaces the children with ones built from group. Each sub-group is filled by its own
	 * setPersist before it is added, boards get their saved habilitado flag, and bindProduccion
	 * runs once at the end rather than after each child.
	 */
	public void setPersist(Grupo group) {
		gruposTableros.clear();
		tableros.clear();

		for (Grupo g : group.subgrupos) {
			GrupoTablerosModel n = new GrupoTablerosModel(g.nombre, this, poller, executor, directorioPlanillas, automaticSave);
			n.setPersist(g);
			gruposTableros.add(n);
		}
		for (Tablero t : group.tableros) {
			TableroModel n = new TableroModel(t.nombre, t.numero, this, poller, executor, directorioPlanillas, automaticSave);
			n.setHabilitado(t.habilitado);
			tableros.add(n);
		}
		bindProduccion();
	}

	public void setSheetFolder(File directorioPlanillas) {
		// The field is updated as well, so children created later also get the new folder.
		this.directorioPlanillas = directorioPlanillas;
		gruposTableros.forEach(grupo -> grupo.setSheetFolder(directorioPlanillas));
		tableros.forEach(tab -> tab.setSheetFolder(directorioPlanillas));
	}

	public void setAutomaticSave(BooleanProperty automaticSave) {
		// One property instance is shared by the whole tree, so a change to its value reaches
		// every board.
		this.automaticSave = automaticSave;
		gruposTableros.forEach(grupo -> grupo.setAutomaticSave(automaticSave));
		tableros.forEach(tab -> tab.setAutomaticSave(automaticSave));
	}
}

/*
 * Builds a read-only table of a turno's production records and shows it in its own modal window.
 * The constructor wraps the given list in an observable list and adds five string columns. Each
 * column comes from a factory method that turns one record field into text, and a missing row or
 * value becomes an empty cell. show() then places the table in a new application-modal stage.
 */
package ar.com.dorralix.tableroscostura.presenter;

import ar.com.dorralix.tableroscostura.model.ProduccionTurnoModel;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ProduccionTurnoTableroPresenter {

	/**
	 * Shared by both time columns, so a LocalTime of 9:04 renders as "09:04".
	 */
	private static DateTimeFormatter format=DateTimeFormatter.ofPattern("HH:mm");
	private TableView<ProduccionTurnoModel.ProduccionRecord> tabla;

	public ProduccionTurnoTableroPresenter(List<ProduccionTurnoModel.ProduccionRecord> prod) {
		// FXCollections.observableList backs the table with the caller's list instead of copying
		// it.
		tabla=new TableView<ProduccionTurnoModel.ProduccionRecord>(FXCollections.observableList(prod));
		tabla.getColumns().addAll(getHoraInicio(), getHoraFin(), getObjetivo(), getProduccion(), getProductividad());
	}
	
	TableColumn<ProduccionTurnoModel.ProduccionRecord, String> getProductividad() {
		TableColumn<ProduccionTurnoModel.ProduccionRecord, String> ret=new TableColumn<>("Productividad");
		// Sin objetivo no hay productividad: la celda queda vacia
		ret.setCellValueFactory((cellData)->
		new SimpleStringProperty(Optional.ofNullable(cellData.getValue())
				.map(r->r.objetivo==0?null:new Double(r.produccion)/r.objetivo)
				.map(t->String.format("%.02f",t*100).concat("%"))
				.orElse("")));
		return ret;
	}
	
	public void show() {
		Stage stage=new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);
		// show() returns at once, but APPLICATION_MODAL still blocks input to the application's
		// other windows while this one is open.
		stage.setScene(new Scene(tabla));
		stage.show();
	}

	public static TableColumn<ProduccionTurnoModel.ProduccionRecord, String> getHoraInicio() {
		TableColumn<ProduccionTurnoModel.ProduccionRecord, String> ret=new TableColumn<>("Hora Inicio");
		// A null row and a null inicio both fall through to an empty string.
		ret.setCellValueFactory((cellData)->
		new SimpleStringProperty(Optional.ofNullable(cellData.getValue())
				.map(r->r.inicio).map(t->t.format(format)).orElse("")));
		return ret;
	}

	public static TableColumn<ProduccionTurnoModel.ProduccionRecord, String> getHoraFin() {
		TableColumn<ProduccionTurnoModel.ProduccionRecord, String> ret=new TableColumn<>("Hora Fin");
		ret.setCellValueFactory((cellData)->
			new SimpleStringProperty(Optional.ofNullable(cellData.getValue())
					.map(r->r.fin).map(t->t.format(format)).orElse("")));
		return ret;
	}
	
	public static TableColumn<ProduccionTurnoModel.ProduccionRecord, String> getObjetivo() {
		TableColumn<ProduccionTurnoModel.ProduccionRecord, String> ret=new TableColumn<>("Objetivo");
		ret.setCellValueFactory((cellData)->
			new SimpleStringProperty(Optional.ofNullable(cellData.getValue())
					.map(r->r.objetivo).map(t->Integer.toString(t)).orElse("")));
		return ret;
	}
	
	public static TableColumn<ProduccionTurnoModel.ProduccionRecord, String> getProduccion() {
		TableColumn<ProduccionTurnoModel.ProduccionRecord, String> ret=new TableColumn<>("Produccion");
		ret.setCellValueFactory((cellData)->
			new SimpleStringProperty(Optional.ofNullable(cellData.getValue())
					.map(r->r.produccion).map(t->Integer.toString(t)).orElse("")));
		return ret;
	}
}

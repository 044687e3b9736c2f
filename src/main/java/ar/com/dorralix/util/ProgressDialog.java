/*
 * Shows a confirmation dialog that runs the given commands through a CommandProgress task on a
 * daemon thread. It binds the message, progress fraction, progress bar and result list to that
 * task's properties. OK stays disabled until the task is cancelled, fails or succeeds. Cancel is
 * enabled only while the task is still running, and pressing it cancels the task instead of
 * closing the dialog.
 */
package ar.com.dorralix.util;

import ar.com.dorralix.resourcepoller.Command;

import java.util.List;
import java.util.Map;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.When;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import net.wimpi.modbus.io.ModbusTransaction;

public class ProgressDialog extends Alert {

	public ProgressDialog(List<Map.Entry<Integer,Command<ModbusTransaction>>> comandos) {
		super(AlertType.CONFIRMATION);
		
		// Drop entries without a command:
		comandos.removeIf(entry -> entry.getValue() == null);
		
		setTitle("Grupo de tableros");
		setHeaderText("Configurando grupos de tableros");

		CommandProgress bgThread = new CommandProgress(comandos);

		Button btnOK = (Button) getDialogPane().lookupButton(ButtonType.OK);
		Button btnCancel = (Button) getDialogPane().lookupButton(ButtonType.CANCEL);

		BooleanBinding done = bgThread.stateProperty().isEqualTo(Worker.State.CANCELLED)
				.or(bgThread.stateProperty().isEqualTo(Worker.State.FAILED))
				.or(bgThread.stateProperty().isEqualTo(Worker.State.SUCCEEDED));

		btnOK.disableProperty().bind(done.not());
		btnCancel.disableProperty().bind(done);
		// Consuming the event keeps the dialog open so the cancelled results stay visible.
		btnCancel.addEventFilter(ActionEvent.ACTION, event -> {
            bgThread.cancel();
            event.consume();
        });

		Label current = new Label();
		current.textProperty().bind(bgThread.messageProperty());
		Label progressFraction = new Label();
		// Task progress is -1 while no total is known, and the label then shows "Unknown";
		// otherwise it shows counts such as "2/5".
		progressFraction.textProperty().bind(new When(
				bgThread.progressProperty().isEqualTo(-1))
						.then("Unknown")
						.otherwise(bgThread.workDoneProperty()
							.asString("%.0f").concat("/").concat(bgThread.totalWorkProperty().asString("%.0f"))));
		ProgressBar progressBar = new ProgressBar();
		progressBar.progressProperty().bind(bgThread.progressProperty());
		Node progress = new HBox(progressBar, progressFraction);
		
		ListView<Map.Entry<Integer,Command<ModbusTransaction>>> result = new ListView<>();
		
		result.setCellFactory(new Callback<ListView<Map.Entry<Integer,Command<ModbusTransaction>>>, ListCell<Map.Entry<Integer,Command<ModbusTransaction>>>>() {
			@Override
			public ListCell<Map.Entry<Integer,Command<ModbusTransaction>>> call(ListView<Map.Entry<Integer,Command<ModbusTransaction>>> list ) {
				return new ListCell<Map.Entry<Integer,Command<ModbusTransaction>>>() {
					@Override
					public void updateItem(Map.Entry<Integer,Command<ModbusTransaction>> item, boolean empty) {
						super.updateItem(item, empty);
						String name = null;
						if(item != null && empty != true) {
							Command<ModbusTransaction> cmd = item.getValue();
							if (cmd.getCancelled()) {
								setTextFill(Color.BLACK);
								name = "Cancelado - ";
							} else if (cmd.getResult()) {
								setTextFill(Color.GREEN);
								name = "Exito - ";
							} else {
								setTextFill(Color.RED);
								name = "Falla - ";
							}
							name +=  "Tablero nro " + item.getKey();
						}
						setText(name);
						setGraphic(null);
					}
				};
			}
		});
		// Each list the task publishes replaces the items, so the view shows completed entries as
		// they arrive.
		result.itemsProperty().bind(bgThread.valueProperty());

		VBox content = new VBox();
		content.getChildren().addAll(current, progress, result);
		getDialogPane().setContent(content);
		
		Thread th = new Thread(bgThread);
		// As a daemon, the worker thread does not keep the application running after exit.
		th.setDaemon(true);
		th.start();

	}
}

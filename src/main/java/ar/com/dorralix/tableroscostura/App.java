/*
 * Starts the JavaFX application by showing a borderless Swing window with a logo, centred on
 * screen, while a Spring XML context loads. The stage then takes its scene, icon and stylesheets
 * from that context, and the splash window is disposed. Any failure during startup is logged and
 * shown in an error dialog with an expandable stack trace, after which the platform exits. The
 * static runLater overloads wrap listeners, consumers and runnables so that their work is posted
 * to the JavaFX application thread instead of running on the caller's thread.
 */
package ar.com.dorralix.tableroscostura;

import ar.com.dorralix.tableroscostura.model.TableroModel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class App extends Application
{

	private static final Logger logger = LoggerFactory.getLogger(App.class);
	private static final String SPLASH_IMG = "icons/logo.png";

	public static void main(String[] args)
	{
		launch(args);
	}

	@Override
	public void start(Stage st) throws Exception
	{
		// Declared outside the try so the splash can be disposed at the end whether startup
		// succeeded or failed.
		JFrame splashFrame = new JFrame();
		try
		{

			logger.debug("application started");

			BufferedImage wPic = ImageIO.read(App.class.getClassLoader().getResource(SPLASH_IMG));
			JLabel wIcon = new JLabel(new ImageIcon(wPic));

			splashFrame.getContentPane().add(wIcon);
			splashFrame.setUndecorated(true);
			splashFrame.setType(Window.Type.UTILITY);
			splashFrame.pack();

			Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres the splash: on a 1920x1080 screen, a 400x300 frame lands at x = 760, y =
			// 390.
			int x = (int) ((dimension.getWidth() - splashFrame.getWidth()) / 2);
			int y = (int) ((dimension.getHeight() - splashFrame.getHeight()) / 2);
			splashFrame.setLocation(x, y);
			splashFrame.setVisible(true);

			ApplicationContext context = new ClassPathXmlApplicationContext("spring-context.xml");
			Scene root = (Scene) context.getBean("mainScene");
			Image icon = (Image) context.getBean("appIconImage");
			Properties serialParams = (Properties) context.getBean("serialparams");
			// The retries value is read as a String; if it is missing or not a number,
			// Integer.valueOf throws NumberFormatException, which the catch below turns into the
			// startup error dialog.
			TableroModel.RETRIES = Integer.valueOf((String) serialParams.get("retries"));

			@SuppressWarnings("unchecked")
			List<String> styles = (List<String>) context.getBean("cssStyles");
			root.getStylesheets().addAll(styles);
			st.setScene(root);
			st.getIcons().add(icon);
			st.show();

		}
		catch (Exception e)
		{
			logger.error("Exception when starting application", e);
			// Posted with runLater so the dialog is built after start returns; showAndWait blocks
			// until the user closes it, and Platform.exit then ends the application.
			Platform.runLater(() -> {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setTitle("Error");
				alert.setHeaderText("Application can't start");

				// Create expandable Exception.

				alert.setContentText(e.getMessage());
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				String exceptionText = sw.toString();

				Label label = new Label("Exception stacktrace:");

				TextArea textArea = new TextArea(exceptionText);
				textArea.setEditable(false);
				textArea.setWrapText(true);

				textArea.setMaxWidth(Double.MAX_VALUE);
				textArea.setMaxHeight(Double.MAX_VALUE);
				GridPane.setVgrow(textArea, Priority.ALWAYS);
				GridPane.setHgrow(textArea, Priority.ALWAYS);

				GridPane expContent = new GridPane();
				expContent.setMaxWidth(Double.MAX_VALUE);
				expContent.add(label, 0, 0);
				expContent.add(textArea, 0, 1);

				// Set expandable Exception into the dialog pane.
				alert.getDialogPane().setExpandableContent(expContent);

				alert.showAndWait();
				Platform.exit();
			});
		}
		splashFrame.dispose();
	}

	/**
	 * Returns a listener that, when notified, re-posts the wrapped listener's call with the same
	 * arguments onto the JavaFX application thread, so the wrapped code runs on that thread even
	 * when the property changes elsewhere.
	 */
	public static <T> ChangeListener<T> runLater(ChangeListener<T> task)
	{
		return (observable, oldValue, newValue) -> Platform.runLater(() -> task.changed(observable, oldValue, newValue));
	}

	public static InvalidationListener runLater(InvalidationListener task)
	{
		return observable -> Platform.runLater(() -> task.invalidated(observable));

	}

	public static <T> Consumer<T> runLater(Consumer<T> task)
	{
		return value -> Platform.runLater(() -> task.accept(value));
	}

	public static Runnable runLater(Runnable task)
	{
		return () -> Platform.runLater(task);
	}

}

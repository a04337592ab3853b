package view.GUI;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * The GUI: the main window, from which the model and the analyses are opened.
 */
public class MainGUI extends Application {
	@Override
	public void start(Stage stage) throws Exception {
		stage.setTitle("PBN tool");
		// The icon and the FXML are read from the classpath. A missing resource throws here,
		// before the window is shown.
		stage.getIcons().add(new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));
		stage.setScene(new Scene(FXMLLoader.load(MainGUI.class.getResource("/view/GUI/MainGUI.fxml"))));
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}

/*
 * Collects a precision, an iteration limit and a property file path from the Gauss dialog, then
 * runs the shared Gauss solver from MainGUIController on a background daemon thread. simulateGauss
 * builds a Task, stores its thread in the AssaGUI singleton, shows the main window's cancel button
 * and starts the thread. Task.run locks the main window and validates the inputs. It then
 * configures and runs the solver, with each UI change or error alert sent to the JavaFX thread
 * through Platform.runLater. initData must be called before any simulation, because every step
 * reaches the main window through mainGUIController.
 */
package view.GUI.controller;

import functionLib.ParametersGUI;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import view.GUI.MainGUI;
import view.GUI.etc.AssaGUI;

/**
 * FXML Controller class of SimulateGaussGUI
 * 
 */
public class SimulateGaussGUIController implements Initializable {

    @FXML
    private URL location;

    @FXML
    private TextField txtPrecision;

    @FXML
    private TextField txtMaxIterations;

    @FXML
    private Button btnGenerate;

    @FXML
    private ResourceBundle resources;

    /**
     * Set by initData after the FXML loader builds this controller; simulateGauss and Task
     * dereference it without a null check.
     */
    private MainGUIController mainGUIController;

    @FXML
    private TextField txtPath;

    /*
     * Task that is accomplished in the background
     */
    class Task implements Runnable {
	/**
	 * The event that opened the run; its source button is used later to find and hide this
	 * dialog's window.
	 */
	ActionEvent e;

	/**
	 * Saves the SimulateGaussGUIController object in sm
	 * 
	 * @param e
	 *            Triggered ActionEvent
	 * @param sm
	 *            SimulateGaussGUIController object
	 */
	public Task(SimulateGaussGUIController sm, ActionEvent e) {
	    this.sm = sm;
	    this.e = e;
	}

	SimulateGaussGUIController sm;

	@Override
	public void run() {
	    // Posted to the FX thread because this code runs on the worker thread, where JavaFX nodes
	    // must not be changed directly.
	    Platform.runLater(() -> {
		mainGUIController.disableFunction();
		mainGUIController.getCircle().setFill(Color.RED);
		mainGUIController.getStatus().setText(" Running..");
	    });
	    try {
		// The bounds are exclusive: "0.5" passes, while "0", "1" and "NaN" fail, since NaN
		// compares false both ways. A non-numeric value throws NumberFormatException here, before
		// the iteration field is read.
		if (Double.parseDouble(txtPrecision.getText()) > 0.0 && Double.parseDouble(txtPrecision.getText()) < 1.0) {
		    // "0" or a negative value takes the else branch; "1.5" is not a valid long, so it
		    // throws NumberFormatException and shows the format alert instead.
		    if (Long.parseLong(txtMaxIterations.getText()) > 0) {
			// The fields are parsed again here rather than reused, so the text is read a second
			// time from the controls.
			MainGUIController.getGauss().setPrecsion(Double.parseDouble(txtPrecision.getText()));
			MainGUIController.getGauss().setMaxIteration(Long.parseLong(txtMaxIterations.getText()));

			// load Property file
			try {
			    // An IOException from this call only posts an alert; execution then continues into
			    // the simulation block below.
			    MainGUIController.getGauss().setProperty(txtPath.getText());
			} catch (IOException e1) {
			    Platform.runLater(() -> {
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Format Error");
				alert.setHeaderText("Error. Wrong property file format.");
				alert.setContentText(e1.getMessage());
				alert.showAndWait();
			    });
			}

			// run simulation
			try {
			    // Hands the main controller to the solver before run, so the solver has the main
			    // window available while it works.
			    MainGUIController.getGauss().setGUI(mainGUIController);
			    // The hide is queued and not waited on, so the solver may already be running when
			    // the dialog closes.
			    Platform.runLater(() -> {
				// close SimulateGaussGUI
				((Node) (e.getSource())).getScene().getWindow().hide();
			    });
			    // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; the
			    // outer catch would not see it.
			    try {
				// Run simulation; if the model is too big
				// the error is reported in the GUI
				MainGUIController.getGauss().run();
			    } catch (OutOfMemoryError e) {
				Platform.runLater(() -> {
				    Alert alert = new Alert(AlertType.ERROR);
				    alert.setTitle("Simulation Error");
				    alert.setHeaderText("Error. Simulation not performed.");
				    alert.setContentText("Out of memory. " + "Model too big, please try statistical method "
					    + "or raise memory limit.");
				    alert.showAndWait();
				});
			    }

			} catch (Exception e1) {
			    Platform.runLater(() -> {
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Simulation Error");
				alert.setHeaderText("Error. Simulation not performed.");
				alert.setContentText(e1.getMessage());
				alert.showAndWait();
			    });
			}
		    } else {
			// Reached when the precision is valid but the iteration count is zero or negative; no
			// solver setter has been called yet.
			Platform.runLater(() -> {
			    Alert alert = new Alert(AlertType.ERROR);
			    alert.setTitle("Number Error");
			    alert.setHeaderText("MaxIterations Error.");
			    alert.setContentText("Max Iterations has to be bigger than 1.");
			    alert.showAndWait();
			});
		    }
		} else {
		    Platform.runLater(() -> {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Number Error");
			alert.setHeaderText("Precision Error.");
			alert.setContentText("Precision p hast to be 0 < p < 1.");
			alert.showAndWait();
		    });
		}
	    } catch (NumberFormatException ex) {
		// Covers a bad number in either field; nothing has been set on the solver when this fires.
		Platform.runLater(() -> {
		    Alert alert = new Alert(AlertType.ERROR);
		    alert.setTitle("Format Error");
		    alert.setHeaderText("Error. Wrong number Format.");
		    alert.setContentText(ex.getMessage());
		    alert.showAndWait();
		});
	    }
	    // Runs after every handled branch above, so the main window is unlocked and shows Ready
	    // whether the run succeeded or failed.
	    Platform.runLater(() -> {
		mainGUIController.enableFunction();
		mainGUIController.getCircle().setFill(Color.GREENYELLOW);
		mainGUIController.getStatus().setText(" Ready");
		mainGUIController.btnCancel.setVisible(false);
	    });
	}
    }

    /**
     * Closes only this dialog; it does not touch any worker thread.
     */
    @FXML
    protected void cancelAction(ActionEvent e) {
	((Node) (e.getSource())).getScene().getWindow().hide();
    }

    public void initData(MainGUIController mainGUIController) {
	this.mainGUIController = mainGUIController;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    @FXML
    protected void loadPropertyFile(ActionEvent e) {
	// The chooser starts in the shared ParametersGUI.lastDirectory, so it opens wherever the last
	// file was picked.
	FileChooser fileChooser = new FileChooser();
	fileChooser.setTitle("Load Property File");
	fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
	File selectedFile = fileChooser.showOpenDialog(((Node) (e.getSource())).getScene().getWindow());
	try {
	    // showOpenDialog returns null when the user cancels, which leaves both the path and
	    // lastDirectory unchanged.
	    if (selectedFile != null) {
		ParametersGUI.lastDirectory = selectedFile.getParent();
		txtPath.setText(selectedFile.getAbsolutePath());
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Sets the path in the textfield
     * 
     * @param s
     *            path
     */
    public void setPath(String s) {
	txtPath.setText(s);
    }

    @FXML
    protected void setProprities(ActionEvent e) {
	try {
	    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/GUI/CreateProperties.fxml"));
	    Parent root1 = fxmlLoader.load();
	    Stage stage = new Stage();
	    // APPLICATION_MODAL blocks input to all other windows of the application while the
	    // property editor is open.
	    stage.initModality(Modality.APPLICATION_MODAL);
	    stage.setTitle("Create property file");
	    stage.getIcons().add(new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));
	    stage.setScene(new Scene(root1));
	    CreatePropertiesGUIController controller = fxmlLoader.getController();
	    // Passes this dialog to the property editor's controller, which can then call setPath to
	    // fill the path field.
	    controller.initData(this);
	    stage.show();
	} catch (IOException e1) {
	    e1.printStackTrace();
	}
    }

    @FXML
    protected void simulateGauss(ActionEvent e) {
	try {
	    // The new thread replaces whatever thread AssaGUI held before.
	    AssaGUI.getInstance().setTask(new Thread(new Task(this, e)));
	    mainGUIController.btnCancel.setVisible(true);
	    // As a daemon, the worker does not keep the JVM alive if the application exits during a
	    // run.
	    AssaGUI.getInstance().getTask().setDaemon(true);
	    AssaGUI.getInstance().getTask().start();
	} catch (OutOfMemoryError e1) {
	}

    }
}

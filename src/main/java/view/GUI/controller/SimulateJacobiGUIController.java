/*
 * Reads the Jacobi dialog's precision, iteration limit and property path, and runs the shared
 * Jacobi solver from MainGUIController on a background daemon thread. simulateJacobi registers
 * that thread with the AssaGUI singleton and shows the main window's cancel button. Task.run
 * validates the inputs in order: precision, then iterations, then the property file. The solver
 * runs only when all three succeed, and every failure shows an alert. Widget updates go through
 * Platform.runLater because the worker is not the FX thread. initData has to be called before
 * simulateJacobi, or mainGUIController is null.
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
 * FXML Controller class of SimulateJacobiGUI
 * 
 */
public class SimulateJacobiGUIController implements Initializable {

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
     * Injected by initData instead of by FXML; the Task inner class reads it through the outer
     * instance.
     */
    private MainGUIController mainGUIController;

    @FXML
    private TextField txtPath;

    /*
     * Task that is accomplished in the background
     */
    class Task implements Runnable {

	/**
	 * Keeps the triggering event so the Task can reach this dialog's window through the event
	 * source and close it.
	 */
	ActionEvent e;

	/**
	 * Saves the SimulateJacobiGUIController object in sm
	 * 
	 * @param e
	 *            Triggered ActionEvent
	 * @param sm
	 *            SimulateJacobiGUIController object
	 */
	public Task(SimulateJacobiGUIController sm, ActionEvent e) {
	    this.sm = sm;
	    this.e = e;
	}

	SimulateJacobiGUIController sm;

	@Override
	public void run() {
	    // Queued to the FX thread; these calls may run after the validation below has begun.
	    Platform.runLater(() -> {
		mainGUIController.disableFunction();
		mainGUIController.getCircle().setFill(Color.RED);
		mainGUIController.getStatus().setText(" Running..");
	    });
	    // Check precision and max iterations
	    try {
		// Accepts only 0 < p < 1, so "0.001" passes while "1.0" and "-0.1" fail. Text that fails
		// to parse jumps to the NumberFormatException handler, skipping the iteration check.
		if (Double.parseDouble(txtPrecision.getText()) > 0.0 && Double.parseDouble(txtPrecision.getText()) < 1.0) {
		    // For example, "100" passes, "0" shows the iteration alert, and "ten" shows the number
		    // format alert.
		    if (Long.parseLong(txtMaxIterations.getText()) > 0) {

			MainGUIController.getJacobi().setPrecsion(Double.parseDouble(txtPrecision.getText()));
			MainGUIController.getJacobi().setMaxIteration(Long.parseLong(txtMaxIterations.getText()));

			// load Property file
			try {
			    // The simulation block sits inside this try, so a property file that fails to load
			    // with IOException stops the run before setGUI or run is called.
			    MainGUIController.getJacobi().setProperty(txtPath.getText());

			    // run simulation once the property file is loaded
			    try {
				// Links the solver to the main window before running it.
				MainGUIController.getJacobi().setGUI(mainGUIController);
				// Closing the dialog is queued, not awaited, so the solve can start while the
				// window is still visible.
				Platform.runLater(() -> {
				    // close SimulateJacobiGUI
				    ((Node) (e.getSource())).getScene().getWindow().hide();
				});

				// OutOfMemoryError is not an Exception, so it is caught separately; the outer
				// Exception handler catches the solver's other failures.
				try {
				    // Run simulation; if the model is too
				    // big the error is reported in the GUI
				    MainGUIController.getJacobi().run();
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

			} catch (IOException e1) {
			    // These status and cancel-button updates are repeated by the final runLater below,
			    // which also runs after this handler.
			    Platform.runLater(() -> {
				mainGUIController.getStatus().setText(" Ready");
				mainGUIController.btnCancel.setVisible(false);
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Format Error");
				alert.setHeaderText("Error. Wrong property file format.");
				alert.setContentText(e1.getMessage());
				alert.showAndWait();
			    });
			}

		    } else {
			// Reached for an iteration count of zero or below; the solver has not been configured
			// at this point.
			Platform.runLater(() -> {
			    mainGUIController.getStatus().setText(" Ready");
			    mainGUIController.btnCancel.setVisible(false);
			    Alert alert = new Alert(AlertType.ERROR);
			    alert.setTitle("Number Error");
			    alert.setHeaderText("MaxIterations Error.");
			    alert.setContentText("Max Iterations has to be bigger than 1.");
			    alert.showAndWait();
			});
		    }
		} else {
		    Platform.runLater(() -> {
			mainGUIController.getStatus().setText(" Ready");
			mainGUIController.btnCancel.setVisible(false);
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Number Error");
			alert.setHeaderText("Precision Error.");
			alert.setContentText("Precision p hast to be 0 < p < 1.");
			alert.showAndWait();
		    });
		}
	    } catch (NumberFormatException ex) {
		// Catches a bad number in either field; this alert does not reset the status, which the
		// final block does.
		Platform.runLater(() -> {
		    Alert alert = new Alert(AlertType.ERROR);
		    alert.setTitle("Format Error");
		    alert.setHeaderText("Error. Wrong number Format.");
		    alert.setContentText(ex.getMessage());
		    alert.showAndWait();
		});
	    }
	    // Runs after every handled path, restoring controls, a green-yellow indicator, Ready text
	    // and a hidden cancel button.
	    Platform.runLater(() -> {
		mainGUIController.enableFunction();
		mainGUIController.getCircle().setFill(Color.GREENYELLOW);
		mainGUIController.getStatus().setText(" Ready");
		mainGUIController.btnCancel.setVisible(false);
	    });
	}
    }

    /**
     * Hides this dialog only; a simulation that has already started keeps running.
     */
    @FXML
    protected void cancelAction(ActionEvent e) {
	((Node) (e.getSource())).getScene().getWindow().hide();
    }

    /**
     * Must be called by whoever loads this dialog, after loading and before the simulate button is
     * used.
     */
    public void initData(MainGUIController mainGUIController) {
	this.mainGUIController = mainGUIController;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    @FXML
    protected void loadPropertyFile(ActionEvent e) {
	// Opens in ParametersGUI.lastDirectory, a static value shared with the other dialogs that use
	// it.
	FileChooser fileChooser = new FileChooser();
	fileChooser.setTitle("Load Property File");
	fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
	File selectedFile = fileChooser.showOpenDialog(((Node) (e.getSource())).getScene().getWindow());
	try {
	    // A null result means the chooser was cancelled, and nothing changes.
	    if (selectedFile != null) {
		// Storing the parent folder makes the next file chooser open in this same directory.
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
	    // The property editor comes from its own FXML file and is set up with this controller as
	    // its target.
	    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/view/GUI/CreateProperties.fxml"));
	    Parent root1 = fxmlLoader.load();
	    Stage stage = new Stage();
	    stage.initModality(Modality.APPLICATION_MODAL);
	    stage.setTitle("Create property file");
	    stage.getIcons().add(new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));
	    stage.setScene(new Scene(root1));
	    CreatePropertiesGUIController controller = fxmlLoader.getController();
	    // Gives the editor this dialog, so it can call setPath and write a file path into txtPath.
	    controller.initData(this);
	    stage.show();
	} catch (IOException e1) {
	    e1.printStackTrace();
	}
    }

    // Runs the simulation in a background daemon thread
    @FXML
    protected void simulateJacobi(ActionEvent e) {
	// The thread is created and stored in AssaGUI before it starts, replacing any task stored
	// there earlier.
	AssaGUI.getInstance().setTask(new Thread(new Task(this, e)));
	mainGUIController.btnCancel.setVisible(true);
	// setDaemon must come before start, because Thread throws IllegalThreadStateException if it is
	// called on a thread that has already started.
	AssaGUI.getInstance().getTask().setDaemon(true);
	AssaGUI.getInstance().getTask().start();
    }
}

/*
 * Runs the main window. initialize builds a log that appends to the analysis area on the JavaFX
 * thread, registers it with the shared AssaGUI singleton, sets up the tree and shows the ready
 * status. Each button handler loads an FXML dialog through open, which hands this controller to
 * the dialog's controller; the dialogs read the model from AssaGUI and write back through the
 * getters for the log, status, circle and state table. enableFunction and disableFunction gate the
 * buttons: the model and estimation buttons work without a model, and the analysis buttons need
 * one. The solvers and estimators are static, so every dialog shares them.
 */
package view.GUI.controller;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import PBN.BDDPBN;
import PBN.BitSetPBN;
import functionLib.Parameters;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import miviMex.MiviMex;
import miviMex.SkartPBN;
import miviMex.TwoStateBitSet;
import miviMex.TwoStateMultiProperty;
import userInterface.AssaLog;
import view.GUI.MainGUI;
import view.GUI.etc.AssaGUI;
import view.GUI.etc.SteadyStateSolver;

/**
 * The main window: the model tree, the truth table of the selected function, the table of
 * states, the analysis area, the status, and the buttons that open the dialogs.
 */
public class MainGUIController implements Initializable {
	/**
	 * The two exact solvers are static and built once (true selects Gauss-Seidel), so a precision,
	 * iteration limit or property set by one dialog stays in place for the next dialog that uses
	 * the same solver.
	 */
	private static final SteadyStateSolver gauss = new SteadyStateSolver(true);
	private static final SteadyStateSolver jacobi = new SteadyStateSolver(false);
	/**
	 * Static and only reached through the setters and getters, so an estimator set by one window
	 * can be read by another; both are null until a setter runs.
	 */
	private static TwoStateBitSet ts;
	private static SkartPBN skart;

	/**
	 * Built in initialize and handed to AssaGUI on its first getInstance call.
	 */
	AssaLog assalog;
	/**
	 * loadOverview clears and refills its children, so it must be set before loadOverview runs.
	 */
	TreeItem<Object> root;
	@FXML
	TreeView<Object> modelTree;
	@FXML
	TextArea txtAreaAnalysis;
	@FXML
	TableView<Map> tblFunction;
	@FXML
	TableView<Map> tblState;
	@FXML
	Button btnCancel;
	@FXML
	private Circle circle;
	@FXML
	private Label status;
	// the buttons that start a job or change the model, and those that need a model
	@FXML
	private Button btnModel, btnGarviZa;
	@FXML
	private Button btnGraph, btnGauss, btnJacobi, btnInfluence, btnSensitivityFunction, btnSensitivityProbability;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// print posts each append with Platform.runLater, so background jobs can log without
		// touching the TextArea off the JavaFX thread, and appends keep their order because
		// runLater runs tasks in the order they were posted.
		assalog = new AssaLog() {
			public void print(String s) {
				Platform.runLater(() -> txtAreaAnalysis.appendText(s));
			}

			public void println(String s) {
				print(s + "\n");
			}
		};
		// Only the first getInstance call stores a log; later calls return the same instance and
		// ignore their argument. This must run before any other code calls getInstance, or the
		// singleton would be created without this log.
		AssaGUI.getInstance(assalog);
		new ModelTreeInitializer(this).run();
		circle.setFill(Color.GREENYELLOW);
		status.setText(" Ready");
		btnCancel.setVisible(false);
		// No model exists yet, so only the model and parameter-estimation buttons are enabled.
		enableFunction();
	}

	public AssaLog getAssaLog() {
		return assalog;
	}

	public Circle getCircle() {
		return circle;
	}

	public Label getStatus() {
		return status;
	}

	public TreeItem<Object> getRoot() {
		return root;
	}

	/**
	 * The table of states, with columns Int, N0..N(n-1) and Value.
	 */
	public TableView<Map> getTableView() {
		return tblState;
	}

	/**
	 * Fills the tree with the current model: one item per node, and under it one per function
	 * with its selection probability.
	 */
	public void loadOverview() {
		BitSetPBN pbn = AssaGUI.getInstance().getBitSetPBN();
		root.getChildren().clear();
		if (AssaGUI.getInstance().getModelFullName() != null)
			root.setValue(AssaGUI.getInstance().getModelFullName());
		// Only a BDDPBN keeps the node names from its file; any other network is labelled N0, N1,
		// and so on by position.
		List<String> names = pbn instanceof BDDPBN ? ((BDDPBN) pbn).getModel().getNames() : null;
		for (int i = 0; i < pbn.getN(); i++) {
			TreeItem<Object> node = new TreeItem<>(names != null ? names.get(i) : "N" + i);
			// getNf()[i] is the number of functions of node i, and getCij().get(i)[j] is the
			// probability that node i uses function j; a node with two functions gets two child
			// items.
			for (int j = 0; j < pbn.getNf()[i]; j++)
				node.getChildren().add(new TreeItem<>("Function " + j + ": c(i,j) = " + pbn.getCij().get(i)[j]));
			root.getChildren().add(node);
		}
		assalog.println("Model loaded: " + pbn.getN() + " nodes, " + pbn.getF().size() + " functions, perturbation "
				+ pbn.getPerturbation() + ".");
		// A model now exists, so this enables the analysis buttons.
		enableFunction();
	}

	public void enableFunction() {
		boolean noModel = AssaGUI.getInstance().getBitSetPBN() == null;
		btnModel.setDisable(false);
		btnGarviZa.setDisable(false);
		for (Button b : new Button[] { btnGraph, btnGauss, btnJacobi, btnInfluence, btnSensitivityFunction,
				btnSensitivityProbability })
			b.setDisable(noModel);
	}

	/**
	 * Unlike enableFunction, this also disables the model and estimation buttons.
	 */
	public void disableFunction() {
		for (Button b : new Button[] { btnModel, btnGarviZa, btnGraph, btnGauss, btnJacobi, btnInfluence,
				btnSensitivityFunction, btnSensitivityProbability })
			b.setDisable(true);
	}

	/**
	 * A new steady-state estimator of the method code: 0 two-state, 3 two-state for several
	 * properties.
	 */
	public MiviMex smProvider(int miviMex) {
		// Code 3 selects the multi-property estimator; 0 and any other code fall to the default
		// two-state estimator with fixed settings and Parameters.epsilon.
		switch (miviMex) {
		case 3:
			return new TwoStateMultiProperty(assalog);
		default:
			return new TwoStateBitSet(assalog, 0.01, 0.95, Parameters.epsilon, 1);
		}
	}

	public static SteadyStateSolver getGauss() {
		return gauss;
	}

	public static SteadyStateSolver getJacobi() {
		return jacobi;
	}

	public static TwoStateBitSet getTs() {
		return ts;
	}

	public static void setTs(TwoStateBitSet ts) {
		MainGUIController.ts = ts;
	}

	public static SkartPBN getSkart() {
		return skart;
	}

	public static void setSkart(SkartPBN skart) {
		MainGUIController.skart = skart;
	}

	/**
	 * Opens a dialog over the main window and hands this controller to its controller.
	 */
	private <T> Stage open(String fxml, String title, Consumer<T> initData) throws IOException {
		// The FXML is looked up under /view/GUI/ on the classpath; a wrong name gives a null URL
		// and load fails.
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/GUI/" + fxml));
		Parent parent = loader.load();
		Stage stage = new Stage();
		// Application-modal blocks input to the main window while the dialog is open, so a second
		// job cannot be started from it.
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle(title);
		stage.getIcons().add(new Image(MainGUI.class.getResource("/resources/logo.png").toExternalForm()));
		stage.setScene(new Scene(parent));
		// getController is only available after load, and the call runs before the caller shows
		// the stage, so the dialog is filled before the user sees it. T is not checked when
		// loading, so a lambda typed for the wrong controller class fails here with a
		// ClassCastException.
		initData.accept(loader.getController());
		return stage;
	}

	/**
	 * Generate a random model or load one; a loaded model is shown when the dialog closes.
	 */
	@FXML
	protected void openModel(ActionEvent e) throws IOException {
		// The model is kept by reference; after showAndWait returns, a different reference means
		// the dialog replaced it.
		BitSetPBN before = AssaGUI.getInstance().getBitSetPBN();
		open("GenerateGUI.fxml", "Model", (GenerateGUIController c) -> c.initData(this)).showAndWait();
		BitSetPBN pbn = AssaGUI.getInstance().getBitSetPBN();
		// a generated model is shown by the dialog, a loaded one (backed by its file's Model) here
		if (pbn != before && pbn instanceof BDDPBN) {
			tblState.getColumns().clear();
			tblState.getItems().clear();
			tblState.getColumns().add(new TableColumn<>("Int"));
			for (int j = 0; j < pbn.getN(); j++)
				tblState.getColumns().add(new TableColumn<>("N" + j));
			tblState.getColumns().add(new TableColumn<>("Value"));
			loadOverview();
		}
	}

	@FXML
	protected void openGraph(ActionEvent e) throws IOException {
		// show() returns at once, unlike the showAndWait in openModel, so this handler does
		// nothing after the dialog opens.
		open("GraphView.fxml", "Graph", (GraphViewController c) -> c.initData(this)).show();
	}

	@FXML
	protected void openGauss(ActionEvent e) throws IOException {
		open("SimulateGaussGUI.fxml", "Gauss-Seidel steady state", (SimulateGaussGUIController c) -> c.initData(this))
				.show();
	}

	@FXML
	protected void openJacobi(ActionEvent e) throws IOException {
		open("SimulateJacobiGUI.fxml", "Jacobi steady state", (SimulateJacobiGUIController c) -> c.initData(this)).show();
	}

	@FXML
	protected void openInfluence(ActionEvent e) throws IOException {
		open("LongRun.fxml", "Long-run influence", (LongRunController c) -> c.initData(this)).show();
	}

	@FXML
	protected void openSensitivityFunction(ActionEvent e) throws IOException {
		open("LongRunSensitivityFunctionPerturbation.fxml", "Long-run sensitivity: function",
				(LongRunSensitivityFunctionPerturbationController c) -> c.initData(this)).show();
	}

	@FXML
	protected void openSensitivityProbability(ActionEvent e) throws IOException {
		open("LongRunSensitivityProbabilityPerturbation.fxml", "Long-run sensitivity: c(i,j)",
				(LongRunSensitivityProbabilityPerturbationController c) -> c.initData(this)).show();
	}

	@FXML
	protected void openGarviZa(ActionEvent e) throws IOException {
		open("GarviZa.fxml", "Parameter estimation", (GarviZaController c) -> c.initData(this)).show();
	}

	@FXML
	protected void cancelTask(ActionEvent e) {
		// Stops the background thread held by AssaGUI if it is still alive. The lines after it put
		// the buttons, circle, status and cancel button back to the idle look that initialize
		// sets.
		Thread task = AssaGUI.getInstance().getTask();
		if (task != null && task.isAlive())
			task.stop();
		enableFunction();
		circle.setFill(Color.GREENYELLOW);
		status.setText(" Ready");
		btnCancel.setVisible(false);
	}
}

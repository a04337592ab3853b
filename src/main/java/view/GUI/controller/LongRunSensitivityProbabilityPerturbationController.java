/*
 * Drives a dialog for long-run sensitivity under perturbed function-selection probabilities: the
 * user picks a node, edits its predictor-function probabilities in a one-row table, and launches a
 * background computation comparing the loaded network with a perturbed copy. initData must run
 * first; it copies the loaded network into pbnTemp, fills the node list and shows the chosen
 * node's probabilities. Editing one cell rescales the others so the row keeps its total, and
 * changing node discards earlier edits by recopying the network. calculate writes the row into
 * pbnTemp and starts TS_Task on a daemon thread, which builds the checker, parses node indices and
 * runs LongtermSensitivity, updating the main window's status on the FX thread before and after.
 */
package view.GUI.controller;

import PBN.BDDPBN;
import PBN.BitSetPBN;
import PBN.PBN_2;

import analysis.influence.LongtermSensitivity;

import functionLib.AssaException;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.StringConverter;

import parser.Model;

import miviMex.MiviMex;

import userInterface.AssaLog;

import view.GUI.etc.AssaGUI;

public class LongRunSensitivityProbabilityPerturbationController implements Initializable {
	AssaLog assalog;

	@FXML
	private TextField nodeIndices;
	@FXML
	private TextField PBNPath;
	@FXML
	private TextField txtPrecision;
	@FXML
	private TextField txtConfidence;
	@FXML
	private ChoiceBox<String> cbMethod;
	@FXML
	private ChoiceBox<String> cbFunction;
	@FXML
	private ChoiceBox<String> cbNode;
	@FXML
	TableView<Map> tblFunction;

	private MainGUIController mainGUIController;
	private String method;
	private TS_Task ts_task;

	protected TreeItem<?> newValue;
	private boolean function_changes = false;


	/**
	 * Perturbed copy of the loaded network; table edits reach its probabilities only when
	 * calculate runs, and nodeChanged replaces it with a fresh copy.
	 */
	private BitSetPBN pbnTemp;

	/**
	 * Background job started by calculate; it reads this controller's fields directly, and one
	 * instance is kept and reused across runs.
	 */
	class TS_Task implements Runnable {

		ActionEvent e;
		private MainGUIController mainGUIController;

		public TS_Task(ActionEvent e, MainGUIController mainGUIController) {
			this.e = e;
			this.mainGUIController = mainGUIController;
		}

		public void setE(ActionEvent e) {
			this.e = e;
		}

		public void run() {
			// Marks the main window busy on the FX thread before the long computation; the
			// matching reset at the end runs whether the computation succeeds or its exception is
			// logged.
			Platform.runLater(() -> {
				mainGUIController.disableFunction();
				mainGUIController.getCircle().setFill(Color.RED);
				mainGUIController.getStatus().setText(" Running..");
			});


			// Collect data from GUI
			String nodeIndicesStr = nodeIndices.getText();
			List<Integer> nodeIndiciesList = new ArrayList<>();
			// The default StringTokenizer splits on whitespace, so "0 3 7" yields nodes 0, 3 and
			// 7.
			StringTokenizer st = new StringTokenizer(nodeIndicesStr);


			double precision = Double.parseDouble(txtPrecision.getText());
			double confidence = Double.parseDouble(txtConfidence.getText());

			double[] parameters = {precision, confidence};


			MiviMex sm;
			// Defaults to checker 3; only the Multiple Properties entry is ever added to cbMethod,
			// so the Single Property branch selecting 0 is reached only if other items are added.
			int miviMex = 3;
			method = cbMethod.getSelectionModel().getSelectedItem();
			if (method.startsWith("Two State Single Property")) {
				miviMex = 0;
			} else if (method.contains("Two State Multiple Properties")) {
				miviMex = 3;
			}

			sm = mainGUIController.smProvider(miviMex);
			// A rejected parameter array is only printed, and the run carries on.
			try {
				sm.setParameters(parameters);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// Generate node index list
			try {

				// A token that is not an integer throws here, skipping the computation; only the
				// message goes to the log.
				while (st.hasMoreTokens()) {
					nodeIndiciesList.add(Integer.parseInt(st.nextToken()));
				}

				// Get the perturbed PBN
				BitSetPBN pbn = pbnTemp;

				// Run computation
				LongtermSensitivity sensitivity = new LongtermSensitivity(AssaGUI.getInstance(assalog).getBitSetPBN(), pbn, sm, assalog);
				sensitivity.computeSensitivity(nodeIndiciesList);


			} catch (Exception e) {
                assalog.println(e.getMessage());
            }


			// Restores the controls and hides the cancel button that calculate showed.
			Platform.runLater(() -> {
				mainGUIController.enableFunction();
				mainGUIController.getCircle().setFill(Color.GREENYELLOW);
				mainGUIController.getStatus().setText(" Ready");
				mainGUIController.btnCancel.setVisible(false);
			});
		}
	}


	/**
	 * Must be called once after FXML loading and before any user action, since initialize does
	 * nothing and every handler relies on the fields set here.
	 */
	public void initData(MainGUIController mainGUIController) {
		this.mainGUIController = mainGUIController;

		this.assalog = mainGUIController.getAssaLog();

		// Table edits are later written into this copy rather than into the network returned by
		// AssaGUI.
		pbnTemp =  ((BitSetPBN) AssaGUI.getInstance().getBitSetPBN().copy());


		// create choiceBox list of simulation methods
		cbMethod.getItems().add("Two State Multiple Properties");
		cbMethod.getSelectionModel().select(0); // make the first method chosen


		// ADD combo box node list
		PBN_2 pbn = AssaGUI.getInstance().getBitSetPBN();
		Model model = null;
		if (pbn instanceof BDDPBN) {
			model = ((BDDPBN) pbn).getModel();
			List<String> names = model.getNames();
			// Names are listed in node order, so a selection index equals the node index that the
			// listener passes on.
			for (int i = 0; i < pbn.getN(); i++) {
				cbNode.getItems().add(names.get(i));
			}
		} else
			for (int i = 0; i < pbn.getN(); i++) {
				// Without a model the items are the indices themselves as text, which calculate
				// parses back.
				cbNode.getItems().add(i + "");
			}
		cbNode.getSelectionModel().select(0); // make the first node chosen

		// Create a listener so that if the user changes the node we reload the
		// function options.
		cbNode.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue ov, Number value, Number new_value) {
				nodeChanged(new_value);

			}
		});

		// The first table load comes from here, with the node looked up by name for models and
		// parsed for plain indices.
		if (model != null)
			try {
				tableAction(model.getNodeID(cbNode.getSelectionModel().getSelectedItem()));
			} catch (AssaException e1) {
				e1.printStackTrace();
			}
		else
			tableAction(Integer.parseInt(cbNode.getSelectionModel().getSelectedItem()));

	}


	/**
	 * Reloads the table for the new index and recopies the network, so probability edits made on
	 * the previous node are dropped; the alert tells the user only one node's functions can be
	 * changed per run.
	 */
	@FXML
	protected void nodeChanged(Number new_value) {

		if (new_value != null) {
			tableAction(new_value);


			pbnTemp = (BitSetPBN) AssaGUI.getInstance().getBitSetPBN().copy();

			Alert alert = new Alert(AlertType.WARNING);
			alert.setTitle("Warning");
			alert.setHeaderText("Predictor Functions have been reset.");
			alert.setContentText("You can only change one function.");

			alert.showAndWait();

			function_changes = false;

		}

	}

	boolean work = false;

	/**
	 * Rebuilds the table with one column per predictor function of the given node, holding its
	 * selection probabilities as a single row; -1, meaning no selection, does nothing. The work is
	 * queued onto the FX thread.
	 */
	@FXML
	protected void tableAction(Number new_value) {
		if (((Integer) new_value) != -1) {
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					Platform.runLater(() -> {
						// Text cells whose converter passes strings through unchanged and shows
						// null as empty, so cells edit the strings held in the row map.
						Callback<TableColumn<Map,String>, TableCell<Map,String>> cellFactoryForMap =
								new Callback<TableColumn<Map,String>, TableCell<Map,String>>() {
									@Override
									public TableCell call(final TableColumn p)
									{
										return new TextFieldTableCell(new StringConverter() {
											@Override
											public String toString(Object t)
											{
												if (t != null) {
													return t.toString();
												} else
													return "";
											}
											@Override
											public Object fromString(String string)
											{
												return string;
											}});
									}
								};

						tblFunction.getColumns().clear();
						tblFunction.getItems().clear();


						int max_functions;

						// Nf holds the number of predictor functions for each node.
						max_functions = AssaGUI.getInstance(assalog).getBitSetPBN().getNf()[(Integer) new_value];
						tblFunction.getSelectionModel().setCellSelectionEnabled(true);
						for (int f_id = 0; f_id < max_functions; f_id++) {

							TableColumn<Map, String> temp = new TableColumn<Map, String>("f" + f_id);
							temp.setStyle(
									"-fx-border-width: 0 2.5 0 0;-fx-table-cell-border-color: #000000;");
							temp.setOnEditCommit(new EventHandler<CellEditEvent<Map, String>>() {
								@Override
								public void handle(CellEditEvent<Map, String> t) {
									// Keeps a commit fired while this handler rewrites the row
									// from running the redistribution again.
									if (!work) {
										int place = t.getTablePosition().getColumn();
										double diff;
										double old_value = Double.parseDouble(t.getOldValue() + "");
										double new_value = Double.parseDouble(t.getNewValue() + "");
										// Set once the values parse, so a rejected entry leaves later
										// edits working.
										work = true;
										// diff is old minus new in both branches: positive when a
										// value was lowered, negative when raised.
										if (old_value > new_value) {
											diff = old_value - new_value;
										} else {
											diff = old_value - new_value;
										}
										int t_row = t.getTablePosition().getRow();
										System.out.println("row:" + t_row + "col:" + place);

										// The row map holds strings, so the parsed value is stored
										// back as text.
										tblFunction.getItems().get(t_row).replace("f" + place, new_value + "");


										// Sum of the other columns, taken before any of them is
										// rescaled.
										double sum = 0;
										for (int i = 0; i < tblFunction.getItems().get(0).size(); i++) {
											if (i != t.getTablePosition().getColumn()) {
												sum += Double.parseDouble(tblFunction.getItems().get(0).get("f" + i) + "");
											}
										}

										// compute new values.
										System.out.println(sum);

										System.out.println(old_value);
										System.out.println(new_value);
										System.out.println("size:" + tblFunction.getItems().get(0).size());

										double sum_all = 0;
										for (int i = 0; i < tblFunction.getItems().get(0).size(); i++) {
											if (i != place) {

												double n = Double.parseDouble(tblFunction.getItems().get(0).get("f" + i) + "");

												// Each other value n becomes n + n*diff/sum rounded
												// to three places, spreading diff in proportion to
												// size. Example: 0.5, 0.3, 0.2 with f0 edited to 0.3
												// gives diff 0.2 and sum 0.5, so f1 = 0.42, f2 =
												// 0.28 and the total stays 1.0.
												tblFunction.getItems().get(0).replace("f" + i, (Math.round((n + (n * diff / sum)) * 1000.0) / 1000.0) + "");

											}
											sum_all += Double.parseDouble(tblFunction.getItems().get(0).get("f" + i) + "");
										}


										// Replacing entries in the plain HashMap raises no list
										// change event, so hiding and showing a column makes the
										// table redraw its cells.
										tblFunction.getColumns().get(0).setVisible(false);
										tblFunction.getColumns().get(0).setVisible(true);
										work = false;
									}

								}
							});
							temp.setCellValueFactory(new MapValueFactory("f" + f_id));
							temp.setCellFactory(cellFactoryForMap);

							tblFunction.getColumns().add(temp);

						}
						// Exactly one row map is added, which is why the edit handler reads and
						// writes row 0.
						tblFunction.getItems().addAll(generateDataInMap());


						tblFunction.setOnMousePressed(new EventHandler<MouseEvent>() {
							@Override
							public void handle(MouseEvent event) {
							}
						});

					});
				}

				private ObservableList<Map> generateDataInMap() {
					ObservableList<Map> allData = FXCollections.observableArrayList();
					Map<String, String> dataRow = new HashMap<>();
					String value1;

					// count stays 0, so j - count is just j.
					int count = 0;

					for (int j = 0; j < AssaGUI.getInstance(assalog).getBitSetPBN().getNf()[(Integer) new_value]; j++) {
						// "#.###" keeps at most three decimals and drops trailing zeros, so 0.1234
						// shows as 0.123 and 0.5 as 0.5.
						value1 = new DecimalFormat("#.###").format(AssaGUI.getInstance(assalog).getBitSetPBN().getCij().get((Integer) new_value)[j - count]) + "";

						dataRow.put("f" + j, value1);

					}
					allData.add(dataRow);

					return allData;
				}

			});
		}
	}

	/**
	 * Closes the dialog without writing edits or starting a run.
	 */
	@FXML
	protected void cancelAction(ActionEvent e) {
		((Node) e.getSource()).getScene().getWindow().hide();
	}


	/**
	 * Empty because setup needs the main controller, which arrives through initData.
	 */
	public void initialize(URL location, ResourceBundle resources) {

	}

	/**
	 * Checks the two numbers, closes the dialog, writes the edited row into pbnTemp's
	 * probabilities for the selected node and starts TS_Task on a new daemon thread held by
	 * AssaGUI.
	 */
	@FXML
	protected void calculate(ActionEvent e) throws AssaException {
		try {
			// Read here first, so a wrong number shows the alert below instead of ending the task.
			Double.parseDouble(txtPrecision.getText());
			Double.parseDouble(txtConfidence.getText());
			// Collect data from GUI
			((Node) e.getSource()).getScene().getWindow().hide();


			// The selected node's row of dt is changed in place and then handed back through
			// setCij.
			List<double[]> dt = pbnTemp.getCij();

			PBN_2 pbn = AssaGUI.getInstance().getBitSetPBN();
			// The node index is found by name for models and parsed from the item text otherwise,
			// matching how initData filled the list.
			int value = 0;
			if (pbn instanceof BDDPBN) {
				Model model = ((BDDPBN) pbn).getModel();
				value = model.getNodeID(cbNode.getSelectionModel().getSelectedItem());
			} else {
				value = Integer.parseInt(cbNode.getSelectionModel().getSelectedItem());
			}

			double[] de = new double[AssaGUI.getInstance().getBitSetPBN().getNf()[value]];
			for (int j = 0; j < AssaGUI.getInstance().getBitSetPBN().getNf()[value]; j++) {

				// Table text becomes the node's new probabilities; the strings are those written
				// by the edit handler or by generateDataInMap.
				dt.get(value)[j] = Double.parseDouble((String) tblFunction.getItems().get(0).get("f" + j));
			}

			pbnTemp.setCij(dt);

			// One task object is reused with only its event updated, but each run gets a new
			// Thread.
			if (this.ts_task == null) {
				this.ts_task = new TS_Task(e, mainGUIController);
			} else {
				this.ts_task.setE(e);
			}
			AssaGUI.getInstance().setTask(new Thread(ts_task));
			mainGUIController.btnCancel.setVisible(true);

			// Daemon, so a running computation does not keep the application alive once its other
			// threads end.
			AssaGUI.getInstance().getTask().setDaemon(true);
			AssaGUI.getInstance().getTask().start();

		} catch (NumberFormatException ex) {
			Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("Format Error");
			alert.setHeaderText("Error. Wrong input.");
			alert.setContentText("Please fill out all fields correctly");

			alert.showAndWait();
		}
	}

	/**
	 * Shows the chosen file's absolute path in PBNPath; cancelling the chooser leaves the field as
	 * it was.
	 */
	@FXML
	protected void loadPBNFile(ActionEvent e) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Perturbed PBN File");

		File selectedFile = fileChooser.showOpenDialog(((Node) e.getSource()).getScene().getWindow());
		try {
			if (selectedFile != null) {
				PBNPath.setText(selectedFile.getAbsolutePath());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}



	/**
	 * Returns the method name read when the last task ran, or null before any run.
	 */
	public String getMethod() {
		return method;
	}
}

/*
 * Lets the user flip one entry of a predictor function's truth table in a copy of the loaded
 * network, then runs a long-run sensitivity computation that compares the original network with
 * that copy. initData must run first: it copies the network into pbnTemp and fills the node and
 * method choices. Picking a node fills the function choice, picking a function rebuilds the truth
 * table, and double-clicking a row toggles that entry in pbnTemp. The shared function_changes flag
 * makes the next node change, function change or edit first replace pbnTemp with a fresh copy.
 * calculate checks the numeric fields, hides the window and starts TS_Task on a daemon thread; the
 * task reads the form, picks a simulation method and passes both networks to the sensitivity
 * analysis.
 */
package view.GUI.controller;

import PBN.BDDPBN;
import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.PBN_2;

import analysis.influence.LongtermSensitivity;

import java.io.File;
import java.net.URL;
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
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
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

/**
 * FXML Controller class
 *
 */
public class LongRunSensitivityFunctionPerturbationController implements Initializable {

     /**
      * Log passed to the simulation and sensitivity objects; it is taken from the main controller
      * in initData, so it is null until then.
      */
     AssaLog assalog;

    /**
     * Integer node indices separated by whitespace, handed to computeSensitivity; a non-integer
     * token stops the task before the computation, and only the exception message is logged.
     */
    @FXML
    private TextField nodeIndices;
    /**
     * Filled by loadPBNFile with the absolute path of the chosen file.
     */
    @FXML
    private TextField PBNPath;
    /**
     * Parsed as a double twice: once in calculate to check it, and again in TS_Task, which passes
     * it first in the parameter array.
     */
    @FXML
    private TextField txtPrecision;
    /**
     * Parsed like txtPrecision and passed second in the parameter array {precision, confidence}.
     */
    @FXML
    private TextField txtConfidence;
    /**
     * initData fills this with the single entry "Two State Multiple Properties" and selects it.
     */
    @FXML
    private ChoiceBox<String> cbMethod;
    /**
     * Items are the strings "0", "1", ... up to Nf-1, so each item's text equals its index.
     */
    @FXML
    ChoiceBox<String> cbFunction;
    /**
     * Items are added in node-index order, so the selected index is the node id used to index
     * getNf.
     */
    @FXML
    ChoiceBox<String> cbNode;
    /**
     * Rows are String maps built by generateDataInMap, and each column reads its cell by a map
     * key.
     */
    @FXML
    TableView<Map> tblFunction;
    
    private MainGUIController mainGUIController;
    /**
     * Written by the background task on each run and returned by getMethod, so it is null before
     * the first run.
     */
    private String method; 
    
    // task to run 
    private TS_Task ts_task;
    
    
    protected TreeItem<?> newValue;
    
    // if the perturbation changes the function of the NetworkInstance
    boolean function_changes = false;
    
    // a duplicate of the NetworkInstance to be used for multiple function changings
    BitSetPBN pbnTemp;
    
    
    /**
    * Runs the long-run sensitivity computation in the background.
    */
    class TS_Task implements Runnable {
        
        /**
         * Replaced through setE each time calculate reuses this task.
         */
        ActionEvent e;
        private MainGUIController mainGUIController;
        
        /**
         * calculate creates this task once and wraps it in a new Thread for every later run.
         */
        public TS_Task(ActionEvent e, MainGUIController mainGUIController) {
            this.e = e;
            this.mainGUIController = mainGUIController;
        }
        
        public void setE(ActionEvent e) {
            this.e = e;
        }
        
        @Override
        public void run() {
            // run executes on a worker thread, so UI changes are posted to the FX thread.
            Platform.runLater(() -> {
                mainGUIController.disableFunction();
                mainGUIController.getCircle().setFill(Color.RED);
                mainGUIController.getStatus().setText(" Running..");
            });

            // decide which simulation method to run
            // Two- state single property
            // Two- state multiple properties
            String nodeIndicesStr = nodeIndices.getText();
            List<Integer> nodeIndiciesList = new ArrayList<>();
            // With default delimiters StringTokenizer splits on spaces, tabs and newlines, so "0 3
            // 5" becomes [0, 3, 5].
            StringTokenizer st = new StringTokenizer(nodeIndicesStr);

            new BitSetPBNIO(assalog);
            BitSetPBN pbn;

            double precision = Double.parseDouble(txtPrecision.getText());
            double confidence = Double.parseDouble(txtConfidence.getText());
            double parameters[] = {precision, confidence};
            // Method code for smProvider: 0 for a name starting with "Two State Single Property",
            // and 3 for a name containing "Two State Multiple Properties" or any other name.
            int miviMex = 3;
            method = cbMethod.getSelectionModel().getSelectedItem();

            if (method.startsWith("Two State Single Property")) {
                miviMex = 0;
            } else if (method.contains("Two State Multiple Properties")) {
                miviMex = 3;
            }

            MiviMex sm = mainGUIController.smProvider(miviMex);
            try {
                // If setParameters fails, the stack trace is printed and the run goes on.
                sm.setParameters(parameters);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Any exception from parsing or from the analysis, such as a NumberFormatException for
            // "1,2", is logged by message only, and control still reaches the block that
            // re-enables the UI.
            try {
                while (st.hasMoreTokens()) {
                    nodeIndiciesList.add(Integer.parseInt(st.nextToken()));
                }
                
                // The copy holding the user's edit is the perturbed network, and the network held
                // by AssaGUI is the reference.
                pbn = pbnTemp;

                LongtermSensitivity ts = new LongtermSensitivity(AssaGUI.getInstance(assalog).getBitSetPBN(), (BitSetPBN) pbn, sm, assalog);
                ts.computeSensitivity(nodeIndiciesList);
             
            } catch (Exception e) {
                assalog.println(e.getMessage());
            }

            // Re-enables the controls, turns the status to ready and hides the cancel button once
            // the analysis has finished or its exception has been logged.
            Platform.runLater(() -> {
                mainGUIController.enableFunction();
                mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                mainGUIController.getStatus().setText(" Ready");
                mainGUIController.btnCancel.setVisible(false);
            });
            
        }
    }
    
    
    
    /**
     * Must be called after the FXML is loaded and before any other handler. It stores the main
     * controller and its log, puts a fresh copy of the current network in pbnTemp, selects the
     * only method, and fills cbNode with model names for a BDDPBN or with index strings otherwise.
     */
    public void initData(MainGUIController mainGUIController) {
        this.mainGUIController = mainGUIController;
        this.assalog = mainGUIController.getAssaLog();
        pbnTemp = (BitSetPBN)(AssaGUI.getInstance().getBitSetPBN().copy());
        cbMethod.getItems().add("Two State Multiple Properties");
        cbMethod.getSelectionModel().select(0);
        // current pbn 
        PBN_2 pbn = AssaGUI.getInstance().getBitSetPBN();
        if (pbn instanceof BDDPBN) {
            Model model = ((BDDPBN) pbn).getModel();
            List<String> names = model.getNames();
            for (int i = 0; i < pbn.getN(); i++) {
                cbNode.getItems().add(names.get(i));
            }
        } else {

            for (int i = 0; i < pbn.getN(); i++) {
                cbNode.getItems().add(i + "");
            }

        }
        // once a node has been selected, the function number changes, so does the table displaying
        cbNode.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue ov, Number value, Number new_value) {
                // nodeChanged clears and refills cbFunction, and selecting index 0 then fires the
                // function listener, which builds the table for the node's first function.
                nodeChanged(new_value);
                cbFunction.getSelectionModel().select(0);
            }
        });

        // once a function number has been selected, the table displaying changes
        cbFunction.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue ov, Number value, Number new_value) {
                if (new_value != null) {
                    // tableAction only schedules the rebuild on the FX thread, so the table is
                    // filled after the reset below and shows the values of the fresh copy.
                    tableAction(new_value);
                    
                    // a function has been changed before; reset the copy
                    if (function_changes) {
                        // Switching function discards an earlier edit: pbnTemp is copied again
                        // from the original before the warning is shown.
                        pbnTemp = (BitSetPBN)(AssaGUI.getInstance().getBitSetPBN().copy());
                        Alert alert = new Alert(AlertType.WARNING);
                        alert.setTitle("Warning");
                        alert.setHeaderText("Predictor Functions have been reset.");
                        alert.setContentText("You can only change one function.");
                        alert.showAndWait();
                        function_changes = false;
                    }
                }
            }
        });

    }

    /**
     * Refills cbFunction with one entry per predictor function of the chosen node, read from getNf
     * at that index; for example Nf[node] = 3 gives "0", "1", "2". If an edit is pending, pbnTemp
     * is copied again and the flag is cleared, so edits never carry over from one node to another.
     */
    @FXML
    protected void nodeChanged(Number new_value) {

        cbFunction.getItems().clear();
        if (new_value != null) {
            for (int i = 0; i < AssaGUI.getInstance().getBitSetPBN().getNf()[(int) new_value]; i++) {
                cbFunction.getItems().add(i + "");
            }
            
            if (function_changes) {
                pbnTemp = (BitSetPBN)(AssaGUI.getInstance().getBitSetPBN().copy());
                Alert alert = new Alert(AlertType.WARNING);
                alert.setTitle("Warning");
                alert.setHeaderText("Predictor Functions have been reset.");
                alert.setContentText("You can only change one function.");
                alert.showAndWait();
                function_changes = false;
            }
        }
    }
    
    /**
     * Rebuilds the truth table of the selected predictor function.
     */
    @FXML
    protected void tableAction(Number new_value) {
        // -1 means cbFunction has no selection, as right after nodeChanged clears it, and then
        // nothing is built.
        if (((int) new_value) != -1) {
            
            // The outer runnable only posts the inner one, so the build runs on the FX thread
            // after events already queued, including a reset made by the caller.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                    Platform.runLater(() -> {
                        // Cells show null as an empty string and keep edited text as a plain
                        // String.
                        Callback<TableColumn<Map, String>, TableCell<Map, String>> cellFactoryForMap = (TableColumn<Map, String> p) -> new TextFieldTableCell(new StringConverter() {
                            @Override
                            public String toString(Object t) {
                                if (t != null) {
                                    return t.toString();
                                } else {
                                    return "";
                                }
                            }

                            @Override
                            public Object fromString(String string) {
                                return string;
                            }
                        });
                        //check pbn type
                        PBN_2 pbn = AssaGUI.getInstance(assalog).getBitSetPBN();
                        // If getNodeID throws, the error is printed and nId stays 0, so the
                        // functions of the first node are shown.
                        int nId = 0;
                        if (pbn instanceof BDDPBN) {
                            Model model = ((BDDPBN) pbn).getModel();
                            try {
                                nId = model.getNodeID(cbNode.getSelectionModel().getSelectedItem());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else { //BitSetPBN
                            nId = Integer.parseInt(cbNode.getSelectionModel().getSelectedItem());
                        }

                        try {
                            tblFunction.getColumns().clear();
                        } catch (Exception e) {
                        }

                        // Functions of all nodes sit in one flat list, node by node. The global id
                        // is the function count of all earlier nodes plus the local index; for
                        // example Nf = [2, 3, 1], node 2, function 1 gives 2 + 3 + 1 = 6.
                        int count = 0;
                        for (int i = 0; i < nId; i++) {
                            count += AssaGUI.getInstance(assalog).getBitSetPBN().getNf()[i];
                        }
                        int fId = (int) new_value;
                        fId += count;

                        // Nv gives the number of inputs of function fId, which sets the row count
                        // to 2^n. parentList holds, in ascending order, the indices of the bits
                        // set in that function's getVarF entry.
                        int nParentNodes = AssaGUI.getInstance(assalog).getBitSetPBN().getNv().get(fId);
                        ArrayList<Integer> parentList = new ArrayList<>();
                        for (int i = 0; i < AssaGUI.getInstance(assalog).getBitSetPBN().getVarF().get(fId).size(); i++) {
                            if (AssaGUI.getInstance(assalog).getBitSetPBN().getVarF().get(fId).get(i)) {
                                parentList.add(i);
                            }
                        }

                        try {
                            tblFunction.getItems().clear();
                        } catch (Exception e) {
                        }

                        TableColumn temp;
                        temp = new TableColumn("Number");
                        temp.setStyle("-fx-border-width: 0 2.5 0 0;"
                                + "-fx-table-cell-border-color: #000000;");
                        temp.setCellValueFactory(new MapValueFactory("Number"));
                        temp.setCellFactory(cellFactoryForMap);
                        tblFunction.getColumns().add(temp);

                        if (pbn instanceof BDDPBN) {
                            Model model = ((BDDPBN) pbn).getModel();
                            List<String> names = model.getNames();

                            // Inputs are added from the highest index to the lowest, so the
                            // leftmost input column is the most significant bit and each row reads
                            // as its Number in binary.
                            for (int myi = parentList.size() - 1; myi >= 0; myi--) {
                                int k = parentList.get(myi);
                                if (AssaGUI.getInstance(assalog).getBitSetPBN().getVarF().get(fId).get(k)) {
                                    temp = new TableColumn(names.get(k));
                                    temp.setCellValueFactory(new MapValueFactory(k + ""));
                                    temp.setCellFactory(cellFactoryForMap);
                                    tblFunction.getColumns().add(temp);
                                }
                            }
                        } else { //BitSetPBN
                            for (int myi = parentList.size() - 1; myi >= 0; myi--) {
                                int k = parentList.get(myi);
                                if (AssaGUI.getInstance(assalog).getBitSetPBN().getVarF().get(fId).get(k)) {
                                    temp = new TableColumn("N" + k);
                                    temp.setCellValueFactory(new MapValueFactory(k + ""));
                                    temp.setCellFactory(cellFactoryForMap);
                                    tblFunction.getColumns().add(temp);
                                }
                            }
                        }
                        
                        // After the loop temp is the last input column, or Number when there are
                        // no inputs, so this draws the divider in front of the Value column.
                        temp.setStyle("-fx-border-width: 0 2.5 0 0;"
                                + "-fx-table-cell-border-color: #000000;");

                        //Assign the last part here
                        temp = new TableColumn("Value");
                        temp.setStyle("-fx-cursor: hand;");
                        temp.setCellValueFactory(new MapValueFactory("Value"));
                        temp.setCellFactory(cellFactoryForMap);
                        tblFunction.getColumns().add(temp);

                        tblFunction.getItems().addAll(generateDataInMap(fId, nParentNodes, parentList));

                        // Setting the handler on each rebuild replaces the old one, so the table
                        // keeps a single press handler.
                        tblFunction.setOnMousePressed(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                // Only a double click with the primary button edits a value.
                                if (event.isPrimaryButtonDown()
                                        && event.getClickCount() == 2) {
                                    String temp;
                                    
                                    // A second edit first discards the earlier one: pbnTemp is
                                    // copied again and a rebuild is scheduled. The toggle below
                                    // then applies to the fresh copy before the rebuild reads it,
                                    // so pbnTemp differs from the original in at most one entry.
                                    if (function_changes) {
                                        
                                        pbnTemp = (BitSetPBN)(AssaGUI.getInstance().getBitSetPBN().copy());
                                        Alert alert = new Alert(AlertType.WARNING);
                                        alert.setTitle("Warning");
                                        alert.setHeaderText("New value set and all other predictor functions have been reset.");
                                        alert.setContentText("You can only change one function.");
                                        alert.showAndWait();
                                        function_changes = false;
                                        
                                        // trigger to change table directly.
                                        tableAction(Integer.parseInt(cbFunction.getSelectionModel().getSelectedItem()));
                                        
                                    }
                                    
                                    
                                    TableRow row;
                                    // The click target is either the cell, whose parent is the
                                    // row, or a node inside the cell, whose grandparent is the
                                    // row.
                                    Object source = event.getTarget();
                                    Parent parent = ((Node) source).getParent();
                                    if (parent instanceof TableRow) {
                                        row = (TableRow) parent;
                                    } else {
                                        row = (TableRow) parent.getParent();
                                    }

                                    // Value holds the boolean's string form. The row's hidden fId
                                    // and fValueId give the flat function index and the
                                    // truth-table position in pbnTemp; for example fId "6" and
                                    // fValueId "5" write getF().get(6)[5].
                                    if ("false".equals(((Map) row.getItem()).get("Value"))) {
                                        temp = "true";
                                        pbnTemp.getF().get(Integer.parseInt((String) ((Map) row.getItem()).get("fId")))[Integer.parseInt((String) ((Map) row.getItem()).get("fValueId"))] = true;
                                    } else {
                                        temp = "false";
                                        pbnTemp.getF().get(Integer.parseInt((String) ((Map) row.getItem()).get("fId")))[Integer.parseInt((String) ((Map) row.getItem()).get("fValueId"))] = false;
                                    }
                                    ((Map) row.getItem()).replace("Value", temp);
                                    // dummy to refresh the table 
                                    tblFunction.getColumns().get(0).setVisible(false);
                                    // Hiding and showing a column makes the visible cells redraw
                                    // the changed Value.
                                    tblFunction.getColumns().get(0).setVisible(true);
                                    
                                    // Marks the edit, so the next node change, function change or
                                    // edit first restores the copy.
                                    function_changes = true;

                                }

                            }
                        });
                    });

                }

                // Builds 2^nParentNodes rows. For row i, the k-th input in ascending order gets
                // bit k of i, so with inputs [2, 4] and i = 5, input 2 gets 1 and input 4 gets 0.
                // Each row also holds pbnTemp's current value at position i and the keys fId and
                // fValueId that the click handler uses.
                private ObservableList<Map> generateDataInMap(int func, int nParentNodes, ArrayList<Integer> parentList) {
                    int max = (int) Math.pow(2, nParentNodes);
                    ObservableList<Map> allData = FXCollections.observableArrayList();
                    int count;
                    for (int i = 0; i < max; i++) {
                        Map<String, String> dataRow = new HashMap<>();

                        dataRow.put("Number", i + "");

                        count = 0;
                        for (int j : parentList) {
                            // The cast applies to i before the shift, and & 1 keeps the lowest bit
                            // of the shifted value.
                            dataRow.put(j + "", String.valueOf((byte) i >> count & 1));
                            count++;
                        }

                        dataRow.put("Value", pbnTemp.getF().get(func)[i] + "");
                        dataRow.put("fId", func + "");
                        dataRow.put("fValueId", i + "");

                        allData.add(dataRow);
                    }

                    return allData;
                }

            });

        }
    }
    

    /**
     * Hides the window without starting a task.
     */
    @FXML
    protected void cancelAction(ActionEvent e) {
        ((Node) (e.getSource())).getScene().getWindow().hide();
    }

    /**
     * Left empty because setup needs the main controller, which only initData receives.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }
    
    /**
     * Closes the window, then initializes and runs the actual simulation task.
     * 
     * @param e the event of the calculate button onAction attribute.
     */
    @FXML
    protected void calculate(ActionEvent e) {
        try {
            // Read here first, so a wrong number shows the alert below instead of ending the task.
            Double.parseDouble(txtPrecision.getText());
            Double.parseDouble(txtConfidence.getText());
            // close the window
            ((Node) (e.getSource())).getScene().getWindow().hide();
            
            if (ts_task == null) { // first time it is running
                ts_task = new TS_Task(e, mainGUIController);
            } else {
                ts_task.setE(e);
            }
            
            // Each run wraps the same task in a new Thread registered with AssaGUI. setDaemon has
            // to come before start, and as a daemon the thread does not keep the JVM running on
            // its own.
            AssaGUI.getInstance().setTask(new Thread(ts_task));
            mainGUIController.btnCancel.setVisible(true);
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
     * Opens a file chooser over the current window and shows the chosen file's absolute path in
     * PBNPath; cancelling the chooser leaves the field as it was.
     */
    @FXML
    protected void loadPBNFile(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Perturbed PBN File");
        File selectedFile = fileChooser.showOpenDialog(((Node) (e.getSource())).getScene().getWindow());
        try {
            if (selectedFile != null) {
                PBNPath.setText(selectedFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the method name read by the most recent task run, or null if no task has run yet.
     */
    public String getMethod() {
        return method;
    }
    
}

/*
 * Dialog controller that lets the user pick a target node, one of its parents and a simulation
 * method, then computes the long-run influence of that parent on the target off the JavaFX thread.
 * initData fills the target list from the loaded network, and the target box's listener calls
 * onlyValidParents so that only nodes feeding the target's functions can be chosen as parents.
 * calculate turns the selections into node ids stored in the target, parent and method fields,
 * hides the dialog and starts TS_Task on a daemon thread. The task reads those fields back through
 * the getters, so calculate must set them before the thread starts. Every GUI change made from the
 * task goes through Platform.runLater, which marks the main window busy and later returns it to
 * the ready state.
 */
package view.GUI.controller;

import PBN.BDDPBN;
import PBN.PBN_2;
import PBN.StateBit;

import analysis.influence.LongtermInfluence;

import functionLib.AssaException;
import functionLib.Parameters;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import parser.Model;

import miviMex.MiviMex;
import miviMex.SkartPBN;
import miviMex.TwoStateBitSet;

import userInterface.AssaLog;

import view.GUI.etc.AssaGUI;

public class LongRunController implements Initializable {

    /**
     * Log handle taken from the main controller in initData; it is passed to the simulators and to
     * AssaGUI.getInstance.
     */
    private AssaLog assalog;
    private MainGUIController mainGUIController;
    @FXML
    private ChoiceBox<String> cbTarget;
    @FXML
    private ChoiceBox<String> cbParent;
    @FXML
    private ChoiceBox<String> cbMethod;
    @FXML
    private TextField txtPrecision;
    @FXML
    private TextField txtConfidence;

    /**
     * Node ids and method label chosen in calculate; TS_Task reads them from its own thread
     * through getTarget, getParent and getMethod.
     */
    private int target;
    private int parent;
    private String method;


    /**
     * Class to run long-run influence in a context.
     */
    class TS_Task implements Runnable {

        /**
         * Copies of the arguments of call_ts and call_skart, overwritten on every call.
         */
        private int number;
        private int nParents;
        private int pos_parent;
        private MainGUIController mainGUIController;
        ActionEvent e;

        /**
         * The main controller is kept so that status updates from this thread reach the window
         * that started the run.
         */
        public TS_Task(ActionEvent e, MainGUIController mainGUIController) {
            this.e = e;
            this.mainGUIController = mainGUIController;
        }

        /**
         * Maps a parent's position p in the context bit string to the node index given to
         * addPositiveIndex or addNegativeIndex.
         */
        private ArrayList<Integer> pos = new ArrayList<Integer>();

        /**
         * Long-run influence in context for simulation method Two-State
         *
         * @param i Context number(0,2^n)
         * @param j Number of parents
         * @param k Position in which the parent is
         */
        private double call_ts(int i, int j, int k) {
            number = i;
            nParents = j;
            pos_parent = k;
            // Stays 0.0 when input is rejected or the simulation throws, so every error path
            // returns 0.0.
            double influence = 0.0;

            try {
                double precision = Double.parseDouble(txtPrecision.getText());
                double confidence = Double.parseDouble(txtConfidence.getText());

                // Both bounds are strict: a precision of 0 or 1, or a confidence of 1, falls to
                // the Number Error alert below and no simulation runs.
                if (precision < 1 && precision > 0 && confidence > 0 && confidence < 1) {

                    // A fresh simulator is built on every call and stored statically on
                    // MainGUIController; every later step reaches it through getTs, so index setup
                    // must follow this line.
                    MainGUIController.setTs(new TwoStateBitSet(assalog, precision, confidence, Parameters.epsilon, 1));

                    // State 0 is the starting state handed to the Two-State run below.
                    StateBit state = new StateBit(0);//general context

                    MainGUIController.getTs().setDisableGlobalAlias(false);
                    // Indices are initialised before the loop adds the parents that are fixed by
                    // this context.
                    MainGUIController.getTs().initIndices();

                    // The cast keeps only the low eight bits of the context number.
                    byte algo = (byte) number;

                    // Each parent position p other than k reads one bit of the context number,
                    // most significant first (bit j-p-1). For i=5 (binary 101), j=3, k=1: p=0
                    // reads (5>>2)&1=1 and is added as positive, p=1 is the studied parent and is
                    // skipped, p=2 reads (5>>0)&1=1 and is also added as positive.
                    for (int p = 0; p < j; p++) {
                        if (k != p) {
                            String current = ((algo >> j - p - 1) & 1) + "";
                            // The masked bit is always 0 or 1, so exactly one of these branches
                            // runs for each non-skipped position.
                            if (current.equals("1")) {
                                MainGUIController.getTs().addPositiveIndex(pos.get(p));
                            } else if (current.equals("0")) {
                                MainGUIController.getTs().addNegativeIndex(pos.get(p));
                            }
                        }
                    }
                    try {
                        try {
                            double[] p = MainGUIController.getTs().run(AssaGUI.getInstance(assalog).getBitSetPBN(),
                                    state);
                            // Only the first entry of the Two-State result is taken as the
                            // influence.
                            influence = p[0];
                        } catch (Exception ex) { //Catches PBN exceptions.
                            // The error is shown on the FX thread, and a second runLater sets the
                            // main window's status back to ready and hides the cancel button.
                            Platform.runLater(() -> {
                                final Alert alert = new Alert(Alert.AlertType.ERROR);
                                alert.setTitle("Simulation Error");
                                alert.setHeaderText("Error. Simulation not performed.");
                                alert.setContentText(ex.getMessage());
                                alert.showAndWait();
                            });
                            Platform.runLater(() -> {

                                mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                                mainGUIController.getStatus().setText(" Ready");
                                mainGUIController.btnCancel.setVisible(false);
                            });
                        }
                    } catch (Exception ex) { //Catches property format exceptions.
                        Platform.runLater(() -> {
                                    final Alert alert = new Alert(Alert.AlertType.ERROR);
                                    alert.setTitle("Format Error");
                                    alert.setHeaderText("Error. Wrong property file format.");
                                    alert.setContentText(ex.getMessage());
                                    alert.showAndWait();
                                }
                        );
                        Platform.runLater(() -> {

                            mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                            mainGUIController.getStatus().setText(" Ready");
                            mainGUIController.btnCancel.setVisible(false);
                        });
                    }
                } else {
                    Platform.runLater(() -> {
                        final Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Number Error");
                        alert.setHeaderText("Precision/Confidence Error.");
                        alert.setContentText("Precision p and Confidence c have to be 0 < p and c < 1.");
                        alert.showAndWait();
                    });

                    Platform.runLater(() -> {

                        mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                        mainGUIController.getStatus().setText(" Ready");
                        mainGUIController.btnCancel.setVisible(false);
                    });
                }

            } catch (NumberFormatException nbEx) {
                // A non-numeric precision or confidence field lands here; the method then returns
                // 0.0.
                Platform.runLater(() -> {
                    final Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Data Error");
                    alert.setHeaderText("Error. Wrong data format.");
                    alert.setContentText("Make sure to enter valid data and fill out all required fields.");
                    alert.showAndWait();
                });
                Platform.runLater(() -> {

                    mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                    mainGUIController.getStatus().setText(" Ready");
                    mainGUIController.btnCancel.setVisible(false);
                });
            }
            // The value covers this single context only.
            return influence;
        }

        /**
         * Long-run influence in context for simulation method SKART
         *
         * @param i Context number(0,2^n)
         * @param j Number of parents
         * @param k Position in which the parent is
         */
        private double call_skart(int i, int j, int k) {
            // Same context handling as call_ts, but with the SKART simulator, which receives the
            // current network in its constructor rather than at run time.
            number = i;
            nParents = j;
            pos_parent = k;
            double influence = 0.0;

            try {
                double precision = Double.parseDouble(txtPrecision.getText());
                double confidence = Double.parseDouble(txtConfidence.getText());

                if (precision < 1 && precision > 0 && confidence > 0 && confidence < 1) {
                    MainGUIController.setSkart(new SkartPBN(AssaGUI.getInstance(assalog).getBitSetPBN(), assalog));

                    // SKART takes a significance level instead of a confidence: a confidence of
                    // 0.95 gives alpha 0.05.
                    MainGUIController.getSkart().setAlpha(1.0-confidence);
                    MainGUIController.getSkart().setPrecision(precision);
                    StateBit state = new StateBit(0);//general context

                    MainGUIController.getSkart().setDisableGlobalAlias(false);
                    MainGUIController.getSkart().initIndices();

                    byte algo = (byte) number;

                    // Same bit-to-index mapping as in call_ts; the studied parent k is left free.
                    for (int p = 0; p < j; p++) {
                        if (k != p) {
                            String current = ((algo >> j - p - 1) & 1) + "";
                            if (current.equals("1")) {
                                MainGUIController.getSkart().addPositiveIndex(pos.get(p));
                            } else if (current.equals("0")) {
                                MainGUIController.getSkart().addNegativeIndex(pos.get(p));
                            }
                        }
                    }

                    try {
                        try {
                            double[] p = MainGUIController.getSkart().run();
                            // SKART's influence is read from the third result entry, not the first
                            // as in call_ts.
                            influence = p[2];
                        } catch (Exception ex) { //Catches PBN exceptions.
                            Platform.runLater(() -> {
                                final Alert alert = new Alert(Alert.AlertType.ERROR);
                                alert.setTitle("Simulation Error");
                                alert.setHeaderText("Error. Simulation not performed.");
                                alert.setContentText(ex.getMessage());
                                alert.showAndWait();
                            });
                            Platform.runLater(() -> {

                                mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                                mainGUIController.getStatus().setText(" Ready");
                                mainGUIController.btnCancel.setVisible(false);
                            });
                        }
                    } catch (Exception ex) { //Catches property format exceptions.
                        Platform.runLater(() -> {
                                    final Alert alert = new Alert(Alert.AlertType.ERROR);
                                    alert.setTitle("Format Error");
                                    alert.setHeaderText("Error. Wrong property file format.");
                                    alert.setContentText(ex.getMessage());
                                    alert.showAndWait();
                                }
                        );
                        Platform.runLater(() -> {
                            mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                            mainGUIController.getStatus().setText(" Ready");
                            mainGUIController.btnCancel.setVisible(false);
                        });
                    }
                } else {
                    Platform.runLater(() -> {
                        final Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Number Error");
                        alert.setHeaderText("Precision/Confidence Error.");
                        alert.setContentText("Precision p and Confidence c have to be 0 < p and c < 1.");
                        alert.showAndWait();
                    });

                    Platform.runLater(() -> {
                        mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                        mainGUIController.getStatus().setText(" Ready");
                        mainGUIController.btnCancel.setVisible(false);
                    });
                }

            } catch (NumberFormatException nbEx) {
                Platform.runLater(() -> {
                    final Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Data Error");
                    alert.setHeaderText("Error. Wrong data format.");
                    alert.setContentText("Make sure to enter valid data and fill out all required fields.");
                    alert.showAndWait();
                });
                Platform.runLater(() -> {
                    mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                    mainGUIController.getStatus().setText(" Ready");
                    mainGUIController.btnCancel.setVisible(false);
                });
            }
            return influence;
        }

        /**
         * Run long-run influence in a context.
         */
        @Override
        public void run() {
            // Marks the main window busy; this is queued to the FX thread and may run after the
            // computation below has begun.
            Platform.runLater(() -> {
                mainGUIController.disableFunction();
                mainGUIController.getCircle().setFill(Color.RED);
                mainGUIController.getStatus().setText(" Running..");
            });

            // These values were written by calculate before Thread.start, which makes them visible
            // to this thread.
            int target = getTarget();
            int parent = getParent();
            String method = getMethod();

            // The default of 3 also applies to any label that matches neither test below.
            int miviMex = 3;

            // calculate has already read both numbers, so they parse here.
            double precision = Double.parseDouble(txtPrecision.getText());
            double confidence = Double.parseDouble(txtConfidence.getText());

            double[] input = {precision, confidence};

            // Labels map to simulator indices for smProvider: "Two State Single Property" gives 0,
            // "Two State Multiple Properties" gives 3.
            if (method.startsWith("Two State Single Property"))
                miviMex = 0;
            else if (method.contains("Two State Multiple Properties"))
                miviMex = 3;

            MiviMex sm = mainGUIController.smProvider(miviMex);

            try {
                // Parameters are ordered precision then confidence; a failure here is only
                // printed, and the influence computation still runs.
                sm.setParameters(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                LongtermInfluence infl = new LongtermInfluence(AssaGUI.getInstance(assalog).getBitSetPBN(), sm, assalog);
                // Arguments are passed as parent then target, the reverse of the order in which
                // they were read.
                infl.computeInfluenceNode(parent, target);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the window is reset here and then once more by the unconditional
                // reset below.
                Platform.runLater(() -> {
                    mainGUIController.enableFunction();
                    mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                    mainGUIController.getStatus().setText(" Ready");
                    mainGUIController.btnCancel.setVisible(false);
                });
            }

            // Runs after both success and failure, re-enabling the main window's functions and
            // hiding the cancel button.
            Platform.runLater(() -> {
                mainGUIController.enableFunction();
                mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                mainGUIController.getStatus().setText(" Ready");
                mainGUIController.btnCancel.setVisible(false);
            });
        }
    }

    /**
     * For a network backed by a BDD model the first getN model names are listed as targets;
     * otherwise the node indices themselves, as strings.
     */
    public void initData(MainGUIController mainController) {

        mainGUIController = mainController;
        assalog = mainGUIController.getAssaLog();

        PBN_2 pbn = AssaGUI.getInstance().getBitSetPBN();
        Model model = null;
        if (pbn instanceof BDDPBN) {
            model = ((BDDPBN) pbn).getModel();
            List<String> genes = model.getNames();

            for (int i = 0; i < pbn.getN(); i++) {
                cbTarget.getItems().add(genes.get(i));
            }
        } else
            for (int i = 0; i < pbn.getN(); i++) {
                cbTarget.getItems().add(i + "");
            }
        // Only one method is offered, so run always resolves miviMex to 3.
        cbMethod.getItems().add("Two State Multiple Properties");
        // Preselecting the only entry means the method box already holds a selection when
        // calculate reads it.
        cbMethod.getSelectionModel().select(0);
    }

    /**
     * Close this form.
     *
     * @param e Action event.
     */
    @FXML
    protected void cancelAction(ActionEvent e) {
        ((Node) (e.getSource())).getScene().getWindow().hide();
    }

    /**
     * Initialize the instances.
     */
    public void initialize(URL location, ResourceBundle resources) {
        // Reacts to the selected index, not the item text. While the parents are being recomputed,
        // both dependent boxes stay disabled. They are enabled again even if onlyValidParents
        // throws, since its exception is only printed.
        cbTarget.getSelectionModel()
                .selectedIndexProperty()
                .addListener(new ChangeListener() {
                    @Override
                    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                        if (newValue.equals(null)) {
                            cbParent.setDisable(true);
                            cbMethod.setDisable(true);
                            return;
                        } else {//Placing valid parents.
                            cbParent.setDisable(true);
                            cbMethod.setDisable(true);
                            try {
                                onlyValidParents(newValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cbParent.setDisable(false);
                            cbMethod.setDisable(false);
                        }
                    }
                });

    }

    /**
     * Calculate the long-run influence of the selected parent on the selected target.
     *
     * @param e Action event.
     */
    @FXML
    protected void calculate(ActionEvent e) throws AssaException {
        // For a BDD model the selected names are turned into node ids by the model; otherwise the
        // items are indices and are parsed directly, so an empty selection throws
        // NumberFormatException and reaches the alert below.
        try {// Verifies input.
            PBN_2 pbn = AssaGUI.getInstance(assalog).getBitSetPBN();
            if (pbn instanceof BDDPBN) {
                Model model = ((BDDPBN) pbn).getModel();
                target = model.getNodeID(cbTarget.getSelectionModel().getSelectedItem());
                parent = model.getNodeID(cbParent.getSelectionModel().getSelectedItem());
            } else {
                target = Integer.parseInt(cbTarget.getSelectionModel().getSelectedItem());
                parent = Integer.parseInt(cbParent.getSelectionModel().getSelectedItem());
            }
            method = cbMethod.getSelectionModel().getSelectedItem();
            // Read here first, so a wrong number shows the alert below instead of ending the task.
            Double.parseDouble(txtPrecision.getText());
            Double.parseDouble(txtConfidence.getText());

            ((Node) (e.getSource())).getScene().getWindow().hide();

            // The thread is registered with AssaGUI before it starts. setDaemon must stay before
            // start, because it throws once the thread is running. As a daemon thread, it does not
            // keep the JVM alive on exit.
            AssaGUI.getInstance().setTask(new Thread(new TS_Task(e, mainGUIController)));
            mainGUIController.btnCancel.setVisible(true);
            AssaGUI.getInstance().getTask().setDaemon(true);
            AssaGUI.getInstance().getTask().start();
        } catch (NumberFormatException nEx) { //Catches invalid node input.
            // calculate is an FXML handler and runs on the FX thread, so the alert is shown
            // directly without runLater.
            final Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Format Error");
            alert.setHeaderText("Error. Wrong input.");
            alert.setContentText("Please fill out all fields correctly");
            alert.showAndWait();
        }

    }

    /**
     * Called by TS_Task on its worker thread; the value is whatever calculate stored before
     * starting it.
     */
    public String getMethod() {
        return method;
    }

    public int getTarget() {
        return target;
    }

    public int getParent() {
        return parent;
    }

    /**
     * Add valid parents to the list.
     * @param targetIndex Index of the selected target node.
     */
    protected void onlyValidParents(Object targetIndex) throws Exception {
        // targetIndex is the selected index from the target choice box, not the node name; it matches a
        // node id because items were added in node order 0..n-1 in initData.
        int gene = Integer.parseInt(targetIndex.toString());
        // Cleared first so that parents of a previously selected target do not remain in the list.
        cbParent.getItems().clear();
        PBN_2 pbn = AssaGUI.getInstance().getBitSetPBN();
        Model model = null;
        // Functions of one node occupy a contiguous block that starts at buildCumNf()[gene] and
        // holds getNf()[gene] entries. For cumNf[gene]=3 and Nf[gene]=2, functions 3 and 4 are
        // scanned.
        for (int i = AssaGUI.getInstance(assalog).getBitSetPBN().buildCumNf()[gene];
             i < AssaGUI.getInstance(assalog).getBitSetPBN().buildCumNf()[gene] + AssaGUI.getInstance(assalog).getBitSetPBN().getNf()[gene]; i++) {
            // Each function's getVarF entry flags, per node j, whether node j is one of its
            // inputs; a true flag makes j a parent.
            for (int j = 0; j < AssaGUI.getInstance(assalog).getBitSetPBN().getVarF().get(i).size(); j++) {
                if (AssaGUI.getInstance(assalog).getBitSetPBN().getVarF().get(i).get(j)) {
                    if (pbn instanceof BDDPBN) {
                        model = ((BDDPBN) pbn).getModel();
                        List<String> genes = model.getNames();
                        // The contains check lists a node once even when several of the target's
                        // functions share it as an input.
                        if (!cbParent.getItems().contains(genes.get(j))) {
                            cbParent.getItems().add(genes.get(j));
                        }
                    } else {
                        if (!cbParent.getItems().contains(j + ""))
                            cbParent.getItems().add(j + "");
                    }

                }
            }
        }
        // Sorting compares strings, so with index labels "10" comes before "2".
        Collections.sort(cbParent.getItems());
    }
}

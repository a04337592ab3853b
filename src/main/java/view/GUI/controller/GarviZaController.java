/*
 * Backs a form that collects PBN file paths, a parameter file, a property file and numeric
 * settings, then runs Estimate with them on a worker thread. The file buttons fill the table and
 * text fields, and every file dialog starts in ParametersGUI.lastDirectory. initData must run
 * first, since it supplies the main controller and the log that calculate and TS_Task use.
 * calculate checks the numbers, hides the form and starts TS_Task as a daemon thread held by the
 * AssaGUI singleton. TS_Task reads the form, marks the main window busy, runs the estimation and
 * marks it ready again.
 */
package view.GUI.controller;

import functionLib.ParametersGUI;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import garviZa.particleSwarm.estiPBN.Estimate;

import userInterface.AssaLog;

import view.GUI.etc.AssaGUI;

public class GarviZaController implements Initializable {
    private AssaLog assalog;

    @FXML
    private TextField nodeIndices;
    @FXML
    private TextField parameters;
    @FXML
    private TextField property;
    @FXML
    private TextField txtNumberCores;
    @FXML
    private TextField txtPrecision;
    @FXML
    private TextField txtConfidence;
    @FXML
    private TextField txtIterations;
    @FXML
    private TextField txtParticles;
    @FXML
    private TableView<PBNFile> PBNFiles;
    @FXML
    private ChoiceBox<String> cbMethod;
    @FXML
    private CheckBox cbParallel;
    @FXML
    private CheckBox cbStartPolicy;
    @FXML
    private CheckBox cbAdaptiveUpdate;

    private MainGUIController mainGUIController;

    /**
     * Created on the first calculate and reused afterwards; each run wraps this same instance in a
     * fresh Thread.
     */
    private TS_Task ts_task;
    /**
     * The work of one estimation run, done on the thread started by calculate; it reads the outer
     * form fields and uses the outer assalog.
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

        @Override
        public void run() {
            // The busy state goes through Platform.runLater because these are FX nodes and this
            // method runs on the worker thread.
            Platform.runLater(() -> {
                mainGUIController.disableFunction();
                mainGUIController.getCircle().setFill(Color.RED);
                mainGUIController.getStatus().setText(" Running..");
            });

            // Estimate gets the same log that receives the error message below.
            Estimate est = new Estimate(assalog);
            //----------------------------------------------------------------------------------------
            // PBN Data
            String[] fileNames = null;
            // default settings, partly overridden by the form values below
            int miviMex = 3;
            // miviMex and evaluateMethod are fixed. m, parallel, startPoint and adaptive
            // keep these defaults unless the form below overrides them.
            int m = 0;
            boolean parallel = false;
            boolean adaptive = false;
            int evaluateMethod = 0;

            int startPoint = 1;


            // Paths are passed in table order; fileNames stays null only if the table has no item
            // list.
            ObservableList<PBNFile> data = PBNFiles.getItems();

            if(data != null) {
                fileNames = new String[data.size()];
                for (int i = 0; i < data.size(); i++){
                    fileNames[i] = data.get(i).getFilePath();
                }
            }

            String parameterFile = parameters.getText();

            String propertyFile = property.getText();

            // calculate has already parsed these fields before starting the thread, so a bad value
            // is caught there rather than here.
            double precision = Double.parseDouble(txtPrecision.getText());

            double confidence = Double.parseDouble(txtConfidence.getText());

            int numberIterations = Integer.parseInt(txtIterations.getText());

            int numberParticles = Integer.parseInt(txtParticles.getText());

            // The core count is read only with the parallel box ticked; otherwise m stays 0.
            if(cbParallel.isSelected()){
                parallel = true;
                m = Integer.parseInt(txtNumberCores.getText());
            }

            // A ticked start-policy box sends startPoint 0, an unticked one the default 1.
            if(cbStartPolicy.isSelected()){
                startPoint = 0;
            }

            if(cbAdaptiveUpdate.isSelected()){
                adaptive = true;
            }

            // Any exception from the run is caught and logged, so the block below still runs and
            // the main window leaves its busy state.
            try {
                est.run(fileNames, parameterFile, propertyFile, precision, confidence, miviMex, m, parallel, evaluateMethod, numberParticles, numberIterations, startPoint, adaptive);
            } catch (Exception e) {
                assalog.println("\n*******************An error occured. Please verify your assigned PBN files or experiment data file!\n*******************");
            }

            // Undoes the busy state set at the start and hides the cancel button that calculate
            // made visible.
            Platform.runLater(()-> {
                mainGUIController.enableFunction();
                mainGUIController.getCircle().setFill(Color.GREENYELLOW);
                mainGUIController.getStatus().setText(" Ready");
                mainGUIController.btnCancel.setVisible(false);
            });
        }
    }

    /**
     * Must be called before calculate, since mainGUIController and assalog are null until then;
     * each call adds another "Particle Swarm" entry, the only choice the box gets here.
     */
    public void initData(MainGUIController mainGUIController){
        this.mainGUIController = mainGUIController;
        this.assalog = mainGUIController.getAssaLog();

        this.cbMethod.getItems().add("Particle Swarm");
        this.cbMethod.getSelectionModel().select(0);
    }

    /**
     * Only closes the form window; no task is started or stopped.
     */
    @FXML
    protected void cancelAction(ActionEvent e) {
        ((Node) (e.getSource())).getScene().getWindow().hide();
    }

    /**
     * Left empty because setup needs the main controller, which arrives later through initData.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    @FXML
    protected void calculate(ActionEvent e) {
        try {
            // The numbers are read here first, so a wrong one shows the alert below instead of
            // ending the task.
            Double.parseDouble(txtPrecision.getText());
            Double.parseDouble(txtConfidence.getText());
            Integer.parseInt(txtIterations.getText());
            Integer.parseInt(txtParticles.getText());
            // The core count is checked only when it will be used; the form is hidden only after
            // every number has parsed, so on bad input it stays open for correction.
            if (cbParallel.isSelected())
                Integer.parseInt(txtNumberCores.getText());
            ((Node)(e.getSource())).getScene().getWindow().hide();
            if (ts_task == null) {
                ts_task = new TS_Task(e, this.mainGUIController);
            } else {
                ts_task.setE(e);
            }
            // A new Thread is needed each time, as a started Thread cannot be started again; the
            // AssaGUI singleton holds it.
            AssaGUI.getInstance().setTask(new Thread(ts_task));
            mainGUIController.btnCancel.setVisible(true);
            // setDaemon has to come before start, and a daemon thread does not keep the JVM alive
            // once the other threads end.
            AssaGUI.getInstance().getTask().setDaemon(true);
            AssaGUI.getInstance().getTask().start();
        } catch (NumberFormatException ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Format Error");
            alert.setHeaderText("Error. Wrong input.");
            alert.setContentText("Please fill out all fields correctly");
            alert.showAndWait();
        }
    }

    /**
     * Appends each chosen file as a row with its absolute path and name; cancelling returns null
     * and adds nothing, and a file chosen twice gives two rows.
     */
    @FXML
    protected void loadPBNFile(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Perturbed PBN File");
        fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));

        ObservableList<PBNFile> data = PBNFiles.getItems();

        List<File> selectedFile = fileChooser.showOpenMultipleDialog(((Node)(e.getSource())).getScene().getWindow());

        try {
            if (selectedFile != null) {
                // The folder of the last chosen file becomes the starting folder for every file
                // dialog of this form.
                ParametersGUI.lastDirectory = selectedFile.get(selectedFile.size() -1).getParent();
                for (File f : selectedFile){
                    data.add(new PBNFile(f.getAbsolutePath(), f.getName()));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes a row for each selected cell, passing the cell's row number to remove(int), so rows
     * are removed by index rather than by object.
     */
    @FXML
    protected void removePBNFile(ActionEvent e){
        TableView.TableViewSelectionModel selectionModel = PBNFiles.getSelectionModel();
        ObservableList selectedCells = selectionModel.getSelectedCells();
        ObservableList<PBNFile> data = PBNFiles.getItems();

        if (selectedCells != null){
            for (int i = 0; i < selectedCells.size(); i++){
                TablePosition tablePosition = (TablePosition) selectedCells.get(i);
                data.remove(tablePosition.getRow());
            }
        }
    }

    /**
     * Puts the chosen file's absolute path in the parameter field, which TS_Task reads as the
     * parameter file.
     */
    @FXML
    protected void loadParameterFile(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Parameter File");
        fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));

        File selectedFile = fileChooser.showOpenDialog(((Node)(e.getSource())).getScene().getWindow());

        try {
            if (selectedFile != null) {
                ParametersGUI.lastDirectory = selectedFile.getParent();
                parameters.setText(selectedFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works like loadParameterFile but fills the property field.
     */
    @FXML
    protected void loadPropertyFile(ActionEvent e) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load Property File");
        fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));

        File selectedFile = fileChooser.showOpenDialog(((Node)(e.getSource())).getScene().getWindow());

        try {
            if (selectedFile != null) {
                ParametersGUI.lastDirectory = selectedFile.getParent();
                property.setText(selectedFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ticking the box enables the core field and fills it with the processor count the JVM
     * reports, e.g. 8 when it reports eight; unticking only disables the field and keeps its text.
     */
    @FXML
    protected void setParallel(ActionEvent e){
        if(cbParallel.isSelected()){
            txtNumberCores.setDisable(false);

            int cores = Runtime.getRuntime().availableProcessors();
            txtNumberCores.setText(String.valueOf(cores));


        }
        else{
            txtNumberCores.setDisable(true);
        }
    }
}

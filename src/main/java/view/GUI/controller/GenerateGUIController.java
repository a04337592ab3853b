/*
 * Lets the user obtain a BitSetPBN model either by reading it from a chosen file or by generating
 * it randomly from values typed into the dialog. Either way the model and a display name are
 * stored in the AssaGUI instance, and the dialog window is hidden on success. Two check boxes
 * control which optional limit fields are shown, and the minimum limits can only be active while
 * the maximum limits are. After a random generation, the main controller's table is rebuilt and
 * its overview reloaded. initData must run before any button action, because it supplies the log
 * and the main controller used by every action.
 */
package view.GUI.controller;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;

import functionLib.AssaException;
import functionLib.ParametersGUI;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import userInterface.AssaLog;

import view.GUI.etc.AssaGUI;

/**
 * The FXML loader injects the annotated fields, and the dialog's buttons and check boxes call the
 * protected handlers below.
 */
public class GenerateGUIController implements Initializable {

    /**
     * Stays null until initData copies it from the main controller; it is passed to
     * AssaGUI.getInstance and BitSetPBNIO.
     */
    private AssaLog assalog;
    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnLoadFromFile;

    @FXML
    private Button btnGenerate;

    @FXML
    private TextField txtNumNodes;

    @FXML
    private TextField txtpRate;

    @FXML
    private TextField txtMaxFunc;

    @FXML
    private TextField txtMinFunc;

    @FXML
    private TextField txtMaxParents;

    @FXML
    private TextField txtMinParents;

    @FXML
    private Label lblMaxFunc;

    @FXML
    private Label lblMinFunc;

    @FXML
    private Label lblMaxParents;

    @FXML
    private Label lblMinParents;

    @FXML
    private CheckBox cbMaxNumber;

    @FXML
    private CheckBox cbMinNumber;

    /**
     * Set by initData; generateModel dereferences it to rebuild the main table.
     */
    public MainGUIController mainGUIController;

    /**
     * Metodo responsable de cerrar la ventana del dialogo
     * @param e, Evento que provoca este metodo.
     */
    @FXML
    protected void cancelAction(ActionEvent e){
        ((Node)e.getSource()).getScene().getWindow().hide();
    }

    /**
     * Metodo que habilita o deshabilita la opcion para definir el maximo de parametros
     * en las funciones.
     * @param e, Evento que ocurre para activar este metodo.
     * */
    @FXML
    protected void setMaxNumber(ActionEvent e){
        // Labels are disabled and text fields hidden rather than removed, so any typed values stay
        // in the fields while they are hidden.
        if(cbMaxNumber.isSelected()){
            lblMaxParents.setDisable(false);
            txtMaxParents.setVisible(true);
            lblMaxFunc.setDisable(false);
            txtMaxFunc.setVisible(true);

            // Choosing minimum limits only becomes possible once maximum limits are enabled.
            cbMinNumber.setDisable(false);
        }else{
            lblMaxParents.setDisable(true);
            txtMaxParents.setVisible(false);
            lblMaxFunc.setDisable(true);
            txtMaxFunc.setVisible(false);

            // Unchecking the maximum also clears and disables the minimum option, so the minimum
            // fields are hidden as well. setMinNumber ignores its event argument, so passing null
            // is fine.
            cbMinNumber.setSelected(false);
            setMinNumber(null);
            cbMinNumber.setDisable(true);
        }
    }

    /**
     * Metodo que habilita o deshabilita la opcion para definir el minimo de parametros
     * en las funciones.
     * @param e, Evento que ocurre para activar este metodo.
     * */
    @FXML
    protected void setMinNumber(ActionEvent e){
        if(cbMinNumber.isSelected()){
            lblMinParents.setDisable(false);
            txtMinParents.setVisible(true);
            lblMinFunc.setDisable(false);
            txtMinFunc.setVisible(true);
        }else{
            lblMinParents.setDisable(true);
            txtMinParents.setVisible(false);
            lblMinFunc.setDisable(true);
            txtMinFunc.setVisible(false);
        }
    }

    /**
     * Metodo que carga el modelo desde un archivo definido por el usuario.
     * @param e, Evento que ocurre para activar este metodo.
     */
    @FXML
    protected void loadFromFile(ActionEvent e){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Resource File");
        // Opens in the directory remembered in the shared ParametersGUI.lastDirectory, which is
        // updated after each selection.
        fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
        File selectedFile = fileChooser.showOpenDialog(((Node)e.getSource()).getScene().getWindow());
        try {
            // A cancelled chooser returns null, so nothing happens and the dialog stays open.
            if (selectedFile != null) {
                // The directory is remembered before parsing, so it is kept even if the file turns
                // out to be invalid.
                ParametersGUI.lastDirectory = selectedFile.getParent();
                BitSetPBNIO io = new BitSetPBNIO(assalog);
                BitSetPBN pbn = io.generatePBNFromFile(selectedFile.getPath());
                // The window is hidden only after the model and its name are both set. Any
                // exception from reading the file jumps to the alert and leaves the dialog open.
                AssaGUI.getInstance(assalog).setBitSetPBN(pbn);
                AssaGUI.getInstance(assalog).setModelFullName(selectedFile.getName());
                ((Node)e.getSource()).getScene().getWindow().hide();
            }
        }catch(Exception ex) {
            // The alert shows the exception's own message as its detail text.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Format Error");
            alert.setHeaderText("Error. Wrong file format.");
            alert.setContentText(ex.getMessage());
            alert.showAndWait();
        }

    }

    /**
     * Metodo que genera el modelo de forma aleatoria con base a los parametros definidos
     * por el usuario en la interfaz grafica.
     * @param e, Evento que ocurre para activar este metodo.
     * @throws AssaException, Excepcion que puede lanzar este metodo.
     */
    @FXML
    protected void generateModel(ActionEvent e) throws AssaException {
        // All whitespace is removed, not just leading and trailing spaces. For example, "1 0"
        // becomes "10".
        String numberNodes = txtNumNodes.getText().replaceAll("\\s+","");
        String pRate = txtpRate.getText().replaceAll("\\s+","");
        String maxFunc = txtMaxFunc.getText().replaceAll("\\s+","");
        String minFunc = txtMinFunc.getText().replaceAll("\\s+","");
        String maxParents = txtMaxParents.getText().replaceAll("\\s+","");
        String minParents = txtMinParents.getText().replaceAll("\\s+","");
        try {
            // Both bounds are strict: 0.5 passes, while 0 and 1 are rejected. A non-numeric rate
            // throws here and is caught by the outer handler.
            if (Double.parseDouble(pRate) < 1 && Double.parseDouble(pRate) > 0) {
                try {
                    // Sin parametros
                    if (!cbMaxNumber.isSelected()) {
                        // Without maximum limits, only the node count and rate are read, and the
                        // limit fields are ignored even if filled.
                        int n = Integer.parseInt(numberNodes);
                        double perturbation = Double.parseDouble(pRate);
                        AssaGUI.getInstance(assalog).setBitSetPBN(AssaGUI.getInstance(assalog).defineBitSetPBN(n, perturbation));
                        // Con maximo, pero sin minimo
                    } else if (cbMaxNumber.isSelected() && !cbMinNumber.isSelected()) {
                        // With maximum limits only, the minimum fields are not parsed.
                        int n = Integer.parseInt(numberNodes);
                        double perturbation = Double.parseDouble(pRate);
                        int maxFunction = Integer.parseInt(maxFunc);
                        int maxVariable = Integer.parseInt(maxParents);
                        AssaGUI.getInstance(assalog).setBitSetPBN(AssaGUI.getInstance(assalog).defineBitSetPBN(n, perturbation, maxFunction, maxVariable));
                        // Con maximo y minimo
                    } else if (cbMaxNumber.isSelected() && cbMinNumber.isSelected()) {
                        // With both limits, all six fields must parse as numbers, or the
                        // NumberFormatException alert below is shown.
                        int n = Integer.parseInt(numberNodes);
                        double perturbation = Double.parseDouble(pRate);
                        int maxFunction = Integer.parseInt(maxFunc);
                        int minFunction = Integer.parseInt(minFunc);
                        int maxVariable = Integer.parseInt(maxParents);
                        int minVariable = Integer.parseInt(minParents);
                        AssaGUI.getInstance(assalog).setBitSetPBN(AssaGUI.getInstance(assalog).defineBitSetPBN(n, perturbation, maxFunction, minFunction, maxVariable, minVariable));
                    }

                    // The name is built from the current epoch milliseconds, for example
                    // "newGenerated_" followed by that number and ".pbn".
                    AssaGUI.getInstance(assalog).setModelFullName("newGenerated_" + System.currentTimeMillis() + ".pbn");
                    ((Node) e.getSource()).getScene().getWindow().hide();

                } catch (NumberFormatException e1) {
                    // A bad node count or limit lands here, and the dialog stays open so the user
                    // can correct it.
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Data Error");
                    alert.setHeaderText("Error. Wrong data format.");
                    alert.setContentText("Make sure to enter valid data and fill out all required fields.");
                    alert.showAndWait();
                } catch (Exception e2) {
                    // Any other failure from defineBitSetPBN is reported with its own message.
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Data Error");
                    alert.setHeaderText("Error.");
                    alert.setContentText(e2.getMessage());
                    alert.showAndWait();
                }
                // The rebuild runs after the inner try, whether generation succeeded or an alert
                // was shown. In the failure case, it uses whatever model AssaGUI currently holds.
                mainGUIController.getRoot().getChildren().clear();
                mainGUIController.getTableView().getColumns().clear();
                mainGUIController.getTableView().getItems().clear();
                // Columns are "Int", one per node, then "Value". For example, with n = 3 there are
                // five columns: Int, N0, N1, N2, Value.
                mainGUIController.getTableView().getColumns().add(new TableColumn("Int"));
                for(int j=0; j<AssaGUI.getInstance(assalog).getBitSetPBN().getN(); j++)
                    mainGUIController.getTableView().getColumns().add(new TableColumn("N"+j));
                mainGUIController.getTableView().getColumns().add(new TableColumn("Value"));
                mainGUIController.loadOverview();
            } else {
                // When the rate is out of range, nothing is generated and the main table is left
                // unchanged.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Number Error");
                alert.setHeaderText("pRate Error.");
                alert.setContentText("Please select a value 0 < p < 1.");
                alert.showAndWait();
            }
        } catch (NumberFormatException e1) {
            // This is reached only when pRate itself fails to parse, because later parse errors
            // are caught by the inner handler.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Data Error");
            alert.setHeaderText("Error. Wrong data format.");
            alert.setContentText("Make sure to enter valid data and fill out all required fields.");
            alert.showAndWait();
        }
    }

    /**
     * Metodo auxiliar, encargado de inicializar las variables.
     * @param location, Localizacion del objeto root.
     * @param resources, Recursos del objeto root.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    /**
     * Metodo encargado de inicializar los valores que el controlador "MainGUIController"
     * utilizara para consultar el metodo "loadOverview".
     * @param mainGUIController, Controlador que contiene las variables a inicializar.
     */
    public void initData(MainGUIController mainGUIController) {
        // Stores the main controller for the table rebuild in generateModel.
        this.mainGUIController = mainGUIController;
        // Places the cursor in the node count field, the first value the user needs to enter.
        txtNumNodes.requestFocus();
        // Shares the main controller's log, so this dialog's AssaGUI and BitSetPBNIO calls use
        // that same log.
        assalog = mainGUIController.getAssaLog();
    }
}

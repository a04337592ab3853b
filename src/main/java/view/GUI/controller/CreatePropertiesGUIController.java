package view.GUI.controller;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import PBN.BDDPBN;
import PBN.BitSetPBN;
import functionLib.ParametersGUI;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import view.GUI.etc.AssaGUI;

/**
 * Dialog that writes a property file: each node of the current model must be 1, must be 0, or may
 * be either. The file's path is handed back to the dialog that opened this one.
 */
public class CreatePropertiesGUIController {
	/**
	 * These are the choices offered in each node row. EITHER leaves the node out of both lines of
	 * the file.
	 */
	static final String EITHER = "either", ONE = "1", ZERO = "0";
	@FXML
	private GridPane gridNodes;
	@FXML
	private TextField txtFile;
	private final List<ChoiceBox<String>> values = new ArrayList<>();
	private Consumer<String> setPath;

	public void initData(SimulateGaussGUIController caller) {
		initData(caller::setPath);
	}

	public void initData(SimulateJacobiGUIController caller) {
		initData(caller::setPath);
	}

	/**
	 * Adds one row per node of the current model. Rows use the names from the file when the model
	 * is a BDDPBN, and N0, N1, ... otherwise.
	 */
	private void initData(Consumer<String> setPath) {
		this.setPath = setPath;
		BitSetPBN pbn = AssaGUI.getInstance().getBitSetPBN();
		List<String> names = pbn instanceof BDDPBN ? ((BDDPBN) pbn).getModel().getNames() : null;
		for (int i = 0; i < pbn.getN(); i++) {
			ChoiceBox<String> value = new ChoiceBox<>();
			value.getItems().addAll(EITHER, ONE, ZERO);
			value.setValue(EITHER);
			values.add(value);
			gridNodes.addRow(i, new Label(names != null ? names.get(i) : "N" + i), value);
		}
		txtFile.setText(new File(ParametersGUI.lastDirectory, "property.txt").getPath());
	}

	/**
	 * Writes the nodes marked 1 on the first line and those marked 0 on the second ("-1" for
	 * none), then hands the path back and closes.
	 */
	@FXML
	protected void save(ActionEvent e) {
		StringBuilder positive = new StringBuilder(), negative = new StringBuilder();
		// A node marked either is appended to a throwaway builder, so it lands on neither line.
		// For example, 1, either, 0 gives the lines "0" and "2".
		for (int i = 0; i < values.size(); i++)
			(ONE.equals(values.get(i).getValue()) ? positive : ZERO.equals(values.get(i).getValue()) ? negative
					: new StringBuilder()).append(i).append(' ');
		File file = new File(txtFile.getText().trim());
		try (PrintWriter pw = new PrintWriter(file)) {
			// Each index is followed by a space, so a nonempty builder is trimmed and an empty one
			// is written as -1.
			pw.println(positive.length() == 0 ? "-1" : positive.toString().trim());
			pw.println(negative.length() == 0 ? "-1" : negative.toString().trim());
		} catch (IOException ex) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("File Error");
			alert.setHeaderText("The property file cannot be written.");
			alert.setContentText(ex.getMessage());
			alert.showAndWait();
			return;
		}
		// The path is handed back only once the file is written. On a write error the dialog stays
		// open.
		setPath.accept(file.getAbsolutePath());
		((Node) e.getSource()).getScene().getWindow().hide();
	}

	@FXML
	protected void cancelAction(ActionEvent e) {
		((Node) e.getSource()).getScene().getWindow().hide();
	}
}

/*
 * Resets the main controller's model tree to a "Model" root holding one "<empty>" placeholder,
 * allows single selection, turns off wrapping in the analysis text area and attaches the listener
 * that fills the function table.
 */
package view.GUI.controller;

import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;

class ModelTreeInitializer implements Runnable {
    final MainGUIController mainGUIController;
    ModelTreeInitializer(MainGUIController controller){
        mainGUIController = controller;
    }

    @Override
    public void run() {
        mainGUIController.root = new TreeItem<Object>("Model");
        mainGUIController.root.setValue("Model");

        mainGUIController.root.getChildren().add(new TreeItem<Object>("<empty>"));
        mainGUIController.root.setExpanded(true);
        mainGUIController.modelTree.setRoot(mainGUIController.root);

        mainGUIController.modelTree.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        mainGUIController.txtAreaAnalysis.setWrapText(false);
        // Each run adds another listener, because no earlier one is removed here.
        mainGUIController.modelTree.getSelectionModel().selectedItemProperty().addListener(new SelectedItemListener(this));
    }
}

/*
 * Rebuilds the function table when a function item is picked in the model tree and lets a
 * double-click flip one output of that function. The item's position under its parent, offset by
 * the buildCumNf entry of its node, gives a global function index. Its varF bits give the parent
 * variables, and getNv gives the number of inputs that sets the row count. The table gets a Number
 * column, one column per parent and a Value column, filled by generateDataInMap with one map per
 * input combination. The mouse handler writes changes straight into the getF arrays of the PBN
 * held by AssaGUI.
 */
package view.GUI.controller;

import PBN.BDDPBN;
import PBN.PBN_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TreeItem;
import javafx.scene.control.cell.MapValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;
import javafx.util.StringConverter;

import parser.Model;

import view.GUI.etc.AssaGUI;

class SelectedItemListener implements ChangeListener<Object> {
    final ModelTreeInitializer initializer;
    SelectedItemListener(ModelTreeInitializer initializer){
        this.initializer = initializer;
    }

    public void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
        if (newValue != null) {
            // update the function table on the FX application thread
            Platform.runLater(() -> {
                TreeItem<?> treeItem;
                // Cells show null as an empty string and hand edited text back unchanged.
                Callback<TableColumn<Map, String>, TableCell<Map, String>> cellFactoryForMap;
                cellFactoryForMap = new Callback<TableColumn<Map, String>, TableCell<Map, String>>() {
                    @Override
                    public TableCell<Map, String> call(TableColumn p) {
                        return (TableCell<Map, String>) new TextFieldTableCell(new StringConverter() {
                            @Override
                            public String toString(Object t) {
                                if (t != null) {
                                    return t.toString();
                                }
                                return "";
                            }

                            @Override
                            public Object fromString(String string) {
                                return string;
                            }
                        });
                    }
                };

                PBN_2 pbn = AssaGUI.getInstance(initializer.mainGUIController.assalog).getBitSetPBN();
                int nId = 0;

                TableColumn<Map, String> temp;

                treeItem = (TreeItem<?>) newValue;
                // Only items whose label holds both "Function" and "c(i,j)" rebuild the table; any
                // other non-null selection still reinstalls the mouse handler below.
                if (treeItem.getValue().toString().contains("Function") && treeItem.getValue().toString().contains("c(i,j)")) {
                    // get node id
                    initializer.mainGUIController.tblFunction.getColumns().clear();
                    // The tree is read as model, node, function: nId is the parent's position
                    // among the node items, e.g. 1 when the parent is the second node.
                    for (int i = 0; i < treeItem.getParent().getParent().getChildren().size(); i++) {
                        if (treeItem.getParent().getParent().getChildren().get(i) == treeItem.getParent()) {
                            nId = i;
                        }
                    }

                    // find the function id
                    int count = 0;
                    // A failure here is printed and leaves count at 0, so the function index is
                    // then just the local position.
                    try {
                        count = pbn.buildCumNf()[nId];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int fId = 0;
                    for (int i = 0; i < treeItem.getParent().getChildren().size(); i++) {
                        if (treeItem.getParent().getChildren().get(i) == treeItem) {
                            fId = i;
                        }
                    }
                    // Turns the local position into a global index, e.g. local position 1 with a
                    // count of 3 gives fId 4.
                    fId += count;
                    int nParentNodes = AssaGUI.getInstance(initializer.mainGUIController.assalog).getBitSetPBN().getNv().get(fId);

                    // get parent indices
                    ArrayList<Integer> parentList = new ArrayList<Integer>();
                    // Collects, in ascending order, every variable index whose bit is set in this
                    // function's varF entry.
                    for (int i = 0; i < AssaGUI.getInstance(initializer.mainGUIController.assalog).getBitSetPBN().getVarF().get(fId).size(); i++) {
                        if (AssaGUI.getInstance(initializer.mainGUIController.assalog).getBitSetPBN().getVarF().get(fId).get(i)) {
                            parentList.add(i);
                        }
                    }

                    // remove old values in the table
                    initializer.mainGUIController.tblFunction.getItems().clear();

                    // create first column = number
                    temp = new TableColumn<>("Number");
                    temp.setStyle("-fx-border-width: 0 2.5 0 0;-fx-table-cell-border-color: #000000;");
                    temp.setCellValueFactory(new MapValueFactory("Number"));
                    temp.setCellFactory(cellFactoryForMap);
                    initializer.mainGUIController.tblFunction.getColumns().add(temp);

                    // create columns according its parents' name. There are N parents, so 2^N values (input -> output)
                    if (pbn instanceof BDDPBN) {
                        Model model = ((BDDPBN) pbn).getModel();
                        List<String> names = model.getNames();

                        // Parents are added from the highest index down, to match
                        // generateDataInMap, where the first parent in parentList takes bit 0:
                        // with parents [2, 5] the columns read N5, N2, so the row with Number 2
                        // shows 1 then 0, its binary form.
                        for (int myi = parentList.size() - 1; myi >= 0; myi--) {
                            int k = parentList.get(myi);

                            if (AssaGUI.getInstance(initializer.mainGUIController.assalog).getBitSetPBN().getVarF().get(fId).get(k)) {
                                // BDDPBN columns take the model's variable name at index k; the
                                // other branch labels them N plus the index.
                                temp = new TableColumn<>(names.get(k));
                                temp.setCellValueFactory(new MapValueFactory(k + ""));
                                temp.setCellFactory(cellFactoryForMap);
                                initializer.mainGUIController.tblFunction.getColumns().add(temp);
                            }
                        }
                    } else {
                        for (int myi = parentList.size() - 1; myi >= 0; myi--) {
                            int k = parentList.get(myi);

                            if (AssaGUI.getInstance(initializer.mainGUIController.assalog).getBitSetPBN().getVarF().get(fId).get(k)) {
                                temp = new TableColumn<>("N" + k);
                                temp.setCellValueFactory(new MapValueFactory(k + ""));
                                temp.setCellFactory(cellFactoryForMap);
                                initializer.mainGUIController.tblFunction.getColumns().add(temp);
                            }
                        }
                    }

                    // Gives the last input column, or the Number column when there are no parents,
                    // a thick right border that sets the inputs apart from Value.
                    temp.setStyle("-fx-border-width: 0 2.5 0 0;-fx-table-cell-border-color: #000000;");

                    // create last column = value
                    temp = new TableColumn<>("Value");
                    temp.setStyle("-fx-cursor: hand;");
                    temp.setCellValueFactory(new MapValueFactory("Value"));
                    temp.setCellFactory(cellFactoryForMap);
                    initializer.mainGUIController.tblFunction.getColumns().add(temp);

                    // The Number and Value keys match the MapValueFactory names above, and each
                    // parent column reads the key made from its index.
                    initializer.mainGUIController.tblFunction.getItems().addAll(generateDataInMap(fId, nParentNodes, parentList));
                }

                // setOnMousePressed replaces any earlier handler, so only one is active however
                // often the selection changes.
                initializer.mainGUIController.tblFunction.setOnMousePressed(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        if (event.isPrimaryButtonDown()) {
                            if (event.getClickCount() == 2) {
                                TableRow row;

                                // A click lands on a cell or on a node inside one, so the row is
                                // either the target's parent or the node one level above it.
                                Parent parent = ((Node) event.getTarget()).getParent();
                                if (parent instanceof TableRow) {
                                    row = (TableRow) parent;
                                } else {
                                    row = (TableRow) ((Node) parent).getParent();
                                }

                                String temp;
                                // A stored "false" flips to true and anything else to false, both
                                // in the F array entry named by the row's fId and fValueId and in
                                // the row map.
                                if ("false".equals(((Map) row.getItem()).get("Value"))) {
                                    temp = "true";

                                    AssaGUI.getInstance(initializer.mainGUIController.assalog).getBitSetPBN().getF().get(Integer.parseInt((String) ((Map) row.getItem()).get("fId")))[Integer.parseInt((String) ((Map) row.getItem()).get("fValueId"))] = true;
                                } else {
                                    temp = "false";
                                    AssaGUI.getInstance(initializer.mainGUIController.assalog).getBitSetPBN().getF().get(Integer.parseInt((String) ((Map) row.getItem()).get("fId")))[Integer.parseInt((String) ((Map) row.getItem()).get("fValueId"))] = false;
                                }
                                ((Map) row.getItem()).replace("Value", temp);
                                System.out.println(row.getItem());

                                // toggle column visibility to refresh the table
                                initializer.mainGUIController.tblFunction.getColumns().get(0).setVisible(false);
                                // The row map was changed in place and gives the table no notice,
                                // so hiding and showing the column forces the redraw.
                                initializer.mainGUIController.tblFunction.getColumns().get(0).setVisible(true);
                            }
                        }
                    }
                });
            });
        }
    }

    /**
     * Builds 2^nParentNodes rows, e.g. 8 for three parents; row i holds its Number, one 0/1 per
     * parent, the output F[func][i] as Value, and fId and fValueId for the double-click handler.
     */
    private ObservableList<Map> generateDataInMap(int func, int nParentNodes, ArrayList<Integer> parentList) {
        int max = (int) Math.pow(2, nParentNodes);
        Map<String, String> dataRow;
        ObservableList<Map> allData = FXCollections.observableArrayList();

        for (int i = 0; i < max; i++) {
            dataRow = new HashMap<String, String>();
            dataRow.put("Number", i + "");
            int count = 0;
            // Each parent gets the bit of i at its position in parentList: for i = 5 and parents
            // [1, 4, 6], parent 1 gets 1, parent 4 gets 0 and parent 6 gets 1.
            for (int j : parentList) {
                dataRow.put(j + "", (((byte) i) >> count & 1) + "");
                count++;
            }
            dataRow.put("Value", AssaGUI.getInstance(initializer.mainGUIController.assalog).getBitSetPBN().getF().get(func)[i] + "");
            dataRow.put("fId", func + "");
            dataRow.put("fValueId", i + "");
            allData.add(dataRow);
        }
        return allData;
    }
}

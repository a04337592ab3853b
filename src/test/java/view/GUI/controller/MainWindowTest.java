/*
 * Tests the main window on its own: its state on opening, showing a loaded model, generating
 * random models within bounds, flipping a truth-table output, writing the graph file and
 * cancelling a task. Models are handed over through the shared AssaGUI instance, after which
 * either loadOverview or the closing of the model dialog refreshes the tree and table. Windows
 * that could block are opened with later and then found by title.
 */
package view.GUI.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import view.GUI.etc.AssaGUI;

class MainWindowTest extends FxTest {

	@Test
	void opensReadyWithAnEmptyModelTree() throws Exception {
		// The status text starts with a space, and solvers stay disabled until a model is loaded.
		assertEquals(" Ready", fx(() -> main.getStatus().getText()));
		assertEquals(Color.GREENYELLOW, fx(() -> main.getCircle().getFill()));
		assertFalse(fx(() -> main.btnCancel.isVisible()));
		assertEquals(List.of("<empty>"), fx(() -> main.getRoot().getChildren().stream().map(TreeItem::getValue).toList()));
		assertTrue(fx(() -> ((Button) mainStage.getScene().lookup("#btnGauss")).isDisabled()));
	}

	/**
	 * Opens the model dialog and returns it.
	 */
	Stage openModelDialog() throws Exception {
		// openModel shows a blocking window, so the call is queued without waiting.
		later(() -> {
			main.openModel(null);
			return null;
		});
		return window("Model");
	}

	@Test
	void aLoadedModelShowsItsNodesAndFunctions() throws Exception {
		AssaGUI.getInstance().setModelFullName("newGenerated_1.pbn");
		Stage dialog = openModelDialog();
		BitSetPBN pbn = new BitSetPBNIO(main.getAssaLog()).generatePBNFromFile("model/example.pbn");
		fx(() -> {
			// what the dialog's load-from-file branch does after the file is chosen
			AssaGUI.getInstance().setBitSetPBN(pbn);
			AssaGUI.getInstance().setModelFullName("example.pbn");
			// The tree is refilled once the dialog closes, so the test then waits for four nodes.
			dialog.hide();
			return null;
		});
		waitFor(() -> fx(() -> main.getRoot().getChildren().size()) == 4);
		List<TreeItem<Object>> nodes = fx(() -> List.copyOf(main.getRoot().getChildren()));
		assertEquals(List.of("a", "b", "c", "d"), nodes.stream().map(TreeItem::getValue).toList());
		assertEquals("example.pbn", fx(() -> main.getRoot().getValue()));
		// Node b has two functions with selection probabilities 0.6 and 0.4.
		assertEquals(List.of("Function 0: c(i,j) = 0.6", "Function 1: c(i,j) = 0.4"),
				nodes.get(1).getChildren().stream().map(TreeItem::getValue).toList());
		assertEquals(6, fx(() -> main.getTableView().getColumns().size()));
		assertFalse(fx(() -> ((Button) mainStage.getScene().lookup("#btnGauss")).isDisabled()));
	}

	/**
	 * A null bound leaves its field empty; only the function-count bounds also tick a checkbox.
	 */
	void generate(String nodes, String p, String maxF, String minF, String maxV, String minV) throws Exception {
		Stage dialog = openModelDialog();
		type(dialog, "txtNumNodes", nodes);
		type(dialog, "txtpRate", p);
		if (maxF != null)
			fx(() -> {
				((CheckBox) dialog.getScene().lookup("#cbMaxNumber")).fire();
				return null;
			});
		if (minF != null)
			fx(() -> {
				((CheckBox) dialog.getScene().lookup("#cbMinNumber")).fire();
				return null;
			});
		type(dialog, "txtMaxFunc", maxF == null ? "" : maxF);
		type(dialog, "txtMinFunc", minF == null ? "" : minF);
		type(dialog, "txtMaxParents", maxV == null ? "" : maxV);
		type(dialog, "txtMinParents", minV == null ? "" : minV);
		press(dialog, "Generate");
	}

	@Test
	void generatedModelsKeepTheirBoundsAndShow() throws Exception {
		String[][] cases = { { "5", "0.01", null, null, null, null }, { "6", "0.01", "2", null, "2", null },
				{ "7", "0.01", "3", "2", "3", "2" } };
		for (String[] c : cases) {
			generate(c[0], c[1], c[2], c[3], c[4], c[5]);
			int n = Integer.parseInt(c[0]);
			waitFor(() -> fx(() -> main.getRoot().getChildren().size()) == n);
			BitSetPBN pbn = AssaGUI.getInstance().getBitSetPBN();
			assertEquals(n, pbn.getN());
			// With a bound unset, the test expects 1 to 3 functions and 1 to 3 parents per node.
			int maxF = c[2] == null ? 3 : Integer.parseInt(c[2]), minF = c[3] == null ? 1 : Integer.parseInt(c[3]);
			int maxV = c[4] == null ? 3 : Integer.parseInt(c[4]), minV = c[5] == null ? 1 : Integer.parseInt(c[5]);
			for (int nf : pbn.getNf())
				assertTrue(nf >= minF && nf <= maxF);
			for (int nv : pbn.getNv())
				assertTrue(nv >= minV && nv <= maxV);
			assertEquals(n, fx(() -> main.getRoot().getChildren().size()));
			// Column n is headed N(n−1); for five nodes, column 5 reads "N4".
			assertEquals("N" + (n - 1), fx(() -> main.getTableView().getColumns().get(n).getText()));
		}
		// A zero perturbation rate is refused, and the model dialog stays open until hidden here.
		generate("5", "0", null, null, null, null);
		assertEquals("pRate Error.", alertHeader());
		Stage dialog = window("Model");
		fx(() -> {
			dialog.hide();
			return null;
		});
	}

	@Test
	void theTruthTableShowsAFunctionAndADoubleClickFlipsAnOutput() throws Exception {
		BitSetPBN pbn = new BitSetPBNIO(main.getAssaLog()).generatePBNFromFile("model/example.pbn");
		AssaGUI.getInstance().setBitSetPBN(pbn);
		fx(() -> {
			main.loadOverview();
			// node b, its second function: b = a and d
			main.modelTree.getSelectionModel().select(main.getRoot().getChildren().get(1).getChildren().get(1));
			return null;
		});
		flush();
		List<Map> rows = fx(() -> List.copyOf(main.tblFunction.getItems()));
		assertEquals(4, rows.size());
		// Two inputs give four rows, and only the last is true, as for an AND.
		assertEquals(List.of("false", "false", "false", "true"), rows.stream().map(r -> r.get("Value")).toList());
		doubleClick(main.tblFunction, 2);
		// The edit lands in the network itself: entry 2 of the function at list index 2 becomes
		// true.
		waitFor(() -> pbn.getF().get(2)[2]);
		// the sensitivity dialogs' copy holds the edit, and an edit of the copy stays its own
		BitSetPBN copy = (BitSetPBN) pbn.copy();
		assertTrue(copy.getF().get(2)[2]);
		copy.getF().get(2)[1] = true;
		assertFalse(pbn.getF().get(2)[1]);
	}

	@Test
	void theGraphViewWritesOneEdgePerInput() throws Exception {
		AssaGUI.getInstance().setBitSetPBN(new BitSetPBNIO(main.getAssaLog()).loadPBN("model/example.pbn"));
		fx(() -> {
			main.loadOverview();
			return null;
		});
		later(() -> {
			main.openGraph(null);
			return null;
		});
		Stage graph = window("Graph");
		fx(() -> {
			((Button) graph.getScene().getRoot().lookupAll(".button").iterator().next()).fire();
			graph.hide();
			return null;
		});
		JSONObject json = (JSONObject) new JSONParser().parse(Files.readString(Path.of("Graph/data.json")));
		JSONObject elements = (JSONObject) json.get("elements");
		assertEquals(4, ((List<?>) elements.get("nodes")).size());
		// Four nodes and one edge per input, eight in all for the example.
		assertEquals(8, ((List<?>) elements.get("edges")).size());
	}

	@Test
	void cancelStopsTheRunningTask() throws Exception {
		Thread task = new Thread(() -> {
			while (true)
				Math.sqrt(Math.random());
		});
		// A daemon thread cannot keep the JVM alive if cancelling fails.
		task.setDaemon(true);
		AssaGUI.getInstance().setTask(task);
		task.start();
		fx(() -> {
			main.btnCancel.setVisible(true);
			main.getStatus().setText(" Running..");
			main.btnCancel.fire();
			return null;
		});
		// Waits up to five seconds, after which the thread must have stopped and the status must
		// be back to " Ready".
		task.join(5000);
		assertFalse(task.isAlive());
		assertEquals(" Ready", fx(() -> main.getStatus().getText()));
	}
}

/*
 * Tests the analysis dialogs against exact results for the four-node example model. Before each
 * test the example is loaded, its exact steady-state distribution is computed into pi, and the
 * network is put into the shared AssaGUI instance, which the main window then shows. Each test
 * opens a dialog by calling the main controller's handler through reflection, fills its fields by
 * fx:id and presses a button. It then reads the number at the end of the last matching line in the
 * analysis area. The tests cover solver accuracy, property-file creation, influence and
 * sensitivity estimates within tolerances, rejection of malformed numbers, and parameter
 * estimation over two models.
 */
package view.GUI.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.Property;
import javafx.event.Event;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import miviMex.SteadyStateTest;
import view.GUI.etc.AssaGUI;

class AnalysisDialogsTest extends FxTest {
	/**
	 * The network installed in AssaGUI; the sensitivity test copies it rather than changing it.
	 */
	BitSetPBN pbn;
	/**
	 * Exact steady-state probability per state index; for four nodes there are 16 entries.
	 */
	double[] pi;

	/**
	 * JUnit runs the superclass's openMainWindow first, so the window exists and the singleton was
	 * cleared before this installs the example.
	 */
	@BeforeEach
	void loadExample() throws Exception {
		pbn = new BitSetPBNIO(main.getAssaLog()).generatePBNFromFile("model/example.pbn");
		pi = SteadyStateTest.exactDistribution(pbn);
		AssaGUI.getInstance().setBitSetPBN(pbn);
		fx(() -> {
			main.loadOverview();
			return null;
		});
	}

	/**
	 * Runs the main window's handler that opens a dialog, and returns the dialog.
	 */
	Stage open(String handler, String title) throws Exception {
		// Uses later rather than fx because the handler shows a window that may block the FX call;
		// the handler is looked up as a one-argument ActionEvent method and invoked with a null
		// event.
		later(() -> MainGUIController.class.getDeclaredMethod(handler, javafx.event.ActionEvent.class).invoke(main,
				(Object) null));
		return window(title);
	}

	String log() throws Exception {
		return analysis();
	}

	static double lastValue(String log, String label) {
		// Takes the text after the last occurrence of the label up to the line end; for example,
		// "…property: 0.25" leaves ": 0.25", whose last space-separated token parses to 0.25.
		String line = log.substring(log.lastIndexOf(label) + label.length()).split("\n")[0];
		return Double.parseDouble(line.substring(line.lastIndexOf(' ') + 1));
	}

	/**
	 * Builds a property from nodes required true and nodes required false, and evaluates it under
	 * pi with SteadyStateTest.
	 */
	double exact(List<Integer> positive, List<Integer> negative) {
		Property p = new Property();
		p.setExpressions(positive, negative);
		return SteadyStateTest.probability(pi, p);
	}

	@SuppressWarnings("unchecked")
	<T> void choose(Stage stage, String id, T value) throws Exception {
		fx(() -> {
			((ChoiceBox<T>) stage.getScene().lookup("#" + id)).setValue(value);
			return null;
		});
		// Lets listeners queued by the value change run before the caller's next step.
		flush();
	}

	@Test
	void gaussSeidelAndJacobiGiveTheExactDistribution() throws Exception {
		// Each pair holds the dialog title and the name of the handler that opens it.
		String[][] solvers = { { "Gauss-Seidel steady state", "openGauss" }, { "Jacobi steady state", "openJacobi" } };
		for (String[] solver : solvers) {
			Stage dialog = open(solver[1], solver[0]);
			type(dialog, "txtPrecision", "1e-12");
			type(dialog, "txtMaxIterations", "100000");
			type(dialog, "txtPath", "model/example_property.txt");
			String label = "Steady-state probability of the property";
			// A precision of 1e-12 should bring the solver's result within 1e-9 of the exact
			// probability that nodes 0 and 1 are on and node 3 is off.
			assertEquals(exact(List.of(0, 1), List.of(3)), lastValue(runJob(dialog, "Run", label), label), 1e-9,
					solver[0]);
			// The run also fills the main table with one row per state, in state-index order, so
			// row s's "Value" is compared with pi[s].
			List<Map> rows = fx(() -> List.copyOf(main.getTableView().getItems()));
			assertEquals(16, rows.size());
			for (int s = 0; s < 16; s++)
				assertEquals(pi[s], Double.parseDouble((String) rows.get(s).get("Value")), 1e-9);
			// the dialog's checks
			dialog = open(solver[1], solver[0]);
			// A zero precision is refused; alertHeader also closes the alert so the next press can
			// run.
			type(dialog, "txtPrecision", "0");
			press(dialog, "Run");
			assertEquals("Precision Error.", alertHeader());
			type(dialog, "txtPrecision", "0.001");
			type(dialog, "txtMaxIterations", "many");
			press(dialog, "Run");
			assertEquals("Error. Wrong number Format.", alertHeader());
			// An effectively final copy for the lambda, since dialog is reassigned in the loop.
			Stage d = dialog;
			fx(() -> {
				d.hide();
				return null;
			});
		}
	}

	@Test
	void aPropertyFileMadeInTheGaussDialog(@TempDir Path dir) throws Exception {
		Stage gauss = open("openGauss", "Gauss-Seidel steady state");
		press(gauss, "Create...");
		Stage create = window("Create property file");
		// The four boxes come back in scene-graph order, one per node index.
		List<ChoiceBox<String>> boxes = fx(() -> create.getScene().getRoot().lookupAll(".choice-box").stream()
				.map(n -> (ChoiceBox<String>) n).toList());
		assertEquals(4, boxes.size());
		Path file = dir.resolve("p.txt");
		fx(() -> {
			// Node 0 and node 2 are set to 1, node 3 to 0, and node 1 is left unset; the file
			// therefore lists "0 2" as its first line and "3" as its second.
			boxes.get(0).setValue("1");
			boxes.get(2).setValue("1");
			boxes.get(3).setValue("0");
			return null;
		});
		type(create, "txtFile", file.toString());
		press(create, "Save");
		// Save closes the window, and only then is the file read.
		waitFor(() -> !create.isShowing());
		assertEquals(List.of("0 2", "3"), Files.readAllLines(file));
		// The new file's absolute path is copied back into the Gauss dialog's path field.
		assertEquals(file.toAbsolutePath().toString(), fx(() -> ((javafx.scene.control.TextField) gauss.getScene()
				.lookup("#txtPath")).getText()));
		fx(() -> {
			gauss.hide();
			return null;
		});
	}

	@Test
	void longRunInfluenceOfAParentOnATarget() throws Exception {
		Stage dialog = open("openInfluence", "Long-run influence");
		choose(dialog, "cbTarget", "a");
		choose(dialog, "cbParent", "b");
		// at p = 0.01 the estimates at the default precision 0.01 stray past 0.03 in one run of six
		type(dialog, "txtPrecision", "0.003");
		// a = b or c: flipping b changes a where c = 0
		String label = "Long-run influence of node 1 on node 0:";
		// P(c = 0) is the exact influence; the estimate is random, hence the 0.03 tolerance.
		assertEquals(exact(List.of(), List.of(2)), lastValue(runJob(dialog, "Calculate", label), label), 0.03);
	}

	@Test
	void longRunSensitivityToATruthTableEntryAndToCij() throws Exception {
		Stage dialog = open("openSensitivityFunction", "Long-run sensitivity: function");
		choose(dialog, "cbNode", "c");
		// Picks the first function in the list when the box exists.
		choose(dialog, "cbFunction", dialog.getScene().lookup("#cbFunction") == null ? null
				: fx(() -> ((ChoiceBox<String>) dialog.getScene().lookup("#cbFunction")).getItems().get(0)));
		TableView<Map> table = node(dialog, "tblFunction");
		// Double-clicking the first row flips that truth-table entry before the run.
		doubleClick(table, 0);
		type(dialog, "nodeIndices", "0 2");
		double flipped = lastValue(runJob(dialog, "Calculate", "Long-run sensitivity:"), "Long-run sensitivity:");
		// The estimate is random, so only a range is checked, with the log as the failure message.
		assertTrue(flipped > 0.1 && flipped <= 2, log());

		Stage cij = open("openSensitivityProbability", "Long-run sensitivity: c(i,j)");
		// Choosing a node raises a modal alert, so the choice is queued without waiting and the
		// alert is then read and closed.
		later(() -> {
			((ChoiceBox<String>) cij.getScene().lookup("#cbNode")).setValue("b");
			return null;
		});
		assertEquals("Predictor Functions have been reset.", alertHeader());
		flush();
		TableView<Map> probabilities = node(cij, "tblFunction");
		fx(() -> {
			TableColumn<Map, String> f0 = (TableColumn<Map, String>) probabilities.getColumns().get(0);
			// a value that is not a number is rejected and leaves the next edit working
			assertThrows(NumberFormatException.class, () -> Event.fireEvent(f0, new TableColumn.CellEditEvent<Map, String>(
					probabilities, new TablePosition<>(probabilities, 0, f0), TableColumn.editCommitEvent(), "x")));
			// Commits 0.1 to the first function's c(i,j) after the rejected edit.
			Event.fireEvent(f0, new TableColumn.CellEditEvent<Map, String>(probabilities,
					new TablePosition<>(probabilities, 0, f0), TableColumn.editCommitEvent(), "0.1"));
			return null;
		});
		type(cij, "nodeIndices", "1");
		type(cij, "txtPrecision", "0.003");
		String log = runJob(cij, "Calculate", "Long-run sensitivity:");
		// The log accumulates, so two sensitivity lines are expected: one from the function run
		// and one from this run, which splits the log into three parts.
		assertEquals(3, log.split("Long-run sensitivity:").length, log);
		// b's c(i,j) set to 0.1, the other scaled to 0.9: twice the change of P(b = 1)
		BitSetPBN perturbed = (BitSetPBN) pbn.copy();
		// Changes only the copy, so pi and pbn still describe the unperturbed model.
		perturbed.getCij().set(1, new double[] { 0.1, 0.9 });
		Property b = new Property();
		b.setExpressions(List.of(1), List.of());
		double moved = SteadyStateTest.probability(pi, b)
				- SteadyStateTest.probability(SteadyStateTest.exactDistribution(perturbed), b);
		assertEquals(2 * Math.abs(moved), lastValue(log, "Long-run sensitivity:"), 0.04);
	}

	@Test
	void aNumberThatDoesNotParseKeepsTheDialogAndStartsNoJob() throws Exception {
		String[][] dialogs = { { "openGarviZa", "Parameter estimation" }, { "openInfluence", "Long-run influence" },
				{ "openSensitivityFunction", "Long-run sensitivity: function" },
				{ "openSensitivityProbability", "Long-run sensitivity: c(i,j)" } };
		for (String[] d : dialogs) {
			Stage dialog = open(d[0], d[1]);
			// Only the influence dialog gets a target and a parent, so the precision is the one
			// malformed input.
			if (d[0].equals("openInfluence")) {
				choose(dialog, "cbTarget", "a");
				choose(dialog, "cbParent", "b");
			}
			type(dialog, "txtPrecision", "x");
			press(dialog, "Calculate");
			assertEquals("Error. Wrong input.", alertHeader(), d[1]);
			// A showing dialog and a hidden cancel button mean no job was started.
			assertTrue(fx(() -> dialog.isShowing() && !main.btnCancel.isVisible()), d[1]);
			fx(() -> {
				dialog.hide();
				return null;
			});
		}
	}

	@Test
	void parameterEstimationWithTwoModelsSerialAndParallel(@TempDir Path dir) throws Exception {
		// a second model with another perturbation rate, measured with the same values
		Path second = dir.resolve("PBN_50b.txt");
		// The second model differs only in its perturbation rate.
		Files.writeString(second, Files.readString(Path.of("PBN_50.txt")).replace("perturbation 0.05", "perturbation 0.1"));
		String blocks = Files.readString(Path.of("properties.txt"));
		Path properties = dir.resolve("properties.txt");
		// (?m) makes ^ match each line start, so the repeated block drops its // lines and follows
		// a pbnIndex=1 line.
		Files.writeString(properties, blocks + "pbnIndex=1\n" + blocks.replaceAll("(?m)^//.*\n", ""));
		// Runs once serially and once with the parallel box ticked.
		for (boolean parallel : new boolean[] { false, true }) {
			Stage dialog = open("openGarviZa", "Parameter estimation");
			fx(() -> {
				TableView<PBNFile> files = (TableView<PBNFile>) dialog.getScene().lookup("#PBNFiles");
				files.getItems().add(new PBNFile(Path.of("PBN_50.txt").toAbsolutePath().toString(), "PBN_50.txt"));
				files.getItems().add(new PBNFile(second.toString(), "PBN_50b.txt"));
				if (parallel)
					((CheckBox) dialog.getScene().lookup("#cbParallel")).fire();
				return null;
			});
			type(dialog, "parameters", "parameters.txt");
			type(dialog, "property", properties.toString());
			type(dialog, "txtParticles", "4");
			type(dialog, "txtIterations", "2");
			// Four particles and two iterations keep the run short; waiting for "Model 1:" ensures
			// the second model was reached.
			String log = runJob(dialog, "Calculate", "Model 1:");
			assertTrue(log.contains("Starting iteration 1..."), log);
			String last = log.substring(log.lastIndexOf("Model 0:"));
			// From the last "Model 0:" onward, "fitted:" must occur exactly twice.
			assertEquals(2, last.split("fitted:").length - 1, last);
		}
	}
}

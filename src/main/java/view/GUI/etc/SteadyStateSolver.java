/*
 * Builds the full transition matrix of the current model row by row through BitSetPBNIO. It then
 * runs stationary-equation sweeps from a uniform start until the largest change between sweeps
 * falls below precision or maxIteration sweeps have run. The two methods differ only in whether a
 * sweep reads values already updated in the same sweep. After iterating, it sums the probability
 * of the states that satisfy the property and posts the whole distribution to the main window's
 * table. setGUI must be called before run; setProperty is optional.
 */
package view.GUI.etc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.ParseProperty;
import PBN.Property;
import PBN.StateBit;
import functionLib.AssaException;
import javafx.application.Platform;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.MapValueFactory;
import view.GUI.controller.MainGUIController;

/**
 * The exact steady-state distribution of the current model, by Gauss-Seidel or Jacobi iteration
 * on its transition matrix (2^n states); it fills the main window's state table and prints the
 * iterations and the property's probability.
 */
public class SteadyStateSolver {
	private final boolean gaussSeidel;
	private double precision = 1e-8;
	private long maxIteration = 1000;
	private Property property;
	private MainGUIController gui;

	public SteadyStateSolver(boolean gaussSeidel) {
		this.gaussSeidel = gaussSeidel;
	}

	public void setPrecsion(double precision) {
		this.precision = precision;
	}

	public void setMaxIteration(long maxIteration) {
		this.maxIteration = maxIteration;
	}

	/**
	 * Reads the property file: the nodes that must be 1, then those that must be 0.
	 */
	public void setProperty(String file) throws IOException {
		// Cleared first, so a failed parse leaves no property from an earlier file. Only the first
		// property in the file is used, and an AssaException is rethrown as an IOException that
		// keeps only the message.
		property = null;
		try {
			property = ParseProperty.getProperties(AssaGUI.getInstance().getBitSetPBN(), file).get(0);
		} catch (AssaException e) {
			throw new IOException(e.getMessage());
		}
	}

	public void setGUI(MainGUIController gui) {
		this.gui = gui;
	}

	public void run() throws Exception {
		BitSetPBN pbn = AssaGUI.getInstance().getBitSetPBN();
		// The state count doubles with each node, and the matrix holds size times size doubles: 10
		// nodes give 1024 states and about a million entries.
		int n = pbn.getN(), size = 1 << n;
		BitSetPBNIO io = new BitSetPBNIO(pbn, gui.getAssaLog());
		double[][] p = new double[size][];
		for (int s = 0; s < size; s++) {
			StateBit st = new StateBit(n);
			// Bit i of s is node i, which is the same bit order used by the property check and by
			// show.
			st.putLongFromTo(s, 0, n - 1);
			p[s] = io.getTransitionProbability(st);
		}
		// pi(t) = sum over s of pi(s) p[s][t], solved for pi(t) on the other states
		double[] pi = new double[size];
		java.util.Arrays.fill(pi, 1.0 / size);
		long iteration = 0;
		double change = Double.MAX_VALUE;
		while (change >= precision && iteration < maxIteration) {
			// For Gauss-Seidel, from is the same array as pi, so states earlier in the sweep
			// already carry their new values. For Jacobi, from is the copy, and every state reads
			// only the previous sweep.
			double[] old = pi.clone(), from = gaussSeidel ? pi : old;
			for (int t = 0; t < size; t++) {
				double sum = 0;
				for (int s = 0; s < size; s++)
					if (s != t)
						sum += from[s] * p[s][t];
				// This rearranges pi(t) = sum over all s of pi(s) p[s][t] by moving the self term
				// left: pi(t)(1 - p[t][t]) = sum over s other than t.
				pi[t] = sum / (1 - p[t][t]);
			}
			double total = 0;
			for (double v : pi)
				total += v;
			change = 0;
			for (int t = 0; t < size; t++) {
				// Normalising keeps pi a distribution; for example, values 0.3 and 0.3 with total
				// 0.6 become 0.5 and 0.5. change is measured after this step, against the previous
				// sweep.
				pi[t] /= total;
				change = Math.max(change, Math.abs(pi[t] - old[t]));
			}
			iteration++;
		}
		double probability = 0;
		for (int s = 0; s < size && property != null; s++) {
			// A state counts only when every positive node's bit is 1 and every negative node's
			// bit is 0. With positive {0} and negative {2}, state 3 (011) counts and state 5 (101)
			// does not.
			boolean holds = true;
			for (int i : property.getPositiveIndex())
				holds &= (s >> i & 1) != 0;
			for (int i : property.getNegativeIndex())
				holds &= (s >> i & 1) == 0;
			if (holds)
				probability += pi[s];
		}
		show(n, pi);
		// If the loop stopped at maxIteration, the printed change can still be at or above
		// precision.
		gui.getAssaLog().println((gaussSeidel ? "Gauss-Seidel" : "Jacobi") + ": " + iteration + " iterations, last change "
				+ change + ".");
		if (property != null)
			gui.getAssaLog().println("Steady-state probability of the property (" + property + "): " + probability);
	}

	// one row per state: Int, N0..N(n-1), Value
	private void show(int n, double[] pi) {
		// The row maps use these same keys, so each MapValueFactory column finds its value in
		// every row.
		List<String> keys = new ArrayList<>(List.of("Int"));
		for (int j = 0; j < n; j++)
			keys.add("N" + j);
		keys.add("Value");
		List<Map> rows = new ArrayList<>();
		for (int s = 0; s < pi.length; s++) {
			Map<String, String> row = new HashMap<>();
			row.put("Int", "" + s);
			for (int j = 0; j < n; j++)
				row.put("N" + j, "" + (s >> j & 1));
			row.put("Value", "" + pi[s]);
			rows.add(row);
		}
		// The rows are built on the calling thread, and the table is only changed inside runLater
		// on the JavaFX thread.
		Platform.runLater(() -> {
			TableView<Map> table = gui.getTableView();
			table.getColumns().clear();
			for (String key : keys) {
				TableColumn<Map, String> c = new TableColumn<>(key);
				c.setCellValueFactory(new MapValueFactory<>(key));
				table.getColumns().add(c);
			}
			table.getItems().setAll(rows);
		});
	}
}

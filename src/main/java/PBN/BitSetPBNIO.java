package PBN;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import parser.Model;
import userInterface.AssaLog;

/**
 * Reads and writes networks: the model file (see parser.Model) and the exports for other tools.
 */
public class BitSetPBNIO {
	private AssaLog assalog;
	private BitSetPBN pbn;

	public BitSetPBNIO(AssaLog assalog) {
		this.assalog = assalog;
	}

	public BitSetPBNIO(BitSetPBN pbn, AssaLog assalog) {
		this.pbn = pbn;
		this.assalog = assalog;
	}

	public BitSetPBN loadPBN(String file) throws Exception {
		return loadPBN(file, 0);
	}

	/**
	 * Loads a model file; type 1 gives a BDDPBN that keeps its Model, other types a BitSetPBN.
	 */
	public BitSetPBN loadPBN(String file, int type) throws Exception {
		Model model = new Model(file);
		BitSetPBN result = type == 1 ? new BDDPBN(model) : model.convertToBitSetPBN();
		assalog.println("Finish loading PBN model. Nodes: " + result.getN() + ", functions: " + result.getF().size());
		return result;
	}

	/**
	 * Loads a model file for the GUI, as a BDDPBN so that the node names show.
	 */
	public BitSetPBN generatePBNFromFile(String path) throws Exception {
		return loadPBN(path, 1);
	}

	/**
	 * Writes the network as a model file; a BDDPBN is written from its Model.
	 */
	public void exportPBN(BitSetPBN pbn, String file, boolean sorted) throws IOException {
		if (pbn instanceof BDDPBN && ((BDDPBN) pbn).getModel() != null)
			((BDDPBN) pbn).getModel().write(file, null);
		else
			new Model(pbn, null).write(file, null);
	}

	/**
	 * Writes the model of the network with its nodes reordered: order[i] is the node written as
	 * node i.
	 */
	public void exportPBN(BDDPBN pbn, String file, int[] order) throws IOException {
		Model model = pbn.getModel() != null ? pbn.getModel() : new Model(pbn, null);
		model.write(file, order);
	}

	/**
	 * The row of the transition matrix from state s: entry j is the probability of moving to the
	 * state whose bit k is bit k of j. Perturbable nodes flip independently; without any flip each
	 * node takes the value of one of its functions, chosen by cij.
	 */
	public double[] getTransitionProbability(StateBit s) {
		int n = pbn.getN();
		List<Integer> np = pbn.npNode();
		int[] cumNf = pbn.buildCumNf();
		double p = pbn.getPerturbation();
		double[] q = new double[n]; // probability that node i becomes 1
		int perturbable = 0, mask = 0;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < pbn.getNf()[i]; j++)
				if (pbn.getNextNodeValue(cumNf[i] + j, s))
					q[i] += pbn.getCij().get(i)[j];
			if (!np.contains(i)) {
				perturbable++;
				mask |= 1 << i;
			}
		}
		int from = s.isEmpty() ? 0 : (int) s.toLongArray()[0];
		double none = Math.pow(1 - p, perturbable);
		double[] row = new double[1 << n];
		for (int t = 0; t < row.length; t++) {
			double f = none;
			for (int i = 0; i < n; i++)
				f *= (t >> i & 1) != 0 ? q[i] : 1 - q[i];
			int flipped = t ^ from;
			if (flipped != 0 && (flipped & ~mask) == 0) {
				int h = Integer.bitCount(flipped);
				f += Math.pow(p, h) * Math.pow(1 - p, perturbable - h);
			}
			row[t] = f;
		}
		return row;
	}

	public boolean delete(String file) {
		return new File(file).delete();
	}

	/**
	 * Writes the wiring of the network: node count, edge count, then one "parent child" line per
	 * input of a node.
	 */
	public void exportPBNtoGraph(BitSetPBN pbn, String file) throws IOException {
		List<String> edges = new ArrayList<>();
		int[] cumNf = pbn.buildCumNf();
		for (int i = 0; i < pbn.getN(); i++) {
			java.util.BitSet parents = new java.util.BitSet();
			for (int f = cumNf[i]; f < cumNf[i + 1]; f++)
				for (int in : pbn.getVarFInt().get(f))
					parents.set(in);
			for (int p = parents.nextSetBit(0); p >= 0; p = parents.nextSetBit(p + 1))
				edges.add(p + " " + i);
		}
		try (PrintWriter pw = new PrintWriter(file)) {
			pw.println(pbn.getN());
			pw.println(edges.size());
			edges.forEach(pw::println);
		}
	}
}

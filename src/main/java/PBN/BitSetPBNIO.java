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
		// Only type 1 keeps the Model; every other value converts the model to the flat lists.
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
		// A BDDPBN without a Model falls back to building one from the flat lists.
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
		// States are held in an int, so this works only for n below 31, and the row has 2^n
		// entries.
		int n = pbn.getN();
		List<Integer> np = pbn.npNode();
		int[] cumNf = pbn.buildCumNf();
		double p = pbn.getPerturbation();
		double[] q = new double[n]; // probability that node i becomes 1
		int perturbable = 0, mask = 0;
		for (int i = 0; i < n; i++) {
			// q[i] sums cij over the functions of node i that give 1 on s; cij {0.7, 0.3} with
			// only the second giving 1 makes q[i] = 0.3.
			for (int j = 0; j < pbn.getNf()[i]; j++)
				if (pbn.getNextNodeValue(cumNf[i] + j, s))
					q[i] += pbn.getCij().get(i)[j];
			if (!np.contains(i)) {
				perturbable++;
				mask |= 1 << i;
			}
		}
		// s is read as the low word of its bits; an empty bit set has no words, hence the 0.
		int from = s.isEmpty() ? 0 : (int) s.toLongArray()[0];
		// This is the probability that no perturbable node flips, (1-p)^perturbable.
		double none = Math.pow(1 - p, perturbable);
		double[] row = new double[1 << n];
		for (int t = 0; t < row.length; t++) {
			// The regular update applies only when nothing flips, so its product is scaled by that
			// probability.
			double f = none;
			for (int i = 0; i < n; i++)
				f *= (t >> i & 1) != 0 ? q[i] : 1 - q[i];
			int flipped = t ^ from;
			// A perturbation reaches t only if t differs from s in at least one bit, and only on
			// perturbable nodes; h = 1 of 3 perturbable gives p(1-p)^2.
			if (flipped != 0 && (flipped & ~mask) == 0) {
				int h = Integer.bitCount(flipped);
				f += Math.pow(p, h) * Math.pow(1 - p, perturbable - h);
			}
			row[t] = f;
		}
		return row;
	}

	/**
	 * Writes the network as an asynchronous ISPL model: agent M with one boolean variable n_i per
	 * node, declared in the given order, and per node one Evolution line for the states in which one
	 * of its functions gives true and one for those in which one gives false.
	 */
	private void exportISPL(BitSetPBN pbn, String file, List<Integer> order) throws IOException {
		int n = pbn.getN();
		int[] cumNf = pbn.buildCumNf();
		try (PrintWriter pw = new PrintWriter(file)) {
			pw.println("Semantics=SingleAssignment;");
			pw.println("Agent M");
			pw.println("\tVars:");
			for (int i : order)
				pw.println("\t\tn_" + i + ": boolean;");
			pw.println("\tend Vars");
			pw.println("\tActions = {none};");
			pw.println("\tProtocol:");
			pw.println("\t\tOther: {none};");
			pw.println("\tend Protocol");
			pw.println("\tEvolution:");
			for (int i = 0; i < n; i++)
				for (boolean value : new boolean[] { true, false }) {
					List<String> terms = new ArrayList<>();
					for (int f = cumNf[i]; f < cumNf[i + 1]; f++) {
						int[] in = pbn.getVarFInt().get(f);
						boolean[] table = pbn.getF().get(f);
						for (int row = 0; row < table.length; row++)
							if (table[row] == value) {
								StringBuilder term = new StringBuilder("(");
								for (int j = 0; j < in.length; j++)
									term.append(j > 0 ? " and " : "").append("M.n_").append(in[j]).append('=')
											.append((row >> j & 1) != 0);
								// a function without inputs holds in every state
								terms.add(in.length == 0 ? "(M.n_" + i + "=true or M.n_" + i + "=false)" : term + ")");
							}
					}
					if (!terms.isEmpty())
						pw.println("\t\tn_" + i + "=" + value + " if " + String.join(" or ", terms) + ";");
				}
			pw.println("\tend Evolution");
			pw.println("end Agent");
			pw.println("Evaluation");
			// The evaluation and the formula are fixed to the last node; the InitStates condition
			// holds in every state.
			pw.println("\tn_" + (n - 1) + "_true if M.n_" + (n - 1) + "=true;");
			pw.println("end Evaluation");
			pw.println("InitStates");
			pw.println("\tM.n_0=true or M.n_0=false;");
			pw.println("end InitStates");
			pw.println("Formulae");
			pw.println("\tAF n_" + (n - 1) + "_true;");
			pw.println("end Formulae");
		}
	}

	/**
	 * The ISPL model with the variables in node order.
	 */
	public void exportPBNtoMCMAS(BitSetPBN pbn, String file) throws IOException {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < pbn.getN(); i++)
			order.add(i);
		exportISPL(pbn, file, order);
	}

	/**
	 * The ISPL model with no node order of its own: the variables in node order.
	 */
	public void exportPBNtoMCMASAsyn(BitSetPBN pbn, String file) throws IOException {
		exportPBNtoMCMAS(pbn, file);
	}

	/**
	 * The ISPL model with each node declared next to the nodes it reads: depth first from node 0
	 * through the inputs.
	 */
	public void exportPBNtoMCMASWithOrder(BitSetPBN pbn, String file) throws IOException {
		int[] cumNf = pbn.buildCumNf();
		List<Integer> order = new ArrayList<>();
		for (int start = 0; start < pbn.getN(); start++) {
			// Each unvisited node starts a new search, so nodes unreachable from node 0 are still
			// declared.
			java.util.Deque<Integer> stack = new java.util.ArrayDeque<>(List.of(start));
			while (!stack.isEmpty()) {
				int i = stack.pop();
				// Each node is added once, at its first visit.
				if (order.contains(i))
					continue;
				order.add(i);
				// Functions are walked backwards so the inputs of the node's first function are
				// popped first.
				for (int f = cumNf[i + 1] - 1; f >= cumNf[i]; f--)
					for (int in : pbn.getVarFInt().get(f))
						stack.push(in);
			}
		}
		exportISPL(pbn, file, order);
	}

	/**
	 * The ISPL model with the nodes read by the most functions declared first.
	 */
	public void exportPBNtoMCMASHeuristic1(BitSetPBN pbn, String file) throws IOException {
		int[] readers = new int[pbn.getN()];
		for (int[] in : pbn.getVarFInt())
			for (int i : in)
				readers[i]++;
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < pbn.getN(); i++)
			order.add(i);
		// List.sort is stable, so nodes read by equally many functions keep their node order.
		order.sort((a, b) -> readers[b] - readers[a]);
		exportISPL(pbn, file, order);
	}

	/**
	 * Writes the network for BNS: ".v" and the node count, then per node ".n", its number (from
	 * 1), its input count and inputs, followed by one line per truth table row: the input values
	 * (the first input first) and the output.
	 */
	public void exportPBNtoBNS(BitSetPBN pbn, String file) throws IOException {
		int[] cumNf = pbn.buildCumNf();
		try (PrintWriter pw = new PrintWriter(file)) {
			pw.println(".v " + pbn.getN());
			for (int i = 0; i < pbn.getN(); i++) {
				// Only the first function of each node, at cumNf[i], is written.
				int[] in = pbn.getVarFInt().get(cumNf[i]);
				boolean[] table = pbn.getF().get(cumNf[i]);
				// Node numbers in the file start at 1, so node i and its inputs are written as i +
				// 1.
				StringBuilder b = new StringBuilder(".n " + (i + 1) + " " + in.length);
				for (int j : in)
					b.append(' ').append(j + 1);
				pw.println(b);
				for (int row = 0; row < table.length; row++) {
					StringBuilder r = new StringBuilder();
					for (int j = 0; j < in.length; j++)
						r.append(row >> j & 1);
					// A node without inputs gets a line holding only the output.
					pw.println(r.append(in.length > 0 ? " " : "").append(table[row] ? 1 : 0));
				}
				pw.println();
			}
		}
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
			// A bit set merges inputs shared by several functions, so each parent gives one edge,
			// in ascending order.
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

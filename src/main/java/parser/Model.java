package parser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import PBN.BDDPBN;
import PBN.BitSetPBN;
import functionLib.AssaException;
import jdd.JDD;
import jdd.JDDNode;
import jdd.JDDVars;

/**
 * A PBN model with node names, as held in a model file:
 *
 * <pre>
 * # comment
 * nodes 3
 * names a b c
 * perturbation 0.001
 * nonperturbed 2
 * function 0 0.6 inputs 1 2 table 0001
 * </pre>
 *
 * Each function line gives the node, the function's selection probability, its inputs and its
 * truth table: character k is the value for row k, whose bit j is the value of the j-th input.
 * The names and nonperturbed lines are optional.
 */
public class Model {
	private List<String> names = new ArrayList<>();
	private double perturbation;
	private List<Integer> np = new ArrayList<>();
	// per node, its functions in order
	private List<List<Function>> functions = new ArrayList<>();
	private JDDVars bddFunctions;

	private static class Function {
		double probability;
		int[] inputs; // ascending
		boolean[] table;

		Function(double probability, int[] inputs, boolean[] table) {
			this.probability = probability;
			this.inputs = inputs;
			this.table = table;
		}
	}

	/**
	 * Reads a model file.
	 */
	public Model(String file) throws IOException, AssaException {
		int n = -1, lineNumber = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				// A blank line splits to one empty token and is skipped with the comments.
				String[] t = line.trim().split("\\s+");
				if (t[0].isEmpty() || t[0].startsWith("#"))
					continue;
				String where = "Line " + lineNumber + ": ";
				try {
					if (t[0].equals("nodes")) {
						n = Integer.parseInt(t[1]);
						for (int i = 0; i < n; i++) {
							// Default names, replaced by a names line if one follows.
							names.add("n_" + i);
							functions.add(new ArrayList<>());
						}
					} else if (n < 0)
						throw new AssaException(where + "the file must start with \"nodes <count>\"");
					else if (t[0].equals("names")) {
						if (t.length - 1 != n)
							throw new AssaException(where + (t.length - 1) + " names for " + n + " nodes");
						names = new ArrayList<>(Arrays.asList(t).subList(1, t.length));
					} else if (t[0].equals("perturbation"))
						perturbation = Double.parseDouble(t[1]);
					else if (t[0].equals("nonperturbed")) {
						for (int i = 1; i < t.length; i++)
							np.add(node(t[i], n, where));
					} else if (t[0].equals("function"))
						readFunction(t, n, where);
					else
						throw new AssaException(where + "unknown keyword \"" + t[0] + "\"");
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// Missing tokens and unreadable numbers are reported with the line they came
					// from.
					throw new AssaException(where + "cannot read \"" + line.trim() + "\"");
				}
			}
		}
		if (n < 0)
			throw new AssaException("No \"nodes\" line in " + file);
		// Every node needs at least one function.
		for (int i = 0; i < n; i++)
			if (functions.get(i).isEmpty())
				throw new AssaException("Node " + i + " has no function");
	}

	private void readFunction(String[] t, int n, String where) throws AssaException {
		int node = node(t[1], n, where);
		double probability = Double.parseDouble(t[2]);
		if (!t[3].equals("inputs"))
			throw new AssaException(where + "\"inputs\" expected after the probability");
		int k = 4;
		List<Integer> inputs = new ArrayList<>();
		// A line without table runs past its tokens and is reported by the catch in the
		// constructor.
		while (!t[k].equals("table"))
			inputs.add(node(t[k++], n, where));
		// A missing table reads as empty and fails the length check, even for zero inputs.
		String table = k + 1 < t.length ? t[k + 1] : "";
		// One entry per row: 2 inputs need 4 entries.
		if (table.length() != 1 << inputs.size() || !table.matches("[01]*"))
			throw new AssaException(where + "the truth table of node " + node + " must have " + (1 << inputs.size())
					+ " entries of 0 or 1 for " + inputs.size() + " inputs, not \"" + table + "\"");
		// sort the inputs and move each row to the position of the sorted order
		int[] sorted = inputs.stream().mapToInt(Integer::intValue).sorted().toArray();
		// A repeated input would map two bits of a row to one.
		for (int j = 1; j < sorted.length; j++)
			if (sorted[j] == sorted[j - 1])
				throw new AssaException(where + "input " + sorted[j] + " is listed twice");
		boolean[] f = new boolean[table.length()];
		for (int row = 0; row < f.length; row++) {
			// E.g. inputs listed 2 1: row 1 sets node 2, which is bit 1 of the sorted order, so it
			// moves to row 2.
			int newRow = 0;
			for (int j = 0; j < inputs.size(); j++)
				if ((row >> j & 1) != 0)
					newRow |= 1 << Arrays.binarySearch(sorted, inputs.get(j));
			f[newRow] = table.charAt(row) == '1';
		}
		functions.get(node).add(new Function(probability, sorted, f));
	}

	private static int node(String s, int n, String where) throws AssaException {
		int i = Integer.parseInt(s);
		if (i < 0 || i >= n)
			throw new AssaException(where + "node " + i + " is not between 0 and " + (n - 1));
		return i;
	}

	/**
	 * The model of a network; names may be null (n_i then).
	 */
	public Model(BitSetPBN pbn, List<String> names) {
		// Node i's functions are cumNf[i] to cumNf[i+1]-1 in the flat lists.
		int[] cumNf = pbn.buildCumNf();
		for (int i = 0; i < pbn.getN(); i++) {
			this.names.add(names == null ? "n_" + i : names.get(i));
			List<Function> list = new ArrayList<>();
			for (int f = cumNf[i]; f < cumNf[i + 1]; f++)
				list.add(new Function(pbn.getCij().get(i)[f - cumNf[i]], pbn.getVarFInt().get(f).clone(),
						pbn.getF().get(f).clone()));
			functions.add(list);
		}
		perturbation = pbn.getPerturbation();
		for (int e : pbn.npNode())
			if (e < pbn.getN())
				np.add(e);
	}

	public BitSetPBN convertToBitSetPBN() throws AssaException {
		int n = names.size();
		BitSetPBN pbn = new BitSetPBN(n);
		for (int i = 0; i < n; i++) {
			List<Function> list = functions.get(i);
			pbn.getNf()[i] = list.size();
			double[] c = new double[list.size()];
			for (int j = 0; j < c.length; j++) {
				Function f = list.get(j);
				c[j] = f.probability;
				pbn.getNv().add(f.inputs.length);
				pbn.getVarFInt().add(f.inputs.clone());
				pbn.getF().add(f.table.clone());
			}
			pbn.getCij().add(c);
		}
		pbn.setPerturbation(perturbation);
		pbn.setNpNode(new ArrayList<>(np));
		return pbn;
	}

	public BDDPBN convertToBDDPBN() throws AssaException {
		return new BDDPBN(this);
	}

	/**
	 * One 0/1 diagram per function, in the order of the flattened function index, over
	 * JDD.Var(node).
	 */
	public synchronized JDDVars getBDDFunctions() {
		// Built once and kept until renumber clears it; synchronized so concurrent callers build
		// it only once.
		if (bddFunctions == null) {
			bddFunctions = new JDDVars();
			for (List<Function> list : functions)
				for (Function f : list)
					bddFunctions.addVar(build(f, 0, 0));
		}
		return bddFunctions;
	}

	// the diagram of f over the inputs from k on, the inputs before k fixed by row
	private static JDDNode build(Function f, int k, int row) {
		// All inputs fixed: the table row gives the terminal 1 or 0.
		if (k == f.inputs.length)
			return JDD.Constant(f.table[row] ? 1 : 0);
		// Bit k of row is input k, matching the table order: var*f1 + (not var)*f0.
		JDDNode high = JDD.Apply(JDD.TIMES, JDD.Var(f.inputs[k]), build(f, k + 1, row | 1 << k));
		JDDNode low = JDD.Apply(JDD.TIMES, JDD.Not(JDD.Var(f.inputs[k])), build(f, k + 1, row));
		return JDD.Apply(JDD.PLUS, high, low);
	}

	public List<String> getNames() {
		return names;
	}

	public int getNodeID(String name) throws AssaException {
		int i = names.indexOf(name);
		if (i < 0)
			throw new AssaException("No node named " + name);
		return i;
	}

	/**
	 * Removes the given nodes, which no function reads, and renumbers the others in order.
	 */
	public void setLeaves(List<Integer> leaves) {
		int n = names.size();
		int[] map = new int[n];
		for (int i = 0, k = 0; i < n; i++)
			map[i] = leaves.contains(i) ? -1 : k++;
		int[] order = new int[n - leaves.size()];
		for (int i = 0; i < n; i++)
			if (map[i] >= 0)
				order[map[i]] = i;
		renumber(order);
	}

	// node i of the result is node order[i] of this model
	private void renumber(int[] order) {
		int[] map = new int[names.size()];
		Arrays.fill(map, -1);
		for (int i = 0; i < order.length; i++)
			map[order[i]] = i;
		List<String> newNames = new ArrayList<>();
		List<List<Function>> newFunctions = new ArrayList<>();
		for (int old : order) {
			newNames.add(names.get(old));
			List<Function> list = new ArrayList<>();
			for (Function f : functions.get(old)) {
				int[] in = new int[f.inputs.length];
				for (int j = 0; j < in.length; j++)
					in[j] = map[f.inputs[j]];
				// New numbers may reverse the order of inputs, so the table is re-sorted.
				list.add(sorted(f.probability, in, f.table));
			}
			newFunctions.add(list);
		}
		List<Integer> newNp = new ArrayList<>();
		for (int e : np)
			if (map[e] >= 0)
				newNp.add(map[e]);
		names = newNames;
		functions = newFunctions;
		np = newNp;
		// The diagrams follow the old numbering, so they are rebuilt on next use.
		bddFunctions = null;
	}

	// the function with inputs in ascending order and its table permuted to match
	private static Function sorted(double probability, int[] inputs, boolean[] table) {
		int[] s = inputs.clone();
		Arrays.sort(s);
		boolean[] f = new boolean[table.length];
		for (int row = 0; row < f.length; row++) {
			int newRow = 0;
			for (int j = 0; j < inputs.length; j++)
				if ((row >> j & 1) != 0)
					newRow |= 1 << Arrays.binarySearch(s, inputs[j]);
			f[newRow] = table[row];
		}
		return new Function(probability, s, f);
	}

	/**
	 * Writes the model with its nodes in the given order (order[i] is the node written as i), or
	 * as it is when order is null.
	 */
	public void write(String file, int[] order) throws IOException {
		Model m = this;
		if (order != null) {
			// The copy shares this model's lists, but renumber builds new ones for the copy, so
			// this model is left as it is.
			m = new Model();
			m.names = names;
			m.functions = functions;
			m.np = np;
			m.perturbation = perturbation;
			m.renumber(order);
		}
		try (PrintWriter pw = new PrintWriter(file)) {
			pw.println("nodes " + m.names.size());
			pw.println("names " + String.join(" ", m.names));
			pw.println("perturbation " + m.perturbation);
			if (!m.np.isEmpty()) {
				StringBuilder b = new StringBuilder("nonperturbed");
				for (int e : m.np)
					b.append(' ').append(e);
				pw.println(b);
			}
			for (int i = 0; i < m.functions.size(); i++)
				for (Function f : m.functions.get(i)) {
					StringBuilder b = new StringBuilder("function " + i + " " + f.probability + " inputs");
					for (int in : f.inputs)
						b.append(' ').append(in);
					b.append(" table ");
					for (boolean v : f.table)
						b.append(v ? '1' : '0');
					pw.println(b);
				}
		}
	}

	private Model() {
	}
}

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

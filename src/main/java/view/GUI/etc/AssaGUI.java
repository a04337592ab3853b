package view.GUI.etc;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import PBN.BitSetPBN;
import functionLib.RandomProvider;
import userInterface.AssaLog;

/**
 * What the GUI holds: the current model, its name and the running background task.
 */
public class AssaGUI {
	/**
	 * This holds the GUI's state and is created on the first getInstance call.
	 */
	private static AssaGUI instance;
	private AssaLog assalog;
	private BitSetPBN pbn;
	private String modelFullName;
	private Thread task;

	private AssaGUI(AssaLog assalog) {
		this.assalog = assalog;
	}

	public static synchronized AssaGUI getInstance() {
		// If no instance exists yet, this creates one with a null log.
		return getInstance(null);
	}

	/**
	 * The one instance, made with this log the first time.
	 */
	public static synchronized AssaGUI getInstance(AssaLog assalog) {
		// The log is taken only on the first call, and later logs are ignored.
		if (instance == null)
			instance = new AssaGUI(assalog);
		return instance;
	}

	public BitSetPBN getBitSetPBN() {
		return pbn;
	}

	public void setBitSetPBN(BitSetPBN pbn) {
		this.pbn = pbn;
	}

	public String getModelFullName() {
		return modelFullName;
	}

	public void setModelFullName(String modelFullName) {
		this.modelFullName = modelFullName;
	}

	public Thread getTask() {
		return task;
	}

	public void setTask(Thread task) {
		this.task = task;
	}

	/**
	 * A random network of n nodes with 1 to 3 functions per node and 1 to 3 parents per function.
	 */
	public BitSetPBN defineBitSetPBN(int n, double perturbation) throws Exception {
		return defineBitSetPBN(n, perturbation, 3, 1, 3, 1);
	}

	public BitSetPBN defineBitSetPBN(int n, double perturbation, int maxFunction, int maxVariable) throws Exception {
		return defineBitSetPBN(n, perturbation, maxFunction, 1, maxVariable, 1);
	}

	/**
	 * A random network of n nodes: each node has minFunction to maxFunction functions, chosen
	 * with random probabilities, and each function minVariable to maxVariable distinct parents
	 * (at most n) and a random truth table.
	 */
	public BitSetPBN defineBitSetPBN(int n, double perturbation, int maxFunction, int minFunction, int maxVariable,
			int minVariable) throws Exception {
		// Parents are capped at n first, so a maxVariable above n is accepted rather than rejected
		// by the check below.
		maxVariable = Math.min(maxVariable, n);
		if (n < 1 || minFunction < 1 || minFunction > maxFunction || minVariable < 1 || minVariable > maxVariable)
			throw new Exception("Wrong bounds: need 1 <= min <= max for functions, and for parents also min <= nodes.");
		Random r = RandomProvider.getInstance().getRandom();
		BitSetPBN pbn = new BitSetPBN(n);
		List<BitSet> varF = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			// nf is uniform in [minFunction, maxFunction].
			int nf = minFunction + r.nextInt(maxFunction - minFunction + 1);
			pbn.getNf()[i] = nf;
			double[] c = new double[nf];
			double sum = 0;
			for (int j = 0; j < nf; j++)
				sum += c[j] = 0.1 + r.nextDouble();
			for (int j = 0; j < nf; j++) {
				c[j] /= sum;
				int nv = minVariable + r.nextInt(maxVariable - minVariable + 1);
				BitSet in = new BitSet(n);
				// This draws nodes until nv distinct ones are set. It ends because nv <= n.
				while (in.cardinality() < nv)
					in.set(r.nextInt(n));
				// varF, Nv and F are appended node by node, so function j of node i sits after all
				// functions of the nodes before i.
				varF.add(in);
				pbn.getNv().add(nv);
				// The table has one row per combination of the nv parents, which is 2^nv rows,
				// e.g. 8 for 3 parents.
				boolean[] table = new boolean[1 << nv];
				for (int row = 0; row < table.length; row++)
					table[row] = r.nextBoolean();
				pbn.getF().add(table);
			}
			pbn.getCij().add(c);
		}
		pbn.setvarF(varF);
		pbn.setPerturbation(perturbation);
		return pbn;
	}
}

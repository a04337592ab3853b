package PBN;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import functionLib.Parameters;
import simulator.AliasMethod;

/**
 * A PBN held in flat lists: per function its input count (nv), inputs (varFInt, ascending; varF
 * is the same as bit sets) and truth table (F, first input in the lowest bit of the row); per node
 * its function count (nf) and selection probabilities (cij). The getters return the live objects.
 */
public class BitSetPBN extends PBN_2 {
	protected int[] nf = new int[0];
	protected List<Integer> nv = new ArrayList<>();
	protected List<boolean[]> F = new ArrayList<>();
	protected List<int[]> varFInt = new ArrayList<>();
	protected List<BitSet> varF = new ArrayList<>();
	protected List<double[]> cij = new ArrayList<>();
	protected double perturbation;

	// perturbation groups of Parameters.P_GROUPSIZE nodes, built on first use
	private int pGroupNum, pFirstSize, pLastSize;
	private int[] pMask;
	private AliasMethod pAm;
	private List<StateBit[]> sts;

	public BitSetPBN() {
	}

	public BitSetPBN(int n) {
		this.n = n;
		this.nf = new int[n];
	}

	public void setN(int n) {
		this.n = n;
		// Clearing sts makes the next group getter rebuild the groups for the new node count.
		sts = null;
	}

	public int[] getNf() {
		return nf;
	}

	public void setNf(int[] nf) {
		this.nf = nf;
	}

	public List<Integer> getNv() {
		return nv;
	}

	public void setNv(List<Integer> nv) {
		this.nv = nv;
	}

	public List<boolean[]> getF() {
		return F;
	}

	public void setF(List<boolean[]> F) {
		this.F = F;
	}

	public List<int[]> getVarFInt() {
		return varFInt;
	}

	/**
	 * The inputs of each function as bit sets, refreshed from varFInt.
	 */
	public List<BitSet> getVarF() {
		varF.clear();
		for (int[] in : varFInt) {
			// The same list object is refilled, so callers holding it see the refreshed bit sets.
			BitSet b = new BitSet(n);
			for (int j : in)
				b.set(j);
			varF.add(b);
		}
		return varF;
	}

	/**
	 * Sets the inputs of each function and rebuilds varFInt from them.
	 */
	public void setvarF(List<BitSet> varF) {
		List<int[]> ints = new ArrayList<>();
		for (BitSet b : varF)
			ints.add(b.stream().toArray());
		this.varF = varF;
		this.varFInt = ints;
	}

	public List<double[]> getCij() {
		return cij;
	}

	public void setCij(List<double[]> cij) {
		this.cij = cij;
	}

	public double getPerturbation() {
		return perturbation;
	}

	public void setPerturbation(double perturbation) {
		this.perturbation = perturbation;
		// The alias table depends on the perturbation probability, so the groups are rebuilt on
		// next use.
		sts = null;
	}

	public void setNpNode(List<Integer> npNode) {
		this.npNode = npNode;
		// The group masks depend on which nodes are never perturbed.
		sts = null;
	}

	public boolean getNextNodeValue(int f, BitSet st) {
		int[] in = varFInt.get(f);
		int row = 0;
		// Input k sets bit k of the row; with inputs {3, 7} and only node 7 set, the row is 2.
		for (int k = 0; k < in.length; k++)
			if (st.get(in[k]))
				row |= 1 << k;
		return F.get(f)[row];
	}

	/**
	 * Builds the perturbation groups: group i covers nodes i*G .. i*G+size-1 (G =
	 * Parameters.P_GROUPSIZE); an alias table draws G independent bits that are 1 with the
	 * perturbation probability, the mask of a group keeps its own perturbable nodes, and
	 * sts.get(i)[pattern] is the state with the nodes of that pattern set.
	 */
	private synchronized void buildGroups() {
		if (sts != null)
			return;
		int g = Parameters.P_GROUPSIZE;
		// There is at least one group even for n = 0; n = 20 with G = 8 gives 3 groups of sizes 8,
		// 8 and 4.
		pGroupNum = Math.max(1, (n + g - 1) / g);
		pFirstSize = Math.min(n, g);
		pLastSize = n - (pGroupNum - 1) * g;
		List<Integer> np = npNode();
		pMask = new int[pGroupNum];
		List<StateBit[]> list = new ArrayList<>();
		for (int i = 0; i < pGroupNum; i++) {
			// Only the last group can be shorter than G.
			int size = i < pGroupNum - 1 ? g : pLastSize;
			for (int b = 0; b < size; b++)
				if (!np.contains(i * g + b))
					pMask[i] |= 1 << b;
			// There are 1 << size entries, each a full n-bit state; with G = 8 that is 256 states
			// per group.
			StateBit[] group = new StateBit[1 << size];
			for (int pattern = 0; pattern < group.length; pattern++) {
				group[pattern] = new StateBit(n);
				for (int b = 0; b < size; b++)
					if ((pattern >> b & 1) != 0)
						group[pattern].set(i * g + b);
			}
			list.add(group);
		}
		// The table covers patterns of the first group's width, which is the widest group.
		double[] prob = new double[1 << pFirstSize];
		int[] y = new int[prob.length];
		for (int k = 0; k < prob.length; k++) {
			int ones = Integer.bitCount(k);
			// A pattern with h ones has probability p^h (1-p)^(width-h); p = 0.1, width 8 and k =
			// 3 give 0.01 * 0.9^6.
			prob[k] = Math.pow(perturbation, ones) * Math.pow(1 - perturbation, pFirstSize - ones);
			y[k] = k;
		}
		pAm = new AliasMethod(prob, y);
		// This is assigned last because a non-null sts is what marks every group field as built.
		sts = list;
	}

	public int getP_groupNum() {
		buildGroups();
		return pGroupNum;
	}

	public int[] getP_Mask() {
		buildGroups();
		return pMask;
	}

	public AliasMethod getPAm() {
		buildGroups();
		return pAm;
	}

	public List<StateBit[]> getSts() {
		buildGroups();
		return sts;
	}

	public int getP_firstSize() {
		buildGroups();
		return pFirstSize;
	}

	public int getP_lastSize() {
		buildGroups();
		return pLastSize;
	}

	/**
	 * A deep copy.
	 */
	public PBN_2 copy() {
		// varF and the groups are not copied; getVarF refreshes varF from varFInt, and the groups
		// are built on first use.
		BitSetPBN c = new BitSetPBN(n);
		c.nf = nf.clone();
		c.nv = new ArrayList<>(nv);
		for (boolean[] f : F)
			c.F.add(f.clone());
		for (int[] v : varFInt)
			c.varFInt.add(v.clone());
		for (double[] p : cij)
			c.cij.add(p.clone());
		c.perturbation = perturbation;
		c.npNode = new ArrayList<>(npNode);
		return c;
	}
}

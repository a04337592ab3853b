package PBN;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import simulator.AliasMethod;

/**
 * A probabilistic Boolean network as the engines see it. Node i is bit i of a state; the
 * functions of all nodes are flattened node by node, node i owning the global indices
 * cumNf[i] .. cumNf[i+1]-1.
 */
public abstract class PBN_2 {
	protected int n;
	// nodes that are never perturbed
	protected List<Integer> npNode = new ArrayList<>();

	public int getN() {
		return n;
	}

	public abstract void setN(int n);

	public abstract int[] getNf();

	public abstract void setNf(int[] nf);

	public abstract List<Integer> getNv();

	public abstract List<boolean[]> getF();

	public abstract List<int[]> getVarFInt();

	public abstract List<BitSet> getVarF();

	public abstract double getPerturbation();

	/**
	 * Offsets of each node's first function: a new int[n+1] built from the current nf.
	 */
	public int[] buildCumNf() {
		int[] nf = getNf();
		// nf {2, 1, 3} gives {0, 2, 3, 6}; the last entry is the total function count.
		int[] cumNf = new int[n + 1];
		for (int i = 0; i < n; i++)
			cumNf[i + 1] = cumNf[i] + nf[i];
		return cumNf;
	}

	/**
	 * Value of global function f on the state st.
	 */
	public abstract boolean getNextNodeValue(int f, BitSet st);

	/**
	 * The sorted never-perturbed nodes below n, followed by n: the engines perturb the nodes in the
	 * gaps of this list.
	 */
	public List<Integer> npNode() {
		List<Integer> list = new ArrayList<>();
		// Indices outside 0..n-1 and duplicates are dropped.
		for (int e : npNode)
			if (e >= 0 && e < n && !list.contains(e))
				list.add(e);
		list.sort(null);
		// The trailing n closes the last gap, so nodes after the last listed node are perturbed
		// too.
		list.add(n);
		return list;
	}

	public abstract void setNpNode(List<Integer> npNode);

	public abstract int getP_groupNum();

	public abstract int[] getP_Mask();

	public abstract AliasMethod getPAm();

	public abstract List<StateBit[]> getSts();

	public abstract int getP_firstSize();

	public abstract int getP_lastSize();

	public abstract PBN_2 copy();
}

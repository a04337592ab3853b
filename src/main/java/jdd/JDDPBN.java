package jdd;

import java.util.List;

/**
 * Evaluation of the combined group diagrams of a PBN on packed states.
 */
public class JDDPBN {
	private static int numGroups, numOneFunctionGroup, n;
	private static JDDVars groupFunctionBDD, oneFunctionBDD;
	private static int[] cumGroupCijSize, statearrayIndex;
	private static int[][] shift;
	private static List<double[]> newCij;

	/**
	 * The terminal that dd reaches on the state whose bit v is bit v%64 of word v/64 (missing words
	 * read as 0).
	 */
	public static long GetValue(JDDNode dd, long[] state) {
		// A negative var marks a terminal; a set bit follows then, a clear bit els.
		while (dd.var >= 0) {
			int w = dd.var >>> 6;
			// Variables past the end of the state read as 0, so a shorter state array is accepted.
			dd = w < state.length && (state[w] >>> (dd.var & 63) & 1) != 0 ? dd.then : dd.els;
		}
		return (long) dd.value;
	}

	public static void initialiseJDD(int numGroups, int numOneFunctionGroup, JDDVars groupFunctionBDD,
			JDDVars oneFunctionBDD, int[] cumGroupCijSize) {
		JDDPBN.numGroups = numGroups;
		JDDPBN.numOneFunctionGroup = numOneFunctionGroup;
		JDDPBN.groupFunctionBDD = groupFunctionBDD;
		JDDPBN.oneFunctionBDD = oneFunctionBDD;
		JDDPBN.cumGroupCijSize = cumGroupCijSize;
	}

	public static void initialiseStateArray(int[][] shift, int[] statearrayIndex) {
		JDDPBN.shift = shift;
		JDDPBN.statearrayIndex = statearrayIndex;
	}

	public static void initialiseAm(int n, List<double[]> newCij) {
		JDDPBN.n = n;
		JDDPBN.newCij = newCij;
	}
}

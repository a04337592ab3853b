package analysis.influence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import PBN.BitSetPBN;
import PBN.Property;
import miviMex.MiviMex;
import userInterface.AssaLog;

/**
 * The long-run sensitivity of a network to a change: the sum of the absolute differences between
 * the original's and the changed network's steady-state distributions over the joint values of
 * the given nodes.
 */
public class LongtermSensitivity {
	private BitSetPBN original, perturbed;
	private MiviMex sm;
	private AssaLog assalog;

	public LongtermSensitivity(BitSetPBN original, BitSetPBN perturbed, MiviMex sm, AssaLog assalog) {
		this.original = original;
		this.perturbed = perturbed;
		this.sm = sm;
		this.assalog = assalog;
	}

	public double computeSensitivity(List<Integer> nodes) throws Exception {
		// value v gives node nodes.get(j) the bit j of v
		List<Property> values = new ArrayList<>();
		// k nodes give 2^k values, so k must stay below 31; nodes {4, 9} give 4 properties, and v
		// = 2 means node 4 = 0 and node 9 = 1.
		for (int v = 0; v < 1 << nodes.size(); v++) {
			List<Integer> positive = new ArrayList<>(), negative = new ArrayList<>();
			for (int j = 0; j < nodes.size(); j++)
				((v >> j & 1) != 0 ? positive : negative).add(nodes.get(j));
			Property p = new Property();
			p.setExpressions(positive, negative);
			values.add(p);
		}
		// Both networks get the same properties, so entries with the same v compare the same joint
		// value.
		double[] before = LongtermInfluence.steadyStates(sm, original, values);
		double[] after = LongtermInfluence.steadyStates(sm, perturbed, values);
		double sensitivity = 0;
		// With no nodes there is one property with no conditions.
		for (int v = 0; v < before.length; v++)
			sensitivity += Math.abs(after[v] - before[v]);
		assalog.println("Steady-state distribution of nodes " + nodes + " (value v gives the j-th node bit j of v):");
		assalog.println("original:  " + Arrays.toString(before));
		assalog.println("perturbed: " + Arrays.toString(after));
		assalog.println("Long-run sensitivity: " + sensitivity);
		return sensitivity;
	}
}

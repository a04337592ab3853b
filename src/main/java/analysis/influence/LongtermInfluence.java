package analysis.influence;

import java.util.ArrayList;
import java.util.List;

import PBN.BitSetPBN;
import PBN.Property;
import miviMex.MiviMex;
import userInterface.AssaLog;

/**
 * The long-run influence of a parent on a target: over the target's functions, weighted by their
 * selection probabilities, the steady-state probability of the contexts of the other inputs in
 * which flipping the parent changes the function's value.
 */
public class LongtermInfluence {
	private BitSetPBN pbn;
	private MiviMex sm;
	private AssaLog assalog;

	public LongtermInfluence(BitSetPBN pbn, MiviMex sm, AssaLog assalog) {
		this.pbn = pbn;
		this.sm = sm;
		this.assalog = assalog;
	}

	public double computeInfluenceNode(int parent, int target) throws Exception {
		int[] cumNf = pbn.buildCumNf();
		List<Property> contexts = new ArrayList<>();
		List<Double> weights = new ArrayList<>();
		for (int k = 0; k < pbn.getNf()[target]; k++) {
			int f = cumNf[target] + k;
			int[] inputs = pbn.getVarFInt().get(f);
			boolean[] table = pbn.getF().get(f);
			// bit stays -1 when the parent is not an input of this function, and the function then
			// adds nothing.
			int bit = -1;
			for (int j = 0; j < inputs.length; j++)
				if (inputs[j] == parent)
					bit = j;
			if (bit < 0)
				continue;
			for (int row = 0; row < table.length; row++) {
				// Each context is counted once, from its row with the parent at 0; with bit 1, row
				// 1 pairs with row 3.
				if ((row >> bit & 1) != 0 || table[row] == table[row | 1 << bit])
					continue;
				List<Integer> positive = new ArrayList<>(), negative = new ArrayList<>();
				for (int j = 0; j < inputs.length; j++)
					if (j != bit)
						((row >> j & 1) != 0 ? positive : negative).add(inputs[j]);
				Property context = new Property();
				context.setExpressions(positive, negative);
				contexts.add(context);
				// The influence is the sum of cij * P(context) over all sensitive contexts.
				weights.add(pbn.getCij().get(target)[k]);
			}
		}
		double[] probability = steadyStates(sm, pbn, contexts);
		double influence = 0;
		for (int i = 0; i < probability.length; i++)
			influence += weights.get(i) * probability[i];
		assalog.println("Long-run influence of node " + parent + " on node " + target + ": " + influence);
		return influence;
	}

	/**
	 * The steady-state probability of each property in the network: one run of the estimator for
	 * all of them, or one run each where it gives a single result.
	 */
	static double[] steadyStates(MiviMex sm, BitSetPBN pbn, List<Property> properties) throws Exception {
		// With no properties nothing is run, and the influence is 0.
		if (properties.isEmpty())
			return new double[0];
		sm.setExpressions(properties);
		double[][] all = sm.run(pbn, true);
		// all[0] holds one probability per property, in the order given.
		if (all != null)
			return all[0];
		double[] result = new double[properties.size()];
		for (int i = 0; i < result.length; i++) {
			// Each run gets a single property.
			sm.setExpressions(properties.subList(i, i + 1));
			result[i] = sm.run(pbn)[0];
		}
		return result;
	}
}

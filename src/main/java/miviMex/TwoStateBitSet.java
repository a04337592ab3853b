package miviMex;

import java.util.ArrayList;
import java.util.List;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import PBN.StateBit;
import userInterface.AssaLog;

/**
 * The two-state Markov chain method for one property, with the sampling interval kstep it is
 * given.
 */
public class TwoStateBitSet extends TwoStateMultiProperty {
	private List<Integer> positiveIndex, negativeIndex;

	public TwoStateBitSet(AssaLog log, double approximation, double confidence, double epsilon, int kstep) {
		super(log, approximation, confidence, epsilon, kstep);
	}

	public void initIndices() {
		positiveIndex = new ArrayList<>();
		negativeIndex = new ArrayList<>();
		Property p = new Property();
		p.setExpressions(positiveIndex, negativeIndex);
		// Must run before addPositiveIndex or addNegativeIndex, whose lists are otherwise null.
		properties = List.of(p);
	}

	public void addPositiveIndex(int node) {
		positiveIndex.add(node);
	}

	public void addNegativeIndex(int node) {
		negativeIndex.add(node);
	}

	/**
	 * Only the first property is used.
	 */
	@Override
	public void setExpressions(List<Property> exps) {
		// An empty list throws here.
		super.setExpressions(exps.subList(0, 1));
	}

	/**
	 * {probability, samples needed, seconds}, starting from initialState (a fresh state when it
	 * does not fit the network).
	 */
	public double[] run(BitSetPBN pbn, StateBit initialState) throws Exception {
		double[][] r = estimate(pbn, initialState);
		// Column 0 of each row is the first and only property.
		return new double[] { r[0][0], r[1][0], r[2][0] };
	}

	@Override
	public double[] run(PBN_2 pbn) throws Exception {
		// A null initial state starts from a fresh state.
		return run((BitSetPBN) pbn, null);
	}

	@Override
	public void setInstanceName() {
		instanceName = "Two state";
	}
}

/*
 * Estimates, by batch means, how often a conjunction of node values holds along one simulated
 * trajectory, and returns a confidence interval for it. run drives a BitSetPBNSimulationEngine,
 * which calls updateTransition after every step; each call appends one bit to observations at
 * index count. run then cuts the latest bits into batches and enlarges the batch size until the
 * half-width test passes. The node lists come from setExpressions or the add methods and must be
 * filled before run.
 */
package miviMex;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import PBN.StateBit;
import userInterface.AssaLog;

/**
 * A batch-means estimate of a property's steady-state probability, after the Skart procedure: the
 * first tenth of the run is dropped as warm-up, the rest is cut into at most 1024 batches whose
 * size grows until the batch means are nearly uncorrelated and the confidence interval, widened
 * for the remaining lag-one correlation, has a half-width within the precision at level 1-alpha.
 */
public class SkartPBN extends MiviMex {
	private static final int BATCHES = 1024;
	private double alpha = 0.05;
	private double precision = 0.01;
	private boolean disableGlobalAlias = true;
	private List<Integer> positiveIndex = new ArrayList<>();
	private List<Integer> negativeIndex = new ArrayList<>();
	private BitSet observations;
	private int count;

	public SkartPBN(BitSetPBN pbn, AssaLog log) {
		super(log);
		this.pbn = pbn;
		setInstanceName();
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}

	public void setPrecision(double precision) {
		this.precision = precision;
	}

	@Override
	public void setDisableGlobalAlias(boolean b) {
		disableGlobalAlias = b;
	}

	public void initIndices() {
		positiveIndex = new ArrayList<>();
		negativeIndex = new ArrayList<>();
	}

	public void addPositiveIndex(int node) {
		positiveIndex.add(node);
	}

	public void addNegativeIndex(int node) {
		negativeIndex.add(node);
	}

	@Override
	public void updateTransition(StateBit state, int x) {
		// Holds only when every positive node is set and every negative node is clear, so with
		// both lists empty it holds at every step.
		boolean holds = true;
		for (int i : positiveIndex)
			holds &= state.get(i);
		for (int i : negativeIndex)
			holds &= !state.get(i);
		observations.set(count++, holds);
	}

	/**
	 * {lower bound, upper bound, estimate, steps simulated, seconds}.
	 */
	public double[] run() throws Exception {
		long t0 = System.currentTimeMillis();
		BitSetPBNSimulationEngine engine = new BitSetPBNSimulationEngine((BitSetPBN) pbn, this);
		engine.setDisableGlobalAlias(disableGlobalAlias);
		StateBit state = new StateBit(pbn.getN());
		observations = new BitSet();
		count = 0;
		long size = 1;
		while (true) {
			// Total steps so that BATCHES batches still fit once the first tenth is dropped; for
			// size 1 this is ceil(1024/0.9) = 1138.
			long wanted = (long) Math.ceil(BATCHES * size / 0.9);
			if (wanted > count)
				state = engine.simulate(wanted - count, state);
			// Counts the batches that fit in the last nine tenths: with count 1138, (1138 - 113) /
			// 1 = 1025, capped at 1024.
			int k = (int) Math.min(BATCHES, (count - count / 10) / size);
			double[] means = new double[k];
			// Batches are taken from the end of the record, so the earliest steps fall outside
			// them.
			int start = (int) (count - k * size);
			for (int j = 0; j < k; j++)
				means[j] = observations.get(start + (int) (j * size), start + (int) ((j + 1) * size)).cardinality()
						/ (double) size;
			double mean = 0, s2 = 0, cov = 0;
			for (double b : means)
				mean += b / k;
			for (int j = 0; j < k; j++) {
				s2 += (means[j] - mean) * (means[j] - mean) / (k - 1);
				if (j > 0)
					cov += (means[j] - mean) * (means[j - 1] - mean) / (k - 1);
			}
			// Lag-one autocorrelation of the batch means; zero variance gives 0, so a constant run
			// is not treated as correlated.
			double phi = s2 == 0 ? 0 : cov / s2;
			if (phi > 0.2) {
				size = (long) Math.ceil(size * Math.sqrt(2));
				continue;
			}
			// Widens the variance for positive correlation; phi 0.2 gives a factor of 1.5.
			double a = phi > 0 ? (1 + phi) / (1 - phi) : 1;
			double h = new TDistribution(k - 1).inverseCumulativeProbability(1 - alpha / 2) * Math.sqrt(a * s2 / k);
			if (h <= precision)
				return new double[] { mean - h, mean + h, mean, count, (System.currentTimeMillis() - t0) / 1000.0 };
			// Grows the batch size by at least sqrt(2), or by the squared ratio of half-width to
			// precision, since the half-width shrinks with the square root of the steps; h 0.02
			// against precision 0.01 gives a factor of 4.
			size = (long) Math.ceil(size * Math.max(Math.sqrt(2), h * h / (precision * precision)));
		}
	}

	@Override
	public double[] run(PBN_2 pbn) throws Exception {
		this.pbn = pbn;
		return run();
	}

	/**
	 * {precision, confidence}.
	 */
	@Override
	public void setParameters(double[] param) {
		precision = param[0];
		// The second entry is a confidence, so 0.95 becomes alpha 0.05.
		alpha = 1 - param[1];
	}

	@Override
	public void setExpressions(List<Property> exps) {
		positiveIndex = exps.get(0).getPositiveIndex();
		negativeIndex = exps.get(0).getNegativeIndex();
	}

	@Override
	public void setInstanceName() {
		instanceName = "Skart";
	}

	@Override
	public String getLogFile() {
		return null;
	}
}

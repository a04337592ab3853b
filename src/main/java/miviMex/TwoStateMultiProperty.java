package miviMex;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import PBN.StateBit;
import functionLib.StatUtil;
import userInterface.AssaLog;

/**
 * The two-state Markov chain method for several properties on one trajectory: each property's
 * burn-in M and sample size N come from its own alpha and beta, and the trajectory is extended
 * until every property has enough samples after its burn-in.
 */
public class TwoStateMultiProperty extends TwoState {
	// a property that stays degenerate (alpha or beta 0) after this many doublings of N0 is
	// estimated by its frequency
	private static final int MAX_DOUBLING = 6;
	protected List<Property> properties = new ArrayList<>();
	protected boolean disableGlobalAlias = true;
	protected int m = 1; // number of chains
	protected StateBit[] states;
	protected BitSetPBNSimulationEngine engine;
	private BitSet[][] samples; // [chain][property]: the property's value at each kept step
	private int[] length; // [chain]: samples kept
	private long[] steps; // [chain]: steps simulated

	public TwoStateMultiProperty(AssaLog log) {
		super(log);
		setInstanceName();
	}

	public TwoStateMultiProperty(AssaLog log, double approximation, double confidence, double epsilon, int kstep) {
		super(log, approximation, confidence, epsilon, kstep);
		setInstanceName();
	}

	@Override
	public void setExpressions(List<Property> exps) {
		properties = new ArrayList<>(exps);
	}

	@Override
	public void setDisableGlobalAlias(boolean b) {
		disableGlobalAlias = b;
	}

	@Override
	public void updateTransition(StateBit state, int chain) {
		// steps counts every step, so step 0 of each chain is kept and then one in every kstep.
		if (steps[chain]++ % kstep != 0)
			return;
		for (int p = 0; p < properties.size(); p++)
			samples[chain][p].set(length[chain], holds(properties.get(p), state));
		length[chain]++;
	}

	private static boolean holds(Property p, StateBit st) {
		for (int i : p.getPositiveIndex())
			if (!st.get(i))
				return false;
		for (int i : p.getNegativeIndex())
			if (st.get(i))
				return false;
		return true;
	}

	/**
	 * Advances every chain by the given number of steps.
	 */
	protected void simulate(long stepsPerChain) throws Exception {
		for (int c = 0; c < m; c++)
			states[c] = engine.simulate(stepsPerChain, states[c], c);
	}

	@Override
	public double[][] run(PBN_2 pbn, boolean multiple) throws Exception {
		return estimate((BitSetPBN) pbn, null);
	}

	/**
	 * Row 0: the steady-state probability of each property; row 1: each property's samples
	 * needed (m*M*kstep + N); row 2: the seconds taken.
	 */
	protected double[][] estimate(BitSetPBN bitPBN, StateBit initialState) throws Exception {
		long t0 = System.currentTimeMillis();
		this.pbn = bitPBN;
		int P = properties.size();
		engine = new BitSetPBNSimulationEngine(bitPBN, this);
		engine.setDisableGlobalAlias(disableGlobalAlias);
		states = new StateBit[m];
		for (int c = 0; c < m; c++) {
			states[c] = new StateBit(bitPBN.getN());
			if (initialState != null && initialState.getN() == bitPBN.getN())
				states[c].or(initialState);
		}
		samples = new BitSet[m][P];
		for (BitSet[] row : samples)
			for (int p = 0; p < P; p++)
				row[p] = new BitSet();
		length = new int[m];
		steps = new long[m];

		double z = StatUtil.getInvCDF(0.5 * (1 + confidence), false);
		// N0 samples of kstep steps each; with z about 1.96, q 0.5 and r 0.01, N0 = 9604.
		long n0 = (long) Math.ceil(z * z * qMinN * (1 - qMinN) / (approximation * approximation)) * kstep;
		int[] burnIn = new int[P];
		java.util.Arrays.fill(burnIn, initialBurnIn);
		double[] needed = new double[P];
		long simulated = 0, target = n0;
		for (int doubling = 0;; ) {
			// target counts steps over all chains; rounded up per chain, less what each chain
			// already ran.
			long perChain = (target + m - 1) / m - simulated;
			if (perChain > 0) {
				simulate(perChain);
				simulated += perChain;
			}
			long need = 0;
			boolean degenerate = false;
			for (int p = 0; p < P; p++) {
				calAlphaBeta(p, burnIn[p]);
				// Near-zero or near-one pairs are degenerate; they force doubling up to
				// MAX_DOUBLING times, after which they are skipped, keeping their burn-in and
				// needed 0.
				if (alpha < 1e-7 || beta < 1e-7 || (alpha > 0.99999999 && beta > 0.99999999)) {
					if (doubling < MAX_DOUBLING)
						degenerate = true;
					continue;
				}
				// Burn-in M; with alpha = beta = 0.1 and epsilon 0.01, log 0.02 / log 0.8 = 17.5,
				// so 18.
				burnIn[p] = Math.max(0, (int) Math.ceil(Math.log(epsilon * (alpha + beta) / Math.max(alpha, beta))
						/ Math.log(Math.abs(1.0 - alpha - beta))));
				// With alpha = beta = 0.1, r 0.01 and z 1.96, N is about 86,400 times kstep.
				long N = (long) Math.ceil(alpha * beta * (2.0 - alpha - beta)
						/ (Math.pow(alpha + beta, 3) * Math.pow(approximation / z, 2.0))) * kstep;
				// The burn-in is paid once in every chain.
				needed[p] = (double) m * burnIn[p] * kstep + N;
				need = Math.max(need, (long) needed[p]);
			}
			if (degenerate) {
				doubling++;
				// Doubles the steps already simulated over all chains, not the previous target.
				target = 2 * simulated * m;
			} else if (need > simulated * m)
				target = need;
			else
				break;
		}
		double[] probability = new double[P];
		for (int p = 0; p < P; p++) {
			long ones = 0, all = 0;
			for (int c = 0; c < m; c++)
				for (int i = burnIn[p]; i < length[c]; i++, all++)
					if (samples[c][p].get(i))
						ones++;
			// 0 when no samples are left after the burn-in.
			probability[p] = all == 0 ? 0 : (double) ones / all;
		}
		return new double[][] { probability, needed, { (System.currentTimeMillis() - t0) / 1000.0 } };
	}

	/**
	 * alpha and beta of property p from the transitions after the first M samples of each chain.
	 */
	private void calAlphaBeta(int p, int M) {
		long[][] t = new long[2][2];
		for (int c = 0; c < m; c++) {
			BitSet s = samples[c][p];
			// Starting at M+1 counts only pairs whose earlier sample is past the burn-in.
			for (int i = M + 1; i < length[c]; i++)
				t[s.get(i - 1) ? 1 : 0][s.get(i) ? 1 : 0]++;
		}
		// A row never visited gives 0, which the degenerate test in estimate catches.
		beta = t[0][0] + t[0][1] == 0 ? 0 : (double) t[0][1] / (t[0][0] + t[0][1]);
		alpha = t[1][0] + t[1][1] == 0 ? 0 : (double) t[1][0] / (t[1][0] + t[1][1]);
	}

	/**
	 * {probability of the first property, samples needed, seconds}.
	 */
	@Override
	public double[] run(PBN_2 pbn) throws Exception {
		double[][] r = run(pbn, true);
		return new double[] { r[0][0], r[1][0], r[2][0] };
	}

	@Override
	public void setInstanceName() {
		instanceName = "Two state multiple properties";
	}

	@Override
	public String getLogFile() {
		return null;
	}
}

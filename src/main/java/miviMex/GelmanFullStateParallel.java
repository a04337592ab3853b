/*
 * Estimates the long-run probability that a network state satisfies a property (listed nodes at 1,
 * other listed nodes at 0), using m chains simulated in parallel on a ForkJoinPool. runConverge
 * doubles the chain length until the Gelman-Rubin scale reduction factor, computed from the second
 * half of each chain's records, stays within threshold on two passes in a row. The per-step hook
 * updateTransition(StateBit, int) fills trajectories and per-chain 2x2 transition counts, which
 * updateTransition() sums. computeSteadyState turns these sums into the switching rates alpha and
 * beta, extends the chains until the two-state sample size N and the burn-in are met, and returns
 * the observed fraction. The property masks and per-chain scratch states are static and shared,
 * and initialise must run after setExpressions.
 */
package miviMex;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.Property;
import PBN.StateBit;

import cern.colt.bitvector.BitVector;

import functionLib.Parameters;
import functionLib.RandomProvider;
import functionLib.StatUtil;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.Covariance;

import parallel.Simulate;

import userInterface.AssaLog;

/**
 * Per-chain arrays are indexed by chain number para, from 0 to m-1, and setM resizes all of them,
 * so m must match the chain count given to Simulate.
 */
public class GelmanFullStateParallel extends MiviMex {

	private List<StateBit> trajectory;
	private List<List<StateBit>> trajectories;
	private BitSetPBN pbn;
	private String outputName;

	private int m;// number of parallel threads
	private int n;// run to n steps
	/**
	 * Twice n: the records per chain that runConverge needs, since it scores only records n to
	 * 2n-1.
	 */
	private int twon;
	private int count;
	private int previousIndex;
	private List<Integer> positiveIndex;
	private List<Integer> negativeIndex;

	private StateBit[] initialState;

	BitSetPBNSimulationEngine engine;
	int statesize;
	public boolean convergeRun = false;
	int Nmax;
	int kstep = 1;

	private double threshold = 0.001;// |1-psrf| not above threshold accepts
										// the convergence
	private double precision = 0.01;
	private double confidence = 0.95; // 95% confidence.
	private double epsilon = Parameters.epsilon;

	private double alpha, beta;

	private int countStep = 0;
	private long[] stateA;// count the occurrence of a state such that
							// positiveIndex nodes are 1, negativeIndex nodes
							// are 0.
	private long[] stateB;// count the occurrence of the complementary states of
							// state A.

	private int maxRecord = 60000;
	/**
	 * Sum over chains of transitionsLastChain, indexed [previous][current], where 1 means the
	 * property holds; rebuilt by updateTransition().
	 */
	private int[][] transitionsLast;
	private int[][][] transitionsLastChain;
	/**
	 * Transitions inside the first burnIn records, subtracted in calAlphaBeta; valid only while
	 * transitionBurnInComputed is true.
	 */
	private int[][] transitionsBurnIn;
	private boolean transitionBurnInComputed;
	/**
	 * Last property value (0 or 1) seen in each chain: the "from" side of that chain's next
	 * counted transition.
	 */
	int[] index1;
	int[] index2;
	/**
	 * Every step each chain has taken, sampled or not; with kstep 3 only steps 1, 4, 7 and so on
	 * are evaluated.
	 */
	private long[] countSteps;
	private Simulate parallelSimulate;
	private ForkJoinPool pool;

	private int burnIn;
	private boolean disableGlobalAlias;

	/**
	 * Static, so every instance of this class shares these masks and scratch states;
	 * computeSteadyState rebuilds them for each property.
	 */
	private static StateBit positiveStateBit, negativeStateBit, newSt[];

	public GelmanFullStateParallel(BitSetPBN pbn, AssaLog assalog) {
		super(assalog);
		this.pbn = pbn;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");
		// A minute timestamp plus a random int keeps log names apart for runs started in the same
		// minute.
		outputName = "gelman" + df.format(new Date()) + RandomProvider.getInstance().getRandom().nextInt()
				+ ".txt";
		m = 10;
		n = 10;
		twon = 2 * n;
		index1 = new int[m];
		index2 = new int[m];
		stateA = new long[m];
		stateB = new long[m];
		countSteps = new long[m];
		transitionsLast = new int[2][2];
		transitionsBurnIn = new int[2][2];
		transitionsLastChain = new int[m][2][2];
		// threshold shrinks with more chains: 0.001 / ln(10) is about 0.000434. setM sets it again
		// from 0.001 for its m. m = 1 would divide by zero.
		threshold /= Math.log(m);
		setInstanceName();
	}

	public void setParameters(double precision, double confidence) {
		this.precision = precision;
		this.confidence = confidence;
	}

	@Override
	public void setDisableGlobalAlias(boolean dis) {
		this.disableGlobalAlias = dis;
		if (engine != null) {
			engine.setDisableGlobalAlias(dis);
		}
	}

	/**
	 * Order is precision, confidence, then an optional chain count (truncated, so 8.9 gives 8) and
	 * epsilon, the tolerance used when the burn-in length is recomputed.
	 */
	@Override
	public void setParameters(double[] parameters) {
		this.precision = parameters[0];
		this.confidence = parameters[1];
		if (parameters.length > 2) {
			setM((int) parameters[2]);
		}
		if (parameters.length > 3) {
			this.epsilon = parameters[3];
		}
	}

	/**
	 * All per-chain counts are dropped here, so this belongs before initialise and runConverge,
	 * which size their arrays and the Simulate task from m.
	 */
	public void setM(int m) {
		this.m = m;
		index1 = new int[m];
		index2 = new int[m];
		stateA = new long[m];
		stateB = new long[m];
		countSteps = new long[m];
		transitionsLastChain = new int[m][2][2];
		threshold = 0.001 / Math.log(m);
	}

	public void setKstep(int kstep) {
		this.kstep = kstep;
	}

	/**
	 * attention: This method should be called after setExpression() because in
	 * BitSetPBNSimulationEngine, evaluateState should be called. Besides, it
	 * depends on parameter m.
	 */
	public void initialise() {
		initialState = new StateBit[m];
		engine = new BitSetPBNSimulationEngine(pbn, this);
		// Runs that start before computeSteadyState still need the per-chain scratch states of
		// evaluateState; they then match every state.
		if (newSt == null || newSt.length != m) {
			positiveStateBit = new StateBit(pbn.getN());
			negativeStateBit = new StateBit(pbn.getN());
			newSt = new StateBit[m];
			for (int i = 0; i < m; i++)
				newSt[i] = new StateBit(pbn.getN());
		}
		
		if(this.disableGlobalAlias) {
			engine.setDisableGlobalAlias(disableGlobalAlias);
		}
		
		statesize = pbn.getN();
	}

	/**
	 * Prepares for a new property: the next computeSteadyState reruns runConverge, and setM
	 * allocates fresh countSteps, stateA, stateB and per-chain transition counts.
	 */
	public void reInitialise() {
		trajectories = null;
		reInitialiseAlphaBeta();
		convergeRun = false;
		setM(10);
		n = 10;
		twon = 2 * n;
	}

	private void reInitialiseAlphaBeta() {
		countStep = 0;
		transitionBurnInComputed = false;
		if (transitionsLast == null) {
			transitionsLast = new int[2][2];
			transitionsBurnIn = new int[2][2];
			transitionsLastChain = new int[m][2][2];
		} else {
			transitionsLast[0][0] = 0;
			transitionsLast[0][1] = 0;
			transitionsLast[1][0] = 0;
			transitionsLast[1][1] = 0;
			transitionsBurnIn[0][0] = 0;
			transitionsBurnIn[0][1] = 0;
			transitionsBurnIn[1][0] = 0;
			transitionsBurnIn[1][1] = 0;
		}
	}

	public String getLogFile() {
		return outputName;
	}

	public void setLogFile(String outputName) {
		this.outputName = outputName;
	}

	public void runConverge() throws Exception {

		initialise();

		double[] sj = new double[m];
		double[] mean = new double[m];
		double[] meansquare = new double[m];
		boolean done = false;
		boolean done1 = false;
		int endIndex = pbn.getN() - 1;
		Covariance covariance = new Covariance();
		// Spreads the start states evenly over the state space: with 20 nodes and m = 10, 1048576
		// / 10 = 104857, so chain i starts at state 104857 * i.
		long statespace = (long) Math.pow(2, pbn.getN());
		statespace /= (long)m;
		for (int i = 0; i < m; i++) {
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace * i, 0, statesize - 1);
		}

		trajectories = new ArrayList<>();
		for (int i = 0; i < m; i++) {
			trajectory = new ArrayList<>();
			trajectories.add(trajectory);
		}
		// chain length is doubled on every extension
		int extension = n;
		previousIndex = 0;
		// One ForkJoin task covers chains 0 to m-1. The first pass runs 2n steps per chain and
		// each later pass runs 2 * extension, so records keep pace with twon.
		parallelSimulate = new Simulate(trajectories, extension * 2, 0, trajectories.size() - 1, engine, initialState);
		pool = new ForkJoinPool();

		while (!done) {
			parallelSimulate.reinitialize();
			parallelSimulate.setMaxIndex(trajectories.size() - 1);
			parallelSimulate.setMinIndex(0);
			// Trace: n = 10 gives 20 * kstep steps and 20 records per chain. On failure n becomes
			// 20, and the next pass adds 20 records for a total of 40 = twon.
			parallelSimulate.setSteps(extension * 2 * kstep);
			pool.invoke(parallelSimulate);
			updateTransition();

			double within = 0.0;// W
			double grandmean = 0.0;// X
			double[] values = new double[n];
			for (int i = 0; i < m; i++) {
				mean[i] = 0.0;
				for (int j = 0; j < n; j++) {
					// Records 0 to n-1 are warm-up and are skipped. Each state is scored by
					// getDoubleValue over all its bits.
					mean[i] += trajectories.get(i).get(j + n).getDoubleValue(0, endIndex);// Xj.
																											// each
																											// chain
																											// mean
				}
				mean[i] /= n;
				meansquare[i] = Math.pow(mean[i], 2.0);
				sj[i] = 0.0;
				for (int j = n; j < twon; j++) {
					values[j - n] = trajectories.get(i).get(j).getDoubleValue(0, endIndex);
				}
				sj[i] = StatUtils.variance(values);
			}
			within = StatUtils.mean(sj);// W
			grandmean = StatUtils.mean(mean);// X
			// B is n times the variance of the chain means, and W is the mean of the chain
			// variances.
			double between = n * StatUtils.variance(mean);// B
			double varianceW = StatUtils.variance(sj);
			varianceW /= m;
			double varianceB = 2.0 * between * between / (m - 1);
			double covwxsquare = covariance.covariance(sj, meansquare);
			double covwx = covariance.covariance(sj, mean);
			double covwb = (double) n / m * (covwxsquare - 2.0 * grandmean * covwx);
			// Estimated variance of the pooled variance V, built from the spread of W, of B and
			// their covariance. It feeds df = 2V^2 / var(V) and the (df + 3) / (df + 1) correction
			// below.
			double varianceV = (Math.pow((double) (n - 1), 2.0) * varianceW + Math.pow(1 + 1.0 / m, 2.0) * varianceB
					+ 2 * ((1.0 / m) + 1) * (n - 1) * covwb) / Math.pow((double) n, 2.0);
			double variance = (1.00 - 1.0 / n) * within + (double) (m + 1) / (m * n) * between;
			double df = 2.0 * variance * variance / varianceV;
			double psrf = Math.sqrt(variance / within * (df + 3.0) / (df + 1.0));
			if (Math.abs(1.0 - psrf) > threshold || varianceV == 0.0) {// varianceV
																		// ==
																		// 0.0
																		// is
																		// not
																		// accepted
																		// as
																		// convergence
				done = false;
				done1 = false;
				extension = n;
				// Doubles the chain: the next pass adds n steps per side, so the second half again
				// has n fresh records.
				n += extension;
				twon = n * 2;
				// Past the cap the loop ends with n restored to the last length tested; twon keeps
				// the doubled value.
				if (twon > maxRecord) {// stop when the record limit is exceeded
					done = true;
					twon = n;
					n -= extension;
				}
			} else {
				// Convergence must hold on two passes in a row, so after the first pass the chains
				// are doubled once more and tested again.
				if (done1) {
					done = true;
				} else {
					done1 = true;
					extension = n;
					n += extension;
					twon = n * 2;
					// The cap is raised so the confirming pass can store all 2n records per chain.
					if (twon > maxRecord) {
						maxRecord = twon;
					}
				}
			}
		}
		convergeRun = true;
	}

	/**
	 * Sums the per-chain counts. It must follow each parallel run, because calAlphaBeta and
	 * maxLength read only the sums.
	 */
	private void updateTransition() {
		transitionsLast[0][0] = 0;
		transitionsLast[0][1] = 0;
		transitionsLast[1][0] = 0;
		transitionsLast[1][1] = 0;
		for (int i = 0; i < m; i++) {
			this.transitionsLast[0][0] += transitionsLastChain[i][0][0];
			this.transitionsLast[0][1] += transitionsLastChain[i][0][1];
			this.transitionsLast[1][0] += transitionsLastChain[i][1][0];
			this.transitionsLast[1][1] += transitionsLastChain[i][1][1];
		}
	}

	/**
	 * One parallel run of n steps per chain from the spread start states, with no convergence test
	 * or rate estimate.
	 */
	public void quickTestSimulation(int n) throws Exception {

		initialise();

		long statespace = (long) Math.pow(2, pbn.getN());
		statespace /= (long)m;
		for (int i = 0; i < m; i++) {
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace * i, 0, statesize - 1);
		}

		trajectories = new ArrayList<>();
		for (int i = 0; i < m; i++) {
			trajectory = new ArrayList<>();
			trajectories.add(trajectory);
		}
		int extension = n;
		previousIndex = 0;
		parallelSimulate = new Simulate(trajectories, extension, 0, trajectories.size() - 1, engine, initialState);
		pool = new ForkJoinPool();

		parallelSimulate.reinitialize();
		parallelSimulate.setMaxIndex(trajectories.size() - 1);
		parallelSimulate.setMinIndex(0);
		parallelSimulate.setSteps(extension);
		pool.invoke(parallelSimulate);
	}

	/**
	 * The burn-in records are removed from the totals. Example: 900 A and 100 B counts with 50
	 * burn-in records, 10 of them matching, give (900 - 10) / (1000 - 50) ≈ 0.937. Nothing counted
	 * gives 0.
	 */
	public double calDistribution() {
		long stateA = 0, stateB = 0;
		for (int i = 0; i < m; i++) {
			stateA += this.stateA[i];
			stateB += this.stateB[i];
		}
		for (int i = 0; i < m; i++) {
			for (int j = 0; j < this.burnIn; j++) {
				if (evaluateState(trajectories.get(i).get(j))) {
					stateA--;
				} else {
					stateB--;
				}
			}
		}
		long total = stateA + stateB;
		if (total != 0) {
			return (double) stateA / total;
		} else {
			return 0;
		}
	}

	/**
	 * Returns a double array whose first element is the computed distribution,
	 * followed by the total simulation steps, the elapsed seconds and the
	 * number of extension rounds.
	 * 
	 * @throws Exception
	 */
	public double[] computeSteadyState() throws Exception {
		// The masks are rebuilt from the current positiveIndex and negativeIndex below, because
		// each property needs its own masks.
		positiveStateBit = new StateBit(pbn.getN());
		negativeStateBit = new StateBit(pbn.getN());
		newSt = new StateBit[m];
		for (int i = 0; i < m; i++) {
			newSt[i] = new StateBit(pbn.getN());
		}
		long time = System.nanoTime();// nanosecond
		double[] result = new double[4];
		// For confidence 0.95 this is the 0.975 quantile, about 1.96.
		double invPhi = StatUtil.getInvCDF(0.5 * (1.0 + confidence), false);// standard
																			// normal
																			// distribution
																			// is
																			// used
		int M = 0;
		double threshold = 0;
		int round = 0;
		int current = 0;
		// The burn-in starts as the warm-up length runConverge settled on and may grow once the
		// rates are known.
		burnIn = n;

		PrintWriter pw = new PrintWriter(new FileWriter(outputName, true));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date start = new Date();
		pw.println("Program started at " + df.format(start));
		pw.println("Starting the two-state parallel kenel. Number of cores = " + m + ".");
		pw.println("Total number of nodes is " + pbn.getN() + ".");
		pw.print("Checking states where ");
		if (positiveIndex.size() != 0) {
			pw.print("nodes with index ");
			for (int i : positiveIndex) {
				pw.print(i + " ");
				positiveStateBit.set(i);
			}
			pw.print("should have value 1 and ");
		}
		if (negativeIndex.size() != 0) {
			pw.print("nodes with index ");
			for (int i = 0; i < negativeIndex.size(); i++) {
				pw.print(negativeIndex.get(i) + " ");
				negativeStateBit.set(negativeIndex.get(i));
			}
			pw.println("should have value 0.");
		} else {
			pw.println("no requirements on other nodes.");
		}
		pw.println("Approximation is " + precision + ", confidence is " + confidence
				+ ", fetch sample every " + kstep + " steps.");
		if (!convergeRun) {// this procedure is only for the first run of the
							// whole simulation.
			runConverge();
		}// initialise state is almost equal distance into every component.

		// Clears each chain's last value, so the next counted step uses 0 as its "from" state.
		index1 = new int[m];
		calAlphaBeta(burnIn);
		long countStep = 0;
		for (int i = 0; i < m; i++) {
			countStep += countSteps[i];
		}
		pw.println("alpha=" + alpha + ",beta=" + beta);

		// Rates below 3 / countStep rest on too few transitions: with 3000 steps, anything under
		// 0.001 forces more simulation.
		threshold = 3.0 / countStep;
		// A rate still 0 once 3 / countStep is within the precision means the property never (or
		// never again) changed; its estimate is then the fraction observed.
		while ((alpha < threshold || beta < threshold ||
				(alpha > 0.9999999 && beta > 0.9999999)) // too few transitions
															// counted, or both
															// rates are almost 1
				&& !((alpha == 0 || beta == 0) && threshold <= precision)) {
			int extentionPerChain = n;
			assalog.println("Alpha=" + alpha + ", beta=" + beta
					+ ", extend for avaiable alpha beta by " + extentionPerChain * kstep + " per chain");
			// Each chain gets n * kstep + 1 more steps, since simulate divides by m and adds one.
			simulate(extentionPerChain * m * kstep);
			calAlphaBeta(burnIn);
			pw.println("alpha=" + alpha + ",beta=" + beta);
			countStep = 0;
			for (int i = 0; i < m; i++) {
				countStep += countSteps[i];
			}
			threshold = 3.0 / countStep;
			round++;
		}
		// Two-state sample size. With alpha 0.1, beta 0.2, precision 0.01 and invPhi 1.96: 0.034 /
		// (0.027 * 0.0000260) gives about 48376, times kstep.
		int N = (int) Math.ceil(alpha * beta * (2.0 - alpha - beta)
				/ (Math.pow((alpha + beta), 3.0) * Math.pow((precision / invPhi), 2.0))) * kstep;

		current = twon - 1;
		count = 0;
		pw.println("N=" + N);

		// Samples counted after burn-in: all summed transitions minus m * (n - 1).
		int maxLength = transitionsLast[0][0] + transitionsLast[0][1] + transitionsLast[1][0] + transitionsLast[1][1]
				- m * (n - 1);

		while (N > maxLength) {// extend until it is longer than the target.
			// Example: N = 5000, maxLength = 4000, kstep 1 and m = 10 give 100 per chain, and
			// simulate then runs 101 steps per chain.
			int extentionPerChain = (int) Math.ceil((double) (N - maxLength) * kstep / m);
			simulate(extentionPerChain * m);
			calAlphaBeta(burnIn);
			N = (int) Math.ceil(alpha * beta * (2.0 - alpha - beta)
					/ (Math.pow((alpha + beta), 3.0) * Math.pow((precision / invPhi), 2.0)));
			maxLength = transitionsLast[0][0] + transitionsLast[0][1] + transitionsLast[1][0] + transitionsLast[1][1] - m * (burnIn - 1);
			round++;
			pw.println("Re-estimating round " + round + ": alpha=" + alpha + ", beta="
					+ beta + ", N=" + N + ", current length=" + maxLength + ".");
			if (N < maxLength) {
				// Burn-in length for the chain to come within epsilon of steady state. With
				// epsilon 0.001, alpha 0.1 and beta 0.2: ln(0.0015) / ln(0.7) ≈ 18.2, giving 19.
				M = (int) Math.ceil((Math.log(epsilon * (alpha + beta) / Math.max(alpha, beta)) / Math.log(Math.abs(1 - alpha - beta))));
				if (M > burnIn) {
					burnIn = M;
					// Clearing the flag makes calAlphaBeta recount the burn-in transitions for the
					// longer length.
					transitionBurnInComputed = false;
					calAlphaBeta(burnIn);
					N = (int) Math.ceil(alpha * beta * (2.0 - alpha - beta)
							/ (Math.pow((alpha + beta), 3.0) * Math.pow((precision / invPhi), 2.0)));
					maxLength = transitionsLast[0][0] + transitionsLast[0][1] + transitionsLast[1][0] + transitionsLast[1][1]
							- m * (burnIn - 1);
					pw.println("Changing burnIn length to " + M + ". Recomputing result: alpha="
							+ alpha + ", beta=" + beta + ", N=" + N + ", current length="
							+ maxLength + ".");
				}
			}
		}
		assalog.println("Total extending times: " + round + ".");
		pw.println("Re-estimation times=" + round);
		pw.println("final M=" + M * kstep);
		pw.println("final N=" + N);

		long simulationsteps = 0;
		for (int i = 0; i < countSteps.length; i++) {
			simulationsteps += countSteps[i];
		}
		pw.println("Total simulation steps = " + simulationsteps + ".");
		// Result layout: the fraction, the total steps over all chains, the elapsed seconds, and
		// the extension rounds.
		result[0] = calDistribution();
		result[1] = simulationsteps;
		result[2] = (double) (System.nanoTime() - time) / 1000000000;
		result[3] = round;
		if (N > Nmax) {
			Nmax = N;// used for storing the maximal simulation step

		}

		pw.close();
		return result;
	}

	/**
	 * alpha is the 1-to-0 rate and beta the 0-to-1 rate after burn-in. Example: remaining counts
	 * [[80, 20], [10, 90]] give beta = 20 / 100 = 0.2 and alpha = 10 / 100 = 0.1. A row with no
	 * transitions gives 0.
	 */
	public void calAlphaBeta(int length) throws Exception {
		int[] index1 = new int[m];
		int index2 = 0;
		// This local shadows the field, so the field's sums are never altered here.
		int[][] transitionsLast = new int[2][2];
		StateBit st;
		// The burn-in counts are computed into transitionsBurnIn once per burn-in length: a caller
		// that changes the length clears transitionBurnInComputed first.
		if (!transitionBurnInComputed) {
			transitionsBurnIn = new int[2][2];
			for (int i = 0; i < m; i++) {
				st = trajectories.get(i).get(0);
				if (evaluateState(st)) {
					index1[i] = 1;
				} else {
					index1[i] = 0;
				}
				// Records 0 to length give length transitions per chain, each scored with the
				// list-based test.
				for (int j = 1; j < 1 + length; j++) {
					st = trajectories.get(i).get(j);
					int previousState = index1[i];
					if (evaluateState(st)) {
						index1[i] = 1;
						index2 = 1;
					} else {
						index1[i] = 0;
						index2 = 0;
					}
					transitionsBurnIn[previousState][index2]++;
				}
			}
			transitionBurnInComputed = true;
		}

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				transitionsLast[i][j] = this.transitionsLast[i][j] - transitionsBurnIn[i][j];
			}
		}
		if ((transitionsLast[0][0] + transitionsLast[0][1]) == 0) {
			beta = 0;
		} else {
			beta = (double) transitionsLast[0][1] / (transitionsLast[0][0] + transitionsLast[0][1]);
		}
		if ((transitionsLast[1][0] + transitionsLast[1][1]) == 0) {
			alpha = 0;
		} else {
			alpha = (double) transitionsLast[1][0] / (transitionsLast[1][0] + transitionsLast[1][1]);
		}
	}

	/**
	 * Runs 500 rounds of sequential per-chain simulation with its own local engine, recomputing
	 * the scale factor r by hand each round.
	 */
	public void runPlot() throws Exception {
		StateBit[] initialState = new StateBit[m];

		double[] sj = new double[m];
		double[] mean = new double[m];
		int statesize = pbn.getN();
		double mean_meansquare = 0.0;
		boolean done = false;
		BitSetPBNSimulationEngine engine = new BitSetPBNSimulationEngine(pbn, this);
		initialise();

		double r;
		RandomProvider.getInstance().getRandom();
		long statespace = (long) Math.pow(2, pbn.getN());
		statespace /= (long)m;// runPlot with initialState of every chain distanced in
								// whole loop range.
		for (int i = 0; i < m; i++) {
			initialState[i] = new StateBit(statesize);
			initialState[i].putLongFromTo(statespace * i, 0, statesize - 1);
		}

		trajectories = new ArrayList<>();
		for (int i = 0; i < m; i++) {
			trajectory = new ArrayList<StateBit>();
			trajectories.add(trajectory);
		}

		previousIndex = 0;
		int extension = n;
		for (int k = 1; k < 501; k++) {

			for (int i = 0; i < m; i++) {
				count = i;
				// Each chain resumes from the state its previous run returned.
				initialState[i] = engine.simulate(extension * 2 * kstep, initialState[i], i);
			}
			double within = 0.0, grandmean = 0.0;
			for (int i = 0; i < m; i++) {
				mean[i] = 0.0;
				for (int j = 0; j < n; j++) {
					mean[i] += trajectories.get(i).get(j + n).getDoubleValue(0, statesize - 1);// Xj.
																		// each
																		// chain
																		// mean
				}
				mean[i] /= (double) n;
				mean_meansquare += mean[i] * mean[i];
				grandmean += mean[i];// X
				sj[i] = 0.0;
				for (int j = n; j < twon; j++) {
					// A hand-written sample variance of the second-half records, with divisor n -
					// 1.
					sj[i] += Math.pow(trajectories.get(i).get(j).getDoubleValue(0, statesize - 1) - mean[i], 2);
				}
				sj[i] /= (double) (n - 1);
				within += sj[i];
			}
			within /= (double) m;// W
			grandmean /= (double) m;// X
			mean_meansquare /= (double) m;
			double between = 0.0;
			for (int i = 0; i < m; i++) {
				between += Math.pow(grandmean - mean[i], 2);
			}
			between = between * (double) n / (m - 1);// B
			double varianceW = 0.0;
			for (int i = 0; i < m; i++) {
				varianceW += Math.pow(sj[i] - within, 2);
			}
			varianceW /= (double) (m - 1);
			varianceW /= (double) m;
			double varianceB = 2.0 * between * between / (m - 1);
			double covwxsquare = 0.0, covwx = 0.0;
			for (int i = 0; i < m; i++) {
				covwxsquare += ((sj[i] - within) * (mean[i] * mean[i] - mean_meansquare));
				covwx += ((sj[i] - within) * (mean[i] - grandmean));
			}
			covwxsquare /= (double) (m - 1);
			covwx /= (double) (m - 1);
			double covwb = (double) n / m * (covwxsquare - 2.0 * grandmean * covwx);
			double varianceV = (Math.pow((double) (n - 1), 2) * varianceW + Math.pow(1 + 1.0 / m, 2) * varianceB
					+ 2 * ((1.0 / m) + 1) * (n - 1) * covwb) / Math.pow((double) n, 2);
			double variance = (1.00 - 1.0 / n) * within + (double) (m + 1) / (m * n) * between;
			double df = 2.0 * variance * variance / varianceV;
			r = Math.sqrt(variance / within * (df + 3.0) / (df + 1.0));

			// After the first round each chain grows by 5 records per half instead of doubling.
			extension = 5;
			n += extension;
			twon = n * 2;
		}
	}

	@Override
	/**
	 * Not synchronized: otherwise threads wait on each other for
	 * trajectories.get(para).size().
	 */
	public void updateTransition(StateBit st, int para) {
		// Counts every step, including those skipped by kstep, so countSteps tracks the real chain
		// length.
		countSteps[para]++;

		// With kstep 3, the steps with countSteps 1, 4 and 7 pass, giving (countSteps - 1) % 3 ==
		// 0.
		if ((countSteps[para] - 1) % this.kstep != 0) {
			return;// if current step is not a kstep, directly return.
		}
		int size = trajectories.get(para).size();
		boolean eva = evaluateState(st, para);// uses the per-chain scratch
												// state newSt[para]
		int previousState = index1[para];
		if (eva) {
			stateA[para]++;
			index1[para] = 1;
			index2[para] = 1;
			// A chain's first step has no previous value, so no transition is counted for it.
			if (countSteps[para] > 1) {
				transitionsLastChain[para][previousState][index2[para]]++;
			}
		} else {
			stateB[para]++;
			index1[para] = 0;
			index2[para] = 0;
			if (countSteps[para] > 1) {
				transitionsLastChain[para][previousState][index2[para]]++;
			}
		}
		// The state is cloned before it is stored. Once a chain holds maxRecord records, later
		// states still update the counts but are not stored.
		if (size < maxRecord) {
			trajectories.get(para).add((StateBit) st.clone());
		}

	}

	/**
	 * True when every positiveIndex node is set and no negativeIndex node is set. A null list
	 * imposes no condition, so two null lists match every state.
	 */
	public boolean evaluateState(StateBit st) {
		boolean value = true;
		if (positiveIndex != null) {
			for (int i = 0; i < positiveIndex.size(); i++) {
				if (!st.get(positiveIndex.get(i))) {
					return false;
				}
			}
		}
		if (negativeIndex != null) {
			for (int i = 0; i < negativeIndex.size(); i++) {
				if (st.get(negativeIndex.get(i))) {
					return false;
				}
			}
			return true;
		}
		return value;
	}

	/**
	 * Same test as evaluateState(StateBit), done with bit operations on the per-chain scratch
	 * state newSt[test], so parallel chains never share a buffer. positiveStateBit,
	 * negativeStateBit and newSt are built in initialise and again in computeSteadyState.
	 */
	public boolean evaluateState(StateBit st, int test) {
		// Example: positive mask {1, 3} and state {1, 2}. The AND gives {1}, the XOR with the mask
		// gives {3}, which is nonzero, so node 3 is missing and the result is false.
		newSt[test].clear();
		newSt[test].or(st);
		newSt[test].and(positiveStateBit);
		newSt[test].xor(positiveStateBit);
		if (newSt[test].cardinality() != 0) {
			return false;
		} else {
			newSt[test].clear();
			newSt[test].or(st);
			newSt[test].and(negativeStateBit);
			if (newSt[test].cardinality() != 0) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Averages positions start to end - 1; an empty range gives 0 / 0, which is NaN for doubles.
	 */
	public double mean(List<Double> yjm, int start, int end) {
		double total = 0;
		for (int i = start; i < end; i++) {
			total += yjm.get(i);
		}
		return total / (end - start);
	}

	@Override
	public void setExpressions(List<Property> indexes) {
		// Only the first property in the list is used.
		this.positiveIndex = indexes.get(0).getPositiveIndex();
		this.negativeIndex = indexes.get(0).getNegativeIndex();
	}

	/**
	 * Runs the full estimate once per state of the network, so the cost grows as 2^N times one
	 * computeSteadyState.
	 */
	public double[][] computeDistribution() throws Exception {

		if (positiveIndex == null) {
			positiveIndex = new ArrayList<>();
			negativeIndex = new ArrayList<>();
		} else {
			positiveIndex.clear();
			negativeIndex.clear();
		}
		BitVector bs = new BitVector(pbn.getN());
		// Each row is replaced by the four-value result of computeSteadyState for state i.
		double[][] dis = new double[(int) Math.pow(2, pbn.getN())][2];
		runConverge();
		for (int i = 0; i < Math.pow(2, pbn.getN()); i++) {
			bs.clear();
			// The bits of i define the state. With 2 nodes, i = 2 sets bit 1, giving positiveIndex
			// [1] and negativeIndex [0].
			bs.putLongFromTo(i, 0, bs.size() - 1);
			for (int j = 0; j < bs.size(); j++) {
				if (bs.get(j)) {
					positiveIndex.add(j);
				} else {
					negativeIndex.add(j);
				}
			}

			// Each state is a new property, so its counts start from a fresh run.
			reInitialise();
			dis[i] = computeSteadyState();

			positiveIndex.clear(); // for later use;
			negativeIndex.clear();

		}

		return dis;
	}

	public void simulate(int N) throws Exception {
		// Splits N total steps over the chains and adds one each: N = 105 and m = 10 give 12 steps
		// per chain.
		int extentionPerChain = (int) Math.ceil((double) N / m) + 1;
		parallelSimulate.reinitialize();
		parallelSimulate.setMaxIndex(trajectories.size() - 1);
		parallelSimulate.setMinIndex(0);
		parallelSimulate.setSteps(extentionPerChain);
		pool.invoke(parallelSimulate);
		updateTransition();
	}

	/**
	 * countSteps[0] stands for every chain's length.
	 */
	public void printStatistic() {
		assalog.println("m=" + m + ", n=" + n + ", burnIn=" + burnIn + ", Nmax="
				+ Nmax + ", each chain length=" + countSteps[0] + ", fetch samples every " + kstep
				+ " step(s).");
	}

	public int getNmax() {
		return Nmax;
	}

	@Override
	public double[] run(PBN_2 pbn) throws Exception {
		// Any PBN_2 that is not a BitSetPBN makes this cast throw ClassCastException.
		this.pbn = (BitSetPBN) pbn;
		return computeSteadyState();
	}

	@Override
	public void setInstanceName() {
		instanceName = "parallel version Two-state Markov Chain approach";
	}

}

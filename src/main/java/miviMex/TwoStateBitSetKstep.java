/*
 * Estimates, by simulating a bit-encoded probabilistic Boolean network, the long-run fraction of
 * states that satisfy a property, treating the property's true/false sequence as a two-state
 * Markov chain. run first calls determinK to pick a sample spacing kstep, then simulates in
 * rounds. Each simulated step reaches updateTransition, which keeps one property bit per kstep
 * steps in trajectory. updateAllTransition folds newly kept bits into shared transition and state
 * counters, and calAlphaBeta and calDistribution read those counters after discounting the first M
 * samples. setExpressions must be called before simulating, because evaluateState reads the gene
 * index lists it sets.
 */
package miviMex;

import PBN.BitSetPBN;
import PBN.PBN_2;
import PBN.ParseProperty;
import PBN.Property;
import PBN.StateBit;

import functionLib.StatUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import userInterface.AssaLog;

public class TwoStateBitSetKstep extends TwoState {
	/**
	 * Bit i records whether the i-th kept sample satisfied the property; traIndex is the next bit
	 * to write and updateIndex the first bit not yet folded into the counters.
	 */
	private BitSet trajectory;// 存二值被轨迹
	private int traIndex;// 轨迹索引
	private int updateIndex;// 跟新的索引
	private short transitions[]; // 存转换的结果值
	private boolean state[];// 每一步所在的状态
	private int count;// 总共可以可以状态的统计
	private long countSteps;// 总共模拟了多少了步

	private long transitionAlpha;
	private long transitionBeta;
	private long transitionMinusAlpha;
	private long transitionMinusBeta;
	/**
	 * transitionsLast[a][b] counts consecutive kept samples going from a to b, with 1 meaning the
	 * property held; stateA and stateB count kept samples where it held and did not hold.
	 */
	private int[][] transitionsLast;// 上一步的各种转换
	private long stateA;
	private long stateB;
	private String outputName;
	private Object previous;
	private List<Integer> positiveIndex;// 属性表达式的正向基因
	private List<Integer> negativeIndex;// 属性表达式的反向基因

	/**
	 * Block size of samples per round: 100 normally, and 10000 only while determinK runs.
	 */
	private int storedNum = 100;
	PrintWriter pwtmp;

	public TwoStateBitSetKstep(AssaLog assalog) throws FileNotFoundException {
		super(assalog);
		count = 0;
		transitionAlpha = 0;
		transitionBeta = 0;
		transitionMinusAlpha = 0;
		transitionMinusBeta = 0;
		transitionsLast = new int[2][2];
		stateA = 0;
		stateB = 0;
		// 设置输出文件名,添加当前的日期和时间
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");
		outputName = "twostate" + df.format(new Date()) + ".txt";

		// Every simulated step's property value is written here, kept or not; run closes it when
		// it finishes.
		pwtmp = new PrintWriter(new OutputStreamWriter(new FileOutputStream("exportState0910.txt")), true);
		setInstanceName();
	}

	public TwoStateBitSetKstep(AssaLog assalog, double appr, double conf, double epsilon)
			throws FileNotFoundException {
		super(assalog, appr, conf, epsilon);
		count = 0;
		transitionAlpha = 0;
		transitionBeta = 0;
		transitionMinusAlpha = 0;
		transitionMinusBeta = 0;
		transitionsLast = new int[2][2];
		stateA = 0;
		stateB = 0;
		// 设置输出文件名,添加当前的日期和时间
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");
		outputName = "twostate" + df.format(new Date()) + ".txt";
		pwtmp = new PrintWriter(new OutputStreamWriter(new FileOutputStream("exportState0910.txt")), true);
		setInstanceName();
	}

	public TwoStateBitSetKstep(AssaLog assalog, double appr, double conf, double epsilon, int kstep)
			throws FileNotFoundException {
		super(assalog, appr, conf, epsilon, kstep);
		count = 0;
		transitionAlpha = 0;
		transitionBeta = 0;
		transitionMinusAlpha = 0;
		transitionMinusBeta = 0;
		transitionsLast = new int[2][2];
		stateA = 0;
		stateB = 0;
		// 设置输出文件名,添加当前的日期和时间
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");
		outputName = "twostate" + df.format(new Date()) + ".txt";
		pwtmp = new PrintWriter(new OutputStreamWriter(new FileOutputStream("exportState0910.txt")), true);
		setInstanceName();
	}

	public void initialise() {
		transitions = new short[(storedNum - 1)];

		state = new boolean[storedNum];
		count = 0;
		countSteps = 0L;
		transitionAlpha = 0;
		transitionBeta = 0;
		transitionMinusAlpha = 0;
		transitionMinusBeta = 0;
		stateA = 0;
		stateB = 0;
		transitionsLast = new int[2][2];
		previous = null;
		traIndex = 0;
		updateIndex = 0;
	}

	/**
	 * Increases the spacing from 1 until samples taken every kstep steps fit a first-order Markov
	 * chain better than a second-order one, judged by G2 and BIC, then stores the chosen spacing
	 * in this.kstep.
	 */
	private void determinK(SimulationEngine sim_eng, StateBit initialState) throws Exception {
		traIndex = 0;
		trajectory = new BitSet();
		updateIndex = 0;

		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		long st = System.nanoTime();
		long cst = tmb.getCurrentThreadCpuTime();
		long mill = 0;
		int index_i = 0;
		int index_j = 0;
		int index_k = 0;
		int mul = 0;
		int loopCount = 1;

		boolean done = false;
		int kstep = 1;
		// The samples are recorded at every step while the candidates are tried.
		this.kstep = 1;

		storedNum = 10000;

		initialise();

		int burnIn = 10000;

		// Bits recorded during the burn-in are dropped by resetting traIndex and clearing
		// trajectory, so counting starts from the state reached after 10000 steps.
		initialState = sim_eng.simulate(burnIn, initialState);
		traIndex = 0;
		trajectory.clear();

		int[][][] transition3 = new int[2][2][2];
		boolean[] pre = new boolean[2];
		int simulateLength = 0;
		while (!done) {// 选择合适的kstep
			// Because trajectory keeps every step, a larger spacing reads every kstep-th bit of
			// what is already stored; with storedNum 10000 the first round simulates 10000 steps
			// and the round for kstep 2 another 10000.
			simulateLength = storedNum * kstep - simulateLength; // 重复利用

			mul = 0;
			loopCount = 1;
			updateIndex = 0;
			while (mul == 0) {// 检查所有的转换是否不为0
				initialState = sim_eng.simulate(simulateLength, initialState);
				// 改变之前的初始状态
				if (loopCount == 1) {
					if (trajectory.get(updateIndex)) {
						index_i = 0;
					} else {
						index_i = 1;
					}
					updateIndex += kstep;

					if (trajectory.get(updateIndex)) {
						index_j = 0;
					} else {
						index_j = 1;
					}
					updateIndex = updateIndex + kstep;
				}
				// Counts each triple of consecutive spaced samples, sliding the pair forward;
				// updateIndex stays where it stopped, so a further pass continues the same walk.
				while (updateIndex < traIndex) {
					int prei = index_i;
					int prej = index_j;
					if (trajectory.get(updateIndex)) {
						index_k = 0;// 存转化，这个结果是新的状态
					} else {
						index_k = 1;
					}
					updateIndex = updateIndex + kstep;
					// 存前两个状态和第三个状态的模式
					index_i = index_j;
					index_j = index_k;
					transition3[prei][prej][index_k]++;
				}

				// More simulation of the same length is added until all eight triple counts are
				// non-zero, which keeps the logarithms and divisions below finite.
				mul = 1;
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 2; j++) {
						for (int k = 0; k < 2; k++) {
							if (transition3[i][j][k] == 0) {
								mul = 0;
								break;// 只有全部非0才是选择这个kstep
							}
						}
					}
				}
				loopCount++;
				count = 0;
			}// end while

			// Marginals: ijplus sums over the third sample, plusjk over the first, plusjplus over
			// both.
			int[][] ijplus = new int[2][2];
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					ijplus[i][j] = transition3[i][j][0] + transition3[i][j][1];
				}
			}

			int[][] plusjk = new int[2][2];
			for (int j = 0; j < 2; j++) {
				for (int k = 0; k < 2; k++) {
					plusjk[j][k] = transition3[0][j][k] + transition3[1][j][k];
				}
			}
			int[] plusjplus = new int[2];
			for (int j = 0; j < 2; j++) {
				plusjplus[j] = ijplus[1][j] + ijplus[0][j];
			}
			// 用 G2 统计量和 BIC 判断当前 kstep 下的序列是否近似一阶马尔可夫
			double G2 = 0.0D;
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					for (int k = 0; k < 2; k++) {
						// G2 = 2 Σ n_ijk ln(n_ijk n_+j+ / (n_ij+ n_+jk)); each count is zeroed as
						// it is used so the next spacing starts fresh.
						G2 += (transition3[i][j][k] * Math
								.log(((double) transition3[i][j][k] / ijplus[i][j]) * plusjplus[j] / plusjk[j][k]));

						transition3[i][j][k] = 0;// 把转换赋0
					}
				}
			}
			G2 = 2.0D * G2;

			// loopCount - 1 is the number of inner simulation passes, so the penalty uses about
			// storedNum samples per pass; the spacing is accepted once BIC drops below 2.
			double BIC = G2 - (2 * Math.log((storedNum * (loopCount - 1) - 2)));
			if (BIC < 2) {
				done = true;
			} else {
				kstep++;
			}
		}

		// The block size is restored and counters reset before the real estimation; traIndex
		// returns to 0, so later samples overwrite the old bits.
		storedNum = 100;
		initialise();
		this.kstep = kstep;

		cst = tmb.getCurrentThreadCpuTime() - cst;
		mill = System.nanoTime() - st;

	}

	public double[] run(BitSetPBN pbn, StateBit initialState, String property) throws Exception {
		setExpressions(ParseProperty.getProperties(pbn, property));

		return run(pbn, initialState);
	}

	public double[] run(BitSetPBN bitPBN, StateBit initialState) throws Exception {
		initialise();// initialise parameters
		// before invoked ,parameters must be set
		BitSetPBNSimulationEngine simulationEngine = new BitSetPBNSimulationEngine(bitPBN, this);// bit编码的仿真引擎
		// A missing initial state, or one whose size differs from the network's, is replaced by a
		// new state of the network's size.
		if ((initialState == null) || (initialState.getN() != bitPBN.getN())) {
			initialState = new StateBit(bitPBN.getN());
		}

		// determine kstep using MARKOV model
		determinK(simulationEngine, initialState);

		double confe = this.confidence;
		double appr = this.approximation;
		double zAlpha = 0;
		double QminNNumerator = 0;
		// The quantile is requested at (1 + confidence) / 2, e.g. 0.975 for confidence 0.95.
		zAlpha = StatUtil.getInvCDF(0.5D * (1.0D + confe), false);
		int burnIn = initialBurnIn;
		int maxSampleLength = 0;
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(this.outputName)), true);// 存结果

		// 公式1的分子
		QminNNumerator = zAlpha * zAlpha * qMinN * (1 - qMinN);
		// Example: with zAlpha 2, qMinN 0.5 and approximation 0.01, ceil(4 × 0.25 / 0.0001) =
		// 10000 samples, which at kstep 3 is 30000 steps.
		int N0 = (int) Math.ceil(QminNNumerator / (appr * appr)) * kstep;

		maxSampleLength = N0;
		String str = null;// 输出到文件的信息存储
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date start = new Date();
		long t0 = System.currentTimeMillis();
		str = "Program started at " + df.format(start);

		pw.println(str);

		initialState = simulationEngine.simulate(maxSampleLength, initialState);

		updateAllTransition();

		pw.println("Approximation is " + appr + ", confidence is " + confe + ", epsilon is " + epsilon
				+ ", fetch sample every " + kstep + " steps.");
		// The first burnIn kept samples are left out of the first alpha and beta.
		calAlphaBeta(burnIn);
		double alpha = this.getAlpha(); // 转移到0
		double beta = this.getBeta(); // 转移到1
		pw.println("Initial simulation steps are " + N0);
		pw.println("alpha=" + alpha + ",beta=" + beta);
		// Alpha or beta near 0, or both near 1, makes ln|1 - alpha - beta| or max(alpha, beta)
		// near zero in the M formula, so simulation continues until both are usable.
		while ((alpha < 1.0E-7D) || (beta < 1.0E-7D) || ((alpha > 0.99999999D) && (beta > 0.99999999D))) {
			initialState = simulationEngine.simulate(maxSampleLength, initialState);

			updateAllTransition();
			calAlphaBeta(burnIn);
			alpha = this.getAlpha();
			beta = this.getBeta();
			pw.println("alpha=" + alpha + ",beta=" + beta);
		}
		// 获取不为零的alpha beta
		int M = (int) Math.ceil(Math.log(epsilon * (alpha + beta) / Math.max(alpha, beta))
				/ Math.log(Math.abs(1.0 - alpha - beta)));

		// Example: alpha 0.1, beta 0.2, epsilon 1e-6 gives M = ceil(ln 1.5e-6 / ln 0.7) = 38
		// samples; with approximation 0.01 and zAlpha 2, N = ceil(0.034 / (0.027 × 2.5e-5)) =
		// 50371, times kstep.
		int N = (int) Math.ceil(
				alpha * beta * (2.0 - alpha - beta) / (Math.pow(alpha + beta, 3) * Math.pow(appr / zAlpha, 2.0)))
				* kstep;

		// M counts samples, so it is scaled by kstep to report steps.
		pw.println("M=" + (M * kstep));
		pw.println("N=" + N);
		int reestTimes = 0;
		// Only the missing N - maxSampleLength steps are simulated each round, after which alpha,
		// beta, M and N are recomputed from all samples.
		while (maxSampleLength < N) {
			int simulateLength = N - maxSampleLength;// 变长的样本长度
			initialState = simulationEngine.simulate(simulateLength, initialState);
			updateAllTransition();

			maxSampleLength = N; // 之前的长度
			calAlphaBeta(M);
			alpha = this.getAlpha(); // 转移到0
			beta = this.getBeta(); // 转移到1

			while ((alpha < 1.0E-7D) || (beta < 1.0E-7D) || ((alpha > 0.99999999D) && (beta > 0.99999999D))) {
				initialState = simulationEngine.simulate(simulateLength, initialState);
				updateAllTransition();
				maxSampleLength = N + simulateLength;
				calAlphaBeta(M);
				alpha = this.getAlpha(); // 转移到0
				beta = this.getBeta(); // 转移到1

			}

			M = (int) Math.ceil(Math.log(epsilon * (alpha + beta) / Math.max(alpha, beta))
					/ Math.log(Math.abs(1.0 - alpha - beta)));

			N = (int) Math.ceil(
					alpha * beta * (2.0 - alpha - beta) / (Math.pow(alpha + beta, 3) * Math.pow(appr / zAlpha, 2.0)))
					* kstep;

			reestTimes += 1;
			pw.println("Re-estimating round " + reestTimes + ": alpha=" + alpha + ", beta=" + beta + ", M=" + M + ", N"
					+ N + ".");
			pw.println("M=" + Math.log(epsilon * (alpha + beta) / Math.max(alpha, beta))
					/ Math.log(Math.abs(1.0 - alpha - beta)) + ", N=" + (alpha * beta * (2.0 - alpha - beta)
							/ (Math.pow(alpha + beta, 3) * Math.pow(appr / zAlpha, 2.0))));
		}
		pw.println("Re-estimation times=" + reestTimes);
		pw.println("final M=" + M * kstep);
		pw.println("final N=" + N);

		str = getTimeCost(start, new Date(), "");
		pw.println(str);
		pw.println("alpha=" + alpha + ",beta=" + beta);
		pw.println("distribution=" + calDistribution(M));
		double distribution = calDistribution(M);
		pw.close();

		long endTime = System.currentTimeMillis();
		pwtmp.close();
		// Returns the estimate, the steps used as M·kstep + N, and the elapsed seconds.
		return new double[] { distribution, M * kstep + N, (endTime - t0) / 1000.0D };
	}

	public void addMetaA(StateBit st) {
		metaA.add(st);
	}

	@Override
	public List<Object> getMetaA() {
		return metaA;
	}

	public void addMetaB(StateBit st) {
		metaB.add(st);
	}

	@Override
	public List<Object> getMetaB() {
		return metaB;
	}

	/**
	 * Copies the counters, subtracts the transitions among the first M samples, then sets beta as
	 * the share of 0→1 moves and alpha as the share of 1→0 moves; a row with no transitions gives
	 * 0.
	 */
	public void calAlphaBeta(int M) {
		int index1 = 0;
		int index2 = 0;
		int[][] transitionsLast = new int[2][2];
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				transitionsLast[i][j] = this.transitionsLast[i][j];
			}
		}
		// Samples 0 to M-1 contain M-1 transitions, one removed per loop pass.
		if (trajectory.get(0)) {
			index1 = 1;
		} else {
			index1 = 0;
		}
		// 去掉前 M 个样本中的转换
		for (int i = 1; i < M; i++) {
			int preState = index1;
			if (trajectory.get(i)) {
				index1 = 1;
				index2 = 1;
			} else {
				index1 = 0;
				index2 = 0;
			}

			transitionsLast[preState][index2] = transitionsLast[preState][index2] - 1;
		}
		if (transitionsLast[0][0] + transitionsLast[0][1] == 0) {
			beta = 0E-0;
		} else {
			beta = (double) transitionsLast[0][1] / (transitionsLast[0][0] + transitionsLast[0][1]);
		}
		if (transitionsLast[1][0] + transitionsLast[1][1] == 0) {
			alpha = 0E-0;
		} else {
			alpha = (double) transitionsLast[1][0] / (transitionsLast[1][0] + transitionsLast[1][1]);
		}

	}

	@Override
	public void calAlphaBeta() {
	}

	@Override
	public double getAlpha() {
		return alpha;
	}

	@Override
	public double getBeta() {
		return beta;
	}

	/**
	 * Subtracts the first M samples from copies of stateA and stateB and returns the share of the
	 * rest that satisfied the property, or 0 if none remain.
	 */
	public double calDistribution(int M) {
		long sA = stateA;
		long sB = stateB;
		// Removes the first M samples of the trajectory from the running totals.
		for (int i = 0; i < M; i++) {
			if (trajectory.get(i)) {
				sA = sA - 1L;
			} else {
				sB = sB - 1L;
			}
		}
		long sAB = sA + sB;
		if (sAB != 0) {
			return ((double) (sA) / ((double) sAB));
		} else {
			return 0.0D;
		}
	}

	/**
	 * Splits the elapsed milliseconds into days, hours, minutes and seconds; 3725000 ms gives 0
	 * days 1 hours 2 mins 5 seconds.
	 */
	private String getTimeCost(Date start, Date end, String work) {
		long l = end.getTime() - start.getTime();

		long day = l / (24 * 60 * 60 * 1000);
		long hour = (l / (60 * 60 * 1000) - day * 24);
		long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
		long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
		String str = "Total time for " + work + " is " + day + " days " + hour + " hours " + min + " mins " + s
				+ " seconds";
		return str;
	}

	/**
	 * A state holds only if every positive gene is set and every negative gene is clear; empty
	 * lists give true, and objects other than StateBit give false.
	 */
	public boolean evaluateState(Object st) {
		if (st instanceof StateBit) {
			StateBit state = (StateBit) st;
			for (int i = 0; i < positiveIndex.size(); i++) {
				if (!state.get(positiveIndex.get(i))) {
					return false;// 有一个不符合就返回假
				}
			}
			for (int i = 0; i < negativeIndex.size(); i++) {
				if (state.get(negativeIndex.get(i))) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * countSteps advances on every call, but a bit is kept only on steps 1, 1 + kstep, 1 +
	 * 2·kstep, and so on; e.g. kstep 3 keeps steps 1, 4, 7.
	 */
	@Override
	public void updateTransition(StateBit current, int row) {
		countSteps = countSteps + 1;

		pwtmp.println(evaluateState(current));
		if (((countSteps - 1) % kstep != 0)) {
			return;
		}
		trajectory.set(traIndex, evaluateState(current));
		traIndex++;

	}

	/**
	 * Counts each bit from updateIndex to traIndex - 1 as held or not held, and counts each pair
	 * of neighbours within that range as a transition; moving updateIndex to traIndex stops the
	 * next call from counting them again.
	 */
	public void updateAllTransition() {
		int index1 = 0;
		int index2 = 0;
		if (trajectory.get(updateIndex)) {
			index1 = 1;
			stateA += 1;
		} else {
			index1 = 0;
			stateB += 1;
		}

		for (int i = updateIndex + 1; i < traIndex; i++) {
			int preState = index1;
			if (trajectory.get(i)) {
				index1 = 1;
				index2 = 1;
				stateA += 1;
			} else {
				index1 = 0;
				index2 = 0;
				stateB += 1;
			}

			transitionsLast[preState][index2] = transitionsLast[preState][index2] + 1;
		}
		// 更新索引
		updateIndex = traIndex;
	}

	@Override
	public double[] run(PBN_2 pbn) throws Exception {
		BitSetPBN bitPBN = (BitSetPBN) pbn;
		return run(bitPBN, null);
	}

	@Override
	public void setInstanceName() {
		instanceName = "Two state";
	}

	/**
	 * Only the first parsed property is used.
	 */
	@Override
	public void setExpressions(List<Property> properties) {
		positiveIndex = properties.get(0).getPositiveIndex();
		negativeIndex = properties.get(0).getNegativeIndex();
	}

	@Override
	public String getLogFile() {
		return null;
	}

}

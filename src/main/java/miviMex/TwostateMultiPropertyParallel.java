package miviMex;

import java.util.ArrayList;
import java.util.concurrent.ForkJoinPool;

import PBN.BitSetPBN;
import parallel.Simulate;
import userInterface.AssaLog;

/**
 * The two-state Markov chain method for several properties on m chains simulated in parallel,
 * their samples pooled after each chain's burn-in.
 */
public class TwostateMultiPropertyParallel extends TwoStateMultiProperty {
	private ForkJoinPool pool = new ForkJoinPool();

	public TwostateMultiPropertyParallel(BitSetPBN pbn, AssaLog log) {
		super(log);
		this.pbn = pbn;
		// Ten chains unless setM changes it before estimate.
		m = 10;
	}

	public void setM(int m) {
		this.m = m;
	}

	@Override
	protected void simulate(long stepsPerChain) throws Exception {
		// Chains 0 to m-1 are split among pool threads; each chain runs stepsPerChain steps, cast
		// to int.
		Simulate task = new Simulate(new ArrayList<>(), (int) stepsPerChain, 0, m - 1, engine, states);
		pool.invoke(task);
	}

	@Override
	public void setInstanceName() {
		instanceName = "Two state multiple properties (parallel)";
	}
}

/*
 * Advances a range of chains in parallel by splitting the index range in halves through fork/join
 * until each task holds one chain. That leaf runs engine.simulate for its chain and stores the
 * final state back into its own slot of initialState, so no two tasks write the same slot.
 * trajectories is passed down unchanged.
 */
package parallel;

import java.util.List;
import java.util.concurrent.RecursiveAction;

import PBN.StateBit;
import miviMex.BitSetPBNSimulationEngine;

/**
 * Advances the chains minIndex..maxIndex by steps steps each, in parallel: chain i continues from
 * initialState[i], which is replaced by its last state.
 */
public class Simulate extends RecursiveAction {
	private static final long serialVersionUID = 1L;
	private List<List<StateBit>> trajectories;
	private int steps, minIndex, maxIndex;
	private BitSetPBNSimulationEngine engine;
	private StateBit[] initialState;

	public Simulate(List<List<StateBit>> trajectories, int steps, int minIndex, int maxIndex, BitSetPBNSimulationEngine engine,
			StateBit[] initialState) {
		this.trajectories = trajectories;
		this.steps = steps;
		this.minIndex = minIndex;
		this.maxIndex = maxIndex;
		this.engine = engine;
		this.initialState = initialState;
	}

	public void setMinIndex(int minIndex) {
		this.minIndex = minIndex;
	}

	public void setMaxIndex(int maxIndex) {
		this.maxIndex = maxIndex;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	@Override
	protected void compute() {
		// One index left; this task simulates that chain alone.
		if (maxIndex <= minIndex) {
			try {
				initialState[maxIndex] = engine.simulate(steps, initialState[maxIndex], maxIndex);
			} catch (Exception e) {
				// compute cannot throw checked exceptions, so the failure is wrapped and rethrown
				// to the invoking thread.
				throw new RuntimeException(e);
			}
			return;
		}
		int mid = (minIndex + maxIndex) >>> 1;
		invokeAll(new Simulate(trajectories, steps, minIndex, mid, engine, initialState),
				new Simulate(trajectories, steps, mid + 1, maxIndex, engine, initialState));
	}
}

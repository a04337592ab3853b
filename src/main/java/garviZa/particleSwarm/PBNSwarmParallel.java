/*
 * Spreads the swarm's fitness evaluation over a fixed pool of threads, one fitness-function clone
 * per thread, and records which clone evaluated each particle so that the data for the swarm's
 * best position comes from the clone that computed it.
 */
package garviZa.particleSwarm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import garviZa.particleSwarm.estiPBN.PBNFitnessFunction;

/**
 * The swarm with its particles evaluated on m threads, each thread with its own clone of the
 * fitness function and so its own copies of the networks.
 */
public class PBNSwarmParallel extends PBNSwarm {
	private final FitnessFunction[] clones;
	private final int[] evaluatedBy;
	private FitnessFunction best;

	public PBNSwarmParallel(int numberOfParticles, Particle sample, FitnessFunction fitnessFunction, int m,
			boolean adaptive) throws CloneNotSupportedException {
		super(numberOfParticles, sample, fitnessFunction, adaptive);
		clones = new FitnessFunction[m];
		for (int k = 0; k < m; k++)
			clones[k] = fitnessFunction.clone();
		evaluatedBy = new int[numberOfParticles];
	}

	@Override
	protected void evaluate() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(clones.length);
		try {
			List<Future<?>> done = new ArrayList<>();
			for (int k = 0; k < clones.length; k++) {
				int thread = k;
				done.add(pool.submit(() -> {
					// Thread k takes particles k, k+m, k+2m and so on, so each slot of fitness and
					// evaluatedBy has one writer; with m=3 and 7 particles, thread 0 takes 0, 3
					// and 6.
					for (int i = thread; i < particles.length; i += clones.length) {
						fitness[i] = clones[thread].evaluate(particles[i].position);
						evaluatedBy[i] = thread;
					}
				}));
			}
			// Waiting on every future rethrows any evaluation failure, wrapped, and lets evolve
			// read the fitness values only after all are written.
			for (Future<?> f : done)
				f.get();
		} finally {
			pool.shutdown();
		}
	}

	@Override
	protected void bestParticle(int i) {
		best = clones[evaluatedBy[i]];
	}

	@Override
	public List<Double>[] getBestFittedData() {
		return ((PBNFitnessFunction) best).getBestFittedData();
	}
}

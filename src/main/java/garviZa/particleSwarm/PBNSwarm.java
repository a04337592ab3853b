package garviZa.particleSwarm;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import functionLib.RandomProvider;
import garviZa.particleSwarm.estiPBN.PBNFitnessFunction;

/**
 * A particle swarm fitting the probabilities of PBNs: each evolve() evaluates every particle,
 * keeps each particle's and the swarm's best, and moves the particles towards them, within the
 * position bounds and the velocity limit. With adaptive set, the inertia shrinks each iteration.
 */
public class PBNSwarm {
	protected Particle sample;
	protected Particle[] particles;
	protected FitnessFunction fitnessFunction;
	protected boolean adaptive;
	protected double inertia = 0.95, maxPosition = 1, minPosition = 0, maxVelocity = 0.5;
	// attraction to the particle's own best and to the swarm's best
	protected double particleIncrement = 1.49, globalIncrement = 1.49;
	protected double[] fitness, bestFitnesses;
	protected double[][] bestPositions;
	/**
	 * This is NaN until the first evolve(); a null bestPosition marks that state.
	 */
	protected double bestFitness = Double.NaN;
	protected double[] bestPosition;
	protected int numberOfEvaluations;
	private final Random random = RandomProvider.getInstance().getRandom();

	public PBNSwarm(int numberOfParticles, Particle sample, FitnessFunction fitnessFunction, boolean adaptive) {
		this.particles = new Particle[numberOfParticles];
		this.sample = sample;
		this.fitnessFunction = fitnessFunction;
		this.adaptive = adaptive;
	}

	public void setInertia(double inertia) {
		this.inertia = inertia;
	}

	public void setMaxPosition(double maxPosition) {
		this.maxPosition = maxPosition;
	}

	public void setMinPosition(double minPosition) {
		this.minPosition = minPosition;
	}

	public void setMaxMinVelocity(double maxVelocity) {
		this.maxVelocity = maxVelocity;
	}

	/**
	 * Creates the particles, of the sample's class, at random positions and velocities, within the
	 * constraints that evolve() applies after each move.
	 */
	public void init() throws Exception {
		int d = sample.position.length;
		bestFitnesses = new double[particles.length];
		bestPositions = new double[particles.length][];
		fitness = new double[particles.length];
		for (int i = 0; i < particles.length; i++) {
			// The Particle subclass needs a no-argument constructor that creates position and
			// velocity of at least d entries.
			particles[i] = sample.getClass().getDeclaredConstructor().newInstance();
			for (int j = 0; j < d; j++) {
				particles[i].position[j] = minPosition + random.nextDouble() * (maxPosition - minPosition);
				// Velocities start uniform in [-maxVelocity, maxVelocity).
				particles[i].velocity[j] = (2 * random.nextDouble() - 1) * maxVelocity;
			}
			// This cast means the fitness function must be a PBNFitnessFunction.
			particles[i].applyMoreConstraints(((PBNFitnessFunction) fitnessFunction).getCumPositionIndex(), i);
		}
	}

	/**
	 * Starts the first particle at the given position.
	 */
	public void initialPosition(double[] position) {
		// Call this after init(), which fills particles; the position is copied.
		particles[0].position = position.clone();
	}

	/**
	 * Evaluates the particles: fitness[i] of particle i.
	 */
	protected void evaluate() throws Exception {
		for (int i = 0; i < particles.length; i++)
			fitness[i] = fitnessFunction.evaluate(particles[i].position);
	}

	public void evolve() throws Exception {
		evaluate();
		for (int i = 0; i < particles.length; i++) {
			// This counts one evaluation per particle per evolve().
			numberOfEvaluations++;
			// A null best marks a particle not yet recorded, so its first evaluation always sets
			// it.
			if (bestPositions[i] == null || fitnessFunction.isBetterThan(bestFitnesses[i], fitness[i])) {
				bestFitnesses[i] = fitness[i];
				bestPositions[i] = particles[i].position.clone();
			}
			// The running best is updated within this pass, so a later particle that beats an
			// earlier one wins.
			if (bestPosition == null || fitnessFunction.isBetterThan(bestFitness, fitness[i])) {
				bestFitness = fitness[i];
				bestPosition = particles[i].position.clone();
				// This runs before the move below, while evaluatedBy still refers to this
				// evaluation.
				bestParticle(i);
			}
		}
		int[] cumPositionIndex = ((PBNFitnessFunction) fitnessFunction).getCumPositionIndex();
		for (int i = 0; i < particles.length; i++) {
			Particle p = particles[i];
			for (int j = 0; j < p.position.length; j++) {
				// The velocity is inertia plus random pulls toward the particle's best and toward
				// the swarm's best.
				double v = inertia * p.velocity[j]
						+ particleIncrement * random.nextDouble() * (bestPositions[i][j] - p.position[j])
						+ globalIncrement * random.nextDouble() * (bestPosition[j] - p.position[j]);
				// The velocity is clamped to its limit and the position to its bounds;
				// applyMoreConstraints runs after both clamps.
				p.velocity[j] = Math.max(-maxVelocity, Math.min(maxVelocity, v));
				p.position[j] = Math.max(minPosition, Math.min(maxPosition, p.position[j] + p.velocity[j]));
			}
			p.applyMoreConstraints(cumPositionIndex, i);
		}
		if (adaptive)
			inertia = 0.4 + 0.9 * (inertia - 0.4);
	}

	/**
	 * Particle i has just become the swarm's best.
	 */
	protected void bestParticle(int i) {
	}

	public String toStringStats() {
		return "Best fitness: " + bestFitness + "\nBest position: " + Arrays.toString(bestPosition)
				+ "\nNumber of evaluations: " + numberOfEvaluations;
	}

	public double getBestFitness() {
		return bestFitness;
	}

	public Particle[] getParticles() {
		return particles;
	}

	public int getNumberOfParticles() {
		return particles.length;
	}

	public int getNumberOfEvaliations() {
		return numberOfEvaluations;
	}

	/**
	 * The steady-state values of the properties at the swarm's best position, per PBN.
	 */
	public List<Double>[] getBestFittedData() {
		return ((PBNFitnessFunction) fitnessFunction).getBestFittedData();
	}
}

package garviZa.particleSwarm;

/**
 * A particle of the swarm: a position in the search space and the velocity it moves by.
 */
public class Particle {
	protected double[] position;
	protected double[] velocity;

	public Particle(int dimension) {
		position = new double[dimension];
		velocity = new double[dimension];
	}

	public void setPosition(double[] position) {
		// Copies the array, so later changes to the caller's array do not move the particle.
		this.position = position.clone();
	}

	/**
	 * Called after each move, for constraints beyond the position bounds; none here.
	 */
	public void applyMoreConstraints(int[] indexCij, int indexFunction) {
	}
}

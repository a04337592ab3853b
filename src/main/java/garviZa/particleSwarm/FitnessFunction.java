package garviZa.particleSwarm;

/**
 * The fitness of a position; smaller is better unless maximize is set.
 */
public abstract class FitnessFunction implements Cloneable {
	protected boolean maximize = false;

	public abstract double evaluate(double[] position);

	/**
	 * Whether value is better than otherValue.
	 */
	public boolean isBetterThan(double otherValue, double value) {
		// A tie is not better, so an equal value never replaces a best.
		return maximize ? value > otherValue : value < otherValue;
	}

	public void setMaximize(boolean maximize) {
		this.maximize = maximize;
	}

	@Override
	public FitnessFunction clone() throws CloneNotSupportedException {
		// Object.clone copies shallowly; subclasses holding mutable state must copy it themselves.
		return (FitnessFunction) super.clone();
	}
}

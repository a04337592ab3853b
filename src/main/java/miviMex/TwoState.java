package miviMex;

import java.util.ArrayList;
import java.util.List;

import functionLib.Parameters;
import userInterface.AssaLog;

/**
 * Base of the two-state Markov chain methods: a property's truth along a simulated trajectory,
 * sampled every kstep steps, is taken as a two-state Markov chain whose transition probabilities
 * alpha (1 to 0) and beta (0 to 1) give the burn-in and the sample size needed for the
 * steady-state probability to be within the approximation at the confidence.
 */
public abstract class TwoState extends MiviMex {
	protected double approximation = 0.01;
	protected double confidence = 0.95;
	/**
	 * Burn-in is chosen so the chain is within epsilon of its stationary distribution.
	 */
	protected double epsilon = Parameters.epsilon;
	protected int kstep = 1;
	protected int initialBurnIn = 0;
	// q in the initial sample size N0 = z^2 q(1-q)/r^2
	protected double qMinN = 0.5;
	/**
	 * Set by the subclasses' calAlphaBeta; alpha is the 1-to-0 and beta the 0-to-1 probability.
	 */
	protected double alpha, beta;
	protected List<Object> metaA = new ArrayList<>();
	protected List<Object> metaB = new ArrayList<>();

	public TwoState(AssaLog a) {
		super(a);
	}

	public TwoState(AssaLog a, double approximation, double confidence, double epsilon) {
		super(a);
		this.approximation = approximation;
		this.confidence = confidence;
		this.epsilon = epsilon;
	}

	public TwoState(AssaLog a, double approximation, double confidence, double epsilon, int kstep) {
		this(a, approximation, confidence, epsilon);
		this.kstep = kstep;
	}

	/**
	 * {precision, confidence}.
	 */
	@Override
	public void setParameters(double[] param) {
		approximation = param[0];
		// param[1] is kept as the confidence itself, e.g. 0.95.
		confidence = param[1];
	}

	@Override
	public void setEnableOutput(boolean b) {
		enableOutput = b;
	}

	public List<Object> getMetaA() {
		return metaA;
	}

	public List<Object> getMetaB() {
		return metaB;
	}

	/**
	 * Leaves alpha and beta as they are.
	 */
	public void calAlphaBeta() {
	}

	public double getAlpha() {
		return alpha;
	}

	public double getBeta() {
		return beta;
	}
}

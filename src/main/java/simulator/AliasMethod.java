package simulator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

import functionLib.RandomProvider;

/**
 * Walker's alias method: draws y[k] with probability probabilities[k] in constant time.
 * The probabilities are normalised; zeros are allowed.
 */
public class AliasMethod {
	private final Random random;
	private final int[] y;
	private final int[] alias;
	private final double[] probability;

	public AliasMethod(double[] probabilities, int[] y) {
		this(probabilities, RandomProvider.getInstance().getRandom(), y);
	}

	public AliasMethod(double[] probabilities, Random random, int[] y) {
		this.random = random;
		this.y = y;
		int k = probabilities.length;
		alias = new int[k];
		probability = new double[k];
		double sum = 0;
		for (double p : probabilities)
			sum += p;
		double[] scaled = new double[k];
		Deque<Integer> small = new ArrayDeque<>();
		Deque<Integer> large = new ArrayDeque<>();
		for (int i = 0; i < k; i++) {
			// Scaled to a mean of 1: probabilities 1 and 3 give 0.5 and 1.5.
			scaled[i] = probabilities[i] * k / sum;
			if (scaled[i] < 1)
				small.push(i);
			else
				large.push(i);
		}
		while (!small.isEmpty() && !large.isEmpty()) {
			int l = small.pop();
			int g = large.pop();
			probability[l] = scaled[l];
			alias[l] = g;
			// g gives 1 - scaled[l] to fill column l and keeps the rest.
			scaled[g] = scaled[g] + scaled[l] - 1;
			if (scaled[g] < 1)
				small.push(g);
			else
				large.push(g);
		}
		// what is left has probability 1, up to rounding
		while (!large.isEmpty()) {
			int g = large.pop();
			probability[g] = 1;
			alias[g] = g;
		}
		// Small entries left over are 1 up to rounding as well, so they map to themselves.
		while (!small.isEmpty()) {
			int l = small.pop();
			probability[l] = 1;
			alias[l] = l;
		}
	}

	/**
	 * A random draw.
	 */
	public int next() {
		return next(random.nextDouble(), random.nextDouble());
	}

	/**
	 * The draw that the two uniforms u1, u2 in [0,1) determine: u1 picks the column, u2 decides
	 * between the column and its alias.
	 */
	public int next(double u1, double u2) {
		// u1 below 1 keeps the column below the length.
		int column = (int) (u1 * probability.length);
		return u2 < probability[column] ? y[column] : y[alias[column]];
	}

	public int[] getAliasArray() {
		return alias;
	}
}

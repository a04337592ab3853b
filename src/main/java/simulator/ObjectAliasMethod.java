package simulator;

import java.util.List;
import java.util.Random;

/**
 * The alias method over outcomes that are lists: next() returns y[k] with probability
 * probabilities[k].
 */
public class ObjectAliasMethod {
	private final AliasMethod index;
	private final List<Integer>[] y;

	public ObjectAliasMethod(double[] probabilities, Random random, List<Integer>[] y) {
		// Outcome k of the inner alias table is used as the index k into y, so each outcome maps
		// to one list.
		int[] k = new int[y.length];
		for (int i = 0; i < k.length; i++)
			k[i] = i;
		this.index = new AliasMethod(probabilities, random, k);
		this.y = y;
	}

	public List<Integer> next() {
		return y[index.next()];
	}
}

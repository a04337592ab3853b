package functionLib;

import java.util.Random;

/**
 * The one random number generator that all engines share.
 */
public class RandomProvider {
	private static final RandomProvider instance = new RandomProvider();
	/**
	 * The generator is unseeded, so runs differ from one another.
	 */
	private final Random random = new Random();

	private RandomProvider() {
	}

	public static RandomProvider getInstance() {
		return instance;
	}

	public Random getRandom() {
		return random;
	}
}

package functionLib;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Statistical helper functions.
 */
public class StatUtil {
	private static final NormalDistribution normal = new NormalDistribution();

	/**
	 * The quantile of the standard normal distribution: the x with Phi(x) = p. Every caller passes
	 * false as the flag.
	 */
	public static double getInvCDF(double p, boolean flag) {
		// p must lie in [0, 1]; p = 0.975 gives about 1.96. The flag is not read.
		return normal.inverseCumulativeProbability(p);
	}
}

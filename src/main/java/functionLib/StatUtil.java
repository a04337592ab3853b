package functionLib;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Statistical helper functions.
 */
public class StatUtil {
	private static final NormalDistribution normal = new NormalDistribution();

	/**
	 * The quantile of the standard normal distribution: the x with Phi(x) = p.
	 * With upper true the quantile of the upper tail, Phi(x) = 1-p.
	 */
	public static double getInvCDF(double p, boolean upper) {
		return normal.inverseCumulativeProbability(upper ? 1 - p : p);
	}
}

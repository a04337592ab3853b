package attractor;

/**
 * Made for each component whose attractors are computed; it holds nothing.
 */
public class Box {
	/**
	 * numNode is accepted and ignored.
	 */
	public Box(int numNode) {
	}
}

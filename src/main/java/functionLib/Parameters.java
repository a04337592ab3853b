package functionLib;

/**
 * Global settings of the engines and analyses.
 */
public class Parameters {
	// number of parallel states or chains
	public static int NUM_PARALLEL = 10;
	// width of one perturbation group (bits drawn by one alias sample)
	public static int P_GROUPSIZE = 8;
	// initial number of nodes in one group of one-function nodes
	public static int SIZE_ONE_FUNCTION_GROUP = 10;
	// caps on the number of combined functions when dividing nodes into groups
	public static int DEFAULT_SPARSE_NUMBER = 1 << 16;
	/**
	 * This is the same cap as DEFAULT_SPARSE_NUMBER: 65536 combined functions.
	 */
	public static int DEFAULT_MTBDD_NUMBER = 1 << 16;
	// cap on the product of function counts within one group
	public static int MAX_CREDIT = 1 << 10;
	// cap on the parent union of one group of one-function nodes
	public static int MAX_PARENT_NUM = 20;
	// number of nodes in one MTBDD group of one-function nodes
	public static int MAX_JDD_NODE = 10;
	// two-dimensional function tables and their chunk length
	public static boolean enable2D = false;
	/**
	 * One chunk holds 65536 entries.
	 */
	public static int size2D = 1 << 16;
	// burn-in tolerance of the two-state Markov chain
	public static double epsilon = 1e-10;
	// 1 prints little, higher values print more
	public static int printlevel = 1;
}

package PBN;

import java.util.List;
import java.util.Random;

import simulator.AliasMethod;

/**
 * Base of the simulation engines: the network, one alias table per node over its cij, and the
 * random number generator.
 */
public abstract class Engine {
	protected PBN_2 pbn;
	/**
	 * This list is indexed by node, like the rows of cij.
	 */
	protected List<AliasMethod> aliasMethodList;
	protected Random random;
}

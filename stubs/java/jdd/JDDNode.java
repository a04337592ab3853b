/*
 * Stand-in for the node handle of an outside decision-diagram package that no registry serves:
 * written from this project's calls, it has only the members the project uses.
 */
package jdd;

/**
 * A node of a multi-terminal decision diagram: an inner node tests variable var (then-branch when
 * it is 1); a terminal (var = -1) holds value. Nodes are unique, so equal diagrams are one object.
 */
public class JDDNode {
	final int var;
	final JDDNode then, els;
	final double value;

	JDDNode(int var, JDDNode then, JDDNode els, double value) {
		this.var = var;
		this.then = then;
		this.els = els;
		this.value = value;
	}

	/**
	 * The value of a terminal.
	 */
	public double getValue() {
		return value;
	}
}

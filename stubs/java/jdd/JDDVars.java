/*
 * Stand-in for the diagram list of an outside decision-diagram package that no registry serves:
 * written from this project's calls, it has only the members the project uses.
 */
package jdd;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of diagrams.
 */
public class JDDVars {
	private final List<JDDNode> vars = new ArrayList<>();

	public void addVar(JDDNode n) {
		vars.add(n);
	}

	public JDDNode getVar(int i) {
		return vars.get(i);
	}

	public void derefAll() {
		for (JDDNode n : vars)
			JDD.Deref(n);
	}
}

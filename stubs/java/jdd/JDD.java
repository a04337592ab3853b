/*
 * Stand-in for the static interface of an outside decision-diagram package that no registry
 * serves: a small working multi-terminal decision diagram package written from this project's
 * calls, with only the members the project uses. Nodes are garbage collected, so Ref and Deref
 * keep no counts.
 */
package jdd;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class JDD {
	public static final int PLUS = 1;
	public static final int TIMES = 3;
	private static final int MINUS = 2;

	private static final Map<Object, JDDNode> unique = new HashMap<>();

	private static synchronized JDDNode node(int var, JDDNode then, JDDNode els, double value) {
		if (var >= 0 && then == els)
			return then;
		Object key = var < 0 ? (Object) value : new Key(var, then, els);
		return unique.computeIfAbsent(key, k -> new JDDNode(var, then, els, value));
	}

	private record Key(int var, JDDNode then, JDDNode els) {
		@Override
		public boolean equals(Object o) {
			return o instanceof Key k && k.var == var && k.then == then && k.els == els;
		}

		@Override
		public int hashCode() {
			return Objects.hash(var, System.identityHashCode(then), System.identityHashCode(els));
		}
	}

	public static JDDNode Constant(double value) {
		return node(-1, null, null, value);
	}

	/**
	 * The 0/1 diagram of variable i.
	 */
	public static JDDNode Var(int i) {
		return node(i, Constant(1), Constant(0), 0);
	}

	public static JDDNode Not(JDDNode a) {
		return Apply(MINUS, Constant(1), a);
	}

	public static JDDNode And(JDDNode a, JDDNode b) {
		return Apply(TIMES, a, b);
	}

	/**
	 * a op b, terminal by terminal.
	 */
	public static JDDNode Apply(int op, JDDNode a, JDDNode b) {
		return apply(op, a, b, new HashMap<>());
	}

	private static JDDNode apply(int op, JDDNode a, JDDNode b, Map<Key, JDDNode> memo) {
		if (a.var < 0 && b.var < 0)
			return Constant(op == PLUS ? a.value + b.value : op == TIMES ? a.value * b.value : a.value - b.value);
		Key key = new Key(op, a, b);
		JDDNode r = memo.get(key);
		if (r != null)
			return r;
		int v = a.var < 0 ? b.var : b.var < 0 ? a.var : Math.min(a.var, b.var);
		JDDNode a1 = a.var == v ? a.then : a, a0 = a.var == v ? a.els : a;
		JDDNode b1 = b.var == v ? b.then : b, b0 = b.var == v ? b.els : b;
		r = node(v, apply(op, a1, b1, memo), apply(op, a0, b0, memo), 0);
		memo.put(key, r);
		return r;
	}

	/**
	 * dd with the variables of the cube (a conjunction of literals) fixed to the cube's values.
	 */
	public static JDDNode Restrict(JDDNode dd, JDDNode cube) {
		// Reads only a cube; the real Restrict accepts any diagram as the care set.
		Map<Integer, Boolean> fixed = new HashMap<>();
		while (cube.var >= 0) {
			boolean positive = cube.els.var < 0 && cube.els.value == 0;
			fixed.put(cube.var, positive);
			cube = positive ? cube.then : cube.els;
		}
		return restrict(dd, fixed);
	}

	private static JDDNode restrict(JDDNode dd, Map<Integer, Boolean> fixed) {
		if (dd.var < 0)
			return dd;
		Boolean b = fixed.get(dd.var);
		if (b != null)
			return restrict(b ? dd.then : dd.els, fixed);
		return node(dd.var, restrict(dd.then, fixed), restrict(dd.els, fixed), 0);
	}

	public static void Ref(JDDNode dd) {
	}

	public static void Deref(JDDNode dd) {
	}

	/**
	 * Prints the number of nodes of dd.
	 */
	public static void PrintInfo(JDDNode dd, int numVars) {
		System.out.println(count(dd, new java.util.HashSet<>()) + " nodes");
	}

	private static int count(JDDNode dd, java.util.Set<JDDNode> seen) {
		if (dd == null || !seen.add(dd))
			return 0;
		return 1 + count(dd.then, seen) + count(dd.els, seen);
	}
}

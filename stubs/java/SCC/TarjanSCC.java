/*
 * Stand-in for the strongly connected components finder of a textbook graph library that no
 * registry serves: written from this project's calls, with only the members the project uses.
 */
package SCC;

/**
 * Tarjan's algorithm: id[v] is the strongly connected component of v, numbered 0..count()-1.
 */
public class TarjanSCC {
	protected int[] id;
	private int count;
	private final int[] low, order;
	private final boolean[] onStack;
	private final int[] stack;
	private int top, pre;

	public TarjanSCC(Digraph G) {
		int n = G.V();
		id = new int[n];
		low = new int[n];
		order = new int[n];
		onStack = new boolean[n];
		stack = new int[n];
		java.util.Arrays.fill(order, -1);
		for (int v = 0; v < n; v++)
			if (order[v] < 0)
				dfs(G, v);
	}

	private void dfs(Digraph G, int v) {
		order[v] = low[v] = pre++;
		stack[top++] = v;
		onStack[v] = true;
		for (int w : G.adj(v)) {
			if (order[w] < 0) {
				dfs(G, w);
				low[v] = Math.min(low[v], low[w]);
			} else if (onStack[w])
				low[v] = Math.min(low[v], order[w]);
		}
		if (low[v] == order[v]) {
			int w;
			do {
				w = stack[--top];
				onStack[w] = false;
				id[w] = count;
			} while (w != v);
			count++;
		}
	}

	public int count() {
		return count;
	}

	/**
	 * No vertex check: the library throws IllegalArgumentException for a bad v, while this stub
	 * throws an array index exception.
	 */
	public int id(int v) {
		return id[v];
	}
}

/*
 * Stand-in for the directed graph of a textbook graph library that no registry serves: written
 * from this project's calls, with only the members the project uses.
 */
package SCC;

/**
 * A directed graph read from a file: the vertex count, the edge count, then one "from to" pair
 * per edge.
 */
public class Digraph {
	private final Bag<Integer>[] adj;

	@SuppressWarnings("unchecked")
	public Digraph(In in) {
		// No count or vertex checks, unlike the library, which throws IllegalArgumentException.
		int v = in.readInt();
		int e = in.readInt();
		adj = new Bag[v];
		for (int i = 0; i < v; i++)
			adj[i] = new Bag<>();
		for (int i = 0; i < e; i++) {
			int from = in.readInt();
			adj[from].add(in.readInt());
		}
	}

	public int V() {
		return adj.length;
	}

	/**
	 * The vertices that v has an edge to.
	 */
	public Iterable<Integer> adj(int v) {
		return adj[v];
	}
}

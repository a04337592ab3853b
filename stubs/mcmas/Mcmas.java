/*
 * Stand-in for the MCMAS model checker, which cannot be installed here. It reads the ISPL file
 * named last (other arguments are ignored), builds the asynchronous state graph of its Evolution
 * rules (one variable changes per step; a variable without rules keeps its value) from the states
 * its InitStates allow (all, when the predicate is empty), and prints the bottom strongly
 * connected components of that graph, each state as a conjunction of variable values. With
 * -restrict, the InitStates are known attractor states, and it explores instead every state from
 * which none of them can be reached (none when every attractor is known).
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.IntPredicate;

public class Mcmas {
	static List<String> vars = new ArrayList<>();
	static List<Integer> ruleVar = new ArrayList<>();
	static List<Boolean> ruleValue = new ArrayList<>();
	static List<IntPredicate> ruleCondition = new ArrayList<>();
	static List<String> tokens;
	static int pos;

	public static void main(String[] args) throws Exception {
		long start = System.nanoTime();
		String section = "";
		StringBuilder init = new StringBuilder();
		List<String[]> rules = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of(args[args.length - 1]))) {
			String t = line.trim();
			if (t.startsWith("end "))
				section = "";
			else if (t.startsWith("Vars") || t.startsWith("Evolution") || t.equals("InitStates"))
				section = t;
			else if (section.startsWith("Vars"))
				vars.add(t.substring(0, t.indexOf(':')).trim());
			else if (section.startsWith("Evolution") && t.contains(" if "))
				rules.add(new String[] { t.substring(0, t.indexOf(" if ")), t.substring(t.indexOf(" if ") + 4).replace(";", "") });
			else if (section.equals("InitStates"))
				init.append(' ').append(t);
		}
		for (String[] r : rules) {
			String[] lhs = r[0].trim().split("=");
			ruleVar.add(vars.indexOf(lhs[0].trim()));
			ruleValue.add(lhs[1].trim().equals("true"));
			ruleCondition.add(parse(r[1]));
		}
		String initText = init.toString().replace(";", "").trim();
		IntPredicate initial = initText.isEmpty() ? s -> true : parse(initText);

		// Each variable takes one bit of the state number, so this stub reads every declared
		// variable as Boolean whatever its type, unlike MCMAS, which also handles enumerated and
		// bounded integer variables.
		int size = 1 << vars.size();
		boolean[] reached = new boolean[size];
		Deque<Integer> queue = new ArrayDeque<>();
		for (int s = 0; s < size; s++)
			if (initial.test(s)) {
				reached[s] = true;
				queue.add(s);
			}
		if (Arrays.asList(args).contains("-restrict")) {
			// marks every state that reaches a known one, then keeps the others
			while (!queue.isEmpty()) {
				int t = queue.poll();
				for (int v = 0; v < vars.size(); v++) {
					int s = t ^ 1 << v;
					if (!reached[s] && successors(s).contains(t)) {
						reached[s] = true;
						queue.add(s);
					}
				}
			}
			for (int s = 0; s < size; s++)
				reached[s] = !reached[s];
		}
		while (!queue.isEmpty())
			for (int t : successors(queue.poll()))
				if (!reached[t]) {
					reached[t] = true;
					queue.add(t);
				}

		List<List<Integer>> bottom = bottomComponents(reached);
		int k = 0;
		for (List<Integer> scc : bottom) {
			k++;
			System.out.println("find bottom scc " + k + " with states: " + scc.size());
			print(scc);
			System.out.println("number of states in bottom scc " + k + " = " + scc.size());
			print(scc);
			System.out.println();
		}
		System.out.println("number of bottom sccs = " + bottom.size());
		System.out.println("execution time = " + (System.nanoTime() - start) / 1e9);
	}

	static void print(List<Integer> scc) {
		for (int i = 0; i < scc.size(); i++) {
			StringBuilder b = new StringBuilder("(");
			for (int v = 0; v < vars.size(); v++)
				b.append(v > 0 ? " and " : "").append("M.").append(vars.get(v)).append('=').append((scc.get(i) >> v & 1) != 0);
			System.out.println(b.append(i < scc.size() - 1 ? ") or" : ")"));
		}
	}

	static List<Integer> successors(int s) {
		List<Integer> next = new ArrayList<>();
		for (int r = 0; r < ruleVar.size(); r++) {
			int v = ruleVar.get(r);
			if (((s >> v & 1) != 0) != ruleValue.get(r) && ruleCondition.get(r).test(s))
				next.add(s ^ 1 << v);
		}
		return next;
	}

	/**
	 * Tarjan's algorithm over the reached states, without recursion; a component is bottom when
	 * no edge leaves it.
	 */
	static List<List<Integer>> bottomComponents(boolean[] reached) {
		int size = reached.length;
		int[] index = new int[size], low = new int[size], component = new int[size];
		Arrays.fill(index, -1);
		boolean[] onStack = new boolean[size];
		Deque<Integer> stack = new ArrayDeque<>();
		List<List<Integer>> components = new ArrayList<>();
		int counter = 0;
		for (int root = 0; root < size; root++) {
			if (!reached[root] || index[root] >= 0)
				continue;
			Deque<int[]> work = new ArrayDeque<>(); // {state, next successor to visit}
			List<List<Integer>> succ = new ArrayList<>();
			work.push(new int[] { root, 0 });
			index[root] = low[root] = counter++;
			stack.push(root);
			onStack[root] = true;
			java.util.Map<Integer, List<Integer>> cache = new java.util.HashMap<>();
			while (!work.isEmpty()) {
				int[] top = work.peek();
				int s = top[0];
				List<Integer> next = cache.computeIfAbsent(s, Mcmas::successors);
				if (top[1] < next.size()) {
					int t = next.get(top[1]++);
					if (index[t] < 0) {
						index[t] = low[t] = counter++;
						stack.push(t);
						onStack[t] = true;
						work.push(new int[] { t, 0 });
					} else if (onStack[t])
						low[s] = Math.min(low[s], index[t]);
					continue;
				}
				work.pop();
				if (!work.isEmpty())
					low[work.peek()[0]] = Math.min(low[work.peek()[0]], low[s]);
				if (low[s] == index[s]) {
					List<Integer> scc = new ArrayList<>();
					int t;
					do {
						t = stack.pop();
						onStack[t] = false;
						component[t] = components.size();
						scc.add(t);
					} while (t != s);
					components.add(scc);
				}
				cache.remove(s);
			}
		}
		List<List<Integer>> bottom = new ArrayList<>();
		for (int c = 0; c < components.size(); c++) {
			boolean leaves = false;
			for (int s : components.get(c))
				for (int t : successors(s))
					leaves |= component[t] != c;
			if (!leaves) {
				components.get(c).sort(null);
				bottom.add(components.get(c));
			}
		}
		return bottom;
	}

	// expression: terms joined by "or"; term: factors joined by "and"; factor: (expression) or
	// [M.]name=true|false
	static IntPredicate parse(String text) {
		tokens = new ArrayList<>();
		for (String t : text.replace("(", " ( ").replace(")", " ) ").trim().split("\\s+"))
			tokens.add(t);
		pos = 0;
		return or();
	}

	static IntPredicate or() {
		IntPredicate p = and();
		while (pos < tokens.size() && tokens.get(pos).equals("or")) {
			pos++;
			p = p.or(and());
		}
		return p;
	}

	static IntPredicate and() {
		IntPredicate p = factor();
		while (pos < tokens.size() && tokens.get(pos).equals("and")) {
			pos++;
			p = p.and(factor());
		}
		return p;
	}

	static IntPredicate factor() {
		String t = tokens.get(pos++);
		if (t.equals("(")) {
			IntPredicate p = or();
			pos++; // ")"
			return p;
		}
		// Only name=true|false atoms are read here; ISPL as MCMAS parses it also has negation and
		// other comparisons, which this stub does not accept.
		String[] atom = t.replace("M.", "").split("=");
		int v = vars.indexOf(atom[0]);
		if (v < 0)
			throw new IllegalArgumentException("Undeclared variable " + atom[0]);
		boolean value = atom[1].equals("true");
		return s -> ((s >> v & 1) != 0) == value;
	}
}

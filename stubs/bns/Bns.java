/*
 * Stand-in for the BNS attractor finder, which cannot be installed here. It reads the .cnet file
 * given as its argument (".v <nodes>", then per node ".n <node> <input count> <inputs>" and one
 * "<input values> <output>" line per truth table row) and prints every attractor of the
 * synchronous network: its states, one 0/1 column per node, then "Attractor <k> is of length <l>".
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Bns {
	public static void main(String[] args) throws Exception {
		int n = 0, node = -1;
		List<int[]> inputs = new ArrayList<>();
		List<boolean[]> tables = new ArrayList<>();
		for (String line : Files.readAllLines(Path.of(args[args.length - 1]))) {
			String[] t = line.trim().split("\\s+");
			if (t[0].equals(".v")) {
				n = Integer.parseInt(t[1]);
				for (int i = 0; i < n; i++) {
					inputs.add(new int[0]);
					tables.add(new boolean[1]);
				}
			} else if (t[0].equals(".n")) {
				node = Integer.parseInt(t[1]) - 1;
				int[] in = new int[Integer.parseInt(t[2])];
				for (int j = 0; j < in.length; j++)
					in[j] = Integer.parseInt(t[3 + j]) - 1;
				inputs.set(node, in);
				tables.set(node, new boolean[1 << in.length]);
			} else if (!t[0].isEmpty() && node >= 0) {
				String values = t.length > 1 ? t[0] : "";
				int row = 0;
				for (int j = 0; j < values.length(); j++)
					if (values.charAt(j) == '1')
						row |= 1 << j;
				tables.get(node)[row] = t[t.length - 1].equals("1");
			}
		}
		System.out.println("Start searching for all atractors.");
		int size = 1 << n;
		int[] seen = new int[size]; // 0 unseen, else the walk that first reached the state
		int attractors = 0;
		for (int s = 0; s < size; s++) {
			int x = s;
			while (seen[x] == 0) {
				seen[x] = s + 1;
				x = next(x, inputs, tables);
			}
			if (seen[x] != s + 1)
				continue; // the walk ran into an earlier one
			int length = 0, y = x;
			do {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < n; i++)
					b.append(y >> i & 1);
				System.out.println(b);
				length++;
				y = next(y, inputs, tables);
			} while (y != x);
			System.out.println("Attractor " + (++attractors) + " is of length " + length);
			System.out.println();
		}
		System.out.println("The number of attractors is " + attractors);
	}

	static int next(int s, List<int[]> inputs, List<boolean[]> tables) {
		int t = 0;
		for (int i = 0; i < inputs.size(); i++) {
			int row = 0;
			int[] in = inputs.get(i);
			for (int j = 0; j < in.length; j++)
				if ((s >> in[j] & 1) != 0)
					row |= 1 << j;
			if (tables.get(i)[row])
				t |= 1 << i;
		}
		return t;
	}
}

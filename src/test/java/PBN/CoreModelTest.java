/*
 * Tests loading, exporting, evaluating and simulating networks, using the four-node model in
 * model/example.pbn and small models written to temporary directories. The helper state builds a
 * StateBit whose bits 0..n-1 hold the binary digits of an integer, so state(4, 0b0001) sets only
 * node 0. The statistical tests draw tens of thousands of steps and compare the frequencies with
 * exact values within a fixed tolerance.
 */
package PBN;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import functionLib.AssaException;
import userInterface.AssaConsoleLog;

class CoreModelTest {
	/**
	 * The path is relative, so the tests must run with the project root as the working directory.
	 */
	static final String EXAMPLE = "model/example.pbn";
	/**
	 * As the casts show, loadPBN with a second argument of 1 yields a BDDPBN, and without it a
	 * plain network.
	 */
	final BitSetPBNIO io = new BitSetPBNIO(new AssaConsoleLog());

	static StateBit state(int n, int value) throws Exception {
		StateBit s = new StateBit(n);
		s.putLongFromTo(value, 0, n - 1);
		return s;
	}

	/**
	 * Truth tables and parent lists are compared by global function index, so the functions must
	 * also come back in the same order.
	 */
	static void assertSameNetwork(BitSetPBN a, BitSetPBN b) {
		assertEquals(a.getN(), b.getN());
		assertArrayEquals(a.getNf(), b.getNf());
		assertEquals(a.getNv(), b.getNv());
		assertEquals(a.getF().size(), b.getF().size());
		for (int f = 0; f < a.getF().size(); f++) {
			assertArrayEquals(a.getVarFInt().get(f), b.getVarFInt().get(f));
			assertArrayEquals(a.getF().get(f), b.getF().get(f));
		}
		for (int i = 0; i < a.getN(); i++)
			assertArrayEquals(a.getCij().get(i), b.getCij().get(i));
		assertEquals(a.getPerturbation(), b.getPerturbation());
		assertEquals(a.npNode(), b.npNode());
	}

	@Test
	void exportedModelLoadsBackIdentical(@TempDir Path dir) throws Exception {
		BitSetPBN pbn = io.loadPBN(EXAMPLE, 1);
		assertEquals(List.of("a", "b", "c", "d"), ((BDDPBN) pbn).getModel().getNames());
		assertEquals(List.of(3, 4), pbn.npNode());
		assertArrayEquals(new int[] { 1, 2, 1, 1 }, pbn.getNf());
		String out = dir.resolve("copy.pbn").toString();
		// The BDD-backed model and the plain model are each exported and reloaded, since the two
		// are written from different sources.
		io.exportPBN(pbn, out, false);
		BitSetPBN back = io.loadPBN(out, 1);
		assertSameNetwork(pbn, back);
		assertEquals(((BDDPBN) pbn).getModel().getNames(), ((BDDPBN) back).getModel().getNames());
		// a plain network is written from its lists
		BitSetPBN plain = io.loadPBN(EXAMPLE);
		io.exportPBN(plain, out, false);
		assertSameNetwork(plain, io.loadPBN(out));
	}

	@Test
	void inputsListedOutOfOrderAreSortedWithTheirTable(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("m.pbn");
		// x0 = x2 and not x1, inputs given as 2 1
		Files.writeString(f, "nodes 3\nperturbation 0\nfunction 0 1 inputs 2 1 table 0100\n"
				+ "function 1 1 inputs 1 table 01\nfunction 2 1 inputs 2 table 01\n");
		BitSetPBN pbn = io.loadPBN(f.toString());
		assertArrayEquals(new int[] { 1, 2 }, pbn.getVarFInt().get(0));
		for (int s = 0; s < 8; s++)
			assertEquals((s & 4) != 0 && (s & 2) == 0, pbn.getNextNodeValue(0, state(3, s)));
	}

	@Test
	void malformedFilesGiveReadableMessages(@TempDir Path dir) throws Exception {
		// Each case pairs a bad file with a fragment its message must contain: a three-entry table
		// for one input, an input outside 0..1, a node with no function, and a file that does not
		// start with the node count.
		String[][] cases = { { "nodes 2\nfunction 0 1 inputs 1 table 011\nfunction 1 1 inputs 0 table 01\n", "truth table of node 0" },
				{ "nodes 2\nfunction 0 1 inputs 5 table 01\n", "node 5 is not between 0 and 1" },
				{ "nodes 2\nfunction 0 1 inputs 1 table 01\n", "Node 1 has no function" },
				{ "perturbation 0.1\n", "must start with" } };
		for (String[] c : cases) {
			Path f = dir.resolve("bad.pbn");
			Files.writeString(f, c[0]);
			Exception e = assertThrows(AssaException.class, () -> io.generatePBNFromFile(f.toString()));
			assertTrue(e.getMessage().contains(c[1]), e.getMessage());
		}
	}

	@Test
	void enginesFollowCijAndTruthTables() throws Exception {
		BitSetPBN pbn = io.loadPBN(EXAMPLE);
		// with a = 1 and d = 0, b's first function gives 1 and its second 0
		int steps = 20000;
		// Mode 0 is the synchronous engine with global cij off, mode 1 has it on, mode 2 is the
		// BDD engine and mode 3 is the asynchronous engine. Each step starts from a=1 and the rest
		// 0, so b's value is the function drawn for it.
		for (int mode = 0; mode < 4; mode++) {
			// Set to 0 on each pass so no perturbation changes b and the counts reflect only
			// function choice.
			pbn.setPerturbation(0);
			BitSetEngine sync = mode == 2 ? new BitSetEngineBDD(io.loadPBN(EXAMPLE, 1)) : new BitSetEngine(pbn);
			sync.setdisableGlobalcij(mode != 1);
			AsynchEngine asyn = new AsynchEngine(pbn);
			int ones = 0, updated = 0;
			for (int i = 0; i < steps; i++) {
				StateBit s = state(4, 0b0001);
				if (mode == 3) {
					asyn.pbnNextState(s);
					// node 1 is the one updated when the others keep their values and b changes
					if (s.get(1)) {
						ones++;
					}
					updated++;
				} else {
					sync.pbnNextState(s);
					if (s.get(1))
						ones++;
					updated++;
				}
			}
			// b is 1 only when its first function is drawn, with probability 0.6. The asynchronous
			// value assumes one of the four nodes is updated per step, each with equal chance.
			double expected = mode == 3 ? 0.6 / 4 : 0.6;
			assertEquals(expected, ones / (double) updated, 0.015, "mode " + mode);
		}
		// p = 0 and one function per node: every step is the truth tables' value
		pbn.getCij().set(1, new double[] { 1.0, 0.0 });
		BitSetEngine e = new BitSetEngine(pbn);
		for (int s = 0; s < 16; s++) {
			StateBit st = state(4, s);
			e.pbnNextState(st);
			boolean a = (s & 1) != 0, b = (s & 2) != 0, c = (s & 4) != 0;
			assertEquals(b || c, st.get(0));
			assertEquals(a, st.get(1));
			assertEquals(!b, st.get(2));
			assertEquals(a ^ c, st.get(3));
		}
	}

	@Test
	void globalAliasTableDrawsOneFunctionPerNodeByItsCij(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("multi.pbn");
		Files.writeString(f, "nodes 6\nperturbation 0\n"
				+ "function 0 0.3 inputs 1 table 01\nfunction 0 0.7 inputs 1 table 10\n"
				+ "function 1 0.2 inputs 0 table 01\nfunction 1 0.5 inputs 0 table 10\nfunction 1 0.3 inputs 2 table 01\n"
				+ "function 2 1 inputs 3 table 10\n"
				+ "function 3 0.6 inputs 4 table 01\nfunction 3 0.4 inputs 4 table 10\n"
				+ "function 4 1 inputs 5 table 10\n"
				+ "function 5 0.1 inputs 0 table 01\nfunction 5 0.9 inputs 0 table 10\n");
		BitSetPBN pbn = io.loadPBN(f.toString());
		// the exact row from state 0: every choice of one function per node, weighted by its cij
		int[] nf = pbn.getNf(), cumNf = pbn.buildCumNf();
		double[] exact = new double[64];
		// Each of the 2*3*1*2*1*2 = 24 choices is read as a mixed-radix number with node 5 as the
		// lowest digit. For example, choice 1 gives node 5 its function 1 and every other node its
		// function 0. cumNf[i] + k is the global index of node i's function k.
		for (int choice = 0; choice < 24; choice++) {
			double p = 1;
			int next = 0;
			for (int i = 5, rest = choice; i >= 0; rest /= nf[i--]) {
				p *= pbn.getCij().get(i)[rest % nf[i]];
				if (pbn.getNextNodeValue(cumNf[i] + rest % nf[i], state(6, 0)))
					next |= 1 << i;
			}
			exact[next] += p;
		}
		BitSetEngine e = new BitSetEngine(pbn);
		e.setdisableGlobalcij(false);
		int steps = 40000;
		double[] seen = new double[64];
		for (int i = 0; i < steps; i++) {
			StateBit s = state(6, 0);
			e.pbnNextState(s);
			// Bits 0..5 of the next state give its index in seen, matching the bit order used for
			// next in exact.
			seen[(int) s.getLongFromTo(0, 5)] += 1.0 / steps;
		}
		// tv is the total variation distance, half the sum of absolute differences.
		double tv = 0;
		for (int k = 0; k < 64; k++)
			tv += Math.abs(seen[k] - exact[k]) / 2;
		assertEquals(0, tv, 0.02);
	}

	@Test
	void perturbationFlipsOnlyPerturbableNodesAndReplacesTheStep() throws Exception {
		BitSetPBN pbn = io.loadPBN(EXAMPLE);
		pbn.setPerturbation(0.3);
		BitSetEngine e = new BitSetEngine(pbn);
		int steps = 40000;
		int[] flips = new int[4];
		for (int i = 0; i < steps; i++) {
			// a fixed point of the functions with b's functions agreeing: a=1,b=1,c=0,d=1
			StateBit s = state(4, 0b1011);
			e.pbnNextState(s);
			for (int k = 0; k < 4; k++)
				if (s.get(k) != ((0b1011 >> k & 1) != 0))
					flips[k]++;
		}
		// Node 3 is expected never to change, while each other node flips in about 30 percent of
		// steps.
		assertEquals(0, flips[3]);
		for (int k = 0; k < 3; k++)
			assertEquals(0.3, flips[k] / (double) steps, 0.015);
	}

	@Test
	void bddValuesAgreeWithTruthTables() throws Exception {
		BDDPBN pbn = (BDDPBN) io.loadPBN(EXAMPLE, 1);
		// This compares BDD evaluation with truth-table evaluation for every function on all 16
		// states.
		for (int s = 0; s < 16; s++)
			for (int f = 0; f < pbn.getF().size(); f++)
				assertEquals(pbn.getNextNodeValue(f, state(4, s)), pbn.getNextNodeValueBDD(f, state(4, s)));
	}

	@Test
	void doubleValueReadsOnlyTheBitsOfItsRange() {
		StateBit s = new StateBit(128);
		for (int i : new int[] { 0, 2, 10, 69, 100 })
			s.set(i);
		// Bits 0 and 2 give 5. Over bits 0..69, bit 10 adds 1024 (total 1029) and bit 69 adds
		// 2^69, while bit 100 lies outside the range and is ignored.
		assertEquals(5, s.getDoubleValue(0, 2));
		assertEquals(1029 + Math.pow(2, 69), s.getDoubleValue(0, 69));
	}

	@Test
	void graphExportListsEachParentChildPair(@TempDir Path dir) throws Exception {
		String gra = dir.resolve("g.gra").toString();
		io.exportPBNtoGraph(io.loadPBN(EXAMPLE), gra);
		// The first line is the node count and the second the edge count. Then each line is one
		// "parent child" pair.
		assertEquals(List.of("4", "7", "1 0", "2 0", "0 1", "3 1", "1 2", "0 3", "2 3"), Files.readAllLines(Path.of(gra)));
	}
}

/*
 * Runs DetectAsynch.main end to end on example models and on small PBNs written on the spot, using
 * the MCMAS and BNS executables at the given paths. run copies the input into a temporary
 * directory, chooses -mc for ISPL input and -a otherwise, and captures standard output with
 * ExtraMainsTest.captureOut. It also reads the final ISPL model the program leaves in that
 * directory. lastCount and initialStates then take the last reported bottom-SCC count and the
 * InitStates states from those two texts, and each test checks them for one set of options.
 */
package attractor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import extra.ExtraMainsTest;

class DetectAsynchTest {
	static final String MCMAS = "stubs/mcmas/mcmas", BNS = "stubs/bns/bns";

	/**
	 * Runs the main on a copy of the example; returns what it printed and the final ISPL model.
	 */
	static String[] run(Path dir, String example, String... options) throws Exception {
		// The final model is found by scanning this directory, so each run needs a directory of
		// its own; the tests below create a fresh subdirectory for each run.
		Path input = dir.resolve(Path.of(example).getFileName());
		Files.copy(Path.of(example), input);
		String[] args = new String[options.length + 2];
		args[0] = example.endsWith(".ispl") ? "-mc" : "-a";
		args[1] = input.toString();
		System.arraycopy(options, 0, args, 2, options.length);
		String out = ExtraMainsTest.captureOut(() -> DetectAsynch.main(args));
		// The first file with the final-model suffix is returned; if there is none, fail throws
		// with the captured output as its message, and its generic return type lets it stand as
		// the return value.
		for (File f : dir.toFile().listFiles())
			if (f.getName().endsWith("_finial.ispl"))
				return new String[] { out, Files.readString(f.toPath()) };
		return fail(out);
	}

	static String lastCount(String out) {
		// lastIndexOf takes the final report when the count is printed more than once; if it is
		// never printed, lastIndexOf gives -1 and substring throws.
		return out.substring(out.lastIndexOf("number of bottom sccs = ")).split("\n")[0];
	}

	/**
	 * The states in the final model's InitStates, each as the text between its parentheses.
	 */
	static Set<String> initialStates(String ispl) {
		String init = ispl.substring(ispl.indexOf("InitStates"), ispl.indexOf("end InitStates"));
		Set<String> states = new TreeSet<>();
		// Splitting on runs of '(' makes each state start a piece; only pieces with "M.n_" are
		// kept, cut at their first ')'. For example, "((M.n_0=true and M.n_1=false) or" yields
		// "M.n_0=true and M.n_1=false". The TreeSet sorts the states and drops duplicates.
		for (String s : init.split("\\(+"))
			if (s.contains("M.n_"))
				states.add(s.substring(0, s.indexOf(')')).trim());
		return states;
	}

	@Test
	void anIsplModelGetsExactlyItsAttractorStates(@TempDir Path dir) throws Exception {
		String[] r = run(dir, "examples/attractors.ispl", "-m", MCMAS);
		Set<String> expected = new TreeSet<>();
		// Each string gives n_0 to n_3 from left to right, and %b writes each digit as the boolean
		// form InitStates uses.
		for (String s : new String[] { "0000", "0001", "1000", "1100", "1010", "1110" })
			expected.add(String.format("M.n_0=%b and M.n_1=%b and M.n_2=%b and M.n_3=%b", s.charAt(0) == '1',
					s.charAt(1) == '1', s.charAt(2) == '1', s.charAt(3) == '1'));
		assertEquals(expected, initialStates(r[1]));
		assertEquals("number of bottom sccs = 3", lastCount(r[0]));
	}

	@Test
	void everyExportOrderGivesTheSameAttractors(@TempDir Path dir) throws Exception {
		// names is indexed by the order option k; orders 0 and 3 both write a plain ".ispl"
		// export.
		String[] names = { ".ispl", "_withorder.ispl", "_heuristic1.ispl", ".ispl" };
		for (int k = 0; k < 4; k++) {
			Path sub = Files.createDirectory(dir.resolve("order" + k));
			String[] r = run(sub, "examples/attractors.pbn", "-order", "" + k, "-bns", BNS, "-m", MCMAS);
			assertTrue(Files.exists(sub.resolve("attractors.pbn" + names[k])));
			assertEquals("number of bottom sccs = 3", lastCount(r[0]), "order " + k);
			// the components' states and those of BNS
			assertTrue(initialStates(r[1]).contains("M.n_0=false and M.n_1=false and M.n_2=false and M.n_3=true"));
			assertTrue(initialStates(r[1]).contains("M.n_0=true and M.n_2=false and M.n_3=false"));
		}
	}

	@Test
	void leafModesAndTheLargestComponent(@TempDir Path dir) throws Exception {
		// Each mode runs in its own subdirectory so the final-model scan sees only that mode's
		// output.
		for (String mode : new String[] { "-leaves", "-foleaves", "-orleaves", "-largest" }) {
			Path sub = Files.createDirectory(dir.resolve(mode.substring(1)));
			String[] r = run(sub, "examples/attractors.pbn", mode, "-bns", BNS, "-m", MCMAS);
			assertEquals("number of bottom sccs = 3", lastCount(r[0]), mode);
			assertFalse(initialStates(r[1]).isEmpty(), mode);
		}
		// n0 and n1 copy each other, the leaf n2 copies n0: the leaf-free model keeps both states
		Path sub = Files.createDirectory(dir.resolve("copy"));
		PBN.BitSetPBNIO io = new PBN.BitSetPBNIO(new userInterface.AssaConsoleLog());
		Path model = sub.resolve("copy.pbn");
		Files.writeString(model, "nodes 3\nfunction 0 1 inputs 1 table 01\nfunction 1 1 inputs 0 table 01\n"
				+ "function 2 1 inputs 0 table 01\n");
		// Exporting to ISPL first makes run take the -mc path for these hand-written networks.
		io.exportPBNtoMCMAS(io.loadPBN(model.toString()), sub.resolve("copy.ispl").toString());
		String[] r = run(Files.createDirectory(dir.resolve("copy2")), sub.resolve("copy.ispl").toString(), "-leaves", "-m",
				MCMAS);
		// Once the leaf n_2 is dropped only n_0 and n_1 remain, and their two fixed points have
		// both nodes false or both true.
		assertEquals(Set.of("M.n_0=false and M.n_1=false", "M.n_0=true and M.n_1=true"), initialStates(r[1]));
		// -largest when Tarjan's first SCC is the leaf n_1 = not n_0, beside n_0 and n_2 copying each other
		Files.writeString(model, "nodes 3\nfunction 0 1 inputs 2 table 01\nfunction 1 1 inputs 0 table 10\n"
				+ "function 2 1 inputs 0 table 01\n");
		io.exportPBNtoMCMAS(io.loadPBN(model.toString()), sub.resolve("leaf.ispl").toString());
		r = run(Files.createDirectory(dir.resolve("leaf")), sub.resolve("leaf.ispl").toString(), "-largest", "-m", MCMAS);
		assertEquals(Set.of("M.n_0=false and M.n_2=false", "M.n_0=true and M.n_2=true"), initialStates(r[1]));
		// -foleaves -largest when every SCC is one node and the first is the leaf n_2 = n_1 = not n_0
		Files.writeString(model, "nodes 3\nfunction 0 1 inputs 0 table 01\nfunction 1 1 inputs 0 table 10\n"
				+ "function 2 1 inputs 1 table 01\n");
		io.exportPBNtoMCMAS(io.loadPBN(model.toString()), sub.resolve("single.ispl").toString());
		r = run(Files.createDirectory(dir.resolve("single")), sub.resolve("single.ispl").toString(), "-foleaves",
				"-largest", "-m", MCMAS);
		// With -foleaves -largest the printed attractors are checked in the output rather than in
		// the final model.
		assertEquals("number of bottom sccs = 2", lastCount(r[0]));
		assertTrue(r[0].contains("(M.n_0=false and M.n_1=true and M.n_2=true)"));
		assertTrue(r[0].contains("(M.n_0=true and M.n_1=false and M.n_2=false)"));
	}

	@Test
	void theBnsPathAlsoFindsAttractorsWithoutASynchronousCounterpart(@TempDir Path dir) throws Exception {
		// m keeps its value; x and y flip when m=1 and copy each other when m=0; u = x; w = not u; z = z or y
		Path model = Files.createDirectory(dir.resolve("in")).resolve("net.pbn");
		Files.writeString(model, "nodes 6\nfunction 0 1 inputs 0 table 01\nfunction 1 1 inputs 0 1 2 table 01001110\n"
				+ "function 2 1 inputs 0 1 2 table 01110010\nfunction 3 1 inputs 1 table 01\n"
				+ "function 4 1 inputs 3 table 10\nfunction 5 1 inputs 2 5 table 0111\n");
		String[] r = run(dir, model.toString(), "-bns", BNS, "-m", MCMAS);
		assertEquals("number of bottom sccs = 4", lastCount(r[0]));
	}

	@Test
	void theLargestComponentsAncestorsReachUpstreamAndACustomBnsCommandRuns(@TempDir Path dir) throws Exception {
		// n0 keeps its value, n1 = n0; n2 = n1 and n3 with n3 = n2 form the largest component
		Path model = Files.createDirectory(dir.resolve("in")).resolve("chain.pbn");
		Files.writeString(model, "nodes 4\nfunction 0 1 inputs 0 table 01\nfunction 1 1 inputs 0 table 01\n"
				+ "function 2 1 inputs 1 3 table 0001\nfunction 3 1 inputs 2 table 01\n");
		// Options between -cmd and -endcmd form the custom BNS command.
		String[] r = run(dir, model.toString(), "-bns", BNS, "-m", MCMAS, "-cmd", "4", "-v", "-endcmd");
		// The largest component is n2 and n3; its ancestors are n1 and, upstream of it, n0,
		// printed in that order.
		assertTrue(r[0].contains("its ancestors are 1 0 \n"), r[0]);
		assertEquals("number of bottom sccs = 3", lastCount(r[0]));
	}

	@Test
	void anIgnoredComponentKeepsTheConditionsOfTheOthers(@TempDir Path dir) throws Exception {
		// a 10-node negative ring (one attractor of 20 states) and an 11-node positive ring (two fixed points)
		StringBuilder text = new StringBuilder("nodes 21\n");
		// Node i copies node i - 1, except that node 0 reads node 9 through table 10 (negation)
		// and node 10 reads node 20. This closes a negative ring on nodes 0 to 9 and a positive
		// ring on nodes 10 to 20.
		for (int i = 0; i < 21; i++)
			text.append("function " + i + " 1 inputs " + (i == 0 ? 9 : i == 10 ? 20 : i - 1) + " table "
					+ (i == 0 ? "10" : "01") + "\n");
		Path model = Files.createDirectory(dir.resolve("in")).resolve("rings.pbn");
		Files.writeString(model, text);
		// -maxState 10 is below the 20 states of the negative ring's attractor, so that SCC is
		// skipped and the final model keeps only the positive ring's two fixed points.
		String[] r = run(dir, model.toString(), "-maxState", "10", "-m", MCMAS);
		assertTrue(r[0].contains("Too many attractor states (20) detected. Ignore this SCC!"));
		assertEquals(2, initialStates(r[1]).size());
		assertEquals("number of bottom sccs = 2", lastCount(r[0]));
	}

	@Test
	void aLargeModelIsSplitByComponent(@TempDir Path dir) throws Exception {
		String[] r = run(dir, "examples/attractors_scc.pbn", "-m", MCMAS);
		// The model is split into 12 generated files, one per component, and the count of bottom
		// SCCs over all of them is 11.
		assertTrue(r[0].contains("12 files are generated."));
		assertEquals("number of bottom sccs = 11", lastCount(r[0]));
	}

	@Test
	void aWrongOptionEndsTheProgram() throws Exception {
		// Runs in a child JVM with the same class path because the message says the program exits
		// on an invalid option. The error stream is merged so the message can be read from one
		// stream.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "attractor.DetectAsynch", "-m", MCMAS, "-x")
				.redirectErrorStream(true).start();
		assertEquals("-x is invalid parameters! Program will exit.", new String(p.getInputStream().readAllBytes()).trim());
	}
}

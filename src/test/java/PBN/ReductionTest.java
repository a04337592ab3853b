/*
 * Checks that OptimizePBN and ReducePBN produce smaller models and renumbered property files that
 * keep the steady-state probability. It also checks that the parallel and reduction engines step
 * with the model's exact transition probabilities, and that TarjanBlock finds components, control
 * nodes and leaves. Files derived from model/PBN_96_5_1.pbn are deleted after each test by name
 * pattern. distance compares sampled next states with an exact transition row and is the measure
 * used by every engine test.
 */
package PBN;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import SCC.Digraph;
import SCC.In;
import SCC.TarjanBlock;
import extra.ExtraMainsTest;
import miviMex.TwoStateBitSet;
import userInterface.AssaConsoleLog;

class ReductionTest {
	static final String MODEL = "model/PBN_96_5_1.pbn", PROPERTY = "model/PBN_property.txt";
	final BitSetPBNIO io = new BitSetPBNIO(new AssaConsoleLog());

	@AfterEach
	void removeOutputs() {
		// This deletes every file named after the model except the model itself, plus the
		// renumbered property copies, so each test starts without earlier outputs.
		for (File f : new File("model").listFiles())
			if (f.getName().startsWith("PBN_96_5_1.pbn") && !f.getName().equals("PBN_96_5_1.pbn")
					|| f.getName().startsWith("PBN_property.txt_"))
				f.delete();
	}

	static File output(String suffix) {
		// Returns the first match in listFiles order, which the file system decides. fail is
		// generic, so its result can be returned as a File.
		for (File f : new File("model").listFiles())
			if (f.getName().startsWith("PBN_96_5_1.pbn0") && f.getName().endsWith(suffix))
				return f;
		return fail("no output ending in " + suffix);
	}

	static double steadyState(BitSetPBN pbn, String property) throws Exception {
		TwoStateBitSet ts = new TwoStateBitSet(new AssaConsoleLog(), 0.01, 0.95, 1e-10, 1);
		ts.setExpressions(ParseProperty.getProperties(pbn, property));
		return ts.run(pbn)[0];
	}

	/**
	 * The named class's main runs by reflection with no arguments while stdout is captured.
	 * Checked exceptions are wrapped because the lambda cannot throw them.
	 */
	void assertSameSteadyState(String main, String suffix) throws Exception {
		String log = ExtraMainsTest.captureOut(() -> {
			try {
				Class.forName("PBN." + main).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(log.contains("8 leave(s) is/are removed!"), log);
		assertTrue(log.contains("The new property file is exported to"));
		String reduced = output(suffix).getPath();
		// The renumbered property file's name is built from the reduced model's file name.
		String property = "model/PBN_property.txt_" + output(suffix).getName() + ".txt";
		BitSetPBN small = io.loadPBN(reduced, 1);
		assertEquals(18, small.getN());
		// each kept node has its functions, inputs renamed through the node names
		BDDPBN big = (BDDPBN) io.loadPBN(MODEL, 1);
		List<String> names = ((BDDPBN) small).getModel().getNames(), bigNames = big.getModel().getNames();
		int[] cs = small.buildCumNf(), cb = big.buildCumNf();
		// Each node kept in the small model is matched to the big model by name. Its inputs are
		// compared as sorted name lists, because renumbering can change both the indices and their
		// order.
		for (int i = 0; i < small.getN(); i++) {
			int old = bigNames.indexOf(names.get(i));
			assertEquals(big.getNf()[old], small.getNf()[i]);
			for (int k = 0; k < small.getNf()[i]; k++) {
				List<String> in = new ArrayList<>(), bigIn = new ArrayList<>();
				for (int j : small.getVarFInt().get(cs[i] + k))
					in.add(names.get(j));
				for (int j : big.getVarFInt().get(cb[old] + k))
					bigIn.add(bigNames.get(j));
				in.sort(null);
				bigIn.sort(null);
				assertEquals(bigIn, in);
			}
		}
		// Both sides are estimates from the two-state estimator, so they are compared within 0.03
		// rather than exactly.
		assertEquals(steadyState(io.loadPBN(MODEL), PROPERTY), steadyState(small, property), 0.03);
	}

	@Test
	void optimizeKeepsTheSteadyStateOfTheRenumberedProperty() throws Exception {
		assertSameSteadyState("OptimizePBN", "_re.pbn");
	}

	@Test
	void reduceKeepsTheSteadyStateOfTheRenumberedProperty() throws Exception {
		assertSameSteadyState("ReducePBN", ".noleave.pbn");
	}

	interface Step {
		void next(StateBit s) throws Exception;
	}

	/**
	 * Total variation between the empirical next states of st and the exact row.
	 */
	static double distance(BitSetPBN pbn, StateBit st, Step step) throws Exception {
		double[] row = new BitSetPBNIO(pbn, new AssaConsoleLog()).getTransitionProbability(st);
		Map<Long, Integer> count = new HashMap<>();
		int draws = 100000;
		for (int i = 0; i < draws; i++) {
			StateBit s = (StateBit) st.clone();
			step.next(s);
			// Each state is keyed by its first 64-bit word (0 when no bit is set), so this works
			// only for networks of at most 64 nodes.
			count.merge(s.isEmpty() ? 0 : s.toLongArray()[0], 1, Integer::sum);
		}
		double d = 0;
		for (Map.Entry<Long, Integer> e : count.entrySet())
			d += Math.max(0, e.getValue() / (double) draws - row[(int) (long) e.getKey()]);
		return d;
	}

	@Test
	void paraAndReduceEnginesFollowTheTransitionProbabilities() throws Exception {
		// opt.run reads this graph file, so it must be written first.
		io.exportPBNtoGraph(io.loadPBN(MODEL), MODEL + ".gra");
		for (int store = 0; store < 2; store++) {
			OptimizePBN opt = new OptimizePBN(MODEL, new AssaConsoleLog());
			opt.setPropertyFile(PROPERTY);
			opt.setGroupFunctionStore(store);
			opt.run(MODEL + ".gra");
			BitSetPBN pbn = io.loadPBN(opt.getPBNFile(), 1);
			// The perturbation is set after loading, so the exact row and the engines both use
			// 0.02.
			pbn.setPerturbation(0.02);
			BitSetEnginePara para = new BitSetEnginePara(pbn);
			para.setNumLeaves(0);
			para.setPara(opt);
			StateBit st = new StateBit(pbn.getN());
			st.putLongFromTo(0b101100111000101101L, 0, pbn.getN() - 1);
			assertEquals(0, distance(pbn, st, para::pbnNextState), 0.02, "store " + store);
			if (store == 0) {
				// Each step fills every parallel state from the same start, and only one copy is
				// compared: sts[0] here and sts[3] below, which needs NUM_PARALLEL to be at least
				// 4.
				StateBit[] sts = new StateBit[functionLib.Parameters.NUM_PARALLEL];
				assertEquals(0, distance(pbn, st, s -> {
					for (int k = 0; k < sts.length; k++)
						sts[k] = (StateBit) s.clone();
					para.pbnNextState(sts);
					s.clear();
					s.or(sts[0]);
				}), 0.02, "parallel states");
				// the reduction engine's working step methods, on the same network
				BitSetEngineReduce reduce = new BitSetEngineReduce(pbn);
				reduce.setNumLeaves(0);
				assertEquals(0, distance(pbn, st, reduce::pbnNextStateBack), 0.02, "reduce");
				assertEquals(0, distance(pbn, st, s -> {
					for (int k = 0; k < sts.length; k++)
						sts[k] = (StateBit) s.clone();
					reduce.pbnNextState(sts);
					s.clear();
					s.or(sts[3]);
				}), 0.02, "reduce, parallel states");
			}
		}
	}

	@Test
	void paraEnginePerturbsEveryNodeOfANetworkOverOneWord(@TempDir Path dir) throws Exception {
		// 72 nodes that keep their values: only perturbations change a state
		StringBuilder model = new StringBuilder("nodes 72\nperturbation 0.05\n");
		for (int i = 0; i < 72; i++)
			model.append("function ").append(i).append(" 1 inputs ").append(i).append(" table 01\n");
		String file = dir.resolve("id.pbn").toString();
		Files.writeString(Path.of(file), model);
		// This property requires node 0 to be 1 and requires no node to be 0.
		Files.writeString(dir.resolve("p.txt"), "0\n-1\n");
		io.exportPBNtoGraph(io.loadPBN(file), file + ".gra");
		for (int store = 0; store < 2; store++) {
			OptimizePBN opt = new OptimizePBN(file, new AssaConsoleLog());
			opt.setPropertyFile(dir.resolve("p.txt").toString());
			opt.setGroupFunctionStore(store);
			opt.run(file + ".gra");
			BitSetEnginePara para = new BitSetEnginePara(io.loadPBN(opt.getPBNFile(), 1));
			// store 1: the step that draws afresh, with every step that no flip ends left as it is
			para.setNumLeaves(store == 0 ? 0 : 100000);
			para.setPara(opt);
			int[] flips = new int[128];
			for (int k = 0; k < 20000; k++) {
				StateBit s = new StateBit(72);
				if (store == 0)
					para.pbnNextState(s);
				else
					para.pbnNextState_newOld(s);
				s.stream().forEach(i -> flips[i]++);
			}
			for (int i = 0; i < 128; i++)
				assertEquals(i < 72 ? 1000 : 0, flips[i], 150, "store " + store + ", node " + i);
		}
	}

	@Test
	void oneDrawAGroupChoosesTheFunctionsOfEveryGroup(@TempDir Path dir) throws Exception {
		// a ring of 7 nodes with 3 functions each: more combinations than one group may hold
		StringBuilder model = new StringBuilder("nodes 7\nperturbation 0.01\n");
		for (int i = 0; i < 7; i++)
			for (String f : new String[] { " 0.6 inputs %d table 01\n", " 0.3 inputs %d table 10\n", " 0.1 inputs %d table 00\n" })
				model.append("function ").append(i).append(String.format(f, (i + 1) % 7));
		String file = dir.resolve("ring.pbn").toString();
		Files.writeString(Path.of(file), model);
		Files.writeString(dir.resolve("p.txt"), "0\n-1\n");
		io.exportPBNtoGraph(io.loadPBN(file), file + ".gra");
		OptimizePBN opt = new OptimizePBN(file, new AssaConsoleLog());
		opt.setPropertyFile(dir.resolve("p.txt").toString());
		opt.run(file + ".gra");
		assertEquals(2, opt.getNumGroups());
		BitSetPBN pbn = io.loadPBN(opt.getPBNFile(), 1);
		BitSetEnginePara para = new BitSetEnginePara(pbn);
		para.setNumLeaves(0);
		para.setPara(opt);
		StateBit st = new StateBit(7);
		st.putLongFromTo(0b1011001L, 0, 6);
		assertEquals(0, distance(pbn, st, para::pbnNextStatePara1), 0.02);
	}

	@Test
	void anEmptyPositiveLineStaysOneLineAndAFailedExportStopsTheReduction(@TempDir Path dir) throws Exception {
		String file = dir.resolve("m.pbn").toString(), property = dir.resolve("p.txt").toString();
		Files.copy(Path.of("model/example.pbn"), Path.of(file));
		// "-1" on the first line means no node must be 1, and node 0 must be 0. The written
		// property files must keep that "-1" and stay two lines long.
		Files.writeString(Path.of(property), "-1\n0\n");
		io.exportPBNtoGraph(io.loadPBN(file), file + ".gra");
		OptimizePBN opt = new OptimizePBN(file, new AssaConsoleLog());
		opt.setPropertyFile(property);
		opt.run(file + ".gra");
		ReducePBN reduce = new ReducePBN(file, new AssaConsoleLog());
		reduce.setPropertyFile(property);
		reduce.run(file + ".gra");
		for (String written : List.of(opt.getPropertyFile(), reduce.getPropertyFile())) {
			List<String> lines = Files.readAllLines(Path.of(written));
			assertEquals(2, lines.size(), written);
			assertEquals("-1", lines.get(0));
		}
		// a reduced model that cannot be written leaves no property naming it
		ReducePBN lost = new ReducePBN(io.loadPBN(file, 1), dir.resolve("missing/m.pbn").toString(), new AssaConsoleLog());
		lost.setPropertyFile(property);
		int files = dir.toFile().list().length;
		assertThrows(FileNotFoundException.class, () -> lost.run(file + ".gra"));
		assertEquals(files, dir.toFile().list().length);
	}

	@Test
	void tarjanBlockFindsBlocksControlNodesAndLeaves() throws Exception {
		String out = ExtraMainsTest.captureOut(() -> TarjanBlock.main(new String[0]));
		assertTrue(out.contains("Leaves of order 1: [20, 21, 22, 23, 24, 25]"), out);
		Path g = Files.createTempFile("hand", ".gra");
		// 0 <-> 1, 0 -> 2 -> 3, 1 -> 4, 4 -> 4
		Files.writeString(g, "5\n6\n1 0\n0 1\n0 2\n2 3\n4 4\n1 4\n");
		TarjanBlock block = new TarjanBlock(new Digraph(new In(g.toString())));
		Map<List<Integer>, List<Integer>> control = new HashMap<>();
		for (int i = 0; i < block.getSCCs().size(); i++) {
			List<Integer> scc = new ArrayList<>(block.getSCCs().get(i));
			scc.sort(null);
			control.put(scc, block.getControlnodes().get(i));
		}
		assertEquals(Map.of(List.of(0, 1), List.of(), List.of(2), List.of(0), List.of(3), List.of(2), List.of(4),
				List.of(1)), control);
		// After leaf removal, 3 is a first-order leaf and 2 becomes a leaf once 3 is gone, so the
		// ordered leaves list 3 before 2.
		block.removingLeaves();
		assertEquals(List.of(2, 3), block.getLeaves());
		assertEquals(List.of(3), block.getFirstOrderLeaves());
		assertEquals(List.of(List.of(3), List.of(2)), block.getOrderedLeaves());
	}
}

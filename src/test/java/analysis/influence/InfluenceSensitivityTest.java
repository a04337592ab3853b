/*
 * Checks long-term influence and sensitivity estimates against exact steady-state probabilities
 * taken from SteadyStateTest's power iteration. estimator builds the two-state multi-property
 * estimator that most cases use. exact turns lists of positive and negative nodes into a Property
 * and sums the exact distribution over the states that match. exactSensitivity sums, over every
 * assignment of a node list, the absolute difference of those exact probabilities between two
 * networks. Each estimate must fall within a multiple of PRECISION of its exact value.
 */
package analysis.influence;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.Property;
import miviMex.MiviMex;
import miviMex.SteadyStateTest;
import miviMex.TwoStateBitSet;
import miviMex.TwoStateMultiProperty;
import userInterface.AssaConsoleLog;

class InfluenceSensitivityTest {
	static final double PRECISION = 0.005;

	static MiviMex estimator() {
		TwoStateMultiProperty sm = new TwoStateMultiProperty(new AssaConsoleLog());
		sm.setParameters(new double[] { PRECISION, 0.95 });
		return sm;
	}

	static double exact(BitSetPBN pbn, List<Integer> positive, List<Integer> negative) throws Exception {
		Property p = new Property();
		p.setExpressions(positive, negative);
		return SteadyStateTest.probability(SteadyStateTest.exactDistribution(pbn), p);
	}

	@Test
	void influenceOfAParentOnAnAndIsTheOtherParentsProbability(@TempDir Path dir) throws Exception {
		// x0 and x1 keep themselves at 1 and 0; x2 = x0 and x1: flipping x0 matters where x1 = 1
		Path model = dir.resolve("and.pbn");
		Files.writeString(model, "nodes 3\nperturbation 0.1\nfunction 0 1 inputs table 1\n"
				+ "function 1 1 inputs table 0\nfunction 2 1 inputs 0 1 table 0001\n");
		BitSetPBN pbn = new BitSetPBNIO(new AssaConsoleLog()).loadPBN(model.toString());
		// Since x2 = x0 and x1, flipping x0 changes x2 only while x1 = 1, so the exact P(x1 = 1)
		// is what the influence of x0 on x2 must match.
		double expected = exact(pbn, List.of(1), List.of());
		// P(x1 = 1) = q: x1 becomes 1 by its own flip (0.1) and stays 1 only through a step where
		// another node flips and x1 does not (0.9 * (1 - 0.81)): q = 0.1 (1 - q) + 0.171 q
		assertEquals(0.1 / (1.1 - 0.9 * (1 - 0.81)), expected, 1e-9);
		assertEquals(expected, new LongtermInfluence(pbn, estimator(), new AssaConsoleLog()).computeInfluenceNode(0, 2),
				2 * PRECISION);
		// a single-property estimator gives the same through one run per context
		TwoStateBitSet single = new TwoStateBitSet(new AssaConsoleLog(), PRECISION, 0.95, 1e-10, 1);
		// x0 is held at 1 the same way x1 is held at 0, so by symmetry P(x0 = 1) = 1 - P(x1 = 1),
		// and that is the influence of x1 on x2.
		assertEquals(1 - expected, new LongtermInfluence(pbn, single, new AssaConsoleLog()).computeInfluenceNode(1, 2),
				2 * PRECISION);
	}

	static double exactSensitivity(BitSetPBN a, BitSetPBN b, List<Integer> nodes) throws Exception {
		double sum = 0;
		// Bit j of v sends nodes[j] to the positive or the negative list, so the 2^n values of v
		// cover every assignment; with nodes {0, 2}, v = 2 puts node 0 in neg and node 2 in pos.
		for (int v = 0; v < 1 << nodes.size(); v++) {
			List<Integer> pos = new ArrayList<>(), neg = new ArrayList<>();
			for (int j = 0; j < nodes.size(); j++)
				((v >> j & 1) != 0 ? pos : neg).add(nodes.get(j));
			sum += Math.abs(exact(a, pos, neg) - exact(b, pos, neg));
		}
		return sum;
	}

	@Test
	void sensitivityToATruthTableEntryAndToCij() throws Exception {
		BitSetPBN pbn = new BitSetPBNIO(new AssaConsoleLog()).loadPBN("model/example.pbn");
		pbn.setPerturbation(0.1);
		List<Integer> nodes = List.of(0, 2);
		BitSetPBN table = (BitSetPBN) pbn.copy();
		table.getF().get(0)[1] = false; // a = c only
		BitSetPBN cij = (BitSetPBN) pbn.copy();
		// Rewrites both selection probabilities in node 1's cij entry, giving a second variant
		// that differs from pbn only in those probabilities.
		cij.getCij().get(1)[0] = 0.1;
		cij.getCij().get(1)[1] = 0.9;
		for (BitSetPBN changed : List.of(table, cij)) {
			double expected = exactSensitivity(pbn, changed, nodes);
			// A variant that barely moves the steady state would pass the comparison without
			// testing anything, so each one must differ by more than 0.05.
			assertTrue(expected > 0.05);
			// The sensitivity adds the errors of several estimated differences, so its tolerance
			// is wider than the 2 * PRECISION used for a single probability.
			assertEquals(expected, new LongtermSensitivity(pbn, changed, estimator(), new AssaConsoleLog())
					.computeSensitivity(nodes), 6 * PRECISION);
		}
		// An unchanged copy must give zero sensitivity, up to the same estimation error.
		assertEquals(0, new LongtermSensitivity(pbn, (BitSetPBN) pbn.copy(), estimator(), new AssaConsoleLog())
				.computeSensitivity(nodes), 6 * PRECISION);
	}
}

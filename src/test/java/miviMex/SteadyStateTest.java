/*
 * Compares the miviMex steady-state estimators with an exact distribution. load reads the example
 * model once, sets its perturbation to 0.1 and stores the power-iteration result in pi. exact()
 * sums pi over the states that satisfy the first property in the property file. exactDistribution
 * and probability are public so that InfluenceSensitivityTest can reuse them, and most estimates
 * must fall within 2 * PRECISION of the exact value.
 */
package miviMex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import PBN.BitSetPBN;
import PBN.BitSetPBNIO;
import PBN.ParseProperty;
import PBN.Property;
import PBN.StateBit;
import userInterface.AssaConsoleLog;
import userInterface.AssaLog;

public class SteadyStateTest {
	static final String MODEL = "model/example.pbn", PROPERTY = "model/example_property.txt";
	static final double PRECISION = 0.01;
	static final AssaLog LOG = new AssaConsoleLog();
	static BitSetPBN pbn;
	static double[] pi;

	/**
	 * The steady-state distribution by power iteration on the transition matrix.
	 */
	public static double[] exactDistribution(BitSetPBN pbn) throws Exception {
		// The state space has 2^n states and every iteration step costs size^2, so this suits only
		// small networks.
		int size = 1 << pbn.getN();
		BitSetPBNIO io = new BitSetPBNIO(pbn, LOG);
		double[][] rows = new double[size][];
		for (int s = 0; s < size; s++) {
			StateBit st = new StateBit(pbn.getN());
			// Bit i of s becomes node i, the same encoding probability uses when it tests s >> i &
			// 1.
			st.putLongFromTo(s, 0, pbn.getN() - 1);
			rows[s] = io.getTransitionProbability(st);
			double sum = 0;
			for (double v : rows[s])
				sum += v;
			// Each transition row must sum to 1, or power iteration would not preserve total
			// probability.
			assertEquals(1, sum, 1e-12);
		}
		double[] x = new double[size];
		// Power iteration starts with all mass on state 0 and runs a fixed 100000 steps, with no
		// convergence test.
		x[0] = 1;
		for (int it = 0; it < 100000; it++) {
			double[] y = new double[size];
			for (int s = 0; s < size; s++)
				for (int t = 0; t < size; t++)
					y[t] += x[s] * rows[s][t];
			x = y;
		}
		return x;
	}

	public static double probability(double[] pi, Property p) {
		double sum = 0;
		for (int s = 0; s < pi.length; s++) {
			boolean holds = true;
			for (int i : p.getPositiveIndex())
				holds &= (s >> i & 1) != 0;
			for (int i : p.getNegativeIndex())
				holds &= (s >> i & 1) == 0;
			if (holds)
				sum += pi[s];
		}
		return sum;
	}

	@BeforeAll
	static void load() throws Exception {
		pbn = new BitSetPBNIO(LOG).loadPBN(MODEL);
		// a rate that mixes fast enough for the two-state approximation at kstep 1
		pbn.setPerturbation(0.1);
		pi = exactDistribution(pbn);
	}

	static List<Property> properties() throws Exception {
		return ParseProperty.getProperties(pbn, PROPERTY);
	}

	double exact() throws Exception {
		return probability(pi, properties().get(0));
	}

	@Test
	void twoStateBitSet() throws Exception {
		TwoStateBitSet ts = new TwoStateBitSet(LOG, PRECISION, 0.95, 1e-10, 1);
		ts.initIndices();
		// Comparing with exact() requires these indices, 0 and 1 positive and 3 negative, to
		// describe the first property in the property file.
		ts.addPositiveIndex(0);
		ts.addPositiveIndex(1);
		ts.addNegativeIndex(3);
		assertEquals(exact(), ts.run(pbn, new StateBit(0))[0], 2 * PRECISION);
	}

	@Test
	void twoStateBitSetKstep() throws Exception {
		TwoStateBitSetKstep ts = new TwoStateBitSetKstep(LOG, PRECISION, 0.95, 1e-10);
		assertEquals(exact(), ts.run(pbn, null, PROPERTY)[0], 2 * PRECISION);
		// short runs: the mean of 50 estimates has no bias from samples that were never drawn
		double sum = 0;
		for (int k = 0; k < 50; k++)
			sum += new TwoStateBitSetKstep(LOG, 0.05, 0.95, 1e-10).run(pbn, null, PROPERTY)[0];
		assertEquals(exact(), sum / 50, 0.012);
	}

	@Test
	void twoStateMultiPropertySerialAndParallel() throws Exception {
		Property second = new Property();
		second.setExpressions(List.of(2), List.of());
		List<Property> ps = List.of(properties().get(0), second);
		TwoStateMultiProperty serial = new TwoStateMultiProperty(LOG);
		TwostateMultiPropertyParallel parallel = new TwostateMultiPropertyParallel(null, LOG);
		parallel.setM(3);
		for (TwoStateMultiProperty ts : List.of(serial, parallel)) {
			ts.setParameters(new double[] { PRECISION, 0.95 });
			ts.setExpressions(ps);
			// The first row holds one estimate per property, in the order given to setExpressions.
			double[] r = ts.run(pbn, true)[0];
			assertEquals(2, r.length);
			assertEquals(exact(), r[0], 2 * PRECISION);
			assertEquals(probability(pi, second), r[1], 2 * PRECISION);
		}
	}

	@Test
	void gelmanSerialAndParallel() throws Exception {
		GelmanFullState g = new GelmanFullState(pbn, LOG);
		g.setParameters(PRECISION, 0.95);
		g.setExpressions(properties());
		assertEquals(exact(), g.run(pbn)[0], 2 * PRECISION);
		GelmanFullStateParallel gp = new GelmanFullStateParallel(pbn, LOG);
		gp.setParameters(new double[] { PRECISION, 0.95 });
		gp.setExpressions(properties());
		assertEquals(exact(), gp.run(pbn)[0], 2 * PRECISION);
	}

	@Test
	void gelmanEndsWhenThePropertyNeverHolds(@TempDir Path dir) throws Exception {
		// node 0 stays 0 and is never perturbed, so "node 0 is 1" never holds
		Path model = dir.resolve("never.pbn");
		Files.writeString(model, "nodes 2\nperturbation 0.1\nnonperturbed 0\nfunction 0 1 inputs 0 table 00\n"
				+ "function 1 1 inputs 1 table 01\n");
		BitSetPBN never = new BitSetPBNIO(LOG).loadPBN(model.toString());
		Property p = new Property();
		p.setExpressions(List.of(0), List.of());
		// Since the property never holds, both estimators must return exactly 0, and the timeout
		// makes the test fail if either run does not end.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			GelmanFullState g = new GelmanFullState(never, LOG);
			g.setParameters(PRECISION, 0.95);
			g.setExpressions(List.of(p));
			assertEquals(0, g.run(never)[0]);
			GelmanFullStateParallel gp = new GelmanFullStateParallel(never, LOG);
			gp.setParameters(new double[] { PRECISION, 0.95 });
			gp.setExpressions(List.of(p));
			assertEquals(0, gp.run(never)[0]);
		});
	}

	@Test
	void gelmanParallelGivesTheProbabilityOfEveryState() throws Exception {
		GelmanFullStateParallel gp = new GelmanFullStateParallel(pbn, LOG);
		gp.setParameters(new double[] { 0.05, 0.95 });
		gp.setExpressions(properties());
		// d[s][0] is the estimated probability of state s, checked against pi with the looser 0.05
		// precision set above.
		double[][] d = gp.computeDistribution();
		for (int s = 0; s < pi.length; s++)
			assertEquals(pi[s], d[s][0], 0.05, "state " + s);
		assertDoesNotThrow(gp::runPlot);
	}

	@Test
	void skart() throws Exception {
		SkartPBN sk = new SkartPBN(pbn, LOG);
		sk.setAlpha(0.05);
		sk.setPrecision(PRECISION);
		sk.initIndices();
		sk.addPositiveIndex(0);
		sk.addPositiveIndex(1);
		sk.addNegativeIndex(3);
		double[] r = sk.run();
		// r[2] is the estimate, and r[0] and r[1] bound an interval whose width must not exceed 2
		// * PRECISION.
		assertEquals(exact(), r[2], 2 * PRECISION);
		assertTrue(r[1] - r[0] <= 2 * PRECISION);
	}

	@Test
	void perfectSimulation(@TempDir Path dir) throws Exception {
		// getInstance returns a shared walker, so setIO must point it at a network before each
		// use, as is done again below.
		PerfectSimulationWalkerBitSet w = PerfectSimulationWalkerBitSet.getInstance();
		w.setIO(pbn, dir.resolve("walker.txt").toString());
		w.setAssaLog(LOG);
		w.setSampleSize(0.95, PRECISION);
		assertEquals(exact(), w.runWalker(PROPERTY, true)[0], 2 * PRECISION);
		// doSteadyState(20000) returns a sampled probability for every state, compared with pi
		// within 0.02.
		double[] d = w.doSteadyState(20000);
		for (int s = 0; s < pi.length; s++)
			assertEquals(pi[s], d[s], 0.02);
		// the walker moved to another network follows that network
		BitSetPBN other = new BitSetPBNIO(LOG).loadPBN(MODEL);
		// A perturbation of 0.6 gives a different stationary distribution, so matching otherPi
		// shows the walker follows the new network.
		other.setPerturbation(0.6);
		w.setIO(other, dir.resolve("other.txt").toString());
		w.runWalker(PROPERTY, true);
		double[] otherPi = exactDistribution(other);
		d = w.doSteadyState(20000);
		for (int s = 0; s < pi.length; s++)
			assertEquals(otherPi[s], d[s], 0.02);
	}
}

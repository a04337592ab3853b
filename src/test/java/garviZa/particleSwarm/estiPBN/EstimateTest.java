/*
 * Runs the particle-swarm estimator Estimate on the shipped model, parameter and property files
 * and reads its log. Recorder collects everything logged through AssaLog, and row parses the
 * tab-separated numbers that follow the last occurrence of a label such as "fitted:". The tests
 * compare fitted values with measured ones, cover each method value and check how odd input files
 * are handled.
 */
package garviZa.particleSwarm.estiPBN;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import extra.ExtraMainsTest;
import userInterface.AssaLog;

class EstimateTest {
	static class Recorder implements AssaLog {
		final StringBuilder text = new StringBuilder();

		public void print(String s) {
			text.append(s);
		}

		public void println(String s) {
			text.append(s).append('\n');
		}
	}

	static double[] row(String log, String label) {
		// lastIndexOf reads the final report, which comes after every iteration's output; only the
		// first line after the label is parsed.
		String line = log.substring(log.lastIndexOf(label) + label.length()).split("\n")[0].trim();
		String[] t = line.split("\t");
		double[] v = new double[t.length];
		for (int i = 0; i < t.length; i++)
			v[i] = Double.parseDouble(t[i].trim());
		return v;
	}

	@Test
	void mainFitsTheShippedModelToItsMeasurements() {
		String out = ExtraMainsTest.captureOut(() -> Estimate.main(new String[0]));
		assertTrue(out.contains("Starting iteration 9..."), out);
		assertTrue(out.contains("Finish estimation. Total number of iterations: 10."));
		double[] measured = row(out, "measured:"), fitted = row(out, "fitted:");
		assertEquals(4, fitted.length);
		for (int i = 0; i < 4; i++)
			assertEquals(measured[i], fitted[i], 0.03);
	}

	@Test
	void everyMethodAndTheParallelSwarmComplete() throws Exception {
		for (int method = 0; method < 4; method++) {
			Recorder log = new Recorder();
			// The loop tries method values 0 to 3, and the flag after the 2 is true only for even
			// methods, so each flag value is paired with two methods.
			new Estimate(log).run(new String[] { "PBN_50.txt" }, "parameters.txt", "properties.txt", 0.02, 0.95,
					method, 2, method % 2 == 0, 0, 4, 2, 1, false);
			assertTrue(log.text.toString().contains("Total number of iterations: 2."), log.text.toString());
			double[] fitted = row(log.text.toString(), "fitted:");
			assertEquals(4, fitted.length);
			for (double f : fitted)
				assertTrue(f > 0.1 && f < 0.6, log.text.toString());
		}
	}

	@Test
	void aPropertyFileEndingInABlankLineLoads(@TempDir Path dir) throws Exception {
		Path properties = dir.resolve("properties.txt");
		// Appending a newline to the shipped file leaves it ending in a blank line.
		Files.writeString(properties, Files.readString(Path.of("properties.txt")) + "\n");
		Recorder log = new Recorder();
		new Estimate(log).run(new String[] { "PBN_50.txt" }, "parameters.txt", properties.toString(), 0.02, 0.95, 0, 2,
				false, 0, 4, 1, 1, false);
		assertEquals(4, row(log.text.toString(), "fitted:").length, log.text.toString());
	}

	@Test
	void aNonNumericParameterLineStopsTheRun(@TempDir Path dir) throws Exception {
		Path parameters = dir.resolve("parameters.txt");
		// The second line is not a number, so parsing throws NumberFormatException before any
		// iteration starts, as the log check below confirms.
		Files.writeString(parameters, "0\nnode two\n");
		Recorder log = new Recorder();
		assertThrows(NumberFormatException.class, () -> new Estimate(log).run(new String[] { "PBN_50.txt" },
				parameters.toString(), "properties.txt", 0.02, 0.95, 0, 2, false, 0, 4, 2, 1, false));
		assertFalse(log.text.toString().contains("Starting iteration"));
	}
}

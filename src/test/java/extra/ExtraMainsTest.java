/*
 * Runs several standalone mains and checks what they print or write to files. captureOut swaps
 * System.out for an in-memory stream, runs the action and restores the old stream in finally, even
 * if the action throws. DetectAsynchTest and EstimateTest call it as well.
 */
package extra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExtraMainsTest {

	public static String captureOut(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Output written through other references to the old stream bypasses this capture, and the
		// bytes are decoded with the default charset by toString.
		System.setOut(new PrintStream(b));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	@Test
	void testParallelPrintsThreeParallelTimingsAndOneSequential() {
		String out = captureOut(() -> TestParallel.main(new String[] { "-core", "2", "-length", "1000" }));
		// A phrase that occurs n times splits the text into n + 1 pieces, as long as each
		// occurrence is followed by its timing; String.split drops trailing empty pieces.
		assertEquals(3, out.split("Running 2 cores, time: ").length - 1);
		assertTrue(out.contains("Running sequential, time: "));
	}

	@Test
	void verifyHeuristicPrintsCrsN0AndHeuristic() {
		String[] lines = captureOut(() -> VerifyHeuristicTwostate.main(new String[0])).trim().split("\\R");
		double crs = Double.parseDouble(lines[0]);
		// The first printed line is crs, the second must equal 1 / (1 - 8 crs), and the third is
		// the cubic described below.
		assertEquals(2.6032e-7, crs, 1e-10);
		assertEquals(1.0 / (1 - 8 * crs), Double.parseDouble(lines[1]), 1e-12);
		// 2crs 1000^3 + 6crs 1000^2 + (6crs - 1) 1000 + 2crs + 1 with crs = 1e-6 / 1.959964^2
		assertEquals(-476.801, Double.parseDouble(lines[2]), 1e-3);
	}

	@Test
	void bnsToMcmasWritesBothInitialStateFiles(@TempDir Path dir) throws Exception {
		Path ispl = dir.resolve("m.ispl");
		Files.copy(Paths.get("examples/attractors.ispl"), ispl);
		String bns = "examples/attractors.cnet.out";
		// The -a mode writes "_newinitial.ispl" and the -k mode writes "_newinitial2.ispl" next to
		// the model, each appending to the model's path as read back below.
		BNSToMCMAS.main(new String[] { "-a", bns, ispl.toString() });
		BNSToMCMAS.main(new String[] { "-k", bns, ispl.toString() });
		String exclude = Files.readString(Paths.get(ispl + "_newinitial.ispl"));
		String keep = Files.readString(Paths.get(ispl + "_newinitial2.ispl"));
		// the fixed point 0000 is excluded by one clause, and kept as one conjunction
		assertTrue(exclude.contains("(M.n_0=true or M.n_1=true or M.n_2=true or M.n_3=true ) and"));
		assertTrue(keep.contains("(M.n_0=false and M.n_1=false and M.n_2=false and M.n_3=false ) or"));
		// the cycle's steps leave the flipped node free
		assertTrue(keep.contains("(M.n_0=true and M.n_2=false and M.n_3=false )"));
		assertTrue(keep.contains("Formulae") && keep.contains("end InitStates"));
	}

	@Test
	void negationIsPushedIntoEveryOperand() throws Exception {
		FileCoding coding = new FileCoding();
		assertEquals("~a", coding.processNotParentheses("~(a)"));
		assertEquals("~a|~b", coding.processNotParentheses("~(a&b)"));
		// A nested group is negated too: ~(c|d) becomes ~c&~d, and the result carries no
		// parentheses.
		assertEquals("~a|~b|~c&~d", coding.processNotParentheses("~(a&b&(c|d))"));
		assertEquals("x|~y", coding.processNotParentheses("x|~(y)"));
	}

	@Test
	void fileCodingTabulatesTheAttractorLogs() throws Exception {
		// Reads the attractor logs and writes its table to fixed paths under result/, so the test
		// depends on the working directory.
		FileCoding.main(new String[0]);
		String out = Files.readString(Paths.get("result/asynchronous/apoptosis/out.txt"));
		assertTrue(out.startsWith("fileName\tindex\t# states in attractor\tM.n_0\tM.n_1\tM.n_2\tM.n_3\t\n"), out);
		assertTrue(out.contains("run_1.log\t1\t1\tfalse\tfalse\tfalse\tfalse\t"));
		// An attractor with several states prints its extra states on continuation lines whose
		// first three columns are blank.
		assertTrue(out.contains("run_2.log\t2\t4\ttrue\tfalse\tfalse\tfalse\t\n \t \t \ttrue\ttrue\tfalse\tfalse\t"));
	}
}

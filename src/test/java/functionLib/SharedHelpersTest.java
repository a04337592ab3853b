/*
 * Checks AliasMethod sampling and QuickSort on fixed inputs. Draws are compared with their
 * probabilities within 0.005 over random and grid inputs, and sorted arrays must match exactly.
 */
package functionLib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

import simulator.AliasMethod;

class SharedHelpersTest {

	@Test
	void aliasMethodDrawsInProportionAndTwoUniformsDecideTheDraw() {
		double[] p = { 0.5, 0, 0.2, 0.3 };
		int[] y = { 10, 11, 12, 13 };
		// y maps index k to the value next returns, so draws come back as 10 to 13; the
		// zero-probability entry must never be drawn.
		AliasMethod am = new AliasMethod(p, new Random(1), y);
		int[] count = new int[4];
		int draws = 200000;
		for (int i = 0; i < draws; i++)
			count[am.next() - 10]++;
		for (int k = 0; k < 4; k++)
			assertEquals(p[k], count[k] / (double) draws, 0.005);
		Random r = new Random(2);
		for (int i = 0; i < 100; i++) {
			double u1 = r.nextDouble(), u2 = r.nextDouble();
			// The two-argument next depends only on its uniforms, so the same pair gives the same
			// draw.
			assertEquals(am.next(u1, u2), am.next(u1, u2));
		}
		// over a grid of (u1, u2) the deterministic draw has the same proportions
		int[] grid = new int[4];
		for (int i = 0; i < 400; i++)
			for (int j = 0; j < 400; j++)
				grid[am.next((i + 0.5) / 400, (j + 0.5) / 400) - 10]++;
		for (int k = 0; k < 4; k++)
			assertEquals(p[k], grid[k] / 160000.0, 0.005);
	}

	@Test
	void quickSortOrdersTheRangeDescendingInPlace() {
		int[] a = { 9, 1, 3, 1, 4, 2, 2, 5, 0 };
		// Only indices 1 to 7 inclusive are sorted, in descending order; the 9 at index 0 and the
		// 0 at index 8 stay in place.
		QuickSort.quickSort(a, 1, 7);
		assertArrayEquals(new int[] { 9, 5, 4, 3, 2, 2, 1, 1, 0 }, a);
		int[] b = { 1, 2, 1, 3 };
		QuickSort.quickSort(b, 0, 3);
		assertArrayEquals(new int[] { 3, 2, 1, 1 }, b);
	}
}

package functionLib;

/**
 * In-place quick sort in descending order.
 */
public class QuickSort {
	/**
	 * Sorts a[lo..hi] (both bounds inclusive) from the largest to the smallest value.
	 */
	public static void quickSort(int[] a, int lo, int hi) {
		if (lo >= hi)
			return;
		// The unsigned shift keeps the midpoint right even when lo + hi overflows.
		int pivot = a[(lo + hi) >>> 1];
		int i = lo, j = hi;
		while (i <= j) {
			while (a[i] > pivot)
				i++;
			while (a[j] < pivot)
				j--;
			if (i <= j) {
				int t = a[i];
				a[i] = a[j];
				a[j] = t;
				i++;
				j--;
			}
		}
		// After partitioning, a[lo..j] >= pivot >= a[i..hi].
		quickSort(a, lo, j);
		quickSort(a, i, hi);
	}
}

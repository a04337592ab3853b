package userInterface;

/**
 * Where the results of the analyses are written.
 */
public interface AssaLog {
	void print(String s);

	void println(String s);

	/**
	 * Ends the current line, so implementations only need the two methods above.
	 */
	default void println() {
		println("");
	}
}

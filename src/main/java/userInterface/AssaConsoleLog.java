package userInterface;

/**
 * Writes the results of the analyses to the console.
 */
public class AssaConsoleLog implements AssaLog {
	@Override
	public void print(String s) {
		// No newline is added, so several calls can build up one line.
		System.out.print(s);
	}

	@Override
	public void println(String s) {
		System.out.println(s);
	}
}

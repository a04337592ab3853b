/*
 * Stand-in for the input reader of a textbook graph library that no registry serves: written
 * from this project's calls, with only the members the project uses.
 */
package SCC;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.BufferedReader;
import java.util.Scanner;

/**
 * Reads whitespace-separated tokens from a file.
 */
public final class In {
	private final Scanner scanner;

	/**
	 * Opens only a file path; the library's In also tries classpath resources and URLs.
	 */
	public In(String fileName) {
		try {
			scanner = new Scanner(new BufferedReader(new FileReader(fileName)));
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException("Could not open " + fileName, e);
		}
	}

	public int readInt() {
		return scanner.nextInt();
	}
}

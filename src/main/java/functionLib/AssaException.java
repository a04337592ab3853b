package functionLib;

/**
 * Checked exception for errors in models, properties and analyses.
 */
public class AssaException extends Exception {
	/**
	 * This is required by Serializable, which Exception implements.
	 */
	private static final long serialVersionUID = 1L;

	public AssaException(String message) {
		super(message);
	}
}

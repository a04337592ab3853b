package functionLib;

/**
 * Settings shared by the dialogs of the GUI.
 */
public class ParametersGUI {
	// directory the file choosers open in
	public static String lastDirectory = System.getProperty("user.dir");
}

package view.GUI.controller;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import view.GUI.MainGUI;
import view.GUI.etc.AssaGUI;

/**
 * Runs the main window headless (Monocle) for the GUI tests.
 */
public abstract class FxTest {
	protected Stage mainStage;
	protected MainGUIController main;

	@BeforeAll
	static void startPlatform() throws Exception {
		CompletableFuture<Void> started = new CompletableFuture<>();
		try {
			// startup throws IllegalStateException once the toolkit is running, for example when
			// an earlier test class started it.
			Platform.startup(() -> started.complete(null));
		} catch (IllegalStateException alreadyStarted) {
			started.complete(null);
		}
		started.get(30, TimeUnit.SECONDS);
		// Without this, hiding every window in closeWindows would end the FX platform for later
		// test classes.
		Platform.setImplicitExit(false);
	}

	@BeforeEach
	void openMainWindow() throws Exception {
		// AssaGUI is a shared singleton, so each test starts with no model and no name.
		AssaGUI.getInstance().setBitSetPBN(null);
		AssaGUI.getInstance().setModelFullName(null);
		fx(() -> {
			FXMLLoader loader = new FXMLLoader(MainGUI.class.getResource("/view/GUI/MainGUI.fxml"));
			Parent root = loader.load();
			main = loader.getController();
			mainStage = new Stage();
			mainStage.setScene(new Scene(root));
			mainStage.show();
			return null;
		});
	}

	/**
	 * Runs on the FX thread and waits for the result.
	 */
	public static <T> T fx(Callable<T> c) throws Exception {
		// Must not be called on the FX thread: the queued call would wait behind the caller, and
		// get times out after 60 s. An exception from c reaches the caller wrapped in
		// ExecutionException.
		CompletableFuture<T> f = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Starts on the FX thread without waiting (for what opens a modal window).
	 */
	public static void later(Callable<?> c) {
		// An exception here is thrown on the FX thread and never reaches the caller.
		Platform.runLater(() -> {
			try {
				c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Waits for a shown window whose title is the given one.
	 */
	public static Stage window(String title) throws Exception {
		// 600 tries 100 ms apart, about 60 s.
		for (int i = 0; i < 600; i++) {
			Stage s = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
					&& title.equals(((Stage) w).getTitle())).map(w -> (Stage) w).findFirst().orElse(null));
			if (s != null)
				return s;
			Thread.sleep(100);
		}
		throw new AssertionError("no window " + title);
	}

	/**
	 * The header of the alert shown now, which is then closed.
	 */
	public static String alertHeader() throws Exception {
		for (int i = 0; i < 600; i++) {
			String header = fx(() -> {
				// Any shown window whose root is a DialogPane counts as the alert. It is closed so
				// that the code waiting on it can go on.
				for (Window w : Window.getWindows())
					if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane d) {
						((Stage) w).close();
						return d.getHeaderText();
					}
				return null;
			});
			if (header != null)
				return header;
			Thread.sleep(100);
		}
		throw new AssertionError("no alert");
	}

	@SuppressWarnings("unchecked")
	public static <T extends Node> T node(Stage stage, String id) throws Exception {
		return fx(() -> (T) stage.getScene().lookup("#" + id));
	}

	public static void type(Stage stage, String id, String text) throws Exception {
		fx(() -> {
			((TextInputControl) stage.getScene().lookup("#" + id)).setText(text);
			return null;
		});
	}

	/**
	 * Fires the button with this text.
	 */
	public static void press(Stage stage, String text) {
		// later, since firing may open a modal window. A missing button throws only on the FX
		// thread.
		later(() -> {
			((javafx.scene.control.Button) stage.getScene().getRoot().lookupAll(".button").stream()
					.filter(n -> text.equals(((Labeled) n).getText())).findFirst().orElseThrow()).fire();
			return null;
		});
	}

	/**
	 * Waits until the condition holds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 1200 tries 100 ms apart, about 2 min. The condition runs on the calling thread, so it
		// wraps its own reads of nodes in fx.
		for (int i = 0; i < 1200; i++) {
			if (condition.call())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Lets what the FX thread has queued, and what that queues, run.
	 */
	public static void flush() throws Exception {
		// Each round waits for everything queued before it, so three rounds cover work queued up
		// to two levels deep.
		for (int i = 0; i < 3; i++)
			fx(() -> null);
	}

	/**
	 * Double-clicks a cell of the row, once the table shows it.
	 */
	public static void doubleClick(javafx.scene.control.TableView<?> table, int row) throws Exception {
		// Looked up again on each call, because the table may recreate its cells. Empty cells of
		// unused rows are skipped.
		Callable<Node> cell = () -> table.lookupAll(".table-cell").stream()
				.filter(c -> ((javafx.scene.control.TableCell<?, ?>) c).getIndex() == row
						&& !((javafx.scene.control.TableCell<?, ?>) c).isEmpty())
				.findFirst().orElse(null);
		waitFor(() -> fx(cell) != null);
		fx(() -> {
			// A press with a click count of 2 and the primary button down.
			javafx.event.Event.fireEvent(cell.call(), new javafx.scene.input.MouseEvent(
					javafx.scene.input.MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, javafx.scene.input.MouseButton.PRIMARY, 2,
					false, false, false, false, true, false, false, false, false, false, null));
			return null;
		});
	}

	String analysis() throws Exception {
		return fx(() -> main.txtAreaAnalysis.getText());
	}

	/**
	 * Presses the button, waits until the analysis area shows one more line with the label and
	 * the job is over, and returns the analysis area.
	 */
	public String runJob(Stage dialog, String button, String label) throws Exception {
		// The limit of -1 keeps a trailing label counted: n labels give n + 1 parts. The count is
		// taken before the press so that an earlier line with the same label does not end the
		// wait.
		int before = analysis().split(java.util.regex.Pattern.quote(label), -1).length;
		press(dialog, button);
		// Both conditions are needed, because the label may appear before the job ends.
		waitFor(() -> analysis().split(java.util.regex.Pattern.quote(label), -1).length > before
				&& fx(() -> main.getStatus().getText().equals(" Ready") && !main.btnCancel.isVisible()));
		return analysis();
	}

	@AfterEach
	void closeWindows() throws Exception {
		fx(() -> {
			// Copied because hiding a window changes the live window list.
			for (Window w : List.copyOf(Window.getWindows()))
				w.hide();
			return null;
		});
	}
}

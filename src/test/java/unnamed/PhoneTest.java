package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this process, and presses keys on its
 * canvas. Each test starts the program as on a first start, with no record stores.
 */
public abstract class PhoneTest {

	/**
	 * Negative codes are the soft, arrow and fire keys of the emulated device; digit keys are
	 * pressed by their characters, as in press('2').
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8;

	/**
	 * The emulator boots once per JVM; every later test restarts the MIDlet inside it rather than
	 * booting again.
	 */
	private static boolean booted = false;

	static AppContext app() {
		return AppContext.instance;
	}

	static MenuScreen menu() {
		return AppContext.instance.menu;
	}

	static String text(int id) {
		return ((ScreenRenderer) AppContext.instance).getString(id);
	}

	@Before
	public void firstStart() {
		// Record stores are kept across restarts, so they are wiped before every test after the
		// first to make each one a first start.
		if (booted) MIDletBridge.getRecordStoreManager().deleteStores();
		start();
	}

	@After
	public void end() {
		if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) app().setState(AppContext.EXIT);
		waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
	}

	// Starts the MIDlet (again) and waits for the sound question that follows the loading.
	static void start() {
		// A restart in the same process leaves the old instance visible until the new one replaces
		// it, so the wait below must see a different instance.
		AppContext before = AppContext.instance;
		if (booted) {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		} else {
			// The 208 by 208 screen matches the field size the game paints.
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "208", "208",
				"unnamed.GameMIDlet", "--propertiesjad", "unnamed.jad"});
			booted = true;
		}
		// Screen state 7 is the sound question.
		waitFor("the sound question", () -> AppContext.instance != before && menu().screenState == 7);
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static void waitFor(String what, BooleanSupplier done) {
		// After 10 seconds the test fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interruption becomes unchecked so the helpers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	// Presses a key and gives the frame loop time to take it.
	static void press(int keyCode) {
		app().keyPressed(keyCode);
		// Four frames give the frame loop time to take the key before the next press.
		sleep(4 * AppContext.frameTime);
	}

	// Presses a key and waits until the screen it leads to shows.
	static void press(int keyCode, String what, BooleanSupplier done) {
		press(keyCode);
		waitFor(what, done);
	}

	// Answers the sound question with a soft key and, on a first start, picks the first rotation.
	static void toMainMenu(int answer) {
		// Read before answering, because only a first start goes on to the rotation list.
		boolean first = app().rotationPending;
		press(answer, "the answer", () -> menu().screenState == 0);
		if (first) choose(1);
		waitFor("the main menu", () -> menu().menuId == 0 && menu().screenState == 0 && menu().modeFlag == 0);
	}

	// Moves the cursor down to the entry labelled text id, selects it and waits for its effect.
	static void choose(int textId) {
		// Labels can carry more text after the entry's text, hence the prefix match; after one
		// press per label the entry cannot exist.
		for (int tries = 0; !menu().labels[menu().selectedIndex].startsWith(text(textId)); tries++) {
			assertTrue("no entry " + text(textId) + " in " + Arrays.asList(menu().labels), tries < menu().labels.length);
			press(DOWN);
		}
		// Identity is compared, so a rebuilt label array or a new popup counts as a change even
		// with the same contents.
		Object labels = menu().labels, popup = menu().popup;
		int screen = menu().screenState;
		press(FIRE, "the entry to act", () -> menu().labels != labels || menu().popup != popup
				|| menu().screenState != screen);
		// An entry can change the screen more than once in the frame that acts on it (a rotation
		// rebuilds the menu, saves the settings and opens the next menu): let that frame end.
		sleep(2 * AppContext.frameTime);
	}

	// Opens the menus labelled by the text ids, one after the other, from the main menu.
	static void open(int... textIds) {
		for (int idx = 0; idx < textIds.length; idx++) choose(textIds[idx]);
	}
}

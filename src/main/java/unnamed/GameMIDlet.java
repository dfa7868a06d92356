/*
 * Starts the game: shows a full-screen ScreenRenderer and runs its frame loop on a new thread;
 * pausing stops the music, destroying saves the settings.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	private boolean started = false;

	protected void startApp() {
		// Resuming calls startApp again; only the first call builds the canvas.
		if (started) return;
		started = true;
		AppContext.midlet = this;
		ScreenRenderer canvas = new ScreenRenderer();
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
		AppContext.instance.pauseMusic();
	}

	protected void destroyApp(boolean unconditional) {
		AppContext.instance.saveSettings();
	}
}

package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The intro: animation 0 of resource 20480 drawn with sprite set 20481, played once through an
 * animation slot of the renderer.
 */
public final class Animation {

	private static final int INTRO = 20480, INTRO_SPRITES = 20481;

	// True when the intro resource is there.
	public boolean available;

	private int screenConfig;

	private int slot;

	private boolean skipped = false;

	private Sprite[] sprites;

	public Animation(MIDlet midlet, int screenConfig) {
		this.screenConfig = screenConfig;
		// Only the presence of the intro resource is checked here. The stream is closed at once,
		// and startAnimation loads the frames itself on first use.
		InputStream in = midlet.getClass().getResourceAsStream(ScreenRenderer.resourceName(INTRO));
		available = in != null;
		if (!available) return;
		try {
			in.close();
		} catch (Exception e) {
			// only looked at
		}
		sprites = ScreenRenderer.loadSprites(INTRO_SPRITES);
		// Each Animation takes its own slot id, so its frame position is kept apart from every
		// other slot in the renderer.
		slot = Util.newAnimationId();
		rewind();
	}

	private void rewind() {
		skipped = false;
		((ScreenRenderer) AppContext.instance).startAnimation(slot, INTRO, 0);
	}

	// A new screen config starts the intro again from its first frame.
	public void setScreenConfig(int config) {
		if (config == screenConfig) return;
		screenConfig = config;
		rewind();
	}

	/**
	 * True once the intro has passed its last frame or was skipped; it is then rewound for the
	 * next time.
	 */
	public boolean update(long elapsed) {
		// updateAnimation gives false once the non-looping intro has passed its last frame.
		// Rewinding at that point makes the next showing start at frame 0.
		if (skipped || !((ScreenRenderer) AppContext.instance).updateAnimation(slot, (int) elapsed)) {
			rewind();
			return true;
		}
		return false;
	}

	// FIRE or a soft key skips the rest.
	public void handleKey(int key) {
		if (key == 8 || key == 27 || key == 29) skipped = true;
	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
		((ScreenRenderer) AppContext.instance).drawAnimation(g, sprites, slot, 0, 0, 0);
	}
}

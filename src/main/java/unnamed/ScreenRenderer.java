package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Draws for MenuScreen and the game: sprite sets, palettes and animations loaded by resource id,
 * the string table, text in the font AppContext.setFont chose, and the whole picture turned by the
 * rotation in force.
 *
 * Resource formats, all read with DataInputStream from "/<id>.bin":
 * palette: unsigned byte n, then the RGB triplets of colours 1..n; colour 0 is transparent.
 * sprite set: a palette, unsigned short count, then per sprite unsigned short width and height and
 * runs of (unsigned byte length, unsigned byte colour) that fill it row by row.
 * animation: unsigned byte count, then per animation unsigned byte frames and per frame unsigned
 * byte sprite, short x and y offsets and unsigned short duration in ms.
 */
public class ScreenRenderer extends AppContext {

	// Screen configs 0x3400..0x3404 as drawRegion transforms: none, 90, 180 and 270 degrees, mirrored.
	private static final int[] transforms = {0, 5, 3, 6, 2};

	private int transform = 0;

	/**
	 * String ids must be 0..127.
	 */
	private String[] strings = new String[128];

	// resource id -> frames[animation][frame][sprite, x, y, duration]
	private Hashtable animations = new Hashtable();
	/**
	 * Resource id to Boolean. A missing entry means the animation does not loop.
	 */
	private Hashtable loops = new Hashtable();
	// slot id -> {resource, animation, frame, time in frame}
	private Hashtable slots = new Hashtable();

	public ScreenRenderer() {
		super();
		try {
			InputStream in = getClass().getResourceAsStream("/strings.txt");
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != -1;) data.write(c);
			in.close();
			String text = new String(data.toByteArray(), "UTF-8");
			// Each line is "id<TAB>text". Lines without a tab are skipped, and a "\r" before the
			// "\n" stays in the text.
			for (int start = 0, end; start < text.length(); start = end + 1) {
				end = text.indexOf('\n', start);
				if (end == -1) end = text.length();
				int tab = text.indexOf('\t', start);
				if (tab != -1 && tab < end) {
					// An id above 127 or a non-numeric id throws, which stops reading; later
					// strings stay null.
					strings[Integer.parseInt(text.substring(start, tab))] = text.substring(tab + 1, end);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Rotation -1 cannot be used as a transforms index, so it is left for the rotation menu.
		if (!rotationPending) setRotation(rotation);
		setSmoothing(smoothing);
	}

	protected void paint(Graphics g) {
		g.drawRegion(screen, 0, 0, 208, 208, transform, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static String resourceName(int id) {
		return new StringBuffer("/").append(id).append(".bin").toString();
	}

	private static DataInputStream open(int id) {
		return new DataInputStream(ScreenRenderer.class.getResourceAsStream(resourceName(id)));
	}

	public static byte[] loadPalette(int id) {
		try {
			DataInputStream in = open(id);
			// palette[0] holds the colour count, so colour k occupies bytes 3k-2..3k.
			byte[] palette = new byte[1 + in.readUnsignedByte() * 3];
			palette[0] = (byte) ((palette.length - 1) / 3);
			in.readFully(palette, 1, palette.length - 1);
			in.close();
			return palette;
		} catch (Exception e) {
			throw new RuntimeException(resourceName(id));
		}
	}

	public static Sprite[] loadSprites(int id) {
		return loadRecoloredSprites(id, null);
	}

	// The sprite set drawn in the given palette instead of its own; null keeps its own.
	public static Sprite[] loadRecoloredSprites(int id, byte[] palette) {
		try {
			DataInputStream in = open(id);
			// The set's own palette is always read, if only to move past it.
			byte[] own = new byte[1 + in.readUnsignedByte() * 3];
			in.readFully(own, 1, own.length - 1);
			if (palette == null) palette = own;
			// colors[0] stays 0, which is fully transparent with alpha on. A palette of 2 colours
			// has length 7 and gives 3 entries.
			int[] colors = new int[palette.length / 3 + 1];
			for (int idx = 1; idx < colors.length; idx++) {
				// Colour 1 takes bytes 1, 2 and 3 as red, green and blue, with alpha forced
				// opaque.
				colors[idx] = 0xFF000000 | (palette[idx * 3 - 2] & 0xFF) << 16
						| (palette[idx * 3 - 1] & 0xFF) << 8 | (palette[idx * 3] & 0xFF);
			}
			Sprite[] sprites = new Sprite[in.readUnsignedShort()];
			for (int idx = 0; idx < sprites.length; idx++) {
				int width = in.readUnsignedShort();
				int height = in.readUnsignedShort();
				int[] pixels = new int[width * height];
				// Runs must end exactly at width * height. Overshooting, or a colour past the
				// palette, throws and turns into a RuntimeException.
				for (int pos = 0; pos < pixels.length;) {
					int run = in.readUnsignedByte();
					int color = colors[in.readUnsignedByte()];
					while (run-- > 0) pixels[pos++] = color;
				}
				sprites[idx] = new Sprite(Image.createRGBImage(pixels, width, height, true));
			}
			in.close();
			return sprites;
		} catch (Exception e) {
			throw new RuntimeException(resourceName(id));
		}
	}

	public static void deleteStore(int id) {
		try {
			RecordStore.deleteRecordStore(String.valueOf(id));
		} catch (Exception e) {
			// nothing stored yet
		}
	}

	public void loadAnimation(int res) {
		try {
			DataInputStream in = open(res);
			int[][][] frames = new int[in.readUnsignedByte()][][];
			for (int anim = 0; anim < frames.length; anim++) {
				frames[anim] = new int[in.readUnsignedByte()][];
				for (int frame = 0; frame < frames[anim].length; frame++) {
					frames[anim][frame] = new int[] {in.readUnsignedByte(), in.readShort(), in.readShort(),
						in.readUnsignedShort()};
				}
			}
			in.close();
			animations.put(new Integer(res), frames);
		} catch (Exception e) {
			throw new RuntimeException(resourceName(res));
		}
	}

	public void setAnimationLoop(int res, boolean loop) {
		loops.put(new Integer(res), loop ? Boolean.TRUE : Boolean.FALSE);
	}

	// Puts animation index of res in the slot at its first frame, loading res on first use.
	public void startAnimation(int slot, int res, int index) {
		// A resource is loaded once and kept for every later slot.
		if (!animations.containsKey(new Integer(res))) loadAnimation(res);
		slots.put(new Integer(slot), new int[] {res, index, 0, 0});
	}

	private int[] currentFrame(int[] slot) {
		return ((int[][][]) animations.get(new Integer(slot[0])))[slot[1]][slot[2]];
	}

	/**
	 * Runs the slot's animation on by ms. A looping one starts over after its last frame; any other
	 * stays on its last frame and gives false once it has passed it.
	 */
	public boolean updateAnimation(int slot, int ms) {
		int[] state = (int[]) slots.get(new Integer(slot));
		int frameCount = ((int[][][]) animations.get(new Integer(state[0])))[state[1]].length;
		state[3] += ms;
		// Skips as many frames as the time covers. With 500 ms frames, 1200 ms moves on two frames
		// and leaves 200 ms.
		while (state[3] >= currentFrame(state)[3]) {
			state[3] -= currentFrame(state)[3];
			if (state[2] < frameCount - 1) {
				state[2]++;
			} else if (loops.get(new Integer(state[0])) == Boolean.TRUE) {
				state[2] = 0;
			} else {
				// A non-looping animation stays on its last frame with its time cleared.
				state[3] = 0;
				return false;
			}
		}
		return true;
	}

	// The slot's current frame: its sprite from the set, at its offset from x, y.
	public void drawAnimation(Graphics g, Sprite[] sprites, int slot, int x, int y, int flags) {
		int[] frame = currentFrame((int[]) slots.get(new Integer(slot)));
		sprites[frame[0]].draw(g, x + frame[1], y + frame[2], flags);
	}

	public String getString(int id) {
		return strings[id];
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(fontColor);
		// Anchor 0 stands for TOP | LEFT.
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void drawChar(Graphics g, char c, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(fontColor);
		g.drawChar(c, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	public int charWidth(char c) {
		return font.charWidth(c);
	}

	public int getFontHeight() {
		return font.getHeight();
	}

	// Where the cursor row starts from the top of its text line, so that the cursor centres on it.
	public int getLineOffset() {
		// Needs MenuScreen.cursorSprites to be loaded.
		return (getFontHeight() - MenuScreen.cursorSprites[0].height) >> 1;
	}

	public void setRotation(int config) {
		screenConfig = config;
		// Configs outside 0x3400..0x3404 throw.
		transform = transforms[config - 0x3400];
	}

	public void setSmoothing(boolean on) {
		// 33 ms is about 30 frames a second; 66 ms halves that.
		frameTime = on ? 33 : 66;
	}
}

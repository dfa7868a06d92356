package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text lines, each centred, in a box of width x height. A line that starts with "<Y>" is
 * drawn yellow without the tag.
 */
public final class Popup {

	public int width;

	private int height;

	// 1: the block starts at the top and, taller than the box, scrolls with up and down.
	// 0: it stays put, centred in the box.
	private int scrolling;

	// pixels between two lines
	private int lineGap;

	// 1 centres a scrolling block shorter than the box, as a question is.
	private int middle;

	private Vector lines;

	int scroll = 0;

	private AppContext context;

	/**
	 * The text is wrapped to the width less a margin on each side; "$" breaks the line.
	 */
	public Popup(AppContext context, String text, int width, int height, int scrolling, int margin, int lineGap, int middle) {
		// The margin comes off both sides: a width of 160 with margin 8 wraps at 144.
		this(context, wrap(context, text, width - 2 * margin), width, height, scrolling, lineGap, middle);
	}

	public Popup(AppContext context, Vector lines, int width, int height, int scrolling, int lineGap, int middle) {
		this.context = context;
		this.lines = lines;
		this.width = width;
		this.height = height;
		this.scrolling = scrolling;
		this.lineGap = lineGap;
		this.middle = middle;
	}

	private static Vector wrap(AppContext context, String text, int maxWidth) {
		ScreenRenderer renderer = (ScreenRenderer) context;
		Vector lines = new Vector();
		// Using <= gives one line per "$"-separated part, so text ending in "$" yields a final
		// empty line.
		for (int start = 0, end; start <= text.length(); start = end + 1) {
			end = text.indexOf('$', start);
			if (end == -1) end = text.length();
			String paragraph = text.substring(start, end);
			// The yellow tag is carried onto every line the paragraph wraps to.
			String tag = paragraph.startsWith("<Y>") ? "<Y>" : "";
			paragraph = paragraph.substring(tag.length());
			// Takes as many words as fit; a single word wider than the box stands alone.
			while (renderer.stringWidth(paragraph) > maxWidth) {
				// Starts from the first space and moves to the last space whose prefix still fits.
				int cut = paragraph.indexOf(' ');
				if (cut == -1) break;
				for (int next; (next = paragraph.indexOf(' ', cut + 1)) != -1
						&& renderer.stringWidth(paragraph.substring(0, next)) <= maxWidth;) {
					cut = next;
				}
				lines.addElement(new StringBuffer(tag).append(paragraph.substring(0, cut)).toString());
				// The space at the cut is dropped.
				paragraph = paragraph.substring(cut + 1);
			}
			lines.addElement(new StringBuffer(tag).append(paragraph).toString());
		}
		return lines;
	}

	private int lineHeight() {
		return ((ScreenRenderer) context).getFontHeight() + lineGap;
	}

	public void paint(Graphics g, int x, int y) {
		ScreenRenderer renderer = (ScreenRenderer) context;
		// The gap after the last line is not counted: 3 lines of 12 px with gap 2 give 3 * 14 - 2
		// = 40.
		int blockHeight = lines.size() * lineHeight() - lineGap;
		int top = y - scroll;
		if ((scrolling == 0 || middle == 1) && blockHeight < height) top = y + ((height - blockHeight) >> 1);
		g.setClip(x, y, width, height);
		int color = context.fontColor;
		for (int idx = 0; idx < lines.size(); idx++) {
			String line = (String) lines.elementAt(idx);
			if (line.startsWith("<Y>")) {
				line = line.substring(3);
				// The colour is reset after each line, so yellow never leaks onto the next one.
				context.fontColor = 0xFFFF00;
			}
			// 0x11 is HCENTER | TOP.
			renderer.drawString(g, line, x + (width >> 1), top + idx * lineHeight(), 0x11);
			context.fontColor = color;
		}
		// Restores the full clip for whatever is drawn next.
		g.setClip(0, 0, 208, 208);
	}

	// Up (1, 18) and down (6, 24) scroll a block taller than the box by a line.
	public void handleKey(int key) {
		if (scrolling == 0) return;
		// Negative when the block is shorter than the box; down then does nothing.
		int bottom = lines.size() * lineHeight() - lineGap - height;
		if (key == 1 || key == 18) {
			scroll = Math.max(0, scroll - lineHeight());
		} else if ((key == 6 || key == 24) && scroll < bottom) {
			scroll = Math.min(bottom, scroll + lineHeight());
		}
	}
}

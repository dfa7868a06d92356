package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of a sprite set.
 */
public final class Sprite {

	public int width, height;

	private Image image;

	public Sprite(Image image) {
		this.image = image;
		width = image.getWidth();
		height = image.getHeight();
	}

	// flags is a drawRegion transform; 0 draws the image as it is, its top left corner at x, y.
	public void draw(Graphics g, int x, int y, int flags) {
		// Under a 90 or 270 transform the drawn width and height swap, with x, y still the top
		// left.
		g.drawRegion(image, 0, 0, width, height, flags, x, y, Graphics.TOP | Graphics.LEFT);
	}
}

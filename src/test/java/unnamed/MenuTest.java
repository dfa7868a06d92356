/*
 * Checks main-menu navigation and wrapping, back navigation, the rotation setting as the canvas
 * shows it, the statistics time format, number formatting and sprite recolouring.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest extends PhoneTest {

	@Test
	public void downThenSelectOpensTheEntryBelowPlay() {
		toMainMenu(SOFT_LEFT);
		press(DOWN);
		// The entry below Play opens the intro, screen state 6.
		press(FIRE, "the intro", () -> menu().screenState == 6);
	}

	@Test
	public void selectionWrapsAtBothEnds() {
		toMainMenu(SOFT_LEFT);
		press(UP);
		// UP from the first entry wraps to the last; DOWN from there wraps back to 0.
		assertEquals(menu().labels.length - 1, menu().selectedIndex);
		press(DOWN);
		assertEquals(0, menu().selectedIndex);
	}

	// Counts light text pixels in the band y 8..30 across the canvas as a player sees it.
	static int lightPixelsOnTop() {
		// ScreenRenderer.paint copies the frame through the rotation transform, so this shot shows
		// what the screen shows.
		Image shot = Image.createImage(208, 208);
		((ScreenRenderer) app()).paint(shot.getGraphics());
		int[] rgb = new int[208 * 22];
		shot.getRGB(rgb, 0, 208, 0, 8, 208, 22);
		int light = 0;
		for (int idx = 0; idx < rgb.length; idx++) {
			// A pixel counts as light when each of its blue, green and red bytes exceeds 0xA0.
			if ((rgb[idx] & 0xFF) > 0xA0 && (rgb[idx] >> 8 & 0xFF) > 0xA0 && (rgb[idx] >> 16 & 0xFF) > 0xA0) light++;
		}
		return light;
	}

	@Test
	public void rotationChoiceTurnsThePicture() {
		toMainMenu(SOFT_LEFT);
		open(9, 13);
		assertEquals(0, lightPixelsOnTop());
		// The assertion below expects config 0x3402, which setRotation maps to drawRegion
		// transform 3, a half turn.
		choose(4);
		waitFor("Settings", () -> menu().menuId == 1);
		assertEquals(0x3402, app().getScreenConfig());
		// turned by 180 degrees, the soft-key labels stand at the top
		waitFor("the labels on top", () -> lightPixelsOnTop() > 20);
	}

	@Test
	public void backReturnsToTheMenuItCameFrom() {
		toMainMenu(SOFT_LEFT);
		open(9, 13);
		press(SOFT_RIGHT, "Settings", () -> menu().menuId == 1);
		// Each right soft key press backs out one menu level.
		press(SOFT_RIGHT, "the main menu", () -> menu().menuId == 0);
		open(8, 20);
		press(SOFT_RIGHT, "Records", () -> menu().menuId == 3);
	}

	@Test
	public void tenMinutesReadAsTenMinutesInTheStatistics() {
		toMainMenu(SOFT_LEFT);
		// 605000 ms is 605 s, that is 10 minutes and 5 seconds, shown as "10:05".
		app().totalTime[0] = 605000;
		open(8, 20, 66);
		assertEquals(1, menu().screenState);
		assertTrue(menu().lines.contains("10:05"));
	}

	@Test
	public void formatNumberSeparatesThousands() {
		assertEquals("0", Util.formatNumber(0));
		assertEquals("999", Util.formatNumber(999));
		assertEquals("42,500", Util.formatNumber(42500));
		// For "1234567" commas go in at index 4, then 1, giving "1,234,567"; for "999" the start
		// index 0 inserts none.
		assertEquals("1,234,567", Util.formatNumber(1234567));
	}

	@Test
	public void recolouredSetTakesThePaletteColours() {
		int[] plain = new int[1], recoloured = new int[1];
		toPixel(ScreenRenderer.loadSprites(17409)[1]).getRGB(plain, 0, 1, 0, 0, 1, 1);
		toPixel(ScreenRenderer.loadRecoloredSprites(17409, ScreenRenderer.loadPalette(17412))[1]).getRGB(recoloured, 0, 1, 0, 0, 1, 1);
		// The mask drops the alpha byte so only the RGB is compared.
		assertEquals(0xD08020, plain[0] & 0xFFFFFF);
		assertEquals(0x20A0D0, recoloured[0] & 0xFFFFFF);
	}

	private static Image toPixel(Sprite sprite) {
		// Drawing the sprite at 0, 0 on a 1 x 1 image keeps just its top-left pixel for getRGB.
		Image image = Image.createImage(1, 1);
		sprite.draw(image.getGraphics(), 0, 0, 0);
		return image;
	}
}

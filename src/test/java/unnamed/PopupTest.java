/*
 * Opens popups from the main menu after the sound question: one page is scrolled to its end, one
 * shows text taken from the MIDlet properties, and one is left with the right soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PopupTest extends PhoneTest {

	@Test
	public void helpPageFourOpensAndScrolls() {
		toMainMenu(SOFT_LEFT);
		open(10, 28);
		assertEquals(1, menu().screenState);
		Popup page = menu().popup;
		press(DOWN, "a scroll down", () -> page.scroll > 0);
		int down = page.scroll;
		press(DOWN, "a second scroll", () -> page.scroll > down);
		press(UP, "a scroll up", () -> page.scroll == down);
		// Presses DOWN until a press leaves scroll unchanged; last starts at -1 so at least one
		// press always runs.
		for (int last = -1; last != page.scroll;) {
			last = page.scroll;
			press(DOWN);
		}
		// With a single step of 10, the end must lie past 200.
		assertTrue("the last line stops the scrolling", page.scroll > 20 * down);
	}

	@Test
	public void aboutShowsTheDescriptionAndVersionFromTheMidletProperties() {
		toMainMenu(SOFT_LEFT);
		open(11);
		assertEquals(1, menu().screenState);
		assertTrue(menu().infoText.startsWith("\"A small arcade game for MIDP 2.0 phones\"$1.0.0$"));
	}

	@Test
	public void exitThenNoReturnsToTheMainMenu() {
		toMainMenu(SOFT_LEFT);
		open(12);
		assertEquals(2, menu().screenState);
		press(SOFT_RIGHT, "the main menu", () -> menu().screenState == 0);
		assertEquals(0, menu().menuId);
		assertTrue(midlet() instanceof GameMIDlet);
	}
}

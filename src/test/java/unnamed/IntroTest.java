/*
 * Opens the intro from the menu and checks that it returns to the main menu both when FIRE skips
 * it and when it plays out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntroTest extends PhoneTest {

	@Test
	public void aKeySkipsTheIntroBackToTheMenu() {
		toMainMenu(SOFT_LEFT);
		open(117);
		assertEquals(6, menu().screenState);
		press(FIRE, "the main menu", () -> menu().screenState == 0);
		assertEquals(0, menu().menuId);
	}

	@Test
	public void theIntroEndsByItselfAfterItsLastFrame() {
		toMainMenu(SOFT_LEFT);
		open(117);
		long start = System.currentTimeMillis();
		// Animation.update gives true only once the last frame's time has run out.
		waitFor("the end of the intro", () -> menu().screenState == 0);
		long played = System.currentTimeMillis() - start;
		// four frames of half a second
		assertEquals(2000, played, 700);
	}
}

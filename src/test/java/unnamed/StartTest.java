/*
 * Checks the start sequence: on a first start the sound question leads to the rotation list and
 * then the main menu, while a later start skips the rotation list and keeps the chosen rotation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest extends PhoneTest {

	@Test
	public void firstStartLoadsAsksForSoundThenRotationThenMainMenu() {
		assertEquals(5, menu().stateStep);
		assertEquals(121, menu().softLeftAction);
		press(SOFT_LEFT, "the rotation list", () -> menu().screenState == 0);
		assertEquals(1, app().style);
		assertEquals(6, menu().menuId);
		assertEquals(50, menu().softRightAction);
		choose(1);
		waitFor("the main menu", () -> menu().menuId == 0);
		assertFalse(app().rotationPending);
		assertEquals(0x3400, app().rotation);
	}

	@Test
	public void laterStartKeepsTheRotationGoesStraightToMainMenuAndNoTurnsSoundOff() {
		press(SOFT_LEFT, "the rotation list", () -> menu().screenState == 0);
		// Entry 4 of the rotation list is chosen so the restart can show that it was kept.
		choose(4);
		waitFor("the main menu", () -> menu().menuId == 0);
		choose(12);
		press(SOFT_LEFT, "the MIDlet to end", () -> !(midlet() instanceof GameMIDlet));
		start();
		press(SOFT_RIGHT, "the main menu", () -> menu().screenState == 0);
		assertEquals(0, menu().menuId);
		assertEquals(0, app().style);
		waitFor("the picture turned by 180 degrees", () -> MenuTest.lightPixelsOnTop() > 20);
	}
}

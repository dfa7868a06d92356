/*
 * Plays mode 0 with the keys a player presses and checks the game, the in-game menu and the mode
 * records when a game is quit, restarted or over.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GameTest extends PhoneTest {

	// From the main menu: Play, then Select on mode 0.
	static void playModeZero() {
		open(7);
		assertEquals(3, menu().screenState);
		// The left soft key on a selectable mode starts a game; START_GAME in AppContext creates
		// it.
		press(SOFT_LEFT, "the game", () -> app().game != null);
	}

	static void pause() {
		press(SOFT_RIGHT, "the in-game menu", () -> menu().modeFlag == 1 && menu().screenState == 0);
	}

	@Test
	public void lockedModeOffersNoSelect() {
		toMainMenu(SOFT_LEFT);
		open(7);
		press(RIGHT);
		assertEquals(1, menu().subIndex);
		// Mode 1 starts locked, so the left soft key has no action and pressing it creates no
		// game.
		assertEquals(-1, menu().softLeftAction);
		press(SOFT_LEFT);
		sleep(500);
		assertNull(app().game);
		press(LEFT);
		// The second LEFT wraps from mode 0 round to the last mode, 2.
		press(LEFT);
		assertEquals(2, menu().subIndex);
	}

	@Test
	public void scoreShowsInTheStatisticsAndQuitLeadsToTheNameEntry() {
		toMainMenu(SOFT_LEFT);
		playModeZero();
		press(FIRE);
		press(FIRE);
		press(FIRE);
		// Three FIRE presses are expected to make 300, 100 points each.
		waitFor("the score", () -> app().game.score == 300);
		pause();
		assertEquals(text(21), menu().labels[0]);
		open(22);
		assertEquals("300", menu().lines.elementAt(1));
		press(SOFT_RIGHT, "the in-game menu", () -> menu().screenState == 0);
		// Back in PLAY, setState releases the menu's panel sprites, which the wait checks.
		press(SOFT_RIGHT, "the game", () -> menu().popup == null && MenuScreen.panelSprites == null);
		pause();
		open(24);
		press(SOFT_LEFT, "the name entry", () -> menu().screenState == 5);
		assertEquals(0, menu().modeFlag);
		assertEquals(300, menu().score);
		// Quitting counts the game in mode 0's statistics before the name entry opens.
		assertEquals(1, app().getGamesPlayed(0));
		assertEquals(300, app().getTotalScore(0));
	}

	@Test
	public void restartStartsANewGameInTheSameMode() {
		toMainMenu(SOFT_LEFT);
		playModeZero();
		Game first = app().game;
		press(FIRE, "the score", () -> first.score == 100);
		pause();
		open(23);
		press(SOFT_LEFT, "a new game", () -> app().game != first);
		assertEquals(0, app().game.score);
		assertEquals(2, app().game.gamesPlayed);
	}

	@Test
	public void gameOverLeavesNoResume() {
		toMainMenu(SOFT_LEFT);
		playModeZero();
		// The digit 0 ends this game, which brings up the in-game menu.
		press('0', "the in-game menu", () -> menu().modeFlag == 1 && menu().screenState == 0);
		assertTrue(app().game.isOver);
		assertFalse(Arrays.asList(menu().labels).contains(text(21)));
		assertEquals(-1, menu().softRightAction);
	}
}

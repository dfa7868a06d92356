/*
 * Checks the high-score and statistics records: a game is played to a chosen score and quit into
 * the name entry, the typed name is saved and read back in the menus and after a restart, data
 * deletion clears the stores, and direct insertion keeps five ranks in order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordsTest extends PhoneTest {

	// Plays mode 0 for the score given in hundreds, quits and waits for the name entry.
	static void playAndQuit(int hundreds) {
		GameTest.playModeZero();
		// Each FIRE press is one 100-point score, so the wait checks that the frame loop took
		// every press.
		for (int idx = 0; idx < hundreds; idx++) press(FIRE);
		waitFor("the score", () -> app().game.score == hundreds * 100);
		GameTest.pause();
		open(24);
		press(SOFT_LEFT, "the name entry", () -> menu().screenState == 5);
	}

	@Test
	public void nameEnteredAfterAGameStandsInTheHighScoresAgainAfterARestart() {
		toMainMenu(SOFT_LEFT);
		playAndQuit(11);
		// Multi-tap entry: two presses of '2' give B, and the pause lets that letter settle so '3'
		// starts a new D, making the name BD.
		press('2');
		press('2');
		sleep(800);
		press('3');
		press(SOFT_LEFT, "the unlock message", () -> !app().locked[1]);
		press(SOFT_LEFT, "the main menu", () -> menu().screenState == 0);
		open(8, 19, 66);
		assertEquals(4, menu().screenState);
		assertEquals("BD", app().getRankName(0, 0));
		assertEquals("1,100", app().getRankScore(0, 0));
		press(SOFT_RIGHT, "High scores", () -> menu().screenState == 0 && menu().menuId == 4);
		press(SOFT_RIGHT, "Records", () -> menu().menuId == 3);
		open(20, 66);
		assertTrue(menu().lines.contains("1,100"));
		press(SOFT_RIGHT, "Statistics", () -> menu().screenState == 0);
		press(SOFT_RIGHT, "Records", () -> menu().menuId == 3);
		press(SOFT_RIGHT, "the main menu", () -> menu().menuId == 0);
		open(12);
		press(SOFT_LEFT, "the MIDlet to end", () -> !(midlet() instanceof GameMIDlet));
		// The restart reloads everything from the record stores, so the checks below read what was
		// saved.
		start();
		assertEquals("BD", app().getRankName(0, 0));
		assertEquals(1100, app().getBestScore(0, 0));
		assertEquals(1, app().getGamesPlayed(0));
		assertFalse(app().locked[1]);
	}

	@Test
	public void emptyNameIsRefusedAndLongNameIsCut() {
		toMainMenu(SOFT_LEFT);
		playAndQuit(1);
		// Confirming before any key is typed leaves the name entry open.
		press(SOFT_LEFT);
		sleep(500);
		assertEquals(5, menu().screenState);
		// Keys '2' to '7' once each give ADGJMP; only the first five letters are kept.
		for (int idx = 0; idx < 6; idx++) {
			press('2' + idx);
		}
		press(SOFT_LEFT, "the main menu", () -> menu().screenState == 0);
		assertEquals("ADGJM", app().getRankName(0, 0));
		assertTrue(app().locked[1]);
	}

	@Test
	public void deleteDataEmptiesTheTablesAndLocksTheModes() {
		toMainMenu(SOFT_LEFT);
		app().addHighScore("ANN", 5000, 2);
		app().saveRecords(2);
		app().locked[1] = false;
		app().saveSettings();
		open(9, 115);
		press(SOFT_LEFT, "Settings", () -> menu().screenState == 0);
		assertEquals("UNKNOWN", app().getRankName(0, 2));
		assertTrue(app().locked[1]);
		// In MIDP this returns null when no record store exists.
		assertNull(RecordStore.listRecordStores());
		press(SOFT_RIGHT, "the main menu", () -> menu().menuId == 0);
		open(8, 20, 71);
		assertTrue(menu().lines.contains("<Y>" + text(46)));
		assertFalse(menu().lines.contains("<Y>" + text(42)));
		assertEquals("0", menu().lines.elementAt(menu().lines.indexOf("<Y>" + text(45)) + 1));
	}

	@Test
	public void insertionKeepsTheFiveInOrderAndDropsTheSixth() {
		int[] scores = {500, 300, 900, 100, 700, 800};
		// Six scores for five ranks: 800 arrives last and pushes out 100, so P1's 300 ends at rank
		// 4.
		for (int idx = 0; idx < scores.length; idx++) app().addHighScore("P" + idx, scores[idx], 1);
		int[] top = new int[5];
		for (int rank = 0; rank < 5; rank++) top[rank] = app().getBestScore(rank, 1);
		assertArrayEquals(new int[] {900, 800, 700, 500, 300}, top);
		assertEquals("P2", app().getRankName(0, 1));
		assertEquals("P1", app().getRankName(4, 1));
	}
}

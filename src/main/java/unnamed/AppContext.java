package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas. It runs the frame loop, turns key presses into the codes MenuScreen reads, and
 * keeps the settings (store "20") and the records of the three modes (store storeId).
 */
public abstract class AppContext extends Canvas implements Runnable {

	public static AppContext instance = null;

	public static MIDlet midlet = null;

	// True until the shared sprites are loaded by the first pass of MenuScreen.loadStep.
	public static boolean firstLoad = true;

	// Frame period the loop keeps, and the measured time since the previous frame, in ms.
	public static int frameTime = 33;
	public static int elapsedTime = 0;

	/**
	 * Name of the store that holds the records of the three modes. The settings are kept apart, in
	 * store "20".
	 */
	public static int storeId = 21;

	// Fonts 0..3 and the colour each one draws in.
	private static final Font[] fonts = {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
	};
	/**
	 * Colour k goes with font k. setFont always sets both together.
	 */
	private static final int[] fontColors = {0xFFFFFF, 0xC8C8C8, 0xFFFFFF, 0xE0E0E0};

	public Font font = fonts[3];
	public int fontColor = fontColors[3];

	// States of the frame loop. 3 ends the MIDlet and 24 starts a game in mode MenuScreen.subIndex.
	public static final int LOAD_MENU = 0, MENU = 1, PLAY = 2, EXIT = 3, LOAD_GAME_MENU = 4, GAME_MENU = 5, START_GAME = 24;

	private int state = LOAD_MENU;
	/**
	 * -1 means no state change is waiting.
	 */
	private int requestedState = -1;
	private int key = 0;

	// The screen MenuScreen opens once the main menu has loaded: 7 asks for sound, 5 takes a name.
	public int openAfterLoad = 7;

	public MenuScreen menu;

	public Game game = null;

	// The picture of one frame, 208 x 208; ScreenRenderer shows it turned by the rotation in force.
	protected Image screen = Image.createImage(208, 208);
	protected int screenConfig = 0x3400;

	// settings
	public byte style = 0;
	public byte soundMode = 0;
	public boolean smoothing = true;
	public int rotation = -1;
	public boolean rotationPending = false;
	/**
	 * Indexed by mode, as are all the record arrays below.
	 */
	public boolean[] locked = {false, true, true};
	public boolean[] unlockable = {false, true, true};
	// A score above unlockScore[m] in mode m - 1 unlocks mode m.
	public int[] unlockScore = {0, 1000, 2000};

	// records of each mode: the top five, then the statistics
	String[][] rankNames = new String[3][5];
	int[][] rankScores = new int[3][5];
	long[] totalTime = new long[3];
	long[] longestTime = new long[3];
	int[] totalScore = new int[3];
	long[] fastestTime = new long[3];
	int[] gamesPlayed = new int[3];
	int[] bestLevel = new int[3];
	long[] bestLevelTime = new long[3];

	private Player music = null;

	/**
	 * Reads the settings and records back, and creates the one MenuScreen of the program's life.
	 */
	public AppContext() {
		firstLoad = true;
		menu = new MenuScreen(this);
		// Defaults are set first. A missing store then leaves them in place, and a read that fails
		// part way keeps what was read so far plus defaults for the rest.
		resetData();
		try {
			// The field order must match saveSettings: byte, boolean, byte, int, then three
			// booleans.
			DataInputStream in = readRecord("20", 1);
			if (in != null) {
				style = in.readByte();
				smoothing = in.readBoolean();
				soundMode = in.readByte();
				rotation = in.readInt();
				for (int mode = 0; mode < 3; mode++) locked[mode] = in.readBoolean();
			}
			for (int mode = 0; mode < 3; mode++) {
				in = readRecord(String.valueOf(storeId), mode + 1);
				if (in == null) continue;
				for (int rank = 0; rank < 5; rank++) {
					rankNames[mode][rank] = in.readUTF();
					rankScores[mode][rank] = in.readInt();
				}
				totalTime[mode] = in.readLong();
				longestTime[mode] = in.readLong();
				totalScore[mode] = in.readInt();
				fastestTime[mode] = in.readLong();
				gamesPlayed[mode] = in.readInt();
				bestLevel[mode] = in.readInt();
				bestLevelTime[mode] = in.readLong();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Rotation -1 means none was ever chosen. The main menu then opens menu 6 first, and
		// ScreenRenderer skips setRotation.
		rotationPending = rotation == -1;
	}

	public static void setFont(AppContext context, int index) {
		context.font = fonts[index];
		context.fontColor = fontColors[index];
	}

	/**
	 * Arrow and select keys give their game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), digits
	 * 0..9 give 16..25, the soft keys 27 and 29 and the clear key 4.
	 */
	protected void keyPressed(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// KEY_NUM0..KEY_NUM9 are consecutive codes, so '0' gives 16 and '9' gives 25.
			key = keyCode - KEY_NUM0 + 16;
		} else if (keyCode == -6) {
			key = 27;
		} else if (keyCode == -7) {
			key = 29;
		} else if (keyCode == -8) {
			key = 4;
		} else {
			// getGameAction gives 0 for a key with no game action, so such a press reads as no
			// key.
			key = getGameAction(keyCode);
		}
	}

	// The key pressed since the last frame, once, else 0.
	public int getKey() {
		int pressed = key;
		key = 0;
		return pressed;
	}

	public int getScreenConfig() {
		return screenConfig;
	}

	// Taken at the start of the next frame.
	public void requestState(int next) {
		// Only the last request made before a frame takes effect.
		requestedState = next;
	}

	public void setState(int next) {
		state = next;
		switch (next) {
		case LOAD_MENU:
			menu.stateStep = 0;
			break;
		case PLAY:
			MenuScreen.releaseSprites(1);
			setStyle(style);
			break;
		case LOAD_GAME_MENU:
			menu.updateMode();
			menu.stateStep = 0;
			break;
		case START_GAME:
			// The mode comes from MenuScreen.subIndex. START_GAME is never kept as a state; it
			// turns into PLAY at once.
			Clock.setMode(menu.subIndex);
			MenuScreen.releaseSprites(0);
			game = new Game(menu.subIndex);
			state = PLAY;
			break;
		}
	}

	public void refreshScreen() {
		repaint();
	}

	public void run() {
		long last = System.currentTimeMillis();
		Graphics g = screen.getGraphics();
		while (state != EXIT) {
			long now = System.currentTimeMillis();
			// This includes the previous frame's sleep, so it is roughly frameTime when frames
			// keep pace.
			elapsedTime = (int) (now - last);
			last = now;
			// Requests are applied only between frames, never while a frame is being drawn.
			if (requestedState != -1) {
				setState(requestedState);
				requestedState = -1;
			}
			nextFrame(g);
			repaint();
			serviceRepaints();
			try {
				// Sleeps for what is left of the frame period, but never less than 1 ms. With
				// frameTime 33 and 40 ms of work it sleeps 1 ms.
				Thread.sleep(Math.max(1, frameTime - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
				// An interrupt ends the loop without stopping the music or calling
				// notifyDestroyed.
				return;
			}
		}
		pauseMusic();
		midlet.notifyDestroyed();
	}

	private void nextFrame(Graphics g) {
		// Every frame starts from the full clip and an all-black picture.
		g.setClip(0, 0, 208, 208);
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
		int current = state;
		switch (current) {
		case LOAD_MENU:
			g.setColor(0xFFFFFF);
			g.drawRect(24, 100, 160, 8);
			// The bar assumes five load steps: at step 2 it is 160 * 2 / 5 = 64 px wide.
			g.fillRect(24, 100, 160 * menu.stateStep / 5, 8);
			// loadStep gives false once loading has finished.
			if (!menu.loadStep(0, 0)) {
				state = MENU;
				if (rotationPending) menu.setMenu(6);
				menu.setScreen(openAfterLoad);
			}
			break;
		case MENU:
			menu.update();
			// update may have changed the state; in that case the old menu is not painted over the
			// new one.
			if (state == current) menu.paint(g);
			break;
		case PLAY:
			game.update(getKey(), elapsedTime);
			game.paint(g);
			break;
		case LOAD_GAME_MENU:
			// The game picture stays underneath while the in-game menu loads.
			game.paint(g);
			if (!menu.loadStep(1, Clock.getMode())) state = GAME_MENU;
			break;
		case GAME_MENU:
			game.paint(g);
			menu.update();
			if (state == current) menu.paint(g);
			break;
		}
	}

	// sound: style 1 plays the music, 0 stops it
	public void setStyle(int value) {
		style = (byte) value;
		if (style == 1) {
			resumeMusic();
		} else {
			pauseMusic();
		}
	}

	public void setSoundMode(int value) {
		soundMode = (byte) value;
	}

	public void resumeMusic() {
		if (style != 1) return;
		try {
			if (music == null) {
				// The player is made once and loops forever (count -1). Later calls only restart
				// it.
				music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
				music.setLoopCount(-1);
			}
			music.start();
		} catch (Throwable e) {
			// no sound device: the game goes on silent
			music = null;
		}
	}

	public void pauseMusic() {
		try {
			if (music != null) music.stop();
		} catch (Throwable e) {
			music = null;
		}
	}

	public void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(style);
			out.writeBoolean(smoothing);
			out.writeByte(soundMode);
			out.writeInt(rotation);
			for (int mode = 0; mode < 3; mode++) out.writeBoolean(locked[mode]);
			// Written in the same order the constructor reads it back.
			writeRecord("20", 1, bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveRecords(int mode) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int rank = 0; rank < 5; rank++) {
				out.writeUTF(rankNames[mode][rank]);
				out.writeInt(rankScores[mode][rank]);
			}
			out.writeLong(totalTime[mode]);
			out.writeLong(longestTime[mode]);
			out.writeInt(totalScore[mode]);
			out.writeLong(fastestTime[mode]);
			out.writeInt(gamesPlayed[mode]);
			out.writeInt(bestLevel[mode]);
			out.writeLong(bestLevelTime[mode]);
			writeRecord(String.valueOf(storeId), mode + 1, bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Record id n of the store, padded with empty records before it; null when there is none.
	private static DataInputStream readRecord(String store, int id) throws Exception {
		// A store is opened only if it is listed. Opening a missing one without create would
		// throw.
		String[] stores = RecordStore.listRecordStores();
		for (int idx = 0; stores != null && idx < stores.length; idx++) {
			if (!stores[idx].equals(store)) continue;
			RecordStore records = RecordStore.openRecordStore(store, false);
			try {
				// A size-0 record is padding added by writeRecord, and it reads as absent.
				if (records.getNumRecords() < id || records.getRecordSize(id) == 0) return null;
				return new DataInputStream(new ByteArrayInputStream(records.getRecord(id)));
			} finally {
				// Runs on every return, including the null one.
				records.closeRecordStore();
			}
		}
		return null;
	}

	private static void writeRecord(String store, int id, byte[] data) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, true);
		while (records.getNumRecords() < id) records.addRecord(null, 0, 0);
		records.setRecord(id, data, 0, data.length);
		records.closeRecordStore();
	}

	// Empties the tables and statistics of every mode and locks modes 1 and 2 again.
	public void resetData() {
		for (int mode = 0; mode < 3; mode++) {
			for (int rank = 0; rank < 5; rank++) {
				// "UNKNOWN" marks an empty place; addHighScore fills these first.
				rankNames[mode][rank] = "UNKNOWN";
				rankScores[mode][rank] = 0;
			}
			totalTime[mode] = longestTime[mode] = fastestTime[mode] = bestLevelTime[mode] = 0;
			totalScore[mode] = gamesPlayed[mode] = bestLevel[mode] = 0;
			// Only mode 0 starts open.
			locked[mode] = mode != 0;
		}
	}

	// Puts the score in its place among the mode's five; the sixth drops out.
	public void addHighScore(String name, int score, int mode) {
		for (int rank = 0; rank < 5; rank++) {
			// Strictly greater, so a tie goes below the score already there. With scores 500 and
			// 300 followed by empty places, a 300 takes rank 2.
			if (rankNames[mode][rank].equals("UNKNOWN") || score > rankScores[mode][rank]) {
				// Shifts from the bottom up, so the old rank 4 is overwritten and rank is left
				// free.
				for (int below = 4; below > rank; below--) {
					rankNames[mode][below] = rankNames[mode][below - 1];
					rankScores[mode][below] = rankScores[mode][below - 1];
				}
				rankNames[mode][rank] = name;
				rankScores[mode][rank] = score;
				return;
			}
		}
	}

	public String getRankName(int rank, int mode) {
		return rankNames[mode][rank];
	}

	public String getRankScore(int rank, int mode) {
		return Util.formatNumber(rankScores[mode][rank]);
	}

	public String getBestName(int rank, int mode) {
		return getRankName(rank, mode);
	}

	public int getBestScore(int rank, int mode) {
		return rankScores[mode][rank];
	}

	public long getTotalTime(int mode) {
		return totalTime[mode];
	}

	public long getLongestTime(int mode) {
		return longestTime[mode];
	}

	public int getTotalScore(int mode) {
		return totalScore[mode];
	}

	public long getFastestTime(int mode) {
		return fastestTime[mode];
	}

	public int getGamesPlayed(int mode) {
		return gamesPlayed[mode];
	}

	public int getAverageScore(int mode) {
		// Integer division; with no games played it gives 0.
		return gamesPlayed[mode] == 0 ? 0 : totalScore[mode] / gamesPlayed[mode];
	}

	public int getBestLevel(int mode) {
		return bestLevel[mode];
	}

	public long getBestLevelTime(int mode) {
		return bestLevelTime[mode];
	}
}

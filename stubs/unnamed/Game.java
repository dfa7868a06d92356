package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the game play, which is not part of this source and is not rebuilt. While playing,
 * time runs; FIRE scores 100 points; key 9 clears the level; key 0 ends the game; the right soft
 * key pauses into the in-game menu. Its figures are the mode's statistics with the running game
 * counted in, so the in-game statistics show them live.
 */
public class Game {

	public boolean isOver = false;

	public int score = 0, level = 1;
	public long levelTime = 0;

	public long totalTime, longestTime, fastestTime, bestLevelTime;
	public int totalScore, gamesPlayed, averageScore, bestLevel;

	private int mode;

	private long gameTime = 0;

	private boolean stopped = false;

	// While the in-game menu is open, only the field is drawn under it.
	private boolean paused = false;

	public Game(int mode) {
		this.mode = mode;
		AppContext context = AppContext.instance;
		fastestTime = context.fastestTime[mode];
		update(0, 0);
	}

	public void update(int key, int elapsed) {
		AppContext context = AppContext.instance;
		if (key == 29) {
			paused = true;
			context.setState(AppContext.LOAD_GAME_MENU);
			return;
		}
		gameTime += elapsed;
		levelTime += elapsed;
		if (key == 8) score += 100;
		if (key == 25) {
			if (fastestTime == 0 || levelTime < fastestTime) fastestTime = levelTime;
			level++;
			levelTime = 0;
		}
		totalTime = context.totalTime[mode] + gameTime;
		longestTime = Math.max(context.longestTime[mode], gameTime);
		totalScore = context.totalScore[mode] + score;
		gamesPlayed = context.gamesPlayed[mode] + 1;
		averageScore = totalScore / gamesPlayed;
		bestLevel = Math.max(context.bestLevel[mode], level);
		bestLevelTime = level > context.bestLevel[mode] ? gameTime : context.bestLevelTime[mode];
		if (key == 16) {
			isOver = true;
			paused = true;
			context.setState(AppContext.LOAD_GAME_MENU);
		}
	}

	public void paint(Graphics g) {
		ScreenRenderer renderer = (ScreenRenderer) AppContext.instance;
		g.setColor(0x003000);
		g.fillRect(0, 0, 208, 208);
		if (paused) return;
		AppContext.setFont(renderer, 3);
		renderer.drawString(g, new StringBuffer("Mode ").append(mode).append("  Level ").append(level).toString(), 104, 40, 0x11);
		renderer.drawString(g, new StringBuffer("Score ").append(Util.formatNumber(score)).toString(), 104, 70, 0x11);
		renderer.drawString(g, new StringBuffer("Time ").append(gameTime / 1000).append(" s").toString(), 104, 100, 0x11);
		AppContext.setFont(renderer, 1);
		renderer.drawString(g, "Fire +100, 9 level, 0 end", 104, 150, 0x11);
	}

	public void resume() {
		paused = false;
		AppContext.instance.setState(AppContext.PLAY);
	}

	// A new game in the same mode; the one played so far counts in the records.
	public void restart() {
		stop();
		AppContext.instance.game = new Game(mode);
		AppContext.instance.setState(AppContext.PLAY);
	}

	// Ends the game and folds its figures into the mode's records, once.
	public void stop() {
		isOver = true;
		if (stopped) return;
		stopped = true;
		AppContext context = AppContext.instance;
		context.totalTime[mode] = totalTime;
		context.longestTime[mode] = longestTime;
		context.totalScore[mode] = totalScore;
		context.fastestTime[mode] = fastestTime;
		context.gamesPlayed[mode] = gamesPlayed;
		context.bestLevel[mode] = bestLevel;
		context.bestLevelTime[mode] = bestLevelTime;
		context.saveRecords(mode);
	}

	// Opens the main menu with the name entry for this game's score.
	public void exitToMenu() {
		AppContext context = AppContext.instance;
		context.menu.score = score;
		context.menu.slotIndex = mode;
		context.menu.levelReached = level;
		MenuScreen.nameSaved = false;
		context.openAfterLoad = 5;
		context.setState(AppContext.LOAD_MENU);
	}
}

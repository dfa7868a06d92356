package unnamed;

/**
 * Holds the mode of the game being played.
 */
public final class Clock {

	/**
	 * Set when a game starts, and read while the in-game menu loads.
	 */
	private static int mode = 0;

	public static int getMode() {
		return mode;
	}

	public static void setMode(int value) {
		mode = value;
	}
}

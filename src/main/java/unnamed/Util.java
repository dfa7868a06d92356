package unnamed;

public final class Util {

	private static int nextAnimationId = 0;

	// A new animation slot id each call.
	public static int newAnimationId() {
		// Ids are never reused.
		return nextAnimationId++;
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	// Thousands separated by commas: 42500 gives "42,500".
	public static String formatNumber(int n) {
		StringBuffer digits = new StringBuffer(String.valueOf(n));
		// Commas are inserted from the right: "1234567" gets one at 4, then at 1.
		for (int idx = digits.length() - 3; idx > 0; idx -= 3) digits.insert(idx, ',');
		return digits.toString();
	}
}

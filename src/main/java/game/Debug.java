/*
 * Holds global debug flags and a frame counter; assertTrue prints its message to standard output
 * when the condition is false, and tick advances the counter by one each call.
 */
package game;

public final class Debug {
	public static boolean verbose = false;
	public static boolean enabled = true;
	public static boolean paused = false;
	public static boolean dirty = false;

	public static void assertTrue(boolean condition, String message) {
		try {
			if (!condition) {
				if (null != message) {
					System.out.print(" !!! ASSERT: ");
					System.out.println(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int frameCount;

	public static void logMessage(String s) {
	}

	public static void tick() {
		frameCount++;
	}

}

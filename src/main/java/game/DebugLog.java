/*
 * Static debug switches and helpers. assertCondition prints a failed assertion's description to
 * standard output, and nextFrame counts frames in frameCount.
 */
package game;

public final class DebugLog {
    // ========== FIELDS ==========
    public static boolean verbose = false;
    public static boolean assertsEnabled = true;
    public static boolean debugDraw = false;
    public static boolean showFps = false;
    public static int frameCount;

    public static void assertCondition(boolean cond, String desc) {
        try {
            // A failed condition with a null description prints nothing.
            if (!cond && desc != null) {
                System.out.print(" !!! ASSERT: ");
                System.out.println(desc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logMessage(String message) {
    }

    public static void nextFrame() {
        frameCount++;
    }
}

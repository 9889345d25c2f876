package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import game.CMIDlet;
import game.GameUtil;

/**
 * Window and overlay manager (not sound): the framed translucent boxes of the pause menu and the
 * quest screens, the end-of-credits fade, the cinematic bars, and the screen-effect switches that
 * scene events set.
 */
public final class Audio {

    private static final int MAX_WINDOWS = 8;
    // Per window: x, y, width, height, style, colour, frames to open, frame count, state.
    private static final int[][] windows = new int[MAX_WINDOWS][9];
    // Window states: 0 free, 1 opening or open, 2 closing, 3 hidden.
    private static final int FREE = 0;
    private static final int OPEN = 1;
    private static final int CLOSING = 2;
    private static final int HIDDEN = 3;

    public static int mainWindow = -1;
    public static int subWindow = -1;
    public static int rewardWindow = -1;
    // Fill of the quest windows: translucent dark blue.
    public static int windowColor = 0xA0000040;
    // True once every shown window has finished opening.
    public static boolean windowsReady;

    // Paint mask: bit i set while window i is shown.
    public static int mask;
    // Height of the cinematic bars now and the height they move to.
    public static int barHeight;
    public static int barTarget;

    // A scene advances one step per 3 frames while set.
    public static boolean hasProgress = true;
    // Only Enemy, PlayerUnit and Monster actors are painted while set.
    public static boolean lowDetail;

    // Screen-effect switches set by scene events (event codes 6/10, 7, 8).
    public static boolean muted;
    public static boolean shakeScreen;
    public static boolean flipScreen;
    public static int shakeTimer;

    // Fade: phase 0 none, 1 fading to black; time and length in milliseconds.
    private static byte phase;
    private static int fadeTime;
    private static int fadeLength;

    private Audio() {
    }

    /**
     * Opens a framed box of the given fill (ARGB, so it is translucent) growing from its centre
     * over frames frames, and returns its handle, or -1 when all are in use.
     */
    public static int createWindow(int x, int y, int width, int height, int style, int argb, int frames) {
        for (int i = 0; i < MAX_WINDOWS; i++) {
            int[] w = windows[i];
            if (w[8] == FREE) {
                w[0] = x;
                w[1] = y;
                w[2] = width;
                w[3] = height;
                w[4] = style;
                w[5] = argb;
                w[6] = frames < 1 ? 1 : frames;
                w[7] = 0;
                w[8] = OPEN;
                windowsReady = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the menu window off the screen at once (called when the pause menu is left).
     */
    public static void freeWindow(int handle) {
        if (handle >= 0 && handle < MAX_WINDOWS) {
            windows[handle][8] = FREE;
        }
        updateReady();
    }

    /**
     * Closes one window: it shrinks over the frames it took to open, then is freed.
     */
    public static void closeWindow(int handle) {
        if (handle >= 0 && handle < MAX_WINDOWS && windows[handle][8] != FREE) {
            if (windows[handle][8] == HIDDEN) {
                windows[handle][8] = FREE;
            } else {
                windows[handle][8] = CLOSING;
            }
        }
        updateReady();
    }

    /**
     * Runs once a frame: moves opening and closing windows on, times out the shake and flip
     * effects, moves the cinematic bars and the fade.
     */
    public static void updateWindows() {
        for (int i = 0; i < MAX_WINDOWS; i++) {
            int[] w = windows[i];
            if (w[8] == OPEN && w[7] < w[6]) {
                w[7]++;
            } else if (w[8] == CLOSING && --w[7] <= 0) {
                w[8] = FREE;
            }
        }
        updateReady();
        if (shakeScreen || flipScreen) {
            if (++shakeTimer > 10) {
                shakeScreen = false;
                flipScreen = false;
                shakeTimer = 0;
            }
        }
        if (barHeight < barTarget) {
            barHeight += 4;
        } else if (barHeight > barTarget) {
            barHeight -= 4;
        }
        if (phase != 0 && fadeTime < fadeLength) {
            fadeTime += 50;
        }
    }

    private static void updateReady() {
        boolean ready = false;
        for (int i = 0; i < MAX_WINDOWS; i++) {
            int[] w = windows[i];
            if (w[8] == OPEN) {
                if (w[7] < w[6]) {
                    windowsReady = false;
                    return;
                }
                ready = true;
            }
        }
        windowsReady = ready;
    }

    /** Layer between the map and the actors; no overlay of this game uses it. */
    public static void drawBack(Graphics g) {
    }

    /** Layer over the actors: the windows. */
    public static void drawMid(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < MAX_WINDOWS; i++) {
            int[] w = windows[i];
            if (w[8] == OPEN || w[8] == CLOSING) {
                // The box grows from its centre: step / frames of its full size.
                int width = w[2] * w[7] / w[6];
                int height = w[3] * w[7] / w[6];
                int x = w[0] + (w[2] - width) / 2;
                int y = w[1] + (w[3] - height) / 2;
                if (width > 0 && height > 0) {
                    GameUtil.fillQuad(g, x, y, width, height, w[5]);
                    g.setColor(0xFFFFFF);
                    g.drawRect(x, y, width - 1, height - 1);
                    if (w[4] != 1 && width > 4 && height > 4) {
                        g.setColor(0x808080);
                        g.drawRect(x + 2, y + 2, width - 5, height - 5);
                    }
                }
            }
        }
    }

    /** Layer over the floating numbers: the screen flash and the cinematic bars. */
    public static void drawTop(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (flipScreen && (shakeTimer & 2) == 0) {
            GameUtil.fillQuad(g, 0, 0, 240, 320, 0x80FFFFFF);
        }
        if (barHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, barHeight);
            g.fillRect(0, 320 - barHeight, 240, barHeight);
        }
    }

    /** Front layer: the fade to black. */
    public static void drawFront(Graphics g) {
        if (phase != 0 && fadeLength > 0) {
            int alpha = fadeTime >= fadeLength ? 255 : 255 * fadeTime / fadeLength;
            if (alpha > 0) {
                g.setClip(0, 0, 240, 320);
                GameUtil.fillQuad(g, 0, 0, 240, 320, alpha << 24);
            }
        }
    }

    /** Hides every window; they stay allocated until closed or released. */
    public static void hideAll() {
        for (int i = 0; i < MAX_WINDOWS; i++) {
            if (windows[i][8] != FREE) {
                windows[i][8] = HIDDEN;
            }
        }
        windowsReady = false;
    }

    /** Frees every window at once and stops the fade. */
    public static void releaseAll() {
        for (int i = 0; i < MAX_WINDOWS; i++) {
            windows[i][8] = FREE;
        }
        mainWindow = subWindow = rewardWindow = -1;
        windowsReady = false;
        setFadePhase((byte) 0);
    }

    /** Starts closing every shown window. */
    public static void closeAll() {
        for (int i = 0; i < MAX_WINDOWS; i++) {
            closeWindow(i);
        }
    }

    /** Back to the start of a world: no windows, bars, fade or effects. */
    public static void resetAll() {
        releaseAll();
        barHeight = barTarget = 0;
        muted = shakeScreen = flipScreen = false;
        shakeTimer = 0;
    }

    /**
     * 0: a cinematic scene starts, the bars move in; 3: it ends, they move out.
     */
    public static void setBars(int mode) {
        barTarget = mode == 0 ? 24 : 0;
    }

    /**
     * Starts a fade of the given phase from time from (ms) over length ms.
     */
    public static void startFade(byte type, int from, int length) {
        phase = type;
        fadeTime = from;
        fadeLength = length;
    }

    public static void setFadePhase(byte p) {
        phase = p;
        fadeTime = 0;
    }

    public static int buildMask() {
        int m = 0;
        for (int i = 0; i < MAX_WINDOWS; i++) {
            if (windows[i][8] == OPEN || windows[i][8] == CLOSING) {
                m |= 1 << i;
            }
        }
        return m;
    }

    /**
     * Vibrates count times duration ms; strength is not used (MIDP has no strength).
     */
    public static void vibrate(int strength, int duration, int count) {
        if (CMIDlet.instance != null) {
            Display.getDisplay(CMIDlet.instance).vibrate(duration * count);
        }
    }
}

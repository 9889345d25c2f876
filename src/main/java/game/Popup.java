package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.KeyState;

/**
 * A modal message box that takes the whole frame and the raw keys: popup 3 at start, 7 the exit
 * entry (confirm ends the MIDlet), 11 "more games". Any other key closes it.
 */
public final class Popup {

    // The MIDlet the popups belong to.
    private static MIDlet midlet;
    private static short current = -1;

    private Popup() {
    }

    public static void init(MIDlet m) {
        midlet = m;
    }

    public static void open(short id) {
        current = id;
    }

    public static boolean isActive() {
        return current >= 0;
    }

    public static void hide(boolean close) {
        if (close) {
            current = -1;
        }
    }

    private static String textOf(short id) {
        switch (id) {
            case 3:
                return "\u6b22\u8fce\u8fdb\u5165\u6e38\u620f\uff01&\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
            case 7:
                return "\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f";
            case 11:
                return "\u66f4\u591a\u6e38\u620f&\u656c\u8bf7\u671f\u5f85";
        }
        return "";
    }

    public static void draw(Graphics g) {
        GameCanvas.clearScreen(g, 0);
        // Only popup 7 asks (OK / back); popup 3 says "press any key" itself.
        GameUtil.drawDialog(g, textOf(current), current == 7 ? "\u786e\u5b9a" : null,
                current == 3 ? null : "\u8fd4\u56de", 16777215, 0);
        // The frame of drawDialog's panel.
        g.setColor(16777215);
        g.drawRect(10, 96, 219, 125);
    }

    public static void handleKey(int keyCode) {
        int mask = KeyState.keyToMask(keyCode);
        if (current == 7 && (mask & 20480) != 0) {
            // Same way out as the exit prompt (state 8): the frame loop ends and destroys the MIDlet.
            current = -1;
            GameCanvas.running = false;
            return;
        }
        current = -1;
    }
}

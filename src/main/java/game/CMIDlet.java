/*
 * MIDlet entry point: the first startApp creates the single GameCanvas and shows it. The static
 * instance and gameScreen fields give other code access to both.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
    // ========== FIELDS ==========
    public static CMIDlet instance;
    public static GameCanvas gameScreen;

    public CMIDlet() {
        instance = this;
    }

    public void startApp() {
        // Reusing the existing canvas keeps game state when startApp runs again after a pause.
        if (gameScreen == null) {
            gameScreen = new GameCanvas();
        }
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
        instance = null;
        gameScreen = null;
    }
}

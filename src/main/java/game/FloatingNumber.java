/*
 * Keeps a static list of short-lived digit sprites that show a number on screen. spawnNumber
 * splits a value into decimal digits and queues one popup per digit. clearAll empties the list.
 * updateAndDraw is meant to run once per frame: it moves each popup, waits out its delay, then
 * renders and animates its sprite until the sprite reports flag 4.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.GameData;
import unnamed.Sprite;

public final class FloatingNumber {
    // ========== FIELDS ==========
    private int delayFrames = 0;
    private int holdFrames = 0;
    private int posX = 0;
    private int posY = 0;
    private int velX;
    private int velY;
    private int phase;
    private int state;
    private static Vector popups = new Vector();
    private Sprite sprite = null;

    public FloatingNumber() {
        velX = 0;
        velY = 0;
        phase = 0;
        state = 0;
    }

    // Spawns one floating sprite per decimal digit of value, 15 pixels apart.
    public static void spawnNumber(int id, int value, int x, int y, int style) {
        int digitCount = 0;
        int index;
        int divisor = 1;
        // Digits are counted by repeated division, so a value of 0 or below has no digits and
        // spawns nothing.
        for (index = value; index > 0; index /= 10) {
            ++digitCount;
        }
        // divisor becomes 10 to the power digitCount - 1, so the first division gives the leading
        // digit. For 305 the divisor starts at 100 and the digits come out as 3, 0, 5.
        for (index = 0; index < digitCount - 1; ++index) {
            divisor *= 10;
        }
        for (index = 0; index < digitCount; ++index) {
            int digit = value / divisor;
            value %= divisor;
            divisor /= 10;
            FloatingNumber popup;
            (popup = new FloatingNumber()).posX = x + index * 15;
            popup.posY = y;
            popup.velX = 0;
            // velY of -1 moves each popup up one pixel per updateAndDraw call.
            popup.velY = -1;
            popup.phase = 0;
            popup.state = 0;
            popup.delayFrames = 0;
            popup.holdFrames = 0;
            // A new popup's sprite is always null here, so each digit gets its own Sprite built on
            // animation 16.
            if (popup.sprite == null) {
                popup.sprite = new Sprite(GameData.animations[16]);
                // Animation.frames is shared static state, so it is pointed at GameData.frames
                // before the sprite is used.
                Animation.frames = GameData.frames;
                popup.sprite.setPosition(popup.posX, popup.posY);
            }
            if (style == 0) {
                popup.sprite.action = digit;
            } else {
                // Any nonzero style shifts the action by 10, to actions 10 to 19.
                popup.sprite.action = digit + 10;
            }
            (popup.sprite).frameTimer = 0;
            (popup.sprite).frame = 0;
            popups.addElement(popup);
        }
    }

    public static void clearAll() {
        while (0 < popups.size()) {
            popups.removeElementAt(0);
        }
    }

    public static void updateAndDraw(Graphics g) {
        int i;
        for (i = 0; i < popups.size(); ++i) {
            FloatingNumber popup;
            (popup = (FloatingNumber) popups.elementAt(i)).posX += popup.velX;
            popup.posY += popup.velY;
            (popup.sprite).setPosition(popup.posX, popup.posY);

            // Removing at i shifts later popups down one place, so i is decremented to avoid
            // skipping the next one.
            if (popup.sprite.hasFlag(4)) {
                popups.removeElementAt(i);
                --i;
            } else if (popup.delayFrames > 0) {
                // spawnNumber sets delayFrames and holdFrames to 0, so a spawned popup draws and
                // animates on its first pass.
                --popup.delayFrames;
            } else {
                if (popup.sprite.frameSet == null) {
                    // The message is only printed; the sprite is still rendered.
                    System.out.println("ERROR:>>\u7b56\u5212\u6ce8\u610f\uff1a\u62a5\u9519\u7684\u539f\u56e0\u662f\u5f39\u51fa\u6570\u5b57\u6ca1\u6709\u6dfb\u52a0\u5230\u573a\u666f\u4e2d\uff01");
                }
                Animation.frames = GameData.frames;
                (popup.sprite).render(g);
                // While holdFrames is positive, the current frame is drawn without advancing the
                // animation.
                if (popup.holdFrames <= 0) {
                    (popup.sprite).update();
                } else {
                    --popup.holdFrames;
                }
            }
        }
    }
}

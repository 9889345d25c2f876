/*
 * Picks a random spark image and a random point in rect, read as {x, y, width, height}. The
 * variants table makes spark1 three times as likely as spark3.
 */
package game;

import javax.microedition.lcdui.Image;

public final class SparkEffect {
    // ========== FIELDS ==========
    private static final short[] sparkVariants = new short[]{1, 1, 1, 2, 2, 3, 4, 5};
    private Image image;
    private int x;
    private int y;

    public SparkEffect(short[] rect) {
        image = GameUtil.loadImage("spark" + GameUtil.randomElement(sparkVariants));
        x = GameUtil.randomRange(rect[0], rect[0] + rect[2]);
        y = GameUtil.randomRange(rect[1], rect[1] + rect[3]);
    }
}

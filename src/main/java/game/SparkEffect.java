package game;

public final class SparkEffect {
    // ========== FIELDS ==========
    private static final short[] sparkVariants = new short[]{1, 1, 1, 2, 2, 3, 4, 5};

    public SparkEffect(short[] rect) {
        // Variant 1 is picked 3 times in 8, 2 twice, and 3 to 5 once each.
        GameUtil.loadImage("spark" + GameUtil.randomElement(sparkVariants));
        GameUtil.randomRange(rect[0], rect[0] + rect[2]);
        GameUtil.randomRange(rect[1], rect[1] + rect[3]);
    }
}

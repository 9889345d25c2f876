package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fonts, text metrics, the trigonometry tables and the help text. Everything is set up in the
 * static initialiser, because GameCanvas's static block reads it before anything else loads.
 */
public final class FontSet {

    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    public static final int lineHeight = defaultFont.getHeight();
    // Width of one CJK character.
    public static final int charWidth = defaultFont.charWidth('\u4e2d');
    // Line step of the intro text: the reveal runs 20 counts per line.
    public static final int lineSpacing = 20;

    // css colour index to RGB; index 0 is drawn as 6362122 by its reader.
    public static final int[] colors = {255, 255, 65280, 16711680, 16777215};

    // Text anchor of a uiform cell (its field 13), the ones drawWrappedText places: 0 top-left,
    // 1 top-centre, 2 bottom-centre, 3 bottom-left, 4 bottom-right.
    public static final int[] textAnchors = {Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER,
            Graphics.BOTTOM | Graphics.HCENTER, Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.RIGHT};

    // round(4096 * tan(i * pi / 128)), i = 0..32: a circle is 256 steps.
    public static final int[] atanTable = {0, 101, 201, 302, 403, 505, 608, 711, 815, 920, 1026, 1134,
            1243, 1353, 1466, 1580, 1697, 1816, 1937, 2062, 2189, 2320, 2455, 2594, 2737, 2885, 3038, 3197,
            3362, 3533, 3712, 3900, 4096};

    // round(4096 * cos(i * pi / 128)), i = 0..64.
    public static final int[] cosTable = {4096, 4095, 4091, 4085, 4076, 4065, 4052, 4036, 4017, 3996,
            3973, 3948, 3920, 3889, 3857, 3822, 3784, 3745, 3703, 3659, 3612, 3564, 3513, 3461, 3406, 3349,
            3290, 3229, 3166, 3102, 3035, 2967, 2896, 2824, 2751, 2675, 2598, 2520, 2440, 2359, 2276, 2191,
            2106, 2019, 1931, 1842, 1751, 1660, 1567, 1474, 1380, 1285, 1189, 1092, 995, 897, 799, 700, 601,
            501, 401, 301, 201, 101, 0};

    // round(4096 * sin(i * pi / 128)), i = 0..64.
    public static final int[] sinTable = {0, 101, 201, 301, 401, 501, 601, 700, 799, 897, 995, 1092,
            1189, 1285, 1380, 1474, 1567, 1660, 1751, 1842, 1931, 2019, 2106, 2191, 2276, 2359, 2440, 2520,
            2598, 2675, 2751, 2824, 2896, 2967, 3035, 3102, 3166, 3229, 3290, 3349, 3406, 3461, 3513, 3564,
            3612, 3659, 3703, 3745, 3784, 3822, 3857, 3889, 3920, 3948, 3973, 3996, 4017, 4036, 4052, 4065,
            4076, 4085, 4091, 4095, 4096};

    // Help pages: lines split at '&', 8 lines to a page.
    public static final String helpText = "\u6e38\u620f\u5e2e\u52a9"
            + "&4\u952e/\u5de6\u3001\u0036\u952e/\u53f3\uff1a\u79fb\u52a8"
            + "&2\u952e/\u4e0a\uff1a\u8df3\u8dc3"
            + "&8\u952e/\u4e0b\uff1a\u4e0b\u8e72"
            + "&1\u952e\u30013\u952e\uff1a\u659c\u5411\u8df3\u8dc3"
            + "&5\u952e/\u4e2d\u952e\uff1a\u653b\u51fb\u3001\u786e\u8ba4"
            + "&0\u952e\uff1a\u6280\u80fd\uff08\u6d88\u8017\u4f53\u529b\uff09"
            + "&#\u952e\uff1a\u98de\u884c\uff08\u5f00\u542f\u540e\uff09"
            + "&*\u952e\uff1a\u4efb\u52a1\u65e5\u5fd7"
            + "&\u5de6\u8f6f\u952e\uff1a\u6682\u505c\u83dc\u5355"
            + "&\u53f3\u8f6f\u952e\uff1a\u80cc\u5305\u3001\u8fd4\u56de"
            + "&\u5728\u80cc\u5305\u4e2d\u53ef\u4f7f\u7528\u836f\u5242\u548c\u53d8\u8eab\u5361\u7247"
            + "&\u6536\u96c6\u6750\u6599\u53ef\u5408\u6210\u836f\u5242"
            + "&\u6216\u5347\u7ea7\u88c5\u5907"
            + "&\u751f\u547d\u4f4e\u4e8e30%\u65f6\u81ea\u52a8\u4f7f\u7528\u751f\u547d\u836f\u5242";

    private FontSet() {
    }
}

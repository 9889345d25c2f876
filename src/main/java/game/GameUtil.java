/*
 * Shared static helpers: resource loading, random numbers, fixed-point trigonometry on a 256-step
 * circle, rectangle tests, byte decoding, int-array streams, and text drawing on a fixed 240 by
 * 320 screen. The trig methods scale results from FontSet tables down by 12 bits, and angleOf
 * inverts them through searchTable. The text routines build on drawOutlinedString.
 * drawScrollingText keeps its marquee position in two static fields between calls, so it tracks
 * one scrolling string at a time.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.DataLoader;
import unnamed.FontSet;

public final class GameUtil {
    // ========== FIELDS ==========
    private static int scrollOffset = 0;
    private static String scrollText = "";
    private static Random random = new Random();

    static {
        new Vector(1);
    }

    public static final Image loadImage(String name) {
        Image image = null;
        if (name == "") {
            return null;
        } else {
            try {
                // Images load from /bin/<name>.png. Any exception leaves image null, so a missing
                // file returns null instead of throwing.
                image = Image.createImage("/bin/" + name + ".png");
            } catch (Exception e) {
            }

            return image;
        }
    }

    public static int randomRange(int min, int max) {
        // The result lies in min..max inclusive; for example, randomRange(2, 5) takes a
        // non-negative value modulo 4 and adds 2.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static boolean rollPercent(int percent) {
        // This is true when the draw from 0 to 100 is below percent, so 30 passes on 30 of 101
        // outcomes, 0 never passes and 101 always does.
        return percent - randomRange(0, 100) > 0;
    }

    // Returns the direction of (dx, dy) on a 256-step circle.
    public static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        } else {
            int absX = dx >= 0 ? dx : -dx;
            int absY = dy >= 0 ? dy : -dy;
            int angle;
            // The smaller axis is divided by the larger and scaled by 4096, so the ratio stays
            // within 0 to 4096 and the table only covers an eighth of the circle. For steep
            // vectors, the angle is measured from the y axis and subtracted from 64, a quarter
            // turn.
            if (absX >= absY) {
                angle = searchTable((absY << 12) / absX);
            } else {
                angle = 64 - searchTable((absX << 12) / absY);
            }
            int result;
            // The first-quadrant angle is mirrored by the signs: negative dy gives 256 minus it,
            // negative dx gives 128 minus it, and both negative add 128. An angle of 10 with dx
            // negative and dy positive becomes 118.
            if (dx >= 0) {
                if (dy >= 0) {
                    result = angle;
                } else {
                    result = 256 - angle;
                }
            } else if (dy >= 0) {
                result = 128 - angle;
            } else {
                result = angle + 128;
            }

            return result;
        }
    }

    // Binary search in the arctangent table for the index closest to ratio.
    private static int searchTable(int ratio) {
        // Indices run 0 to 32. The search assumes atanTable rises with index and narrows low and
        // high around ratio as step halves from 8 to 0, making five comparisons.
        int high = 32;
        int mid = 16;
        int step = 16;
        int low = 0;

        int result;
        while (step > 0) {
            step >>= 1;
            if (FontSet.atanTable[mid] > ratio) {
                high = mid;
                mid -= step;
            } else {
                low = mid;
                mid += step;
            }
        }

        // The result is whichever bracketing index has the nearer table value; a tie goes to low.
        if (FontSet.atanTable[high] - ratio < ratio - FontSet.atanTable[low]) {
            result = high;
        } else {
            result = low;
        }

        return result;
    }

    public static int cosMul(int value, int angle) {
        int reduced = angle;
        int product;
        // The angle is folded into 0 to 64 by symmetry: 200 becomes 56, and 100 becomes 128 - 100
        // = 28.
        if (angle >= 128) {
            reduced = 256 - angle;
        }
        if (reduced > 64) {
            reduced = 128 - reduced;
        }
        product = value * FontSet.cosTable[reduced] >> 12;
        // Cosine is negated strictly between a quarter and three quarters of a turn, so 100
        // negates the product while 200 keeps it.
        if (angle > 64 && angle < 192) {
            return -product;
        }
        return product;
    }

    public static int sinMul(int value, int angle) {
        int reduced = angle;

        int product;
        if (angle >= 128) {
            reduced = 256 - angle;
        }

        if (reduced > 64) {
            reduced = 128 - reduced;
        }

        product = value * FontSet.sinTable[reduced] >> 12;
        // Sine is negated only past half a turn, so 200 uses index 56 and negates, while 128
        // itself stays positive.
        if (angle <= 128) {
            return product;
        } else {
            return -product;
        }
    }

    public static int approxHypot(int dx, int dy) {
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        // The length is estimated as the larger axis plus 0.375 of the smaller (minus a half,
        // minus a quarter, plus an eighth). For 3 and 4 it gives 7 - 1 - 0 + 0 = 6 against a true
        // 5.
        return absX > absY ? absX + absY - (absY >> 1) - (absY >> 2) + (absY >> 3) : absX + absY - (absX >> 1) - (absX >> 2) + (absX >> 3);
    }

    public static boolean rectsOverlap(short[] first, short[] second) {
        // Rectangles are {left, top, right, bottom}. One whose left equals its right never
        // overlaps, and touching edges count as overlap.
        return first[0] != first[2] && second[0] != second[2] && first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1];
    }

    public static final void offsetRect(short[] rect, int dx, int dy) {
        rect[0] = (short) (rect[0] + dx);
        rect[2] = (short) (rect[2] + dx);
        rect[1] = (short) (rect[1] + dy);
        rect[3] = (short) (rect[3] + dy);
    }

    public static void clearScreen(Graphics g, int x, int y, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
    }

    public static final void fillQuad(Graphics g, int x, int y, int width, int height, int argb) {
        // Corners run clockwise from the top-left. DirectGraphics.fillPolygon honours the alpha
        // byte of argb, so the fill can be translucent.
        int[] xs = new int[]{x, x + width, x + width, x};
        int[] ys = new int[]{y, y, y + height, y + height};
        DirectUtils.getDirectGraphics(g).fillPolygon(xs, 0, ys, 0, 4, argb);
    }

    public static final int bytesToInt(byte[] data, int offset, int length) {
        int result = 0;

        // The data is read big-endian, with the byte at offset most significant. Each shifted byte
        // is masked to its own 8 bits so a negative byte's sign extension cannot spill higher. For
        // bytes {1, 2} with length 2, the result is 256 + 2 = 258.
        for (int index = length - 1; index >= 0; --index) {
            int shift = length - index - 1 << 3;
            result |= data[offset + index] << shift & 255 << shift;
        }

        // Lengths 1 and 2 are sign-extended, so the bytes -1 and -2 read as a 2-byte value give
        // -2. Length 3 stays unsigned.
        switch (length) {
            case 1:
                result = (byte) result;
                break;
            case 2:
                result = (short) result;
        }

        return result;
    }

    public static final void drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int color, int outlineColor) {
        if (text != null && text != "") {
            // A different string restarts the marquee at offset 0; the same string keeps scrolling
            // from the stored offset.
            if (!scrollText.equals(text)) {
                scrollOffset = 0;
                scrollText = text;
            }
            g.setClip(x, y, width - 3, height);
            drawOutlinedString(g, text, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT, color, outlineColor);
            // Each call moves the text 6 pixels left. Once the offset passes the string's width in
            // FontSet.defaultFont, an offset of -width brings the text back in from the box's
            // right edge.
            scrollOffset = scrollOffset + 6;
            if (scrollOffset > FontSet.defaultFont.stringWidth(text)) {
                scrollOffset = -width;
            }

            g.setClip(0, 0, 240, 320);
        }
    }

    public static final DataInputStream openDataStream(String name) {
        String path = "bin/" + name;
        return new DataInputStream(GameUtil.class.getResourceAsStream("/" + path));
    }

    public static final void drawDigits(Graphics g, Image image, String text, int x, int y, int anchor, int cellCount, int overlap) {
        // image is a strip of cellCount equal cells. Cells 0-9 are digits, then ':' 10, '-' 11,
        // '/' 12, '+' 13, '*' 14 and '#' 15, so a strip for those holds 16 cells.
        int cellWidth = image.getWidth() / cellCount;
        int cellHeight = image.getHeight();

        // A space draws nothing but still uses its slot, since positions come from the character
        // index. Any other character not in the switch maps to its code minus '0'.
        for (int index = 0; index < text.length(); ++index) {
            int cell;
            switch (text.charAt(index)) {
                case ' ':
                    continue;
                case '#':
                    cell = 15;
                    break;
                case '*':
                    cell = 14;
                    break;
                case '+':
                    cell = 13;
                    break;
                case '-':
                    cell = 11;
                    break;
                case '/':
                    cell = 12;
                    break;
                case ':':
                    cell = 10;
                    break;
                default:
                    cell = text.charAt(index) - 48;
            }

            // Anchor 40 is Graphics.BOTTOM | RIGHT, so positions count back from the last
            // character, which sits at x. Otherwise each cell starts cellWidth - overlap + 1
            // pixels after the previous one; cellWidth 10 and overlap 2 give x, x + 9, x + 18.
            if (anchor == 40) {
                g.drawRegion(image, cellWidth * cell, 0, cellWidth, cellHeight, 0, x - (cellWidth - overlap) * (text.length() - 1 - index) - (text.length() - 1 - index), y, anchor);
            } else {
                g.drawRegion(image, cellWidth * cell, 0, cellWidth, cellHeight, 0, x + (cellWidth - overlap) * index + index, y, anchor);
            }
        }

    }

    public static final void writeIntArray(int[] values, DataOutputStream stream) throws IOException {
        // The format is an int count followed by that many ints, which readIntArray reads back in
        // the same order.
        int length = values.length;
        stream.writeInt(length);

        for (int index = 0; index < length; ++index) {
            stream.writeInt(values[index]);
        }

    }

    public static final int[] readIntArray(DataInputStream stream) throws IOException {
        int length = stream.readInt();
        int[] values = new int[length];

        for (int index = 0; index < length; ++index) {
            values[index] = stream.readInt();
        }

        return values;
    }

    public static short makeShort(byte high, byte low) {
        // The low byte is masked to 0..255 so its sign cannot overwrite the high byte; high 1 and
        // low -1 give 511.
        return (short) (high << 8 | low & 255);
    }

    // x == -1 centres the text horizontally; a negative outlineColor draws no outline.
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        if (x == -1) {
            // Centring measures with FontSet.defaultFont, not the font set on g.
            x = (240 - FontSet.defaultFont.stringWidth(text)) / 2;
        }

        // The outline is the text drawn one pixel left, right, up and down, with the main colour
        // drawn over it last.
        if (outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }

        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // Walks the line between the two points in tile steps and fails on tile type 10.
    public static boolean isPathClear(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        // The line is sampled twice per tile along the longer axis, and at least once, in 8.8
        // fixed point. From (0, 0) to (64, 0) this gives 8 steps of 8 pixels, checking x = 8, 16
        // and on up to 64. The start point itself is never tested.
        int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
        if (steps <= 0) {
            steps = 1;
        }

        int stepX = (dx << 8) / steps;
        int stepY = (dy << 8) / steps;
        int posX = fromX << 8;
        int posY = fromY << 8;

        for (int step = 0; step < steps; ++step) {
            posX += stepX;
            posY += stepY;
            if (DataLoader.tileAt((posX >> 8) / 16, (posY >> 8) / 16) == 10) {
                return false;
            }
        }

        return true;
    }

    public static final void drawDialog(Graphics g, String message, String leftLabel, String rightLabel, int color, int unusedArg) {
        g.setClip(0, 0, 240, 320);
        // The panel at (10, 96), 220 by 126, uses fillQuad so its alpha applies. The message wraps
        // within 220 by 116 from y 104, and the labels sit at the panel's lower corners on y 212.
        fillQuad(g, 10, 96, 220, 126, 1879048192);
        drawWrappedText(g, message, 0, 10, 104, 220, 116, Graphics.TOP | Graphics.HCENTER, color, 0);
        if (leftLabel != null) {
            drawOutlinedString(g, leftLabel, 15, 212, Graphics.BOTTOM | Graphics.LEFT, color, 0);
        }

        if (rightLabel != null) {
            drawOutlinedString(g, rightLabel, 225, 212, Graphics.BOTTOM | Graphics.RIGHT, color, 0);
        }

    }

    static String[] wrapText(String text, Font font, int unusedArg) {
        // Lines break at '|' or '&', or before a character that would push the line past 220
        // pixels in font. Separators are dropped, two in a row add an empty line, and an empty
        // string returns null.
        Vector lines = new Vector(8, 5);
        int lineWidth = 0;
        StringBuffer buffer = new StringBuffer();
        int index;
        int length = text.length();
        char ch;
        for (index = 0; index < length; ++index) {
            if ((ch = text.charAt(index)) == '|' || ch == '&') {
                lines.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            } else {
                if ((lineWidth = font.stringWidth(buffer.toString())) + font.charWidth(ch) > 220) {
                    lines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }

                buffer.append(ch);
            }
        }

        if (index == length && buffer.length() > 0) {
            lines.addElement(buffer.toString());
        }

        if ((index = lines.size()) > 0) {
            String[] result = new String[index];

            for (int line = 0; line < index; ++line) {
                result[line] = (String) lines.elementAt(line);
            }

            return result;
        } else {
            return null;
        }
    }

    public static void drawLines(String[] lines, int x, int y, int width, int height, int color) {
        for (int index = 0; index < lines.length; ++index) {
            // Lines go to GameCanvas.graphics centred on x 120, with bottoms from y 140 stepping
            // by FontSet.lineSpacing, and an outline colour of -1 so none is drawn.
            drawOutlinedString(GameCanvas.graphics, lines[index], 120, 140 + FontSet.lineSpacing * index, Graphics.BOTTOM | Graphics.HCENTER, 16777215, -1);
        }

    }

    // Draws text wrapped inside rect {x, y, width, height}, centred horizontally.
    public static final int drawTextInRect(Graphics g, String text, int p, short[] rect, int color, int mincolor, int maxcolor) {
        return drawWrappedText(g, text, 1, rect[0], rect[1], rect[2], rect[3], Graphics.TOP | Graphics.HCENTER, 16510261, -1);
    }

    // Breaks s at '&' or when a line exceeds w, draws each line and returns the height used.
    public static int drawWrappedText(Graphics g, String s, int yOffset, int x, int y, int w, int h, int anchor, int color, int outlineColor) {
        String line = null;
        int lineWidth = 0;
        int drawX = x;
        int drawY = y;
        int nextY = 0;
        int start = 0;

        int length = s.length();
        // '&' ends a line without itself, overflow ends it before the current character, and the
        // last character flushes the remainder.
        for (int index = 0; index < length; index++) {
            lineWidth += g.getFont().charWidth(s.charAt(index));
            if (s.charAt(index) == '&') {
                line = s.substring(start, index);
                start = index + 1;
                lineWidth = 0;
            } else if (lineWidth > w) {
                // Stepping index back makes the loop's increment revisit the overflowing
                // character, so it is measured again at the start of the next line.
                index--;
                line = s.substring(start, index + 1);
                lineWidth = 0;
                start = index + 1;
            } else if (index == s.length() - 1) {
                line = s.substring(start, index + 1);
                lineWidth = 0;
            }
            if (line != null) {
                g.setClip(x, y, w, h);
                // The anchors are Graphics constants: 17 is TOP | HCENTER, 33 is BOTTOM | HCENTER,
                // 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT. Each moves the draw point to the
                // matching spot of the box.
                switch (anchor) {
                    case 17:
                        drawX = x + (w >> 1);
                        break;
                    case 33:
                        drawX = x + (w >> 1);
                        drawY = y + h;
                        break;
                    case 36:
                        drawY = y + h;
                        break;
                    case 40:
                        drawX = x + w;
                        drawY = y + h;
                        break;
                    default:
                        break;
                }
                drawOutlinedString(g, line, drawX, drawY + yOffset, anchor, color, outlineColor);
                nextY = drawY += g.getFont().getHeight() + 2;
                line = null;
                g.setClip(0, 0, 240, 320);
            }
        }
        // The result is the height used; two lines in a 12-pixel font advance by 14 each and
        // return 28.
        return nextY - y;
    }

    public static void sortAscending(int[] values) {
        int i;
        // This is an in-place bubble sort in which pass i carries the smallest remaining value
        // down to index i - 1. {3, 1, 2} becomes {1, 3, 2} after pass 1, then {1, 2, 3}.
        for (i = 1; i < values.length; ++i) {
            for (int j = values.length - 1; j >= i; --j) {
                if (values[j] < values[j - 1]) {
                    int swap = values[j - 1];
                    values[j - 1] = values[j];
                    values[j] = swap;
                }
            }
        }
    }

    public static final int randomElement(short[] source) {
        // Every index is equally likely. An empty array makes randomRange take a modulo by zero,
        // which throws ArithmeticException.
        return source[randomRange(0, source.length - 1)];
    }
}

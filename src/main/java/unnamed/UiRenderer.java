/*
 * Lays out and draws UI animations from two resources: uiform.bin holds cell records whose
 * rectangle and action fields place a sprite, and uires.bin supplies the animations. The
 * constructor must run before any draw call; it reads the table on every call but loads the
 * animations once. Each draw method points the shared Animation.frames at frameLists before
 * rendering, and the two cycle methods restore the earlier value afterwards. Scrolling text and
 * marquee timers and offsets live in static fields, so only one text of each kind animates at a
 * time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import game.CraftMenu;
import game.GameCanvas;
import game.GameUtil;

public final class UiRenderer {

    public static int textScrollOffset = 0;
    public static int textScrollFlag = 0;
    /**
     * Indexed [category][record][field] with 18 shorts per record; field 3 is the sprite action
     * and fields 9 to 12 are x, y, width and height.
     */
    private static short[][][] cellData;
    private static String[] names;
    private static short[][] nameData;
    private static short currentAction;
    public static Animation[] frameSprites = new Animation[124];
    public static Frame[] frameLists = new Frame[124];
    public static Sprite titleSprite;
    public static Sprite panelSprite;
    private static Sprite arrowSprite;
    public static Sprite menuSprite;
    public static Sprite statusSprite;
    public static Sprite introSprite;
    public static Sprite loadingSprite;
    private static int frameIndex = 0;
    public static int textScrollY = 0;
    public static int textReset = 0;
    private static int scrollDelay = 1500;
    private static long scrollStart;
    private static int marqueeState = 0;
    private static int marqueeOffset = 0;
    private static long marqueeStart = 0;
    private static long marqueeDelay = 1500;

    public UiRenderer() {
        DataInputStream dataStream = null;
        try {
            dataStream = GameUtil.openDataStream("uiform.bin");
            readNames(dataStream);
            readCells(dataStream);
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Loaded only while the first slot is empty, so later constructors reuse the same sprites.
        if (frameSprites[0] == null) {
            Animation.loadAnimations("uires.bin", new int[]{0, 1, 2}, frameSprites, frameLists);
            titleSprite = new Sprite(frameSprites[0], 0, 0, 0);
            menuSprite = new Sprite(frameSprites[0], 0, 0, 0);
            panelSprite = new Sprite(frameSprites[1], 0, 0, 0);
            arrowSprite = new Sprite(frameSprites[1], 0, 0, 0);
            new Sprite(frameSprites[2], 0, 0, 0);
            statusSprite = new Sprite(frameSprites[2], 0, 0, 0);
        }
        textScrollOffset = 0;
        textScrollFlag = 0;
    }

    private static void readNames(DataInputStream stream) throws IOException {
        // Layout: a count, then for each entry a length, that many shorts and a UTF string.
        int count = stream.readShort();
        names = new String[count];
        nameData = new short[count][];
        for (int i = 0; i < count; i++) {
            int len = stream.readShort();
            nameData[i] = new short[len];
            for (int j = 0; j < len; j++) {
                nameData[i][j] = stream.readShort();
            }
            names[i] = stream.readUTF();
        }
    }

    private static void readCells(DataInputStream stream) throws IOException {
        // Layout: a group count, then for each group a record count followed by 18 shorts per
        // record.
        int groupCount = stream.readShort();
        cellData = new short[groupCount][][];
        for (int i = 0; i < groupCount; i++) {
            int recordCount = stream.readShort();
            cellData[i] = new short[recordCount][];
            for (int j = 0; j < recordCount; j++) {
                cellData[i][j] = new short[18];
                for (int k = 0; k < 18; k++) {
                    cellData[i][j][k] = stream.readShort();
                }
            }
        }
    }

    public static short getPreset(int category, int index) {
        return cellData[3][1][2];
    }

    private static short readCell(int category, int index) {
        return cellData[category][index][3];
    }

    public static short[] getCellRect(int category, int index) {
        // Returns a new array each call. Example: fields 9 to 12 of 10, 20, 100, 40 put the centre
        // the draw methods use at (60, 40).
        short[] rect = new short[4];
        System.arraycopy(cellData[category][index], 9, rect, 0, 4);
        return rect;
    }

    public static short getCellAnchor(int category, int col) {
        return (short) GameCanvas.getTextAnchor(cellData[2][4][13]);
    }

    /**
     * Plays the action of record col in category 4 once, drawing and advancing one frame per call.
     * At the last frame it holds there and sets CraftMenu.dirty true, which stays false while
     * frames remain. A negative action draws nothing and sets dirty true.
     */
    public static void drawFrame(Graphics canvas, int category, int col) {
        currentAction = readCell(4, col);
        short[] rect = getCellRect(4, col);
        int centerX = rect[0] + rect[2] / 2;
        int centerY = rect[1] + rect[3] / 2;
        panelSprite.setX(centerX);
        panelSprite.setY(centerY);
        if (currentAction < 0) {
            CraftMenu.dirty = true;
            return;
        }
        panelSprite.action = currentAction;
        Animation.frames = frameLists;
        panelSprite.render(canvas);
        panelSprite.frame++;
        if (panelSprite.frame > panelSprite.getFrameCount(currentAction) - 1) {
            panelSprite.frame = panelSprite.getFrameCount(currentAction) - 1;
            CraftMenu.dirty = true;
            return;
        }
        CraftMenu.dirty = false;
    }

    public static void drawTitle(Graphics canvas, int x, int y) {
        placeSprite(6, 1);
        titleSprite.render(canvas);
        // Advancing after the render makes the next call draw the following frame.
        titleSprite.update();
    }

    public static void drawSprite(Sprite sprite, Graphics canvas, int x, int y, int col) {
        short[] rect = getCellRect(1, col);
        int centerX = rect[0] + rect[2] / 2;
        int centerY = rect[1] + rect[3] / 2;
        sprite.setX(centerX);
        sprite.setY(centerY);
        // Set only when it differs, so a running action 6 is not set again on each call.
        if (sprite.action != 6) {
            sprite.setAction(6);
        }
        Animation.frames = frameLists;
        sprite.update();
        sprite.render(canvas);
    }

    public static void drawSpriteWithFrame(Sprite sprite, Graphics canvas, int action, int frame, int category, int col) {
        short[] rect = getCellRect(category, col);
        int centerX = rect[0] + rect[2] / 2;
        int centerY = rect[1] + rect[3] / 2;
        sprite.setX(centerX);
        sprite.setY(centerY);
        sprite.setAction(action);
        Animation.frames = frameLists;
        sprite.frame = frame;
        sprite.render(canvas);
    }

    public static void drawSpriteCycle(Sprite sprite, Graphics canvas, int action, int maxFrame, int centerX, int centerY, boolean vertical) {
        sprite.setX(centerX);
        sprite.setY(centerY);
        sprite.setAction(action);
        Frame[] saved = Animation.frames;
        Animation.frames = frameLists;
        // frameIndex is shared with drawSpriteCycleFrom. Each frame shows for two calls: with
        // maxFrame 5, indices 0 to 5 give frames 0, 0, 1, 1, 2, 2, then the index wraps to 0.
        if (frameIndex > maxFrame) {
            frameIndex = 0;
        }
        sprite.frame = frameIndex / 2;
        frameIndex++;
        sprite.render(canvas);
        Animation.frames = saved;
    }

    public static void drawSpriteCycleFrom(Sprite sprite, Graphics canvas, int action, int startFrame, int maxFrame, int centerX, int centerY, boolean vertical) {
        sprite.setX(centerX);
        sprite.setY(centerY);
        sprite.setAction(action);
        Frame[] saved = Animation.frames;
        Animation.frames = frameLists;
        // Here each call is one frame, and the wrap goes to startFrame instead of 0.
        if (frameIndex > maxFrame) {
            frameIndex = startFrame;
        }
        sprite.frame = frameIndex;
        frameIndex++;
        sprite.render(canvas);
        Animation.frames = saved;
    }

    public static void drawTitleSprite(Graphics canvas, int x, int y, int category, int col) {
        titleSprite.setX(120);
        titleSprite.setY(160);
        titleSprite.setAction(13);
        Animation.frames = frameLists;
        titleSprite.frame = 0;
        titleSprite.render(canvas);
    }

    public static void placeSprite(int category, int col) {
        currentAction = readCell(category, col);
        short[] rect = getCellRect(category, col);
        int centerX = rect[0] + rect[2] / 2;
        int centerY = rect[1] + rect[3] / 2;
        titleSprite.setX(centerX);
        titleSprite.setY(centerY);
        titleSprite.setAction(currentAction);
        Animation.frames = frameLists;
    }

    public static final void drawScrollingText(Graphics canvas, String text, int x, int y, int anchor, int startX, int startY, int width, int height) {
        if (text != null && text != "") {
            short[] rect = getCellRect(2, 4);
            // A nonzero textReset restarts at the top and restamps the time the delay counts from.
            if (textReset != 0) {
                textScrollY = 0;
                textReset = 0;
                scrollStart = System.currentTimeMillis();
            }
            int textHeight = GameUtil.drawWrappedText(canvas, text, textScrollY, rect[0], rect[1], rect[2], rect[3], anchor, 15984538, -1);
            // After scrollDelay ms, text taller than cell (2, 4) rises one pixel per call; once
            // scrolled past its whole height it restarts from the cell's bottom, rect[3].
            if (System.currentTimeMillis() - scrollStart >= scrollDelay && textHeight > rect[3]) {
                textScrollY--;
            }
            if (-textScrollY > textHeight) {
                textScrollY = rect[3];
            }
            return;
        }
    }

    public static void drawMarquee(Graphics canvas, String text, Rect bounds, int x, int y, int color) {
        if (text != null && text != "") {
            int needsScroll = 0;
            // Decided anew each call: marqueeState 0, marqueeDelay elapsed since marqueeStart, and
            // a width estimate of character count times one wide glyph's width that exceeds
            // bounds.width.
            if (marqueeState == 0 && System.currentTimeMillis() - marqueeStart >= marqueeDelay && text.length() * canvas.getFont().stringWidth("\u5bbd") > bounds.width) {
                needsScroll = 1;
            }
            int scrollOffset = needsScroll != 0 ? marqueeOffset : 0;
            // The clip reaches 4 pixels above and 30 below the bounds; the string's bottom-left
            // sits on the bottom edge, shifted left by the offset.
            canvas.setClip(bounds.x, bounds.y - 4, bounds.width, bounds.height + 30);
            canvas.setColor(15984538);
            canvas.drawString(text, bounds.x - scrollOffset, bounds.y + bounds.height, Graphics.BOTTOM | Graphics.LEFT);
            if (needsScroll != 0) {
                // 3 pixels per call; past the full string width the offset becomes -bounds.width,
                // so the text comes back in from the right edge.
                marqueeOffset += 3;
                if (marqueeOffset > canvas.getFont().stringWidth(text)) {
                    marqueeOffset = (short) (-bounds.width);
                }
            }
            return;
        }
    }

    public static void resetMarquee(int index) {
        // Only a nonzero state is cleared, which also restarts the delay timer.
        if (marqueeState != 0) {
            marqueeState = 0;
            marqueeOffset = 0;
            marqueeStart = System.currentTimeMillis();
        }
    }

    /**
     * Same as drawFrame but uses arrowSprite, wraps to frame 0, and does not touch CraftMenu.dirty.
     */
    public static void drawLoopFrame(Graphics canvas, int type, int col, boolean monster) {
        currentAction = readCell(4, col);
        short[] rect = getCellRect(4, col);
        int centerX = rect[0] + rect[2] / 2;
        int centerY = rect[1] + rect[3] / 2;
        arrowSprite.setX(centerX);
        arrowSprite.setY(centerY);
        arrowSprite.action = currentAction;
        Animation.frames = frameLists;
        arrowSprite.render(canvas);
        arrowSprite.frame++;
        if (arrowSprite.frame > arrowSprite.getFrameCount(currentAction) - 1) {
            arrowSprite.frame = 0;
        }
    }
}

// Stand-in for the Nokia UI API's DirectGraphics (a device API that no registry serves): fills a
// polygon row by row with drawRGB, so the colour's alpha byte makes the fill translucent.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, ys[yOff + i]);
            bottom = Math.max(bottom, ys[yOff + i]);
        }
        // Spans are cut to the clip and to the 240x320 screen: MicroEmulator's drawRGB writes
        // outside the clip, and fails past the edge of the image.
        int clipLeft = Math.max(g.getClipX(), -g.getTranslateX());
        int clipRight = Math.min(g.getClipX() + g.getClipWidth(), SCREEN_WIDTH - g.getTranslateX());
        top = Math.max(top, Math.max(g.getClipY(), -g.getTranslateY()));
        bottom = Math.min(bottom, Math.min(g.getClipY() + g.getClipHeight(), SCREEN_HEIGHT - g.getTranslateY()));
        int[] row = new int[0];
        for (int y = top; y < bottom; y++) {
            // Even-odd rule at the middle of the pixel row.
            int left = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int x1 = xs[xOff + j], y1 = ys[yOff + j], x2 = xs[xOff + i], y2 = ys[yOff + i];
                if ((y1 <= y) != (y2 <= y)) {
                    int x = x1 + (int) ((long) (x2 - x1) * (2 * (y - y1) + 1) / (2 * (y2 - y1)));
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            left = Math.max(left, clipLeft);
            right = Math.min(right, clipRight);
            int width = right - left;
            if (width <= 0) {
                continue;
            }
            if (row.length < width) {
                row = new int[width];
                for (int k = 0; k < width; k++) {
                    row[k] = argb;
                }
            }
            g.drawRGB(row, 0, width, left, y, width, 1, true);
        }
    }
}

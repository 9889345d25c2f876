package unnamed;

import game.GameUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The current map: its size in pixels and the drawing of its tiles at the camera scroll over the
 * scene backdrop (bin/bg<scene>.png, optional), which drifts with the scroll when scene flag 2 or 4
 * is set (Camera.update).
 */
public class Background {
	public static Background map;
	/** Set on every state switch: the next scrollTo recomputes the visible cells. */
	public static boolean needsRedraw;
	public static Image image;
	public static int offset;
	public int width;
	public int height;
	private int[] tileColors;
	private int firstCol;
	private int firstRow;
	private int lastCol;
	private int lastRow;

	public Background(DataLoader loader) {
		width = DataLoader.columns << 4;
		height = DataLoader.rows << 4;
		tileColors = loader.tileColors;
		firstCol = -1;
		map = this;
	}

	public static void init() {
		map = null;
		image = null;
		offset = 0;
		needsRedraw = true;
	}

	/** Loads the scene backdrop; a scene without one gets none. */
	public static void load(int sceneType) {
		image = GameUtil.loadImage("bg" + sceneType);
		offset = 0;
	}

	/** Keeps the range of cells the 240 x 320 view at (x, y) covers. */
	public void scrollTo(int x, int y, boolean force) {
		int col = x >> 4;
		int row = y >> 4;
		if (force || needsRedraw || col != firstCol || row != firstRow) {
			needsRedraw = false;
			firstCol = Math.max(col, 0);
			firstRow = Math.max(row, 0);
			lastCol = Math.min(x + 240 >> 4, DataLoader.columns - 1);
			lastRow = Math.min(y + 320 >> 4, DataLoader.rows - 1);
		}
	}

	public void draw(Graphics g, int x, int y) {
		g.setClip(0, 0, 240, 320);
		if (image != null) {
			int w = image.getWidth();
			int left = offset > 0 ? offset - w : offset;
			for (; left < 240; left += w) {
				g.drawImage(image, left, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (DataLoader.tiles == null) {
			return;
		}
		for (int row = firstRow; row <= lastRow; ++row) {
			for (int col = firstCol; col <= lastCol; ++col) {
				int tile = DataLoader.tiles[row * DataLoader.columns + col];
				int type = tile & 0x3f;
				if (type == 0 || type >= tileColors.length) {
					continue;
				}
				g.setColor(tileColors[type]);
				int px = (col << 4) - x;
				int py = (row << 4) - y;
				if (type >= 4 && type <= 6 || type == 8 || type == 9 || type == 12) {
					// a slope, filled up to the ground line Actor.moveWithCollision snaps to; it
					// rises to the right with bit 0x80 set, to the left without
					int left = (tile & 0x80) != 0 ? 0 : 16;
					int right = 16 - left;
					if (type <= 6) {
						left = ((6 - type << 4) + left) / 3;
						right = ((6 - type << 4) + right) / 3;
					} else if (type <= 9) {
						left = ((9 - type << 4) + left) / 2;
						right = ((9 - type << 4) + right) / 2;
					}
					g.fillTriangle(px, py + 16, px + 16, py + 16, px + 16, py + 16 - right);
					g.fillTriangle(px, py + 16, px + 16, py + 16 - right, px, py + 16 - left);
				} else {
					g.fillRect(px, py, 16, 16);
				}
			}
		}
	}

	/** Frees the tile grid and the backdrop (the same for both kinds of release). */
	public void release(boolean releaseAll) {
		DataLoader.tiles = null;
		DataLoader.columns = 0;
		DataLoader.rows = 0;
		image = null;
	}
}

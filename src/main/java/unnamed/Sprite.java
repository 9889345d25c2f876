package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Sprite extends Entity {
	private int posX;
	private int posY;

	public Sprite(Animation animation) {
		super(animation);
	}

	public Sprite(Animation animation, int x, int y) {
		super(animation);
		posX = x;
		this.posY = y;
	}

	public Sprite(Animation animation, int x, int y, int initialAction) {
		super(animation);
		posX = x;
		this.posY = y;
		setAction(initialAction);
	}

	public final void setPosition(int x, int y) {
		posX = x;
		this.posY = y;
	}

	public final void setX(int x) {
		posX = x;
	}

	public final void setY(int y) {
		this.posY = y;
	}

	/**
	 * Draws in world space: the camera scroll is subtracted, so posX 100 with scrollX 40 lands at
	 * 60. Nothing is drawn while action or frame is negative.
	 */
	public final void render(Graphics graphics, short[] bounds) {
		boolean mirror = getDirection() == -1;
		if (action >= 0 && frame >= 0) {
			drawFrame(graphics, action, frame, posX - Camera.scrollX, posY - Camera.scrollY,
					mirror, bounds);
			return;
		}
	}

	/**
	 * Draws at posX and posY unchanged, with no camera offset and no bounds.
	 */
	public final void render(Graphics graphics) {
		boolean mirror = getDirection() == -1;
		if (action >= 0 && frame >= 0) {
			drawFrame(graphics, action, frame, posX, posY, mirror, null);
			return;
		}
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of an animation file: an int length followed by that many bytes of PNG.
 */
public final class Frame {
	public Image image;

	public static Frame read(DataInputStream stream) throws IOException {
		byte[] data = new byte[stream.readInt()];
		stream.readFully(data);
		Frame frame = new Frame();
		frame.image = Image.createImage(data, 0, data.length);
		return frame;
	}

	/**
	 * Draws the image with its top-left corner at x, y; mirrored turns it left to right in place.
	 */
	final void draw(Graphics g, int x, int y, boolean mirror) {
		if (image == null) {
			return;
		}
		if (mirror) {
			// 2 is TRANS_MIRROR of javax.microedition.lcdui.game.Sprite.
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void release() {
		image = null;
	}
}

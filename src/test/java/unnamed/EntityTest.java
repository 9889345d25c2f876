/*
 * Drives Sprite with a hand-built two-key Animation. run records the frame after each update, so
 * the tests check step timing, looping (flag 4) and holding the last key (flag 8). A stub Graphics
 * records where and how render draws frame 7, plain and mirrored.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EntityTest {

	/** Action 0: key 0 for 2 ticks, then key 1 for 3 ticks. Key k draws frame 7 at (2 + 2k, -6). */
	private static Animation twoStepAction() {
		Animation a = new Animation();
		a.frameCount = 1;
		a.frameIds = new short[] {7};
		a.frameMap = new short[] {7};
		// Each key takes three values from valueTable (frame id, x, y), so key 0 starts at 0 and
		// key 1 starts at 3.
		a.keyOffsets = new short[] {0, 3, 6};
		a.valueTable = new int[] {7, 2, -6, 7, 4, -6};
		a.weightOffsets = new short[] {0, 2};
		// Pairs of key and tick count; weightOffsets {0, 2} gives action 0 both pairs.
		a.pairTable = new short[] {0, 2, 1, 3};
		// Two boxes of left, top, right, bottom; mirroring turns -3..5 into -5..3, as the last
		// test checks.
		a.boxA = new short[] {-3, -10, 5, 0, -3, -10, 5, 0};
		a.boxB = new short[8];
		a.timing = new byte[10];
		return a;
	}

	private static int[] run(Sprite s, int ticks) {
		int[] frames = new int[ticks];
		for (int i = 0; i < ticks; i++) {
			s.update();
			frames[i] = s.frame;
		}
		return frames;
	}

	@Test
	public void framesAdvanceByTheirDurationsAndLoopMarkingEachPass() {
		Sprite s = new Sprite(twoStepAction());
		// The sprite starts on key 0's first tick, so one update still shows 0 and the next three
		// show 1. The fifth wraps to 0 and sets flag 4, while the next four end on key 1 without
		// wrapping.
		assertArrayEquals(new int[] {0, 1, 1, 1, 0}, run(s, 5));
		assertTrue(s.hasFlag(4));
		s.clearFlag(4);
		assertArrayEquals(new int[] {0, 1, 1, 1}, run(s, 4));
		assertFalse(s.hasFlag(4));
	}

	@Test
	public void flag8HoldsTheLastFrame() {
		Sprite s = new Sprite(twoStepAction());
		s.setFlag(8);
		assertArrayEquals(new int[] {0, 1, 1, 1, 1, 1, 1}, run(s, 7));
		assertTrue(s.hasFlag(4));
	}

	@Test
	public void aMirroredFrameDrawsMirrored() {
		final int[] drawn = new int[3];
		Graphics g = new Graphics() {
			public void drawImage(Image img, int x, int y, int anchor) {
				drawn[0] = 0;
				drawn[1] = x;
				drawn[2] = y;
			}

			public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
				drawn[0] = transform;
				drawn[1] = x;
				drawn[2] = y;
			}
		};
		Frame frame = new Frame();
		frame.image = new Image() {
			public int getWidth() {
				return 10;
			}

			public int getHeight() {
				return 6;
			}
		};
		// Frames are looked up by id in the static Animation.frames, so index 7 must hold this
		// frame before render.
		Animation.frames = new Frame[8];
		Animation.frames[7] = frame;
		Sprite s = new Sprite(twoStepAction(), 100, 50);
		s.render(g);
		assertArrayEquals(new int[] {0, 102, 44}, drawn);
		s.setDirection(-1);
		s.render(g);
		// 2 = TRANS_MIRROR; the part's right edge lands where its left edge was, turned about x.
		assertArrayEquals(new int[] {2, 100 - 2 - 10, 44}, drawn);
		assertEquals(-5, s.boxes[0]);
		assertEquals(3, s.boxes[2]);
	}
}

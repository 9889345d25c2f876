package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of an Animation. An action is a run of steps (weightOffsets[a] to
 * weightOffsets[a + 1]); step s shows key pairTable[2s] for pairTable[2s + 1] ticks and carries
 * five bytes of combat data in timing[5s]. A key's parts are (frame id, dx, dy) triples in
 * valueTable from keyOffsets[key], and its boxes are boxA (body) and boxB (attack). Every table
 * may be missing: the Animation may be released or emptied by clear(), and then nothing is drawn
 * and every value is 0.
 */
public class Entity {
	public Animation frameSet;
	public int action;
	public int frame;
	public int frameTimer;
	/** Hit-stop: update() only counts this down while it is positive. */
	public int holdTime;
	/** 0 loops the action; any other value plays it once and holds the last frame. */
	public int animMode;
	/** Relative to the origin: 0-3 body box, 4-7 attack box (x1, y1, x2, y2); 8-9 spare. */
	public short[] boxes = new short[10];
	/** 4 = a pass of the action ended; 8 = hold the last frame instead of looping. */
	private int flags;
	private int direction = 1;

	public Entity(Animation animation) {
		frameSet = animation;
		setAction(0);
	}

	public final void setAction(int a) {
		action = a;
		frame = 0;
		frameTimer = 0;
		animMode = 0;
		flags &= ~4;
		updateBoxes();
	}

	public final void playAction(int a, int mode) {
		setAction(a);
		animMode = mode;
	}

	public final void setPlayMode(int mode) {
		animMode = mode;
	}

	public final int getFrameCount(int a) {
		if (frameSet == null || frameSet.weightOffsets == null || a < 0 || a + 1 >= frameSet.weightOffsets.length) {
			return 0;
		}
		return frameSet.weightOffsets[a + 1] - frameSet.weightOffsets[a];
	}

	/** The step index of frame f of action a, or -1 when there is none. */
	private int step(int a, int f) {
		if (f < 0 || f >= getFrameCount(a)) {
			return -1;
		}
		return frameSet.weightOffsets[a] + f;
	}

	/** The key the current frame shows, or -1 when the tables are missing. */
	private int currentKey() {
		int s = step(action, frame);
		if (s < 0 || frameSet.pairTable == null || (s << 1) >= frameSet.pairTable.length) {
			return -1;
		}
		return frameSet.pairTable[s << 1];
	}

	/** One tick: a pending hold time, else the frame's duration, the next frame, loop or hold. */
	public final void update() {
		if (holdTime > 0) {
			holdTime--;
			return;
		}
		int s = step(action, frame);
		if (s < 0 || frameSet.pairTable == null || (s << 1) + 1 >= frameSet.pairTable.length) {
			return;
		}
		int duration = frameSet.pairTable[(s << 1) + 1];
		if (++frameTimer < duration) {
			return;
		}
		if (frame < getFrameCount(action) - 1) {
			frame++;
			frameTimer = 0;
		} else {
			flags |= 4;
			if ((flags & 8) != 0 || animMode != 0) {
				// Held: the timer stays at the end, so a frameTimer == 0 attack does not repeat.
				frameTimer = duration;
				return;
			}
			frame = 0;
			frameTimer = 0;
		}
		updateBoxes();
	}

	/** Bits 30 and 31 only tag a mask and are ignored, as in Actor.hasFlag. */
	public final boolean hasFlag(int mask) {
		mask &= 0x3fffffff;
		return (flags & mask) == mask;
	}

	public final void setFlag(int mask) {
		flags |= mask & 0x3fffffff;
	}

	public final void clearFlag(int mask) {
		flags &= ~(mask & 0x3fffffff);
	}

	/** -1 faces left (drawn mirrored), 1 right; 0 leaves the facing unchanged. */
	public final void setDirection(int d) {
		if (d != 0) {
			direction = d < 0 ? -1 : 1;
			updateBoxes();
		}
	}

	public final int getDirection() {
		return direction;
	}

	public final void setBox(int index, int value) {
		boxes[index] = (short) value;
	}

	/** Copies the current key's body and attack boxes, turned over when facing left. */
	private void updateBoxes() {
		int key = currentKey();
		copyBox(key, key < 0 ? null : frameSet.boxA, 0);
		copyBox(key, key < 0 ? null : frameSet.boxB, 4);
	}

	private void copyBox(int key, short[] table, int to) {
		if (table == null || (key << 2) + 3 >= table.length) {
			boxes[to] = boxes[to + 1] = boxes[to + 2] = boxes[to + 3] = 0;
			return;
		}
		int k = key << 2;
		boxes[to + 1] = table[k + 1];
		boxes[to + 3] = table[k + 3];
		if (direction < 0) {
			boxes[to] = (short) -table[k + 2];
			boxes[to + 2] = (short) -table[k];
		} else {
			boxes[to] = table[k];
			boxes[to + 2] = table[k + 2];
		}
	}

	/** Byte i of the combat data of frame f of action a, or 0 when there is none. */
	private int timing(int a, int f, int i) {
		int s = step(a, f);
		if (s < 0 || frameSet.timing == null || s * 5 + i >= frameSet.timing.length) {
			return 0;
		}
		return frameSet.timing[s * 5 + i];
	}

	/** The action the victim plays when this frame hits. */
	public final int getHitReaction(int a, int f) {
		return timing(a, f, 0);
	}

	/** Hit-stop ticks of a hit by this frame. */
	public final int getHitFrame(int a, int f) {
		return timing(a, f, 1) & 0xff;
	}

	/** Pixels a hit by this frame pushes (and the attacker moves on it). */
	public final int getMoveDistance(int a, int f) {
		return timing(a, f, 2);
	}

	/** 2 keeps the hit-stop on the victim. */
	public final int getHitType(int a, int f) {
		return timing(a, f, 3);
	}

	public final boolean isAttackFrame(int a, int f) {
		return timing(a, f, 4) != 0;
	}

	/** The current action's starting velX, velY, accX, accY in pixels (facing right). */
	public final byte[] getInitialSpeed() {
		byte[] speed = new byte[4];
		int[] offsets = frameSet == null ? null : frameSet.offsets;
		for (int i = 0; i < 4; i++) {
			if (offsets != null && action >= 0 && (action << 2) + i < offsets.length) {
				speed[i] = (byte) offsets[(action << 2) + i];
			}
		}
		return speed;
	}

	/**
	 * Draws frame f of action a with its origin at x, y. Parts are placed at origin + (dx, dy);
	 * mirrored, each part is turned over and placed at origin - dx - width. bounds is not used.
	 */
	protected final void drawFrame(Graphics g, int a, int f, int x, int y, boolean mirror, short[] bounds) {
		int s = step(a, f);
		if (s < 0 || frameSet.pairTable == null || frameSet.valueTable == null || Animation.frames == null) {
			return;
		}
		int key = frameSet.pairTable[s << 1];
		if (key < 0 || key + 1 >= frameSet.keyOffsets.length) {
			return;
		}
		int[] parts = frameSet.valueTable;
		for (int p = frameSet.keyOffsets[key]; p + 2 < parts.length && p < frameSet.keyOffsets[key + 1]; p += 3) {
			Frame part = frameSet.getFrame(parts[p]);
			if (part == null || part.image == null) {
				continue;
			}
			if (mirror) {
				part.draw(g, x - parts[p + 1] - part.image.getWidth(), y + parts[p + 2], true);
			} else {
				part.draw(g, x + parts[p + 1], y + parts[p + 2], false);
			}
		}
	}

	public void release() {
		frameSet = null;
	}
}

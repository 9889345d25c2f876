/*
 * Plays the player's controls through whole game frames. setUp rebuilds the shared static state
 * (tiles, animations, config, flags, keys) before every test, since statics outlive a test, then
 * stands a fresh PlayerUnit on the floor. frame feeds a key mask to KeyState and steps the unit in
 * the game's order. The tests read back action, animFrame, 8.8 fixed-point position and the stats
 * array.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.GameCanvas;
import game.TestDevice;
import game.Item;

/**
 * The player's rules, run frame by frame through the real PlayerUnit, Actor, Sprite and KeyState
 * on a small map: a floor at row 15 and a one-way platform (tile 17) at row 10, columns 20-25.
 */
public class PlayerUnitTest {

	/**
	 * Rows are 16 pixels, so the floor row 15 starts at 240 and the feet rest one pixel above it,
	 * at 239.
	 */
	private static final int FLOOR_Y = 15 * 16 - 1;
	/**
	 * The same rule for the platform at row 10: 10 * 16 - 1 = 159.
	 */
	private static final int PLATFORM_Y = 10 * 16 - 1;
	private PlayerUnit p;

	/** Animation set 0: one step of 4 ticks per action; attack actions have an attack box. */
	private static Animation playerAnimation() {
		int count = 44;
		Animation a = new Animation();
		a.weightOffsets = new short[count + 1];
		a.pairTable = new short[count * 2];
		a.timing = new byte[count * 5];
		a.offsets = new int[count * 4];
		for (int i = 0; i < count; i++) {
			boolean attack = i == 13 || i == 18 || (i >= 19 && i <= 24) || i == 27 || i == 28 || i == 36;
			// weightOffsets[i] = i gives action i exactly one pair in pairTable: key 0 or key 1
			// held for 4 ticks.
			a.weightOffsets[i + 1] = (short) (i + 1);
			// Attack actions use key 1, whose boxB entry (8, -24, 40, -8) lies in front of the
			// body; key 0's entry is all zero.
			a.pairTable[i * 2] = (short) (attack ? 1 : 0);
			a.pairTable[i * 2 + 1] = 4;
			// The last of each action's five timing bytes is 1 only for the attack actions.
			a.timing[i * 5 + 4] = (byte) (attack ? 1 : 0);
		}
		a.boxA = new short[] { -8, -32, 8, 0, -8, -32, 8, 0 };
		a.boxB = new short[] { 0, 0, 0, 0, 8, -24, 40, -8 };
		// Each action owns four offsets ints; speed fills the first two and the fourth, so jumps
		// start at -8 and gain 1 per tick.
		speed(a, 1, 4, 0, 1); // walk
		speed(a, 7, 0, -8, 1); // jump
		speed(a, 8, 0, 0, 1); // fall
		speed(a, 9, 4, -8, 1); // side jump
		speed(a, 10, 4, 0, 1); // side fall
		return a;
	}

	private static void speed(Animation a, int action, int vx, int vy, int ay) {
		a.offsets[action * 4] = vx;
		a.offsets[action * 4 + 1] = vy;
		a.offsets[action * 4 + 3] = ay;
	}

	/** GameCanvas's static block reads FontSet, whose fonts need a device with a font manager. */
	@BeforeClass
	public static void setUpDevice() {
		TestDevice.installFonts();
	}

	@Before
	public void setUp() {
		GameCanvas.currentState = 4;
		DataLoader.columns = 40;
		DataLoader.rows = 20;
		// A 40 by 20 map, empty except the floor row (tile 10) and the platform (tile 17).
		DataLoader.tiles = new byte[40 * 20];
		for (int c = 0; c < 40; c++)
			DataLoader.tiles[15 * 40 + c] = 10;
		for (int c = 20; c <= 25; c++)
			DataLoader.tiles[10 * 40 + c] = 17;
		new Background(DataLoader.getInstance());
		GameData.animations = new Animation[50];
		GameData.animations[0] = playerAnimation();
		// Set 4 shares set 0, so either id finds the same animation.
		GameData.animations[4] = GameData.animations[0];
		GameData.classTypes = new short[1];
		GameData.classFlags = new byte[1];
		GameConfig.init();
		Flags.flags = new int[64];
		GameCanvas.firstActor = -1;
		Camera.target = null;
		KeyState.reset();
		PlayerUnit.isFlying = false;

		p = new PlayerUnit();
		GameCanvas.mainActor = p;
		p.slotIndex = -1;
		p.eventId = -1;
		// Position is 8.8 fixed point: 100 << 8 and FLOOR_Y << 8 put the feet at (100, 239).
		p.posX = 100 << 8;
		p.posY = FLOOR_Y << 8;
		p.setup(0, -1, true);
		p.animId = 0;
		p.reset();
		p.resetPlayer();
		p.avoidance = -1;
		// Three idle frames let the unit settle before any test reads its state.
		frames(0, 3);
	}

	/** One game frame as GameCanvas runs it, with the given keys held. */
	private void frame(int keys) {
		KeyState.pendingKeys = keys;
		KeyState.update();
		p.updateAnim();
		p.decrementDelay();
		p.update();
	}

	private void frames(int keys, int n) {
		for (int i = 0; i < n; i++)
			frame(keys);
	}

	private int px() {
		// Drops the 8 fraction bits: 25600 >> 8 = 100.
		return p.posX >> 8;
	}

	private int py() {
		return p.posY >> 8;
	}

	@Test
	public void walksForwardAndTurnsWithTheBackKey() {
		assertEquals(0, p.action);
		assertEquals(1, p.getFacing());
		// Key 8 walks the way the player faces: after five frames the action is 2 and x has grown.
		frames(8, 5);
		assertEquals(2, p.action);
		assertEquals(PlayerUnit.stateAnims[2][0], p.animFrame);
		assertTrue(px() > 100);
		frames(0, 10);
		assertEquals(0, p.action);
		int x = px();
		// One frame of the back key is enough to turn; the next five walk left past x.
		frames(4, 1);
		assertEquals(-1, p.getFacing());
		frames(4, 5);
		assertEquals(2, p.action);
		assertTrue(px() < x);
	}

	@Test
	public void upJumpsAndHoldingUpOnlyLiftsForFourTicks() {
		frame(1);
		assertEquals(6, p.action);
		assertTrue(p.velY < 0);
		int top = py();
		// Capped at 60 frames so a missed landing fails the assertions instead of looping forever;
		// top keeps the smallest y, the peak.
		for (int i = 0; i < 60 && p.action == 6; i++) {
			frame(1);
			top = Math.min(top, py());
		}
		assertTrue(FLOOR_Y - top > 20);
		assertEquals(FLOOR_Y, py());
		assertEquals(10, p.action);

		// A tap rises less than a held jump.
		frames(0, 10);
		frame(1);
		int tapTop = py();
		for (int i = 0; i < 60 && p.action == 6; i++) {
			frame(0);
			tapTop = Math.min(tapTop, py());
		}
		assertTrue(tapTop > top);
	}

	@Test
	public void diagonalKeysJumpForwardOrTurnAndJump() {
		// Key 64 jumps forward on stateAnims[6][3] and keeps facing 1; 60 idle frames are enough
		// to come down to the floor.
		frame(64);
		assertEquals(6, p.action);
		assertEquals(PlayerUnit.stateAnims[6][3], p.animFrame);
		assertEquals(1, p.getFacing());
		frames(0, 3);
		assertTrue(px() > 100);
		frames(0, 60);
		assertEquals(FLOOR_Y, py());

		int x = px();
		frames(0, 5);
		// Key 32 turns to face -1 and jumps, so x drops below the value taken before.
		frame(32);
		assertEquals(6, p.action);
		assertEquals(-1, p.getFacing());
		frames(0, 3);
		assertTrue(px() < x);
	}

	@Test
	public void downCrouchesAndDropsThroughAOneWayPlatform() {
		frame(2);
		assertEquals(9, p.action);
		assertEquals(PlayerUnit.stateAnims[9][0], p.animFrame);
		frames(0, 2);
		// After the crouch, two idle frames and an up press leave the unit standing at action 0,
		// not jumping.
		frame(1);
		assertEquals(0, p.action);

		// 22 * 16 + 8 = 360, the middle of column 22, inside the platform's columns 20 to 25.
		p.posX = (22 * 16 + 8) << 8;
		p.posY = PLATFORM_Y << 8;
		frames(0, 5);
		assertEquals(PLATFORM_Y, py());
		frame(2);
		assertEquals(9, p.action);
		frame(0);
		// A second down press after a release, while crouched on the one-way tile, starts a fall
		// (action 6); 40 frames bring the feet to 239.
		frame(2);
		assertEquals(6, p.action);
		frames(0, 40);
		assertEquals(FLOOR_Y, py());
	}

	@Test
	public void fireAttacksAndASecondPressContinuesTheCombo() {
		// Key 16384 attacks; the opening swing may be animFrame 19 or 22.
		frame(16384);
		assertEquals(3, p.action);
		int first = p.animFrame;
		assertTrue(first == 19 || first == 22);
		frame(0);
		// A second press during the swing queues the next step: after it the action is still 3 on
		// first + 1, and 12 idle frames return to standing.
		frame(16384);
		frames(0, 4);
		assertEquals(3, p.action);
		assertEquals(first + 1, p.animFrame);
		frames(0, 12);
		assertEquals(0, p.action);
	}

	@Test
	public void zeroFiresAShotForThirtyStaminaOnlyWhenThereIsEnough() {
		assertEquals(100, p.stats[2]);
		// Key 16 shoots for 30 stamina, 100 becoming 70; with 20 left, under the cost, no shot
		// starts and stamina stays under 30.
		frame(16);
		assertEquals(70, p.stats[2]);
		assertEquals(PlayerUnit.stateAnims[3][6], p.animFrame);
		frames(0, 6);
		p.stats[2] = 20;
		frame(16);
		assertTrue(p.stats[2] < 30);
		assertFalse(p.animFrame == PlayerUnit.stateAnims[3][6]);
	}

	@Test
	public void hashTakesOffWhenFlightIsOpenAndLandsAgain() {
		PlayerUnit.isFlying = true; // opened by an event: TutorialTest
		// Key 2048 takes off; six idle frames reach stateAnims[19][2] as stamina drains, and a
		// second press switches to stateAnims[19][1], after which six frames end at action 0.
		frame(2048);
		assertEquals(19, p.action);
		assertEquals(PlayerUnit.stateAnims[19][0], p.animFrame);
		frames(0, 6);
		assertEquals(PlayerUnit.stateAnims[19][2], p.animFrame);
		assertTrue(p.stats[2] < 100);
		frame(2048);
		assertEquals(PlayerUnit.stateAnims[19][1], p.animFrame);
		frames(0, 6);
		assertEquals(0, p.action);
	}

	@Test
	public void bagStacksCountAndUseUp() {
		// Two items of id 8 share one bag key with count 2. Each use takes one off; at zero
		// findBagKey gives 0 and a further use returns false.
		PlayerUnit.addBagItem(Item.create(1, 8));
		PlayerUnit.addBagItem(Item.create(1, 8));
		int key = PlayerUnit.findBagKey(8);
		assertEquals(2, PlayerUnit.getBagCount(key));
		assertTrue(p.useBagItem(key)); // its heal is CraftMenuTest's
		assertEquals(1, PlayerUnit.getBagCount(key));
		assertTrue(p.useBagItem(key));
		assertEquals(0, PlayerUnit.getBagCount(key));
		assertEquals(0, PlayerUnit.findBagKey(8));
		assertFalse(p.useBagItem(key));

		// card 14 turns the player into form 6
		PlayerUnit.addBagItem(Item.create(1, 14));
		assertTrue(p.useBagItem(PlayerUnit.findBagKey(14)));
		assertEquals(6, p.stats[37]);
		assertEquals(300, p.formTimer);
	}

	@Test
	public void equipAddsTheItemStatsAndUnequipTakesThemOff() {
		Item wooden = Item.create(0, 0);
		Item iron = Item.create(0, 1);
		PlayerUnit.addEquipment(wooden);
		PlayerUnit.addEquipment(iron);
		int attack = p.stats[4];
		p.stats[20] = -1;
		// Wooden adds 5 to stats[4]; iron replaces it for 10 over the base, and unequipping
		// restores the base and fails a second time.
		assertTrue(p.equip(wooden.getBagKey()));
		assertEquals(attack + 5, p.stats[4]);
		// the weapon slot holds one item: the old one comes off first
		assertTrue(p.equip(iron.getBagKey()));
		assertTrue(p.isEquipped(iron));
		assertEquals(attack + 10, p.stats[4]);
		assertTrue(p.unequip(iron));
		assertFalse(p.isEquipped(iron));
		assertEquals(attack, p.stats[4]);
		assertFalse(p.unequip(iron));
	}

	@Test
	public void levelsUpWhenExperienceReachesTheThreshold() {
		int level = p.stats[19];
		// Experience in stats[35] one short of the threshold in stats[11] leaves the level alone.
		// The last point makes the next frame level up: experience clears, max HP grows by 20, HP
		// refills and the threshold becomes (level + 1) * 4 + 4, e.g. 12 on reaching level 2.
		p.addExp(p.stats[11] - 1);
		frame(0);
		assertEquals(level, p.stats[19]);
		int maxHp = p.stats[1];
		p.addExp(1);
		frame(0);
		assertEquals(level + 1, p.stats[19]);
		assertEquals(0, p.stats[35]);
		assertEquals(maxHp + 20, p.stats[1]);
		assertEquals(p.stats[1], p.stats[0]); // refilled
		assertEquals((level + 1) * 4 + 4, p.stats[11]); // the next threshold

		p.stats[19] = 99; // the top level takes no more experience
		p.addExp(100);
		assertEquals(0, p.stats[35]);
	}

	@Test
	public void diesAtZeroHp() {
		// Damage above current plus max HP leaves stats[0] at 0 and returns true. The next frame
		// starts dying action 4, and isDead is set within ten frames.
		assertTrue(p.takeDamage(p.stats[0] + p.stats[1]));
		assertEquals(0, p.stats[0]);
		frame(0);
		assertEquals(4, p.action);
		assertEquals(PlayerUnit.stateAnims[4][0], p.animFrame);
		boolean dead = false;
		for (int i = 0; i < 10 && !dead; i++) {
			frame(0);
			dead = PlayerUnit.isDead;
		}
		assertTrue(dead);
	}
}

/*
 * Runs one tick of behaviour for several enemy kinds, chosen in update() by
 * GameData.classTypes[classId]: walkers, a flying shooter, damage zones, traps, a chaser and two
 * bosses. Most branches begin with a setup pass while flag 0x40080000 is set. That pass clears the
 * flag, reads per-instance attributes with getAttr and, for the walkers and bosses, fills stats
 * through applyLevelStats and setDamageTier. After setup, each tick reads the action field, the
 * animation end flag (animation flag 4) and nearby tiles through DataLoader.tileAt, then moves
 * between actions with setActionLoose or setAction followed by setFrame. Class 100 picks actions
 * through rollAction and chooseNextAction, with frames taken from actionTable. The two bosses set
 * summon flags during an action and spawn the actors at the top of a later tick; the static fields
 * are shared by every instance.
 */
package unnamed;

import game.GameCanvas;
import game.GameUtil;

/**
 * Enemy drives several enemy kinds from one update(), chosen by GameData.classTypes[classId].
 * Positions and velocities are 8.8 fixed point: posX >> 8 is pixels, and one tile is 16 pixels.
 */
public final class Enemy extends Actor {
	/**
	 * Checked right after the base update, so while it is true every Enemy returns false from
	 * update() and does nothing else. The warp boss sets it when action 7 reaches hit type 5.
	 */
	public static boolean paused;
	/**
	 * The chance fields are percent limits compared with random rolls. Classes 98 and 2012 test
	 * idleChance, chaseChance and roamChance in that order against a roll of 0 to 99, and class
	 * 100 tests its limits in order in rollAction. The tick fields are durations compared after
	 * scaling by tickStep(), and the range fields are passed to isNearPlayer. turnChance starts at
	 * 40 until a setup pass overwrites it.
	 */
	private short strikeChanceLow, strikeChanceMid, strikeChanceHigh, walkChance, chaseChance, fleeChance,
			idleChance, roamChance, pauseChance, turnChance = 40, escapeChance, retreatHpLimit, counterChance,
			patrolTicks, waitTicks, chaseTicks, idleTicks, respawnFlag, attackDir, attackRange, leftRange,
			rightRange, upRange, chaseRange, fleeRange;
	/**
	 * Frames per action, used by setActionLoose(action, true). Row 3 is indexed by attackDir.
	 * Actions 6 and 11 have no entry, so they set no frame. Rows 4, 5 and 12 also double as
	 * animFrame values in update() and chooseNextAction.
	 */
	public static final int[][] actionTable = { { 4, 5 }, { 6 }, { 7 }, { 8, 9, 10 }, { 21, 23 }, { 0, 1, 2, 18, 20 },
			new int[0], { 14 }, { 19 }, { 6 }, { -1 }, new int[0], { 24 }, { 25 } };
	/**
	 * isNearSpawn compares only entries 0 and 2, the horizontal edges, of curBounds and
	 * startBounds.
	 */
	private short[] curBounds = new short[4];
	private short[] startBounds = new short[4];
	/**
	 * Ticks that action 12 waits after a revive: 100 for class 98 and 200 for class 2012.
	 */
	private short cooldown;
	/**
	 * Fixed-point spawn position, restored on revive. The warp boss also uses spawnY as its limit
	 * when it warps.
	 */
	private int spawnX;
	private int spawnY;
	/**
	 * Scratch tile coordinates shared by every instance. Class 100 recomputes them before each
	 * use, so no value carries over between enemies.
	 */
	private static int tileCol;
	private static int tileRow;
	/**
	 * Allows one counter roll per hit animation. It is cleared by the first roll and set again
	 * when the hit animation ends.
	 */
	private boolean counterReady = true;
	private int stateCounter = 0;
	/**
	 * Health thresholds in percent of stats[1]. For example, hpHighLimit 70 with stats[1] 2000
	 * gives 1400.
	 */
	private int hpHighLimit;
	private int hpMidLimit;
	private int hpLowLimit;
	/**
	 * Actor ids passed to GameCanvas.getOrSpawnActor when the summoner boss calls its four
	 * minions.
	 */
	private int partA;
	private int partB;
	private int partC;
	private int partD;
	/**
	 * Set by an action on its attacking frames and used at the top of a later tick, where the
	 * actor is spawned and the flag is cleared.
	 */
	private boolean summonParts = false;
	private boolean summonProjectile = false;
	private boolean summonBelow = false;
	/**
	 * Minions held by the summoner boss. Each is set back to null once its health falls to 0 or
	 * below.
	 */
	private Actor minionA = null;
	private Actor minionB = null;
	private Actor minionC = null;
	private Actor minionD = null;
	/**
	 * Set to 100 when the minions are summoned. The summoner boss counts it down while in action
	 * 3.
	 */
	private static int summonTimer = 0;
	/**
	 * Flipped each time action 5 or 6 of the summoner boss ends.
	 */
	private boolean toggle = false;
	/**
	 * In the warp boss it makes the one-time step of actions 2 and 7 run only once per entry. In
	 * the summoner boss it decides whether the height is pinned to the camera.
	 */
	private boolean engaged = false;
	/**
	 * While above 0, the boss handlers count it down and skip their action logic.
	 */
	private int bossDelay;
	// [2] side and [3] height offsets of the flying approach; set by randomizeAim.
	private int[] aimOffset = new int[4];
	/**
	 * When above 0, the Flags.flags entry at this index is incremented once as the class 100 death
	 * animation moves on.
	 */
	private short killCounterIndex;
	/**
	 * Set to 4 on a lethal hit and to 10 on a counter attack in class 100.
	 */
	private int nextState;
	/**
	 * Single entry filled from attribute 0x4030 during class 100 setup.
	 */
	private short[] dropItems = new short[1];

	/**
	 * For class flag 8 it clears bounds and flags and sets mask bits 0x1000001 before the stats
	 * are zeroed; super.reset() runs last, after every stat is 0.
	 */
	public final void reset() {
		if (hasClassFlag(8)) {
			clearBounds();
			clearFlags();
			collisionMask |= 0x1000001;
		}
		for (int i = 0; i < stats.length; ++i) {
			stats[i] = 0;
		}
		super.reset();
	}

	/**
	 * Runs the base setAction but discards its result, so callers here always get false.
	 * setActionLoose returns true instead.
	 */
	public final boolean setAction(int action) {
		super.setAction(action);
		return false;
	}

	/**
	 * Returns false when the base update fails or enemies are paused. Otherwise runs one tick for
	 * this enemy's class, clears initialized and returns true.
	 */
	public final boolean update() {
		if (!super.update()) return false;
		if (Enemy.paused) return false;
		// The dispatch label lets class 101 leave this switch from inside its nested switch while
		// still reaching the end of update(), where initialized is cleared.
		dispatch: switch (GameData.classTypes[classId]) {
		case 98: {
			// Setup pass, run once per setting of flag 0x40080000. It returns before any movement
			// or action logic this tick.
			if (hasFlag(0x40080000)) {
				removeFlag(0x40080000);
				dropToGround();
				// The level id from attribute 0x400F feeds levelUp, setDamageTier and
				// applyLevelStats, which write stats[35], stats[0], stats[1], stats[4] and
				// stats[5].
				short type = getAttr(0x400F);
				levelUp(type);
				setDamageTier(type);
				applyLevelStats(type);
				// idleChance, chaseChance and roamChance are tested in that order against one
				// roll, so attributes 0x4019, 0x401A and 0x401B must ascend for every branch to be
				// reachable.
				chaseChance = getAttr(0x401A);
				idleChance = getAttr(0x4019);
				roamChance = getAttr(0x401B);
				turnChance = getAttr(0x401D);
				chaseTicks = getAttr(0x4018);
				idleTicks = getAttr(0x4017);
				resistChance = getAttr(0x401E);
				respawnFlag = getAttr(0x401C);
				cooldown = 0;
				// The spawn point saved here is where the enemy reappears on revive in action 4.
				spawnX = posX;
				spawnY = posY;
				// An enemy placed on frame 14 starts in action 12 and waits there. Any other frame
				// starts in action 0.
				if (animFrame == 14) {
					action = 12;
					break;
				}
				action = 0;
				break;
			}
			// Class 98 moves before its action logic. Class 100 moves after it.
			if (!hasFlag(0x80000080)) {
				moveWithCollision();
			}
			// The hit flag forces action 5. bounceBack is called when the enemy is not facing the
			// player, then the animation end flag is cleared and flag 8 set for the hit animation.
			if (hasFlag(0x40100000)) {
				if (!isFacing(GameCanvas.mainActor)) {
					bounceBack();
				}
				removeFlag(0x40100000);
				animation.clearFlag(4);
				animation.setFlag(8);
				setAction(5);
			}
			// Deals one contact hit when the player is seen and stats[37] is 0. PlayerUnit.isHurt
			// is static, so after the first such hit no enemy of this class deals it again until
			// the flag is cleared.
			if (animFrame != 0 && animFrame != 1 && animFrame != 2 && animFrame != 3 && animFrame != 13 && animFrame != 14
					&& GameCanvas.mainActor.stats[37] == 0 && !PlayerUnit.isHurt && bodyTouches(GameCanvas.mainActor)
					&& GameCanvas.mainActor.takeDamage(stats[4])) {
				GameCanvas.mainActor.setFrame(0);
				PlayerUnit.isHurt = true;
			}
			// Health at or below 0 starts the death action 4 on frame 13, unless it is already
			// running.
			if (stats[0] <= 0 && action != 4) {
				setActionLoose(4, false);
				setFrame(13);
			}
			// Fills scratchRectA with box 1 and treats a bottom edge at or below the last map row,
			// or at or above 0, as death.
			fillBounds(1, Actor.scratchRectA);
			if ((Actor.scratchRectA[3] >= Background.map.height - 1 || Actor.scratchRectA[3] <= 0) && action != 4) {
				setActionLoose(4, false);
				setFrame(13);
			}
			// Tile column of posX, and tile row of the point one pixel below posY. For example,
			// posX 0x3480 is 52 px, which is column 3.
			int x = (posX >> 8) / 16;
			int y = ((posY >> 8) + 1) / 16;
			// Tile 13 at, below or above that cell kills the enemy. The y < rows guard covers only
			// the first two checks.
			if ((y < DataLoader.rows && (DataLoader.tileAt(x, y) == 13 || DataLoader.tileAt(x, y + 1) == 13)
					|| DataLoader.tileAt(x, y - 1) == 13) && action != 4) {
				setActionLoose(4, false);
				setFrame(13);
			}
			// The enemy counts as grounded on tile 10 or 17, or when tile 8, 9 or 12 lies beside
			// it or beside the row below.
			boolean grounded = false;
			if (DataLoader.tileAt(x, y) == 0xA || DataLoader.tileAt(x, y) == 0x11) {
				grounded = true;
			} else if (DataLoader.tileAt(x + 1, y + 1) == 0xC || DataLoader.tileAt(x + 1, y + 1) == 0x8
					|| DataLoader.tileAt(x + 1, y + 1) == 0x9 || DataLoader.tileAt(x - 1, y + 1) == 0xC
					|| DataLoader.tileAt(x - 1, y + 1) == 0x8 || DataLoader.tileAt(x + 1, y + 1) == 0x9
					|| DataLoader.tileAt(x + 1, y) == 0xC || DataLoader.tileAt(x + 1, y) == 0x8
					|| DataLoader.tileAt(x + 1, y) == 0x9 || DataLoader.tileAt(x - 1, y) == 0xC
					|| DataLoader.tileAt(x - 1, y) == 0x8 || DataLoader.tileAt(x + 1, y) == 0x9) {
				grounded = true;
			}
			// When not grounded, and not already falling or dying, it enters action 6 on frame 8
			// with velY 0xA00, which is 10 px per tick downward.
			if (!grounded) {
				if (action != 6 && action != 4) {
					velY = 0xA00;
					setActionLoose(6, false);
					setFrame(8);
				}
			}
			// Within four tiles of either map edge, velX is forced to point back into the map.
			if ((x - 4) < 0) {
				velX = 10;
			}
			if ((x + 4) > DataLoader.columns) {
				velX = -10;
			}
			switch (action) {
			// Example with idleChance 30, chaseChance 70 and roamChance 90: a roll of 0–29 stays
			// idle on frame 4, 30–69 walks in action 2, 70–89 enters action 6 on frame 7, and
			// 90–99 changes nothing this tick.
			case 0: {
				// The counter grows by tickStep() and the limit is ticks * tickStep(). So with
				// idleTicks 20 and a step of 2, the counter passes 40 after 20 ticks, whatever the
				// step is.
				moveCounter += tickStep();
				if (moveCounter >= idleTicks * tickStep()) {
					int roll = GameUtil.randomRange(0, 99);
					if (roll < idleChance) {
						setActionLoose(0, false);
						setFrame(4);
					} else if (roll < chaseChance) {
						setActionLoose(2, false);
						setFrame(5);
						if (GameUtil.rollPercent(turnChance)) {
							bounceBack();
						}
					} else if (roll < roamChance) {
						setActionLoose(6, false);
						setFrame(7);
					}
				}
				break;
			}
			// Walking. It turns around at a missing wall or slope, and once chaseTicks have passed
			// it rolls with the same limits as action 0.
			case 2: {
				moveCounter += tickStep();
				// turn around when no wall lies ahead in the facing direction and no slope is near
				if ((hasFlag(0x80000001) || DataLoader.tileAt(x + 1, y) != 10 && DataLoader.tileAt(x + 1, y) != 17
						&& DataLoader.tileAt(x + 2, y) != 10 && DataLoader.tileAt(x + 2, y) != 17)
						&& (!hasFlag(0x80000001) || DataLoader.tileAt(x - 1, y) != 10 && DataLoader.tileAt(x - 1, y) != 17
								&& DataLoader.tileAt(x - 2, y) != 10 && DataLoader.tileAt(x - 2, y) != 17)
						&& (DataLoader.tileAt(x + 1, y + 1) != 12 && DataLoader.tileAt(x + 1, y + 1) != 8
								&& DataLoader.tileAt(x + 1, y + 1) != 9 && DataLoader.tileAt(x - 1, y + 1) != 12
								&& DataLoader.tileAt(x - 1, y + 1) != 8 && DataLoader.tileAt(x + 1, y + 1) != 9
								&& DataLoader.tileAt(x + 1, y) != 12 && DataLoader.tileAt(x + 1, y) != 8
								&& DataLoader.tileAt(x + 1, y) != 9 && DataLoader.tileAt(x - 1, y) != 12
								&& DataLoader.tileAt(x - 1, y) != 8 && DataLoader.tileAt(x + 1, y) != 9)) {
					bounceBack();
				}
				// Frame 6 is the pause chosen by a low roll below. It holds until its animation
				// ends and then returns to action 0 on frame 4.
				if (animFrame == 6) {
					if (animation.hasFlag(4)) {
						setActionLoose(0, false);
						setFrame(4);
					}
					break;
				}
				if (moveCounter >= chaseTicks * tickStep()) {
					int roll = GameUtil.randomRange(0, 99);
					if (roll < idleChance) {
						setFrame(6);
					} else if (roll < chaseChance) {
						setActionLoose(2, false);
						setFrame(5);
						if (GameUtil.rollPercent(turnChance)) {
							bounceBack();
						}
					} else if (roll < roamChance) {
						setActionLoose(6, false);
						setFrame(10);
					}
				}
				break;
			}
			case 4: {
				// respawnFlag 0 removes the enemy for good. Any other value revives it at its
				// spawn point with full health (stats[0] = stats[1]) after 100 ticks in action 12.
				if (animation != null && animation.hasFlag(4)) {
					if (respawnFlag == 0) {
						remove(false);
					} else {
						cooldown = 100;
						setActionLoose(12, false);
						setFrame(14);
						removeFlag(0x80000008);
						stats[0] = stats[1];
						posX = spawnX;
						posY = spawnY;
					}
				}
				break;
			}
			// When the hit animation ends, tile 13 or empty health leads to death. Frames 7 to 12,
			// which belong to action 6, go back to action 6 on frame 8; anything else returns to
			// idle.
			case 5: {
				if (animation.hasFlag(4)) {
					removeFlag(0x40100000);
					if ((y < DataLoader.rows && (DataLoader.tileAt(x, y) == 13 || DataLoader.tileAt(x, y + 1) == 13)
							|| DataLoader.tileAt(x, y - 1) == 13) && action != 4) {
						setActionLoose(4, false);
						setFrame(13);
					} else if (stats[0] <= 0) {
						setActionLoose(4, false);
						setFrame(13);
					} else if (animFrame >= 7 && animFrame <= 12) {
						setAction(6);
						setFrame(8);
					} else {
						setActionLoose(0, false);
						setFrame(4);
					}
				}
				break;
			}
			// Action 6 runs two frame chains: 7 then 8 then 9, and 10 then 11 then 12. Frames 8
			// and 11 wait until the enemy is grounded, and frames 9 and 12 roll a new action when
			// their animation ends.
			case 6: {
				// Upward speed is cut to 0 when tile 10 lies two rows above, and flag 0x40400000
				// is added once velY is 0 or downward.
				if (velY <= 0 && DataLoader.tileAt(x, y - 2) == 10) {
					velY = 0;
				}
				if (velY >= 0) {
					addFlag(0x40400000);
				}
				if (animFrame == 7 && animation.hasFlag(4)) {
					if (grounded) {
						int roll = GameUtil.randomRange(0, 99);
						if (roll < idleChance) {
							setActionLoose(0, false);
							setFrame(4);
						} else if (roll < chaseChance) {
							setActionLoose(2, false);
							setFrame(5);
							if (GameUtil.rollPercent(turnChance)) {
								bounceBack();
							}
						} else if (roll < roamChance) {
							setActionLoose(6, false);
							setFrame(7);
						}
						break;
					}
					setFrame(8);
				}
				// On frame 8, falling clears animation flag 8, and landing moves to frame 9.
				// Otherwise velX is nudged by 0x100 (one pixel per tick) away from a tile 10, 17
				// or slope beside the enemy.
				if (animFrame == 8) {
					if (velY >= 0) {
						animation.clearFlag(8);
					}
					if (grounded) {
						setFrame(9);
					} else if (DataLoader.tileAt(x + 1, y) == 10 || DataLoader.tileAt(x + 1, y) == 17) {
						velX -= 0x100;
					} else if (DataLoader.tileAt(x - 1, y) == 10 || DataLoader.tileAt(x - 1, y) == 17) {
						velX += 0x100;
					} else if (DataLoader.tileAt(x + 1, y) == 12 || DataLoader.tileAt(x + 1, y) == 8
							|| DataLoader.tileAt(x + 1, y) == 9) {
						velX -= 0x100;
					} else if (DataLoader.tileAt(x - 1, y) == 12 || DataLoader.tileAt(x - 1, y) == 8
							|| DataLoader.tileAt(x + 1, y) == 9) {
						velX += 0x100;
					}
				}
				if (animFrame == 9) {
					if (animation.hasFlag(4)) {
						int roll = GameUtil.randomRange(0, 99);
						if (roll < idleChance) {
							setActionLoose(0, false);
							setFrame(4);
						} else if (roll < chaseChance) {
							setActionLoose(2, false);
							setFrame(5);
							if (GameUtil.rollPercent(turnChance)) {
								bounceBack();
							}
						} else if (roll < roamChance) {
							setActionLoose(6, false);
							setFrame(7);
						}
					}
					break;
				}
				// Frame 10 ends into a roll when grounded, or into frame 11 when not. Frame 11
				// waits for the ground and then moves to frame 12.
				if (animFrame == 10) {
					if (animation.hasFlag(4)) {
						if (grounded) {
							int roll = GameUtil.randomRange(0, 99);
							if (roll < idleChance) {
								setActionLoose(0, false);
								setFrame(4);
							} else if (roll < chaseChance) {
								setActionLoose(2, false);
								setFrame(5);
								if (GameUtil.rollPercent(turnChance)) {
									bounceBack();
								}
							} else if (roll < roamChance) {
								setActionLoose(6, false);
								setFrame(10);
							}
						} else {
							setFrame(11);
						}
					}
					break;
				}
				if (animFrame == 11) {
					if (velY >= 0) {
						animation.clearFlag(8);
					}
					if (grounded) {
						setFrame(12);
					}
					break;
				}
				if (animFrame == 12 && animation.hasFlag(4)) {
					int roll = GameUtil.randomRange(0, 99);
					if (roll < idleChance) {
						setActionLoose(0, false);
						setFrame(4);
					} else if (roll < chaseChance) {
						setActionLoose(2, false);
						setFrame(5);
						if (GameUtil.rollPercent(turnChance)) {
							bounceBack();
						}
					} else if (roll < roamChance) {
						setActionLoose(6, false);
						setFrame(10);
					}
				}
				break;
			}
			// Waiting action. Flag 0x80000008 is removed at the top and added again at the end, so
			// it stays off while the cooldown runs and is set between ticks after that.
			case 12: {
				if (hasFlag(0x80000008)) {
					removeFlag(0x80000008);
				}
				if (cooldown > 0) {
					--cooldown;
					break;
				}
				// After the cooldown, animation flag 0x80000002 returns the enemy to idle. When
				// the animation ends on frame 14 while the player's box 1 overlaps this enemy's
				// load bounds, or when flag 0x80000004 is set, it enters action 13.
				rewardGiven = false;
				if (animation.hasFlag(0x80000002)) {
					setActionLoose(0, false);
					setFrame(4);
				}
				if (animation != null && animation.hasFlag(4)) {
					GameCanvas.mainActor.fillBounds(1, Actor.scratchRectA);
					Actor.loadBounds(dataIndex, Actor.scratchRectB);
					if (animFrame == 14 && GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB)
							|| hasFlag(0x80000004)) {
						setActionLoose(13, false);
						setFrame(15);
					}
				}
				addFlag(0x80000008);
				break;
			}
			// Action 13 plays once and then returns to idle on frame 4.
			case 13: {
				if (animation != null && animation.hasFlag(4)) {
					setActionLoose(0, false);
					setFrame(4);
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		// Setup pass for class 100: it reads every roll limit, tick count and range from
		// attributes 0x4017 to 0x4030, then picks the first action.
		case 100: {
			if (hasFlag(0x40080000)) {
				removeFlag(0x40080000);
				dropToGround();
				short type = getAttr(0x400F);
				stats[40] = getAttr(0x4017);
				levelUp(type);
				setDamageTier(type);
				applyLevelStats(type);
				// Attributes 0x4018 to 0x401F are the cumulative limits tested in order by
				// rollAction, so they must ascend for every branch to be reachable.
				strikeChanceLow = getAttr(0x4018);
				strikeChanceMid = getAttr(0x4019);
				strikeChanceHigh = getAttr(0x401A);
				walkChance = getAttr(0x401B);
				chaseChance = getAttr(0x401C);
				fleeChance = getAttr(0x401D);
				idleChance = getAttr(0x401E);
				roamChance = getAttr(0x401F);
				avoidance = getAttr(0x4020);
				counterChance = getAttr(0x4021);
				pauseChance = getAttr(0x4022);
				escapeChance = getAttr(0x4023);
				turnChance = getAttr(0x4024);
				retreatHpLimit = getAttr(0x4025);
				patrolTicks = getAttr(0x4026);
				waitTicks = getAttr(0x4027);
				chaseTicks = getAttr(0x4028);
				idleTicks = getAttr(0x4029);
				chaseRange = getAttr(0x402A);
				leftRange = getAttr(0x402B);
				rightRange = getAttr(0x402C);
				upRange = getAttr(0x402D);
				fleeRange = getAttr(0x402E);
				dropItems[0] = getAttr(0x4030);
				killCounterIndex = getAttr(0x402F);
				chooseNextAction();
				break;
			}
			// The hit flag picks the hit reaction. No health starts death, a hit marked avoided by
			// the base class starts action 7, and any other hit starts action 5. bounceBack is
			// called when the enemy is not facing the player.
			if (hasFlag(0x40100000)) {
				if (stats[0] <= 0) {
					setActionLoose(4, true);
					nextState = 4;
				} else if (avoided) {
					avoided = false;
					setActionLoose(7, true);
				} else {
					setAction(5);
				}
				removeFlag(0x40100000);
				animation.clearFlag(4);
				animation.setFlag(8);
				if (!isFacing(GameCanvas.mainActor)) {
					bounceBack();
				}
			}
			fillBounds(1, Actor.scratchRectA);
			if ((Actor.scratchRectA[3] >= Background.map.height - 1 || Actor.scratchRectA[3] <= 0) && action != 4) {
				setActionLoose(4, true);
			}
			// Unlike class 98, the row here is taken at posY itself, not one pixel below.
			tileCol = (posX >> 8) / 16;
			tileRow = (posY >> 8) / 16;
			if (tileRow < DataLoader.rows && DataLoader.tileAt(tileCol, tileRow) == 13 && action != 4) {
				setActionLoose(4, true);
			}
			switch (action) {
			// Idle. It turns around when the player is behind it within chaseRange, and once
			// idleTicks have passed it rolls a new action.
			case 0: {
				moveCounter += tickStep();
				if (!isFacing(GameCanvas.mainActor) && isNearPlayer(chaseRange, false)) {
					bounceBack();
				}
				if (moveCounter >= idleTicks * tickStep()) {
					chooseNextAction();
				}
				break;
			}
			// Actions 1 and 2 turn around whenever shouldTurnBack holds, and differ only in their
			// duration, patrolTicks or chaseTicks.
			case 1: {
				moveCounter += tickStep();
				if (shouldTurnBack()) {
					bounceBack();
				}
				if (moveCounter >= patrolTicks * tickStep()) {
					chooseNextAction();
				}
				break;
			}
			case 2: {
				moveCounter += tickStep();
				if (shouldTurnBack()) {
					bounceBack();
				}
				if (moveCounter >= chaseTicks * tickStep()) {
					chooseNextAction();
				}
				break;
			}
			// Attack. The end of the animation picks the next action, and on this same tick the
			// hit logic still runs.
			case 3: {
				if (animation.hasFlag(4)) {
					chooseNextAction();
				}
				// Types with a shot attribute of 0 or more fire on hit frames in stance 11 instead
				// of calling attackPlayer. The shot copies all stats, then has its health and
				// stats[6] zeroed.
				int stance = getHitType();
				// The shot spawns at the top-left corner of box 2, converted to 8.8, and faces
				// left when this enemy's facing is -1. A null spawn result is skipped.
				if (getAttr(0x4032) >= 0 && stance == 11) {
					if (isAttacking()) {
						fillBounds(2, Actor.scratchRectA);
						Actor shot = Actor.spawn(getAttr(0x4032), Actor.scratchRectA[0] << 8,
								Actor.scratchRectA[1] << 8, getFacing() == -1);
						if (shot != null) {
							System.arraycopy(stats, 0, shot.stats, 0, stats.length);
							shot.stats[6] = 0;
							shot.stats[0] = 0;
						}
					}
					break;
				}
				attackPlayer();
				break;
			}
			// While the tile under the enemy and the tile below it are both 0, it falls with half
			// gravity. For example, accY 0x80 adds 0x40 to velY each tick.
			case 4: {
				tileCol = (posX >> 8) / 16;
				tileRow = ((posY >> 8) + 1) / 16;
				if (tileRow < DataLoader.rows && DataLoader.tileAt(tileCol, tileRow) == 0
						&& DataLoader.tileAt(tileCol, tileRow + 1) == 0) {
					velY += accY >> 1;
					posY += velY;
				}
				// The first animation end on frame 21 moves to frame 23, adds flag 0x40200000,
				// counts the kill and clears Flags.bossAlive when attribute 0x4031 is above 0. The
				// end of frame 23 removes the enemy.
				if (animation != null && animation.hasFlag(4)) {
					if (animFrame == actionTable[4][0]) {
						setFrame(actionTable[4][1]);
						addFlag(0x40200000);
						if (killCounterIndex > 0) {
							Flags.flags[killCounterIndex]++;
						}
						if (getAttr(0x4031) > 0) {
							Flags.bossAlive = false;
						}
						break;
					}
					remove(false);
				}
				break;
			}
			// Frames 0 and 1 of row 5 are the counter window. The other frames chain 2 to 20 to
			// 18, and the end of frame 18 chooses between escape, pause or idle.
			case 5: {
				if (animFrame == actionTable[5][0] || animFrame == actionTable[5][1]) {
					// a hit may be answered with a counter attack once per hit animation
					boolean counter;
					if (counterReady) {
						counterReady = false;
						if (GameUtil.randomRange(0, 100) <= counterChance) {
							nextState = 10;
							counter = true;
						} else {
							counter = false;
						}
					} else {
						counter = false;
					}
					if (counter) {
						setActionLoose(3, true);
						break;
					}
				}
				if (animation.hasFlag(4)) {
					counterReady = true;
					if (animFrame != actionTable[5][0] && animFrame != actionTable[5][1]) {
						if (animFrame == actionTable[5][2]) {
							setFrame(actionTable[5][4]);
							break;
						}
						if (animFrame == actionTable[5][4]) {
							setFrame(actionTable[5][3]);
							break;
						}
						if (animFrame == actionTable[5][3]) {
							// Escape needs both a passed escapeChance roll and health at or below
							// retreatHpLimit. The roll is taken even when the health test then
							// fails. Action 11 removes the enemy once it leaves the view.
							if (rollChance(escapeChance) && stats[0] <= retreatHpLimit) {
								setActionLoose(11, true);
								break;
							}
							if (rollChance(pauseChance)) {
								setActionLoose(8, true);
								break;
							}
							setActionLoose(0, true);
						}
						break;
					}
					setActionLoose(0, true);
					animation.clearFlag(8);
				}
				break;
			}
			case 7: {
				if (animation.hasFlag(4)) {
					chooseNextAction();
				}
				break;
			}
			// Action 8 leaves as soon as moveCounter reaches 0 or more, so it lasts longer only
			// when the counter starts negative.
			case 8: {
				moveCounter++;
				if (moveCounter >= 0) {
					chooseNextAction();
				}
				break;
			}
			// Backing off lasts waitTicks, but ends early when a wall lies behind or the ground
			// behind runs out.
			case 9: {
				moveCounter += tickStep();
				if (moveCounter < waitTicks * tickStep() && !wallBack && groundBack) {
					break;
				}
				chooseNextAction();
				break;
			}
			case 11: {
				if (!GameUtil.rectsOverlap(Camera.viewBounds, Actor.loadBounds(dataIndex, Actor.scratchRectA))) {
					remove(false);
				}
				break;
			}
			// Same hidden wait as class 98, without the cooldown. Frame 24, which is
			// actionTable[12][0], ends into action 13 when the player's box overlaps this enemy's
			// load bounds. Action 13 attacks once and then returns to idle.
			case 12: {
				if (animation.hasFlag(0x80000002)) {
					setActionLoose(0, true);
				}
				if (animation != null && animation.hasFlag(4)) {
					GameCanvas.mainActor.fillBounds(1, Actor.scratchRectA);
					Actor.loadBounds(dataIndex, Actor.scratchRectB);
					if (animFrame == 24 && GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB)) {
						setActionLoose(13, true);
					}
				}
				break;
			}
			case 13: {
				if (animation != null && animation.hasFlag(4)) {
					attackPlayer();
					setActionLoose(0, true);
				}
				break;
			}
			default:
				break;
			}
			// Class 100 moves after its action logic, so an action chosen this tick already
			// applies its velocity.
			if (!hasFlag(0x80000080)) {
				moveWithCollision();
			}
			break;
		}
		case 101: {
			// Frame 24 marks a waiting instance: it is held in action 12 on frame 2 and does
			// nothing else this tick.
			if (animFrame == actionTable[12][0]) {
				action = 12;
				setFrame(2);
				break;
			}
			// On frame 6 the actor behaves as a shot. It moves by its own acceleration, and
			// touching the player deals stats[4] and removes it, as does leaving the screen by
			// more than 10 px.
			if (animFrame == 6) {
				if (hasFlag(0x40080000)) {
					removeFlag(0x40080000);
					break;
				}
				velX += accX;
				velY += accY;
				posX += velX;
				posY += velY;
				if (bodyTouches(GameCanvas.mainActor)) {
					if (GameCanvas.mainActor.takeDamage(stats[4])) {
						GameCanvas.mainActor.setFrame(0);
					}
					remove(false);
				}
				if (isOffscreen(10, 10)) {
					remove(false);
				}
				break;
			}
			// Setup gives the flyer 10 health and marks it dead, then starts action 0 with a fresh
			// aim.
			if (hasFlag(0x40080000)) {
				short type = getAttr(0x400F);
				levelUp(type);
				setDamageTier(type);
				applyLevelStats(type);
				removeFlag(0x40080000);
				setAction(0);
				randomizeAim();
				stats[1] = 10;
				stats[0] = 10;
				dead = true;
				break;
			}
			if (hasFlag(0x40100000)) {
				if (stats[0] <= 0) {
					setAction(4);
					setFrame(5);
				} else {
					setAction(5);
				}
				removeFlag(0x40100000);
			}
			// The target is the player's box centre, moved aimOffset[2] px toward this enemy's
			// side, at a height (2 × aimOffset[3]) / 3 px above the player's feet. For example,
			// aimOffset[3] 110 gives 220 / 3 = 73 px.
			Actor player = GameCanvas.mainActor;
			player.fillBounds(1, Actor.scratchRectA);
			int centerX = (Actor.scratchRectA[0] + Actor.scratchRectA[2]) / 2 << 8;
			int centerY = (Actor.scratchRectA[1] + Actor.scratchRectA[3]) / 2 << 8;
			int playerFeetY = Actor.scratchRectA[3] << 8;
			int targetX = centerX + ((posX <= centerX ? -aimOffset[2] : aimOffset[2]) << 8);
			int targetY = playerFeetY - ((aimOffset[3] << 1) / 3 << 8);
			addFlag(0x80000100);
			if (stats[0] > 0) {
				faceTo(player);
			}
			moveCounter++;
			// Nothing but the counter advances while the enemy is more than 80 px offscreen.
			if (!isOffscreen(80, 80)) {
				switch (action) {
				case 0: {
					// It keeps flying toward the target at 4 px per tick until the distance is no
					// more than its speed plus one pixel. While the player is lower and moving up,
					// it stops all motion instead.
					int dist = GameUtil.approxHypot(targetX - posX, targetY - posY);
					if (dist > GameUtil.approxHypot(velX, velY) + 0x100) {
						if (player.posY > posY && player.velY < 0) {
							accX = 0;
							velX = 0;
							accY = 0;
							velY = 0;
							break;
						}
						int angle = GameUtil.angleOf(targetX - posX, targetY - posY);
						velX = GameUtil.cosMul(4, angle) << 8;
						velY = GameUtil.sinMul(4, angle) << 8;
						break;
					}
					// On arrival, after at least 20 ticks and while the player has health, it
					// stops and enters action 9.
					if (player.stats[0] > 0 && moveCounter >= 20) {
						setAction(9);
						velY = 0;
						velX = 0;
						accY = 0;
						accX = 0;
					}
					break;
				}
				// Each tick in action 3 with a non-empty box 2 fires a shot from that box's
				// top-left corner toward the player's centre at 17 px per tick. The shot gets this
				// enemy's stats, zero health, dead set and pendingAction 1.
				case 3: {
					fillBounds(2, Actor.scratchRectA);
					if (Actor.scratchRectA[0] != Actor.scratchRectA[2] && Actor.scratchRectA[1] != Actor.scratchRectA[3]) {
						int angle = GameUtil.angleOf(centerX - (Actor.scratchRectA[0] << 8),
								centerY - (Actor.scratchRectA[1] << 8));
						Actor shot = Actor.spawn(getAttr(0x4032), Actor.scratchRectA[0] << 8,
								Actor.scratchRectA[1] << 8, getFacing() == -1);
						if (shot != null) {
							shot.velX = GameUtil.cosMul(17, angle) << 8;
							shot.velY = GameUtil.sinMul(17, angle) << 8;
							System.arraycopy(stats, 0, shot.stats, 0, stats.length);
							shot.stats[6] = 0;
							shot.stats[0] = 0;
							shot.dead = true;
							shot.pendingAction = 1;
						}
					}
					if (animation.hasFlag(4)) {
						setAction(0);
						setFrame(2);
						randomizeAim();
					}
					break;
				}
				// Death takes two animation ends: the first adds flag 0x40200000 and the next tick
				// removes the enemy. break dispatch skips the movement below.
				case 4: {
					if (hasFlag(0x40200000)) {
						remove(false);
						break dispatch;
					}
					if (animation.hasFlag(4)) {
						addFlag(0x40200000);
						break dispatch;
					}
					if (isOffscreen(10, 10)) {
						remove(false);
						break dispatch;
					}
					break;
				}
				case 5: {
					if (animation.hasFlag(4)) {
						setAction(0);
						setFrame(2);
					}
					break;
				}
				// After 15 ticks on the counter, action 9 moves to the firing action 3 on frame 4.
				case 9: {
					if (moveCounter >= 15) {
						setAction(3);
						setFrame(4);
					}
					break;
				}
				default:
					break;
				}
				// Velocity is added to position only while the enemy is within 80 px of the
				// screen.
				velX += accX;
				velY += accY;
				posX += velX;
				posY += velY;
			}
			break;
		}
		case 801:
			updateSummonerBoss();
			break;
		case 802:
			updateWarpBoss();
			break;
		// The damage zone takes its damage amount from attribute 0x400F. It hurts the player on
		// each tick where its attack box touches the player, and removes itself when its animation
		// ends.
		case 999: {
			if (hasFlag(0x40080000)) {
				removeFlag(0x40080000);
				stats[4] = getAttr(0x400F);
				setAction(0);
				setFrame(0);
				if (GameCanvas.mainActor != null) {
					GameCanvas.mainActor.fillBounds(1, Actor.scratchRectA);
				}
			}
			if (GameCanvas.mainActor != null && attackTouches(GameCanvas.mainActor)
					&& GameCanvas.mainActor.takeDamage(stats[4])) {
				GameCanvas.mainActor.setFrame(0);
			}
			if (animation.hasFlag(4)) {
				remove(false);
			}
			break;
		}
		case 2002:
			updateTrap();
			break;
		case 2004:
			updateRisingTrap();
			break;
		case 2007:
			updateChaser();
			break;
		// Setup pass for class 2012. Its rolls test idleChance, chaseChance and roamChance in
		// order, so attributes 0x4018, 0x4019 and 0x401A must ascend.
		case 2012: {
			if (hasFlag(0x40080000)) {
				removeFlag(0x40080000);
				short enemyTypeId = getAttr(0x400F);
				levelUp(enemyTypeId);
				setDamageTier(enemyTypeId);
				applyLevelStats(enemyTypeId);
				roamChance = getAttr(0x401A);
				chaseChance = getAttr(0x4019);
				idleChance = getAttr(0x4018);
				turnChance = getAttr(0x401C);
				chaseTicks = getAttr(0x4017);
				idleTicks = getAttr(0x4016);
				resistChance = getAttr(0x401D);
				respawnFlag = getAttr(0x401B);
				// The starting bounds are kept for isNearSpawn, which compares them with curBounds,
				// refilled each tick in actions 0 and 2.
				Actor.loadBounds(dataIndex, startBounds);
				cooldown = 0;
				spawnX = posX;
				spawnY = posY;
				// Frame 5 at setup starts the hidden wait, action 12. Any other frame starts idle.
				if (animFrame == 5) {
					action = 12;
					break;
				}
				action = 0;
				break;
			}
			// A hit clears the hit flag, turns the enemy toward the player when needed and plays
			// action 5 from frame 0.
			if (hasFlag(0x40100000)) {
				removeFlag(0x40100000);
				animation.clearFlag(4);
				animation.setFlag(8);
				if (!isFacing(GameCanvas.mainActor)) {
					bounceBack();
				}
				setActionLoose(5, false);
				setFrame(0);
			}
			// The contact hit follows the same shared PlayerUnit.isHurt rule as class 98, skipping
			// frames 0, 4 and 5.
			if (animFrame != 0 && animFrame != 4 && animFrame != 5 && GameCanvas.mainActor.stats[37] == 0
					&& !PlayerUnit.isHurt && bodyTouches(GameCanvas.mainActor)
					&& GameCanvas.mainActor.takeDamage(stats[4])) {
				GameCanvas.mainActor.setFrame(0);
				PlayerUnit.isHurt = true;
			}
			fillBounds(1, Actor.scratchRectA);
			if ((Actor.scratchRectA[3] >= Background.map.height - 1 || Actor.scratchRectA[3] <= 0) && action != 4) {
				setActionLoose(4, false);
				setFrame(4);
			}
			int x = (posX >> 8) / 16;
			int y = (posY >> 8) / 16;
			// Near a map edge velX becomes 0xA00, which is 10 px per tick, back into the map.
			if (x - 4 < 0) {
				velX = 0xA00;
			}
			if (x + 4 > DataLoader.columns) {
				velX = -0xA00;
			}
			// Box 1 is shifted sideways by the whole-pixel part of stepX before applyStep. For
			// example, velX 0x300 shifts it 3 px.
			addFlag(0x40400000);
			fillBounds(1, Actor.scratchRectA);
			stepX = Actor.identity(velX);
			if (stepX != 0) {
				Actor.scratchRectA[0] += Actor.identity(stepX) >> 8;
				Actor.scratchRectA[2] += Actor.identity(stepX) >> 8;
			}
			applyStep();
			switch (action) {
			// Idle. When isNearSpawn holds it starts walking in action 2 on frame 3. Otherwise,
			// after idleTicks, it rolls: frame 1 for idle, frame 2 or 3 for walking, each walking
			// branch with a chance to turn.
			case 0: {
				moveCounter += tickStep();
				fillBounds(1, curBounds);
				if (isNearSpawn()) {
					setActionLoose(2, false);
					setFrame(3);
					break;
				}
				if (moveCounter >= idleTicks * tickStep()) {
					int roll = GameUtil.randomRange(0, 99);
					if (roll < idleChance) {
						setActionLoose(0, false);
						setFrame(1);
					} else if (roll < chaseChance) {
						setActionLoose(2, false);
						setFrame(2);
						if (GameUtil.rollPercent(turnChance)) {
							bounceBack();
						}
					} else if (roll < roamChance) {
						setActionLoose(2, false);
						setFrame(3);
						if (GameUtil.rollPercent(turnChance)) {
							bounceBack();
						}
					}
				}
				break;
			}
			// While isNearSpawn holds, the walk uses frame 2 and turns back whenever it is moving
			// away from spawnX on either side.
			case 2: {
				moveCounter += tickStep();
				fillBounds(1, curBounds);
				if (isNearSpawn()) {
					if (animFrame != 2) {
						setFrame(2);
					}
					if ((posX > spawnX) && (velX > 0)) {
						bounceBack();
						break;
					}
					if ((posX < spawnX) && (velX < 0)) {
						bounceBack();
					}
					break;
				}
				if (moveCounter >= chaseTicks * tickStep()) {
					int roll = GameUtil.randomRange(0, 99);
					if (roll < idleChance) {
						setFrame(1);
					} else if (roll < chaseChance) {
						setActionLoose(2, false);
						setFrame(2);
						if (GameUtil.rollPercent(turnChance)) {
							bounceBack();
						}
					} else if (roll < roamChance) {
						setActionLoose(2, false);
						setFrame(3);
						if (GameUtil.rollPercent(turnChance)) {
							bounceBack();
						}
					}
				}
				break;
			}
			// Death runs frame 4 then frame 5. The end of frame 5 removes the enemy, or revives it
			// at its spawn point after 200 ticks when respawnFlag is non-zero.
			case 4: {
				if (animation != null && animation.hasFlag(4)) {
					if (animFrame == 4) {
						setFrame(5);
						addFlag(0x40200000);
					} else if (respawnFlag == 0) {
						remove(false);
					} else {
						cooldown = 200;
						setActionLoose(12, false);
						setFrame(5);
						removeFlag(0x80000008);
						stats[0] = stats[1];
						posX = spawnX;
						posY = spawnY;
					}
				}
				break;
			}
			// At the end of the hit animation, tile 13 or empty health leads to death; otherwise
			// the enemy returns to idle on frame 1.
			case 5: {
				if (animation.hasFlag(4)) {
					if (DataLoader.tileAt(x, y) == 13) {
						if (action != 4) {
							setActionLoose(4, false);
							setFrame(4);
						}
					} else if (stats[0] <= 0) {
						setActionLoose(4, false);
						setFrame(4);
					} else {
						setActionLoose(0, false);
						setFrame(1);
					}
				}
				break;
			}
			// Hidden wait like class 98's action 12, but the trigger frame is 5, and the flag
			// 0x80000008 is not cleared at the top.
			case 12: {
				if (cooldown > 0) {
					--cooldown;
					break;
				}
				rewardGiven = false;
				if (animation.hasFlag(0x80000002)) {
					setActionLoose(0, false);
					setFrame(1);
				}
				if (animation != null && animation.hasFlag(4)) {
					GameCanvas.mainActor.fillBounds(1, Actor.scratchRectA);
					Actor.loadBounds(dataIndex, Actor.scratchRectB);
					if (animFrame == 5 && GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB)
							|| hasFlag(0x80000004)) {
						setActionLoose(13, false);
						setFrame(6);
					}
				}
				addFlag(0x80000008);
				break;
			}
			case 13: {
				if (animation != null && animation.hasFlag(4)) {
					setActionLoose(0, false);
					setFrame(1);
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		default: {
			break;
		}
		}
		// Cleared on every path through the switch. The early returns for a failed base update or
		// paused skip it.
		initialized = false;
		return true;
	}

	/**
	 * Rises one pixel per tick. Damage of 50 is dealt only on attacking frames while its attack
	 * box touches the player, and the trap removes itself when the animation ends.
	 */
	private void updateRisingTrap() {
		// moves up one pixel per frame
		posY = (posY >> 8) - 1 << 8;
		// PlayerUnit.isBlinking is static. After one such hit, no rising trap deals damage until the
		// flag is cleared.
		if (attackTouches(GameCanvas.mainActor) && isAttacking() && !PlayerUnit.isBlinking
				&& GameCanvas.mainActor.takeDamage(50)) {
			PlayerUnit.isBlinking = true;
			PlayerUnit.blinkTimer = 0;
		}
		if (animation.hasFlag(4)) {
			remove(false);
		}
	}

	/**
	 * Frame 0 loops on itself and does nothing else. Frame 1 hurts the player on attacking frames
	 * by attribute 0x400F and restarts itself when its animation ends.
	 */
	private void updateTrap() {
		if (animFrame == 0) {
			if (animation.hasFlag(4)) {
				setFrame(0);
				return;
			}
		} else if (animFrame == 1) {
			if (attackTouches(GameCanvas.mainActor) && isAttacking()
					&& GameCanvas.mainActor.takeDamage(getAttr(0x400F))) {
				GameCanvas.mainActor.setFrame(0);
			}
			if (animation.hasFlag(4)) {
				setFrame(1);
			}
		}
	}

	/**
	 * Rolls once and returns the action of the first limit the roll does not exceed. Example
	 * limits 10, 20, 30, 50, 65, 75, 90, 100: roll 15 picks an attack with attackDir 1 and
	 * rightRange, and roll 80 gives 0. A roll above every limit returns -1, which chooseNextAction
	 * ignores.
	 */
	private int rollAction() {
		int roll = GameUtil.randomRange(0, 100);
		if (isAtMost(roll, strikeChanceLow)) {
			attackDir = 0;
			setAttackDir(attackDir);
			return 3;
		}
		if (isAtMost(roll, strikeChanceMid)) {
			attackDir = 1;
			setAttackDir(attackDir);
			return 3;
		}
		if (isAtMost(roll, strikeChanceHigh)) {
			attackDir = 2;
			setAttackDir(attackDir);
			return 3;
		}
		if (isAtMost(roll, walkChance)) {
			return 1;
		}
		if (isAtMost(roll, chaseChance)) {
			return 2;
		}
		if (isAtMost(roll, fleeChance)) {
			return 9;
		}
		if (isAtMost(roll, idleChance)) {
			return 0;
		}
		if (isAtMost(roll, roamChance)) {
			return 6;
		}
		return -1;
	}

	/**
	 * Sets the action through the base class. When explicit is true it also sets the first frame
	 * of that action's actionTable row, and for action 9 it reverses velX. It always returns true.
	 */
	public final boolean setActionLoose(int action, boolean explicit) {
		super.setAction(action);
		if (explicit) {
			switch (this.action) {
			case 0:
				setFrame(actionTable[0][0]);
				break;
			case 1:
				setFrame(actionTable[1][0]);
				break;
			case 2:
				setFrame(actionTable[2][0]);
				break;
			case 3:
				if (attackDir == 0) {
					setFrame(actionTable[3][0]);
				} else if (attackDir == 1) {
					setFrame(actionTable[3][1]);
				} else if (attackDir == 2) {
					setFrame(actionTable[3][2]);
				}
				break;
			case 4:
				setFrame(actionTable[4][0]);
				break;
			case 7:
				setFrame(actionTable[7][0]);
				break;
			case 8:
				setFrame(actionTable[8][0]);
				break;
			case 9:
				setFrame(actionTable[9][0]);
				velX = -velX;
				break;
			case 10:
				setFrame(actionTable[10][0]);
				break;
			case 12:
				setFrame(actionTable[12][0]);
				break;
			case 13:
				setFrame(actionTable[13][0]);
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Picks the next action from rollAction. Branches 2, 3 and 9 call themselves again when
	 * their range test fails, so this ends only when a roll lands on a branch that sets an action
	 * or falls through.
	 */
	private void chooseNextAction() {
		// While on frame 24, the enemy is held in action 12 and no roll is made.
		if (animFrame == actionTable[12][0]) {
			action = 12;
			return;
		}
		switch (rollAction()) {
		case 0:
			if (!isFacing(GameCanvas.mainActor) && isNearPlayer(chaseRange, false)) {
				bounceBack();
			}
			setActionLoose(0, true);
			return;
		case 1:
			if (!isFacing(GameCanvas.mainActor) && isNearPlayer(chaseRange, false)) {
				bounceBack();
			}
			// A walk turns into backing off, action 9, when the player is within fleeRange.
			if (isNearPlayer(fleeRange, false)) {
				setActionLoose(9, true);
				return;
			}
			setActionLoose(1, true);
			return;
		case 2:
			if (!isFacing(GameCanvas.mainActor) && isNearPlayer(chaseRange, false)) {
				bounceBack();
			}
			if (isNearPlayer(fleeRange, false)) {
				setActionLoose(9, true);
				return;
			}
			// Chasing needs the player within chaseRange. Failing that, a turnChance roll turns
			// the enemy and walks; otherwise it rolls again.
			if (isNearPlayer(chaseRange, false)) {
				setActionLoose(2, true);
				return;
			}
			if (rollChance(turnChance)) {
				bounceBack();
				setActionLoose(1, true);
				return;
			}
			chooseNextAction();
			return;
		case 3:
			// In attack range, a second rollAction must also return 3 before the attack starts.
			// That roll also sets attackDir and attackRange again. Otherwise nothing is set this
			// call.
			if (isNearPlayer(attackRange, true)) {
				if (rollAction() == 3) {
					setActionLoose(3, true);
					return;
				}
				break;
			}
			chooseNextAction();
			return;
		case 6:
			setActionLoose(6, true);
			break;
		case 9:
			if (isNearPlayer(chaseRange, false)) {
				setActionLoose(9, true);
				return;
			}
			if (rollChance(turnChance)) {
				bounceBack();
				setActionLoose(1, true);
				return;
			}
			chooseNextAction();
			return;
		default:
			break;
		}
	}

	/**
	 * Maps the level id to stats[35]. Ids outside 1 to 11 and 100 leave stats[35] unchanged.
	 */
	private void setDamageTier(int id) {
		switch (id) {
		case 1:
			stats[35] = 1;
			break;
		case 2:
			stats[35] = 2;
			break;
		case 3:
			stats[35] = 2;
			break;
		case 4:
			stats[35] = 3;
			break;
		case 5:
			stats[35] = 4;
			break;
		case 6:
			stats[35] = 5;
			break;
		case 7:
			stats[35] = 6;
			break;
		case 8:
			stats[35] = 8;
			break;
		case 9:
			stats[35] = 10;
			break;
		case 10:
			stats[35] = 20;
			break;
		case 11:
			stats[35] = 100;
			break;
		case 100:
			stats[35] = 100;
			break;
		}
	}

	/**
	 * True when both horizontal edges of curBounds lie on the same side as, or on, the matching
	 * edges of startBounds. For example, start 100..120 and current 110..130 gives true, because
	 * both edges are greater or equal.
	 */
	private boolean isNearSpawn() {
		if (((curBounds[0] <= startBounds[0]) && (curBounds[2] <= startBounds[2]))
				|| ((curBounds[0] >= startBounds[0]) && (curBounds[2] >= startBounds[2]))) {
			return true;
		}
		return false;
	}

	/**
	 * Passes when a roll from GameUtil.randomRange(0, 100) is at most chance, so a larger chance
	 * passes more often.
	 */
	private static boolean rollChance(int chance) {
		if (GameUtil.randomRange(0, 100) <= chance) {
			return true;
		}
		return false;
	}

	private static boolean isAtMost(int value, int limit) {
		if (value <= limit) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false only when there is no wall in front and either ground lies in front or the
	 * tile under posY is a slope. Every other case asks the caller to turn.
	 */
	private boolean shouldTurnBack() {
		int tile = DataLoader.tileAt((posX >> 8) / 16, (posY >> 8) / 16);
		if (wallFront == false) {
			if (groundFront == true || Actor.isSlope(tile)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Picks the range used by the next isNearPlayer attack test: dir 0 uses leftRange, 1 uses
	 * rightRange and 2 uses upRange. Any other dir leaves attackRange unchanged.
	 */
	private void setAttackDir(int dir) {
		if (dir == 0) {
			attackRange = leftRange;
		} else if (dir == 1) {
			attackRange = rightRange;
		} else if (dir == 2) {
			attackRange = upRange;
		}
	}

	/**
	 * The chaser's damage is a tenth of the player's stats[1], so 500 gives 50. After its opening
	 * frame it steps one pixel on each axis toward the player every tick. It ends on frame 2 when
	 * it touches the player, or on frame 3 when it is hit, and removes itself when that frame's
	 * animation ends.
	 */
	private void updateChaser() {
		if (hasFlag(0x40080000)) {
			removeFlag(0x40080000);
			stats[4] = GameCanvas.mainActor.stats[1] / 10;
			setFrame(0);
		}
		if (animFrame == 0 && animation.hasFlag(4)) {
			setFrame(1);
		}
		if (animFrame == 1) {
			velX = (GameCanvas.mainActor.posX > posX ? 1 : -1);
			velY = (GameCanvas.mainActor.posY > posY ? 1 : -1);
			posX += (velX << 8);
			posY += (velY << 8);
			if (bodyTouches(GameCanvas.mainActor)) {
				setFrame(2);
			} else if (hasFlag(0x40100000)) {
				setFrame(3);
				removeFlag(0x40100000);
			}
		}
		if (attackTouches(GameCanvas.mainActor)) {
			if (GameCanvas.mainActor.takeDamage(stats[4])) {
				GameCanvas.mainActor.setFrame(0);
			}
		}
		if (animFrame == 3 || animFrame == 2) {
			if (animation.hasFlag(4)) {
				remove(false);
			}
		}
	}

	/**
	 * Warp boss tick. The setup pass reads three health-percent limits and starts action 1 with a
	 * 30-tick delay; the delay is skipped again when a hit lands during action 1.
	 */
	private void updateWarpBoss() {
		if (hasFlag(0x40080000)) {
			removeFlag(0x40080000);
			short enemyTypeId = getAttr(0x400F);
			applyLevelStats(enemyTypeId);
			setDamageTier(enemyTypeId);
			hpHighLimit = getAttr(0x4012);
			hpMidLimit = getAttr(0x4013);
			hpLowLimit = getAttr(0x4014);
			addFlag(0x80000008);
			setAction(1);
			setFrame(1);
			SoundPlayer.play(stats[1]);
			bossDelay = 30;
			engaged = false;
			summonParts = false;
			summonProjectile = false;
			summonBelow = false;
			spawnX = posX;
			spawnY = posY;
		}
		// Box 2 of the boss overlapping the player's box 1 deals stats[4]. When that damage lands,
		// the player is put in action 5 on frame 1.
		fillBounds(2, Actor.scratchRectA);
		GameCanvas.mainActor.fillBounds(1, Actor.scratchRectB);
		if (GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB)
				&& GameCanvas.mainActor.takeDamage(stats[4])) {
			GameCanvas.mainActor.setAction(5);
			GameCanvas.mainActor.setFrame(1);
		}
		// A hit during action 1 costs the player's stats[4] in health. When takeDamage fails, the
		// hit flag stays set and the check repeats next tick.
		if (action == 1 && hasFlag(0x40100000)) {
			if (takeDamage(GameCanvas.mainActor.stats[4])) {
				setAction(0);
				setFrame(0);
				removeFlag(0x40100000);
			}
			bossDelay = 0;
		}
		if (3 == action && animation.hasFlag(4)) {
			removeFlag(0x80000008);
		}
		// The part from attribute 0x4017 appears 50 px (0x3200) below the boss and 50 px to the
		// side it faces.
		if (summonParts) {
			summonParts = false;
			Actor part = GameCanvas.getOrSpawnActor(getAttr(0x4017));
			part.addFlag(0x80000008);
			part.removeFlag(0x80000002);
			part.removeFlag(0x80000020);
			part.setAttr((short) 2, part.statusFlags);
			part.posY = posY + 0x3200;
			if (getFacing() == 1) {
				part.posX = posX + 0x3200;
			} else {
				part.posX = posX - 0x3200;
			}
		}
		// The shot starts 8 px below the centre of box 1 and flies at 15 px per tick toward the
		// player's side and 15 px per tick down, with its timer at 100.
		if (summonProjectile) {
			summonProjectile = false;
			fillBounds(1, Actor.scratchRectA);
			int shotX = (Actor.scratchRectA[0] + Actor.scratchRectA[2]) / 2 << 8;
			int shotY = (Actor.scratchRectA[1] + Actor.scratchRectA[3]) / 2 + 8 << 8;
			Actor shot = Actor.spawn(getAttr(0x4016), shotX, shotY, getFacing() == -1);
			if (shot != null) {
				shot.stats[4] = getAttr(0x400F);
				shot.stats[37] = 0;
				if (shot.posX > GameCanvas.mainActor.posX) {
					shot.velX = -0xF00;
				} else {
					shot.velX = 0xF00;
				}
				shot.velY = 0xF00;
				shot.timer = 100;
			}
			setAction(1);
			setFrame(1);
		}
		// The part from attribute 0x4015 appears at the player's position.
		if (summonBelow) {
			summonBelow = false;
			Actor part = GameCanvas.getOrSpawnActor(getAttr(0x4015));
			part.addFlag(0x80000008);
			part.removeFlag(0x80000002);
			part.removeFlag(0x80000020);
			part.setAttr((short) 2, part.statusFlags);
			part.posY = GameCanvas.mainActor.posY;
			part.posX = GameCanvas.mainActor.posX;
		}
		// Death overrides any action and clears bossDelay, so the death animation is not held back.
		if (stats[0] <= 0 && action != 4) {
			animation.clearFlag(4);
			bossDelay = 0;
			action = 4;
			setFrame(8);
		}
		// While bossDelay counts down, the action logic is skipped entirely.
		if (bossDelay > 0) {
			bossDelay--;
			return;
		}
		switch (action) {
		case 0: {
			if (animation.hasFlag(4)) {
				if (GameUtil.randomRange(0, 100) > 50) {
					setAction(1);
					setFrame(1);
				} else {
					setAction(6);
					setFrame(5);
				}
			}
			break;
		}
		case 1: {
			addFlag(0x80000008);
			if (engaged) {
				engaged = false;
			}
			if (bossDelay > 0) {
				--bossDelay;
				if (animation.hasFlag(4)) {
					setAction(1);
					setFrame(1);
				}
				break;
			}
			if (animation.hasFlag(4)) {
				int roll;
				// Health bands, using hpHighLimit 70, hpMidLimit 40, hpLowLimit 20 and stats[1]
				// 1000: 700 and above is band one, 401–699 band two, 201–400 band three, and 1–200
				// band four. Each band weights actions 3, 5, 6 and 7 differently.
				if (stats[0] >= hpHighLimit * stats[1] / 100) {
					roll = GameUtil.randomRange(0, 100);
					if (roll > 60) {
						setAction(7);
						setFrame(6);
					} else if (roll > 30) {
						setAction(5);
						setFrame(4);
					} else {
						setAction(3);
						setFrame(2);
					}
				} else if (stats[0] > hpMidLimit * stats[1] / 100
						&& stats[0] < hpHighLimit * stats[1] / 100) {
					roll = GameUtil.randomRange(0, 100);
					if (roll > 60) {
						setAction(5);
						setFrame(4);
					} else if (roll > 30) {
						setAction(6);
						setFrame(5);
					} else {
						setAction(3);
						setFrame(2);
					}
				} else if (stats[0] > hpLowLimit * stats[1] / 100
						&& stats[0] <= hpMidLimit * stats[1] / 100) {
					roll = GameUtil.randomRange(0, 100);
					if (roll > 60) {
						setAction(5);
						setFrame(4);
					} else if (roll > 30) {
						setAction(7);
						setFrame(6);
					} else {
						setAction(3);
						setFrame(2);
					}
				} else if (stats[0] > 0 && stats[0] <= hpLowLimit * stats[1] / 100) {
					roll = GameUtil.randomRange(0, 100);
					if (roll > 80) {
						setAction(5);
						setFrame(4);
					} else if (roll > 60) {
						setAction(6);
						setFrame(5);
					} else if (roll > 40) {
						setAction(7);
						setFrame(6);
					} else {
						setAction(3);
						setFrame(2);
					}
				}
			}
			break;
		}
		case 2: {
			if (!engaged) {
				addFlag(0x80000008);
				engaged = true;
				// warp to a random point around the camera, never above the spawn height
				int offsetX = GameUtil.randomRange(-120, 120) >> 1;
				int offsetY = GameUtil.randomRange(-160, 160) >> 1;
				posX = Camera.cameraX + offsetX << 8;
				posY = Camera.cameraY + offsetY << 8;
				if (posY < spawnY) {
					posY = spawnY;
				}
			}
			if (animation.hasFlag(4)) {
				if (!isFacing(GameCanvas.mainActor)) {
					bounceBack();
				}
				setAction(1);
				setFrame(1);
			}
			break;
		}
		// Action 3 ends by clearing flag 0x80000008 and warping in action 2. The warp's end faces
		// the player and returns to action 1.
		case 3:
			if (animation.hasFlag(4)) {
				removeFlag(0x80000008);
				setAction(2);
				setFrame(3);
			}
			break;
		// Death needs two ticks after its animation ends: the first adds flag 0x40200000 and the
		// next removes the boss.
		case 4:
			if (hasFlag(0x40200000)) {
				remove(false);
			}
			if (animation.hasFlag(4)) {
				removeFlag(0x80000008);
				addFlag(0x40200000);
			}
			break;
		// Actions 5 and 6 raise their summon flag on attacking frames; the spawn happens at the
		// top of a later tick. When their animation ends they return to action 1 with a delay of
		// 30 or 50 ticks.
		case 5:
			if (isAttacking()) {
				summonBelow = true;
			}
			if (animation.hasFlag(4)) {
				setAction(1);
				setFrame(1);
				bossDelay = 30;
			}
			break;
		case 6:
			if (isAttacking()) {
				summonProjectile = true;
			}
			if (engaged) {
				engaged = false;
			}
			if (animation.hasFlag(4)) {
				setAction(1);
				setFrame(1);
				bossDelay = 50;
			}
			break;
		case 7: {
			if (!engaged) {
				addFlag(0x80000008);
				engaged = true;
				summonParts = true;
			}
			// Each hit type of the action 7 animation switches a global effect: vibration, pausing
			// every Enemy, muting, screen shake, screen flip, music toggle or unmuting.
			switch (getHitType()) {
			case 4:
				Audio.vibrate(20, 200, 2);
				break;
			case 5:
				Enemy.paused = true;
				break;
			case 6:
				Audio.muted = true;
				break;
			case 7:
				Audio.shakeScreen = true;
				Audio.shakeTimer = 0;
				break;
			case 8:
				Audio.flipScreen = true;
				Audio.shakeTimer = 0;
				break;
			case 9:
				SoundPlayer.setMusicOn(!SoundSettings.enabled);
				break;
			case 10:
				Audio.muted = false;
				break;
			default:
				break;
			}
			// Action 7 ends only while Monster.cameraLocked is false.
			if (!Monster.cameraLocked && animation.hasFlag(4)) {
				setAction(6);
				setFrame(5);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Summoner boss tick. Action 7 sets summonParts and enters action 3. The next tick spawns four
	 * minions and sets summonTimer to 100, and action 3 then waits on the timer before moving
	 * beside the player.
	 */
	private void updateSummonerBoss() {
		if (hasFlag(0x40080000)) {
			removeFlag(0x40080000);
			short type = getAttr(0x400F);
			applyLevelStats(type);
			setDamageTier(type);
			hpHighLimit = getAttr(0x4012);
			hpMidLimit = getAttr(0x4013);
			hpLowLimit = getAttr(0x4014);
			partA = getAttr(0x4015);
			partB = getAttr(0x4016);
			partC = getAttr(0x4017);
			partD = getAttr(0x4018);
			addFlag(0x80000008);
			setAction(1);
			setFrame(1);
			SoundPlayer.play(stats[1]);
			minionA = null;
			minionB = null;
			minionC = null;
			toggle = false;
			minionD = null;
			bossDelay = 30;
			engaged = false;
			summonParts = false;
			summonProjectile = false;
			summonBelow = false;
			summonTimer = 0;
		}
		fillBounds(2, Actor.scratchRectA);
		GameCanvas.mainActor.fillBounds(1, Actor.scratchRectB);
		if (GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB)
				&& GameCanvas.mainActor.takeDamage(stats[4])) {
			GameCanvas.mainActor.setAction(5);
			GameCanvas.mainActor.setFrame(1);
		}
		if (action == 1 && hasFlag(0x40100000)) {
			if (takeDamage(GameCanvas.mainActor.stats[4])) {
				setAction(0);
				setFrame(0);
				removeFlag(0x40100000);
			}
			bossDelay = 0;
		}
		if (3 == action && animation.hasFlag(4)) {
			removeFlag(0x80000008);
		}
		// The four minions are placed 80 px from the camera position at each corner, all facing 1.
		// Those with class flag 8 drop to the ground, and each gets one update at once.
		if (summonParts) {
			summonParts = false;
			minionA = GameCanvas.getOrSpawnActor(partA);
			minionB = GameCanvas.getOrSpawnActor(partB);
			minionC = GameCanvas.getOrSpawnActor(partC);
			minionD = GameCanvas.getOrSpawnActor(partD);
			if (minionA != null) {
				minionA.addFlag(0x80000008);
				minionA.removeFlag(0x80000002);
				minionA.removeFlag(0x80000020);
				minionA.setAttr((short) 2, minionA.statusFlags);
				minionA.setFacing(1);
				minionA.posX = Camera.cameraX - 80 << 8;
				minionA.posY = Camera.cameraY - 80 << 8;
				if (minionA.hasClassFlag(8)) {
					minionA.dropToGround();
				}
				minionA.update();
			}
			if (minionB != null) {
				minionB.addFlag(0x80000008);
				minionB.removeFlag(0x80000002);
				minionB.removeFlag(0x80000020);
				minionB.setAttr((short) 2, minionB.statusFlags);
				minionB.setFacing(1);
				minionB.posX = Camera.cameraX - 80 << 8;
				minionB.posY = Camera.cameraY + 80 << 8;
				if (minionB.hasClassFlag(8)) {
					minionB.dropToGround();
				}
				minionB.update();
			}
			if (minionC != null) {
				minionC.addFlag(0x80000008);
				minionC.removeFlag(0x80000002);
				minionC.removeFlag(0x80000020);
				minionC.setAttr((short) 2, minionC.statusFlags);
				minionC.setFacing(1);
				minionC.posX = Camera.cameraX + 80 << 8;
				minionC.posY = Camera.cameraY - 80 << 8;
				if (minionC.hasClassFlag(8)) {
					minionC.dropToGround();
				}
				minionC.update();
			}
			if (minionD != null) {
				minionD.addFlag(0x80000008);
				minionD.removeFlag(0x80000002);
				minionD.removeFlag(0x80000020);
				minionD.setAttr((short) 2, minionD.statusFlags);
				minionD.setFacing(1);
				minionD.posX = Camera.cameraX + 80 << 8;
				minionD.posY = Camera.cameraY + 80 << 8;
				if (minionD.hasClassFlag(8)) {
					minionD.dropToGround();
				}
				minionD.update();
			}
			summonTimer = 100;
		}
		// If none of the minions exist while more than 50 ticks remain, the wait ends at once.
		// This also covers a summon where getOrSpawnActor returned null for all four.
		if (summonTimer > 50 && minionA == null && minionB == null && minionC == null && minionD == null) {
			summonTimer = 0;
		}
		// Action 3 holds until summonTimer reaches 0, one tick at a time, and runs nothing else in
		// the meantime.
		if (3 == action && summonTimer > 0) {
			summonTimer--;
			return;
		}
		// When the wait ends, the boss enters action 2 50 px (0x3200) beside the player, on a
		// random side and facing toward the player.
		if (3 == action) {
			removeFlag(0x80000008);
			setAction(2);
			setFrame(3);
			if (GameUtil.randomRange(0, 100) > 50) {
				setFacing(1);
				posX = GameCanvas.mainActor.posX - 0x3200;
			} else {
				setFacing(-1);
				posX = GameCanvas.mainActor.posX + 0x3200;
			}
			bossDelay = 0;
		}
		// Removes and unlinks each minion whose health is 0 or less, and drops the reference.
		if (3 == action && summonTimer > 0) {
			if (minionA != null && minionA.stats[0] <= 0) {
				minionA.remove(false);
				minionA.unlink();
				minionA = null;
			}
			if (minionB != null && minionB.stats[0] <= 0) {
				minionB.remove(false);
				minionB.unlink();
				minionB = null;
			}
			if (minionC != null && minionC.stats[0] <= 0) {
				minionC.remove(false);
				minionC.unlink();
				minionC = null;
			}
			if (minionD != null && minionD.stats[0] <= 0) {
				minionD.remove(false);
				minionD.unlink();
				minionD = null;
			}
			return;
		}
		// The part from attribute 0x401A starts 50 px above the boss at 15 px per tick toward the
		// player's side and 10 px per tick upward.
		if (summonProjectile) {
			summonProjectile = false;
			Actor part = GameCanvas.getOrSpawnActor(getAttr(0x401A));
			part.addFlag(0x80000008);
			part.removeFlag(0x80000002);
			part.removeFlag(0x80000020);
			part.setAttr((short) 2, part.statusFlags);
			part.posY = posY - 0x3200;
			part.posX = posX;
			part.velX = 0xF00;
			part.velY = -0xA00;
			if (part.posX > GameCanvas.mainActor.posX) {
				part.velX = -0xF00;
			}
			setAction(1);
			setFrame(1);
		}
		// The part from attribute 0x4019 appears at the player's x, 160 px below the camera y.
		if (summonBelow) {
			summonBelow = false;
			Actor part = GameCanvas.getOrSpawnActor(getAttr(0x4019));
			part.addFlag(0x80000008);
			part.removeFlag(0x80000002);
			part.removeFlag(0x80000020);
			part.setAttr((short) 2, part.statusFlags);
			part.posY = Camera.cameraY + 160 << 8;
			part.posX = GameCanvas.mainActor.posX;
		}
		if (stats[0] <= 0 && action != 4) {
			animation.clearFlag(4);
			bossDelay = 0;
			action = 4;
			setFrame(8);
		}
		// During a delay, the height is pinned to the camera when Monster.phase is above 1, and to
		// 160 px (0xA000) otherwise.
		if (bossDelay > 0) {
			if (Monster.phase > 1) {
				posY = Camera.cameraY << 8;
			} else {
				posY = 0xA000;
			}
			bossDelay--;
			return;
		}
		// Once any tick reaches the else branch, engaged stays true. From then on the boss stays
		// at 160 px even when Monster.phase is above 1, because only setup clears engaged.
		if (Monster.phase > 1 && !engaged) {
			posY = Camera.cameraY << 8;
		} else {
			posY = 0xA000;
			engaged = true;
		}
		switch (action) {
		case 0: {
			if (animation.hasFlag(4)) {
				if (GameUtil.randomRange(0, 100) > 50) {
					setAction(1);
					setFrame(1);
				} else {
					setAction(7);
					setFrame(6);
				}
			}
			break;
		}
		case 1: {
			addFlag(0x80000008);
			if (bossDelay > 0) {
				bossDelay--;
				if (animation.hasFlag(4)) {
					setAction(1);
					setFrame(1);
				}
				break;
			}
			if (animation.hasFlag(4)) {
				if (GameUtil.randomRange(0, 100) > 50) {
					setAction(7);
					setFrame(6);
				} else if (GameUtil.randomRange(0, 100) > 40) {
					setAction(5);
					setFrame(4);
				} else {
					setAction(3);
					setFrame(2);
				}
			}
			break;
		}
		case 2: {
			addFlag(0x80000008);
			if (animation.hasFlag(4)) {
				setAction(1);
				setFrame(1);
			}
			break;
		}
		// When action 3's animation ends with no summon pending, the boss moves 40 px (0x2800)
		// beside the player in action 2 and waits 30 ticks.
		case 3:
			if (animation.hasFlag(4)) {
				removeFlag(0x80000008);
				if (!summonParts) {
					setAction(2);
					setFrame(3);
					if (GameUtil.randomRange(0, 100) > 50) {
						setFacing(1);
						posX = GameCanvas.mainActor.posX - 0x2800;
					} else {
						setFacing(-1);
						posX = GameCanvas.mainActor.posX + 0x2800;
					}
					bossDelay = 30;
				}
			}
			break;
		case 4:
			if (hasFlag(0x40200000)) {
				remove(false);
			}
			if (animation.hasFlag(4)) {
				removeFlag(0x80000008);
				addFlag(0x40200000);
			}
			break;
		case 5:
			if (isAttacking()) {
				summonBelow = true;
			}
			if (animation.hasFlag(4)) {
				setAction(1);
				setFrame(1);
				bossDelay = 30;
				if (toggle) {
					toggle = false;
				} else {
					toggle = true;
				}
			}
			break;
		case 6:
			if (isAttacking()) {
				summonProjectile = true;
			}
			if (animation.hasFlag(4)) {
				setAction(1);
				setFrame(1);
				bossDelay = 50;
				if (toggle) {
					toggle = false;
				} else {
					toggle = true;
				}
			}
			break;
		case 7:
			if (animation.hasFlag(4)) {
				summonParts = true;
				setAction(3);
				setFrame(2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Side offset 70 and height 110, each moved by a random amount from -20 to 20, used by class
	 * 101 to place its flying target.
	 */
	private void randomizeAim() {
		aimOffset[2] = 70 + GameUtil.randomRange(-20, 20);
		aimOffset[3] = 110 + GameUtil.randomRange(-20, 20);
	}

	/**
	 * Walks the actor list from GameCanvas.firstActor through GameCanvas.nextActor until the
	 * handle is -1, skipping this actor.
	 */
	public final void onUpdate() {
		for (int actorHandle = GameCanvas.firstActor; actorHandle != -1; actorHandle = GameCanvas.nextActor[actorHandle]) {
			Actor actor = GameCanvas.actors[actorHandle];
			if (actor != this && actor.hasClassFlag(32)) {
				// slideBias is added for each other actor with tile flag 32. On a collision it stays
				// added and resolveContact runs; otherwise it is taken back out.
				if (slideBias != 0) {
					velX += slideBias;
				}
				if (actor != this && bodyTouches(actor)) {
					resolveContact();
				} else {
					velX -= slideBias;
				}
			}
		}
	}

	/**
	 * Per-level table: stats[1] and stats[0] get the same full health, stats[4] is the amount
	 * later passed to takeDamage, and stats[5] is set alongside them. Ids not listed leave all
	 * four unchanged.
	 */
	private void applyLevelStats(int id) {
		switch (id) {
		case 1:
			stats[1] = 30;
			stats[0] = 30;
			stats[4] = 5;
			stats[5] = 0;
			break;
		case 2:
			stats[1] = 10;
			stats[0] = 10;
			stats[4] = 20;
			stats[5] = 0;
			break;
		case 3:
			stats[1] = 50;
			stats[0] = 50;
			stats[4] = 10;
			stats[5] = 0;
			break;
		case 4:
			stats[1] = 80;
			stats[0] = 80;
			stats[4] = 30;
			stats[5] = 5;
			break;
		case 5:
			stats[1] = 150;
			stats[0] = 150;
			stats[4] = 50;
			stats[5] = 10;
			break;
		case 6:
			stats[1] = 200;
			stats[0] = 200;
			stats[4] = 80;
			stats[5] = 20;
			break;
		case 7:
			stats[1] = 380;
			stats[0] = 380;
			stats[4] = 100;
			stats[5] = 15;
			break;
		case 8:
			stats[1] = 500;
			stats[0] = 500;
			stats[4] = 150;
			stats[5] = 30;
			break;
		case 9:
			stats[1] = 800;
			stats[0] = 800;
			stats[4] = 120;
			stats[5] = 50;
			break;
		case 10:
			stats[1] = 900;
			stats[0] = 900;
			stats[4] = 80;
			stats[5] = 20;
			break;
		case 11:
			stats[1] = 2000;
			stats[0] = 2000;
			stats[4] = 200;
			stats[5] = 30;
			break;
		case 12:
			stats[1] = 40000;
			stats[0] = 40000;
			stats[4] = 200;
			stats[5] = 0;
			break;
		case 13:
			stats[1] = 50000;
			stats[0] = 50000;
			stats[4] = 200;
			stats[5] = 0;
			break;
		case 14:
			stats[1] = 60000;
			stats[0] = 60000;
			stats[4] = 200;
			stats[5] = 0;
			break;
		case 15:
			stats[1] = 70000;
			stats[0] = 70000;
			stats[4] = 200;
			stats[5] = 0;
			break;
		case 16:
			stats[1] = 80000;
			stats[0] = 80000;
			stats[4] = 250;
			stats[5] = 0;
			break;
		case 17:
			stats[1] = 90000;
			stats[0] = 90000;
			stats[4] = 250;
			stats[5] = 0;
			break;
		case 18:
			stats[1] = 100000;
			stats[0] = 100000;
			stats[4] = 300;
			stats[5] = 0;
			break;
		case 19:
			stats[1] = 150000;
			stats[0] = 150000;
			stats[4] = 350;
			stats[5] = 0;
			break;
		case 20:
			stats[1] = 200000;
			stats[0] = 200000;
			stats[4] = 350;
			stats[5] = 0;
			break;
		case 100:
			stats[1] = 100;
			stats[0] = 100;
			stats[4] = 100;
			stats[5] = 99;
			break;
		case 101:
			stats[1] = 100;
			stats[0] = 100;
			stats[4] = 100;
			stats[5] = 0;
			break;
		case 102:
			stats[1] = 500;
			stats[0] = 500;
			stats[4] = 20;
			stats[5] = 10;
			break;
		default:
			break;
		}
	}
}

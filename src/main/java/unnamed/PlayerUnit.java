package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import game.CraftMenu;
import game.GameCanvas;
import game.GameUtil;
import game.Item;

import javax.microedition.lcdui.Graphics;

/**
 * The player actor. It handles per-frame input and physics for each form (stats[37]), flight,
 * combos, hits, and the static equipment and bag stores.
 */
public final class PlayerUnit extends Actor implements Constants
{

	private static int hungerTicks;
	public int jumpHeight;
	public int mapCol;
	public static boolean isFlying = false;
	private static int animOffset;
	public boolean isSkillActive;
	public int respawnTimer;
	public static boolean isMoving;
	public static boolean isHurt = false;
	private static boolean hasSkillHint = false;
	public static boolean isAttacking = false;
	private static boolean skillFlagDone = false;
	private static boolean descending;
	private static boolean flyAnimPending;
	private static boolean fallStarted = false;
	private static int flashTicks = 0;
	private static int lastDirIndex = -1;
	private static int tileX;
	private static int tileY;
	public static int savedX = 0;
	public static int savedY = 0;
	public boolean clearOfEnemies;
	public int mapRow;
	private Sprite emoteSprite;
	public boolean isDrawingBar = false;
	private Sprite emoteSprite2;
	public static Hashtable items = new Hashtable(); // 包括装备
	public static Hashtable bagItems = new Hashtable(); // 背包物品
	public static int nextItemSlot = -1;
	private static int itemCount = 0;
	public Item[] equipSlots = new Item[2];

	public final void init()
	{
		super.init();
		flags |= 0x1000001;
		resetMotion();
		changeState(0, -1, true);
		levelUpSprite = null;
		Actor.paused = false;
		isDead = false;
		hungerTicks = 0;
		jumpHeight = 0;
		mapCol = 0;
		isSkillActive = false;
		respawnTimer = 0;
		isMoving = false;
	}

	public final void resetPlayer()
	{
		items.clear();
		bagItems.clear();
		nextItemSlot = -1;
		itemCount = 0;
		equipSlots = new Item[2];
		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;
		stats[41] = 1;
		stats[21] = -1;
		stats[22] = -1;
		stats[20] = -1;
		stats[24] = -1;
		stats[27] = -1;
		stats[31] = 1;
		stats[33] = 1;
		stats[34] = 0;
		// HP and max HP start at 1000, and stamina and its max at 100.
		stats[1] = stats[0] = 1000;
		stats[3] = stats[2] = 100;
		stats[4] = 18;
		stats[5] = 2;
		stats[11] = 0;
		stats[6] = 15;
		stats[14] = 0;
		stats[24] = 2;
		setLevel(1);
		leveledUp = false;
		messages.removeAllElements();
		stats[37] = 0;
		// This loop runs after the slot values set above, so stats[20] to stats[24] end at 0,
		// including stats[24].
		for (int i = 0; i < 5; i++)
			stats[20 + i] = 0;
		Item item = Item.create(2, EquipTable.ids[0][3]);
		equipSlots[0] = item;
		Item item2 = Item.create(2, EquipTable.ids[0][5]);
		equipSlots[1] = item2;
		stats[38] = 0;
		stats[39] = 0;
		hungerTicks = 0;

	}

	public final void setForm(int i, boolean flag)
	{
		if (i == 0)
		{
			spriteSetIndex = 0;
		} else if (i == 1)
		{
			spriteSetIndex = 46;
		} else if (i == 2)
		{
			spriteSetIndex = 47;
		} else if (i == 3)
		{
			spriteSetIndex = 45;
		} else if (i == 4)
		{
			spriteSetIndex = 48;
		} else if (i == 5)
		{
			spriteSetIndex = 49;
		} else if (i == 6)
		{
			spriteSetIndex = -1;
		} else if (i == 7)
		{
			spriteSetIndex = 4;
		}
		// Positions are fixed point with 8 fractional bits, so >> 8 gives pixels.
		sprite = new Sprite(GameData.spriteSets[spriteSetIndex], posX >> 8, posY >> 8);
		boundsArr = sprite.source.getBounds();
		changeState(0, -1, false);
		if (i == 0)
		{
			playAnim(4);
		}
		// The transition animation and timer reset run only when the form actually changes.
		// Re-applying the same form only rebuilds the sprite.
		if (stats[37] != i)
		{
			stats[37] = (short) i;
			if (flag)
			{
				changeState(4, -1, true);
			} else
			{
				changeState(14, -1, false);
				switch (i)
				{
				case 0:
					playAnim(43);
					break;

				case 1:
					playAnim(15);
					break;

				case 2:
					playAnim(15);
					break;

				case 3:
					playAnim(15);
					break;

				case 4:
					playAnim(15);
					break;

				case 5:
					playAnim(15);
					break;

				case 6:
					playAnim(25);
					break;

				case 7:
					playAnim(25);
					break;
				}
			}
			// transformed forms run on a timer
			if (spriteSetIndex != 0 && spriteSetIndex != 1)
			{
				stats[38] = 0;
				isMoving = true;
				// jumpHeight is the transformation timer that the bar in paint shows as a
				// percentage of 100. Longer-lasting forms get larger starting values.
				switch (i)
				{
				case 1:
					jumpHeight = 120;
					break;

				case 2:
					jumpHeight = 120;
					break;

				case 3:
					jumpHeight = 150;
					break;

				case 4:
					jumpHeight = 200;
					break;

				case 5:
					jumpHeight = 200;
					break;

				case 6:
					jumpHeight = 300;
					break;

				case 7:
					jumpHeight = 300;
					break;

				default:
					jumpHeight = 100;
					break;
				}
			} else
			{
				isMoving = false;
				jumpHeight = 0;
			}
			hurtTimer = 0;
		}
	}

	/**
	 * Shares the other player's equipment and stats arrays by reference, so later changes show up
	 * in both.
	 */
	public final void copyFrom(PlayerUnit playerunit)
	{
		equipSlots = playerunit.equipSlots;
		stats = playerunit.stats;
		new StringBuffer().append(stats[19]).append("").toString();
		items.get((new StringBuffer()).append(stats[20]).append("").toString());
	}

	public final boolean setState(int i)
	{
		super.setState(i);
		// Flag bit 1 is set only when standing, walking or in state 18 with no contact target, and
		// cleared otherwise.
		if ((i == 0 || i == 2 || i == 18) && target == null)
			flags |= 1;
		else
			flags &= -2;
		defaultFlags = 1548;
		return true;
	}

	public final boolean changeState(int i, int j, boolean flag)
	{
		setState(i);
		if (flag)
			switch (i)
			{
			case 4:
				if (stats[37] == 0 && spriteSetIndex == 1)
				{
					if (stats[0] > 0)
						playAnim(20);
					else
						playAnim(21);
				} else if (stats[37] > 0 && stats[37] <= 5)
					playAnim(13);
				else if (stats[37] > 5)
					playAnim(21);
				else
					playAnim(stateAnims[4][0]);
				sprite.setFlag(8);
				break;

			case 0:
				if (stats[37] == 0 && spriteSetIndex == 1)
					playAnim(1);
				else
					playAnim(stateAnims[0][0]);
				break;

			case 2:
				if (stats[37] == 0 && spriteSetIndex == 1)
					playAnim(2);
				else
					playAnim(stateAnims[2][0]);
				break;

			case 5:
				if (stats[37] == 0 && spriteSetIndex == 1)
					playAnim(0);
				else
					playAnim(stateAnims[5][0]);
				break;

			case 9:
				if (stats[37] == 0 && spriteSetIndex == 1)
					playAnim(5);
				else
					playAnim(stateAnims[9][0]);
				break;

			case 6:
				if (stats[37] == 0 && spriteSetIndex == 1)
					playAnim(6);
				else if (stats[37] > 0 && stats[37] <= 5)
					playAnim(7);
				else if (stats[37] > 5)
					playAnim(16);
				else
					playAnim(stateAnims[6][1]);
				break;

			case 10:
				if (stats[37] == 0 && spriteSetIndex == 1)
					playAnim(10);
				else if (stats[37] > 0 && stats[37] <= 5)
					playAnim(8);
				else if (stats[37] > 5)
					playAnim(16);
				else
				{
					// a long fall lands with a different animation
					if (posY - mapRow > 16 * stepSize << 8)
						playAnim(stateAnims[10][1]);
					else
						playAnim(stateAnims[10][0]);
				}
				break;

			case 15:
				playAnim(stateAnims[15][0]);
				break;
			}
		return true;
	}

	// key code for the facing direction (forward) or the opposite one
	public final int dirKey(boolean flag)
	{
		// Returns key 8 (right) or key 4 (left) according to facing, matching the facing that
		// updateFlying sets for these keys. Passing true gives the key toward the current facing,
		// and false gives the opposite one.
		if (flag ^ hasFlag(0x80000001))
			return 8;
		else
			return 4;
	}

	// diagonal key code for the facing direction (forward) or the opposite one
	public final int diagKey(boolean flag)
	{
		// Same rule as dirKey for the diagonal keys 32 and 64.
		if (flag != hasFlag(0x80000001))
			return 64;
		else
			return 32;
	}

	private void updateControl()
	{
		if (Counter.skipUpdate)
		{
			Counter.skipUpdate = false;
			return;
		}
		if (state == 15)
			KeyState.clear();
		boolean blocked = false;
		// tutorial step: only the expected key is accepted
		if (GameCanvas.sceneType == 2 && Hud.vars[11] > 0 && Hud.vars[11] < 30)
		{
			hasSkillHint = true;
			int key = 0;
			switch (Hud.vars[11])
			{
			case 0:
				key = 16;
				break;

			case 1:
				key = 32;
				break;

			case 2:
				key = 1;
				break;

			case 3:
				key = 64;
				break;

			case 4:
				key = 4;
				break;

			case 5:
				key = 16384;
				break;

			case 6:
				key = 8;
				break;

			case 7:
				key = 256;
				break;

			case 8:
				key = 2;
				break;

			case 9:
				key = 512;
				break;

			case 10:
				key = 16;
				break;

			case 11:
				key = 32;
				break;

			case 12:
				key = 1;
				break;

			case 13:
				key = 64;
				break;
			}

			if (KeyState.anyPressed())
			{
				if (!KeyState.pressed(key))
				{
					KeyState.clear();
					blocked = true;
				} else
				{
					// Steps 4 and 6 finish as soon as their key is pressed. The other steps wait
					// for the action to complete elsewhere in this class (combo end, landing, or
					// attack state end), which then sets isAttacking.
					if (Hud.vars[11] != 4 && Hud.vars[11] != 6)
					{
						isAttacking = false;
						skillFlagDone = true;
					} else
					{
						isAttacking = true;
						skillFlagDone = true;
					}
					hasSkillHint = false;
				}
			} else if (!isAttacking && !skillFlagDone)
			{
				blocked = true;
			}
		}
		// A completed tutorial step is marked by adding 30 to the step number. Above 40, the mark
		// is undone unless the player is airborne. For example, step 4 becomes 34 and stays, while
		// step 11 becomes 41 and drops back to 11 on the ground.
		if (!blocked && isAttacking)
		{
			isAttacking = false;
			hasSkillHint = false;
			Hud.vars[11] += 30;
			if (Hud.vars[11] > 40 && !inAir)
				Hud.vars[11] -= 30;
		}
		if (blocked)
			return;
		updateCombo();
		if (KeyState.pressed(1024))
		{
			GameCanvas.switchState(20);
			CraftMenu.enterState(2);
		}
		int potionCount;
		// The potion is used automatically below 30% of max HP. With stats[1] = 1000 that is below
		// 300. findBagKey returns 0 when no stack matches, and getBagCount returns 0 for an
		// unknown key.
		if (stats[0] < stats[1] * 3 / 10 && (potionCount = getBagCount(findBagKey(8))) > 0)
		{
			useBagItem(findBagKey(8));
			if (potionCount <= 1)
				showMessage(0, "生命药剂已用完", (byte) 0);
			else
				showMessage(0, "使用了生命药剂", (byte) 0);
		}
		if (state != 4)
		{
			hungerTicks++;
			if (state != 19)
				descending = false;
			if (descending)
			{
				// While flying, stats[2] drains 1 per frame. At 0 the player is dropped into state
				// 2 and flight ends.
				if (--stats[2] <= 0)
				{
					stats[2] = 0;
					setState(2);
					descending = false;
				}
			} else
			{
				// hungerTicks is reset to 0 whenever this branch runs, so it is 1 here: 50 ms
				// rounds up to 1 s, and 1 % 60 > 0. stats[2] therefore regains 1 point per frame
				// while not flying, up to 100.
				int elapsedMs = hungerTicks * 50;
				int seconds = elapsedMs / 1000 + (elapsedMs % 1000 > 0 ? 1 : 0);
				if (seconds % 60 > 0)
				{
					hungerTicks = 0;
					stats[2]++;
					if (stats[2] >= 100)
						stats[2] = 100;
				}
			}
			if (stats[0] < 0)
				stats[0] = 0;
		}
		// A new Hud.vars[5] above 1 restarts the countdown. While timerMode is above 1, the
		// countdown falls by one per frame, and at 0 HP is forced to 0 and the dying state starts.
		if (CraftMenu.timerMode != Hud.vars[5] && (CraftMenu.timerMode = Hud.vars[5]) > 1)
			GameCanvas.mainActor.respawnTimer = CraftMenu.timerMode;
		if (CraftMenu.timerMode > 1)
		{
			if (GameCanvas.mainActor.respawnTimer > 0)
				GameCanvas.mainActor.respawnTimer--;
			else if (state != 4)
			{
				stats[0] = 0;
				changeState(4, -1, true);
			}
		}
		if (stats[37] == 0 && spriteSetIndex == 0)
		{
			if (KeyState.pressed(2048) && isFlying)
			{
				if (state == 0)
				{
					// Taking off needs a full stat value of 100. Flight then costs 1 per frame,
					// see the descending branch above.
					if (stats[2] >= 100)
					{
						setState(19);
						playAnim(stateAnims[19][0]);
						flyAnimPending = true;
						lastDirIndex = -1;
					} else
					{
						showMessage(0, "体力不足", (byte) 0);
					}
				}
			} else if (KeyState.pressed(2048))
			{
				showMessage(0, "飞行尚未开启", (byte) 0);
			}
			if (Hud.vars[7] == 1 && state == 0)
			{
				isFlying = true;
				Hud.vars[7] = 0;
				setState(19);
				playAnim(stateAnims[19][0]);
				stats[2] = 100;
				flyAnimPending = true;
				lastDirIndex = -1;
			} else if (Hud.vars[7] == 2 && state == 19)
			{
				isFlying = false;
				Hud.vars[7] = 0;
				setState(2);
				descending = false;
			}
			if (Hud.vars[9] > 0)
			{
				CraftMenu.isVariant = Hud.vars[9] == 1;
				GameCanvas.switchState(20);
				CraftMenu.enterState(1);
				Hud.vars[9] = 0;
			}
			int event = pollEvent();
			handleEvent(event);
			switch (state)
			{
			case 0:
			{
				int idleAnim = stateAnims[0][0];
				if (Actor.inWater)
				{
					posY = Actor.waterLevel << 8;
					changeState(17, -1, true);
				}
				if (anim == stateAnims[15][0])
				{
					changeState(0, -1, true);
					return;
				}
				if (!checkFalling())
				{
					if (anim == stateAnims[3][6])
					{
						fireProjectile();
						if (sprite.hasFlag(4))
						{
							changeState(0, -1, true);
							hurtTimer = 0;
						}
					}
					if (KeyState.pressed(16))
					{
						if (GameCanvas.mainActor.stats[2] < 30)
						{
							GameCanvas.mainActor.showMessage(0, "体力不足", (byte) 0);
							return;
						}
						GameCanvas.mainActor.stats[2] -= 30;
						playAnim(stateAnims[3][6]);
					}
					if (!tryAttack() && anim == idleAnim && !tryTurn() && !tryCrouch())
					{
						tryJump();
						tryWalk();
					}
				}
				return;
			}

			case 2:
			{
				stateTicks++;
				int walkAnim = stateAnims[2][0];
				int stopAnim = stateAnims[2][1];
				if (Actor.inWater)
				{
					posY = Actor.waterLevel << 8;
					changeState(17, -1, true);
				}
				if (!checkFalling())
				{
					if (anim == stateAnims[3][6])
					{
						fireProjectile();
						if (sprite.hasFlag(4))
						{
							changeState(0, -1, true);
							hurtTimer = 0;
						}
						return;
					}
					if (KeyState.pressed(16))
					{
						if (GameCanvas.mainActor.stats[2] < 30)
						{
							GameCanvas.mainActor.showMessage(0, "体力不足", (byte) 0);
							return;
						}
						GameCanvas.mainActor.stats[2] -= 30;
						playAnim(stateAnims[3][6]);
						return;
					}
					if (!tryAttack() && !tryCrouch())
					{
						clearOfEnemies = true;
						for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
						{
							Actor other;
							if ((other = GameCanvas.actors[i]) instanceof Enemy && touches(other))
							{
								clearOfEnemies = false;
								break;
							}
						}
						if (Camera2.hasTarget)
							touches(Camera2.target);
						if (clearOfEnemies && velX == 0)
							changeState(0, -1, true);
						if (anim == walkAnim)
						{
							if (!KeyState.held(dirKey(true)))
							{
								if (stateTicks > 8)
								{
									stateTicks = 0;
									playAnim(stopAnim);
									return;
								}
								changeState(0, -1, true);
								return;
							}
							tryJump();
							return;
						}
						if (anim == stopAnim)
						{
							if (!tryTurn())
							{
								if (sprite.hasFlag(4))
									changeState(0, -1, true);
								return;
							}
							changeState(0, -1, true);
						}
					}
				}
				return;
			}

			case 3:
				if (!onGround && target == null)
				{
					if (sprite.hasFlag(4))
						checkFalling();
					return;
				}
				if (anim == stateAnims[0][0])
					changeState(0, -1, true);
				hitTargets();
				if (sprite.hasFlag(4))
				{
					clearFlag(1073807360);
					if (Hud.vars[11] == 5)
						isAttacking = true;
					if (!advanceCombo())
						changeState(0, -1, true);
				}
				return;

			case 4:
				updateDying();
				return;

			case 5:
				if (Actor.inWater)
				{
					posY = Actor.waterLevel << 8;
					changeState(17, -1, true);
				}
				move();
				if (inAir)
				{
					changeState(10, -1, true);
					return;
				}
				if (sprite.hasFlag(4))
					changeState(0, -1, true);
				return;

			case 6:
			{
				int jumpAnim = stateAnims[6][1];
				int fallAnim = stateAnims[6][2];
				int jumpAttackAnim = stateAnims[6][9];
				int sideJumpAnim = stateAnims[6][3];
				int sideFallAnim = stateAnims[6][4];
				int airShotAnim = stateAnims[6][10];
				int sideJumpAnim2 = stateAnims[6][6];
				int sideJumpAnim3 = stateAnims[6][5];
				int airHurtAnim = stateAnims[6][11];
				boolean landed;
				if (inAir)
				{
					if (checkLanding())
					{
						landed = true;
					} else
					{
						boolean attacked;
						if (stats[37] == 0 && anim != jumpAttackAnim && anim != airShotAnim && KeyState.pressed(16384))
						{
							clearFlag(1077936128);
							playAnim(jumpAttackAnim);
							attacked = true;
						} else
						{
							attacked = false;
						}
						if (!attacked)
						{
							if (KeyState.pressed(dirKey(false)) && anim != jumpAttackAnim)
								turn();
							// getFacing() << 11 gives plus or minus 2048, which is 8 px per frame
							// toward the facing.
							if (KeyState.pressed(dirKey(true)) || KeyState.held(dirKey(true)))
								velX = getFacing() << 11;
							// Falling gravity grows by 256 per frame and is capped at 768.
							if (velY > 0)
								gravity = gravity == 768 ? 768 : gravity + 256;
							// holding the key keeps the jump rising for a while
							if (velY <= 0 && stateTicks < 4 * GameFlow.speed())
							{
								if (anim == jumpAnim)
								{
									if (KeyState.held(1))
										velY -= 256;
									else
										velY += gravity >> 1;
								} else if (anim == sideJumpAnim)
								{
									if (!KeyState.held(diagKey(true)) && (!KeyState.held(dirKey(true)) || !KeyState.held(1)))
										velY += gravity >> 1;
									else
										velY -= 256;
								}
							}
						}
						if (velY <= 0 && hitCeiling)
							velY = 0;
						landed = false;
					}
				} else
				{
					landed = false;
				}
				if (landed)
					return;
				if (KeyState.pressed(16) && anim != airShotAnim)
				{
					if (GameCanvas.mainActor.stats[2] < 30)
					{
						GameCanvas.mainActor.showMessage(0, "体力不足", (byte) 0);
						return;
					}
					GameCanvas.mainActor.stats[2] -= 30;
					playAnim(airShotAnim);
				}
				if (anim == airShotAnim)
				{
					fireProjectile();
					if (sprite.hasFlag(4))
					{
						playAnim(fallAnim);
						hurtTimer = 0;
					}
				}
				// Above 10240 (40 px per frame) the camera is unlocked so it can follow a fast
				// fall.
				if (velY > 10240)
					Camera2.setLocked(false);
				if (anim == jumpAnim)
				{
					if (anim != stateAnims[6][0])
						inAir = true;
					if (velY >= 0)
					{
						clearFlag(1077936128);
						playAnim(fallAnim);
					}
					return;
				}
				if (anim != sideJumpAnim && anim != sideJumpAnim2 && anim != sideJumpAnim3)
				{
					if (anim == jumpAttackAnim)
					{
						if (isAttackFrame())
							hitTargets();
						if (sprite.hasFlag(4))
						{
							clearFlag(1077936128);
							playAnim(fallAnim);
						}
						return;
					}
					if (anim == airHurtAnim)
					{
						if (sprite.hasFlag(4))
							checkFalling();
						checkLanding();
						return;
					}
					if (anim == fallAnim)
					{
						if (velY <= 0)
							setFlag(1077936128);
						checkLanding();
					}
					return;
				}
				if (anim != stateAnims[6][0])
					inAir = true;
				if (velY >= 0)
				{
					clearFlag(1077936128);
					sprite.clearFlag(8);
					playAnim(sideFallAnim);
				}
				return;
			}

			case 9:
			{
				int crouchAnim = stateAnims[9][0];
				int rollAnim = stateAnims[9][1];
				int crouchAttackAnim = stateAnims[9][2];
				int crouchShotAnim = stateAnims[9][3];
				if (!checkFalling())
				{
					if (Actor.inWater)
					{
						posY = Actor.waterLevel << 8;
						changeState(17, -1, true);
					}
					if (anim == crouchShotAnim)
					{
						fireProjectile();
						if (sprite.hasFlag(4))
						{
							playAnim(crouchAnim);
							hurtTimer = 0;
						}
					}
					if (anim == crouchAnim)
					{
						boolean stoodUp;
						if (KeyState.pressed(1))
						{
							changeState(0, -1, true);
							KeyState.clear();
							stoodUp = true;
						} else
						{
							stoodUp = false;
						}
						if (!stoodUp)
						{
							if (KeyState.pressed(16384))
								playAnim(crouchAttackAnim);
							else if (KeyState.pressed(dirKey(false)))
								turn();
							else if (KeyState.pressed(dirKey(true)) || KeyState.held(dirKey(true)))
								changeState(0, -1, true);
						}
						if (KeyState.pressed(16) && anim != crouchShotAnim)
						{
							if (GameCanvas.mainActor.stats[2] < 30)
							{
								GameCanvas.mainActor.showMessage(0, "体力不足", (byte) 0);
								return;
							}
							GameCanvas.mainActor.stats[2] -= 30;
							playAnim(crouchShotAnim);
						}
						return;
					}
					if (anim == rollAnim)
					{
						if (sprite.hasFlag(4))
							playAnim(crouchAnim);
						return;
					}
					if (anim != crouchAttackAnim && anim != crouchShotAnim)
						return;
					if (sprite.hasFlag(4))
						playAnim(crouchAnim);
					hitTargets();
				}
				return;
			}

			case 10:
				if (!tryAttack() && !checkFalling())
				{
					tileX = (posX >> 8) / 16;
					tileY = ((posY >> 8) + 1) / 16;
					if (TileMap.getTile(tileX, tileY) == 13)
					{
						changeState(4, -1, true);
						return;
					}
					tryTurn();
					if (!tryWalk())
						changeState(0, -1, true);
					if (Hud.vars[11] == 2)
						isAttacking = true;
					KeyState.clear();
				}
				return;

			case 12:
				hurtTimer = 2;
				fireProjectile();
				return;

			case 13:
				hurtTimer = 2;
				if (isAttackFrame())
					hitTargets();
				if (sprite.hasFlag(4))
				{
					if (Hud.vars[11] == 9)
						isAttacking = true;
					changeState(0, -1, true);
					hurtTimer = 0;
				}
				return;

			case 14:
				if (sprite.hasFlag(4))
					changeState(0, -1, true);
				return;

			case 15:
				if (anim == stateAnims[15][0] && sprite.hasFlag(4))
					changeState(0, -1, true);
				return;

			case 17:
			case 18:
				return;

			case 19:
				updateFlying();
				return;
			}
			return;
		}
		if (stats[37] == 0 && spriteSetIndex == 1)
		{
			// Inside a solid tile, the same animations are shifted up by 9 and animOffset
			// remembers the shift. For example, idle 2 becomes 11. Leaving the tile shifts them
			// back.
			if (Actor.isSolid(TileMap.getTile((posX >> 8) / 16, (posY >> 8) / 16)))
			{
				if (anim > 1 && anim <= 10)
					playAnim(anim + 9);
				animOffset = 9;
			} else if (anim < 15)
			{
				if (anim > 10)
					playAnim(anim - 9);
				animOffset = 0;
			}
			int event = pollEvent();
			handleEvent(event);
			tileX = (posX >> 8) / 16;
			tileY = ((posY >> 8) + 1) / 16;
			if (TileMap.getTile(tileX, tileY) == 13 && state != 4)
			{
				// Touching tile 13 costs a fifth of max HP. With stats[1] = 1000 that is 200.
				stats[0] -= stats[1] / 5;
				changeState(4, -1, true);
			}
			switch (state)
			{
			case 0:
				changeState(2, -1, true);
				if (checkFalling())
					return;
				if (anim == 1 && KeyState.pressed(dirKey(true)))
				{
					changeState(2, -1, true);
					return;
				}
				break;

			case 2:
			{
				int idleAnim = 2 + animOffset;
				int forwardAnim = 3 + animOffset;
				int backAnim = 4 + animOffset;
				if (checkFalling())
					return;
				if (tryCrouch())
					return;
				clearOfEnemies = true;
				for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
				{
					Actor other;
					if ((other = GameCanvas.actors[i]) instanceof Enemy && touches(other))
					{
						clearOfEnemies = false;
						break;
					}
				}
				if (Camera2.hasTarget)
					touches(Camera2.target);
				if (anim != idleAnim && anim != forwardAnim && anim != backAnim)
					break;
				if (KeyState.held(8) && anim != forwardAnim)
				{
					playAnim(forwardAnim);
					return;
				}
				if (KeyState.held(4) && anim != backAnim)
				{
					playAnim(backAnim);
					return;
				}
				if (!KeyState.held(4) && !KeyState.held(8) && anim != idleAnim)
				{
					playAnim(idleAnim);
					return;
				}
				if (KeyState.pressed(1) || KeyState.held(1))
				{
					changeState(6, -1, true);
					return;
				}
				break;
			}

			case 4:
				// Over tile 0 the dying player sinks 10 px per frame (2560 >> 8).
				if (TileMap.getTile(tileX, tileY) == 0)
					posY += 2560;
				if (stats[0] <= 0)
				{
					if (anim != 21)
						playAnim(21);
					if (anim == 21 && sprite.hasFlag(4))
						isDead = true;
					return;
				}
				if (anim == 20 && sprite.hasFlag(4))
				{
					// After recovering, the player is moved 48 px forward and 16 px up (12288 and
					// 4096 in fixed point).
					posX += 12288;
					posY -= 4096;
					changeState(2, -1, true);
				}
				break;

			case 5:
				move();
				if (velY > 0)
				{
					gravity = gravity == 768 ? 768 : gravity + 256;
					velY += gravity >> 1;
				}
				if (velY <= 0 && hitCeiling)
					velY = 0;
				if (sprite.hasFlag(4))
				{
					if (stats[0] > 0)
					{
						changeState(2, -1, true);
						return;
					}
					changeState(4, -1, true);
					return;
				}
				break;

			case 6:
			{
				int jumpAnim = 6 + animOffset;
				int riseAnim = 7 + animOffset;
				int topAnim = 8 + animOffset;
				int fallAnim = 9 + animOffset;
				if (anim != jumpAnim && checkLanding())
					return;
				if (velY > 0)
					gravity = gravity == 768 ? 768 : gravity + 256;
				if (velY <= 0 && stateTicks < 4 * GameFlow.speed() && anim == riseAnim)
					velY -= 256;
				if (velY <= 0 && hitCeiling)
					velY = 0;
				if (velY > 10240)
					Camera2.setLocked(false);
				if (anim == jumpAnim)
				{
					if (sprite.hasFlag(4))
					{
						inAir = true;
						playAnim(riseAnim);
						return;
					}
					break;
				}
				if (anim == riseAnim)
				{
					if (velY >= 0)
					{
						clearFlag(1077936128);
						velY = 0;
						playAnim(topAnim);
						return;
					}
					break;
				}
				if (anim == topAnim)
				{
					velY = 0;
					if (sprite.hasFlag(4))
					{
						playAnim(fallAnim);
						return;
					}
					break;
				}
				if (anim == fallAnim)
				{
					checkLanding();
					return;
				}
				checkFalling();
				checkLanding();
				return;
			}

			case 9:
			{
				int crouchAnim = 5 + animOffset;
				if (checkFalling())
					return;
				if (anim == crouchAnim && !KeyState.held(2))
				{
					changeState(2, -1, true);
					return;
				}
				break;
			}

			case 10:
				if (checkFalling())
					return;
				if (sprite.hasFlag(4))
				{
					changeState(2, -1, true);
					return;
				}
				break;
			}
			return;
		}
		if (stats[37] > 0 && stats[37] <= 5)
		{
			int event = pollEvent();
			handleEvent(event);
			if (state == 14)
			{
				if (sprite.hasFlag(4))
				{
					changeState(0, -1, false);
					playAnim(4);
				}
				return;
			}
			if (hasFlag(1074790400))
			{
				if (stats[0] <= 0)
				{
					enterState(4, false);
					playAnim(13);
					hurtTimer = 6;
				} else
				{
					setState(5);
				}
				if (velY <= 0)
					velY = 0;
				clearFlag(1074790400);
				sprite.clearFlag(4);
				sprite.setFlag(8);
			}
			if (state != 6 && state != 5 && state != 4 && !onGround && target == null)
			{
				inAir = true;
				setState(6);
				playAnim(8);
				return;
			}
			int col = (posX >> 8) / 16;
			int row = ((posY >> 8) + 1) / 16;
			if (TileMap.getTile(col, row) == 17)
			{
				// drop down through the platform
				if (KeyState.pressed(2))
				{
					// Dropping through the platform tile moves 16 px down and turns off platform
					// landing so the same tile does not catch the player again.
					landOnPlatforms = false;
					posY += 4096;
					inAir = true;
					setState(6);
					playAnim(8);
					return;
				}
			} else if (TileMap.getTile(col, row) == 13)
			{
				setState(4);
				playAnim(13);
				sprite.setFlag(8);
			}
			switch (state)
			{
			case 0:
				tryTurn();
				if (anim == 4)
				{
					if (KeyState.pressed(dirKey(true)))
					{
						changeState(2, -1, false);
						playAnim(5);
					}
					if (KeyState.pressed(1) || KeyState.held(1))
					{
						changeState(6, -1, false);
						playAnim(7);
						return;
					}
					if (KeyState.pressed(32) || KeyState.held(32))
					{
						if (!hasFlag(0x80000001))
							turn();
						changeState(6, -1, false);
						playAnim(10);
						return;
					}
					if (KeyState.pressed(64) || KeyState.held(64))
					{
						if (hasFlag(0x80000001))
							turn();
						changeState(6, -1, false);
						playAnim(10);
						return;
					}
				}
				break;

			case 2:
				stateTicks++;
				for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
				{
					Actor other;
					if ((other = GameCanvas.actors[i]) instanceof Enemy && touches(other))
					{
						clearOfEnemies = false;
						break;
					}
				}
				if (Camera2.hasTarget)
					touches(Camera2.target);
				if (anim == 5)
				{
					if (!KeyState.held(dirKey(true)))
					{
						if (stateTicks > 8)
						{
							stateTicks = 0;
							playAnim(6);
							return;
						}
						changeState(0, -1, false);
						playAnim(4);
						return;
					}
					if (KeyState.pressed(1) || KeyState.held(1))
					{
						changeState(6, -1, false);
						playAnim(7);
						return;
					}
					if (KeyState.pressed(32) || KeyState.held(32))
					{
						if (!hasFlag(0x80000001))
							turn();
						changeState(6, -1, false);
						playAnim(10);
						return;
					}
					if (KeyState.pressed(64) || KeyState.held(64))
					{
						if (hasFlag(0x80000001))
							turn();
						changeState(6, -1, false);
						playAnim(10);
						return;
					}
					break;
				}
				if (anim == 6 && sprite.hasFlag(4))
				{
					changeState(0, -1, false);
					playAnim(4);
					return;
				}
				break;

			case 4:
				if (stats[0] <= 0)
				{
					if (anim != 13)
						playAnim(13);
					if (anim == 13 && sprite.hasFlag(4))
					{
						isDead = true;
						setForm(0, true);
					}
					return;
				}
				if (anim == 13)
				{
					// When the death animation ends with HP still above 0, the player respawns at
					// the saved point.
					posX = savedX;
					posY = savedY;
					changeState(0, -1, false);
					playAnim(4);
				}
				break;

			case 5:
				move();
				if (velY > 0)
				{
					gravity = gravity == 768 ? 768 : gravity + 256;
					velY += gravity >> 1;
				}
				if (velY <= 0 && hitCeiling)
					velY = 0;
				if (sprite.hasFlag(4))
				{
					if (stats[0] > 0)
					{
						changeState(0, -1, false);
						playAnim(4);
						return;
					}
					changeState(4, -1, false);
					playAnim(13);
					return;
				}
				break;

			case 6:
				tryTurn();
				if (velY >= 0)
				{
					setFlag(1077936128);
					gravity = gravity == 768 ? 768 : gravity + 256;
				}
				if (anim != 9)
				{
					if (onGround)
					{
						inAir = false;
						if (GameCanvas.currentState == 17)
						{
							changeState(0, -1, false);
							playAnim(4);
							return;
						}
						playAnim(9);
						return;
					}
					if (target != null)
					{
						inAir = false;
						playAnim(9);
						return;
					}
				}
				if (KeyState.pressed(dirKey(true)) || KeyState.held(dirKey(true)))
					velX = getFacing() << 11;
				if (velY <= 0 && hitCeiling)
					velY = 0;
				if (velY > 10240)
					Camera2.setLocked(false);
				if (anim == 7)
				{
					if (!inAir)
					{
						inAir = true;
						move();
					}
					if (velY >= 0)
					{
						clearFlag(1077936128);
						playAnim(8);
						return;
					}
					break;
				}
				if (anim == 9)
				{
					if (sprite.hasFlag(4))
					{
						changeState(0, -1, false);
						playAnim(4);
						return;
					}
					break;
				}
				if (anim == 10)
				{
					if (!inAir)
					{
						inAir = true;
						move();
					}
					if (velY >= 0)
					{
						clearFlag(1077936128);
						playAnim(11);
						return;
					}
					break;
				}
				if (anim == 12 && sprite.hasFlag(4))
				{
					changeState(0, -1, false);
					playAnim(4);
					return;
				}
				break;
			}
			return;
		}
		if (stats[37] == 6 || stats[37] == 7)
		{
			int event = pollEvent();
			handleEvent(event);
			if (state == 14)
			{
				if (sprite.hasFlag(4))
				{
					changeState(0, -1, false);
					playAnim(4);
				}
				return;
			}
			if (hasFlag(1074790400))
			{
				if (stats[0] <= 0)
				{
					enterState(4, false);
					playAnim(13);
					hurtTimer = 6;
				} else
				{
					setState(5);
				}
				if (velY <= 0)
					velY = 0;
				clearFlag(1074790400);
				sprite.clearFlag(4);
				sprite.setFlag(8);
			}
			if (state != 6 && state != 5 && state != 4 && !onGround && target == null)
			{
				inAir = true;
				setState(6);
				playAnim(16);
				return;
			}
			int col = (posX >> 8) / 16;
			int row = ((posY >> 8) + 1) / 16;
			if (TileMap.getTile(col, row) == 17)
			{
				if (KeyState.pressed(2))
				{
					landOnPlatforms = false;
					posY += 4096;
					inAir = true;
					setState(6);
					playAnim(16);
					return;
				}
			} else if (TileMap.getTile(col, row) == 13)
			{
				setState(4);
				playAnim(21);
			}
			switch (state)
			{
			case 0:
				tryTurn();
				if (KeyState.pressed(16384) || KeyState.held(16384))
					setState(3);
				if (anim == 4 && KeyState.pressed(dirKey(true)))
				{
					changeState(2, -1, false);
					playAnim(6);
					return;
				}
				break;

			case 2:
				stateTicks++;
				for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
				{
					Actor other;
					if ((other = GameCanvas.actors[i]) instanceof Enemy && touches(other))
					{
						clearOfEnemies = false;
						break;
					}
				}
				if (Camera2.hasTarget)
					touches(Camera2.target);
				if (KeyState.pressed(16384) || KeyState.held(16384))
					setState(3);
				if (clearOfEnemies && velX == 0)
				{
					changeState(0, -1, false);
					playAnim(4);
				}
				if (anim == 6 && !KeyState.held(dirKey(true)))
				{
					changeState(0, -1, false);
					playAnim(4);
					return;
				}
				break;

			case 3:
				if (anim != 8 && anim != 9)
				{
					if (GameUtil.randomRange(0, 100) < 50)
						playAnim(8);
					else
						playAnim(9);
				}
				hitTargets();
				if (sprite.hasFlag(4))
				{
					changeState(0, -1, false);
					playAnim(4);
					return;
				}
				break;

			case 4:
				if (stats[0] <= 0)
				{
					if (anim != 21)
						playAnim(21);
					if (anim == 21 && sprite.hasFlag(4))
					{
						isDead = true;
						setForm(0, true);
					}
					return;
				}
				if (anim == 21)
				{
					posX = savedX;
					posY = savedY;
					changeState(0, -1, false);
					playAnim(4);
				}
				break;

			case 5:
				move();
				if (velY > 0)
				{
					gravity = gravity == 768 ? 768 : gravity + 256;
					velY += gravity >> 1;
				}
				if (velY <= 0 && hitCeiling)
					velY = 0;
				if (sprite.hasFlag(4))
				{
					if (stats[0] > 0)
					{
						changeState(0, -1, false);
						playAnim(4);
						return;
					}
					changeState(4, -1, false);
					playAnim(21);
					return;
				}
				break;

			case 6:
			case 10:
				tryTurn();
				if (velY >= 0)
				{
					setFlag(1077936128);
					gravity = gravity == 768 ? 768 : gravity + 256;
				}
				if (anim != 17)
				{
					if (onGround)
					{
						inAir = false;
						if (GameCanvas.currentState == 17)
						{
							changeState(0, -1, false);
							playAnim(4);
							return;
						}
						playAnim(17);
						return;
					}
					if (target != null)
					{
						inAir = false;
						playAnim(17);
						return;
					}
				}
				if (KeyState.pressed(dirKey(true)) || KeyState.held(dirKey(true)))
					velX = getFacing() << 11;
				if (velY <= 0 && hitCeiling)
					velY = 0;
				if (velY > 10240)
					Camera2.setLocked(false);
				if (velY >= 0)
				{
					clearFlag(1077936128);
					playAnim(16);
				}
				if (anim == 17 && sprite.hasFlag(4))
				{
					changeState(0, -1, false);
					playAnim(4);
					return;
				}
				break;
			}
		}
	}

	private void updateFlying()
	{
		int startAnim = stateAnims[19][0];
		int landAnim = stateAnims[19][1];
		int flyAnim = stateAnims[19][2];
		int tiredAnim = stateAnims[19][3];
		int attackAnim = stateAnims[19][4];
		int shotAnim = stateAnims[19][6];
		if (flyAnimPending && anim == startAnim && !sprite.hasFlag(4))
			return;
		if (flyAnimPending && anim == startAnim)
		{
			// The finished take-off animation lifts the player 16 px (4096 >> 8) before the flying
			// loop starts.
			posY -= 4096;
			fallStarted = false;
			flyAnimPending = false;
			playAnim(flyAnim);
		}

		lastDirIndex = -1;
		if (anim == landAnim && sprite.hasFlag(4))
		{
			setState(0);
			playAnim(stateAnims[0][0]);
			descending = false;
		} else if (anim == landAnim && !sprite.hasFlag(4))
			return;
		if (anim == shotAnim)
		{
			fireProjectile();
			if (!sprite.hasFlag(4))
				return;
			setState(19);
			playAnim(flyAnim);
		}
		// Below 20 stamina, the normal flying animation switches to the tired one.
		if (anim == flyAnim && stats[2] < 20)
			playAnim(tiredAnim);
		if (anim == attackAnim)
		{
			hitTargets();
			if (sprite.hasFlag(4))
				playAnim(flyAnim);
		}
		if (KeyState.pressed(16) && stats[2] > 0)
		{
			playAnim(shotAnim);
			return;
		}
		if (KeyState.pressed(16384) && stats[2] > 0)
		{
			playAnim(attackAnim);
			return;
		}
		// By default each frame counts as descending, which makes updateControl drain stamina.
		// Landing clears this.
		descending = true;
		if (stats[2] < 0)
		{
			stats[2] = 0;
			setState(19);
			playAnim(landAnim);
			descending = false;
		} else if (KeyState.pressed(2048))
		{
			setState(19);
			playAnim(landAnim);
			descending = false;
		}
		if (KeyState.pressed(4) || KeyState.held(4))
		{
			lastDirIndex = 0;
			if (getFacing() != -1)
				setFacing(-1);
		} else if (KeyState.pressed(8) || KeyState.held(8))
		{
			lastDirIndex = 1;
			if (getFacing() != 1)
				setFacing(1);
		} else if (KeyState.pressed(1) || KeyState.held(1))
			lastDirIndex = 2;
		else if (KeyState.pressed(2) || KeyState.held(2))
			lastDirIndex = 3;
		else if (KeyState.pressed(32) || KeyState.held(32))
		{
			lastDirIndex = 4;
			if (getFacing() != -1)
				setFacing(-1);
		} else if (KeyState.pressed(64) || KeyState.held(64))
		{
			lastDirIndex = 5;
			if (getFacing() != 1)
				setFacing(1);
		} else if (KeyState.pressed(256) || KeyState.held(256))
		{
			lastDirIndex = 6;
			if (getFacing() != -1)
				setFacing(-1);
		} else if (KeyState.pressed(512) || KeyState.held(512))
		{
			lastDirIndex = 7;
			if (getFacing() != 1)
				setFacing(1);
		}
		switch (lastDirIndex)
		{
		case -1:
			// The probe tile is one pixel past the player in the direction held. With no direction
			// held (-1), it is the tile under the player's own position.
			tileX = (posX >> 8) / 16;
			tileY = (posY >> 8) / 16;
			break;

		case 0:
			tileX = (((posX >> 8) - 1) / 16);
			tileY = ((posY >> 8) / 16);
			break;

		case 1:
			tileX = (((posX >> 8) + 1) / 16);
			tileY = ((posY >> 8) / 16);
			break;

		case 2:
			tileX = ((posX >> 8) / 16);
			tileY = (((posY >> 8) - 1) / 16);
			break;

		case 3:
			tileX = ((posX >> 8) / 16);
			tileY = (((posY >> 8) + 1) / 16);
			break;

		case 4:
			tileX = (((posX >> 8) - 1) / 16);
			tileY = (((posY >> 8) - 1) / 16);
			break;

		case 5:
			tileX = (((posX >> 8) + 1) / 16);
			tileY = (((posY >> 8) - 1) / 16);
			break;

		case 6:
			tileX = (((posX >> 8) - 1) / 16);
			tileY = (((posY >> 8) + 1) / 16);
			break;

		case 7:
			tileX = (((posX >> 8) + 1) / 16);
			tileY = (((posY >> 8) + 1) / 16);
			break;
		}
		if (state == 19)
			if (TileMap.getTile(tileX, tileY) != 10)
			{
				switch (lastDirIndex)
				{
				case 1:
					// Horizontal flight is blocked when tile 10 fills any of three stacked tiles
					// ahead (rows tileY, tileY-1 and tileY-2).
					if (tileX < TileMap.width
							&& TileMap.getTile(tileX + 1, tileY) != 10
							&& TileMap.getTile(tileX + 1, tileY - 1) != 10
							&& TileMap.getTile(tileX + 1, tileY - 2) != 10)
					{
						// 2048 in fixed point is 8 px per frame. Diagonals below use 1536, which
						// is 6 px on each axis.
						posX += 2048;
					}
					break;

				case 0:
					if (tileX > 0
							&& TileMap.getTile(tileX - 1, tileY) != 10
							&& TileMap.getTile(tileX - 1, tileY - 1) != 10
							&& TileMap.getTile(tileX - 1, tileY - 2) != 10)
						posX -= 2048;
					break;

				case 2:
					// Upward flight stops at tile row 3, so the player never rises into the top
					// three rows.
					if (tileY > 3 && TileMap.getTile(tileX, tileY - 1) != 10)
						posY -= 2048;
					break;

				case 3:
					// Moving down into anything other than tile 0 or 13 still moves 8 px and
					// starts the landing animation.
					if (tileY < TileMap.height
							&& (TileMap.getTile(tileX, tileY + 1) == 0 || TileMap.getTile(tileX, tileY + 1) == 13))
					{
						posY += 2048;
					} else
					{
						posY += 2048;
						setState(19);
						playAnim(landAnim);
					}
					break;

				case 5:
					if (tileX < TileMap.width
							&& TileMap.getTile(tileX + 1, tileY) != 10
							&& TileMap.getTile(tileX + 1, tileY - 1) != 10
							&& TileMap.getTile(tileX + 1, tileY - 2) != 10)
					{
						posX += 1536;
					}
					if (tileY > 3
							&& (TileMap.getTile(tileX, tileY - 1) == 0
									|| TileMap.getTile(tileX, tileY - 1) == 13 || TileMap.getTile(tileX, tileY - 1) == 17))
						posY -= 1536;
					break;

				case 4:
					if (tileX > 0
							&& TileMap.getTile(tileX - 1, tileY) != 10
							&& TileMap.getTile(tileX - 1, tileY - 1) != 10
							&& TileMap.getTile(tileX - 1, tileY - 2) != 10)
						posX -= 1536;
					if (tileY > 3
							&& (TileMap.getTile(tileX, tileY - 1) == 0
									|| TileMap.getTile(tileX, tileY - 1) == 13 || TileMap.getTile(tileX, tileY - 1) == 17))
						posY -= 1536;
					break;

				case 7:
					if (tileX < TileMap.width
							&& TileMap.getTile(tileX + 1, tileY) != 10
							&& TileMap.getTile(tileX + 1, tileY - 1) != 10
							&& TileMap.getTile(tileX + 1, tileY - 2) != 10)
					{
						posX += 1536;
					}
					if (tileY < TileMap.height
							&& (TileMap.getTile(tileX, tileY + 1) == 0 || TileMap.getTile(tileX, tileY + 1) == 13))
					{
						posY += 1536;
					} else
					{
						posY += 1536;
						setState(19);
						playAnim(landAnim);
					}
					break;

				case 6:
					if (tileX > 0
							&& TileMap.getTile(tileX - 1, tileY) != 10
							&& TileMap.getTile(tileX - 1, tileY - 1) != 10
							&& TileMap.getTile(tileX - 1, tileY - 2) != 10)
						posX -= 1536;
					if (tileY < TileMap.height
							&& (TileMap.getTile(tileX, tileY + 1) == 0 || TileMap.getTile(tileX, tileY + 1) == 13))
					{
						posY += 1536;
					} else
					{
						posY += 1536;
						setState(19);
						playAnim(landAnim);
					}
					break;
				}
				if (Camera2.hasTarget)
					touches(Camera2.target);
			} else if (TileMap.getTile(tileX, tileY) == 13)
			{
				setState(4);
				playAnim(stateAnims[4][0]);
				descending = false;
			}

	}

	/**
	 * At 0 HP the death animation plays once and then marks the player dead. With HP left, the
	 * same animation ends in a respawn at savedX, savedY.
	 */
	private void updateDying()
	{
		if (stats[0] <= 0)
		{
			if (anim == stateAnims[4][0])
			{
				if (sprite.hasFlag(4))
				{
					isDead = true;
					descending = false;
					fallStarted = false;
					flyAnimPending = false;
				}
			} else
			{
				changeState(4, -1, true);
			}
			return;
		}
		if (anim == stateAnims[4][0])
		{
			posX = savedX;
			posY = savedY;
			changeState(0, -1, true);
		}
	}

	private boolean tryWalk()
	{
		if (KeyState.held(dirKey(true)) || KeyState.pressed(dirKey(true)))
		{
			changeState(2, -1, true);
			return true;
		} else
		{
			return false;
		}
	}

	private boolean tryTurn()
	{
		if (KeyState.held(dirKey(false)) || KeyState.pressed(dirKey(false)))
		{
			turn();
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Straight jump comes first. A diagonal away from the facing turns the player before jumping.
	 */
	private boolean tryJump()
	{
		if (KeyState.pressed(1) || KeyState.held(1))
		{
			changeState(6, -1, true);
			return true;
		}
		if (KeyState.pressed(diagKey(true)) || KeyState.held(diagKey(true)))
		{
			changeState(6, -1, false);
			playAnim(stateAnims[6][3]);
			return true;
		}
		if (KeyState.pressed(diagKey(false)) || KeyState.held(diagKey(false)))
		{
			turn();
			changeState(6, -1, false);
			playAnim(stateAnims[6][3]);
			return true;
		} else
		{
			return false;
		}
	}

	private boolean tryCrouch()
	{
		if (KeyState.pressed(2) || KeyState.held(2))
		{
			changeState(9, -1, true);
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * With no ground and no contact target, this switches to the jump state in its falling
	 * animation and returns true. While crouching, it also handles dropping through tile 17 and
	 * dying on tile 13, in which case it still returns false.
	 */
	private boolean checkFalling()
	{
		if (!onGround && target == null)
		{
			inAir = true;
			setState(6);
			if (stats[37] == 0 && spriteSetIndex == 1)
				playAnim(9);
			else if (stats[37] == 0 && spriteSetIndex == 0)
				playAnim(stateAnims[6][2]);
			return true;
		}
		int col = (posX >> 8) / 16;
		int row = ((posY >> 8) + 1) / 16;
		if (state == 9)
		{
			if (TileMap.getTile(col, row) == 17)
			{
				if (KeyState.pressed(2))
				{
					landOnPlatforms = false;
					posY += 4096;
					inAir = true;
					setState(6);
					playAnim(stateAnims[6][2]);
					return true;
				}
			} else if (TileMap.getTile(col, row) == 13)
			{
				setState(4);
				playAnim(stateAnims[4][0]);
			}
		}
		return false;
	}

	/**
	 * Attack input always enters state 3 and returns true. The combo fields then decide which
	 * animation plays.
	 */
	private boolean tryAttack()
	{
		if (KeyState.pressed(16384) || KeyState.held(16384))
		{
			setState(3);
			// after a full combo there is a chance of a special finisher
			if (comboIndex >= 3)
			{
				skillTimer = -1;
				pendingSkill = -1;
				attackStage = 0;
				comboIndex = 0;
				int roll = GameUtil.randomRange(0, 99);
				// After three combo steps, one roll picks a finisher or a normal chain. With
				// stats[24] = 20, rolls 0 to 10 play finisher [3][7], rolls 11 to 20 play [3][8],
				// and higher rolls fall through to a new chain.
				if (roll >= 0 && roll <= GameCanvas.mainActor.stats[24] / 2)
				{
					playAnim(stateAnims[3][7]);
					return true;
				}
				if (roll > GameCanvas.mainActor.stats[24] / 2 && roll <= GameCanvas.mainActor.stats[24])
				{
					playAnim(stateAnims[3][8]);
					return true;
				}
			}
			// When the window has expired, the chain restarts from its first step.
			if (skillTimer <= 0)
			{
				attackStage = 0;
				comboIndex = 0;
			}
			if (attackStage == 0)
			{
				int roll = GameUtil.randomRange(0, 99);
				// A new chain starts at 70/30 odds. Bit 1 selects chain 0 and bit 2 selects chain
				// 1 in skillChances and skillIds.
				if (roll >= 0 && roll < 70)
					startCombo(1);
				else if (roll >= 70 && roll < 100)
					startCombo(2);
			}
			updateCombo();
			advanceCombo();
			return true;
		} else
		{
			return false;
		}
	}

	private void fireProjectile()
	{
		if (isAttackFrame())
		{
			getRect(2, Actor.scratchRectA);
			// The projectile starts 2 px right of and below the centre of attack box 2. For a box
			// from (100,40) to (120,60) it spawns at pixel (112,52), shifted to fixed point with
			// << 8.
			int i = Actor.scratchRectA[0] + (Actor.scratchRectA[2] - Actor.scratchRectA[0]) / 2 + 2;
			int j = Actor.scratchRectA[1] + (Actor.scratchRectA[3] - Actor.scratchRectA[1]) / 2 + 2;
			Actor actor;
			if ((actor = Actor.spawn(getSpawnType(16399), i << 8, j << 8, getFacing() == -1)) != null)
			{
				actor.playAnim(0);
				// The projectile takes a full copy of the player's stats and then keeps only half
				// the damage stat. With stats[4] = 18 it carries 9.
				System.arraycopy(stats, 0, actor.stats, 0, stats.length);
				actor.stats[4] = stats[4] / 2;
				actor.team = getTeam();
				actor.lifeTime = 100;
				if (actor.hasAttr(8))
					actor.resetMotion();
				actor.update();
			}
		}
	}

	/**
	 * Landing returns true on ground or on a contact target. In water, ground contact clears inAir
	 * without changing state.
	 */
	private boolean checkLanding()
	{
		if (onGround)
		{
			inAir = false;
			if (GameCanvas.currentState == 17)
			{
				changeState(0, -1, true);
				return true;
			}
			if (!Actor.inWater)
				changeState(10, -1, true);
			return true;
		}
		if (target != null)
		{
			inAir = false;
			changeState(10, -1, true);
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Opens a 12-frame input window. attackStage becomes a bitmask of candidate chains, or -1 (all
	 * bits) when i is -1. The combo position restarts at 0.
	 */
	private void startCombo(int i)
	{
		skillTimer = 12;
		pendingSkill = -1;
		attackStage = 0;
		if (i == -1)
			attackStage = -1;
		else
			attackStage |= i;
		comboIndex = 0;
	}

	/**
	 * Each frame the window is open, this looks for the first candidate chain whose key at
	 * comboIndex is pressed and makes it pending. Other candidates stay only if their key was
	 * pressed too and they still have steps left. skillTimer = -1 closes the window until
	 * advanceCombo reopens it.
	 */
	private void updateCombo()
	{
		if (skillTimer <= 0)
		{
			return;
		}
		skillTimer--;
		for (int i = 0; i < skillTypeCount; i++)
		{
			if ((attackStage & 1 << i) == 0 || !KeyState.pressed(skillChances[i][comboIndex]))
				continue;
			pendingSkill = i;
			for (int j = 0; j < skillTypeCount; j++)
				if (i != j && (attackStage & 1 << j) != 0)
					if (!KeyState.pressed(skillChances[j][comboIndex]) || comboIndex >= skillChances[j].length - 1)
						attackStage &= ~(1 << j);

			skillTimer = -1;
			break;
		}

	}

	/**
	 * Maps polled event codes to device effects. Codes 2 and 3 do nothing here.
	 */
	private static void handleEvent(int i)
	{
		switch (i)
		{
		case 2:
			break;

		case 3:
			break;

		case 4:
			Settings.vibrate(20, 200, 2);
			break;

		case 5:
			Enemy.frozen = true;
			break;

		case 10:
			Settings.muted = false;
			break;

		case 6:
			Settings.muted = true;
			break;

		case 7:
			Settings.cancelled = true;
			Settings.selection = 0;
			break;

		case 8:
			Settings.confirmed = true;
			Settings.selection = 0;
			break;

		case 9:
			Settings.setSound(!Settings.soundOn);
			break;
		}

	}

	/**
	 * Plays the pending chain's step and reopens the 12-frame window. A chain is dropped from
	 * attackStage once its last step has played, so three presses use up a chain of length 3.
	 * Returns false when nothing is pending.
	 */
	private boolean advanceCombo()
	{
		if (pendingSkill < 0)
			return false;
		playAnim(skillIds[pendingSkill][comboIndex]);
		skillTimer = 12;
		if (++comboIndex >= skillIds[pendingSkill].length)
			attackStage &= ~(1 << pendingSkill);
		pendingSkill = -1;
		return true;
	}

	/**
	 * Hits need a non-empty attack box and an attack frame. Each overlapping target is handled
	 * once per call.
	 */
	private void hitTargets()
	{
		getRect(2, Actor.scratchRectA);
		// A zero-width or zero-height box means this animation frame has no attack area.
		if (Actor.scratchRectA[0] == Actor.scratchRectA[2]
						|| Actor.scratchRectA[1] == Actor.scratchRectA[3])
			return;
		if (!isAttackFrame())
			return;
		for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
		{
			Actor other = GameCanvas.actors[i];
			if (GameData.classTypes[other.classId] == 2006)
			{
				if (overlaps(other) && Counter.carriedGold == 0
					&& (other.anim == 0 || other.anim == 2 || other.anim == 3))
				{
					// One pickup is held at a time, since this runs only while carriedGold is 0.
					// The value is stats[4] plus or minus up to a tenth of it. With stats[4] = 18
					// the spread is 18 / 10 = 1, giving 17 to 19.
					Counter.carriedGold = GameCanvas.mainActor.stats[4] + GameUtil.randomRange(-GameCanvas.mainActor.stats[4] / 10, GameCanvas.mainActor.stats[4] / 10);
					other.setFlag(1074790400);
				}
			} else if (GameData.classTypes[other.classId] == 2007)
			{
				if (overlaps(other) && other.hasFlag(-2147483640))
				{
					// This returns from the whole scan, not only this actor, so actors later in
					// the list are not hit this frame.
					if (other.state == 7)
						return;
					if (pollEvent() == 3)
						Settings.vibrate(10, 100, 1);
					setFlag(1073807360);
					onHit();
					boolean flag = other.receiveHit(this);
					other.getRect(1, Actor.scratchRectA);
					Actor spark = null;
					// The spark spawns at the centre of the target's box 1 in fixed point, because
					// (a + b) << 7 equals ((a + b) / 2) << 8. For x from 100 to 120, 220 << 7 =
					// 28160 = 110 << 8.
					if (getSpawnType(16400) >= 0)
						spark = Actor.spawn(getSpawnType(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1);
					if (anim == stateAnims[3][7])
					{
						spark.playAnim(19);
						spark.sprite.tick(1);
						spark.lifeTime = 100;
					} else if (anim == stateAnims[3][8])
					{
						spark.playAnim(20);
						spark.sprite.tick(1);
						spark.lifeTime = 100;
					} else if (!flag)
					{
						spark.playAnim(GameUtil.randomRange(0, 6));
						spark.sprite.tick(1);
						spark.lifeTime = 100;
					} else
					{
						Actor actor;
						(actor = Actor.spawn(getSpawnType(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1)).playAnim(7);
						actor.sprite.tick(1);
						actor.lifeTime = 100;
					}
					other.setFlag(1074790400);
				}
			} else if ((GameData.classTypes[other.classId] == 801 || GameData.classTypes[other.classId] == 802)
				&& overlaps(other)
				&& other.hasFlag(-2147483640))
			{
				if (other.state == 7 || other.stats[0] <= 0)
					return;
				if (pollEvent() == 3)
					Settings.vibrate(10, 100, 1);
				setFlag(1073807360);
				onHit();
				boolean flag = other.receiveHit(this);
				other.getRect(1, Actor.scratchRectA);
				Actor spark = null;
				if (getSpawnType(16400) >= 0)
					spark = Actor.spawn(getSpawnType(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1);
				if (anim == stateAnims[3][7])
				{
					spark.playAnim(19);
					spark.sprite.tick(1);
					spark.lifeTime = 100;
				} else if (anim == stateAnims[3][8])
				{
					spark.playAnim(20);
					spark.sprite.tick(1);
					spark.lifeTime = 100;
				} else if (!flag)
				{
					spark.playAnim(GameUtil.randomRange(0, 6));
					spark.sprite.tick(1);
					spark.lifeTime = 100;
				} else
				{
					Actor actor1;
					(actor1 = Actor.spawn(getSpawnType(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1)).playAnim(7);
					actor1.sprite.tick(1);
					actor1.lifeTime = 100;
				}
				other.setFlag(1074790400);
			}
			// Damageable actors are hit only while alive, not invulnerable and flagged. Type 98 is
			// also skipped in animations 14 and 15.
			if ((GameData.classFlags[other.classId] & 1) != 0 && other.stats[0] > 0 && other.hurtTimer <= 0 && other.hasFlag(-2147483640)
				&& (GameData.classTypes[other.classId] != 98 || other.anim != 14 && other.anim != 15) && overlaps(other))
			{
				other.healthBarTimer = 50;
				if (pollEvent() == 3)
					Settings.vibrate(10, 100, 1);
				setFlag(1073807360);
				onHit();
				other.setFlag(1082130432);
				boolean flag = other.receiveHit(this);
				other.getRect(1, Actor.scratchRectA);
				Actor spark = null;
				if (getSpawnType(16400) >= 0)
					spark = Actor.spawn(getSpawnType(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1);
				if (anim == stateAnims[3][7])
				{
					spark.playAnim(19);
					spark.sprite.tick(1);
					spark.lifeTime = 100;
				} else if (anim == stateAnims[3][8])
				{
					spark.playAnim(20);
					spark.sprite.tick(1);
					spark.lifeTime = 100;
				} else if (!flag)
				{
					spark.playAnim(GameUtil.randomRange(0, 6));
					spark.sprite.tick(1);
					spark.lifeTime = 100;
				} else
				{
					Actor actor2;
					(actor2 = Actor.spawn(getSpawnType(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1)).playAnim(7);
					actor2.sprite.tick(1);
					actor2.lifeTime = 100;
				}
			}
		}

	}

	/**
	 * Stops the player at the first touching enemy that has attribute 32. Later enemies are not
	 * checked.
	 */
	public final void checkEnemyContact()
	{
		for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
		{
			Actor actor;
			if (!((actor = GameCanvas.actors[i]) instanceof Enemy) || !touches(actor) || !actor.hasAttr(32))
				continue;
			stopMove();
			velX = 0;
			return;
		}

	}

	/**
	 * For types 213 and 2011, contact is sticky. The actor stays the target until the two
	 * rectangles stop overlapping, and then target and contactFlags are cleared. Type 100 uses a
	 * plain overlap test except in two dropTable animations.
	 */
	public final boolean touches(Actor actor)
	{
		switch (GameData.classTypes[actor.classId])
		{
		case 213:
		{
			if (target == actor && target != null)
			{
				target.getRect(1, Actor.scratchRectA);
				getRect(1, Actor.scratchRectB);
				if (target != actor || GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
					break;
				contactFlags = 0;
				target = null;
				return false;
			}
			int hit;
			if (((hit = collide(actor, 2)) & 2) != 0)
			{
				contactFlags = hit;
				target = actor;
				return true;
			}
			break;
		}

		case 2011:
		{
			if (target == actor && target != null)
			{
				target.getRect(1, Actor.scratchRectA);
				getRect(1, Actor.scratchRectB);
				if (target != actor || GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
					break;
				contactFlags = 0;
				target = null;
				return false;
			}
			int hit;
			if (((hit = collide(actor, 2)) & 2) != 0)
			{
				contactFlags = hit;
				target = actor;
				return true;
			}
			break;
		}

		case 100:
			if (GameData.classTypes[actor.classId] == 100
							&& (actor.anim == Enemy.dropTable[12][0] || actor.anim == Enemy.dropTable[13][0]))
				return false;
			actor.getRect(1, Actor.scratchRectA);
			getRect(1, Actor.scratchRectB);
			if (GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
				return true;
			break;
		}
		return false;
	}

	public final boolean update()
	{
		// In these canvas states the player only moves and lands. Control, damage and level-up
		// checks are skipped.
		if (GameCanvas.currentState == 17 || GameCanvas.currentState == 15 ||
						GameCanvas.currentState == 16)
		{
			move();
			checkLanding();
			return true;
		}
		isDead = false;
		Frame.dirty = true;
		Enemy.frozen = false;
		if (super.update())
		{
			if (outOfRange)
			{
				if (state != 4)
				{
					// Leaving the allowed area costs a tenth of max HP. With stats[1] = 1000 that
					// is 100 per trigger.
					stats[0] -= stats[1] / 10;
					changeState(4, -1, true);
				}
			} else if (wallSlide)
			{
				// A wall slide costs HP in every form except form 0 using sprite set 1.
				if ((stats[37] != 0 || spriteSetIndex != 1) && state != 4)
				{
					stats[0] -= stats[1] / 10;
					changeState(4, -1, true);
				}
				if (stats[0] <= 0)
				{
					bumpCount = 0;
					wallSlide = false;
					if (state != 4)
						changeState(4, -1, true);
				}
			} else
			{
				bumpCount = 0;
			}
			if (released)
				checkFalling();
			if (checkLevelUp())
			{
				GameFlow.locked = false;
				setLevel(stats[19] + 1);
			}
			if (stats[37] == 0)
			{
				// A pending hit in form 0 chooses a reaction by state. Flying keeps flying with a
				// flicker, airborne states show the air-hurt frame, and other states show the hurt
				// state. The flag is always cleared afterwards.
				if (hasFlag(1074790400))
					if (state == 15)
					{
						clearFlag(1074790400);
					} else
					{
						if (!checkDeath())
						{
							if (state != 6 && state != 10)
								if (state == 19)
								{
									setState(19);
									playAnim(stateAnims[19][2]);
									fallStarted = true;
								} else
								{
									setState(5);
									if (!triggered)
										playAnim(stateAnims[5][0]);
								}
							else
								playAnim(stateAnims[6][11]);
						}
						clearFlag(1074790400);
						triggered = false;
					}
			}
			move();
			updateControl();
			if (GameCanvas.currentState == 2 || GameCanvas.currentState == 23)
				return false;
			if (Camera2.hasTarget)
				touches(Camera2.target);
		}
		return true;
	}

	public final void paint(Graphics graphics)
	{
		if (sprite == null)
			return;
		// The base layer is drawn 28 px (48 - 20) above the feet position, in screen space.
		paintBase(graphics, (posX >> 8) - Camera2.offsetX, (posY >> 8) - Camera2.offsetY - 48 + 20);
		updateEffects();
		if (isDrawingBar)
		{
			if (!isSkillActive)
			{
				isSkillActive = true;
			}
			if (emoteSprite == null || emoteSprite.source == null)
				emoteSprite = new Sprite(GameData.spriteSets[9], 0, 0, 18);
			getRect(1, Actor.scratchRectA);
			emoteSprite.setPosition(posX >> 8, Actor.scratchRectA[1] - 20);
			emoteSprite.tick(1);
			emoteSprite.paint(graphics, null);
			emoteSprite.commit();
			if (emoteSprite.hasFlag(4))
			{
				isSkillActive = false;
				hurtTimer = 0;
				emoteSprite.clearFlag(4);
				isDrawingBar = false;
				GameFlow.locked = false;
			}
		}
		// blink while invulnerable
		if (hurtTimer <= 0 || hurtTimer % 2 == 0)
		{
			if (leveledUp)
			{
				if (levelUpSprite == null || levelUpSprite.source == null)
				{
					levelUpSprite = new Sprite(GameData.spriteSets[9], 0, 0, 10);
					emoteSprite2 = new Sprite(GameData.spriteSets[9], 0, 0, 11);
				}
				getRect(1, Actor.scratchRectA);
				levelUpSprite.setPosition(posX >> 8, Actor.scratchRectA[3]);
				emoteSprite2.setPosition(posX >> 8, Actor.scratchRectA[3]);
				levelUpSprite.tick(1);
				levelUpSprite.paint(graphics, null);
				levelUpSprite.commit();
				emoteSprite2.tick(1);
				emoteSprite2.paint(graphics, null);
				emoteSprite2.commit();
				if (levelUpSprite.hasFlag(4))
				{
					levelUpSprite.clearFlag(4);
					emoteSprite2.clearFlag(4);
					leveledUp = false;
					GameFlow.locked = false;
					if (inAir)
						changeState(10, -1, true);
				}
			}
			// The flash counter is shared between the hurt flash and the flying flicker. It is
			// reset only when neither is running.
			if (!isHurt && !fallStarted && flashTicks != 0)
				flashTicks = 0;
			if (isHurt && flashTicks++ >= 10)
			{
				isHurt = false;
				flashTicks = 0;
			}
			boolean hidden;
			// During the flying flicker the sprite is hidden on even counts. Once the count
			// reaches 5 on a shown frame, flight resumes in the descending animation.
			if (fallStarted)
			{
				if (flashTicks++ % 2 == 0)
				{
					hidden = true;
				} else
				{
					if (flashTicks >= 5)
					{
						descending = true;
						fallStarted = false;
						flashTicks = 0;
						setState(19);
						playAnim(stateAnims[19][2]);
					}
					hidden = false;
				}
			} else
			{
				hidden = false;
			}
			if (hidden)
				return;
			if (isBlinking && blinkTimer++ > 10)
			{
				isBlinking = false;
				blinkTimer = 0;
			}
			sprite.setPosition(posX >> 8, posY >> 8);
			sprite.paint(graphics, boundsArr);
			if (leveledUp)
			{
				if (levelUpSprite == null || levelUpSprite.source == null)
					emoteSprite2 = new Sprite(GameData.spriteSets[9], 0, 0, 11);
				getRect(1, Actor.scratchRectA);
				emoteSprite2.setPosition(posX >> 8, Actor.scratchRectA[3]);
				emoteSprite2.tick(1);
				emoteSprite2.paint(graphics, null);
				emoteSprite2.commit();
				if (levelUpSprite.hasFlag(4))
				{
					emoteSprite2.clearFlag(4);
					leveledUp = false;
					GameFlow.locked = false;
				}
			}
		}
		// remaining transformation time bar
		if (GameCanvas.mainActor.jumpHeight > 0)
		{
			graphics.setColor(0);
			getRect(1, Actor.scratchRectA);
			graphics.drawRect(Actor.scratchRectA[0] - Camera2.offsetX, Actor.scratchRectA[1] - Camera2.offsetY - 20, Actor.scratchRectA[2] - Actor.scratchRectA[0], 4);
			graphics.setColor(0);
			graphics.fillRect(Actor.scratchRectA[0] - Camera2.offsetX + 1, Actor.scratchRectA[1] - Camera2.offsetY - 19, Actor.scratchRectA[2] - Actor.scratchRectA[0] - 1, 3);
			graphics.setColor(0x47ecff);
			// The bar spans the box width minus 3, scaled by jumpHeight as a percentage. A 20 px
			// box with jumpHeight 100 gives 17 px.
			int barWidth = ((Actor.scratchRectA[2] - Actor.scratchRectA[0]) - 3) * GameCanvas.mainActor.jumpHeight / 100;
			graphics.fillRect(Actor.scratchRectA[0] - Camera2.offsetX + 1, Actor.scratchRectA[1] - Camera2.offsetY - 19, barWidth, 3);
		}
		if (hasSkillHint)
			HintPainter.draw(null, graphics, Hud.vars[11] - 1, 5, 120, 130, false);
		if (Counter.hintTimer > 0)
			Counter.hintTimer--;
		if (Counter.bagFullTimer > 0)
			Counter.bagFullTimer--;
		else if (Counter.bagFullShown)
			Counter.bagFullShown = false;
		if (Counter.bagFullTimer > 0 && Counter.bagFullShown)
			GameUtil.drawDialog(graphics, "背包空间不足", null, null, 0x00ff00, 0x000000);
	}

	/**
	 * Only accumulates experience. Leveling is checked in update.
	 */
	public final boolean addExp(int i)
	{
		stats[36] += i;
		return true;
	}

	/**
	 * Keys are handed out in order from 0, because nextItemSlot starts at -1. The map key is the
	 * decimal string of that number. The stack count is set to 1.
	 */
	public static boolean addEquipment(Item item)
	{
		item.attrs[2] = 1;
		nextItemSlot++;
		item.setKey(nextItemSlot);
		items.put(String.valueOf(item.getKey()), item);
		itemCount++;
		System.out.println((new StringBuffer()).append("增加一个装备到背包： ").append(item.getName()).toString());
		System.out.println((new StringBuffer()).append(item.getName()).append("的key： ").append(String.valueOf(item.getKey())).toString());
		return true;
	}

	/**
	 * Linear search that parses every key. Returns null when none matches.
	 */
	public static Item getEquipment(int i)
	{
		String s;
		for (Enumeration enumeration = items.keys(); enumeration.hasMoreElements();)
			if (Integer.parseInt(s = (String) enumeration.nextElement()) == i)
				return (Item) items.get(s);

		return null;
	}

	public static int findEquipmentKey(int i)
	{
		String s;
		Item item;
		for (Enumeration enumeration = items.keys(); enumeration.hasMoreElements();)
			if ((item = (Item) items.get(s = (String) enumeration.nextElement())).getId() == i)
				return item.getKey();

		return -1;
	}

	public static boolean removeEquipment(int i)
	{
		if (i < 0)
			return false;
		Item item;
		if ((item = (Item) items.get(String.valueOf(i))) != null)
		{
			items.remove(String.valueOf(i));
			itemCount--;
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * i must be a key present in items. stats[20] to stats[24] hold the equipped key per slot,
	 * with -1 meaning empty. Each item bonus is added to the stat with the same index.
	 */
	public final boolean equip(int i)
	{
		Item item;
		int slot;
		slot = -1;
		item = (Item) items.get(String.valueOf(i));
		switch (item.getSlot())
		{
		case 0:
			slot = 20;
			break;

		case 1:
			slot = 21;
			break;

		case 2:
			slot = 22;
			break;

		case 3:
			slot = 23;
			break;

		case 4:
			slot = 24;
			break;
		}
		// The old item in the slot is taken off first so its bonuses are subtracted before the new
		// ones are added.
		if (stats[slot] != -1)
			unequipKey(stats[slot]);
		stats[slot] = (short) i;
		int[] bonuses = item.getBonuses();
		for (int k = 0; k < bonuses.length; k++)
			if (bonuses[k] != 0)
				stats[k] += bonuses[k];

		System.out.println((new StringBuffer()).append("穿上装备：").append(item.getName()).toString());
		System.out.println((new StringBuffer()).append("装备key：").append(item.getKey()).toString());
		return true;
	}

	/**
	 * Only slots 20, 21 and 24 count as equipped here.
	 */
	public final boolean isEquipped(Item item)
	{
		if (item == null)
			return false;
		if (item.getKey() != stats[20]
							&& item.getKey() != stats[21]
							&& item.getKey() != stats[24])
			return false;
		else
			return true;
	}

	/**
	 * Reverses equip. Clears the slot and subtracts the same bonuses. Returns false for an unknown
	 * key.
	 */
	private boolean unequipKey(int i)
	{
		Item item;
		int slot;
		if ((item = (Item) items.get(String.valueOf(i))) == null)
			return false;
		slot = -1;
		switch (item.getSlot())
		{
		case 0:
			slot = 20;
			break;

		case 1:
			slot = 21;
			break;

		case 2:
			slot = 22;
			break;

		case 3:
			slot = 23;
			break;

		case 4:
			slot = 24;
			break;
		}
		stats[slot] = -1;
		int[] bonuses = item.getBonuses();
		for (int k = 0; k < bonuses.length; k++)
			if (bonuses[k] != 0)
				stats[k] -= bonuses[k];

		System.out.println((new StringBuffer()).append("脱下装备：").append(item.getName()).toString());
		System.out.println((new StringBuffer()).append("装备key：").append(item.getKey()).toString());
		return true;
	}

	public final boolean unequip(Item item)
	{
		if (item == null)
			return false;
		if (!isEquipped(item))
			return false;
		else
			return unequipKey(item.getKey());
	}

	/**
	 * A matching stack grows by one, up to 999. A new entry is accepted while the bag holds 16 or
	 * fewer entries, so the 17th fits and the 18th is refused with a message.
	 */
	public static boolean addBagItem(Item item)
	{
		String s;
		Item item1;
		for (Enumeration enumeration = bagItems.keys(); enumeration.hasMoreElements();)
			if (Item.isSame(item1 = (Item) bagItems.get(s = (String) enumeration.nextElement()), item))
			{
				item1.attrs[2]++;
				if (item1.attrs[2] > 999)
					item1.attrs[2] = 999;
				System.out.println((new StringBuffer()).append("增加一个物品到背包： ").append(item.getName()).toString());
				System.out.println((new StringBuffer()).append(item.getName()).append("的key： ").append(item.getKey()).toString());
				return true;
			}

		if (bagItems.size() > 16)
		{
			GameCanvas.mainActor.showMessage(0, "背包已经满了", (byte) 0);
			System.out.println((new StringBuffer()).append("背包已经满了： ").append(item.getName()).toString());
			System.out.println((new StringBuffer()).append(item.getName()).append("的key： ").append(item.getKey()).toString());
			return false;
		}
		bagItems.put(String.valueOf(item.getKey()), item);
		item.attrs[2]++;
		System.out.println((new StringBuffer()).append("增加一个新物品到背包： ").append(item.getName()).toString());
		System.out.println((new StringBuffer()).append(item.getName()).append("的key： ").append(item.getKey()).toString());
		return true;
	}

	/**
	 * Returns 0 for a missing key or a count of 0 or less.
	 */
	public static int getBagCount(int i)
	{
		Item item;
		if ((item = (Item) bagItems.get(String.valueOf(i))) == null)
			return 0;
		if (item.attrs[2] > 0)
			return item.attrs[2];
		else
			return 0;
	}

	/**
	 * Returns the key of a freshly created probe item when a matching stack exists, and 0
	 * otherwise.
	 */
	public static int findBagKey(int i)
	{
		Item item;
		item = Item.create(1, (short) i);
		String s;
		for (Enumeration enumeration = bagItems.keys(); enumeration.hasMoreElements();)
			if (Item.isSame((Item) bagItems.get(s = (String) enumeration.nextElement()), item))
				return item.getKey();

		return 0;
	}

	/**
	 * Spends one from the stack, applies the effect picked by attrs[1] - 8 and refreshes stats. An
	 * empty stack is removed. Returns false for a missing or empty stack.
	 */
	public final boolean useBagItem(int i)
	{
		Item item;
		if ((item = (Item) bagItems.get(String.valueOf(i))) == null)
			return false;
		if (item.attrs[2] > 0)
		{
			item.attrs[2]--;
			switch (item.attrs[1] - 8)
			{
			case 2:
				isSkillActive = true;
				break;

			case 7:
				setForm(7, false);
				break;

			case 4:
				setForm(4, false);
				break;

			case 5:
				setForm(5, false);
				break;

			case 6:
				setForm(6, false);
				break;

			default:
				break;

			case 3:
				setForm(3, false);
				break;

			case 1:
				jumpHeight = 100;
				break;

			case 0:
				// Heals half of max HP with no cap here. With stats[1] = 1000, that is +500.
				GameCanvas.mainActor.stats[0] +=
								GameCanvas.mainActor.stats[1] / 2;
				break;
			}
			refreshStats();
			if (item.attrs[2] <= 0)
				bagItems.remove(String.valueOf(i));
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean useItem(Item item)
	{
		return useBagItem(item.getKey());
	}

	/**
	 * Removes j from the stack. Reaching 0 or below removes the entry, so dropping more than held
	 * also removes it.
	 */
	public static boolean dropBagItem(int i, int j)
	{
		Item item;
		int k;
		if ((item = (Item) bagItems.get(String.valueOf(i))) == null)
		{
			System.out.println((new StringBuffer()).append("丢弃的物品不存在，id =  ").append(i & 0xfff).toString());
			return false;
		}
		k = item.attrs[2] - j;
		if (k > 0)
			item.attrs[2] = (short) k;
		else
		{
			item.attrs[2] = (short) k;
			bagItems.remove(String.valueOf(i));
		}
		return true;
	}

	/**
	 * Any HP of 0 or less enters the dying state once and reports true.
	 */
	public final boolean checkDeath()
	{
		if (stats[0] <= 0)
		{
			if (state != 4)
				changeState(4, -1, true);
			return true;
		} else
		{
			return false;
		}
	}

	private static byte stepSize = 7;
	private int skillTimer;
	/**
	 * Key needed at each combo step, one row per chain. Every row must be at least as long as the
	 * matching row of skillIds.
	 */
	private static int[][] skillChances =
		{
		{
			0x4000, 0x4000, 0x4000
		},
		{
			0x4000, 0x4000, 0x4000
		}, };
	/**
	 * Animation played at each combo step, one row per chain. The row length is the chain length
	 * checked in advanceCombo.
	 */
	private static int[][] skillIds =
		{
		{
			19, 20, 21
		},
		{
			22, 23, 24
		}, };
	/**
	 * Fixed at class load from the row count of skillChances. Adding a chain means adding a row to
	 * both tables.
	 */
	private static int skillTypeCount = skillChances.length;
	public static int attackStage;
	private static byte comboIndex;
	private static int pendingSkill;
	public static boolean isDead;
	public static boolean isBlinking;
	public static int blinkTimer;

}

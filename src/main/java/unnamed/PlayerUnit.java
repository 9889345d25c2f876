/*
 * Runs the player actor each frame. update applies base-class movement, off-map and spike damage
 * and hit reactions, then calls updateControl. updateControl reads KeyState and steps a state
 * machine keyed on action and on the form kept in stats[37] together with the sprite set in
 * animId. The base form on sprite set 0 has the full move set: walking, jumping, crouching,
 * shooting, chained melee combos and free flight in updateFlying; the base form on set 1, forms 1
 * to 5 and forms 6 and 7 each run a smaller machine with their own frame numbers. Melee frames
 * call hitTargets, which walks GameCanvas's linked actor list and sets flag 1074790400 on struck
 * actors, the same flag this class's update reacts to on the player. Equipment and stackable bag
 * items live in two static Hashtables keyed by decimal strings, equip adds an item's bonus array
 * into stats, and paint draws the sprite with blink, flicker, level-up and transformation-bar
 * overlays.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import game.CraftMenu;
import game.Debug;
import game.GameCanvas;
import game.GameUtil;
import game.Item;

import javax.microedition.lcdui.Graphics;

public final class PlayerUnit extends Actor
{

	/**
	 * Frames counted toward the next stamina point; the regeneration branch of updateControl
	 * resets it to 0 each time it adds a point.
	 */
	private static int staminaTicks;
	/**
	 * Transformation time set by setForm or by a bag item; paint draws it as a bar while it is
	 * above 0.
	 */
	public int formTimer;
	public int mapCol;
	/**
	 * Gates take-off with key 2048 in the base form; updateControl sets it when Flags.flags[7] is
	 * 1 and clears it when that flag is 2.
	 */
	public static boolean isFlying = false;
	/**
	 * 9 while the set-1 base form stands on a slope tile and 0 otherwise; it is added to that
	 * form's fixed frame numbers, so slope frames sit 9 above the flat ones.
	 */
	private static int animOffset;
	public boolean isSkillActive;
	/**
	 * Frames left before a timed level kills the player; loaded from Flags.flags[5] and counted
	 * down in updateControl while CraftMenu.timerMode is above 1.
	 */
	public int deathCountdown;
	/**
	 * True while a timed form is active; setForm sets and clears it and reset clears it.
	 */
	public static boolean isTransformed;
	/**
	 * Starts the hurt flash in paint, which clears it again once flashTicks passes 10.
	 */
	public static boolean isHurt = false;
	/**
	 * True while a tutorial step waits for its key; paint then draws the step's hint from
	 * UiRenderer.titleSprite.
	 */
	private static boolean hasSkillHint = false;
	/**
	 * Set when the current tutorial step has been performed; the next updateControl moves
	 * Flags.flags[11] on by 30 and clears it.
	 */
	public static boolean tutorialStepDone = false;
	/**
	 * Set once the expected tutorial key has been pressed, so the step stops blocking input while
	 * its action plays out.
	 */
	private static boolean tutorialKeyPressed = false;
	/**
	 * While true, updateControl takes one stamina point per frame instead of regenerating;
	 * updateFlying sets it on each frame the player stays airborne.
	 */
	private static boolean inFlight;
	/**
	 * True from take-off until the take-off frame finishes; updateFlying then lifts the player 16
	 * px and switches to the flying frame.
	 */
	private static boolean flyAnimPending;
	/**
	 * Set when the player is hit in flight; paint then hides the sprite on alternate frames and
	 * resumes flight afterwards.
	 */
	private static boolean flyHurtFlicker = false;
	/**
	 * Frame counter shared by the hurt flash and the flight-hit flicker in paint; reset to 0 when
	 * neither is running.
	 */
	private static int flashTicks = 0;
	/**
	 * Direction picked from the keys in updateFlying: 0 to 7 choose a neighbouring pixel to probe,
	 * and -1 means no direction key, so the current tile is probed.
	 */
	private static int lastDirIndex = -1;
	/**
	 * Scratch tile column and row shared by updateControl and updateFlying; tile coordinates are
	 * pixel coordinates divided by 16.
	 */
	private static int tileX;
	private static int tileY;
	/**
	 * Position restored when a dying animation ends with HP still above 0; kept in the same
	 * 8-fraction-bit units as posX and posY.
	 */
	public static int savedX = 0;
	public static int savedY = 0;
	/**
	 * Cleared by the walking code when the player touches an Enemy; if it stays true while velX is
	 * 0, the walk ends in the idle state.
	 */
	public boolean clearOfEnemies;
	/**
	 * Compared with posY on landing: a drop of more than longFallTiles tiles below it picks the
	 * long-fall landing frame.
	 */
	public int jumpApexY;
	/**
	 * Created on first use and drawn above the head while showItemEffect is set.
	 */
	private Sprite emoteSprite;
	public boolean showItemEffect = false;
	private Sprite levelUpOverlay;
	/**
	 * Frame bounds copied from the sprite in setForm and passed to render in paint.
	 */
	private short[] renderBounds;
	/**
	 * True between leaving the ground and landing; checkLanding and the form-specific landing code
	 * clear it.
	 */
	private boolean inAir;
	/**
	 * When set, update runs checkFalling on every frame after the base update.
	 */
	private boolean released;
	public boolean autoMove;
	public static Hashtable items = new Hashtable(); // 包括装备
	public static Hashtable bagItems = new Hashtable(); // 背包物品
	/**
	 * Key of the last equipment added; addEquipment increments it before use, so the first key
	 * handed out is 0.
	 */
	public static int nextItemSlot = -1;
	/**
	 * Entry count of items as kept by addEquipment and removeEquipment.
	 */
	private static int itemCount = 0;
	/**
	 * Two starting items, created by resetPlayer from GameConfig.configTable[1].
	 */
	public Item[] equipSlots = new Item[2];

	/**
	 * Per-life reset: leaves stats and items alone, puts the actor on the ground in idle on its
	 * default frame, and clears the static death, pause and transformation state, which every
	 * PlayerUnit instance shares.
	 */
	public final void reset()
	{
		super.reset();
		collisionMask |= 0x1000001;
		dropToGround();
		changeState(0, -1, true);
		levelUpSprite = null;
		Enemy.paused = false;
		isDead = false;
		staminaTicks = 0;
		formTimer = 0;
		mapCol = 0;
		isSkillActive = false;
		deathCountdown = 0;
		isTransformed = false;
	}

	/**
	 * New-game reset: empties both item tables, zeroes every stat, then seeds the defaults. HP is
	 * stats[0] with its maximum in stats[1] at 1000, and stamina is stats[2] with stats[3] at 100.
	 * levelUp(1) runs on the seeded values, and the later loop leaves stats[20] to stats[24], the
	 * equipment slots read by equip, at 0.
	 */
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
		stats[1] = stats[0] = 1000;
		stats[3] = stats[2] = 100;
		stats[4] = 18;
		stats[5] = 2;
		stats[11] = 0;
		stats[6] = 15;
		stats[14] = 0;
		stats[24] = 2;
		// leveledUp is cleared straight after, so paint does not play the level-up overlay at game
		// start.
		levelUp(1);
		leveledUp = false;
		messages.removeAllElements();
		stats[37] = 0;
		for (int i = 0; i < 5; i++)
			stats[20 + i] = 0;
		// Starter items come from fixed entries 3 and 5 of configTable row 1.
		equipSlots[0] = Item.create(2, GameConfig.configTable[1][3]);
		equipSlots[1] = Item.create(2, GameConfig.configTable[1][5]);
		stats[38] = 0;
		stats[39] = 0;
		staminaTicks = 0;

	}

	/**
	 * Forms map to sprite sets: 0 to set 0, 1 to 46, 2 to 47, 3 to 45, 4 to 48, 5 to 49, and 6 and
	 * 7 both to set 4. A form outside 0 to 7 keeps the current animId. The sprite is rebuilt on
	 * every call, but the transition animation and the timer apply only when the form differs from
	 * stats[37].
	 */
	public final void setForm(int form, boolean dying)
	{
		if (form == 0)
		{
			animId = 0;
		} else if (form == 1)
		{
			animId = 46;
		} else if (form == 2)
		{
			animId = 47;
		} else if (form == 3)
		{
			animId = 45;
		} else if (form == 4)
		{
			animId = 48;
		} else if (form == 5)
		{
			animId = 49;
		} else if (form == 6)
		{
			animId = 4;
		} else if (form == 7)
		{
			animId = 4;
		}
		// The sprite takes pixel coordinates, hence the shift out of the 8-fraction-bit position.
		animation = new Sprite(GameData.animations[animId], posX >> 8, posY >> 8);
		renderBounds = animation.frameSet.copyCachedFrame();
		changeState(0, -1, false);
		if (form == 0)
		{
			setFrame(4);
		}
		// Calling with the current form only rebuilds the sprite; nothing below runs.
		if (stats[37] != form)
		{
			stats[37] = (short) form;
			// The death handlers of forms 1 to 7 call setForm(0, true), so the player returns to
			// the base form already in the dying state.
			if (dying)
			{
				changeState(4, -1, true);
			} else
			{
				// Transform state 14 plays frame 43 for the base form, 15 for forms 1 to 5 and 25
				// for forms 6 and 7; updateControl returns to idle when it ends.
				changeState(14, -1, false);
				switch (form)
				{
				case 0:
					setFrame(43);
					break;

				case 1:
					setFrame(15);
					break;

				case 2:
					setFrame(15);
					break;

				case 3:
					setFrame(15);
					break;

				case 4:
					setFrame(15);
					break;

				case 5:
					setFrame(15);
					break;

				case 6:
					setFrame(25);
					break;

				case 7:
					setFrame(25);
					break;
				}
			}
			// transformed forms run on a timer
			if (animId != 0 && animId != 1)
			{
				stats[38] = 0;
				isTransformed = true;
				// formTimer is the transformation timer that the bar in paint shows as a
				// percentage of 100. Longer-lasting forms get larger starting values.
				switch (form)
				{
				case 1:
					formTimer = 120;
					break;

				case 2:
					formTimer = 120;
					break;

				case 3:
					formTimer = 150;
					break;

				case 4:
					formTimer = 200;
					break;

				case 5:
					formTimer = 200;
					break;

				case 6:
					formTimer = 300;
					break;

				case 7:
					formTimer = 300;
					break;

				default:
					formTimer = 100;
					break;
				}
			} else
			{
				// Forms on sprite sets 0 and 1 carry no timer.
				isTransformed = false;
				formTimer = 0;
			}
			// Clearing delay stops the blink that paint shows while delay is above 0 and odd.
			delay = 0;
		}
	}

	public final void copyFrom(PlayerUnit source)
	{
		// Takes the source's equipSlots and stats by reference, so afterwards both actors read and
		// write the same arrays.
		equipSlots = source.equipSlots;
		stats = source.stats;
		new StringBuffer().append(stats[19]).append("").toString();
		items.get((new StringBuffer()).append(stats[20]).append("").toString());
	}

	public final boolean setAction(int newState)
	{
		super.setAction(newState);
		// collisionMask bit 1 (the ground probe) is set only when standing, walking or in state 18
		// with no contact target, and cleared otherwise.
		if ((newState == 0 || newState == 2 || newState == 18) && target == null)
			collisionMask |= 1;
		else
			collisionMask &= -2;
		// Every state change resets the camera mode to 1548.
		defaultCameraMode = 1548;
		return true;
	}

	/**
	 * Sets action through setAction. When useDefaultFrame is set, it also picks the first frame
	 * for states 0, 2, 4, 5, 6, 9, 10 and 15. The set-1 base form uses fixed frame numbers, forms
	 * 1 to 5 and forms 6 and up have their own frames for states 4, 6 and 10, and all other cases
	 * read stateAnims. Always returns true.
	 */
	public final boolean changeState(int newState, int j, boolean useDefaultFrame)
	{
		setAction(newState);
		if (useDefaultFrame)
			switch (newState)
			{
			case 4:
				if (stats[37] == 0 && animId == 1)
				{
					if (stats[0] > 0)
						setFrame(20);
					else
						setFrame(21);
				} else if (stats[37] > 0 && stats[37] <= 5)
					setFrame(13);
				else if (stats[37] > 5)
					setFrame(21);
				else
					setFrame(stateAnims[4][0]);
				// Every branch of the death state sets animation flag 8.
				animation.setFlag(8);
				break;

			case 0:
				if (stats[37] == 0 && animId == 1)
					setFrame(1);
				else
					setFrame(stateAnims[0][0]);
				break;

			case 2:
				if (stats[37] == 0 && animId == 1)
					setFrame(2);
				else
					setFrame(stateAnims[2][0]);
				break;

			case 5:
				if (stats[37] == 0 && animId == 1)
					setFrame(0);
				else
					setFrame(stateAnims[5][0]);
				break;

			case 9:
				if (stats[37] == 0 && animId == 1)
					setFrame(5);
				else
					setFrame(stateAnims[9][0]);
				break;

			case 6:
				if (stats[37] == 0 && animId == 1)
					setFrame(6);
				else if (stats[37] > 0 && stats[37] <= 5)
					setFrame(7);
				else if (stats[37] > 5)
					setFrame(16);
				else
					setFrame(stateAnims[6][1]);
				break;

			case 10:
				if (stats[37] == 0 && animId == 1)
					setFrame(10);
				else if (stats[37] > 0 && stats[37] <= 5)
					setFrame(8);
				else if (stats[37] > 5)
					setFrame(16);
				else
				{
					// a long fall lands with a different animation
					if (posY - jumpApexY > 16 * longFallTiles << 8)
						setFrame(stateAnims[10][1]);
					else
						setFrame(stateAnims[10][0]);
				}
				break;

			case 15:
				setFrame(stateAnims[15][0]);
				break;
			}
		return true;
	}

	// key code for the facing direction (forward) or the opposite one
	public final int dirKey(boolean forward)
	{
		// With flag 0x80000001 clear, forward returns 8 and backward returns 4; with it set the
		// two swap, so the result follows the facing.
		if (forward ^ hasFlag(0x80000001))
			return 8;
		else
			return 4;
	}

	// diagonal key code for the facing direction (forward) or the opposite one
	public final int diagKey(boolean forward)
	{
		// Same test as dirKey: with the flag clear, forward gives 64 and backward 32; with it set
		// they swap.
		if (forward != hasFlag(0x80000001))
			return 64;
		else
			return 32;
	}

	/**
	 * Reads input once per frame, after movement. It may first block input for a tutorial step,
	 * then runs the shared bookkeeping (combo window, auto potion, stamina, level timer), and
	 * finally dispatches on form: base form on set 0, base form on set 1, forms 1 to 5, then forms
	 * 6 and 7, each with its own switch on action.
	 */
	private void updateControl()
	{
		// Skips control for exactly one frame; the flag is cleared here.
		if (Monster.skipUpdate)
		{
			Monster.skipUpdate = false;
			return;
		}
		if (action == 15)
			KeyState.reset();
		boolean blocked = false;
		// tutorial step: only the expected key is accepted
		if (GameCanvas.sceneType == 2 && Flags.flags[11] > 0 && Flags.flags[11] < 30)
		{
			hasSkillHint = true;
			int key = 0;
			// Each tutorial step from 1 to 13 expects one key code; step 4 expects key 4 and step
			// 6 expects key 8.
			switch (Flags.flags[11])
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

			// Pressing any other key wipes the input for the frame and blocks control, so only the
			// expected key gets through.
			if (KeyState.anyPressed())
			{
				if (!KeyState.isNewlyPressed(key))
				{
					KeyState.reset();
					blocked = true;
				} else
				{
					// Steps 4 and 6 finish as soon as their key is pressed. The other steps wait
					// for the action to complete elsewhere in this class (combo end, landing, or
					// attack state end), which then sets tutorialStepDone.
					if (Flags.flags[11] != 4 && Flags.flags[11] != 6)
					{
						tutorialStepDone = false;
						tutorialKeyPressed = true;
					} else
					{
						tutorialStepDone = true;
						tutorialKeyPressed = true;
					}
					hasSkillHint = false;
				}
			} else if (!tutorialStepDone && !tutorialKeyPressed)
			{
				blocked = true;
			}
		}
		if (!blocked && tutorialStepDone)
		{
			tutorialStepDone = false;
			hasSkillHint = false;
			// Adding 30 moves flags[11] out of the 1 to 29 range the block checks, so step 5
			// becomes 35. Values above 40 drop back by 30 while on the ground, so step 12 becomes
			// 42 and then 12 again.
			Flags.flags[11] += 30;
			if (Flags.flags[11] > 40 && !inAir)
				Flags.flags[11] -= 30;
		}
		if (blocked)
			return;
		// Runs every frame, so the combo window in skillTimer keeps counting down even without an
		// attack press.
		updateCombo();
		if (KeyState.isNewlyPressed(1024))
		{
			// Key 1024 opens the craft menu in its state 2.
			GameCanvas.switchState(20);
			CraftMenu.enterState(2);
		}
		int potionCount;
		// A potion is used automatically once HP falls under 30 percent of max, e.g. below 300 of
		// 1000. The message differs when that was the last one in the stack.
		if (stats[0] < stats[1] * 3 / 10 && (potionCount = getBagCount(findBagKey(8))) > 0)
		{
			useBagItem(findBagKey(8));
			if (potionCount <= 1)
				addMessage(0, "生命药剂已用完", (byte) 0);
			else
				addMessage(0, "使用了生命药剂", (byte) 0);
		}
		// Stamina and HP clamping are skipped while dying.
		if (action != 4)
		{
			staminaTicks++;
			if (action != 19)
				inFlight = false;
			if (inFlight)
			{
				// Running out of stamina in flight drops the player into walk state 2.
				if (--stats[2] <= 0)
				{
					stats[2] = 0;
					setAction(2);
					inFlight = false;
				}
			} else
			{
				// staminaTicks is reset to 0 whenever this branch runs, so it is 1 here: 50 ms
				// rounds up to 1 s, and 1 % 60 > 0. stats[2] therefore regains 1 point per frame
				// while not flying, up to 100.
				int elapsedMs = staminaTicks * 50;
				int seconds = elapsedMs / 1000 + (elapsedMs % 1000 > 0 ? 1 : 0);
				if (seconds % 60 > 0)
				{
					staminaTicks = 0;
					stats[2]++;
					if (stats[2] >= 100)
						stats[2] = 100;
				}
			}
			// Negative HP is clamped to 0 outside the dying state.
			if (stats[0] < 0)
				stats[0] = 0;
		}
		// A new Flags.flags[5] above 1 restarts the countdown. While CraftMenu.timerMode is above 1, the
		// countdown falls by one per frame, and at 0 HP is forced to 0 and the dying state starts.
		if (CraftMenu.timerMode != Flags.flags[5] && (CraftMenu.timerMode = Flags.flags[5]) > 1)
			GameCanvas.mainActor.deathCountdown = CraftMenu.timerMode;
		// Example: Flags.flags[5] set to 600 gives 600 frames before HP is forced to 0.
		if (CraftMenu.timerMode > 1)
		{
			if (GameCanvas.mainActor.deathCountdown > 0)
				GameCanvas.mainActor.deathCountdown--;
			else if (action != 4)
			{
				stats[0] = 0;
				changeState(4, -1, true);
			}
		}
		// The full move set needs the base form on sprite set 0; the other combinations are
		// handled further down.
		if (stats[37] == 0 && animId == 0)
		{
			// Take-off happens only from idle and only with flight enabled; without flight, key
			// 2048 just posts a message.
			if (KeyState.isNewlyPressed(2048) && isFlying)
			{
				if (action == 0)
				{
					// Taking off needs a full stat value of 100. Flight then costs 1 per frame,
					// see the inFlight branch above.
					if (stats[2] >= 100)
					{
						setAction(19);
						setFrame(stateAnims[19][0]);
						flyAnimPending = true;
						lastDirIndex = -1;
					} else
					{
						addMessage(0, "体力不足", (byte) 0);
					}
				}
			} else if (KeyState.isNewlyPressed(2048))
			{
				addMessage(0, "飞行尚未开启", (byte) 0);
			}
			// Flags.flags[7] is a one-shot command: 1 enables flight and takes off from idle with
			// full stamina, 2 lands from state 19 and disables flight. Either value is reset to 0.
			if (Flags.flags[7] == 1 && action == 0)
			{
				isFlying = true;
				Flags.flags[7] = 0;
				setAction(19);
				setFrame(stateAnims[19][0]);
				stats[2] = 100;
				flyAnimPending = true;
				lastDirIndex = -1;
			} else if (Flags.flags[7] == 2 && action == 19)
			{
				isFlying = false;
				Flags.flags[7] = 0;
				setAction(2);
				inFlight = false;
			}
			// Flags.flags[9] opens craft menu state 1, with potionMode on when its value is 1, and
			// is then consumed.
			if (Flags.flags[9] > 0)
			{
				CraftMenu.potionMode = Flags.flags[9] == 1;
				GameCanvas.switchState(20);
				CraftMenu.enterState(1);
				Flags.flags[9] = 0;
			}
			// Depending on the current hit type, this may vibrate, pause enemies, mute or unmute,
			// shake or flip the screen, or toggle music.
			handleEvent(getHitType());
			switch (action)
			{
			case 0:
			{
				int idleAnim = stateAnims[0][0];
				// Reaching a ladder snaps posY to Actor.ladderTopY, given in pixels, and enters
				// state 17, which this method leaves alone.
				if (Actor.onLadder)
				{
					posY = Actor.ladderTopY << 8;
					changeState(17, -1, true);
				}
				// Frame stateAnims[15][0] showing in idle is replaced by the default idle frame.
				if (animFrame == stateAnims[15][0])
				{
					changeState(0, -1, true);
					return;
				}
				if (!checkFalling())
				{
					// The shooting frame keeps calling fireProjectile; a projectile spawns only on
					// frames where isAttacking is true.
					if (animFrame == stateAnims[3][6])
					{
						fireProjectile();
						if (animation.hasFlag(4))
						{
							changeState(0, -1, true);
							delay = 0;
						}
					}
					// A shot costs 30 stamina; with less, a message is posted and the frame ends.
					if (KeyState.isNewlyPressed(16))
					{
						if (GameCanvas.mainActor.stats[2] < 30)
						{
							GameCanvas.mainActor.addMessage(0, "体力不足", (byte) 0);
							return;
						}
						GameCanvas.mainActor.stats[2] -= 30;
						setFrame(stateAnims[3][6]);
					}
					// Attack has priority. Turning, crouching, jumping and walking are tried only
					// on the plain idle frame, and jump and walk can both fire in one frame.
					if (!tryAttack() && animFrame == idleAnim && !tryTurn() && !tryCrouch())
					{
						tryJump();
						tryWalk();
					}
				}
				return;
			}

			case 2:
			{
				// moveCounter measures time spent walking, so the stop frame plays only after more
				// than 8 frames of movement.
				moveCounter++;
				int walkAnim = stateAnims[2][0];
				int stopAnim = stateAnims[2][1];
				if (Actor.onLadder)
				{
					posY = Actor.ladderTopY << 8;
					changeState(17, -1, true);
				}
				if (!checkFalling())
				{
					if (animFrame == stateAnims[3][6])
					{
						fireProjectile();
						if (animation.hasFlag(4))
						{
							changeState(0, -1, true);
							delay = 0;
						}
						// While the shot frame plays, nothing else in walking runs.
						return;
					}
					if (KeyState.isNewlyPressed(16))
					{
						if (GameCanvas.mainActor.stats[2] < 30)
						{
							GameCanvas.mainActor.addMessage(0, "体力不足", (byte) 0);
							return;
						}
						GameCanvas.mainActor.stats[2] -= 30;
						setFrame(stateAnims[3][6]);
						return;
					}
					if (!tryAttack() && !tryCrouch())
					{
						clearOfEnemies = true;
						// Walks the actor list to see whether any Enemy is in contact; a touch
						// clears clearOfEnemies and ends the scan.
						for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
						{
							Actor other;
							if ((other = GameCanvas.actors[i]) instanceof Enemy && touches(other))
							{
								clearOfEnemies = false;
								break;
							}
						}
						if (Camera.target != null)
							touches(Camera.target);
						if (clearOfEnemies && velX == 0)
							changeState(0, -1, true);
						// Releasing forward after more than 8 walking frames plays the stop frame;
						// releasing it sooner returns straight to idle.
						if (animFrame == walkAnim)
						{
							if (!KeyState.isHeld(dirKey(true)))
							{
								if (moveCounter > 8)
								{
									moveCounter = 0;
									setFrame(stopAnim);
									return;
								}
								changeState(0, -1, true);
								return;
							}
							tryJump();
							return;
						}
						if (animFrame == stopAnim)
						{
							if (!tryTurn())
							{
								if (animation.hasFlag(4))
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
				// An attack started in the air plays out, and checkFalling takes over when it
				// ends.
				if (!onGround && target == null)
				{
					if (animation.hasFlag(4))
						checkFalling();
					return;
				}
				if (animFrame == stateAnims[0][0])
					changeState(0, -1, true);
				// hitTargets runs on every frame of the attack and acts only on frames that
				// isAttacking allows.
				hitTargets();
				if (animation.hasFlag(4))
				{
					// Clears the flag that hitTargets sets on a successful hit.
					removeFlag(1073807360);
					if (Flags.flags[11] == 5)
						tutorialStepDone = true;
					// A pending combo press plays the next step; otherwise the attack returns to
					// idle.
					if (!advanceCombo())
						changeState(0, -1, true);
				}
				return;

			case 4:
				updateDying();
				return;

			case 5:
				if (Actor.onLadder)
				{
					posY = Actor.ladderTopY << 8;
					changeState(17, -1, true);
				}
				// Hurt state 5 moves with collision and goes into landing state 10 if inAir is
				// set.
				moveWithCollision();
				if (inAir)
				{
					changeState(10, -1, true);
					return;
				}
				if (animation.hasFlag(4))
					changeState(0, -1, true);
				return;

			case 6:
			{
				// Frames come from row 6 of stateAnims: 7 straight rise, 8 fall, 9 side rise, 10
				// side fall, 13 air attack, 14 air shot, 15 air hurt.
				moveCounter++;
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
						// An air attack is possible only in the base form and not during another
						// air attack or air shot.
						if (stats[37] == 0 && animFrame != jumpAttackAnim && animFrame != airShotAnim && KeyState.isNewlyPressed(16384))
						{
							removeFlag(1077936128);
							setFrame(jumpAttackAnim);
							attacked = true;
						} else
						{
							attacked = false;
						}
						if (!attacked)
						{
							if (KeyState.isNewlyPressed(dirKey(false)) && animFrame != jumpAttackAnim)
								bounceBack();
							if (KeyState.isNewlyPressed(dirKey(true)) || KeyState.isHeld(dirKey(true)))
								velX = getFacing() << 11;
							if (velY > 0)
								accY = accY == 768 ? 768 : accY + 256;
							// holding the key keeps the jump rising for a while
							if (velY <= 0 && moveCounter < 4 * GameCanvas.speed())
							{
								if (animFrame == jumpAnim)
								{
									// Holding key 1 adds 256 of upward speed per frame; letting go
									// adds half of accY instead, which shortens the jump.
									if (KeyState.isHeld(1))
										velY -= 256;
									else
										velY += accY >> 1;
								} else if (animFrame == sideJumpAnim)
								{
									if (!KeyState.isHeld(diagKey(true)) && (!KeyState.isHeld(dirKey(true)) || !KeyState.isHeld(1)))
										velY += accY >> 1;
									else
										velY -= 256;
								}
							}
						}
						if (velY <= 0 && onPlatform)
							velY = 0;
						landed = false;
					}
				} else
				{
					landed = false;
				}
				if (landed)
					return;
				if (KeyState.isNewlyPressed(16) && animFrame != airShotAnim)
				{
					if (GameCanvas.mainActor.stats[2] < 30)
					{
						GameCanvas.mainActor.addMessage(0, "体力不足", (byte) 0);
						return;
					}
					GameCanvas.mainActor.stats[2] -= 30;
					setFrame(airShotAnim);
				}
				if (animFrame == airShotAnim)
				{
					fireProjectile();
					if (animation.hasFlag(4))
					{
						setFrame(fallAnim);
						delay = 0;
					}
				}
				// Falling faster than 10240, i.e. 40 px per frame, unlocks the camera bounds.
				if (velY > 10240)
					Camera.boundsLocked = false;
				if (animFrame == jumpAnim)
				{
					if (animFrame != stateAnims[6][0])
						inAir = true;
					// At the top of the rise, once velY reaches 0, the fall frame takes over.
					if (velY >= 0)
					{
						removeFlag(1077936128);
						setFrame(fallAnim);
					}
					return;
				}
				if (animFrame != sideJumpAnim && animFrame != sideJumpAnim2 && animFrame != sideJumpAnim3)
				{
					if (animFrame == jumpAttackAnim)
					{
						if (isAttacking())
							hitTargets();
						if (animation.hasFlag(4))
						{
							removeFlag(1077936128);
							setFrame(fallAnim);
						}
						return;
					}
					if (animFrame == airHurtAnim)
					{
						if (animation.hasFlag(4))
							checkFalling();
						checkLanding();
						return;
					}
					if (animFrame == fallAnim)
					{
						if (velY <= 0)
							addFlag(1077936128);
						checkLanding();
					}
					return;
				}
				if (animFrame != stateAnims[6][0])
					inAir = true;
				// Side jumps switch to the side-fall frame at the apex and clear animation flag 8.
				if (velY >= 0)
				{
					removeFlag(1077936128);
					animation.clearFlag(8);
					setFrame(sideFallAnim);
				}
				return;
			}

			case 9:
			{
				// Crouch frames: 16 crouch, 17 roll, 18 crouch attack, 25 crouch shot.
				int crouchAnim = stateAnims[9][0];
				int rollAnim = stateAnims[9][1];
				int crouchAttackAnim = stateAnims[9][2];
				int crouchShotAnim = stateAnims[9][3];
				if (!checkFalling())
				{
					if (Actor.onLadder)
					{
						posY = Actor.ladderTopY << 8;
						changeState(17, -1, true);
					}
					if (animFrame == crouchShotAnim)
					{
						fireProjectile();
						if (animation.hasFlag(4))
						{
							setFrame(crouchAnim);
							delay = 0;
						}
					}
					if (animFrame == crouchAnim)
					{
						boolean stoodUp;
						// Key 1 stands up; KeyState.reset drops the press so nothing else reads it
						// this frame.
						if (KeyState.isNewlyPressed(1))
						{
							changeState(0, -1, true);
							KeyState.reset();
							stoodUp = true;
						} else
						{
							stoodUp = false;
						}
						if (!stoodUp)
						{
							if (KeyState.isNewlyPressed(16384))
								setFrame(crouchAttackAnim);
							else if (KeyState.isNewlyPressed(dirKey(false)))
								bounceBack();
							else if (KeyState.isNewlyPressed(dirKey(true)) || KeyState.isHeld(dirKey(true)))
								changeState(0, -1, true);
						}
						if (KeyState.isNewlyPressed(16) && animFrame != crouchShotAnim)
						{
							if (GameCanvas.mainActor.stats[2] < 30)
							{
								GameCanvas.mainActor.addMessage(0, "体力不足", (byte) 0);
								return;
							}
							GameCanvas.mainActor.stats[2] -= 30;
							setFrame(crouchShotAnim);
						}
						return;
					}
					if (animFrame == rollAnim)
					{
						if (animation.hasFlag(4))
							setFrame(crouchAnim);
						return;
					}
					if (animFrame != crouchAttackAnim && animFrame != crouchShotAnim)
						return;
					if (animation.hasFlag(4))
						setFrame(crouchAnim);
					hitTargets();
				}
				return;
			}

			case 10:
				if (!tryAttack() && !checkFalling())
				{
					// Reads the tile under the feet, one pixel below posY: at 47 px the row is (47
					// + 1) / 16 = 3.
					tileX = (posX >> 8) / 16;
					tileY = ((posY >> 8) + 1) / 16;
					// Landing on tile 13 goes straight to dying.
					if (DataLoader.tileAt(tileX, tileY) == 13)
					{
						changeState(4, -1, true);
						return;
					}
					tryTurn();
					if (!tryWalk())
						changeState(0, -1, true);
					// Landing completes tutorial step 2.
					if (Flags.flags[11] == 2)
						tutorialStepDone = true;
					KeyState.reset();
				}
				return;

			case 12:
				delay = 2;
				fireProjectile();
				return;

			case 13:
				delay = 2;
				if (isAttacking())
					hitTargets();
				if (animation.hasFlag(4))
				{
					// Tutorial step 9 completes when this attack ends.
					if (Flags.flags[11] == 9)
						tutorialStepDone = true;
					changeState(0, -1, true);
					delay = 0;
				}
				return;

			case 14:
				if (animation.hasFlag(4))
					changeState(0, -1, true);
				return;

			case 15:
				if (animFrame == stateAnims[15][0] && animation.hasFlag(4))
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
		// The base form on sprite set 1 uses fixed frames: 2 idle, 3 forward, 4 back, 5 crouch, 6
		// to 9 jump, 20 survived hit, 21 death, each raised by 9 on slopes.
		if (stats[37] == 0 && animId == 1)
		{
			if (Actor.isSlope(DataLoader.tileAt((posX >> 8) / 16, (posY >> 8) / 16)))
			{
				// Entering a slope moves frames 2 to 10 up to 11 to 19; leaving it moves frames 11
				// to 14 back down by 9.
				if (animFrame > 1 && animFrame <= 10)
					setFrame(animFrame + 9);
				animOffset = 9;
			} else if (animFrame < 15)
			{
				if (animFrame > 10)
					setFrame(animFrame - 9);
				animOffset = 0;
			}
			handleEvent(getHitType());
			tileX = (posX >> 8) / 16;
			tileY = ((posY >> 8) + 1) / 16;
			if (DataLoader.tileAt(tileX, tileY) == 13 && action != 4)
			{
				// Tile 13 under the feet costs a fifth of max HP, 200 of 1000, and starts dying.
				stats[0] -= stats[1] / 5;
				changeState(4, -1, true);
			}
			switch (action)
			{
			case 0:
				// This form has no idle: state 0 becomes walk state 2 at once.
				changeState(2, -1, true);
				if (checkFalling())
					return;
				if (animFrame == 1 && KeyState.isNewlyPressed(dirKey(true)))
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
				if (Camera.target != null)
					touches(Camera.target);
				if (animFrame != idleAnim && animFrame != forwardAnim && animFrame != backAnim)
					break;
				// Keys 8 and 4 choose the forward and back frames directly, not through dirKey.
				if (KeyState.isHeld(8) && animFrame != forwardAnim)
				{
					setFrame(forwardAnim);
					return;
				}
				if (KeyState.isHeld(4) && animFrame != backAnim)
				{
					setFrame(backAnim);
					return;
				}
				if (!KeyState.isHeld(4) && !KeyState.isHeld(8) && animFrame != idleAnim)
				{
					setFrame(idleAnim);
					return;
				}
				if (KeyState.isNewlyPressed(1) || KeyState.isHeld(1))
				{
					changeState(6, -1, true);
					return;
				}
				break;
			}

			case 4:
				if (DataLoader.tileAt(tileX, tileY) == 0)
					posY += 2560;
				if (stats[0] <= 0)
				{
					if (animFrame != 21)
						setFrame(21);
					if (animFrame == 21 && animation.hasFlag(4))
						isDead = true;
					return;
				}
				if (animFrame == 20 && animation.hasFlag(4))
				{
					// When the frame-20 animation ends with HP left, the player moves 48 px right
					// and 16 px up and walks on.
					posX += 12288;
					posY -= 4096;
					changeState(2, -1, true);
				}
				break;

			case 5:
				moveWithCollision();
				if (velY > 0)
				{
					accY = accY == 768 ? 768 : accY + 256;
					velY += accY >> 1;
				}
				if (velY <= 0 && onPlatform)
					velY = 0;
				if (animation.hasFlag(4))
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
				// The jump runs jumpAnim, riseAnim, topAnim and then fallAnim, each offset by
				// animOffset; landing is checked on every frame but the first.
				moveCounter++;
				int jumpAnim = 6 + animOffset;
				int riseAnim = 7 + animOffset;
				int topAnim = 8 + animOffset;
				int fallAnim = 9 + animOffset;
				if (animFrame != jumpAnim && checkLanding())
					return;
				if (velY > 0)
					accY = accY == 768 ? 768 : accY + 256;
				// Holding keeps adding upward speed only during the first 4 * GameCanvas.speed()
				// frames.
				if (velY <= 0 && moveCounter < 4 * GameCanvas.speed() && animFrame == riseAnim)
					velY -= 256;
				if (velY <= 0 && onPlatform)
					velY = 0;
				if (velY > 10240)
					Camera.boundsLocked = false;
				if (animFrame == jumpAnim)
				{
					if (animation.hasFlag(4))
					{
						inAir = true;
						setFrame(riseAnim);
						return;
					}
					break;
				}
				if (animFrame == riseAnim)
				{
					if (velY >= 0)
					{
						removeFlag(1077936128);
						velY = 0;
						setFrame(topAnim);
						return;
					}
					break;
				}
				if (animFrame == topAnim)
				{
					// The top frame hovers with velY at 0 until it ends.
					velY = 0;
					if (animation.hasFlag(4))
					{
						setFrame(fallAnim);
						return;
					}
					break;
				}
				if (animFrame == fallAnim)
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
				if (animFrame == crouchAnim && !KeyState.isHeld(2))
				{
					changeState(2, -1, true);
					return;
				}
				break;
			}

			case 10:
				if (checkFalling())
					return;
				if (animation.hasFlag(4))
				{
					changeState(2, -1, true);
					return;
				}
				break;
			}
			return;
		}
		// Forms 1 to 5 share frames: 4 idle, 5 walk, 6 stop, 7 straight jump, 10 diagonal jump, 8
		// and 11 falling, 9 and 12 landing, 13 death.
		if (stats[37] > 0 && stats[37] <= 5)
		{
			handleEvent(getHitType());
			// When the transform state 14 animation ends, the player goes to idle on frame 4.
			if (action == 14)
			{
				if (animation.hasFlag(4))
				{
					changeState(0, -1, false);
					setFrame(4);
				}
				return;
			}
			// The hit flag starts the death frame with delay 6 at 0 HP, or hurt state 5 otherwise.
			// Upward speed is cut and the flag is consumed, and animation flag 4 is cleared so the
			// new frame does not read as finished.
			if (hasFlag(1074790400))
			{
				if (stats[0] <= 0)
				{
					changeState(4, false);
					setFrame(13);
					delay = 6;
				} else
				{
					setAction(5);
				}
				if (velY <= 0)
					velY = 0;
				removeFlag(1074790400);
				animation.clearFlag(4);
				animation.setFlag(8);
			}
			// Leaving the ground outside the hurt, jump and dying states starts a fall on frame 8.
			if (action != 6 && action != 5 && action != 4 && !onGround && target == null)
			{
				inAir = true;
				setAction(6);
				setFrame(8);
				return;
			}
			int col = (posX >> 8) / 16;
			int row = ((posY >> 8) + 1) / 16;
			if (DataLoader.tileAt(col, row) == 17)
			{
				// drop down through the platform
				if (KeyState.isNewlyPressed(2))
				{
					fallingDown = false;
					// posY moves down 16 px, one tile, below the platform.
					posY += 4096;
					inAir = true;
					setAction(6);
					setFrame(8);
					return;
				}
			} else if (DataLoader.tileAt(col, row) == 13)
			{
				setAction(4);
				setFrame(13);
				animation.setFlag(8);
			}
			switch (action)
			{
			case 0:
				tryTurn();
				if (animFrame == 4)
				{
					if (KeyState.isNewlyPressed(dirKey(true)))
					{
						changeState(2, -1, false);
						setFrame(5);
					}
					if (KeyState.isNewlyPressed(1) || KeyState.isHeld(1))
					{
						changeState(6, -1, false);
						setFrame(7);
						return;
					}
					// Key 32 jumps diagonally; with the facing flag clear it counts as backward,
					// so the player turns first. Key 64 below is the mirror case.
					if (KeyState.isNewlyPressed(32) || KeyState.isHeld(32))
					{
						if (!hasFlag(0x80000001))
							bounceBack();
						changeState(6, -1, false);
						setFrame(10);
						return;
					}
					if (KeyState.isNewlyPressed(64) || KeyState.isHeld(64))
					{
						if (hasFlag(0x80000001))
							bounceBack();
						changeState(6, -1, false);
						setFrame(10);
						return;
					}
				}
				break;

			case 2:
				moveCounter++;
				// Scans for enemy contact as the base form does.
				for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
				{
					Actor other;
					if ((other = GameCanvas.actors[i]) instanceof Enemy && touches(other))
					{
						clearOfEnemies = false;
						break;
					}
				}
				if (Camera.target != null)
					touches(Camera.target);
				if (animFrame == 5)
				{
					if (!KeyState.isHeld(dirKey(true)))
					{
						if (moveCounter > 8)
						{
							moveCounter = 0;
							setFrame(6);
							return;
						}
						changeState(0, -1, false);
						setFrame(4);
						return;
					}
					if (KeyState.isNewlyPressed(1) || KeyState.isHeld(1))
					{
						changeState(6, -1, false);
						setFrame(7);
						return;
					}
					if (KeyState.isNewlyPressed(32) || KeyState.isHeld(32))
					{
						if (!hasFlag(0x80000001))
							bounceBack();
						changeState(6, -1, false);
						setFrame(10);
						return;
					}
					if (KeyState.isNewlyPressed(64) || KeyState.isHeld(64))
					{
						if (hasFlag(0x80000001))
							bounceBack();
						changeState(6, -1, false);
						setFrame(10);
						return;
					}
					break;
				}
				if (animFrame == 6 && animation.hasFlag(4))
				{
					changeState(0, -1, false);
					setFrame(4);
					return;
				}
				break;

			case 4:
				if (stats[0] <= 0)
				{
					if (animFrame != 13)
						setFrame(13);
					if (animFrame == 13 && animation.hasFlag(4))
					{
						isDead = true;
						// When frame 13 ends at 0 HP, the player is marked dead and returned to
						// the base form.
						setForm(0, true);
					}
					return;
				}
				if (animFrame == 13)
				{
					// With HP left, the player returns to savedX and savedY.
					posX = savedX;
					posY = savedY;
					changeState(0, -1, false);
					setFrame(4);
				}
				break;

			case 5:
				moveWithCollision();
				if (velY > 0)
				{
					accY = accY == 768 ? 768 : accY + 256;
					velY += accY >> 1;
				}
				if (velY <= 0 && onPlatform)
					velY = 0;
				if (animation.hasFlag(4))
				{
					if (stats[0] > 0)
					{
						changeState(0, -1, false);
						setFrame(4);
						return;
					}
					changeState(4, -1, false);
					setFrame(13);
					return;
				}
				break;

			case 6:
				tryTurn();
				if (velY >= 0)
				{
					addFlag(1077936128);
					accY = accY == 768 ? 768 : accY + 256;
				}
				if (animFrame != 9)
				{
					if (onGround)
					{
						inAir = false;
						// In canvas state 17 the landing frame is skipped and the player goes
						// straight to idle.
						if (GameCanvas.currentState == 17)
						{
							changeState(0, -1, false);
							setFrame(4);
							return;
						}
						setFrame(9);
						return;
					}
					if (target != null)
					{
						inAir = false;
						setFrame(9);
						return;
					}
				}
				if (KeyState.isNewlyPressed(dirKey(true)) || KeyState.isHeld(dirKey(true)))
					velX = getFacing() << 11;
				if (velY <= 0 && onPlatform)
					velY = 0;
				if (velY > 10240)
					Camera.boundsLocked = false;
				if (animFrame == 7)
				{
					if (!inAir)
					{
						inAir = true;
						// On the first rising frame, moveWithCollision runs one extra time.
						moveWithCollision();
					}
					if (velY >= 0)
					{
						removeFlag(1077936128);
						setFrame(8);
						return;
					}
					break;
				}
				if (animFrame == 9)
				{
					if (animation.hasFlag(4))
					{
						changeState(0, -1, false);
						setFrame(4);
						return;
					}
					break;
				}
				if (animFrame == 10)
				{
					if (!inAir)
					{
						inAir = true;
						moveWithCollision();
					}
					if (velY >= 0)
					{
						removeFlag(1077936128);
						setFrame(11);
						return;
					}
					break;
				}
				if (animFrame == 12 && animation.hasFlag(4))
				{
					changeState(0, -1, false);
					setFrame(4);
					return;
				}
				break;
			}
			return;
		}
		// Forms 6 and 7 use frame 4 idle, 6 walk, 8 and 9 attacks, 16 airborne, 17 landing and 21
		// death.
		if (stats[37] == 6 || stats[37] == 7)
		{
			handleEvent(getHitType());
			if (action == 14)
			{
				if (animation.hasFlag(4))
				{
					changeState(0, -1, false);
					setFrame(4);
				}
				return;
			}
			if (hasFlag(1074790400))
			{
				if (stats[0] <= 0)
				{
					changeState(4, false);
					setFrame(13);
					delay = 6;
				} else
				{
					setAction(5);
				}
				if (velY <= 0)
					velY = 0;
				removeFlag(1074790400);
				animation.clearFlag(4);
				animation.setFlag(8);
			}
			if (action != 6 && action != 5 && action != 4 && !onGround && target == null)
			{
				inAir = true;
				setAction(6);
				setFrame(16);
				return;
			}
			int col = (posX >> 8) / 16;
			int row = ((posY >> 8) + 1) / 16;
			if (DataLoader.tileAt(col, row) == 17)
			{
				if (KeyState.isNewlyPressed(2))
				{
					fallingDown = false;
					posY += 4096;
					inAir = true;
					setAction(6);
					setFrame(16);
					return;
				}
			} else if (DataLoader.tileAt(col, row) == 13)
			{
				setAction(4);
				setFrame(21);
			}
			switch (action)
			{
			case 0:
				tryTurn();
				// The attack key sets state 3 directly; case 3 picks the attack frame.
				if (KeyState.isNewlyPressed(16384) || KeyState.isHeld(16384))
					setAction(3);
				if (animFrame == 4 && KeyState.isNewlyPressed(dirKey(true)))
				{
					changeState(2, -1, false);
					setFrame(6);
					return;
				}
				break;

			case 2:
				moveCounter++;
				for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
				{
					Actor other;
					if ((other = GameCanvas.actors[i]) instanceof Enemy && touches(other))
					{
						clearOfEnemies = false;
						break;
					}
				}
				if (Camera.target != null)
					touches(Camera.target);
				if (KeyState.isNewlyPressed(16384) || KeyState.isHeld(16384))
					setAction(3);
				if (clearOfEnemies && velX == 0)
				{
					changeState(0, -1, false);
					setFrame(4);
				}
				if (animFrame == 6 && !KeyState.isHeld(dirKey(true)))
				{
					changeState(0, -1, false);
					setFrame(4);
					return;
				}
				break;

			case 3:
				// Each attack picks frame 8 or 9 with equal odds once and keeps it until state 3
				// ends.
				if (animFrame != 8 && animFrame != 9)
				{
					if (GameUtil.randomRange(0, 100) < 50)
						setFrame(8);
					else
						setFrame(9);
				}
				hitTargets();
				if (animation.hasFlag(4))
				{
					changeState(0, -1, false);
					setFrame(4);
					return;
				}
				break;

			case 4:
				if (stats[0] <= 0)
				{
					if (animFrame != 21)
						setFrame(21);
					if (animFrame == 21 && animation.hasFlag(4))
					{
						isDead = true;
						setForm(0, true);
					}
					return;
				}
				if (animFrame == 21)
				{
					posX = savedX;
					posY = savedY;
					changeState(0, -1, false);
					setFrame(4);
				}
				break;

			case 5:
				moveWithCollision();
				if (velY > 0)
				{
					accY = accY == 768 ? 768 : accY + 256;
					velY += accY >> 1;
				}
				if (velY <= 0 && onPlatform)
					velY = 0;
				if (animation.hasFlag(4))
				{
					if (stats[0] > 0)
					{
						changeState(0, -1, false);
						setFrame(4);
						return;
					}
					changeState(4, -1, false);
					setFrame(21);
					return;
				}
				break;

			case 6:
			// Jumping and landing share this handler.
			case 10:
				tryTurn();
				if (velY >= 0)
				{
					addFlag(1077936128);
					accY = accY == 768 ? 768 : accY + 256;
				}
				if (animFrame != 17)
				{
					if (onGround)
					{
						inAir = false;
						if (GameCanvas.currentState == 17)
						{
							changeState(0, -1, false);
							setFrame(4);
							return;
						}
						setFrame(17);
						return;
					}
					if (target != null)
					{
						inAir = false;
						setFrame(17);
						return;
					}
				}
				if (KeyState.isNewlyPressed(dirKey(true)) || KeyState.isHeld(dirKey(true)))
					velX = getFacing() << 11;
				if (velY <= 0 && onPlatform)
					velY = 0;
				if (velY > 10240)
					Camera.boundsLocked = false;
				// While not rising, the airborne frame 16 is set on every frame.
				if (velY >= 0)
				{
					removeFlag(1077936128);
					setFrame(16);
				}
				if (animFrame == 17 && animation.hasFlag(4))
				{
					changeState(0, -1, false);
					setFrame(4);
					return;
				}
				break;
			}
		}
	}

	private void updateFlying()
	{
		// Flight state 19 uses row 19 of stateAnims: 32 take-off, 33 landing, 34 flying, 35 tired,
		// 36 attack, 37 shot. Each frame finishes any pending take-off or landing, handles shot
		// and attack, then takes one direction from the keys and moves if the probed tiles allow.
		int startAnim = stateAnims[19][0];
		int landAnim = stateAnims[19][1];
		int flyAnim = stateAnims[19][2];
		int tiredAnim = stateAnims[19][3];
		int attackAnim = stateAnims[19][4];
		int shotAnim = stateAnims[19][6];
		// Nothing moves until the take-off frame ends; then the player rises 16 px.
		if (flyAnimPending && animFrame == startAnim && !animation.hasFlag(4))
			return;
		if (flyAnimPending && animFrame == startAnim)
		{
			posY -= 4096;
			flyHurtFlicker = false;
			flyAnimPending = false;
			setFrame(flyAnim);
		}

		lastDirIndex = -1;
		if (animFrame == landAnim && animation.hasFlag(4))
		{
			setAction(0);
			setFrame(stateAnims[0][0]);
			inFlight = false;
		} else if (animFrame == landAnim && !animation.hasFlag(4))
			return;
		if (animFrame == shotAnim)
		{
			fireProjectile();
			if (!animation.hasFlag(4))
				return;
			setAction(19);
			setFrame(flyAnim);
		}
		// Below 20 stamina, the tired frame replaces the flying frame.
		if (animFrame == flyAnim && stats[2] < 20)
			setFrame(tiredAnim);
		if (animFrame == attackAnim)
		{
			hitTargets();
			if (animation.hasFlag(4))
				setFrame(flyAnim);
		}
		// Shot and attack need stamina above 0 and end this frame's handling.
		if (KeyState.isNewlyPressed(16) && stats[2] > 0)
		{
			setFrame(shotAnim);
			return;
		}
		if (KeyState.isNewlyPressed(16384) && stats[2] > 0)
		{
			setFrame(attackAnim);
			return;
		}
		// By default each frame counts as in flight, which makes updateControl drain stamina.
		// Landing clears this.
		inFlight = true;
		if (stats[2] < 0)
		{
			stats[2] = 0;
			setAction(19);
			setFrame(landAnim);
			inFlight = false;
		} else if (KeyState.isNewlyPressed(2048))
		{
			setAction(19);
			setFrame(landAnim);
			inFlight = false;
		}
		// Keys are checked in priority order: 4 left, 8 right, 1 up, 2 down, 32 up-left, 64
		// up-right, 256 down-left, 512 down-right. Only the first one found counts, and left-side
		// directions face -1.
		if (KeyState.isNewlyPressed(4) || KeyState.isHeld(4))
		{
			lastDirIndex = 0;
			if (getFacing() != -1)
				setFacing(-1);
		} else if (KeyState.isNewlyPressed(8) || KeyState.isHeld(8))
		{
			lastDirIndex = 1;
			if (getFacing() != 1)
				setFacing(1);
		} else if (KeyState.isNewlyPressed(1) || KeyState.isHeld(1))
			lastDirIndex = 2;
		else if (KeyState.isNewlyPressed(2) || KeyState.isHeld(2))
			lastDirIndex = 3;
		else if (KeyState.isNewlyPressed(32) || KeyState.isHeld(32))
		{
			lastDirIndex = 4;
			if (getFacing() != -1)
				setFacing(-1);
		} else if (KeyState.isNewlyPressed(64) || KeyState.isHeld(64))
		{
			lastDirIndex = 5;
			if (getFacing() != 1)
				setFacing(1);
		} else if (KeyState.isNewlyPressed(256) || KeyState.isHeld(256))
		{
			lastDirIndex = 6;
			if (getFacing() != -1)
				setFacing(-1);
		} else if (KeyState.isNewlyPressed(512) || KeyState.isHeld(512))
		{
			lastDirIndex = 7;
			if (getFacing() != 1)
				setFacing(1);
		}
		// Probes one pixel past the position in the chosen direction. Example: at x 32 px moving
		// left, (32 - 1) / 16 gives column 1 while the player stands in column 2.
		switch (lastDirIndex)
		{
		case -1:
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
		// Movement happens only when the probed tile is not 10.
		if (action == 19)
			if (DataLoader.tileAt(tileX, tileY) != 10)
			{
				switch (lastDirIndex)
				{
				case 1:
					// A horizontal move needs the neighbouring column free of tile 10 in the probe
					// row and the two rows above it, and then moves 8 px (2048).
					if (tileX < DataLoader.columns
							&& DataLoader.tileAt(tileX + 1, tileY) != 10
							&& DataLoader.tileAt(tileX + 1, tileY - 1) != 10
							&& DataLoader.tileAt(tileX + 1, tileY - 2) != 10)
					{
						posX += 2048;
					}
					break;

				case 0:
					if (tileX > 0
							&& DataLoader.tileAt(tileX - 1, tileY) != 10
							&& DataLoader.tileAt(tileX - 1, tileY - 1) != 10
							&& DataLoader.tileAt(tileX - 1, tileY - 2) != 10)
						posX -= 2048;
					break;

				case 2:
					// Rising needs tileY above 3 and a non-10 tile above, and moves 8 px.
					if (tileY > 3 && DataLoader.tileAt(tileX, tileY - 1) != 10)
						posY -= 2048;
					break;

				case 3:
					// Going down always moves 8 px; if the tile below is neither 0 nor 13, it also
					// starts the landing animation.
					if (tileY < DataLoader.rows
							&& (DataLoader.tileAt(tileX, tileY + 1) == 0 || DataLoader.tileAt(tileX, tileY + 1) == 13))
					{
						posY += 2048;
					} else
					{
						posY += 2048;
						setAction(19);
						setFrame(landAnim);
					}
					break;

				// Diagonal moves go 6 px (1536) on each axis; upward diagonals rise only into
				// tiles 0, 13 or 17.
				case 5:
					if (tileX < DataLoader.columns
							&& DataLoader.tileAt(tileX + 1, tileY) != 10
							&& DataLoader.tileAt(tileX + 1, tileY - 1) != 10
							&& DataLoader.tileAt(tileX + 1, tileY - 2) != 10)
					{
						posX += 1536;
					}
					if (tileY > 3
							&& (DataLoader.tileAt(tileX, tileY - 1) == 0
									|| DataLoader.tileAt(tileX, tileY - 1) == 13 || DataLoader.tileAt(tileX, tileY - 1) == 17))
						posY -= 1536;
					break;

				case 4:
					if (tileX > 0
							&& DataLoader.tileAt(tileX - 1, tileY) != 10
							&& DataLoader.tileAt(tileX - 1, tileY - 1) != 10
							&& DataLoader.tileAt(tileX - 1, tileY - 2) != 10)
						posX -= 1536;
					if (tileY > 3
							&& (DataLoader.tileAt(tileX, tileY - 1) == 0
									|| DataLoader.tileAt(tileX, tileY - 1) == 13 || DataLoader.tileAt(tileX, tileY - 1) == 17))
						posY -= 1536;
					break;

				case 7:
					if (tileX < DataLoader.columns
							&& DataLoader.tileAt(tileX + 1, tileY) != 10
							&& DataLoader.tileAt(tileX + 1, tileY - 1) != 10
							&& DataLoader.tileAt(tileX + 1, tileY - 2) != 10)
					{
						posX += 1536;
					}
					if (tileY < DataLoader.rows
							&& (DataLoader.tileAt(tileX, tileY + 1) == 0 || DataLoader.tileAt(tileX, tileY + 1) == 13))
					{
						posY += 1536;
					} else
					{
						posY += 1536;
						setAction(19);
						setFrame(landAnim);
					}
					break;

				case 6:
					if (tileX > 0
							&& DataLoader.tileAt(tileX - 1, tileY) != 10
							&& DataLoader.tileAt(tileX - 1, tileY - 1) != 10
							&& DataLoader.tileAt(tileX - 1, tileY - 2) != 10)
						posX -= 1536;
					if (tileY < DataLoader.rows
							&& (DataLoader.tileAt(tileX, tileY + 1) == 0 || DataLoader.tileAt(tileX, tileY + 1) == 13))
					{
						posY += 1536;
					} else
					{
						posY += 1536;
						setAction(19);
						setFrame(landAnim);
					}
					break;
				}
				// touches is called for its effect on target after moving.
				if (Camera.target != null)
					touches(Camera.target);
			} else if (DataLoader.tileAt(tileX, tileY) == 13)
			{
				setAction(4);
				setFrame(stateAnims[4][0]);
				inFlight = false;
			}

	}

	private void updateDying()
	{
		// Dying handler for the base form on set 0. At 0 HP it forces the death frame, marks the
		// player dead when that frame ends and clears all flight state. With HP left, the end of
		// the animation returns the player to savedX and savedY in idle.
		if (stats[0] <= 0)
		{
			if (animFrame == stateAnims[4][0])
			{
				if (animation.hasFlag(4))
				{
					isDead = true;
					inFlight = false;
					flyHurtFlicker = false;
					flyAnimPending = false;
				}
			} else
			{
				changeState(4, -1, true);
			}
			return;
		}
		if (animFrame == stateAnims[4][0] && animation.hasFlag(4))
		{
			posX = savedX;
			posY = savedY;
			changeState(0, -1, true);
		}
	}

	private boolean tryWalk()
	{
		// Starts walking when forward is held or newly pressed.
		if (KeyState.isHeld(dirKey(true)) || KeyState.isNewlyPressed(dirKey(true)))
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
		// Backward input turns through bounceBack and reports that the input was used.
		if (KeyState.isHeld(dirKey(false)) || KeyState.isNewlyPressed(dirKey(false)))
		{
			bounceBack();
			return true;
		} else
		{
			return false;
		}
	}

	private boolean tryJump()
	{
		// Key 1 jumps straight up. The forward diagonal uses side-jump frame 9, and the backward
		// diagonal turns first and then side-jumps.
		if (KeyState.isNewlyPressed(1) || KeyState.isHeld(1))
		{
			changeState(6, -1, true);
			return true;
		}
		if (KeyState.isNewlyPressed(diagKey(true)) || KeyState.isHeld(diagKey(true)))
		{
			changeState(6, -1, false);
			setFrame(stateAnims[6][3]);
			return true;
		}
		if (KeyState.isNewlyPressed(diagKey(false)) || KeyState.isHeld(diagKey(false)))
		{
			bounceBack();
			changeState(6, -1, false);
			setFrame(stateAnims[6][3]);
			return true;
		} else
		{
			return false;
		}
	}

	private boolean tryCrouch()
	{
		if (KeyState.isNewlyPressed(2) || KeyState.isHeld(2))
		{
			changeState(9, -1, true);
			return true;
		} else
		{
			return false;
		}
	}

	private boolean checkFalling()
	{
		// Starts a fall when the player is neither on the ground nor on a target, picking the fall
		// frame for the base form on set 1 (9) or set 0 (8). While crouching, it also handles
		// dropping through tile 17 and entering dying on tile 13. Returns true only when a fall
		// begins.
		if (!onGround && target == null)
		{
			inAir = true;
			setAction(6);
			if (stats[37] == 0 && animId == 1)
				setFrame(9);
			else if (stats[37] == 0 && animId == 0)
				setFrame(stateAnims[6][2]);
			return true;
		}
		int col = (posX >> 8) / 16;
		int row = ((posY >> 8) + 1) / 16;
		if (action == 9)
		{
			if (DataLoader.tileAt(col, row) == 17)
			{
				if (KeyState.isNewlyPressed(2))
				{
					fallingDown = false;
					posY += 4096;
					inAir = true;
					setAction(6);
					setFrame(stateAnims[6][2]);
					return true;
				}
			} else if (DataLoader.tileAt(col, row) == 13)
			{
				setAction(4);
				setFrame(stateAnims[4][0]);
			}
		}
		return false;
	}

	private boolean tryAttack()
	{
		if (KeyState.isNewlyPressed(16384) || KeyState.isHeld(16384))
		{
			setAction(3);
			// after a full combo there is a chance of a special finisher
			if (comboIndex >= 3)
			{
				skillTimer = -1;
				pendingSkill = -1;
				comboChains = 0;
				comboIndex = 0;
				// Example with stats[24] at 20: a roll of 0 to 10 plays finisher frame 27 and 11
				// to 20 plays frame 28; a higher roll falls through and starts a fresh chain.
				int roll = GameUtil.randomRange(0, 99);
				if (roll >= 0 && roll <= GameCanvas.mainActor.stats[24] / 2)
				{
					setFrame(stateAnims[3][7]);
					return true;
				}
				if (roll > GameCanvas.mainActor.stats[24] / 2 && roll <= GameCanvas.mainActor.stats[24])
				{
					setFrame(stateAnims[3][8]);
					return true;
				}
			}
			// An expired window restarts the chain from nothing.
			if (skillTimer <= 0)
			{
				comboChains = 0;
				comboIndex = 0;
			}
			if (comboChains == 0)
			{
				int roll = GameUtil.randomRange(0, 99);
				// A new chain starts at 70/30 odds. Bit 1 selects chain 0 and bit 2 selects chain
				// 1 in skillKeys and skillIds.
				if (roll >= 0 && roll < 70)
					startCombo(1);
				else if (roll >= 70 && roll < 100)
					startCombo(2);
			}
			// Matching and playing happen in the same call, so a newly pressed key plays step 0 at
			// once; a key that is only held leaves nothing pending.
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
		// Spawns a projectile of class getAttr(16399) at the centre of attack box 2 plus 2 px,
		// copies all stats into it and halves its stats[4].
		if (isAttacking())
		{
			fillBounds(2, Actor.scratchRectA);
			// Example: a box from x 10 to 30 gives 10 + 20 / 2 + 2 = 22.
			int spawnX = Actor.scratchRectA[0] + (Actor.scratchRectA[2] - Actor.scratchRectA[0]) / 2 + 2;
			int spawnY = Actor.scratchRectA[1] + (Actor.scratchRectA[3] - Actor.scratchRectA[1]) / 2 + 2;
			Actor projectile;
			if ((projectile = Actor.spawn(getAttr(16399), spawnX << 8, spawnY << 8, getFacing() == -1)) != null)
			{
				projectile.setFrame(0);
				System.arraycopy(stats, 0, projectile.stats, 0, stats.length);
				// Example: stats[4] of 18 gives the projectile 9.
				projectile.stats[4] = stats[4] / 2;
				projectile.timer = 100;
				if (projectile.hasClassFlag(8))
					projectile.dropToGround();
				// The projectile is updated once at once, so it moves on its spawn frame.
				projectile.update();
			}
		}
	}

	private boolean checkLanding()
	{
		// Ends a fall when the player is on the ground or on a target. Canvas state 17 lands
		// straight into idle, a ladder leaves the state unchanged, and otherwise landing state 10
		// starts. Returns false only while still airborne.
		if (onGround)
		{
			inAir = false;
			if (GameCanvas.currentState == 17)
			{
				changeState(0, -1, true);
				return true;
			}
			if (!Actor.onLadder)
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
	 * Opens a 12-frame input window. comboChains becomes a bitmask of candidate chains, or -1 (all
	 * bits) when chainMask is -1. The combo position restarts at 0.
	 */
	private void startCombo(int chainMask)
	{
		// 12 frames to press the next key before updateCombo lets the window lapse.
		skillTimer = 12;
		pendingSkill = -1;
		comboChains = 0;
		if (chainMask == -1)
			comboChains = -1;
		else
			comboChains |= chainMask;
		comboIndex = 0;
	}

	private void updateCombo()
	{
		// Uses up one frame of the combo window. When a candidate chain's key for comboIndex is
		// newly pressed, that chain becomes pending and the window closes with -1. Other
		// candidates are dropped unless their key was pressed too and they still have a step after
		// this one. Example: comboChains 3 at step 0 with 0x4000 pressed makes chain 0 pending and
		// keeps chain 1, since 0 < 2.
		if (skillTimer <= 0)
		{
			return;
		}
		skillTimer--;
		for (int i = 0; i < skillTypeCount; i++)
		{
			if ((comboChains & 1 << i) == 0 || !KeyState.isNewlyPressed(skillKeys[i][comboIndex]))
				continue;
			pendingSkill = i;
			for (int j = 0; j < skillTypeCount; j++)
				if (i != j && (comboChains & 1 << j) != 0)
					if (!KeyState.isNewlyPressed(skillKeys[j][comboIndex]) || comboIndex >= skillKeys[j].length - 1)
						comboChains &= ~(1 << j);

			skillTimer = -1;
			break;
		}

	}

	private static void handleEvent(int event)
	{
		// Effect dispatcher for the attack's hit type: 4 vibrates, 5 pauses enemies, 6 mutes and
		// 10 unmutes, 7 starts a shake and 8 a flip with a fresh timer, and 9 sets music to the
		// opposite of SoundSettings.enabled. Types 2 and 3 do nothing.
		switch (event)
		{
		case 2:
			break;

		case 3:
			break;

		case 4:
			Audio.vibrate(20, 200, 2);
			break;

		case 5:
			Enemy.paused = true;
			break;

		case 10:
			Audio.muted = false;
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
		}

	}

	/**
	 * Plays the pending chain's step and reopens the 12-frame window. A chain is dropped from
	 * comboChains once its last step has played, so three presses use up a chain of length 3.
	 * Returns false when nothing is pending.
	 */
	private boolean advanceCombo()
	{
		if (pendingSkill < 0)
			return false;
		setFrame(skillIds[pendingSkill][comboIndex]);
		skillTimer = 12;
		// Example for chain 0: presses play 19, 20 and then 21; after 21 comboIndex is 3 and bit 0
		// is cleared, so the next tryAttack starts over with its finisher roll.
		if (++comboIndex >= skillIds[pendingSkill].length)
			comboChains &= ~(1 << pendingSkill);
		pendingSkill = -1;
		return true;
	}

	private void hitTargets()
	{
		// Applies attack box 2 to every actor in the list: class types 2006, 2007, 801 and 802,
		// plus any actor whose class has flag 1. An empty box or a frame that isAttacking rejects
		// does nothing.
		fillBounds(2, Actor.scratchRectA);
		if (Actor.scratchRectA[0] == Actor.scratchRectA[2]
						|| Actor.scratchRectA[1] == Actor.scratchRectA[3])
			return;
		if (!isAttacking())
			return;
		for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
		{
			Actor other = GameCanvas.actors[i];
			if (GameData.classTypes[other.classId] == 2006)
			{
				if (attackTouches(other) && Monster.carriedGold == 0
					&& (other.animFrame == 0 || other.animFrame == 2 || other.animFrame == 3))
				{
					// stats[4] plus up to a tenth either way: 18 gives 17 to 19. It is set only
					// while carriedGold is 0.
					Monster.carriedGold = GameCanvas.mainActor.stats[4] + GameUtil.randomRange(-GameCanvas.mainActor.stats[4] / 10, GameCanvas.mainActor.stats[4] / 10);
					other.addFlag(1074790400);
				}
			} else if (GameData.classTypes[other.classId] == 2007)
			{
				if (attackTouches(other) && other.hasFlag(-2147483640))
				{
					// return ends the whole scan, not just this actor.
					if (other.action == 7)
						return;
					if (getHitType() == 3)
						Audio.vibrate(10, 100, 1);
					addFlag(1073807360);
					onHit();
					boolean critical = other.prepareHit(this);
					other.fillBounds(1, Actor.scratchRectA);
					Actor spark = null;
					if (getAttr(16400) >= 0)
						spark = Actor.spawn(getAttr(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1);
					if (spark != null)
					if (animFrame == stateAnims[3][7])
					{
						spark.setFrame(19);
						spark.animation.setPlayMode(1);
						spark.timer = 100;
					} else if (animFrame == stateAnims[3][8])
					{
						spark.setFrame(20);
						spark.animation.setPlayMode(1);
						spark.timer = 100;
					} else if (!critical)
					{
						spark.setFrame(GameUtil.randomRange(0, 6));
						spark.animation.setPlayMode(1);
						spark.timer = 100;
					} else
					{
						Actor critSpark;
						if ((critSpark = Actor.spawn(getAttr(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1)) != null)
						{
							critSpark.setFrame(7);
							critSpark.animation.setPlayMode(1);
							critSpark.timer = 100;
						}
					}
					other.addFlag(1074790400);
				}
			} else if ((GameData.classTypes[other.classId] == 801 || GameData.classTypes[other.classId] == 802)
				&& attackTouches(other)
				&& other.hasFlag(-2147483640))
			{
				// Targets in action 7 or already at 0 HP end the scan.
				if (other.action == 7 || other.stats[0] <= 0)
					return;
				if (getHitType() == 3)
					Audio.vibrate(10, 100, 1);
				addFlag(1073807360);
				onHit();
				boolean critical = other.prepareHit(this);
				other.fillBounds(1, Actor.scratchRectA);
				Actor spark = null;
				if (getAttr(16400) >= 0)
					spark = Actor.spawn(getAttr(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1);
				if (spark != null)
				if (animFrame == stateAnims[3][7])
				{
					spark.setFrame(19);
					spark.animation.setPlayMode(1);
					spark.timer = 100;
				} else if (animFrame == stateAnims[3][8])
				{
					spark.setFrame(20);
					spark.animation.setPlayMode(1);
					spark.timer = 100;
				} else if (!critical)
				{
					spark.setFrame(GameUtil.randomRange(0, 6));
					spark.animation.setPlayMode(1);
					spark.timer = 100;
				} else
				{
					Actor critSpark;
					if ((critSpark = Actor.spawn(getAttr(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1)) != null)
					{
						critSpark.setFrame(7);
						critSpark.animation.setPlayMode(1);
						critSpark.timer = 100;
					}
				}
				other.addFlag(1074790400);
			}
			// Generic hit on living actors with class flag 1, no delay and flag -2147483640 set;
			// type 98 is skipped on frames 14 and 15. The struck actor's health bar shows for 50
			// frames.
			if (other.hasClassFlag(1) && other.stats[0] > 0 && other.delay <= 0 && other.hasFlag(-2147483640)
				&& (GameData.classTypes[other.classId] != 98 || other.animFrame != 14 && other.animFrame != 15) && attackTouches(other))
			{
				other.healthBarTimer = 50;
				if (getHitType() == 3)
					Audio.vibrate(10, 100, 1);
				addFlag(1073807360);
				onHit();
				other.addFlag(1082130432);
				boolean critical = other.prepareHit(this);
				other.fillBounds(1, Actor.scratchRectA);
				Actor spark = null;
				if (getAttr(16400) >= 0)
					spark = Actor.spawn(getAttr(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1);
				if (spark != null)
				if (animFrame == stateAnims[3][7])
				{
					spark.setFrame(19);
					spark.animation.setPlayMode(1);
					spark.timer = 100;
				} else if (animFrame == stateAnims[3][8])
				{
					spark.setFrame(20);
					spark.animation.setPlayMode(1);
					spark.timer = 100;
				} else if (!critical)
				{
					spark.setFrame(GameUtil.randomRange(0, 6));
					spark.animation.setPlayMode(1);
					spark.timer = 100;
				} else
				{
					Actor critSpark;
					if ((critSpark = Actor.spawn(getAttr(16400), Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7, Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7, getFacing() == -1)) != null)
					{
						critSpark.setFrame(7);
						critSpark.animation.setPlayMode(1);
						critSpark.timer = 100;
					}
				}
			}
		}

	}

	public final void checkEnemyContact()
	{
		// Stops horizontal motion at the first touched Enemy whose class has flag 32.
		for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
		{
			Actor actor;
			if (!((actor = GameCanvas.actors[i]) instanceof Enemy) || !touches(actor) || !actor.hasClassFlag(32))
				continue;
			velX = 0;
			return;
		}

	}

	/**
	 * For types 213 and 2011, contact is sticky. The actor stays the target until the two
	 * rectangles stop overlapping, and then target and solidSides are cleared. Type 100 uses a
	 * plain overlap test except in two actionTable animations.
	 */
	public final boolean touches(Actor actor)
	{
		// Only class types 213, 2011 and 100 can report contact; all others fall through to false.
		switch (GameData.classTypes[actor.classId])
		{
		case 213:
		{
			if (target == actor && target != null)
			{
				target.fillBounds(1, Actor.scratchRectA);
				fillBounds(1, Actor.scratchRectB);
				if (target != actor || GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
					break;
				solidSides = 0;
				target = null;
				return false;
			}
			int hit;
			// The base class's checkLanding(actor, 2) returns a side mask; bit 2 set in it makes
			// this actor the target.
			if (((hit = checkLanding(actor, 2)) & 2) != 0)
			{
				solidSides = hit;
				target = actor;
				return true;
			}
			break;
		}

		case 2011:
		{
			if (target == actor && target != null)
			{
				target.fillBounds(1, Actor.scratchRectA);
				fillBounds(1, Actor.scratchRectB);
				if (target != actor || GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
					break;
				solidSides = 0;
				target = null;
				return false;
			}
			int hit;
			if (((hit = checkLanding(actor, 2)) & 2) != 0)
			{
				solidSides = hit;
				target = actor;
				return true;
			}
			break;
		}

		case 100:
			if (GameData.classTypes[actor.classId] == 100
							&& (actor.animFrame == Enemy.actionTable[12][0] || actor.animFrame == Enemy.actionTable[13][0]))
				return false;
			actor.fillBounds(1, Actor.scratchRectA);
			fillBounds(1, Actor.scratchRectB);
			if (GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
				return true;
			break;
		}
		return false;
	}

	public final boolean update()
	{
		// In canvas states 15 to 17, only movement and landing run. Otherwise the base update
		// runs, then off-map and spike damage, level-up, hit reaction, movement and control in
		// that order. Returns false only when control has switched the canvas to state 2 or 23.
		if (GameCanvas.currentState == 17 || GameCanvas.currentState == 15 ||
						GameCanvas.currentState == 16)
		{
			moveWithCollision();
			checkLanding();
			return true;
		}
		// These statics are cleared at the start of each normal frame, before the base update.
		isDead = false;
		Debug.dirty = true;
		Enemy.paused = false;
		if (super.update())
		{
			if (outOfBounds)
			{
				if (action != 4)
				{
					// Leaving the map costs a tenth of max HP, 100 of 1000, and starts dying once.
					stats[0] -= stats[1] / 10;
					changeState(4, -1, true);
				}
			} else if (onSpecialTile)
			{
				// Spikes (tile 13) under the box cost a tenth of max HP in every form except form 0 using sprite set 1.
				if ((stats[37] != 0 || animId != 1) && action != 4)
				{
					stats[0] -= stats[1] / 10;
					changeState(4, -1, true);
				}
				// At 0 HP the spike state is reset and dying is made sure of.
				if (stats[0] <= 0)
				{
					specialTileCount = 0;
					onSpecialTile = false;
					if (action != 4)
						changeState(4, -1, true);
				}
			} else
			{
				specialTileCount = 0;
			}
			if (released)
				checkFalling();
			if (canLevelUp())
			{
				GameCanvas.timerFrozen = false;
				levelUp(stats[19] + 1);
			}
			if (stats[37] == 0)
			{
				// Hit reaction in the base form only; during state 15 the flag is simply dropped.
				if (hasFlag(1074790400))
					if (action == 15)
					{
						removeFlag(1074790400);
					} else
					{
						if (!checkDeath())
						{
							// Jumping or landing plays the air hurt frame (15), flight starts the
							// flicker, and anything else goes to hurt state 5 with its frame
							// unless wasHit is set.
							if (action != 6 && action != 10)
								if (action == 19)
								{
									setAction(19);
									setFrame(stateAnims[19][2]);
									flyHurtFlicker = true;
								} else
								{
									setAction(5);
									if (!wasHit)
										setFrame(stateAnims[5][0]);
								}
							else
								setFrame(stateAnims[6][11]);
						}
						removeFlag(1074790400);
						wasHit = false;
					}
			}
			// Movement runs before control, so input sees this frame's position and ground
			// contact.
			moveWithCollision();
			updateControl();
			if (GameCanvas.currentState == 2 || GameCanvas.currentState == 23)
				return false;
			if (Camera.target != null)
				touches(Camera.target);
		}
		return true;
	}

	public final void paint(Graphics graphics)
	{
		if (animation == null)
			return;
		// Messages are drawn at the screen position 28 px above the anchor.
		paintMessages(graphics, (posX >> 8) - Camera.scrollX, (posY >> 8) - Camera.scrollY - 48 + 20);
		updateBackAnimation();
		if (showItemEffect)
		{
			if (!isSkillActive)
			{
				isSkillActive = true;
			}
			// The effect sprite comes from set 9, variant 18, and is recreated when its frameSet
			// is gone.
			if (emoteSprite == null || emoteSprite.frameSet == null)
				emoteSprite = new Sprite(GameData.animations[9], 0, 0, 18);
			fillBounds(1, Actor.scratchRectA);
			emoteSprite.setPosition(posX >> 8, Actor.scratchRectA[1] - 20);
			emoteSprite.setPlayMode(1);
			emoteSprite.render(graphics, null);
			emoteSprite.update();
			// When it ends, the effect, isSkillActive and the timer freeze all end together.
			if (emoteSprite.hasFlag(4))
			{
				isSkillActive = false;
				delay = 0;
				emoteSprite.clearFlag(4);
				showItemEffect = false;
				GameCanvas.timerFrozen = false;
			}
		}
		// blink while invulnerable
		if (delay <= 0 || delay % 2 == 0)
		{
			if (leveledUp)
			{
				// Level-up sprites come from set 9, variants 10 and 11, anchored at the bottom of
				// the body box; the overlay is drawn again in front of the player below.
				if (levelUpSprite == null || levelUpSprite.frameSet == null)
				{
					levelUpSprite = new Sprite(GameData.animations[9], 0, 0, 10);
					levelUpOverlay = new Sprite(GameData.animations[9], 0, 0, 11);
				}
				fillBounds(1, Actor.scratchRectA);
				levelUpSprite.setPosition(posX >> 8, Actor.scratchRectA[3]);
				levelUpOverlay.setPosition(posX >> 8, Actor.scratchRectA[3]);
				levelUpSprite.setPlayMode(1);
				levelUpSprite.render(graphics, null);
				levelUpSprite.update();
				levelUpOverlay.setPlayMode(1);
				levelUpOverlay.render(graphics, null);
				levelUpOverlay.update();
				if (levelUpSprite.hasFlag(4))
				{
					levelUpSprite.clearFlag(4);
					levelUpOverlay.clearFlag(4);
					leveledUp = false;
					GameCanvas.timerFrozen = false;
					if (inAir)
						changeState(10, -1, true);
				}
			}
			if (!isHurt && !flyHurtFlicker && flashTicks != 0)
				flashTicks = 0;
			// The hurt flash ends on the eleventh drawn frame.
			if (isHurt && flashTicks++ >= 10)
			{
				isHurt = false;
				flashTicks = 0;
			}
			boolean hidden;
			if (flyHurtFlicker)
			{
				// Checks the count before incrementing: calls 1, 3 and 5 hide the sprite, and on
				// the sixth call the count is 6, so flight resumes.
				if (flashTicks++ % 2 == 0)
				{
					hidden = true;
				} else
				{
					if (flashTicks >= 5)
					{
						inFlight = true;
						flyHurtFlicker = false;
						flashTicks = 0;
						setAction(19);
						setFrame(stateAnims[19][2]);
					}
					hidden = false;
				}
			} else
			{
				hidden = false;
			}
			if (hidden)
				return;
			// The blink ends once blinkTimer passes 10.
			if (isBlinking && blinkTimer++ > 10)
			{
				isBlinking = false;
				blinkTimer = 0;
			}
			animation.setPosition(posX >> 8, posY >> 8);
			animation.render(graphics, renderBounds);
			if (leveledUp)
			{
				if (levelUpSprite == null || levelUpSprite.frameSet == null)
					levelUpOverlay = new Sprite(GameData.animations[9], 0, 0, 11);
				fillBounds(1, Actor.scratchRectA);
				levelUpOverlay.setPosition(posX >> 8, Actor.scratchRectA[3]);
				levelUpOverlay.setPlayMode(1);
				levelUpOverlay.render(graphics, null);
				levelUpOverlay.update();
				if (levelUpSprite.hasFlag(4))
				{
					levelUpOverlay.clearFlag(4);
					leveledUp = false;
					GameCanvas.timerFrozen = false;
				}
			}
		}
		// remaining transformation time bar
		if (GameCanvas.mainActor.formTimer > 0)
		{
			graphics.setColor(0);
			fillBounds(1, Actor.scratchRectA);
			graphics.drawRect(Actor.scratchRectA[0] - Camera.scrollX, Actor.scratchRectA[1] - Camera.scrollY - 20, Actor.scratchRectA[2] - Actor.scratchRectA[0], 4);
			graphics.setColor(0);
			graphics.fillRect(Actor.scratchRectA[0] - Camera.scrollX + 1, Actor.scratchRectA[1] - Camera.scrollY - 19, Actor.scratchRectA[2] - Actor.scratchRectA[0] - 1, 3);
			graphics.setColor(0x47ecff);
			// The bar spans the box width minus 3, scaled by formTimer as a percentage: full from
			// 100 up. A 20 px box with formTimer 100 or more gives 17 px.
			int barWidth = ((Actor.scratchRectA[2] - Actor.scratchRectA[0]) - 3) * Math.min(GameCanvas.mainActor.formTimer, 100) / 100;
			graphics.fillRect(Actor.scratchRectA[0] - Camera.scrollX + 1, Actor.scratchRectA[1] - Camera.scrollY - 19, barWidth, 3);
		}
		if (hasSkillHint)
			UiRenderer.drawSpriteCycle(UiRenderer.titleSprite, graphics, Flags.flags[11] - 1, 5, 120, 130, false);
		// These Monster timers count down once per paint, not per update.
		if (Monster.hintTimer > 0)
			Monster.hintTimer--;
		if (Monster.fullTimer > 0)
			Monster.fullTimer--;
		else if (Monster.bagFull)
			Monster.bagFull = false;
		// The dialog shows only while fullTimer runs and the bag-full flag is set.
		if (Monster.fullTimer > 0 && Monster.bagFull)
			GameUtil.drawDialog(graphics, "背包空间不足", null, null, 0x00ff00, 0x000000);
	}

	public static boolean addEquipment(Item item)
	{
		// Sets the count to 1 and assigns the next key; keys stay unique as long as nextItemSlot
		// only grows. Always returns true.
		item.values[2] = 1;
		nextItemSlot++;
		item.setBagKey(nextItemSlot);
		items.put(String.valueOf(item.getBagKey()), item);
		itemCount++;
		System.out.println((new StringBuffer()).append("增加一个装备到背包： ").append(item.getName()).toString());
		System.out.println((new StringBuffer()).append(item.getName()).append("的key： ").append(String.valueOf(item.getBagKey())).toString());
		return true;
	}

	public static Item getEquipment(int key)
	{
		// Scans every key and compares it as a number; returns null when none matches.
		String s;
		for (Enumeration enumeration = items.keys(); enumeration.hasMoreElements();)
			if (Integer.parseInt(s = (String) enumeration.nextElement()) == key)
				return (Item) items.get(s);

		return null;
	}

	public static int findEquipmentKey(int index)
	{
		// Hashtable enumeration order is unspecified, so with several items of the same index any
		// one of their keys may come back; -1 when none matches.
		String s;
		Item item;
		for (Enumeration enumeration = items.keys(); enumeration.hasMoreElements();)
			if ((item = (Item) items.get(s = (String) enumeration.nextElement())).getIndex() == index)
				return item.getBagKey();

		return -1;
	}

	public static boolean removeEquipment(int key)
	{
		// Negative keys are rejected without a lookup.
		if (key < 0)
			return false;
		if (items.get(String.valueOf(key)) != null)
		{
			items.remove(String.valueOf(key));
			itemCount--;
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * key must be present in items. stats[20] to stats[24] hold the equipped key per slot,
	 * with -1 meaning empty. Each item bonus is added to the stat with the same index.
	 */
	public final boolean equip(int key)
	{
		Item item;
		int slot;
		slot = -1;
		item = (Item) items.get(String.valueOf(key));
		switch (item.getCategory())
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
		// The previous item is taken off first, so its bonuses are subtracted before the new ones
		// are added.
		if (stats[slot] != -1)
			unequipKey(stats[slot]);
		stats[slot] = (short) key;
		int[] bonuses = item.getStats();
		// Example: bonuses {0, 0, 0, 0, 5} raise stats[4] by 5.
		for (int k = 0; k < bonuses.length; k++)
			if (bonuses[k] != 0)
				stats[k] += bonuses[k];

		System.out.println((new StringBuffer()).append("穿上装备：").append(item.getName()).toString());
		System.out.println((new StringBuffer()).append("装备key：").append(item.getBagKey()).toString());
		return true;
	}

	public final boolean isEquipped(Item item)
	{
		if (item == null)
			return false;
		// Compares the key with slots stats[20], stats[21] and stats[24].
		if (item.getBagKey() != stats[20]
							&& item.getBagKey() != stats[21]
							&& item.getBagKey() != stats[24])
			return false;
		else
			return true;
	}

	private boolean unequipKey(int key)
	{
		Item item;
		int slot;
		// Reverses equip: empties the slot for the item's category and subtracts its bonuses. A
		// key not in items returns false.
		if ((item = (Item) items.get(String.valueOf(key))) == null)
			return false;
		slot = -1;
		switch (item.getCategory())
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
		int[] bonuses = item.getStats();
		for (int k = 0; k < bonuses.length; k++)
			if (bonuses[k] != 0)
				stats[k] -= bonuses[k];

		System.out.println((new StringBuffer()).append("脱下装备：").append(item.getName()).toString());
		System.out.println((new StringBuffer()).append("装备key：").append(item.getBagKey()).toString());
		return true;
	}

	public final boolean unequip(Item item)
	{
		if (item == null)
			return false;
		if (!isEquipped(item))
			return false;
		else
			return unequipKey(item.getBagKey());
	}

	public static boolean addBagItem(Item item)
	{
		String s;
		Item stacked;
		// Items with the same name stack up to 999. A new kind is accepted while the table has at
		// most 16 entries, so an 18th kind is refused with a message.
		for (Enumeration enumeration = bagItems.keys(); enumeration.hasMoreElements();)
			if (Item.sameName(stacked = (Item) bagItems.get(s = (String) enumeration.nextElement()), item))
			{
				stacked.values[2]++;
				if (stacked.values[2] > 999)
					stacked.values[2] = 999;
				System.out.println((new StringBuffer()).append("增加一个物品到背包： ").append(item.getName()).toString());
				System.out.println((new StringBuffer()).append(item.getName()).append("的key： ").append(item.getBagKey()).toString());
				return true;
			}

		if (bagItems.size() > 16)
		{
			GameCanvas.mainActor.addMessage(0, "背包已经满了", (byte) 0);
			System.out.println((new StringBuffer()).append("背包已经满了： ").append(item.getName()).toString());
			System.out.println((new StringBuffer()).append(item.getName()).append("的key： ").append(item.getBagKey()).toString());
			return false;
		}
		bagItems.put(String.valueOf(item.getBagKey()), item);
		// The new entry's count goes up from its current value, e.g. 0 to 1.
		item.values[2]++;
		System.out.println((new StringBuffer()).append("增加一个新物品到背包： ").append(item.getName()).toString());
		System.out.println((new StringBuffer()).append(item.getName()).append("的key： ").append(item.getBagKey()).toString());
		return true;
	}

	public static int getBagCount(int key)
	{
		Item item;
		// A missing key or a count of 0 or less both give 0.
		if ((item = (Item) bagItems.get(String.valueOf(key))) == null)
			return 0;
		if (item.values[2] > 0)
			return item.values[2];
		else
			return 0;
	}

	public static int findBagKey(int index)
	{
		Item item;
		// Builds a type-1 probe item for index and returns the probe's bag key when any stack has
		// the same name; returns 0 when none does.
		item = Item.create(1, (short) index);
		String s;
		for (Enumeration enumeration = bagItems.keys(); enumeration.hasMoreElements();)
			if (Item.sameName((Item) bagItems.get(s = (String) enumeration.nextElement()), item))
				return item.getBagKey();

		return 0;
	}

	/**
	 * Spends one from the stack, applies the effect picked by values[1] - 8 and refreshes stats. An
	 * empty stack is removed. Returns false for a missing or empty stack.
	 */
	public final boolean useBagItem(int key)
	{
		Item item;
		if ((item = (Item) bagItems.get(String.valueOf(key))) == null)
			return false;
		if (item.values[2] > 0)
		{
			item.values[2]--;
			// Example: values[1] of 8 heals half of max HP, 500 of 1000, before clampStats; 9 sets
			// formTimer to 100; 10 sets isSkillActive; 11 to 15 change to forms 3 to 7.
			switch (item.values[1] - 8)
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
				formTimer = 100;
				break;

			case 0:
				GameCanvas.mainActor.stats[0] +=
								GameCanvas.mainActor.stats[1] / 2;
				break;
			}
			clampStats();
			if (item.values[2] <= 0)
				bagItems.remove(String.valueOf(key));
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean useItem(Item item)
	{
		return useBagItem(item.getBagKey());
	}

	/**
	 * Removes amount from the stack. Reaching 0 or below removes the entry, so dropping more than held
	 * also removes it.
	 */
	public static boolean dropBagItem(int key, int amount)
	{
		Item item;
		int remaining;
		if ((item = (Item) bagItems.get(String.valueOf(key))) == null)
		{
			System.out.println((new StringBuffer()).append("丢弃的物品不存在，id =  ").append(key & 0xfff).toString());
			return false;
		}
		// Example: 3 held and 5 dropped stores -2 and removes the entry.
		remaining = item.values[2] - amount;
		if (remaining > 0)
			item.values[2] = (short) remaining;
		else
		{
			item.values[2] = (short) remaining;
			bagItems.remove(String.valueOf(key));
		}
		return true;
	}

	public final boolean checkDeath()
	{
		// Enters dying when HP is 0 or below, without restarting it if already dying; returns
		// whether HP is gone.
		if (stats[0] <= 0)
		{
			if (action != 4)
				changeState(4, -1, true);
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * 7 tiles of 16 px, so a long fall is more than 112 px.
	 */
	private static byte longFallTiles = 7;
	/**
	 * Frames left in the combo input window: 12 when opened, -1 once a press has matched.
	 */
	private int skillTimer;
	/**
	 * Key needed at each step of each chain; both chains use 0x4000 for all three steps.
	 */
	private static int[][] skillKeys =
		{
		{
			0x4000, 0x4000, 0x4000
		},
		{
			0x4000, 0x4000, 0x4000
		}, };
	/**
	 * Frame played at each step: chain 0 plays 19, 20 and 21, and chain 1 plays 22, 23 and 24.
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
	 * Fixed at class load from the row count of skillKeys. Adding a chain means adding a row to
	 * both tables.
	 */
	private static int skillTypeCount = skillKeys.length;
	/**
	 * The player's action table: [state][variant] -> action of animation set 0. Slots no code
	 * reads hold 0.
	 */
	public static final int[][] stateAnims =
		{
		{ 0 }, {}, { 1, 2 }, { 0, 0, 0, 0, 0, 0, 26, 27, 28 }, { 3 }, { 5 },
		{ 6, 7, 8, 9, 10, 11, 12, 0, 0, 13, 14, 15 }, {}, {}, { 16, 17, 18, 25 }, { 29, 30 }, {}, {}, {},
		{}, { 31 }, {}, {}, {}, { 32, 33, 34, 35, 36, 0, 37 } };
	/**
	 * Bitmask of the chains still possible, bit i for row i of skillKeys and skillIds.
	 */
	public static int comboChains;
	/**
	 * Step within the current chain; 3 after a full chain.
	 */
	private static byte comboIndex;
	/**
	 * Chain matched by the last press, or -1 when none is pending.
	 */
	private static int pendingSkill;
	/**
	 * Static; set when a death animation finishes and cleared at the start of each normal update.
	 */
	public static boolean isDead;
	/**
	 * Blink state that paint ends once blinkTimer passes 10.
	 */
	public static boolean isBlinking;
	public static int blinkTimer;

}

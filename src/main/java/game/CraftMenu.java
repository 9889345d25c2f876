/*
 * Runs several pause-screen views that share one set of static fields: a crafting and
 * level-upgrade screen (state 1), a quest log (2), a four-entry menu (3) and a two-list item bag
 * (6). enterState pushes a state onto stateStack, or pops back to it if it is already there, and
 * resets that view's fields. update then reads keys once per tick and changes those fields, and
 * render draws whatever view is on top of the stack. Crafting spends two bag items named by an
 * Item.combinations row and rolls GameUtil.randomRange. It then adds a product or raises a stat
 * level, and a progress bar plays out over the following updates. renderPanel, clearCounter and
 * renderStats draw status parts without looking at the state.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.Animation;
import unnamed.Flags;
import unnamed.GameData;
import unnamed.KeyState;
import unnamed.ObjectDef;
import unnamed.PlayerUnit;
import unnamed.Rect;
import unnamed.Sprite;
import unnamed.UiRenderer;
import unnamed.FontSet;

/**
 * Every member is static, so all the views share a single copy of each flag, cursor and string
 * table.
 */
public final class CraftMenu {

    /**
     * These alias the two shared ItemMenu lists. enterState(6) sets their filters to 3 and 2, and
     * renderSlots draws the upper run of category-1 items and the lower run of category-4 items.
     */
    private static ItemMenu upperSlots = ItemMenu.primaryMenu;
    private static ItemMenu lowerSlots = ItemMenu.secondaryMenu;
    /**
     * This is the view update dispatches on. It is assigned only in enterState, which keeps it
     * equal to stateStack[stackTop], the value render switches on.
     */
    private static int state;
    // Stack of visited states; re-entering a state pops back to it
    private static int[] stateStack = new int[15];
    /**
     * A value of -1 means the stack is empty. render reads stateStack[stackTop], so enterState
     * must run before the first render. Entries stay distinct because enterState pops back to a
     * state already present rather than pushing it twice.
     */
    private static int stackTop = -1;

    /**
     * This one sprite is shared by every slot, and placeItemIcon repositions it before each draw.
     */
    public static Sprite itemIcon;

    /**
     * Cursor over the four entries of state 3. It wraps in both directions, and render draws
     * titleSprite cycle 8 + menuIndex for it.
     */
    private static int menuIndex;
    /**
     * Counts the opening frames of state 3. enterState(3) zeroes it, and render shows frames 0 to
     * 5 and then switches to the looping entry animation.
     */
    private static int drawCount = 0;

    /**
     * Filled by enterState(2). Each entry is {name with a status suffix, description}.
     */
    private static String[][] sideQuests;
    private static String[] mainQuest;

    /**
     * In state 2 this picks whether render shows mainQuest or sideQuests row 0. Keys 1 and 2
     * toggle it.
     */
    private static boolean showMainQuest = false;
    /**
     * When true, the crafting view offers three potion recipes from combinations rows 0 to 2; when
     * false, four level upgrades from rows 3 to 6. enterState(1) reads it to set optionCount, so
     * it must be set before state 1 is entered.
     */
    public static boolean potionMode = false;

    private static int optionCount;
    /**
     * Stays within 0 to optionCount - 1. It also selects the stat level at stats[20 +
     * selectedIndex] and the description rows that render picks.
     */
    private static int selectedIndex = 0;

    /**
     * Set by refreshAvailability for the selected recipe. maxLevel is only set in level mode.
     */
    private static boolean maxLevel;
    private static boolean missingItems;
    /**
     * Once this is true, a confirm press crafts at once instead of raising the confirmUpgrade
     * dialog. The dialogs that are closed by cancel or by any key clear it again.
     */
    private static boolean confirmPending;

    /**
     * Runs from 0 up in steps of 4 while crafting is true. It is a short and is shown as a
     * percentage in the progress dialog.
     */
    private static short progress;
    /**
     * A value of 0 marks a success, which lets the bar reach 100. A positive value is the failure
     * stop point drawn from 30 to 95.
     */
    private static int progressTarget;
    private static boolean crafting;

    /**
     * These flags are the result and warning dialogs of state 1. render gives them a fixed
     * priority, and update closes them with the keys described at each check.
     */
    private static boolean craftSucceeded;
    private static boolean maxLevelShown;
    private static boolean lacking;
    private static boolean craftFailed;
    private static boolean confirmUpgrade;

    /**
     * Which bag list has the cursor in state 6: 3 for the upper list, 2 for the lower list.
     */
    private static int subState;
    /**
     * In the upper list this marks that the description dialog was opened by a confirm press. In
     * the lower list useConfirm marks that a first confirm is waiting for a second one that uses
     * the item.
     */
    private static boolean itemConfirm = false;
    private static boolean useConfirm = false;
    private static boolean cannotTransformShown = false;
    private static boolean potionLockedShown = false;
    /**
     * The texts renderSlots shows for potionLockedShown, for an unusable item and for
     * cannotTransformShown.
     */
    private static String potionLockedText = "\u5f3a\u6548\u836f\u5242\u4ec5\u53d8\u8eab\u72b6\u6001\u53ef\u7528\uff01";
    private static String notUsableHereText = "\u8be5\u7269\u54c1\u4e0d\u53ef\u5728\u6b64\u754c\u9762\u4f7f\u7528\uff01";
    private static String cannotTransformText = "\u76ee\u524d\u4e0d\u80fd\u53d8\u8eab";
    private static boolean descriptionShown = false;
    private static boolean resetFlag = false;

    public static boolean dirty = false;
    /**
     * renderStats draws the timer icon and bar only when this is above 1, and it scales the bar by
     * timerMode + 1.
     */
    public static int timerMode = 0;
    /**
     * Advanced by every renderStats call and wrapped after 3, so status frames cycle through 0, 1,
     * 2 and 3.
     */
    private static byte blinkPhase = 0;
    /**
     * Counts the first ten renderStats calls, during which sprite 0 holds frame 5. From then on it
     * stays at 10 and that sprite blinks too.
     */
    private static byte animTicks = 0;

    static {
        String[] menuLabels = {"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        int[] zeroCounters = {0, 0, 0, 0};
    }

    /**
     * On first use this loads the animation and builds the shared sprite. Later calls only move it
     * and set its action. An action of -1 returns without touching it.
     */
    private static void placeItemIcon(int x, int y, int action) {
        if (action == -1) {
            return;
        }
        // Every item icon uses this one animation id, and only the action differs per item. The
        // animation is loaded from amn.bin the first time it is needed.
        short animId = GameData.publicAnimId;
        if (GameData.animations[animId] == null) {
            Animation.loadAnimations("amn.bin", new int[]{animId}, GameData.animations, GameData.frames);
        }
        if (itemIcon == null) {
            itemIcon = new Sprite(GameData.animations[animId], x, y, action);
            // Animation.frames is pointed at GameData.frames when the sprite is first built.
            // render also sets it at the start of every frame.
            Animation.frames = GameData.frames;
        }
        itemIcon.setX(x);
        itemIcon.setY(y);
        itemIcon.setAction(action);
    }

    /**
     * One input tick for the current state. Several paths end with KeyState.reset so that a press
     * acts only once. Whatever the state, the final check resets the text scroll.
     */
    public static void update() {
        switch (state) {
            // State 0 only waits for key code 8192, which switches GameCanvas to state 4.
            case 0:
                if (KeyState.isNewlyPressed(8192)) {
                    GameCanvas.switchState(4);
                    KeyState.reset();
                }
                break;
            case 1:
                PlayerUnit player = GameCanvas.mainActor;
                if (crafting) {
                    // The bar advances 4 per update. A success sets the target to 0, so the bar
                    // runs to 100 in 25 updates. A failure draws a target from 30 to 95, which
                    // halts the bar at the first multiple of 4 at or past it: 30 stops at 32, 62
                    // at 64, and 95 at 96.
                    if ((progress = (short) (progress + 4)) >= 100) {
                        crafting = false;
                    } else if (progressTarget > 0 && progress >= progressTarget) {
                        crafting = false;
                    }

                    // This runs only on the update where progress reaches 100, because crafting is
                    // cleared in the same step: only a success (target 0) gets there.
                    // The gains per index must match the bonus table in render: 50, 10, 5 and 2
                    // per level.
                    if (progress >= 100 && !potionMode) {
                        switch (selectedIndex) {
                            case 0:
                                GameCanvas.mainActor.stats[1] += 50;
                                break;
                            case 1:
                                GameCanvas.mainActor.stats[4] += 10;
                                break;
                            case 2:
                                GameCanvas.mainActor.stats[5] += 5;
                                break;
                            case 3:
                                GameCanvas.mainActor.stats[24] += 2;
                            default:
                                break;
                        }
                    }
                    // While the bar runs, every other part of this case is skipped, so keys do
                    // nothing until crafting clears. The result flag set at the same time then
                    // shows its dialog.
                    break;
                }

				// The confirm dialog is open. Code 20480 crafts, 8192 cancels and clears both
				// flags, and any other key leaves the dialog open.
				if (confirmUpgrade) {
                    if (!KeyState.isNewlyPressed(20480)) {
                        if (KeyState.isNewlyPressed(8192)) {
                            confirmUpgrade = false;
                            confirmPending = false;
                            KeyState.reset();
                        }
                        break;
                    }
                    confirmUpgrade = false;
                    // One roll serves both modes. A success needs roll below the mode's threshold.
                    int roll = GameUtil.randomRange(0, 100);
                    // Potion mode offers three recipes from combinations rows 0 to 2. It produces
                    // item 8 + index, with fixed odds of 80, 50 and 30 percent. Level mode uses
                    // rows 3 to 6, and its odds fall as the stat level rises.
                    if (potionMode) {
                        // The product is created before the ingredients are spent, and it is added
                        // to the bag only on a success.
                        Item product = Item.create(1, (short) (8 + selectedIndex));
                        // The || stops at the first false result, so the second useBagItem call
                        // runs only after the first one returned true. Either false shows the
                        // lacking dialog instead of rolling.
                        if (!player.useBagItem(PlayerUnit.findBagKey(Item.combinations[selectedIndex][0]))
                                || !player.useBagItem(PlayerUnit.findBagKey(Item.combinations[selectedIndex][1]))) {
                            lacking = true;
                            break;
                        } else {
                            boolean success = false;
                            // Example: a roll of 65 succeeds for recipe 0 (below 80) but fails for
                            // recipes 1 and 2 (not below 50 or 30).
                            switch (selectedIndex) {
                                case 0:
                                    if (roll < 80) {
                                        success = true;
                                    }
                                    break;
                                case 1:
                                    if (roll < 50) {
                                        success = true;
                                    }
                                    break;
                                case 2:
                                    if (roll < 30) {
                                        success = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Both outcomes restart the bar from 0. Target 0 lets a success run to
                            // 100, and a random target stops a failure partway.
                            if (success) {
                                craftSucceeded = true;
                                PlayerUnit.addBagItem(product);
                                progress = 0;
                                progressTarget = 0;
                                crafting = true;
                            } else {
                                craftFailed = true;
                                progress = 0;
                                progressTarget = GameUtil.randomRange(30, 95);
                                crafting = true;
                            }
                        }
                    } else if (!player.useBagItem(PlayerUnit.findBagKey(Item.combinations[3 + selectedIndex][0]))
                            || !player.useBagItem(PlayerUnit.findBagKey(Item.combinations[3 + selectedIndex][1]))) {
                        lacking = true;
                        break;
                    } else if (roll >= 100 - GameCanvas.mainActor.stats[20 + selectedIndex] * 10) {
                        craftFailed = true;
                        progress = 0;
                        progressTarget = GameUtil.randomRange(30, 95);
                        crafting = true;
                        break;
                    } else {
                        // The level rises now, but its stat bonus is only added later, when
                        // progress reaches 100.
                        GameCanvas.mainActor.stats[20 + selectedIndex]++;
                        craftSucceeded = true;
                        progress = 0;
                        progressTarget = 0;
                        crafting = true;
                    }
                    // The press is reset before the result dialogs below are checked, on the paths
                    // that reach this line.
                    KeyState.reset();
                }

                // The success dialog. Code 20480 clears it and falls through with confirmPending
                // still set, so the same press reaches the confirm check below and crafts again at
                // once. Code 8192 closes it and clears confirmPending.
                if (craftSucceeded) {
                    // render checks lacking before craftSucceeded, so a stale lacking flag would
                    // hide the success dialog.
                    lacking = false;
                    if (!KeyState.isNewlyPressed(20480)) {
                        if (KeyState.isNewlyPressed(8192)) {
                            craftSucceeded = false;
                            confirmPending = false;
                        }
                        break;
                    }
                    craftSucceeded = false;
                }

                // The lacking and maxLevelShown dialogs close on any key. They also clear
                // confirmPending, so the next confirm asks again.
                if (lacking) {
                    if (KeyState.anyPressed()) {
                        lacking = false;
                        confirmPending = false;
                    }
                    break;
                }

                if (maxLevelShown) {
                    if (KeyState.anyPressed()) {
                        maxLevelShown = false;
                        confirmPending = false;
                    }
                    break;
                }

                // The failure dialog works like the success dialog. Accepting it with 20480 falls
                // through to another attempt on the same press.
                if (craftFailed) {
                    if (!KeyState.isNewlyPressed(20480)) {
                        if (KeyState.isNewlyPressed(8192)) {
                            craftFailed = false;
                            confirmPending = false;
                        }
                        break;
                    }
                    craftFailed = false;
                }

                // The exit returns to state 16 when the previous GameCanvas state was 15, 16 or
                // 18, and to 4 otherwise. The bag view repeats this rule.
                if (KeyState.isNewlyPressed(8192)) {
                    if (GameCanvas.lastState != 15 && GameCanvas.lastState != 16 && GameCanvas.lastState != 18) {
                        GameCanvas.switchState(4);
                    } else {
                        GameCanvas.switchState(16);
                    }
                }

                // Keys 1 and 2 step the selection with wraparound. With optionCount 3, key 1 at
                // index 0 goes to 2, and key 2 at index 2 goes to 0.
                if (KeyState.isNewlyPressed(1)) {
                    if (--selectedIndex < 0) {
                        selectedIndex = optionCount - 1;
                    }
                } else if (KeyState.isNewlyPressed(2) && ++selectedIndex >= optionCount) {
                    selectedIndex = 0;
                }

                // This runs after the cursor moves, so maxLevel and missingItems describe the
                // recipe now selected before the confirm check reads them.
                refreshAvailability();

                // maxLevel is checked before missingItems, so a maxed recipe shows the
                // maxLevelShown dialog even when ingredients are lacking. A press crafts directly
                // only when confirmPending is already set, which happens after a success or
                // failure dialog was accepted.
                if (KeyState.isNewlyPressed(20480)) {
                    if (maxLevel) {
                        maxLevelShown = true;
                        break;
                    } else if (missingItems) {
                        lacking = true;
                        break;
                    } else if (!confirmPending) {
                        confirmPending = true;
                        confirmUpgrade = true;
                        break;
                    } else {
                        // These crafting steps repeat the confirmUpgrade branch above. Odds,
                        // products, ingredient rows and level rules must stay the same in both
                        // places.
                        int roll = GameUtil.randomRange(0, 100);
                        if (potionMode) {
                            Item product = Item.create(1, (short) (8 + selectedIndex));
                            if (!player.useBagItem(PlayerUnit.findBagKey(Item.combinations[selectedIndex][0]))
                                    || !player.useBagItem(PlayerUnit.findBagKey(Item.combinations[selectedIndex][1]))) {
                                lacking = true;
                                break;
                            } else {
                                boolean success = false;
                                switch (selectedIndex) {
                                    case 0:
                                        if (roll < 80) {
                                            success = true;
                                        }
                                        break;
                                    case 1:
                                        if (roll < 50) {
                                            success = true;
                                        }
                                        break;
                                    case 2:
                                        if (roll < 30) {
                                            success = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (success) {
                                    craftSucceeded = true;
                                    PlayerUnit.addBagItem(product);
                                    progress = 0;
                                    progressTarget = 0;
                                    crafting = true;
                                } else {
                                    craftFailed = true;
                                    progress = 0;
                                    progressTarget = GameUtil.randomRange(30, 95);
                                    crafting = true;
                                }
                            }
                        } else if (!player.useBagItem(PlayerUnit.findBagKey(Item.combinations[3 + selectedIndex][0]))
                                || !player.useBagItem(PlayerUnit.findBagKey(Item.combinations[3 + selectedIndex][1]))) {
                            lacking = true;
                            break;
                        } else if (roll >= 100 - GameCanvas.mainActor.stats[20 + selectedIndex] * 10) {
                            craftFailed = true;
                            progress = 0;
                            progressTarget = GameUtil.randomRange(30, 95);
                            crafting = true;
                            break;
                        } else {
                            GameCanvas.mainActor.stats[20 + selectedIndex]++;
                            craftSucceeded = true;
                            progress = 0;
                            progressTarget = 0;
                            crafting = true;
                        }
                    }
                }

                KeyState.reset();
                break;            

            case 2:
                // Code 8192 leaves the quest log for state 4.
                if (KeyState.isNewlyPressed(8192)) {
                    GameCanvas.switchState(4);
                    KeyState.reset();
                }

                // Either vertical key switches between the main quest and the first side quest.
                if (KeyState.isNewlyPressed(1) || KeyState.isNewlyPressed(2)) {
                    KeyState.reset();
                    showMainQuest = !showMainQuest;
                }

                KeyState.reset();
                break;
           

            case 3:
            // Keys 2 and 8 move forward and keys 4 and 1 move back, wrapping over the four entries
            // 0 to 3.
            if (KeyState.isNewlyPressed(2) || KeyState.isNewlyPressed(8)) {
               if (++menuIndex > 3) {
                   menuIndex = 0;
               }
           } else if (KeyState.isNewlyPressed(4) || KeyState.isNewlyPressed(1)) {
               if (--menuIndex < 0) {
                   menuIndex = 3;
               }
           }
                if (KeyState.isNewlyPressed(20480)) {
                    // Entry 0 goes back to lastState when that was 4 or 16, and to 4 otherwise.
                    // Entries 1, 2 and 3 switch to states 21, 9 and 5.
                    switch (menuIndex) {
                        case 0:
                            if (GameCanvas.lastState != 4 && GameCanvas.lastState != 16) {
                                GameCanvas.switchState(4);
                            } else {
                                GameCanvas.switchState(GameCanvas.lastState);
                            }
                            break;
                        case 1:
                        	GameCanvas.switchState(21);
                            break;
                        case 2:
                            GameCanvas.switchState(9);
                            break;
                        case 3:
                            GameCanvas.switchState(5);
                    }
                } else if (KeyState.isNewlyPressed(8192)) {
                    GameCanvas.switchState(4);
                    KeyState.reset();
                }

                KeyState.reset();
                break;
            
            case 6:
                // When both lists are empty, only the exit works.
                if (upperSlots.itemCount() <= 0 && lowerSlots.itemCount() <= 0) {
                    if (KeyState.isNewlyPressed(8192)) {
                        if (GameCanvas.lastState != 15 && GameCanvas.lastState != 16 && GameCanvas.lastState != 18) {
                            GameCanvas.switchState(4);
                        } else {
                            GameCanvas.switchState(16);
                        }
                    }
                    KeyState.reset();
                    break;
                }

                if (subState == 3) {
                    // If the upper list has emptied, the cursor moves to the lower list on this
                    // tick.
                    if (upperSlots.itemCount() <= 0) {
                        subState = 2;
                        break;
                    }

                    // descriptionShown shows the item description, and any key closes it and clears
                    // itemConfirm. In the upper list a confirm press only shows that description
                    // and never uses the item.
                    if (descriptionShown) {
                        if (KeyState.anyPressed()) {
                            descriptionShown = false;
                            itemConfirm = false;
                        }
                        break;
                    }

                    // The first confirm opens the description. The descriptionShown check above
                    // closes it on the next key.
                    if (KeyState.isNewlyPressed(20480) && !itemConfirm) {
                        itemConfirm = true;
                        descriptionShown = true;
                        break;
                    }

                    // Key 4 moves forward and key 8 moves back. Keys 2 and 1 jump 4 cells, as the
                    // lists are drawn in rows of 4. Passing either end crosses to the lower list:
                    // from the last upper item, key 4 selects lower item 0, and from upper item 0,
                    // key 8 selects the last lower item.
                    if (!itemConfirm) {
                        if (KeyState.isNewlyPressed(4)) {
                            if (upperSlots.selectedIndex >= upperSlots.itemCount() - 1) {
                                subState = 2;
                                lowerSlots.selectedIndex = 0;
                                break;
                            }
                            ++upperSlots.selectedIndex;
                        }
                        if (KeyState.isNewlyPressed(8)) {
                            if (upperSlots.selectedIndex <= 0) {
                                subState = 2;
                                lowerSlots.selectedIndex = lowerSlots.itemCount() - 1;
                                break;
                            }
                            --upperSlots.selectedIndex;
                        }
                        if (KeyState.isNewlyPressed(2)) {
                            // Key 2 crosses to the lower list when itemAt finds nothing 4 cells
                            // back. Key 1 below simply stays put when nothing lies 4 cells ahead.
                            if (upperSlots.itemAt(upperSlots.selectedIndex - 4) == null) {
                                subState = 2;
                                lowerSlots.selectedIndex = lowerSlots.itemCount() - 1;
                                break;
                            }
                            upperSlots.selectedIndex -= 4;
                        }
                        if (KeyState.isNewlyPressed(1) && upperSlots.itemAt(upperSlots.selectedIndex + 4) != null) {
                            upperSlots.selectedIndex += 4;
                        }
                    }

                    if (KeyState.isNewlyPressed(8192)) {
                        if (itemConfirm) {
                            itemConfirm = false;
                            break;
                        }
                        if (GameCanvas.lastState != 15 && GameCanvas.lastState != 16 && GameCanvas.lastState != 18) {
                            GameCanvas.switchState(4);
                        } else {
                            GameCanvas.switchState(16);
                        }
                    }
                }

                if (subState == 2) {
                    // Each of these three dialogs consumes the whole tick and closes on any key.
                    if (cannotTransformShown) {
                        if (KeyState.anyPressed()) {
                            cannotTransformShown = false;
                        }
                        break;
                    }
                    if (potionLockedShown) {
                        if (KeyState.anyPressed()) {
                            potionLockedShown = false;
                        }
                        break;
                    }
                    if (descriptionShown) {
                        if (KeyState.anyPressed()) {
                            descriptionShown = false;
                        }
                        break;
                    }
                    // An empty lower list hands the cursor back to the upper list.
                    if (lowerSlots.itemCount() <= 0) {
                        subState = 3;
                        break;
                    }
                    // A confirm on an empty slot does nothing. The first confirm on an item only
                    // sets useConfirm, and renderSlots then shows its description with yes and no.
                    if (KeyState.isNewlyPressed(20480)) {
                        if (lowerSlots.selectedItem() == null) {
                            break;
                        }
                        if (!useConfirm) {
                            useConfirm = true;
                            break;
                        }
                    }
                    if (useConfirm) {
                        if (KeyState.isNewlyPressed(20480)) {
                            // Items are split by getIconId() - 8. Above 2, they are refused while
                            // formTimer > 0. At 1, they are refused while formTimer is 0. At 2,
                            // showItemEffect is set first. Items above 2 and at 2 leave the menu
                            // after use. The rest are used and the list stays open.
                            if (lowerSlots.selectedItem().getIconId() - 8 > 2) {
                                if (GameCanvas.mainActor.formTimer > 0) {
                                    cannotTransformShown = true;
                                    useConfirm = false;
                                    break;
                                }
                                GameCanvas.mainActor.useItem(lowerSlots.selectedItem());
                                // The list is refreshed after each use so that counts and slots
                                // match the bag before the next render.
                                lowerSlots.refreshItems();
                                useConfirm = false;
                                if (GameCanvas.lastState != 15 && GameCanvas.lastState != 16 && GameCanvas.lastState != 18) {
                                    GameCanvas.switchState(4);
                                    break;
                                }
                                GameCanvas.switchState(16);
                                break;
                            }
                            if (lowerSlots.selectedItem().getIconId() - 8 == 1) {
                                if (GameCanvas.mainActor.formTimer == 0) {
                                    potionLockedShown = true;
                                    useConfirm = false;
                                    break;
                                }
                            } else if (lowerSlots.selectedItem().getIconId() - 8 == 2) {
                                GameCanvas.mainActor.showItemEffect = true;
                                GameCanvas.mainActor.useItem(lowerSlots.selectedItem());
                                lowerSlots.refreshItems();
                                useConfirm = false;
                                if (GameCanvas.lastState != 15 && GameCanvas.lastState != 16 && GameCanvas.lastState != 18) {
                                    GameCanvas.switchState(4);
                                } else {
                                    GameCanvas.switchState(16);
                                }
                                break;
                            }
                            // Items at offset 1 with formTimer above 0, and items below offset 1,
                            // land here. They are used and the cursor stays in the list.
                            GameCanvas.mainActor.useItem(lowerSlots.selectedItem());
                            lowerSlots.refreshItems();
                            useConfirm = false;
                        } else if (KeyState.isNewlyPressed(8192)) {
                            useConfirm = false;
                            break;
                        }
                    }
                    // This mirrors the upper-list movement. Key 4 past the last item selects upper
                    // item 0, key 8 at item 0 selects the last upper item, key 2 moves only if a
                    // cell exists 4 back, and key 1 with nothing 4 ahead crosses to the last upper
                    // item.
                    if (!useConfirm) {
                        if (KeyState.isNewlyPressed(4)) {
                            if (lowerSlots.selectedIndex >= lowerSlots.itemCount() - 1) {
                                upperSlots.selectedIndex = 0;
                                subState = 3;
                                break;
                            }
                            ++lowerSlots.selectedIndex;
                        }
                        if (KeyState.isNewlyPressed(8)) {
                            if (lowerSlots.selectedIndex <= 0) {
                                upperSlots.selectedIndex = upperSlots.itemCount() - 1;
                                subState = 3;
                                break;
                            }
                            --lowerSlots.selectedIndex;
                        }
                        if (KeyState.isNewlyPressed(2) && lowerSlots.itemAt(lowerSlots.selectedIndex - 4) != null) {
                            lowerSlots.selectedIndex -= 4;
                        }
                        if (KeyState.isNewlyPressed(1)) {
                            if (lowerSlots.itemAt(lowerSlots.selectedIndex + 4) == null) {
                                upperSlots.selectedIndex = upperSlots.itemCount() - 1;
                                subState = 3;
                                break;
                            }
                            lowerSlots.selectedIndex += 4;
                        }
                    }
                    // Code 8192 first cancels a pending use. Only without one does it leave, using
                    // the same 15/16/18 rule as the crafting view.
                    if (KeyState.isNewlyPressed(8192)) {
                        if (useConfirm) {
                            useConfirm = false;
                            break;
                        }
                        if (GameCanvas.lastState != 15 && GameCanvas.lastState != 16 && GameCanvas.lastState != 18) {
                            GameCanvas.switchState(4);
                        } else {
                            GameCanvas.switchState(16);
                        }
                    }
                }

                KeyState.reset();
                break;
            
        }

        // Any key press sets UiRenderer.textScrollY back to 0, whatever the state.
        if (KeyState.anyPressed()) {
            UiRenderer.textScrollY = 0;
        }
    }
	
    /**
     * Draws the actors as the backdrop and overlays them with a full-screen fill. It then draws
     * the view on top of stateStack and, for state 3, a footer.
     */
    public static void render(Graphics graphics) {
        GameCanvas.clearScreen(graphics, 0);
        Animation.frames = GameData.frames;
        GameCanvas.drawActors(graphics);
        graphics.setClip(0, 0, 240, 320);
        // Covers the whole 240 by 320 screen over the actors with this colour value, so each view
        // is drawn on that layer.
        GameUtil.fillQuad(graphics, 0, 0, 240, 320, 620756992);
        Graphics canvasGfx = graphics;
        graphics.setFont(FontSet.defaultFont);
        
        switch (stateStack[stackTop]) {
        
        
            // Title frame 0 marks the main quest and frame 1 the side quest. The name runs as a
            // marquee in one cell, and the description scrolls in cell 4.
            case 2:
                if (showMainQuest) {
                    UiRenderer.drawSpriteWithFrame(UiRenderer.titleSprite, canvasGfx, 2, 0, 2, 1);
                    short[] rect = UiRenderer.getCellRect(2, 2);
                    Rect area = new Rect(rect[0], rect[1], rect[2], rect[3]);
                    UiRenderer.drawMarquee(canvasGfx, mainQuest[0], area, 15984538, -1, 0);
                    UiRenderer.drawScrollingText(canvasGfx, mainQuest[1], 2, 4, UiRenderer.getCellAnchor(2, 4), 15984538, -1, 0, 1);
                } else {
                    UiRenderer.drawSpriteWithFrame(UiRenderer.titleSprite, canvasGfx, 2, 1, 2, 1);
                    short[] rect = UiRenderer.getCellRect(2, 3);
                    Rect area = new Rect(rect[0], rect[1], rect[2], rect[3]);
                    UiRenderer.drawMarquee(canvasGfx, sideQuests[0][0], area, 15984538, -1, 0);
                    UiRenderer.drawScrollingText(canvasGfx, sideQuests[0][1], 2, 4, UiRenderer.getCellAnchor(2, 4), 15984538, -1, 0, 1);
                }
                break;
            case 3:
            	// Clearing again drops the actors and the overlay, so the menu is drawn on a blank
            	// screen.
            	GameCanvas.clearScreen(canvasGfx, 0);
            	// Play the opening frames once, then show the highlighted menu entry
            	if (drawCount <= 5 && UiRenderer.getPreset(3, 1) >= 0) {
            		// drawCount picks the frame directly. Values 0 to 5 give six frames over six
            		// renders, and from 6 on the else branch loops the cycle for menuIndex.
            		UiRenderer.placeSprite(3, 1);
            		UiRenderer.titleSprite.frame = drawCount;
            		UiRenderer.titleSprite.render(canvasGfx);
            		++drawCount;
            	} else if (UiRenderer.getPreset(3, 1) >= 0) {
            		UiRenderer.drawSpriteCycleFrom(UiRenderer.titleSprite, canvasGfx, 8 + menuIndex, 0, 5, 120, 160, false);
            	}
            	break;
            case 6:
                renderSlots(canvasGfx);
                break;
                
                
                
                
                
            case 1:
                // Title frame 1 marks potion mode and frame 0 level mode. menuSprite frame 2 +
                // selectedIndex draws the highlighted option.
                if (potionMode) {
                    UiRenderer.drawSpriteWithFrame(UiRenderer.titleSprite, canvasGfx, 3, 1, 1, 1);
                    UiRenderer.drawSprite(UiRenderer.menuSprite, canvasGfx, 6, 1, 2 + selectedIndex);
                } else {
                    UiRenderer.drawSpriteWithFrame(UiRenderer.titleSprite, canvasGfx, 3, 0, 1, 1);
                    UiRenderer.drawSprite(UiRenderer.menuSprite, canvasGfx, 6, 1, 2 + selectedIndex);
                }

                // The dialog priority is lacking first, then the level cap, then progress, then
                // failure, then the success or confirm prompts.
                if (lacking) {
                    GameUtil.drawDialog(canvasGfx, Item.descriptions[23][0], null, null, 65280, 0);
                    break;
                }
                if (maxLevelShown) {
                    GameUtil.drawDialog(canvasGfx, Item.descriptions[42 + selectedIndex][0] + GameCanvas.mainActor.stats[20 + selectedIndex] + ",\u5df2\u7ecf\u6ee1\u7ea7", null, null, 65280, 0);
                    break;
                }
                if (crafting) {
                    GameUtil.drawDialog(canvasGfx, "\u5408\u6210\u8fdb\u884c\u4e2d..." + progress + "%", null, null, 65280, 0);
                    break;
                }
                if (craftFailed) {
                    GameUtil.drawDialog(canvasGfx, Item.descriptions[22][0], "\u662f", "\u5426", 65280, 0);
                    break;
                }
                // With no confirm dialog open, only the success dialog can appear here, and
                // otherwise nothing is drawn over the menu.
                if (!confirmUpgrade) {
                    if (craftSucceeded) {
                        if (potionMode) {
                            GameUtil.drawDialog(canvasGfx, Item.descriptions[19 + selectedIndex][0], "\u662f", "\u5426", 65280, 0);
                        } else if (GameCanvas.mainActor.stats[20 + selectedIndex] == 0) {
                            GameUtil.drawDialog(canvasGfx, Item.descriptions[25 + selectedIndex][0], "\u662f", "\u5426", 65280, 0);
                        } else if (GameCanvas.mainActor.stats[20 + selectedIndex] == 10) {
                            GameUtil.drawDialog(canvasGfx, Item.descriptions[42 + selectedIndex][0] + GameCanvas.mainActor.stats[20 + selectedIndex] + ",\u5df2\u7ecf\u6ee1\u7ea7", null, null, 65280, 0);
                            confirmPending = false;
                        } else {
                            // The total bonus is the per-level gain times the level, and the
                            // success rate falls 10 per level. At index 1 and level 4 this shows
                            // 10 × 4 = 40 and 100 - 40 = 60 percent.
                            int bonus = 0;
                            int successRate = 100 - GameCanvas.mainActor.stats[20 + selectedIndex] * 10;
                            switch (selectedIndex) {
                                case 0:
                                    bonus = 50;
                                    break;
                                case 1:
                                    bonus = 10;
                                    break;
                                case 2:
                                    bonus = 5;
                                    break;
                                case 3:
                                    bonus = 2;
                                    break;
                                default:
                                    break;
                            }
                            GameUtil.drawDialog(canvasGfx, Item.descriptions[42 + selectedIndex][0] + GameCanvas.mainActor.stats[20 + selectedIndex] + Item.descriptions[34 + selectedIndex][0] + bonus * GameCanvas.mainActor.stats[20 + selectedIndex] + "&\u662f\u5426\u7ee7\u7eed\u5347\u7ea7\uff1f\u6210\u529f\u7387" + successRate + "%", "\u662f", "\u5426", 65280, 0);
                        }
                    }
                    break;
                }
                // The potion confirm text comes from description rows 16 to 18, and the potion
                // success text from rows 19 to 21.
                if (potionMode) {
                    GameUtil.drawDialog(canvasGfx, Item.descriptions[16 + selectedIndex][0], "\u662f", "\u5426", 65280, 0);
                    break;
                }
                // Level 0 shows a first-upgrade text from rows 25 onward instead of a bonus
                // summary.
                if (GameCanvas.mainActor.stats[20 + selectedIndex] == 0) {
                    GameUtil.drawDialog(canvasGfx, Item.descriptions[25 + selectedIndex][0], "\u662f", "\u5426", 65280, 0);
                    break;
                }
                int bonus = 0;
                int successRate = 100 - GameCanvas.mainActor.stats[20 + selectedIndex] * 10;
                switch (selectedIndex) {
                    case 0:
                        bonus = 50;
                        break;
                    case 1:
                        bonus = 10;
                        break;
                    case 2:
                        bonus = 5;
                        break;
                    case 3:
                        bonus = 2;
                        break;
                    default:
                        break;
                }
                // This is the same bonus table and rate as the success dialog. Only the leading
                // text and a second description row from 38 onward differ.
                GameUtil.drawDialog(canvasGfx, "\u5f53\u524d\u7b49\u7ea7" + GameCanvas.mainActor.stats[20 + selectedIndex] + Item.descriptions[34 + selectedIndex][0] + bonus * GameCanvas.mainActor.stats[20 + selectedIndex] + Item.descriptions[38 + selectedIndex][0] + successRate + "%", "\u662f", "\u5426", 65280, 0);
                break;
        }

        // The menu view gets a footer strip 30 pixels high at y 290, with two menuSprite frames
        // centred at x 25 and 215.
        if (stateStack[stackTop] == 3) {
            GameUtil.fillQuad(graphics, 0, 290, 240, 30, -1342177280);
            UiRenderer.drawSpriteCycleFrom(UiRenderer.menuSprite, graphics, 15, 0, 0, 25, 305, false);
            UiRenderer.drawSpriteCycleFrom(UiRenderer.menuSprite, graphics, 15, 1, 1, 215, 305, false);
        }
    }

    /**
     * The stack is searched from the bottom. A match drops every state above it, and a miss pushes
     * the new state. Example: from [3, 6], enterState(3) leaves [3], then enterState(1) gives [3,
     * 1]. The reset below runs in both cases, so returning to a view also reinitialises it.
     */
    public static void enterState(int newState) {
        boolean found = false;
        for (int i = 0; i <= stackTop; i++) {
            if (stateStack[i] == newState) {
                found = true;
                stackTop = i;
                state = stateStack[stackTop];
                if (stackTop <= 0) {
                }
                break;
            }
        }
        if (!found) {
            state = newState;
            stackTop++;
            stateStack[stackTop] = state;
        }

        switch (state) {
            case 1:
                // Entering the crafting view clears all pending work and dialogs' gating flags and
                // puts the cursor on option 0.
                progress = 0;
                progressTarget = 0;
                selectedIndex = 0;
                if (potionMode) {
                    // Three potion recipes and four upgrades, matching combinations rows 0 to 2
                    // and 3 to 6.
                    optionCount = 3;
                } else {
                    optionCount = 4;
                }
                missingItems = false;
                maxLevel = false;
                confirmPending = false;
                crafting = false;
                // The flags are computed now, so a confirm pressed on the first tick sees correct
                // values.
                refreshAvailability();
                break;
            case 2:
                // Category 0 definitions go to mainQuest, so the last such id wins. All other
                // definitions fill sideQuests rows in order. The array has one spare row, rows
                // beyond the filled ones stay null, and render reads only row 0.
                int[] ids = Flags.getActiveQuestIds();
                sideQuests = new String[ids.length + 1][2];
                mainQuest = new String[2];
                int sideQuestIdx = 0;
                for (int j = 0; j < ids.length; j++) {
                    if (ObjectDef.defs[ids[j]].category == 0) {
                        mainQuest[0] = ObjectDef.defs[ids[j]].name;
                        // Status 99 gets one suffix and every other status the other.
                        if (ObjectDef.defs[ids[j]].status == 99) {
                            mainQuest[0] = mainQuest[0] + "(\u672a\u63d0\u4ea4)";
                        } else {
                            mainQuest[0] = mainQuest[0] + "(\u672a\u5b8c\u6210)";
                        }
                        mainQuest[1] = ObjectDef.defs[ids[j]].desc;
                        continue;
                    }
                    sideQuests[sideQuestIdx][0] = ObjectDef.defs[ids[j]].name;
                    if (ObjectDef.defs[ids[j]].status == 99) {
                        sideQuests[sideQuestIdx][0] = sideQuests[sideQuestIdx][0] + "(\u672a\u63d0\u4ea4)";
                    } else {
                        sideQuests[sideQuestIdx][0] = sideQuests[sideQuestIdx][0] + "(\u672a\u5b8c\u6210)";
                    }
                    sideQuests[sideQuestIdx][1] = ObjectDef.defs[ids[j]].desc;
                    sideQuestIdx++;
                }
                // Text scroll and marquee restart, so a new description begins at its start.
                UiRenderer.textReset = -1;
                UiRenderer.resetMarquee(0);
                // The view starts on mainQuest. Keys 1 and 2 toggle it to sideQuests row 0.
                showMainQuest = true;
                break;
            case 3:
                // Each visit restarts the opening frames and puts the cursor on entry 0.
                menuIndex = 0;
                drawCount = 0;
                break;
            case 6:
                itemConfirm = false;
                useConfirm = false;
                descriptionShown = false;
                resetFlag = false;
                // The bag opens on the upper list. Each cursor starts on its list's last item,
                // which renderSlots draws in cell 2. An empty list gets index -1.
                subState = 3;
                upperSlots.setFilter(3);
                lowerSlots.setFilter(2);
                upperSlots.selectedIndex = upperSlots.itemCount() - 1;
                lowerSlots.selectedIndex = lowerSlots.itemCount() - 1;
                break;
        }
    }

    /**
     * Potion mode checks only the ingredients and leaves maxLevel untouched. Level mode also sets
     * maxLevel, at exactly level 10.
     */
    private static void refreshAvailability() {
        // Both modes need a bag count above 0 for each of the row's two ingredient keys, looked up
        // through findBagKey.
        Actor actor = GameCanvas.mainActor;
        if (potionMode) {
            if (PlayerUnit.getBagCount(PlayerUnit.findBagKey(Item.combinations[selectedIndex][0])) > 0 && PlayerUnit.getBagCount(PlayerUnit.findBagKey(Item.combinations[selectedIndex][1])) > 0) {
                missingItems = false;
            } else {
                missingItems = true;
            }
        } else {
            
            int level = actor.stats[20 + selectedIndex];
            // Only exactly 10 counts as the cap, which matches the check in render's success
            // dialog.
            if (level == 10) {
                maxLevel = true;
            } else {
                maxLevel = false;
            }
            if (PlayerUnit.getBagCount(PlayerUnit.findBagKey(Item.combinations[3 + selectedIndex][0])) > 0 && PlayerUnit.getBagCount(PlayerUnit.findBagKey(Item.combinations[3 + selectedIndex][1])) > 0) {
                missingItems = false;
            } else {
                missingItems = true;
            }
        }
    }

    private static void renderSlots(Graphics graphics) {
        UiRenderer.drawTitle(graphics, 6, 1);
        // Item counts are drawn with the fourth digit image set.
        Image digitImage = GameCanvas.numberImages[3];
        Item highlighted = null;
        Object selectedItem = null;
        // Each list is walked from its last item down. The walk stops at the first item whose
        // category is not 1 (upper) or 4 (lower), so only that trailing run is drawn. Item i goes to
        // cell count - i + 1, which puts the last item in cell 2, and its number goes 16 cells
        // further on. The lower list uses offsets 9 and 25, also 16 apart.
        for (int i = upperSlots.itemCount() - 1; i >= 0; --i) {
            Item item = upperSlots.itemAt(i);
            if (item.getCategory() != 1) {
                break;
            }
            short[] rect = UiRenderer.getCellRect(6, upperSlots.itemCount() - i + 1);
            // The icon is centred in its cell: left plus half the width, top plus half the height.
            int iconX = rect[0] + (rect[2] >> 1);
            int iconY = rect[1] + (rect[3] >> 1);
            // The single item icon sprite is moved to each item, so it must be placed before
            // drawSprite in every iteration.
            placeItemIcon(iconX, iconY, item.getIconId());
            // The highlight cycle is drawn before the icon, so it sits behind it. Only the list
            // that holds the cursor marks its selected item.
            if (i == upperSlots.selectedIndex && subState == 3) {
                UiRenderer.drawSpriteCycle(UiRenderer.titleSprite, graphics, 1, 2, iconX, iconY, false);
                highlighted = item;
            }
            GameCanvas.drawSprite(graphics, itemIcon);
            short[] textRect = UiRenderer.getCellRect(6, upperSlots.itemCount() - i + 17);
            int textX = textRect[0] + (textRect[2] >> 1) - 9;
            int textY = textRect[1] + (textRect[3] >> 1) - 6;
            // The count is anchored bottom-right near its number cell, using at most 2 digits.
            GameUtil.drawDigits(graphics, digitImage, item.getCount() + "", textX + rect[3], textY + 2, Graphics.BOTTOM | Graphics.RIGHT, 10, 2);
        }
        Object selectedFromLower = null;
        for (int i = lowerSlots.itemCount() - 1; i >= 0; --i) {
            Item item = lowerSlots.itemAt(i);
            if (item.getCategory() != 4) {
                break;
            }
            short[] rect = UiRenderer.getCellRect(6, lowerSlots.itemCount() - i + 9);
            int iconX = rect[0] + (rect[2] >> 1);
            int iconY = rect[1] + (rect[3] >> 1);
            placeItemIcon(iconX, iconY, item.getIconId());
            if (i == lowerSlots.selectedIndex && subState == 2) {
                UiRenderer.drawSpriteCycle(UiRenderer.titleSprite, graphics, 1, 2, iconX, iconY, false);
                highlighted = item;
            }
            GameCanvas.drawSprite(graphics, itemIcon);
            short[] textRect = UiRenderer.getCellRect(6, lowerSlots.itemCount() - i + 25);
            int textX = textRect[0] + (textRect[2] >> 1) - 9;
            int textY = textRect[1] + (textRect[3] >> 1) - 6;
            GameUtil.drawDigits(graphics, digitImage, item.getCount() + "", textX + rect[3], textY + 2, Graphics.BOTTOM | Graphics.RIGHT, 10, 2);
        }
        // highlighted is the selected item of the active list as found during the walks above. Its
        // description row comes from getIndex.
        if (useConfirm) {
            GameUtil.drawDialog(graphics, Item.descriptions[highlighted.getIndex()][0], "\u662f", "\u5426", 65280, 0);
        }
        // Only one of these three info dialogs is drawn, with cannotTransformShown first, and it
        // can appear over the use dialog.
        if (cannotTransformShown) {
            GameUtil.drawDialog(graphics, cannotTransformText, null, null, 65280, 0);
        } else if (potionLockedShown) {
            GameUtil.drawDialog(graphics, potionLockedText, null, null, 65280, 0);
        } else if (descriptionShown) {
            GameUtil.drawDialog(graphics, Item.descriptions[highlighted.getIndex()][0], null, null, 65280, 0);
        }
    }

    /**
     * Type 0 draws frame 2 of frame group 4, and type 1 draws frame 1. Any other value draws
     * nothing.
     */
    public static void renderPanel(Graphics graphics, int panelType) {
        switch (panelType) {
            case 0:
                UiRenderer.drawFrame(graphics, 4, 2);
                break;
            case 1:
                UiRenderer.drawFrame(graphics, 4, 1);
                break;
        }
    }

    /**
     * Rewinds the shared panel sprite to frame 0.
     */
    public static void clearCounter() {
        UiRenderer.panelSprite.frame = 0;
    }

    /**
     * Draws the status bar: blinking icons, the value of stats[19], three bars, a bag count, three
     * stat numbers and an optional timer bar.
     */
    public static void renderStats(Graphics graphics) {
        if (++blinkPhase > 3) {
            blinkPhase = 0;
        }
        if (animTicks == 10) {
            UiRenderer.drawSpriteWithFrame(UiRenderer.statusSprite, graphics, 0, blinkPhase, 5, 1);
            UiRenderer.drawSpriteWithFrame(UiRenderer.statusSprite, graphics, 1, blinkPhase, 5, 2);
        } else {
            UiRenderer.drawSpriteWithFrame(UiRenderer.statusSprite, graphics, 0, 5, 5, 1);
            UiRenderer.drawSpriteWithFrame(UiRenderer.statusSprite, graphics, 1, blinkPhase, 5, 2);
            ++animTicks;
        }
        // stats[19] is drawn centred in cell 6 with up to 3 digits.
        short[] rect = UiRenderer.getCellRect(5, 6);
        GameUtil.drawDigits(graphics, GameCanvas.numberImages[1], GameCanvas.mainActor.stats[19] + "", rect[0], rect[1], Graphics.TOP | Graphics.HCENTER, 10, 3);
        graphics.setColor(15966);
        rect = UiRenderer.getCellRect(5, 3);
        // Each bar fills the part past the current ratio with the colour just set. With a width of
        // 60, stats[0] 30 and stats[1] 120, offset is 15 and 45 pixels are filled from x + 15.
        // Level upgrade 0 adds 50 to stats[1], which shrinks this ratio.
        int offset = rect[2] * GameCanvas.mainActor.stats[0] / GameCanvas.mainActor.stats[1];
        if (offset < 0) {
            offset = 0;
        }
        graphics.fillRect(rect[0] + offset, rect[1], rect[2] - offset, rect[3]);
        rect = UiRenderer.getCellRect(5, 4);
        // The second bar uses stats[2] over stats[3], and the third uses stats[35] over stats[11].
        // Unlike the first bar, neither offset is clamped at 0.
        offset = rect[2] * GameCanvas.mainActor.stats[2] / GameCanvas.mainActor.stats[3];
        graphics.fillRect(rect[0] + offset, rect[1], rect[2] - offset, rect[3]);
        rect = UiRenderer.getCellRect(5, 5);
        offset = rect[2] * GameCanvas.mainActor.stats[35] / GameCanvas.mainActor.stats[11];
        graphics.fillRect(rect[0] + offset, rect[1], rect[2] - offset, rect[3]);
        rect = UiRenderer.getCellRect(5, 10);
        // Shows the bag count for item 8, the product of potion recipe 0.
        GameUtil.drawDigits(graphics, GameCanvas.numberImages[1], PlayerUnit.getBagCount(PlayerUnit.findBagKey(8)) + "", rect[0] + rect[2], rect[1] + rect[3], Graphics.BOTTOM | Graphics.RIGHT, 10, 3);
        rect = UiRenderer.getCellRect(5, 7);
        // stats[24], stats[5] and stats[4] are the three stats that upgrades 3, 2 and 1 raise by
        // 2, 5 and 10 per level.
        GameUtil.drawDigits(graphics, GameCanvas.numberImages[1], GameCanvas.mainActor.stats[24] + "", rect[0], rect[1], Graphics.TOP | Graphics.LEFT, 10, 3);
        rect = UiRenderer.getCellRect(5, 8);
        GameUtil.drawDigits(graphics, GameCanvas.numberImages[1], GameCanvas.mainActor.stats[5] + "", rect[0], rect[1], Graphics.TOP | Graphics.LEFT, 10, 3);
        rect = UiRenderer.getCellRect(5, 9);
        GameUtil.drawDigits(graphics, GameCanvas.numberImages[1], GameCanvas.mainActor.stats[4] + "", rect[0], rect[1], Graphics.TOP | Graphics.HCENTER, 10, 3);
        if (GameCanvas.mainActor.deathCountdown > 0 && timerMode > 1) {
            UiRenderer.drawSpriteWithFrame(UiRenderer.statusSprite, graphics, 4, blinkPhase, 5, 13);
        }
        if (GameCanvas.mainActor.deathCountdown > 0 && timerMode > 1) {
            rect = UiRenderer.getCellRect(5, 14);
            graphics.setColor(15966);
            // The timer bar uses the same scheme, scaled by timerMode + 1. It is shown only while
            // deathCountdown > 0 and timerMode > 1.
            offset = rect[2] * GameCanvas.mainActor.deathCountdown / (timerMode + 1);
            graphics.fillRect(rect[0] + 1 + offset, rect[1], rect[2] - offset, rect[3]);
        }
    }

}

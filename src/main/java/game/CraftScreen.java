/*
 * Runs a full-screen menu with its own state machine: update reads keys each tick, render draws
 * the panel for the state on top of a state stack, and enterState moves between states and resets
 * that state's fields. State 1 is a crafting screen that either combines fixed recipes at set odds
 * or raises one of four levels kept in the main actor's stats, with a confirm prompt, a progress
 * bar and result messages. State 2 shows text pages built from QuestData, state 3 is a pause menu,
 * and state 6 moves a cursor over two item lists and hands the chosen result to the main actor.
 * Key 20480 confirms and key 8192 cancels or leaves throughout, and leaving always goes through
 * GameMainCanvas.setScene. drawHud, drawIcon and clearSelection are separate drawing helpers that
 * use the same actor stats and UiDraw sheets.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.AnimationPlayer;
import unnamed.Cell;
import unnamed.FileLoader;
import unnamed.FontSet;
import unnamed.GameData;
import unnamed.Inventory;
import unnamed.InputHandler;
import unnamed.QuestData;
import unnamed.Rect;
import unnamed.RecipeRegistry;
import unnamed.UiDraw;
import unnamed.UiManager;

public final class CraftScreen
{

    /**
     * The two lists that state 6 works over. ingredientBag is drawn from its category-1 entries
     * and navigated in phase 3, and resultBag from its category-4 entries in phase 2. Both hold
     * the ItemList references that were present when this class loaded.
     */
    private static ItemList ingredientBag = ItemList.primary;
    private static ItemList resultBag = ItemList.secondary;

    /**
     * update switches on this value while render reads stateStack[stackTop]; enterState sets both,
     * so they agree after every call to it.
     */
    private static int state;          //当前状态
    /**
     * Holds the states that have been entered. enterState never pushes a state that is already
     * present, so each value appears at most once; the array has room for 15.
     */
    private static int[] stateStack = new int[15];
    /**
     * -1 means empty. render indexes stateStack[stackTop], so enterState must run before the first
     * render.
     */
    private static int stackTop =  -1; //堆栈顶指针
    /**
     * One AnimationPlayer shared by every item slot. placeSprite moves it and sets its frame, so
     * each slot has to be drawn before the next placeSprite call.
     */
    public static AnimationPlayer cursorSprite;
    private static int menuIndex; //暂停菜单当前选项

    private static int menuY; //暂停菜单纵向位置
    /**
     * Three rows, matching the 0 to 2 range that menuIndex wraps over in update.
     */
    private static String[] menuLabels = { "继续游戏", "游戏帮助", "返回主菜单" };

    /**
     * Filled by enterState(2) from entries whose status is not 0: column 0 holds the title with a
     * suffix, column 1 the note.
     */
    private static String[][] recipeNames;
    /**
     * Title and note of the last status-0 entry that enterState(2) meets.
     */
    private static String[] selectedInfo;
    /**
     * true shows the selectedInfo page and false shows row 0 of recipeNames; keys 1 and 2 flip it.
     */
    private static boolean detailOpen;

    /**
     * true gives three recipes with fixed odds that consume items, false gives four level upgrades
     * whose odds fall as the level rises. enterState(1) reads it to set optionCount to 3 or 4.
     */
    public static boolean secondaryMode;

    private static int optionCount;//选项数量

    private static int selectedIndex; //当前选项位置

    /**
     * Set by refreshAvailability, and only in level mode, when stats[20 + selectedIndex] equals
     * 10.
     */
    private static boolean atMaxLevel; //是否最大等级
    private static boolean lacksMaterials; //是否缺少合成材料
    /**
     * Set by the first accepted confirm press. While it stays set, a later confirm press skips the
     * prompt and rolls at once; cancelling a prompt or message clears it.
     */
    private static boolean confirmPending; //是否要确认合成

    /**
     * Runs from 0 to 100 in steps of 4 while inProgress is set, and render shows it as a
     * percentage.
     */
    private static short progress;//进度条

    /**
     * 0 after a success, so the bar runs to 100; after a failure it is Dialog.randomBetween(30,
     * 95).
     */
    private static int successThreshold;//失败时进度停止值
    private static boolean inProgress;        //合成进行中
    private static boolean successFlag;        //合成成功
    private static boolean failFlag;        //已满级提示
    private static boolean missingFlag;        //缺少材料
    private static boolean failResult; //合成结果失败
    private static boolean confirmPrompt; //确认提示

    /**
     * 3 while the cursor is in ingredientBag and 2 while it is in resultBag; enterState(6) starts
     * at 3.
     */
    private static int phase;          //当前栏

    /**
     * Set together with confirmUse by a confirm press in phase 3, and cleared when the item text
     * is closed.
     */
    private static boolean itemUsedFlag = false;
    /**
     * Set by the first confirm on a filled result slot; while it is set, a second confirm takes
     * the item and cancel closes the prompt.
     */
    private static boolean pickingItem = false;
    /**
     * Shows notCraftableMessage; this is set when a high-grade item is picked while
     * mainActor.burden is above 0.
     */
    private static boolean showingNotUsable = false;
    /**
     * Shows usableMessage; this is set when a grade-9 item is picked while mainActor.burden is 0.
     */
    private static boolean showingMessage = false;
    private static String usableMessage = "强效药剂仅变身状态可用！";
    private static String unusableMessage = "该物品不可在此界面使用！";
    private static String notCraftableMessage = "目前不能变身";
    private static boolean confirmUse = false;
    private static boolean unusedFlag = false;


    public static boolean enabled;

    /**
     * drawHud draws the gauge only when this exceeds 1, and uses listCount + 1 as the gauge's
     * denominator.
     */
    public static int listCount;


    /**
     * Cycled by drawHud through 1, 2, 3 and 0; it selects the frame of the animated bars.
     */
    private static byte frameTick;
    /**
     * Counts drawHud calls up to 10, after which the HUD frames start to animate.
     */
    private static byte animStep;

    /**
     * Resets the HUD counters, listCount and enabled at class load.
     */
    static
    {
        int[] buffer = {0, 0, 0, 0};
        enabled = false;
        listCount = 0;
        frameTick = 0;
        animStep = 0;
    }

    /**
     * Moves the shared cursorSprite to a slot centre and sets its frame to level, which drawSlots
     * passes as the item grade. The image is loaded from amn.bin on first need and the player is
     * built once, then only moved. A level of -1 returns early, so the sprite keeps whatever
     * position and frame the previous slot gave it.
     */
    private static void placeSprite(final int x, final int y, final int level)
    {
        if (level == -1)
        {
            return;
        }
        final short index = GameData.assetIndex;
        if (GameData.assetImages[index] == null)
        {
            // Loads only while the image slot for GameData.assetIndex is empty, filling
            // GameData.assetImages and GameData.cells.
            FileLoader.load("amn.bin", new int[]{index}, GameData.assetImages, GameData.cells);
        }
        if (CraftScreen.cursorSprite == null)
        {
            CraftScreen.cursorSprite = new AnimationPlayer(GameData.assetImages[index], x, y, level);
            // On creation, the loader's active cell table is pointed at GameData.cells, as render
            // also does every frame.
            final Cell[] cells;
            final Cell[] array = cells = GameData.cells;
            FileLoader.activeCells = array;
        }
        CraftScreen.cursorSprite.setX(x);
        CraftScreen.cursorSprite.setY(y);
        CraftScreen.cursorSprite.setFrame(level);
    }



    /**
     * Handles one tick of input for the current state. Most branches end the tick with break while
     * a prompt or message is open, so only one prompt at a time reacts to keys.
     */
    public static void update()
    {
        switch (state)
        {
            case 0:
            {
                // State 0 only waits for the cancel key and then returns to scene 4.
                if (InputHandler.pressed(8192))
                {
                    GameMainCanvas.setScene(4);
                    InputHandler.clear();
                }

                break;
            }
            case 1:
            {
                final Inventory actor = GameMainCanvas.mainActor;
                // While the bar runs every key is ignored, because this branch always ends the
                // tick with break.
                if (inProgress) //合成进度推进
                {
                    // The bar advances 4 per tick, so from 0 it reaches exactly 100 after 25
                    // ticks. A failed roll stops it at the first multiple of 4 at or past
                    // successThreshold, for example 48 for a threshold of 47. Only the 0 set on
                    // success lets it run to 100.
                    progress += 4;
                    if (progress >= 100)
                    {
                        inProgress = false;
                    } else if (successThreshold > 0 && progress >= successThreshold)
                    {
                        inProgress = false;
                    }
                    // The level bonus is added in the one tick in which the bar reaches 100, since
                    // inProgress is cleared in that same tick. A failed roll stops the bar short
                    // of 100 and adds nothing. For example, a completed upgrade of option 1 adds
                    // 10 to stats[4].
                    if (progress >= 100 && !CraftScreen.secondaryMode)
                    {
                        switch (selectedIndex)
                        {
                            case 0:
                                GameMainCanvas.mainActor.stats[1] += 50;
                                break;
                            case 1:
                                GameMainCanvas.mainActor.stats[4] += 10;
                                break;
                            case 2:
                                GameMainCanvas.mainActor.stats[5] += 5;
                                break;
                            case 3:
                                GameMainCanvas.mainActor.stats[24] += 2;
                                break;
                        }
                    }
                    break;
                }

                // This prompt is opened by the first confirm press. Confirm rolls, cancel clears
                // both the prompt and confirmPending, and any other key keeps the prompt open.
                if (confirmPrompt)
                {
                    if (!InputHandler.pressed(20480))
                    {
                        if (InputHandler.pressed(8192)) //取消
                        {
                            confirmPrompt = false;
                            confirmPending = false;
                            InputHandler.clear();
                        }
                        break;
                    }
                    //确认
                    confirmPrompt = false;
                    // The roll comes from Dialog.randomBetween(0, 100), and an option succeeds
                    // when the roll is below its chance, so a higher chance means better odds.
                    final int roll = Dialog.randomBetween(0, 100);
                    if (CraftScreen.secondaryMode)
                    {
                        // In secondary mode, rows 0 to 2 of ItemDef.recipeIds name the two
                        // ingredient ids, and ItemDef.find(1, 8 + selectedIndex) is the definition
                        // passed to Inventory.consume. Both ingredients are checked again through
                        // actor.has, and if either is missing the missing-materials message shows
                        // instead of a roll.
                        final ItemDef recipe = ItemDef.find(1, (short) (8 + CraftScreen.selectedIndex));
                        if (actor.has(Inventory.idOf(ItemDef.recipeIds[CraftScreen.selectedIndex][0]))
                                && actor.has(Inventory.idOf(ItemDef.recipeIds[CraftScreen.selectedIndex][1])))
                        {
                            boolean succeeded;
                            succeeded = false;
                            // The odds are fixed: option 0 succeeds below 80, option 1 below 50
                            // and option 2 below 30. Any other index leaves succeeded false.
                            switch (CraftScreen.selectedIndex)
                            {
                                case 0:
                                    if (roll < 80)
                                    {
                                        succeeded = true;
                                    }
                                    break;
                                case 1:
                                    if (roll < 50)
                                    {
                                        succeeded = true;
                                    }
                                    break;
                                case 2:
                                    if (roll < 30)
                                    {
                                        succeeded = true;
                                    }
                                    break;
                            }
                            if (succeeded)
                            {
                                successFlag = true;
                                // Inventory.consume is called only on the success path; a failure
                                // runs the bar without consuming.
                                Inventory.consume(recipe);
                                progress = 0;
                                successThreshold = 0;
                                inProgress = true;
                            } else
                            {
                                failResult = true;
                                progress = 0;
                                successThreshold = Dialog.randomBetween(30, 95);
                                inProgress = true;
                            }
                        } else
                        {
                            missingFlag = true;
                            break;
                        }
                    } else
                    {
                        // Level mode uses recipeIds rows 3 to 6, one per option, and reads the
                        // level from stats[20 + selectedIndex].
                        if (actor.has(Inventory.idOf(ItemDef.recipeIds[3 + CraftScreen.selectedIndex][0]))
                                && actor.has(Inventory.idOf(ItemDef.recipeIds[3 + CraftScreen.selectedIndex][1])))
                        {
                            // The chance falls by 10 points per level. At level 3 the roll must be
                            // below 70, and at level 10 below 0. On success the level is raised
                            // before the bar starts, so the success text that render builds
                            // already shows the new level.
                            if (roll < 100 - GameMainCanvas.mainActor.stats[20 + selectedIndex] * 10)
                            {
                                final Actor mainActor = GameMainCanvas.mainActor;
                                ++mainActor.stats[20 + selectedIndex];
                                successFlag = true;
                                progress = 0;
                                successThreshold = 0;
                                inProgress = true;
                            } else
                            {
                                failResult = true;
                                progress = 0;
                                successThreshold = Dialog.randomBetween(30, 95);
                                inProgress = true;
                                break;
                            }
                        } else
                        {
                            missingFlag = true;
                            break;
                        }
                    }
                    // Clears the confirming press before the message checks below, which test the
                    // same keys.
                    InputHandler.clear();
                }

                // missingFlag is cleared first because render checks it before successFlag.
                // Confirm closes the message but keeps confirmPending and falls through to the
                // confirm handling at the bottom, so another attempt can start without the prompt.
                // Cancel closes the message and clears confirmPending.
                if (successFlag) //成功提醒
                {
                    missingFlag = false;
                    if (!InputHandler.pressed(20480))
                    {
                        if (InputHandler.pressed(8192))
                        {
                            successFlag = false;
                            confirmPending = false;
                        }
                        break;
                    }
                    successFlag = false;
                }
                // The missing-materials and max-level messages close on any key and also clear
                // confirmPending, so the next confirm opens the prompt again.
                if (missingFlag) //缺少提醒
                {
                    if (InputHandler.pressed())
                    {
                        missingFlag = false;
                        confirmPending = false;
                    }
                    break;
                }
                if (failFlag) //满级提醒
                {
                    if (InputHandler.pressed())
                    {
                        failFlag = false;
                        confirmPending = false;
                    }
                    break;
                }
                // Works like the success message: confirm lets the tick reach the confirm handling
                // with confirmPending still set, which rolls again at once.
                if (failResult) //失败提醒
                {
                    if (!InputHandler.pressed(20480))
                    {
                        if (InputHandler.pressed(8192))
                        {
                            failResult = false;
                            confirmPending = false;
                        }
                        break;
                    }
                    failResult = false;
                }

                // Cancel goes to scene 16 when the screen was opened from scene 15, 16 or 18, and
                // to scene 4 otherwise; state 6 uses the same rule.
                if (InputHandler.pressed(8192))
                {
                    if (GameMainCanvas.prevSceneId == 15 || GameMainCanvas.prevSceneId == 16 || GameMainCanvas.prevSceneId == 18)
                    {
                        GameMainCanvas.setScene(16);
                    } else
                    {
                        GameMainCanvas.setScene(4);
                    }
                }

                // Keys 1 and 2 move the selection and wrap. With 3 options, moving back from 0
                // gives 2 and moving forward from 2 gives 0.
                if (InputHandler.pressed(1))
                {
                    --selectedIndex;
                    if (selectedIndex < 0)
                    {
                        selectedIndex = optionCount - 1;
                    }
                } else if (InputHandler.pressed(2))
                {
                    ++selectedIndex;
                    if (selectedIndex >= optionCount)
                    {
                        selectedIndex = 0;
                    }
                }
                // Availability is recomputed on every idle tick, so the confirm check below sees
                // the flags for the option that is now selected.
                refreshAvailability();

                // A confirm press is refused with a message at max level or when materials are
                // missing. The first accepted press only opens the prompt, and only when
                // confirmPending is already set does it roll here.
                if (InputHandler.pressed(20480)) //确认
                {
                    if (atMaxLevel)
                    {
                        failFlag = true;
                        break;
                    }
                    if (lacksMaterials)
                    {
                        missingFlag = true;
                        break;
                    }
                    if (!confirmPending)
                    {
                        confirmPending = true;
                        confirmPrompt = true;
                        break;
                    }

                    // Uses the same roll and outcomes as the prompt branch above; the two copies
                    // have to change together when odds or effects change.
                    final int roll = Dialog.randomBetween(0, 100);
                    if (CraftScreen.secondaryMode)
                    {
                        final ItemDef recipe = ItemDef.find(1, (short) (8 + CraftScreen.selectedIndex));
                        if (actor.has(Inventory.idOf(ItemDef.recipeIds[CraftScreen.selectedIndex][0]))
                                && actor.has(Inventory.idOf(ItemDef.recipeIds[CraftScreen.selectedIndex][1])))
                        {
                            boolean succeeded;
                            succeeded = false;
                            switch (CraftScreen.selectedIndex)
                            {

                                case 0:
                                    if (roll < 80)
                                    {
                                        succeeded = true;
                                    }
                                    break;
                                case 1:
                                    if (roll < 50)
                                    {
                                        succeeded = true;
                                    }
                                    break;
                                case 2:
                                    if (roll < 30)
                                    {
                                        succeeded = true;
                                    }
                                    break;
                            }
                            if (succeeded)
                            {
                                successFlag = true;
                                Inventory.consume(recipe);
                                progress = 0;
                                successThreshold = 0;
                                inProgress = true;
                                break;
                            }
                            failResult = true;
                            progress = 0;
                            successThreshold = Dialog.randomBetween(30, 95);
                            inProgress = true;
                            break;
                        } else
                        {
                            missingFlag = true;
                            break;
                        }
                    } else
                    {
                        if (actor.has(Inventory.idOf(ItemDef.recipeIds[3 + CraftScreen.selectedIndex][0]))
                                && actor.has(Inventory.idOf(ItemDef.recipeIds[3 + CraftScreen.selectedIndex][1])))
                        {
                            if (roll < 100 - GameMainCanvas.mainActor.stats[20 + selectedIndex] * 10)
                            {
                                final Actor mainActor = GameMainCanvas.mainActor;
                                ++mainActor.stats[20 + selectedIndex];
                                successFlag = true;
                                progress = 0;
                                successThreshold = 0;
                                inProgress = true;
                                break;
                            }
                            failResult = true;
                            progress = 0;
                            successThreshold = Dialog.randomBetween(30, 95);
                            inProgress = true;
                            break;
                        } else
                        {
                            missingFlag = true;
                            break;
                        }
                    }
                }
                break;
            }
            case 2:
            {
                // Cancel or key 1024 returns to scene 4. Keys 1 and 2 flip between the two text
                // pages, and input is cleared after each flip.
                if (InputHandler.pressed(8192) || InputHandler.pressed(1024))
                {
                    GameMainCanvas.setScene(4);
                }
                if (InputHandler.pressed(1) || InputHandler.pressed(2))
                {
                    InputHandler.clear();
                    detailOpen = !detailOpen;
                }
                break;
            }
            case 3: //暂停菜单
            {
                // Keys 2 or 8 step down and keys 1 or 4 step up through the three rows, wrapping
                // at both ends.
                if (InputHandler.pressed(2) || InputHandler.pressed(8))
                {
                    ++menuIndex;
                    if (menuIndex > 2)
                    {
                        menuIndex = 0;
                    }
                } else if (InputHandler.pressed(1) || InputHandler.pressed(4))
                {
                    --menuIndex;
                    if (menuIndex < 0)
                    {
                        menuIndex = 2;
                    }
                }
                if (InputHandler.pressed(20480))
                {
                    switch (menuIndex)
                    {
                        case 0:
                            // Resume returns to the previous scene only when it was scene 4 or 16,
                            // and otherwise falls back to scene 4.
                            if (GameMainCanvas.prevSceneId == 4 || GameMainCanvas.prevSceneId == 16)
                            {
                                GameMainCanvas.setScene(GameMainCanvas.prevSceneId);
                            } else
                            {
                                GameMainCanvas.setScene(4);
                            }
                            break;
                        case 1:
                            GameMainCanvas.setScene(9);
                            break;
                        case 2:
                            GameMainCanvas.setScene(5);
                            break;
                    }
                } else if (InputHandler.pressed(8192))
                {
                    GameMainCanvas.setScene(4);
                }
                break;
            }
            case 6: //物品选择
            {
                // With both lists empty, only cancel is handled, using the scene 15, 16 or 18
                // rule.
                if (ingredientBag.size() <= 0 && resultBag.size() <= 0)
                {
                    if (InputHandler.pressed(8192))
                    {
                        if (GameMainCanvas.prevSceneId == 15 || GameMainCanvas.prevSceneId == 16 || GameMainCanvas.prevSceneId == 18)
                        {
                            GameMainCanvas.setScene(16);
                        } else
                        {
                            GameMainCanvas.setScene(4);
                        }
                    }
                    break;
                }
                // Phase 3 handles the ingredient list; if that list is empty, control passes to
                // phase 2 and that phase handles the next tick.
                if (CraftScreen.phase == 3) {
                    if (ingredientBag.size() <= 0) {
                        phase = 2;
                        break;
                    }
                    // confirmUse shows the selected item's text through drawSlots. Any key closes
                    // it and clears itemUsedFlag.
                    if (confirmUse) {
                        if (InputHandler.pressed()) {
                            confirmUse = false;
                            itemUsedFlag = false;
                        }
                        break;
                    }
                    // Confirm here only shows the item's text; this branch neither adds nor uses
                    // an item.
                    if (InputHandler.pressed(20480) && !itemUsedFlag) {
                        itemUsedFlag = true;
                        confirmUse = true;
                        break;
                    }

                    if (!itemUsedFlag) {
                        // Key 4 steps forward, and from the last item it moves to the start of
                        // resultBag. Key 8 steps back, and from the first item it moves to the end
                        // of resultBag.
                        if (InputHandler.pressed(4)) {
                            if (ingredientBag.cursor >= ingredientBag.size() - 1) {
                                phase = 2;
                                resultBag.cursor = 0;
                                break;
                            }
                            ingredientBag.cursor++;
                        }
                        if (InputHandler.pressed(8)) {
                            if (ingredientBag.cursor <= 0) {
                                phase = 2;
                                resultBag.cursor = resultBag.size()-1;
                                break;
                            }
                            ingredientBag.cursor--;
                        }
                        // Keys 2 and 1 jump four entries when itemAt finds an item there. If
                        // nothing is there, key 2 moves to the end of resultBag and key 1 leaves
                        // the cursor where it is.
                        if (InputHandler.pressed(2)) {
                            if (ingredientBag.itemAt(ingredientBag.cursor-4)==null) {
                                phase = 2;
                                resultBag.cursor =resultBag.size()-1;
                                break;
                            } else ingredientBag.cursor -= 4;
                        }
                        if (InputHandler.pressed(1)) {

                            if (ingredientBag.itemAt(ingredientBag.cursor+4)==null) {

                            } else ingredientBag.cursor += 4;
                        }
                    }
                    if(InputHandler.pressed(8192)) {

                        if (itemUsedFlag) {
                            itemUsedFlag = false;
                            break;
                        }
                        if (GameMainCanvas.prevSceneId ==15||GameMainCanvas.prevSceneId ==16||GameMainCanvas.prevSceneId ==18) {
                            GameMainCanvas.setScene(16);
                        }
                        else  GameMainCanvas.setScene(4);

                    }
                }
                // Phase 2 handles the result list. Any open message comes first and closes on any
                // key.
                if (CraftScreen.phase == 2) {
                    if (showingNotUsable) {
                        if (InputHandler.pressed()) showingNotUsable = false;
                        break;
                    }
                    if (showingMessage) {
                        if (InputHandler.pressed()) showingMessage = false;
                        break;
                    }
                    if (confirmUse) {
                        if (InputHandler.pressed()) confirmUse = false;
                        break;
                    }
                    if (resultBag.size() <= 0) {
                        phase = 3;
                        break;
                    }
                    // The first confirm on a filled slot only opens the pickingItem prompt and
                    // ends the tick, so the same press cannot also take the item.
                    if (InputHandler.pressed(20480)) {
                        if (resultBag.current() == null) {
                            break;
                        }
                        if (!pickingItem) {
                            pickingItem = true;
                            break;
                        }
                    }
                    if (pickingItem) {
                        if (InputHandler.pressed(20480)) {

                            // grade() - 8 decides how the item is handled. Above 2 (grade 11 and
                            // up), the item is given only while burden is not above 0, and then
                            // the screen closes. At 1 (grade 9), a burden of 0 shows
                            // usableMessage; otherwise the item is given and the screen stays
                            // open. At 2 (grade 10), forcedUse is set, the item is given and the
                            // screen closes. At any lower grade, the item is given and the screen
                            // stays open.
                            if (resultBag.current().grade() - 8 > 2) {

                                if (GameMainCanvas.mainActor.burden > 0) {
                                    showingNotUsable = true;
                                    pickingItem = false;
                                    break;
                                }
                                GameMainCanvas.mainActor.addItem(resultBag.current());
                                resultBag.refresh();
                                pickingItem = false;
                                if (GameMainCanvas.prevSceneId == 15 || GameMainCanvas.prevSceneId == 16 || GameMainCanvas.prevSceneId == 18) {
                                    GameMainCanvas.setScene(16);
                                } else GameMainCanvas.setScene(4);
                                break;
                            } else if (resultBag.current().grade() - 8 == 1) {
                                if (GameMainCanvas.mainActor.burden != 0) {
                                } else {
                                    showingMessage = true;
                                    pickingItem = false;
                                    break;
                                }
                            } else if (resultBag.current().grade() - 8 == 2) {
                                GameMainCanvas.mainActor.forcedUse = true;
                                GameMainCanvas.mainActor.addItem(resultBag.current());
                                resultBag.refresh();
                                pickingItem = false;
                                if (GameMainCanvas.prevSceneId == 15 || GameMainCanvas.prevSceneId == 16 || GameMainCanvas.prevSceneId == 18) {
                                    GameMainCanvas.setScene(16);
                                } else GameMainCanvas.setScene(4);
                                break;
                            }
                            GameMainCanvas.mainActor.addItem(resultBag.current());
                            resultBag.refresh();
                            pickingItem = false;
                        } else {
                            if (InputHandler.pressed(8192)) {
                                pickingItem = false;
                                break;
                            }
                        }
                    }
                    // Moves the cursor like phase 3 does. Key 4 past the end goes to the start of
                    // ingredientBag, and key 8 before the start goes to its end. Key 2 jumps back
                    // four or stays put. Key 1 jumps forward four, or, with nothing there, moves
                    // to the end of ingredientBag.
                    if (!pickingItem) {
                        if (InputHandler.pressed(4)) {
                            if (resultBag.cursor >= resultBag.size() - 1) {
                                ingredientBag.cursor = 0;
                                phase = 3;
                                break;
                            }
                            resultBag.cursor++;
                        }
                        if (InputHandler.pressed(8)) {
                            if (resultBag.cursor <= 0) {
                                ingredientBag.cursor = ingredientBag.size()-1;
                                phase = 3;
                                break;
                            }
                            resultBag.cursor--;
                        }
                        if (InputHandler.pressed(2)) {
                            if (resultBag.itemAt(resultBag.cursor-4)==null) {

                            } else resultBag.cursor -= 4;
                        }
                        if (InputHandler.pressed(1)) {

                            if (resultBag.itemAt(resultBag.cursor+4)==null) {
                                ingredientBag.cursor = ingredientBag.size()-1;
                                phase = 3;
                                break;
                            } else resultBag.cursor += 4;

                        }
                    }
                    if(InputHandler.pressed(8192)) {

                        if (pickingItem) {
                            pickingItem = false;
                            break;
                        }
                        if (GameMainCanvas.prevSceneId ==15||GameMainCanvas.prevSceneId ==16||GameMainCanvas.prevSceneId ==18) {
                            GameMainCanvas.setScene(16);
                        }
                        else  GameMainCanvas.setScene(4);

                    }
                }
                break;
            }
        }
        // Any key press, in any state, resets UiDraw.idleTicks.
        if (InputHandler.pressed())
        {
            UiDraw.idleTicks = 0;
        }
    }

    /**
     * Draws the game world under a full-screen overlay, then the panel for the state on top of the
     * stack. In state 1 at most one prompt is drawn per frame, chosen in this order: missing
     * materials, max level, progress bar, failure, confirm prompt, success.
     */
    public static void render(final Graphics graphics)
    {
        GameMainCanvas.fillScreen(graphics, 0);
        final Cell[] cells;
        final Cell[] array = cells = GameData.cells;
        FileLoader.activeCells = array;
        GameMainCanvas.drawActors(graphics);

        graphics.setClip(0, 0, 240, 320);
        Dialog.fillBox(graphics, 0, 0, 240, 320, 620756992);
        graphics.setFont(FontSet.font);
        // Reads the stack top rather than state. enterState keeps the two equal, and stackTop must
        // not be -1 here.
        final int screen = stateStack[stackTop];
        final Graphics pane = graphics;
        switch (screen)
        {
            case 1:
            {
                final Graphics paneCopy = pane;
                if (secondaryMode)
                {
                    // The frame row differs between the two modes, while the icon follows
                    // selectedIndex offset by 2.
                    UiDraw.drawFrame(UiDraw.frameSheet, paneCopy, 3, 1, 1, 1);
                    UiDraw.drawSprite(UiDraw.iconSheet, paneCopy, 6, 1, 2 + selectedIndex);
                } else
                {
                    UiDraw.drawFrame(UiDraw.frameSheet, paneCopy, 3, 0, 1, 1);

                    UiDraw.drawSprite(UiDraw.iconSheet, paneCopy, 6, 1, 2 + selectedIndex);
                }
                if (missingFlag)
                {
                    Dialog.drawPrompt(paneCopy, ItemDef.messages[23][0], null, null, 65280, 0);
                    break;
                }
                if (failFlag)
                {
                    Dialog.drawPrompt(paneCopy, ItemDef.messages[42 + selectedIndex][0] + GameMainCanvas.mainActor.stats[20 + selectedIndex] + ",已经满级", null, null, 65280, 0);
                    break;
                }
                if (inProgress)
                {
                    Dialog.drawPrompt(paneCopy, "合成进行中..." + progress + "%", null, null, 65280, 0);
                    break;
                }
                if (failResult)
                {
                    Dialog.drawPrompt(paneCopy, ItemDef.messages[22][0], "是", "否", 65280, 0);
                    break;
                }
                if (confirmPrompt)
                {
                    if (CraftScreen.secondaryMode)
                    {
                        Dialog.drawPrompt(paneCopy, ItemDef.messages[16 + selectedIndex][0], "是", "否", 65280, 0);
                        break;
                    }
                    // Level 0 uses a fixed first-upgrade text. At other levels the text shows the
                    // level, gain times level, and the chance. For option 1 at level 3 that gives
                    // 30 and 70%. gain matches the bonus that update adds for each completed
                    // upgrade.
                    if (GameMainCanvas.mainActor.stats[20 + selectedIndex] == 0)
                    {
                        Dialog.drawPrompt(paneCopy, ItemDef.messages[25 + selectedIndex][0], "是", "否", 65280, 0);
                        break;
                    }
                    int gain = 0;
                    final int chance = 100 - GameMainCanvas.mainActor.stats[20 + selectedIndex] * 10;
                    switch (selectedIndex)
                    {
                        case 0:
                            gain = 50;
                            break;
                        case 1:
                            gain = 10;
                            break;
                        case 2:
                            gain = 5;
                            break;
                        case 3:
                            gain = 2;
                            break;
                    }
                    Dialog.drawPrompt(paneCopy, "当前等级" + GameMainCanvas.mainActor.stats[20 + selectedIndex] + ItemDef.messages[34 + selectedIndex][0] + gain * GameMainCanvas.mainActor.stats[20 + selectedIndex] + ItemDef.messages[38 + selectedIndex][0] + chance + "%", "是", "否", 65280, 0);
                    break;
                }
                if (successFlag)
                {
                    if (CraftScreen.secondaryMode)
                    {
                        Dialog.drawPrompt(paneCopy, ItemDef.messages[19 + selectedIndex][0], "是", "否", 65280, 0);
                        break;
                    }
                    if (GameMainCanvas.mainActor.stats[20 + selectedIndex] == 0)
                    {
                        Dialog.drawPrompt(paneCopy, ItemDef.messages[25 + selectedIndex][0], "是", "否", 65280, 0);
                        break;
                    }
                    // At level 10 the max-level text is shown and confirmPending is cleared here
                    // in render. The next confirm then reaches the atMaxLevel check in update
                    // instead of rolling.
                    if (GameMainCanvas.mainActor.stats[20 + selectedIndex] == 10)
                    {
                        Dialog.drawPrompt(paneCopy, ItemDef.messages[42 + selectedIndex][0] + GameMainCanvas.mainActor.stats[20 + selectedIndex] + ",已经满级", null, null, 65280, 0);
                        confirmPending = false;
                        break;
                    }
                    int gain = 0;
                    final int chance = 100 - GameMainCanvas.mainActor.stats[20 + selectedIndex] * 10;
                    switch (selectedIndex)
                    {
                        case 0:
                            gain = 50;
                            break;
                        case 1:
                            gain = 10;
                            break;
                        case 2:
                            gain = 5;
                            break;
                        case 3:
                            gain = 2;
                            break;
                    }
                    // Shows the new level, gain times level, and the chance for the next attempt,
                    // for example 60% after reaching level 4.
                    Dialog.drawPrompt(paneCopy, ItemDef.messages[42 + selectedIndex][0] + GameMainCanvas.mainActor.stats[20 + selectedIndex] + ItemDef.messages[34 + selectedIndex][0] + (gain * GameMainCanvas.mainActor.stats[20 + selectedIndex]) + "&是否继续升级？成功率" + chance + "%", "是", "否", 65280, 0);
                    break;
                }
                break;
            }
            case 2:
            {
                final Graphics paneCopy = pane;

                // detailOpen picks between the selectedInfo page and row 0 of recipeNames. Each
                // page draws its title in a slot rectangle and its note on row 4.
                if (detailOpen)
                {
                    UiDraw.drawFrame(UiDraw.frameSheet, paneCopy, 2, 0, 2, 1);
                    final short[] bounds = UiDraw.slotBounds(2, 2);
                    final Rect rect = new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
                    UiDraw.drawText(paneCopy, CraftScreen.selectedInfo[0], rect, 15984538, -1, 0);
                    UiDraw.drawTextAt(paneCopy, CraftScreen.selectedInfo[1], 2, 4, UiDraw.rowY(2, 4), 15984538, -1, 0, 1);
                } else
                {

                    UiDraw.drawFrame(UiDraw.frameSheet, paneCopy, 2, 1, 2, 1);
                    final short[] bounds = UiDraw.slotBounds(2, 3);
                    final Rect rect = new Rect(bounds[0], bounds[1], bounds[2], bounds[3]);
                    UiDraw.drawText(paneCopy, CraftScreen.recipeNames[0][0], rect, 15984538, -1, 0);
                    UiDraw.drawTextAt(paneCopy, CraftScreen.recipeNames[0][1], 2, 4, UiDraw.rowY(2, 4), 15984538, -1, 0, 1);

                }
                break;
            }
            case 3:
            {
                final Graphics paneCopy = pane;
                // Rows are drawn from menuY + 6 and spaced lineHeight + 5 apart, and the row at
                // menuIndex gets the highlight colour.
                UiManager.drawPanel(pane, 70, 80, 100, 123, 16777215, 0);
                int unused = 0;
                for (int row = 0; row < CraftScreen.menuLabels.length; ++row)
                {
                    int color;
                    if (menuIndex == row)
                    {
                        color = 16711692;
                    } else
                    {
                        color = 16764672;
                    }
                    Dialog.drawCaptionText(paneCopy, CraftScreen.menuLabels[row], 120, CraftScreen.menuY + 6 + (FontSet.lineHeight + 5) * row, 17, color, 9262607);
                }
                break;
            }

            case 6:
            {
                CraftScreen.drawSlots(pane);
                break;
            }
        }
        // The pause state also gets a bottom strip with two icons, one near each side.
        if (stateStack[stackTop] == 3)
        {
            Dialog.fillBox(graphics, 0, 290, 240, 30, -1342177280);
            UiDraw.drawTile(UiDraw.iconSheet, graphics, 15, 0, 0, 25, 305, false);
            UiDraw.drawTile(UiDraw.iconSheet, graphics, 15, 1, 1, 215, 305, false);
        }
    }

    /**
     * Switches to newState. If newState is already on the stack, everything above it is dropped;
     * otherwise it is pushed. Either way state ends equal to the stack top, and the switch below
     * resets that state's fields, so re-entering a state resets it too. For example, stack [3,1]
     * with 6 entered becomes [3,1,6], and entering 3 then gives [3].
     */
    public static void enterState(final int newState)
    {
        boolean found = false;
        for (int i = 0; i <= CraftScreen.stackTop; ++i)
        {
            if (CraftScreen.stateStack[i] == newState)
            {
                found = true;
                CraftScreen.stackTop = i;
                CraftScreen.state = CraftScreen.stateStack[CraftScreen.stackTop];
                if (CraftScreen.stackTop > 0)
                {
                }
                break;
            }
        }
        if (!found)
        {
            CraftScreen.state = newState;
            ++CraftScreen.stackTop;
            CraftScreen.stateStack[CraftScreen.stackTop] = CraftScreen.state;
        }
        switch (state)
        {
            case 1:
            {
                // Selection goes back to option 0, the option count becomes 3 or 4 depending on
                // mode, and the pending flags are cleared before availability is computed.
                CraftScreen.progress = 0;
                CraftScreen.successThreshold = 0;
                selectedIndex = 0;
                if (CraftScreen.secondaryMode)
                {
                    optionCount = 3;
                } else
                {
                    optionCount = 4;
                }
                lacksMaterials = false;
                atMaxLevel = false;
                confirmPending = false;
                inProgress = false;
                refreshAvailability();
                break;
            }
            case 2:
            {
                // Every entry with status 0 writes into selectedInfo, so the last one in ids wins,
                // while the other entries fill recipeNames in order from row 0. A title gets one
                // suffix when step is 99 and the other suffix otherwise. recipeNames has one spare
                // row. Row 0 stays null when every entry has status 0, and selectedInfo stays null
                // when none does.
                final int[] ids = RecipeRegistry.unlockedIds();
                recipeNames = new String[ids.length + 1][2];
                selectedInfo = new String[2];
                int rowIndex = 0;
                for (int i = 0; i < ids.length; ++i)
                {
                    if (QuestData.entries[ids[i]].status == 0)
                    {
                        selectedInfo[0] = QuestData.entries[ids[i]].title;
                        if (QuestData.entries[ids[i]].step == 99)
                        {
                            final StringBuffer append = new StringBuffer().append(selectedInfo[0]);
                            final String[] selectedInfo = CraftScreen.selectedInfo;
                            final int titleIdx = 0;
                            selectedInfo[titleIdx] = append.append("(未提交)").toString();
                        } else
                        {
                            final StringBuffer append2 = new StringBuffer().append(selectedInfo[0]);
                            final String[] selectedInfo2 = CraftScreen.selectedInfo;
                            final int titleIdx = 0;
                            selectedInfo2[titleIdx] = append2.append("(未完成)").toString();
                        }
                        selectedInfo[1] = QuestData.entries[ids[i]].note;
                    } else
                    {
                        recipeNames[rowIndex][0] = QuestData.entries[ids[i]].title;
                        if (QuestData.entries[ids[i]].step == 99)
                        {
                            final StringBuffer append3 = new StringBuffer().append(recipeNames[rowIndex][0]);
                            final String[] array = recipeNames[rowIndex];
                            final int titleIdx = 0;
                            array[titleIdx] = append3.append("(未提交)").toString();
                        } else
                        {
                            final StringBuffer append4 = new StringBuffer().append(recipeNames[rowIndex][0]);
                            final String[] array2 = recipeNames[rowIndex];
                            final int titleIdx = 0;
                            array2[titleIdx] = append4.append("(未完成)").toString();
                        }
                        recipeNames[rowIndex][1] = QuestData.entries[ids[i]].note;
                        ++rowIndex;
                    }
                }
                // Resets the UiDraw hover and selection and opens on the selectedInfo page.
                UiDraw.hoverIndex = -1;
                UiDraw.select(0);
                detailOpen = true;
                break;
            }
            case 3:
            {
                menuIndex = 0;
                // Centres the menu vertically. For example, with 3 items and a line height of 16:
                // (320 - 63 - 20) / 2 - 10 = 108. The height is taken from
                // GameMainCanvas.pauseMenuItems, while render draws CraftScreen.menuLabels.
                menuY = ((320 - GameMainCanvas.pauseMenuItems.length * (FontSet.lineHeight + 5)) - 20) / 2 - 10;
                break;
            }
            case 6: {
                // Clears all item-screen prompts and starts in the ingredient list. Both cursors
                // go to the last entry, which drawSlots places in the first slot of each group.
                itemUsedFlag = false;
                pickingItem = false;
                confirmUse = false;
                unusedFlag= false;
                phase = 3;
                ingredientBag.setMode(3);
                resultBag.setMode(2);
                ingredientBag.cursor = ingredientBag.size() - 1;
                resultBag.cursor =  resultBag.size()-1;
                break;
            }
        }
    }

    /**
     * Sets lacksMaterials when either ingredient of the selected option has an Inventory count of
     * 0, and in level mode sets atMaxLevel at level 10. In secondary mode atMaxLevel keeps its
     * previous value; enterState(1) clears it.
     */
    private static void refreshAvailability()
    {
        final Actor actor = GameMainCanvas.mainActor;
        if (CraftScreen.secondaryMode)
        {
            if (Inventory.countOf(Inventory.idOf(ItemDef.recipeIds[selectedIndex][0])) > 0 && Inventory.countOf(Inventory.idOf(ItemDef.recipeIds[selectedIndex][1])) > 0)
            {
                lacksMaterials = false;
            } else
            {
                lacksMaterials = true;
            }
        } else
        {

            int level =actor.stats[20 + selectedIndex];
            if (level == 10)
            {
                atMaxLevel = true;
            } else
            {
                atMaxLevel = false;
            }
            if (Inventory.countOf(Inventory.idOf(ItemDef.recipeIds[3 + selectedIndex][0])) > 0 && Inventory.countOf(Inventory.idOf(ItemDef.recipeIds[3 + selectedIndex][1])) > 0)
            {
                lacksMaterials = false;
            } else
            {
                lacksMaterials = true;
            }
        }
    }

    /**
     * Draws both lists as slot groups with the shared cursorSprite, marks the cursor entry of the
     * active phase and keeps it as selected for the prompts. Each loop runs from the last entry
     * down and stops at the first entry whose category differs: 1 for ingredients, 4 for results.
     * Slot numbers rise as the index falls. With 3 ingredients, entry 2 uses slot 2 and entry 0
     * uses slot 4, with names 16 slots later. Results start at slot 10 and their names at slot 26.
     */
    private static void drawSlots(final Graphics graphics)
    {
        UiDraw.drawBackdrop(graphics, 6, 1);

        ItemDef selected = null;
        Object unusedEntry = null;
        final Image iconSource = GameMainCanvas.numberImages[3];
        ItemDef entry;
        for (int i = ingredientBag.size() - 1; i >= 0 && (entry = ingredientBag.itemAt(i)).category() == 1; --i) {
            final short[] region = UiDraw.slotBounds(6, ingredientBag.size() - i + 1);
            final int spriteX = region[0] + (region[2] >> 1);
            final int spriteY = region[1] + (region[3] >> 1);
            // The grade selects the sprite frame. A grade of -1 skips placing, and the sprite is
            // then drawn where the last slot left it.
            placeSprite(spriteX, spriteY, entry.grade());

            if (i == ingredientBag.cursor && phase == 3) {
                UiDraw.drawMarker(UiDraw.frameSheet, graphics, 1, 2, spriteX, spriteY, false);
                selected = entry;
            }
            GameMainCanvas.drawBubble(graphics, cursorSprite);
            final short[] nameRegion = UiDraw.slotBounds(6, ingredientBag.size() - i + 17);
            final int labelX = nameRegion[0] + (nameRegion[2] >> 1) - 9;
            final int labelY = nameRegion[1] + (nameRegion[3] >> 1) - 6;
            // The label's x is shifted right by the slot height region[3].
            Dialog.drawCaption(graphics, iconSource, new StringBuffer().append(entry.name()).append("").toString(), labelX + region[3], labelY + 2, 40, 10, 2);
        }
        Object unusedIcon = null;
        ItemDef entry2;
        for (int i = resultBag.size() - 1; i >= 0 && (entry2 = resultBag.itemAt(i)).category() == 4; --i) {
            final short[] region = UiDraw.slotBounds(6, resultBag.size() - i + 9);
            final int spriteX = region[0] + (region[2] >> 1);
            final int spriteY = region[1] + (region[3] >> 1);
            placeSprite(spriteX, spriteY, entry2.grade());

            if (i == resultBag.cursor && phase == 2) {
                UiDraw.drawMarker(UiDraw.frameSheet, graphics, 1, 2, spriteX, spriteY, false);
                selected = entry2;
            }
            GameMainCanvas.drawBubble(graphics, cursorSprite);
            final short[] nameRegion = UiDraw.slotBounds(6, resultBag.size() - i + 25);
            final int labelX = nameRegion[0] + (nameRegion[2] >> 1) - 9;
            final int labelY = nameRegion[1] + (nameRegion[3] >> 1) - 6;
            Dialog.drawCaption(graphics, iconSource, new StringBuffer().append(entry2.name()).append("").toString(), labelX + region[3], labelY + 2, 40, 10, 2);
        }

        // The prompts read selected, the cursor entry of the active phase found in the loops
        // above. The two messages return early after drawing over the pick prompt, so confirmUse's
        // text is not drawn under them.
        if (pickingItem) {
            Dialog.drawPrompt(graphics, ItemDef.messages[selected.textIndex()][0], "是", "否", 65280, 0);
        }
        if (showingNotUsable) {
            Dialog.drawPrompt(graphics, notCraftableMessage,null, null, 65280, 0);
            return;
        }
        if (showingMessage) {
            Dialog.drawPrompt(graphics, usableMessage,null, null, 65280, 0);
            return;
        }
        if (confirmUse) {
            Dialog.drawPrompt(graphics, ItemDef.messages[selected.textIndex()][0],null, null, 65280, 0);
        }
    }


    /**
     * Draws one of two icons by kind; any other value draws nothing.
     */
    public static void drawIcon(final Graphics graphics, final int iconKind)
    {

        switch (iconKind)
        {
            case 0: UiDraw.drawIconAt(graphics, 4, 2); break;
            case 1: UiDraw.drawIconAt(graphics, 4, 1); break;
        }
    }
    /**
     * Puts UiDraw.selector back on its first entry.
     */
    public static void clearSelection()
    {
        UiDraw.selector.index = 0;
    }

    /**
     * Draws the status HUD from two UiDraw bar sheets. For the first 10 calls it draws fixed
     * frames while animStep counts up, and after that the frames animate with frameTick. It then
     * prints stats 19, 24, 5 and 4 and the count of item id 8, paints over the empty part of three
     * bars, and draws the extra gauge when gaugeValue is positive and listCount is above 1.
     */
    public static void drawHud(final Graphics graphics)
    {
        // frameTick runs 1, 2, 3, 0 and then repeats.
        frameTick++;
        if (frameTick > 3) {
            frameTick = 0;
        }
        if (CraftScreen.animStep == 10) {
            UiDraw.drawFrame(UiDraw.barSheet, graphics, 0, frameTick, 5, 1);
            UiDraw.drawFrame(UiDraw.barSheet, graphics, 1, frameTick, 5, 2);
        }
        else
        {
            UiDraw.drawFrame(UiDraw.barSheet, graphics, 0, 5, 5, 1);
            UiDraw.drawFrame(UiDraw.barSheet, graphics, 1, 0, 5, 2);
            ++animStep;
        }
        final short[] ss = UiDraw.slotBounds(5, 6);
        Dialog.drawCaption( graphics, GameMainCanvas.numberImages[1], new StringBuffer().append(GameMainCanvas.mainActor.stats[19]).append("").toString(), ss[0], ss[1], 17, 10, 3);

        graphics.setColor(15966);

        int firstFilled;

        final short[] ss2 = UiDraw.slotBounds(5, 3);
        // Paints the empty part over the full bar, where firstFilled is the filled width. For example,
        // width 60 with 30 of 120 gives 15, so 45 pixels from x + 15 are covered. stats[1],
        // stats[3] and stats[11] must be nonzero, because integer division by zero throws. Only
        // this bar clamps a negative width.
        firstFilled = ss2[2] * GameMainCanvas.mainActor.stats[0] / GameMainCanvas.mainActor.stats[1];

        if (firstFilled < 0) {
            firstFilled = 0;
        }
        graphics.fillRect(ss2[0] + firstFilled, ss2[1], ss2[2] - firstFilled, ss2[3]);

        int secondFilled;

        final short[] ss3 = UiDraw.slotBounds(5, 4);
        secondFilled = ss3[2] * GameMainCanvas.mainActor.stats[2] / GameMainCanvas.mainActor.stats[3];

        graphics.fillRect(ss3[0] + secondFilled, ss3[1], ss3[2] - secondFilled, ss3[3]);

        int thirdFilled;
        final short[] ss4 = UiDraw.slotBounds(5, 5);
        thirdFilled = ss4[2] * GameMainCanvas.mainActor.stats[35] / GameMainCanvas.mainActor.stats[11];

        graphics.fillRect(ss4[0] + thirdFilled, ss4[1], ss4[2] - thirdFilled, ss4[3]);


        final short[] ss5 = UiDraw.slotBounds(5, 10);
        // The count of item id 8 is anchored at the bottom-right corner of slot 10, at x + width
        // and y + height.
        Dialog.drawCaption( graphics, GameMainCanvas.numberImages[1], new StringBuffer().append(Inventory.countOf( Inventory.idOf(8))).append("").toString(), ss5[0] +ss5[2], ss5[1]+ss5[3], 40, 10, 3);


        final short[] ss6 = UiDraw.slotBounds(5, 7);
        Dialog.drawCaption( graphics, GameMainCanvas.numberImages[1], new StringBuffer().append(GameMainCanvas.mainActor.stats[24]).append("").toString(), ss6[0], ss6[1], 20, 10, 3);

        final short[] ss7 = UiDraw.slotBounds(5, 8);
        Dialog.drawCaption( graphics, GameMainCanvas.numberImages[1], new StringBuffer().append(GameMainCanvas.mainActor.stats[5]).append("").toString(), ss7[0], ss7[1], 20, 10, 3);

        final short[] ss8 = UiDraw.slotBounds(5, 9);
        Dialog.drawCaption( graphics, GameMainCanvas.numberImages[1], new StringBuffer().append(GameMainCanvas.mainActor.stats[4]).append("").toString(), ss8[0], ss8[1], 17, 10, 3);

        if(GameMainCanvas.mainActor.gaugeValue > 0 && listCount > 1  ){
            UiDraw.drawFrame(UiDraw.barSheet, graphics, 4, frameTick, 5, 13);
        }
        if(GameMainCanvas.mainActor.gaugeValue > 0 && listCount > 1 ) {
            final short[] ss9 = UiDraw.slotBounds(5, 14);
            graphics.setColor(15966);
            // Divides by listCount + 1. For example, width 60 with gaugeValue 2 and listCount 3
            // gives 30, so 30 pixels from x + 31 are painted as empty.
            final int gaugeFilled = ss9[2] * GameMainCanvas.mainActor.gaugeValue / (listCount + 1);
            graphics.fillRect(ss9[0] + 1 + gaugeFilled, ss9[1], ss9[2] - gaugeFilled, ss9[3]);
        }



    }

}

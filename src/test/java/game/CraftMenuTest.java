package game;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameConfig;
import unnamed.KeyState;
import unnamed.PlayerUnit;

/**
 * Crafting, equipment upgrade, the bag and the pause menu of CraftMenu, driven by key presses.
 */
public class CraftMenuTest {

    private static final int CONFIRM = 20480;
    private static final int BACK = 8192;
    private static final int DOWN = 2;

    // The rolls GameUtil.randomRange draws next (randomRange(0, 100) of v gives v); 0 when empty.
    private static int[] rolls = new int[0];
    private static int rollIndex;

    private PlayerUnit player;

    @BeforeClass
    public static void setUpDevice() throws Exception {
        TestDevice.setRandom(new Random() {
            public int nextInt() {
                return rollIndex < rolls.length ? rolls[rollIndex++] : 0;
            }
        });
        GameConfig.init();
        TestDevice.installFonts();
    }


    @Before
    public void setUp() {
        player = new PlayerUnit();
        player.stats[0] = 200;
        player.stats[1] = 1000;
        GameCanvas.mainActor = player;
        PlayerUnit.bagItems.clear();
        rolls = new int[0];
        rollIndex = 0;
        GameCanvas.lastState = 4;
        GameCanvas.currentState = 20;
    }

    private static void press(int mask) {
        KeyState.reset();
        KeyState.enqueueKey(mask);
        KeyState.update();
        CraftMenu.update();
    }

    private static void idle(int frames) {
        for (int i = 0; i < frames; i++) {
            KeyState.reset();
            KeyState.update();
            CraftMenu.update();
        }
    }

    private static void give(int id, int count) {
        for (int i = 0; i < count; i++) {
            PlayerUnit.addBagItem(Item.create(1, id));
        }
    }

    private static int count(int id) {
        return PlayerUnit.getBagCount(PlayerUnit.findBagKey(id));
    }

    /** Confirm twice (the prompt, then the attempt) with the given roll. */
    private static void attempt(int roll) {
        rolls = new int[]{roll};
        rollIndex = 0;
        press(CONFIRM);
        press(CONFIRM);
    }

    @Test
    public void potionCraftingSpendsIngredientsAndFollowsTheOdds() {
        // Recipe 1 (the others take the same path): 50 %, potion 9.
        int a = Item.combinations[1][0];
        int b = Item.combinations[1][1];
        give(a, 2);
        give(b, 2);
        CraftMenu.potionMode = true;
        CraftMenu.enterState(1);
        press(DOWN);

        attempt(49);
        assertEquals(1, count(a));
        assertEquals(1, count(b));
        assertEquals(1, count(9));
        idle(25);
        press(BACK);

        // A failed roll still spends one of each ingredient and adds no potion.
        attempt(50);
        assertEquals(0, count(a));
        assertEquals(0, count(b));
        idle(30);
        assertEquals(1, count(9));
        press(BACK);
    }

    @Test
    public void upgradeRaisesTheLevelUpToTen() {
        // Equipment 0 (snakeskin belt): recipe row 3, +50 max HP per level once the bar is full.
        int a = Item.combinations[3][0];
        int b = Item.combinations[3][1];
        give(a, 2);
        give(b, 2);
        CraftMenu.potionMode = false;
        CraftMenu.enterState(1);

        attempt(99); // level 0: a roll below 100 succeeds
        assertEquals(1, player.stats[20]);
        assertEquals(1, count(a));
        idle(25);
        assertEquals(1050, player.stats[1]);
        press(BACK);

        attempt(90); // level 1: only a roll below 90 succeeds
        assertEquals(1, player.stats[20]);
        assertEquals(0, count(a));
        assertEquals(0, count(b));
        idle(30);
        assertEquals(1050, player.stats[1]);
        press(BACK);

        // At level 10 the confirm is refused and nothing is spent.
        player.stats[20] = 10;
        give(a, 1);
        give(b, 1);
        CraftMenu.enterState(1);
        attempt(0);
        assertEquals(10, player.stats[20]);
        assertEquals(1, count(a));
        assertEquals(1, count(b));
    }

    @Test
    public void equipmentBonusIsCountedFromTheBaseStats() {
        Item sword = Item.create(0, 0);
        sword.values[4] = 3;
        sword.applyBonus();
        sword.applyBonus(); // again, as after each upgrade: the bonus does not stack
        assertEquals(GameConfig.equipmentStats[0][4] + 15, sword.stats[4]);
    }

    @Test
    public void lifePotionFromTheBagHealsHalfTheMaximum() {
        give(8, 2);
        CraftMenu.enterState(6);
        idle(1); // no materials: the focus moves to the potion list
        press(CONFIRM); // "use now?"
        press(CONFIRM);
        assertEquals(700, player.stats[0]);
        assertEquals(1, count(8));
    }

    @Test
    public void pauseMenuHasFourEntries() {
        // resume, music prompt, help, back to the title menu; the fifth step wraps to resume.
        int[] target = {4, 21, 9, 5, 4};
        for (int entry = 0; entry < target.length; entry++) {
            GameCanvas.lastState = 4;
            GameCanvas.currentState = 20;
            CraftMenu.enterState(3);
            for (int i = 0; i < entry; i++) {
                press(DOWN);
            }
            press(CONFIRM);
            assertEquals(target[entry], GameCanvas.currentState);
        }
    }
}

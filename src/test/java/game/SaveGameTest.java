/*
 * The tests build on one another: each leaves the title cursor, the record stores and the game
 * state where the next one expects them. a proves that no save exists at first. b makes a save
 * through a scene load and reads it back through continue. c restores that same save through
 * death. d deletes it by starting a new game over it. e removes the new game's own save, so death
 * restarts scene 0.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.Flags;
import unnamed.ObjectDef;
import unnamed.PlayerUnit;
import unnamed.SaveManager;

/**
 * Save and continue in the real game (record stores in memory, empty when the JVM starts). The game
 * saves itself after every scene load. One game for the whole class; the tests run in name order.
 */
@RunWith(HeadlessRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveGameTest {
   private static final int FIRE = -5;
   private static final int RIGHT_SOFT = -7;
   private static final int RIGHT = -4;
   private static final int LEFT = -3;

   /**
    * Runs once, so only the first test starts from the title with the cursor on entry 0.
    */
   @BeforeClass
   public static void toTitle() throws Exception {
      HeadlessGame.start();
      HeadlessGame.untilState(21, 200);
      HeadlessGame.press(RIGHT_SOFT);   // music off -> title
      assertEquals(2, GameCanvas.currentState);
   }

   /**
    * Reads private static GameCanvas fields; the boxed result is cast by each caller.
    */
   private static Object field(String name) throws Exception {
      Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   /** From play, back to the title through the "return to main menu" prompt. */
   private static void backToTitle() throws Exception {
      // State 5 is the "return to main menu" prompt, and fire confirms it.
      GameCanvas.switchState(5);
      HeadlessGame.press(FIRE);
      assertEquals(2, GameCanvas.currentState);
   }

   @Test
   public void a_continueWithoutSaveShowsNoSave() throws Exception {
      // The in-memory stores are empty in a fresh JVM.
      assertFalse(SaveManager.hasAnySave());
      HeadlessGame.press(RIGHT);                   // entry 1: continue
      HeadlessGame.press(FIRE);
      assertTrue(((Boolean) field("noSaveDialogShown")).booleanValue());
      assertEquals(2, GameCanvas.currentState);
      HeadlessGame.press(FIRE);                    // any key closes it
      assertFalse(((Boolean) field("noSaveDialogShown")).booleanValue());
      // Puts the cursor back on entry 0 so that b's fire starts a new game.
      HeadlessGame.press(LEFT);                    // back to entry 0
   }

   @Test
   public void b_saveAfterLoadIsReadBackByContinue() throws Exception {
      HeadlessGame.press(FIRE);                    // new game -> intro
      HeadlessGame.press(RIGHT_SOFT);              // skip -> scene 0
      HeadlessGame.untilState(4, 400);
      // The scene-0 load that follows the skip has already saved.
      assertTrue(SaveManager.checkSlot("SAII", 1));
      // These values are changed after that save, so only the scene-1 save can hold them.
      GameCanvas.mainActor.stats[14] = 777;
      GameCanvas.mainActor.stats[4] = 31;
      PlayerUnit.addBagItem(Item.create(1, 8));
      ObjectDef.defs[1].status = 1;
      Flags.flags[30] = 5;
      GameCanvas.setLoadTarget(1, 300, 431, 1, true);   // a scene load: saves scene 1 at (300, 431)
      HeadlessGame.untilState(16, 400);

      backToTitle();
      // Clearing them here means each assert after continue can pass only if the value comes back
      // from the save.
      GameCanvas.mainActor.stats[14] = 0;
      PlayerUnit.bagItems.clear();
      ObjectDef.defs[1].status = 0;
      Flags.flags[30] = 0;
      GameCanvas.sceneType = 0;
      assertEquals(1, ((Integer) field("menuIndex")).intValue());   // with a save: on continue
      HeadlessGame.press(FIRE);                    // "继续游戏?"
      HeadlessGame.press(FIRE);
      HeadlessGame.untilState(4, 400);
      assertEquals(1, GameCanvas.sceneType);
      // Positions are fixed point with 8 fraction bits: 300 << 8 = 76800, and shifting back gives
      // 300.
      assertEquals(300, GameCanvas.mainActor.posX >> 8);
      assertEquals(431, GameCanvas.mainActor.posY >> 8);
      assertEquals(777, GameCanvas.mainActor.stats[14]);
      assertEquals(31, GameCanvas.mainActor.stats[4]);
      assertEquals(1, PlayerUnit.getBagCount(PlayerUnit.findBagKey(8)));
      assertEquals(1, ObjectDef.defs[1].status);
      assertEquals(5, Flags.flags[30]);
      assertEquals("", HeadlessGame.takeErrors());
   }

   @Test
   public void c_deathConfirmLoadsSave() throws Exception {
      // A position and stat set after the save must be replaced by the saved (300, 777) when death
      // is confirmed.
      GameCanvas.mainActor.setPos(500, 431);
      GameCanvas.mainActor.stats[14] = 1;
      GameCanvas.switchState(23);                  // the death screen
      HeadlessGame.press(FIRE);
      HeadlessGame.untilState(4, 400);
      assertEquals(1, GameCanvas.sceneType);
      assertEquals(300, GameCanvas.mainActor.posX >> 8);
      assertEquals(777, GameCanvas.mainActor.stats[14]);
      assertEquals("", HeadlessGame.takeErrors());
   }

   @Test
   public void d_newGameOverSaveDeletesBothStores() throws Exception {
      backToTitle();
      HeadlessGame.press(LEFT);                    // the cursor was on continue: entry 0
      // b's save still exists, so new game first shows the delete warning.
      assertTrue(SaveManager.hasAnySave());
      HeadlessGame.press(FIRE);                    // "新游戏将删除存档！"
      assertTrue(((Boolean) field("deleteSaveShown")).booleanValue());
      HeadlessGame.press(FIRE);
      assertEquals(1, GameCanvas.currentState);
      assertFalse(SaveManager.hasAnySave());
      // listRecordStores returns null when no record store exists.
      assertEquals(null, RecordStore.listRecordStores());
   }

   @Test
   public void e_deathConfirmWithoutSaveRestarts() throws Exception {
      // d left the game in the intro (state 1).
      HeadlessGame.press(RIGHT_SOFT);              // skip the intro -> scene 0
      HeadlessGame.untilState(4, 400);
      // Loading scene 0 saved again, so both stores are deleted to leave no save.
      RecordStore.deleteRecordStore("SAII");
      RecordStore.deleteRecordStore("SZWW");
      // Set so that the restart can be seen resetting it to 0.
      ObjectDef.defs[0].status = 1;
      GameCanvas.mainActor.setPos(700, 271);
      GameCanvas.mainActor.stats[0] = 0;
      GameCanvas.switchState(23);
      HeadlessGame.press(FIRE);
      HeadlessGame.untilState(4, 400);
      assertEquals(0, GameCanvas.sceneType);
      // With no save, the game restarts scene 0 at x 48 with health back at its maximum.
      assertEquals(48, GameCanvas.mainActor.posX >> 8);
      assertEquals(0, ObjectDef.defs[0].status);
      assertEquals(GameCanvas.mainActor.stats[1], GameCanvas.mainActor.stats[0]);
      assertEquals("", HeadlessGame.takeErrors());
   }
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.Flags;
import unnamed.FontSet;
import unnamed.GameData;
import unnamed.ObjectDef;
import unnamed.PlayerUnit;

/**
 * The event scripts of scene 0 and 1 (bin/ev0.bin, ev1.bin) run in the real game: dialogue, choice,
 * quests (accepted, found in scene 1, handed in) and doors. One game for the whole class; the tests run
 * in name order.
 */
@RunWith(HeadlessRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest {
   private static final int FIRE = -5;
   private static final int RIGHT_SOFT = -7;
   private static final int DOWN = -2;

   @BeforeClass
   public static void newGame() throws Exception {
      HeadlessGame.newGame();
   }

   private static Object field(String name) throws Exception {
      Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   private static int textEnd() throws Exception {
      return ((Integer) field("textEnd")).intValue();
   }

   /** Runs frames until the dialogue page is typed out. */
   private static void untilPageDone() throws Exception {
      for (int i = 0; !((Boolean) field("textFinished")).booleanValue(); ++i) {
         assertTrue("page never finished", i < 200);
         HeadlessGame.frames(1);
      }
   }

   /** Reads the running text to its end, a page per FIRE (the game's font decides the pages), and fires on. */
   private static void readText() throws Exception {
      String text = Flags.dialogTexts[GameCanvas.dialogIndex];
      untilPageDone();
      while (textEnd() < text.length()) {
         HeadlessGame.press(FIRE);
         untilPageDone();
      }
      HeadlessGame.press(FIRE);
   }

   /** Talks to the elder: the player stands in the elder's box and presses FIRE. */
   private static void talkToElder() throws Exception {
      GameCanvas.mainActor.setPos(160, 271);
      HeadlessGame.frames(1);
      HeadlessGame.press(FIRE);
      HeadlessGame.untilState(15, 100);
   }

   @Test
   public void a_dialoguePageFillsAdvancesAndReturnsToScript() throws Exception {
      talkToElder();
      assertEquals(0, GameCanvas.dialogIndex);
      assertEquals(0, GameCanvas.portraitAction);     // the elder's portrait
      String text = Flags.dialogTexts[0];
      untilPageDone();
      int line = ((int[]) field("dialogBox"))[3] - 40;   // a page holds two lines of this width
      int pages = 1;
      for (; textEnd() < text.length(); ++pages) {   // as many pages as the game's font needs
         int pageEnd = textEnd();
         assertTrue(pageEnd > ((Integer) field("textStart")).intValue());
         HeadlessGame.press(FIRE);                 // next page
         assertEquals(pageEnd, ((Integer) field("textStart")).intValue());
         assertEquals(15, GameCanvas.currentState);
         untilPageDone();
      }
      assertTrue(pages >= 2);                      // the text is long enough for two pages in any font
      assertTrue(pages * 2 * line >= FontSet.defaultFont.stringWidth(text));
      HeadlessGame.press(FIRE);                    // text done -> the script goes on
      HeadlessGame.untilState(15, 10);
      assertEquals(1, GameCanvas.dialogIndex);     // the narration page that follows
      assertEquals(-1, GameCanvas.portraitAction);
      assertEquals("", HeadlessGame.takeErrors());
   }

   @Test
   public void b_choiceStoresAnswerAndScriptBranches() throws Exception {
      readText();
      HeadlessGame.untilState(18, 10);
      assertEquals(0, GameCanvas.selectionSlot);
      HeadlessGame.frames(5);
      HeadlessGame.press(DOWN);                    // "不愿意"
      HeadlessGame.press(FIRE);
      assertEquals(1, GameData.choiceIndex[0]);
      HeadlessGame.untilState(15, 10);
      assertEquals("唉……那你再考虑考虑吧。", Flags.dialogTexts[GameCanvas.dialogIndex]);
      readText();
      HeadlessGame.untilState(4, 10);
      assertEquals(0, Flags.flags[20]);

      talkToElder();                               // again, and answer "愿意"
      readText();
      HeadlessGame.untilState(15, 10);
      readText();
      HeadlessGame.untilState(18, 10);
      HeadlessGame.frames(5);
      HeadlessGame.press(FIRE);
      assertEquals(0, GameData.choiceIndex[0]);
      HeadlessGame.untilState(15, 10);
      assertEquals("太好了！这些是村子的委托，请看一看吧。", Flags.dialogTexts[GameCanvas.dialogIndex]);
      assertEquals("", HeadlessGame.takeErrors());
   }

   @Test
   public void c_questAccept() throws Exception {
      readText();
      HeadlessGame.untilState(14, 10);             // the quest window of chapter 1
      assertEquals(1, GameCanvas.chapterNo);
      assertEquals(0, ObjectDef.defs[0].status);
      HeadlessGame.press(FIRE);                    // "接受此任务吗？"
      HeadlessGame.press(FIRE);                    // yes
      assertEquals(1, ObjectDef.defs[0].status);
      HeadlessGame.press(FIRE);                    // close the accept text
      HeadlessGame.press(RIGHT_SOFT);              // back to the script
      HeadlessGame.untilState(15, 10);
      readText();
      HeadlessGame.untilState(4, 400);             // after the camera pan
      assertEquals(1, Flags.flags[20]);
      assertEquals("", HeadlessGame.takeErrors());
   }

   @Test
   public void d_doorLoadsOtherSceneAtDoorPlace() throws Exception {
      GameCanvas.mainActor.setPos(2016, 271);      // into the door of scene 0
      HeadlessGame.untilState(3, 10);
      HeadlessGame.untilState(16, 400);
      assertEquals(1, GameCanvas.sceneType);
      assertEquals(96, GameCanvas.mainActor.posX >> 8);
      assertEquals(431, GameCanvas.mainActor.posY >> 8);
      HeadlessGame.untilState(15, 10);             // the scene's entry script
      readText();
      HeadlessGame.untilState(4, 10);
      GameCanvas.mainActor.setPos(1000, 431);      // the chest: the treasure found
      HeadlessGame.untilState(15, 10);
      readText();
      HeadlessGame.untilState(4, 200);             // after the chest's cutscene
      assertEquals(99, ObjectDef.defs[0].status);

      GameCanvas.mainActor.setPos(20, 431);        // the door back to scene 0
      HeadlessGame.untilState(3, 10);
      HeadlessGame.untilState(16, 400);
      assertEquals(0, GameCanvas.sceneType);
      assertEquals(1920, GameCanvas.mainActor.posX >> 8);
      assertEquals(271, GameCanvas.mainActor.posY >> 8);
      HeadlessGame.untilState(4, 10);
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** The treasure found in scene 1 (d) is handed in at the elder's quest window: the reward once. */
   @Test
   public void e_questHandInAndRewardOnce() throws Exception {
      assertEquals(99, ObjectDef.defs[0].status);
      int gold = GameCanvas.mainActor.stats[14];
      talkToElder();                               // again: he walks toward the door first
      readText();
      HeadlessGame.untilState(14, 100);
      HeadlessGame.press(FIRE);                    // hand in
      assertEquals(100, ObjectDef.defs[0].status);
      HeadlessGame.press(FIRE);                    // completion text -> reward text
      assertEquals(gold, GameCanvas.mainActor.stats[14]);
      HeadlessGame.press(FIRE);                    // reward applied
      assertEquals(gold + 500, GameCanvas.mainActor.stats[14]);
      assertEquals(3, PlayerUnit.getBagCount(PlayerUnit.findBagKey(8)));
      HeadlessGame.press(FIRE);                    // "你已经完成了这个任务！"
      HeadlessGame.press(FIRE);
      assertEquals(gold + 500, GameCanvas.mainActor.stats[14]);
      assertEquals(100, ObjectDef.defs[0].status);
      HeadlessGame.press(RIGHT_SOFT);              // back to the script, which ends
      HeadlessGame.untilState(4, 10);
      assertEquals("", HeadlessGame.takeErrors());
   }
}

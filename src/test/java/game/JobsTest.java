package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.Actor;
import unnamed.Camera;
import unnamed.CombatUnit;
import unnamed.PlayerUnit;

/**
 * Issue 11 jobs played through the host's entry points (keys and the frame loop): start, new game,
 * the title entries, the pause overlay, play, the in-game menus and the events of the scene data
 * (tools/datagen/world.py, events.py). One game for the class, played in name order; the exit is
 * last because it ends the MIDlet. Continue and death are SaveGameTest's, dialogue, choice, quests
 * and doors EventsTest's.
 */
@RunWith(HeadlessRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
   private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   private static final int KEY_0 = 48, STAR = 42, POUND = 35;

   private static Object field(Class owner, String name) throws Exception {
      Field field = owner.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }

   private static Object canvasField(String name) throws Exception {
      return field(GameCanvas.class, name);
   }

   private static int menuField(String name) throws Exception {
      return ((Integer) field(CraftMenu.class, name)).intValue();
   }

   private static int menuIndex() throws Exception {
      return ((Integer) canvasField("menuIndex")).intValue();
   }

   /** Job 1: logos, the music prompt, the title menu with wrap-around. */
   @Test
   public void a_start() throws Exception {
      HeadlessGame.start();
      assertEquals(0, GameCanvas.currentState);         // logos
      HeadlessGame.untilState(21, 100);                 // "是否开启音乐"
      HeadlessGame.press(RIGHT_SOFT);                   // 否
      assertEquals(2, GameCanvas.currentState);
      assertEquals(0, GameCanvas.musicVolume);
      assertEquals(0, menuIndex());                     // 新游戏
      HeadlessGame.press(LEFT);
      assertEquals(6, menuIndex());                     // wraps to 退出
      HeadlessGame.press(RIGHT);
      assertEquals(0, menuIndex());
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 4: settings, more games, help and about with paging (continue is SaveGameTest's). */
   @Test
   public void b_titleEntries() throws Exception {
      HeadlessGame.press(RIGHT);
      HeadlessGame.press(RIGHT);                        // 设置
      HeadlessGame.press(FIRE);
      assertEquals(21, GameCanvas.currentState);
      HeadlessGame.press(RIGHT_SOFT);
      assertEquals(2, GameCanvas.currentState);
      assertEquals(0, menuIndex());                     // back on 新游戏
      for (int i = 0; i < 3; ++i) {
         HeadlessGame.press(RIGHT);                     // 更多游戏
      }
      HeadlessGame.press(FIRE);
      assertTrue(Popup.isActive());
      HeadlessGame.press(FIRE);                         // the popup takes the raw key and closes
      assertFalse(Popup.isActive());
      assertEquals(2, GameCanvas.currentState);
      HeadlessGame.press(RIGHT);                        // 帮助
      HeadlessGame.press(FIRE);
      assertEquals(9, GameCanvas.currentState);
      int pages = ((Integer) canvasField("pageCount")).intValue();
      HeadlessGame.press(RIGHT);
      assertEquals(Math.min(1, pages - 1), ((Integer) canvasField("pageIndex")).intValue());
      HeadlessGame.press(LEFT);
      assertEquals(0, ((Integer) canvasField("pageIndex")).intValue());
      HeadlessGame.press(RIGHT_SOFT);
      assertEquals(2, GameCanvas.currentState);
      HeadlessGame.press(RIGHT);                        // 关于
      HeadlessGame.press(FIRE);
      assertEquals(10, GameCanvas.currentState);
      HeadlessGame.press(RIGHT_SOFT);
      assertEquals(2, GameCanvas.currentState);
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 2: the intro story (skippable), the loading screen of at least 100 frames, play. */
   @Test
   public void c_newGame() throws Exception {
      for (int i = 0; menuIndex() != 0; ++i) {
         assertTrue(i < 7);
         HeadlessGame.press(RIGHT);
      }
      HeadlessGame.press(FIRE);                         // 新游戏 without a save: straight to the intro
      assertEquals(1, GameCanvas.currentState);
      int lines = ((String[]) canvasField("dialogLines")).length;   // wrapped in the game's font
      for (int i = 0; canvasField("currentCg") != canvasField("cgImage2"); ++i) {
         assertTrue(i < 160 + 20 * lines);              // the first picture: text typed, then faded
         HeadlessGame.frames(1);
         assertEquals("", HeadlessGame.takeErrors());
      }
      assertEquals(1, GameCanvas.currentState);
      HeadlessGame.press(RIGHT_SOFT);                   // 跳过
      assertEquals(3, GameCanvas.currentState);
      int frames = 0;
      while (GameCanvas.currentState == 3) {
         HeadlessGame.frames(1);
         assertTrue(++frames < 400);
      }
      assertTrue(frames >= 98);
      assertEquals(4, GameCanvas.currentState);
      assertEquals(0, GameCanvas.sceneType);
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 9: hidden and shown again, the game pauses under the overlay until fire. */
   @Test
   public void d_pauseOverlay() throws Exception {
      HeadlessGame.hideAndShow();
      assertEquals(Boolean.TRUE, canvasField("isPaused"));
      int x = GameCanvas.mainActor.posX;
      HeadlessGame.hold(RIGHT, 10);
      assertEquals(x, GameCanvas.mainActor.posX);      // nothing moves under the overlay
      assertEquals(Boolean.TRUE, canvasField("isPaused"));
      HeadlessGame.press(FIRE);
      assertEquals(Boolean.FALSE, canvasField("isPaused"));
      HeadlessGame.hold(RIGHT, 10);
      assertTrue(GameCanvas.mainActor.posX > x);
      assertEquals(4, GameCanvas.currentState);
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 5: walk with the camera following, jump, crouch. */
   @Test
   public void e1_walkJumpCrouch() throws Exception {
      PlayerUnit player = GameCanvas.mainActor;
      int x = player.posX >> 8, scroll = Camera.scrollX;
      HeadlessGame.hold(RIGHT, 15);
      HeadlessGame.frames(10);
      assertTrue(player.posX >> 8 >= x + 50);
      assertTrue(Camera.scrollX > scroll);              // the camera follows
      HeadlessGame.press(UP);                           // jump
      HeadlessGame.frames(4);
      assertTrue(player.posY >> 8 < 240);
      HeadlessGame.frames(20);                          // landing is WorldTest's
      HeadlessGame.hold(DOWN, 2);
      assertEquals(9, player.action);                   // crouch
      HeadlessGame.press(UP);
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 5: the ranged shot puts a copy of the shot in the world, which flies (its cost is PlayerUnitTest's). */
   @Test
   public void e2_shot() throws Exception {
      HeadlessGame.press(KEY_0);
      HeadlessGame.frames(1);
      Actor shot = null;                                // the copy, not the frozen template
      for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i]) {
         if (GameCanvas.actors[i] instanceof CombatUnit && !GameCanvas.actors[i].hasFlag(0x80000020)) {
            shot = GameCanvas.actors[i];
         }
      }
      int shotX = shot.posX >> 8;
      HeadlessGame.frames(2);
      assertTrue(shot.posX >> 8 >= shotX + 10);         // it flies
      HeadlessGame.frames(40);
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 5: flight stays closed until an event opens it (the training ground's wings: TutorialTest). */
   @Test
   public void e3_flight() throws Exception {
      HeadlessGame.press(POUND);
      assertEquals(0, GameCanvas.mainActor.action);
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 5: the walker of x 600 (type 1) hurts on contact, walks, shows damage numbers, dies, gives exp. */
   @Test
   public void e4_fight() throws Exception {
      PlayerUnit player = GameCanvas.mainActor;
      player.setPos(588, 271);
      int hp = player.stats[0];
      HeadlessGame.frames(20);
      assertTrue(player.stats[0] < hp);
      Actor walker = GameCanvas.actors[GameCanvas.actorSlot[6]];
      int walkerX = walker.posX >> 8;
      walker.setFrame(5);                               // it walks
      HeadlessGame.frames(2);
      assertTrue(walker.posX >> 8 != walkerX);
      player.setPos((walker.posX >> 8) - 30, 271);      // out of its reach, in the sword's
      HeadlessGame.frames(15);
      for (int i = 0; i < 20 && GameCanvas.actorSlot[6] >= 0; ++i) {
         player.setPos((walker.posX >> 8) - 30, 271);
         HeadlessGame.press(FIRE);
         if (i == 1) {
            assertTrue(((Vector) field(FloatingNumber.class, "popups")).size() > 0);   // damage numbers
         }
         HeadlessGame.frames(3);
      }
      assertTrue(GameCanvas.actorSlot[6] < 0);          // killed
      assertTrue(player.stats[35] > 0);                 // exp
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 5: the wall of column 90 (x 1440) stops the player; the chest of x 1350 gives material 0. */
   @Test
   public void e5_wallAndChest() throws Exception {
      PlayerUnit player = GameCanvas.mainActor;
      player.setPos(1400, 271);
      HeadlessGame.hold(RIGHT, 15);
      assertTrue(player.posX >> 8 < 1440 && player.posX >> 8 > 1420);
      int material = PlayerUnit.getBagCount(PlayerUnit.findBagKey(0));
      HeadlessGame.hold(LEFT, 16);
      HeadlessGame.frames(20);
      assertEquals(material + 1, PlayerUnit.getBagCount(PlayerUnit.findBagKey(0)));
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 5: below 30 % health one health potion of the bag is drunk. */
   @Test
   public void e6_potion() throws Exception {
      PlayerUnit player = GameCanvas.mainActor;
      PlayerUnit.addBagItem(Item.create(1, 8));
      PlayerUnit.addBagItem(Item.create(1, 8));
      player.stats[0] = player.stats[1] / 5;
      HeadlessGame.frames(2);
      assertTrue(player.stats[0] > player.stats[1] * 3 / 10);
      assertEquals(1, PlayerUnit.getBagCount(PlayerUnit.findBagKey(8)));
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 6: quest log, bag, pause menu (music, back to the title), crafting opened by the smith. */
   @Test
   public void f_menus() throws Exception {
      HeadlessGame.press(STAR);
      assertEquals(20, GameCanvas.currentState);
      assertEquals(2, menuField("state"));              // quest log
      HeadlessGame.press(RIGHT_SOFT);
      assertEquals(4, GameCanvas.currentState);

      HeadlessGame.press(RIGHT_SOFT);
      assertEquals(6, menuField("state"));              // bag: the chest's material above, the potion below
      assertEquals(1, ItemMenu.primaryMenu.itemCount());
      assertEquals(1, ItemMenu.secondaryMenu.itemCount());   // drinking one is CraftMenuTest's
      HeadlessGame.press(RIGHT_SOFT);
      assertEquals(4, GameCanvas.currentState);

      HeadlessGame.press(LEFT_SOFT);
      assertEquals(3, menuField("state"));              // pause menu
      HeadlessGame.press(DOWN);
      HeadlessGame.press(FIRE);
      assertEquals(21, GameCanvas.currentState);        // music
      HeadlessGame.press(FIRE);                         // 是: music on
      assertEquals(100, GameCanvas.musicVolume);
      assertEquals(20, GameCanvas.currentState);
      HeadlessGame.press(FIRE);
      HeadlessGame.press(RIGHT_SOFT);                   // 否: off again
      assertEquals(0, GameCanvas.musicVolume);
      assertEquals(20, GameCanvas.currentState);
      HeadlessGame.takeErrors();                        // no sound device here: MidiUnavailableException
      HeadlessGame.press(DOWN);                         // help (its entry is CraftMenuTest's)
      HeadlessGame.press(DOWN);
      HeadlessGame.press(FIRE);
      assertEquals(5, GameCanvas.currentState);         // "是否返回主菜单?"
      HeadlessGame.press(RIGHT_SOFT);                   // 返回
      assertEquals(3, menuField("state"));
      HeadlessGame.press(UP);                           // wraps to 返回主菜单
      HeadlessGame.press(FIRE);
      HeadlessGame.press(FIRE);                         // 确定
      assertEquals(2, GameCanvas.currentState);
      HeadlessGame.press(FIRE);                         // continue from the save of the last load
      HeadlessGame.press(FIRE);
      HeadlessGame.untilState(4, 400);
      assertEquals(48, GameCanvas.mainActor.posX >> 8);

      GameCanvas.mainActor.setPos(420, 271);            // the smith: talk, then crafting opens
      HeadlessGame.frames(1);
      HeadlessGame.press(FIRE);
      HeadlessGame.playUntil(20);
      assertEquals(1, menuField("state"));
      assertFalse(CraftMenu.potionMode);
      HeadlessGame.press(DOWN);
      assertEquals(1, menuField("selectedIndex"));
      HeadlessGame.press(RIGHT_SOFT);
      HeadlessGame.untilState(4, 10);
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 7: the cutscene skipped with left soft, the countdown (and its end: 23), the camera pan, the credits. */
   @Test
   public void g_events() throws Exception {
      GameCanvas.mainActor.setPos(300, 271);            // the stranger's zone: cutscene group 0
      HeadlessGame.untilState(19, 10);
      HeadlessGame.frames(5);
      HeadlessGame.press(LEFT_SOFT);                    // skip the walk-in
      assertEquals(-1, GameCanvas.activeScene);
      HeadlessGame.playUntil(4);
      assertTrue(GameCanvas.showTimer);                 // 90 s to reach the door
      int ms = GameCanvas.timeLeft;
      HeadlessGame.frames(20);
      assertEquals(ms - 1000, GameCanvas.timeLeft);
      GameCanvas.timeLeft = 100;                     // time nearly up: it runs out
      HeadlessGame.untilState(23, 10);
      assertFalse(GameCanvas.showTimer);
      HeadlessGame.press(FIRE);                         // retry from the save: SaveGameTest's
      HeadlessGame.untilState(4, 400);

      GameCanvas.mainActor.setPos(160, 271);            // the elder: yes, then the camera pans to the door
      HeadlessGame.frames(1);
      HeadlessGame.press(FIRE);
      HeadlessGame.playUntil(17);
      int scroll = Camera.scrollX;
      HeadlessGame.frames(10);
      assertTrue(Camera.scrollX >= scroll + 40);        // 20 px per frame
      HeadlessGame.playUntil(4);
      assertTrue(Camera.scrollX > 1500);

      GameCanvas.mainActor.setPos(2016, 271);           // the door to the wilds (EventsTest's)
      HeadlessGame.untilState(3, 10);
      HeadlessGame.playUntil(4);
      GameCanvas.mainActor.setPos(1000, 431);           // the treasure
      HeadlessGame.untilState(15, 10);
      HeadlessGame.playUntil(4);
      GameCanvas.mainActor.setPos(1990, 431);           // the end of the road: 继续前进, then the credits
      HeadlessGame.frames(1);
      HeadlessGame.press(FIRE);
      HeadlessGame.playUntil(6);
      HeadlessGame.frames(40);
      assertEquals(6, GameCanvas.currentState);
      HeadlessGame.press(RIGHT_SOFT);
      assertEquals(2, GameCanvas.currentState);
      assertEquals("", HeadlessGame.takeErrors());
   }

   /** Job 4: exit from the title, which ends the MIDlet. */
   @Test
   public void h_exit() throws Exception {
      for (int i = 0; menuIndex() != 6; ++i) {
         assertTrue(i < 7);
         HeadlessGame.press(LEFT);
      }
      HeadlessGame.press(FIRE);
      assertEquals(8, GameCanvas.currentState);         // "是否退出游戏?"
      CMIDlet.gameScreen.keyPressed(FIRE);
      CMIDlet.gameScreen.keyReleased(FIRE);
      HeadlessGame.frames(1);
      assertFalse(GameCanvas.running);
      assertTrue(HeadlessGame.destroyed(10000));
   }
}

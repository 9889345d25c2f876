package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Flags;

/**
 * Scene features of tools/datagen in the running game: the chest of scene 1 (record flag 16) stays
 * open across a door and a save; variable 12 (type 2) is cleared by a load.
 */
@RunWith(HeadlessRunner.class)
public class WorldFeaturesTest {
   private static final int FIRE = -5;
   private static final int CHEST = 1;               // scene 1 actor 1

   /** Steps into a door's box and plays until the other scene is loaded and in play. */
   private static void door(int x, int y, int scene) throws Exception {
      GameCanvas.mainActor.setPos(x, y);
      HeadlessGame.untilState(3, 10);
      HeadlessGame.playUntil(4);
      assertEquals(scene, GameCanvas.sceneType);
   }

   private static int chestFrame() {
      return GameCanvas.actors[GameCanvas.actorSlot[CHEST]].animFrame;
   }

   @Test
   public void chestStaysOpenAcrossDoorAndSave() throws Exception {
      HeadlessGame.newGame();
      door(2016, 271, 1);
      assertEquals(0, chestFrame());                 // shut
      GameCanvas.mainActor.setPos(1000, 431);        // the treasure: the chest opens in group 0
      HeadlessGame.untilState(16, 10);
      HeadlessGame.playUntil(4);
      assertEquals(1, chestFrame());

      Flags.flags[12] = 1;                           // type 2: a load clears it
      door(20, 431, 0);                              // saved after the load
      assertEquals(0, Flags.flags[12]);
      GameCanvas.switchState(5);                     // back to the title, then continue
      HeadlessGame.press(FIRE);
      assertEquals(2, GameCanvas.currentState);
      HeadlessGame.press(FIRE);
      HeadlessGame.press(FIRE);
      HeadlessGame.untilState(4, 400);
      door(2016, 271, 1);
      assertEquals(1, chestFrame());
      assertEquals("", HeadlessGame.takeErrors());
   }
}

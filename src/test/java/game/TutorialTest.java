package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Flags;

/**
 * The training ground (scene 2, through the door at the left end of scene 0): a tutorial step
 * accepts only its own key and is marked done by adding 30; the wings' event opens flight.
 */
@RunWith(HeadlessRunner.class)
public class TutorialTest {
   private static final int UP = -1, RIGHT = -4, POUND = 35;

   @Test
   public void aStepTakesOnlyItsKey() throws Exception {
      HeadlessGame.newGame();
      GameCanvas.mainActor.setPos(12, 271);             // into the door to the training ground
      HeadlessGame.untilState(3, 10);
      HeadlessGame.untilState(16, 400);
      assertEquals(2, GameCanvas.sceneType);
      HeadlessGame.playUntil(4);                        // the entry script's pages
      assertEquals(2, Flags.flags[11]);                 // step 2: jump
      int x = GameCanvas.mainActor.posX;
      HeadlessGame.hold(RIGHT, 10);                     // not its key: the player stays
      assertEquals(x, GameCanvas.mainActor.posX);
      assertEquals(2, Flags.flags[11]);
      HeadlessGame.press(UP);                           // its key: a jump, done on landing
      HeadlessGame.frames(40);
      assertEquals(32, Flags.flags[11]);
      HeadlessGame.hold(RIGHT, 10);                     // free again
      assertTrue(GameCanvas.mainActor.posX > x);

      GameCanvas.mainActor.setPos(480, 271);            // the wings: their event opens flight
      HeadlessGame.frames(1);
      HeadlessGame.playUntil(4);
      HeadlessGame.frames(10);
      assertEquals(19, GameCanvas.mainActor.action);   // take-off
      int y = GameCanvas.mainActor.posY >> 8;
      HeadlessGame.hold(UP, 4);
      assertTrue(GameCanvas.mainActor.posY >> 8 <= y - 24);
      HeadlessGame.press(POUND);                        // land
      HeadlessGame.frames(30);
      assertEquals(0, GameCanvas.mainActor.action);
      assertEquals("", HeadlessGame.takeErrors());
   }
}

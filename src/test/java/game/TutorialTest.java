package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Flags;

/**
 * The training ground (scene 2, through the door at the left end of scene 0): a tutorial step
 * accepts only its own key and is marked done by adding 30.
 */
@RunWith(HeadlessRunner.class)
public class TutorialTest {
   private static final int UP = -1, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

   @Test
   public void aStepTakesOnlyItsKey() throws Exception {
      HeadlessGame.start();
      HeadlessGame.untilState(21, 200);
      HeadlessGame.press(RIGHT_SOFT);                   // music off -> title
      HeadlessGame.press(FIRE);                         // new game -> intro
      HeadlessGame.press(RIGHT_SOFT);                   // skip the intro -> scene 0
      HeadlessGame.untilState(4, 400);
      GameCanvas.mainActor.setPos(12, 271);             // into the door to the training ground
      HeadlessGame.untilState(3, 10);
      HeadlessGame.untilState(16, 400);
      assertEquals(2, GameCanvas.sceneType);
      for (int i = 0; GameCanvas.currentState != 4; ++i) {   // the entry script's pages
         assertTrue(i < 100);
         HeadlessGame.frames(20);
         HeadlessGame.press(FIRE);
      }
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
      assertEquals("", HeadlessGame.takeErrors());
   }
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Actor;
import unnamed.Flags;

/**
 * Event scripts move an actor and play an actor's action in play (state 4), hold the player
 * meanwhile, and go on with their next command when the motion ends (scene 0: the smith works 3
 * passes, the elder walks 64 px toward the door and back).
 */
@RunWith(HeadlessRunner.class)
public class ScriptedMotionTest {
   private static final int FIRE = -5;
   private static final int RIGHT = -4;
   private static final int RIGHT_SOFT = -7;

   /** Stands in the actor's box and presses FIRE: its event starts and runs its first command. */
   private static void talkAt(int x) throws Exception {
      GameCanvas.mainActor.setPos(x, 271);
      HeadlessGame.frames(1);
      HeadlessGame.press(FIRE);
      HeadlessGame.untilState(4, 2);
   }

   /**
    * Holds RIGHT and presses FIRE during the motion: the player stays. Returns the frames until
    * the script goes on (state 16, then its next command).
    */
   private static int heldUntilScriptGoesOn() throws Exception {
      int x = GameCanvas.mainActor.posX;
      int frames = 0;
      CMIDlet.gameScreen.keyPressed(RIGHT);
      for (; GameCanvas.currentState == 4; ++frames) {
         assertTrue(frames < 100);
         if (frames == 10) {
            CMIDlet.gameScreen.keyPressed(FIRE);
            CMIDlet.gameScreen.keyReleased(FIRE);
         }
         HeadlessGame.frames(1);
      }
      CMIDlet.gameScreen.keyReleased(RIGHT);
      assertEquals(x, GameCanvas.mainActor.posX);
      return frames;
   }

   private static void advanceDialogue() throws Exception {
      for (int i = 0; GameCanvas.currentState == 15; ++i) {
         assertTrue(i < 50);
         HeadlessGame.frames(5);
         HeadlessGame.press(FIRE);
      }
   }

   @Test
   public void moveAndActionHoldThePlayerAndTheScriptGoesOn() throws Exception {
      HeadlessGame.newGame();

      talkAt(420);                                  // the smith: 3 passes of his work (8 ticks each)
      Actor smith = Flags.findActor(4);
      assertTrue(smith.effectActive);
      assertEquals(3 * 8, heldUntilScriptGoesOn());
      assertFalse(smith.effectActive);
      HeadlessGame.untilState(15, 2);
      assertEquals(4, GameCanvas.speakerId);       // his line follows
      advanceDialogue();
      HeadlessGame.untilState(20, 10);              // crafting opens after the script's end
      HeadlessGame.press(RIGHT_SOFT);
      HeadlessGame.untilState(4, 10);
      assertFalse(Flags.running);

      Flags.flags[20] = 1;                          // the elder's quests accepted (EventsTest)
      talkAt(160);                                  // he walks 64 px toward the door
      Actor elder = Flags.findActor(1);
      assertTrue(elder.moving);
      heldUntilScriptGoesOn();
      assertEquals(224, elder.posX >> 8);
      HeadlessGame.untilState(15, 2);
      assertEquals(1, GameCanvas.speakerId);
      advanceDialogue();
      heldUntilScriptGoesOn();                      // and back
      assertEquals(160, elder.posX >> 8);
      HeadlessGame.untilState(14, 2);
      HeadlessGame.press(RIGHT_SOFT);
      HeadlessGame.untilState(4, 10);
      assertFalse(Flags.running);
      assertEquals("", HeadlessGame.takeErrors());
   }
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The herbalist of scene 0 (tools/datagen/world.py, events.py) sets Flags.flags[9] = 1, which opens
 * CraftMenu's potion page.
 */
@RunWith(HeadlessRunner.class)
public class ItemsTest {
   private static final int FIRE = -5, RIGHT_SOFT = -7;

   @Test
   public void herbalistOpensThePotionPage() throws Exception {
      HeadlessGame.start();
      HeadlessGame.untilState(21, 200);
      HeadlessGame.press(RIGHT_SOFT);                 // music off -> title
      HeadlessGame.press(FIRE);                       // new game -> intro
      HeadlessGame.press(RIGHT_SOFT);                 // skip -> scene 0
      HeadlessGame.untilState(4, 400);
      GameCanvas.mainActor.setPos(230, 271);
      HeadlessGame.frames(1);
      HeadlessGame.press(FIRE);
      for (int i = 0; GameCanvas.currentState != 20; ++i) {
         assertTrue(i < 100);
         HeadlessGame.frames(5);
         HeadlessGame.press(FIRE);                    // through the herbalist's line
      }
      Field state = CraftMenu.class.getDeclaredField("state");
      state.setAccessible(true);
      assertEquals(1, state.getInt(null));
      assertTrue(CraftMenu.upgradeMode);
      assertEquals("", HeadlessGame.takeErrors());
   }
}

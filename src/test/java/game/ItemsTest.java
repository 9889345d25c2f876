/*
 * Starts a new game, puts the player at the herbalist's spot (230, 271) and lets one frame pass
 * before pressing fire. It then plays until state 20 and checks that CraftMenu opened on its
 * potion page without any caught exceptions.
 */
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
   private static final int FIRE = -5;

   @Test
   public void herbalistOpensThePotionPage() throws Exception {
      HeadlessGame.newGame();
      GameCanvas.mainActor.setPos(230, 271);
      HeadlessGame.frames(1);
      HeadlessGame.press(FIRE);
      HeadlessGame.playUntil(20);                     // through the herbalist's line
      // The field is private, so it is read by reflection, and it must be 1 when the potion page
      // is open.
      Field state = CraftMenu.class.getDeclaredField("state");
      state.setAccessible(true);
      assertEquals(1, state.getInt(null));
      assertTrue(CraftMenu.potionMode);
      assertEquals("", HeadlessGame.takeErrors());
   }
}

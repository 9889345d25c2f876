package game;

/**
 * What a test of a played job uses (run the test class with @RunWith(HeadlessRunner.class)): the
 * running GameCanvas, a new game, frames of its own loop, keys as the host delivers them, and
 * hideNotify/showNotify. Key codes: up -1, down -2, left -3, right -4, fire -5, left soft -6,
 * right soft -7, '0'..'9' 48..57, '*' 42, '#' 35 (KeyState.keyToMask).
 */
final class HeadlessGame {
   private HeadlessGame() {
   }

   /** The running game's canvas, held after a painted frame. */
   static GameCanvas start() {
      if (GameCanvas.class.getClassLoader() == HeadlessRunner.class.getClassLoader()) {
         throw new IllegalStateException("run this test with @RunWith(HeadlessRunner.class)");
      }
      return CMIDlet.gameScreen;
   }

   /** Lets the game's loop run n more frames, then holds it. */
   static void frames(int n) throws InterruptedException {
      HeadlessRunner.frames(n);
   }

   /** From the start: music off, a new game, the intro skipped, until play in scene 0 (state 4). */
   static void newGame() throws InterruptedException {
      start();
      untilState(21, 200);
      press(-7);
      press(-5);
      press(-7);
      untilState(4, 400);
   }

   /** Plays the running script on as a player would (fire through dialogue and choices, leave quest windows) until state. */
   static void playUntil(int state) throws InterruptedException {
      for (int i = 0; GameCanvas.currentState != state; ++i) {
         if (i == 600) {
            throw new AssertionError("state " + GameCanvas.currentState + ", expected " + state);
         }
         if (GameCanvas.currentState == 15 || GameCanvas.currentState == 18) {
            frames(5);
            press(-5);
         } else if (GameCanvas.currentState == 14) {
            press(-7);
         } else {
            frames(1);
         }
      }
   }

   /** Runs frames until GameCanvas.currentState is state; fails after max frames. */
   static void untilState(int state, int max) throws InterruptedException {
      for (int i = 0; GameCanvas.currentState != state; ++i) {
         if (i == max) {
            throw new AssertionError("state " + GameCanvas.currentState + " after " + max + " frames, expected " + state);
         }
         frames(1);
      }
   }

   /** keyPressed and keyReleased as the host calls them, then two frames: one sees the key pressed, one released. */
   static void press(int keyCode) throws InterruptedException {
      CMIDlet.gameScreen.keyPressed(keyCode);
      CMIDlet.gameScreen.keyReleased(keyCode);
      frames(2);
   }

   /** Holds a key down for n frames, then releases it and runs one more frame. */
   static void hold(int keyCode, int n) throws InterruptedException {
      CMIDlet.gameScreen.keyPressed(keyCode);
      frames(n);
      CMIDlet.gameScreen.keyReleased(keyCode);
      frames(1);
   }

   /** Another screen covers the game (hideNotify), then the game comes back (showNotify) and paints a frame. */
   static void hideAndShow() throws InterruptedException {
      HeadlessRunner.hide();
      HeadlessRunner.show(CMIDlet.gameScreen);
   }

   /**
    * After an exit (GameCanvas.running false): lets the loop run freely and waits up to ms for the
    * MIDlet to be destroyed (CMIDlet.destroyApp clears CMIDlet.instance). The game cannot be
    * started again in this JVM.
    */
   static boolean destroyed(long ms) throws InterruptedException {
      HeadlessRunner.release();
      for (long end = System.currentTimeMillis() + ms; CMIDlet.instance != null && System.currentTimeMillis() < end;) {
         Thread.sleep(20L);
      }
      return CMIDlet.instance == null;
   }

   /** Text printed on System.err since the last call: stack traces of exceptions the emulator caught in paint. */
   static String takeErrors() {
      return HeadlessRunner.takeErrors();
   }
}

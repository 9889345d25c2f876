package game;

/** Runs the loading steps of a scene off the paint thread; the loading screen (state 3) shows the progress. */
final class LoadingThread extends Thread {
   public void run() {
      while(GameCanvas.advanceLoading() < 100) {
      }
   }
}

/*
 * Runs the game on one full-screen canvas as a state machine keyed by currentState. A thread
 * started by the constructor calls KeyState.update, repaint and serviceRepaints about every 50 ms,
 * and paint both handles input and draws for the current state. switchState changes state in two
 * phases: it frees what the old state held, then builds the new one. Scene actors live in an
 * 80-slot pool threaded by index-linked active and free lists, and updateActorStates spawns and
 * despawns them as the camera view moves. A scene load is state 3: advanceLoading steps through
 * loadingStep while paint counts loadingPercent, and the load completes only when both reach 100.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Actor;
import unnamed.Animation;
import unnamed.Audio;
import unnamed.Background;
import unnamed.Camera;
import unnamed.CombatUnit;
import unnamed.DataLoader;
import unnamed.Enemy;
import unnamed.Flags;
import unnamed.FollowerActor;
import unnamed.FontSet;
import unnamed.GameConfig;
import unnamed.GameData;
import unnamed.KeyState;
import unnamed.Monster;
import unnamed.ObjectDef;
import unnamed.PlayerUnit;
import unnamed.Record;
import unnamed.SaveManager;
import unnamed.SoundPlayer;
import unnamed.SoundSettings;
import unnamed.Sprite;
import unnamed.UiRenderer;

public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * resetWorld always stores this in actors[0], and spawnActor puts it back into any slot whose
    * class type is 0 instead of making a new actor.
    */
   public static PlayerUnit mainActor;
   /**
    * State id that paint dispatches on. switchState copies the old value into lastState before
    * overwriting it, so screens such as help (9) or the exit prompt (8) can return with
    * switchState(lastState).
    */
   public static int currentState;
   public static int lastState;
   public static Graphics graphics;
   public static DirectGraphics directGraphics;
   public static boolean isDebug = false;
   /**
    * Per-state frame counter that every switchState sets to zero. The splash state uses it as a
    * timer, and the intro uses it as the clock for its fade and text reveal.
    */
   private static int frameCounter;
   private static GameData dataBank = GameData.getInstance();
   public static Background mapView;
   private static int configCount;
   /**
    * Signed config bytes read by readConfig. switchState(0) reads indexes 0 and 1 to decide
    * whether each logo image loads.
    */
   private static int[] configValues;
   private static boolean usePopups;
   private static String configPath = "/bin/80.bin";
   /**
    * Built by readConfig and wrapped into lines when the about screen (state 10) opens.
    */
   private static String aboutText = null;
   /**
    * Set by hideNotify. While it is true, paint draws only the pause overlay and waits for key
    * mask 16384 or 5.
    */
   private static boolean isPaused = false;
   /**
    * Countdown in milliseconds that drawWorld shows while showTimer is set. timerFrozen stops the
    * decrement but keeps the timer on screen.
    */
   public static int timeLeft = 0;
   public static boolean showTimer = false;
   public static boolean timerFrozen = false;
   public static int speed() { return 1; }
   private static Image currentSplash;
   private static Image spLogo;
   private static Image cpLogo;
   /**
    * First of three intro texts. drawCgScene shows them in turn, one per CG image, each wrapped to
    * 220 px.
    */
   private static String introStory = "\u5728\u6f2b\u753b\u4e16\u754c\u91cc\uff0c&\u6709\u4e00\u4e2a\u751c\u7f8e\u7684\u5c0f\u6751\u5e84\u3002&\u4f46\u7f8e\u4e3d\u80cc\u540e\u6df1\u85cf\u9634\u6697\uff01&\u6751\u5e84\u7684\u56db\u5468\u5371\u673a\u91cd\u91cd\u3002&\u6076\u9b54\u4e5f\u770b\u4e0a\u8fd9\u7247\u4e50\u571f\uff01";
   private static String storyPartTwo = "\u80c6\u5c0f\u7684\u4eba\u9003\u51fa\u4e86\u6751\u5b50\uff0c&\u4f46\u88ab\u6076\u9b54\u53d8\u6210\u4e86\u602a\u7269\uff01&\u540e\u6765\uff0c\u6709\u4e2a\u52c7\u58eb\u51fa\u73b0\uff0c&\u52c7\u6562\u7684\u4e0e\u6076\u9b54\u6218\u6597\uff01&\u4ed6\u7684\u5229\u5203\u5c06\u6076\u9b54\u6495\u788e\uff01";
   private static String storyPartThree = "\u8fd9\u4f4d\u82f1\u96c4\u91cd\u5efa\u4e86\u6751\u5e84\uff0c&\u4ed6\u4e5f\u6210\u4e3a\u65b0\u6751\u957f\u3002&\u5229\u5203\u88ab\u5949\u4e3a\u52c7\u8005\u4e4b\u5203\u3002&\u51e0\u5341\u5e74\u540e\uff0c&\u6751\u5b50\u91cc\u4e3e\u884c\u52c7\u8005\u5927\u8d5b\uff01";
   private static Image currentCg;
   private static Image cgImage1;
   private static Image cgImage2;
   private static Image cgImage3;
   /**
    * Set by drawCgScene once half the text time has passed. The frame clock then runs three times
    * faster and the image fades out.
    */
   private static boolean fastForward;
   /**
    * Reallocated at the image's full size on every drawFadedImage call, so each intro frame
    * allocates width × height ints.
    */
   private static int[] pixelBuffer;
   /**
    * Spark groups created for the title menu by switchState(2) and dropped when the menu is left.
    */
   private static SparkEffect[] upperRightSparks = null;
   private static SparkEffect[] leftSparks = null;
   private static SparkEffect[] lowerRightSparks = null;
   private static Image titleImage;
   private static String[] mainMenuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u66f4\u591a\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
   static final String[] pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"};
   /**
    * Cursor shared by the title menu (7 entries) and the pause menu (4 entries). switchState(7)
    * resets it to 0.
    */
   private static int menuIndex;
   private static boolean noSaveDialogShown;
   private static String noSaveText = "\u6ca1 \u6709 \u5b58 \u6863\u3002";
   private static boolean deleteSaveShown;
   private static String deleteSaveText = "\u65b0\u6e38\u620f\u5c06\u5220\u9664\u5b58\u6863\uff01";
   private static boolean continueShown;
   private static String continueText = "\u7ee7\u7eed\u6e38\u620f?";
   /**
    * advanceLoading raises loadingStep from the loading thread, and paint raises loadingPercent
    * once per frame. State 3 ends only when both have reached 100.
    */
   private static int loadingStep;
   private static int loadingPercent;
   public static int panSpeed = 1280;
   private static int camDeltaX;
   private static int camDeltaY;
   /**
    * Pan target in 1/256 pixels, set before switchState(17). camX and camY hold the moving camera
    * centre in the same units.
    */
   public static int targetX;
   public static int targetY;
   private static int camX;
   private static int camY;
   /**
    * Frames left in the current pan. updateCamera snaps the camera to the target when this reaches
    * 0.
    */
   private static int camMoveFrames;
   /**
    * Selects what state 3 does when loading finishes. 0 starts a new player, 1 restores
    * SaveManager.savedPlayer, and 2 places the player at loadX, loadY from setLoadTarget.
    */
   private static byte pendingLoadType;
   private static int loadCounter = 0;
   /**
    * Cycles from 0 to 4 while loading, and is reset when state 3 is entered or left.
    */
   private static int loadAnimFrame;
   private static final String[] tipTexts = new String[]{"\u52c7\u6c14\u7ed3\u6676\u53ef\u63d0\u9ad8\u7279\u6b8a\u653b\u51fb\u7684\u6982\u7387\u548c\u7206\u53d1\u529b",
         "\u5728\u53d8\u8eab\u65f6\u4f7f\u7528\u5f3a\u6548\u836f\u5242\u53ef\u5ef6\u957f\u53d8\u8eab\u65f6\u95f4",
         "\u5408\u6210\u88c5\u5907\u53ef\u63d0\u5347\u4eba\u7269\u80fd\u529b",
         "\u5df2\u5408\u6210\u7684\u88c5\u5907\u53ef\u7528\u6750\u6599\u7ee7\u7eed\u63d0\u5347\u7b49\u7ea7",
         "\u751f\u547d\u4f4e\u4e8e30%\u65f6\u81ea\u52a8\u4f7f\u7528\u80cc\u5305\u91cc\u73b0\u6709\u7684\u751f\u547d\u836f\u5242",
         "\u5728\u68ee\u6797\u9ad8\u5904\u53ef\u5bfb\u627e\u5230\u85cf\u6709\u52c7\u6c14\u7ed3\u6676\u7684\u5f69\u86cb",
         "\u62e5\u6709\u7fc5\u8180\u540e\u53ef\u98de\u5230\u66f4\u9ad8\u7684\u5730\u65b9",
         "\u6bdb\u6bdb\u866b\u548c\u86c7\u53ef\u901a\u8fc7\u72ed\u9698\u7684\u7f1d\u9699",
         "\u8df3\u7684\u6700\u9ad8\u7684\u662f\u6c34\u7075\uff0c\u8df3\u7684\u6700\u8fdc\u7684\u662f\u9752\u86d9",
         "\u653b\u51fb\u6700\u9ad8\u7684\u662f\u72fc\uff0c\u6700\u53ef\u6015\u7684\u602a\u7269\u662f\u96f7\u517d"};
   /**
    * Picked at random each time state 3 starts, and indexes tipTexts.
    */
   private static int tipIndex = 0;
   /**
    * Rectangle passed to GameUtil.drawTextInRect for the loading tip.
    */
   private static short[] tipPositions = new short[]{60, 55, 120, 160};
   /**
    * Wrapped lines for whichever text screen is active: intro, credits, help or about. Each of
    * those states replaces the array on entry.
    */
   private static String[] dialogLines;
   /**
    * Help and about pages show 8 lines each. paint recomputes pageCount every frame from
    * dialogLines.
    */
   private static int pageCount;
   private static int pageIndex = 0;
   private static int menuX;
   private static int menuY;
   /**
    * Counts down from 10 in state 23 and is -1 outside that state.
    */
   public static int endCountdown = -1;
   /**
    * ARGB overlay for the state 23 fade. The top byte starts at 0x10 and grows by 0x10 per frame
    * until it reaches 0xF0, 14 frames later.
    */
   private static int fadeColor = 268435456;
   /**
    * Scene-table index of the actor kept updating and drawn above the state 23 fade, or -1 when
    * there is none.
    */
   private static int targetActorIndex = -1;
   /**
    * Only ever 0 or 100 here. The music prompt (state 21) sets it, and selectMusic and the resume
    * from pause apply it again.
    */
   public static int musicVolume = 0;
   /**
    * Dialogue parameters set before switchState(15). dialogStyle picks the box layout, speakerId
    * picks the actor passed to Flags.findActor, portraitSide is 0 for left or 1 for right,
    * portraitAction is -1 for no portrait, and dialogIndex picks the text and its sign table.
    */
   public static short dialogStyle;
   public static short speakerId;
   public static short portraitSide;
   public static short portraitAction;
   public static short dialogIndex;
   private static Actor dialogActor;
   /**
    * dialogSigns holds triples of (char index, type, value). Each triple is applied when
    * drawTextBox reaches that char.
    */
   private static String dialogText;
   private static short[] dialogSigns;
   /**
    * Colour carried from one page to the next. drawTextBox saves the last sign colour in
    * savedColor, and updateDialogInput copies it back into textColor.
    */
   private static int textColor;
   private static int savedColor;
   /**
    * Half-open window [textStart, textEnd) of the dialogue or choice title drawn this frame.
    * drawTextBox grows textEnd by one char per frame.
    */
   private static int textStart;
   private static int textEnd;
   /**
    * Each box is an int[5] whose index 0 is unused, with indexes 1 to 4 holding x, y, width and
    * height.
    */
   private static int[] dialogBox;
   private static int[] choiceBox;
   public static int sceneId;
   /**
    * Cursor into choiceItems. scrollOffset is the first item drawn, and visibleRows is how many
    * rows are drawn.
    */
   private static int choiceCursor;
   private static String[] choiceItems;
   private static String choiceTitle;
   /**
    * Index into GameData's choice tables. The picked item's index is written to
    * GameData.choiceIndex at this slot.
    */
   public static byte selectionSlot;
   private static short[] choiceSigns;
   private static byte visibleRows;
   private static byte choiceCount;
   private static byte scrollOffset;
   private static Sprite portrait;
   /**
    * Set when the portrait already has flag 8 at dialogue start. Leaving state 15 then sets flag 8
    * on the portrait again before it is released.
    */
   private static boolean portraitHeld;
   /**
    * -1 outside dialogue, and 8 counting down to 0 while the portrait slides in.
    */
   private static int portraitSlide;
   /**
    * True once the current page has been fully typed out or cut at its line limit.
    */
   private static boolean textFinished;
   /**
    * Clearing this stops the frame loop. run() then destroys the MIDlet, and paint draws nothing.
    */
   public static boolean running;
   /**
    * Animation ids found for the new scene at loading step 25 and loaded at step 59.
    */
   private static int[] animIdList;
   private static int[] loadedIds;
   /**
    * Scene type in use before the last changeSceneType, or -1 for none. Loading step 1 frees the
    * animations that scene used.
    */
   private static int previousSceneId;
   /**
    * Current scene id. It also keys the saved actor states and selects the music track.
    */
   public static int sceneType;
   /**
    * Pool links indexed by slot. nextActor and prevActor chain both the active list, starting at
    * firstActor, and the free list, starting at freeActorHead, with -1 ending each list.
    * spawnActor and despawnActor move a slot between the two lists.
    */
   public static int[] nextActor;
   private static int[] prevActor;
   public static int firstActor;
   private static int freeActorHead;
   /**
    * Per-frame draw order built by drawActors, sorted by Actor.timer.
    */
   private static int[] drawNext;
   /**
    * Next slot to visit, saved before an actor is updated or drawn so the current actor can leave
    * the list during the loop.
    */
   public static int nextDraw;
   /**
    * actorSlot maps a scene-table index to its pool slot, or -1 while the entry is inactive.
    * actorMask holds that entry's map-cell mask from computeActorMask.
    */
   public static short[] actorSlot;
   public static long[] actorMask;
   public static Actor[] actors;
   /**
    * Class type used by the next spawnActor call with a negative id. It is cleared once used.
    */
   private static int pendingClassId;
   /**
    * True right after resetWorld until the next scene update has scrolled the map once.
    */
   private static boolean firstFrame;
   /**
    * Index of the running scene group, or -1 when none runs. sceneStep counts its steps and is -1
    * before the first step.
    */
   public static int activeScene;
   public static int sceneStep;
   public static int sceneTimer;
   /**
    * Scene-table index whose actor resetSceneState removes when a scene ends.
    */
   public static int cameraActor;
   public static Actor sceneActor;
   /**
    * Player placement for a load of type 2, stored by setLoadTarget.
    */
   private static int loadX;
   private static int loadY;
   private static int loadFacing;
   private static boolean commonLoadPending;
   /**
    * Actor fields saved per scene across scene changes. Each key is the decimal string built by
    * storeActorState.
    */
   public static Hashtable savedActorStates;
   private static Image bgImage;
   /**
    * Images num1 to num7, loaded into indexes 0 to 6 by switchState(3).
    */
   public static Image[] numberImages;
   private static Image[] choiceImages;
   /**
    * Chapter number starting at 1. switchState(14) reads Record.instances[chapterNo - 1].
    */
   public static int chapterNo;
   private static Record currentChapter;
   /**
    * The quest list shows three rows. optionOffset is the first quest shown and optionIndex is the
    * cursor row from 0 to 2, so the selected quest is optionOffset + optionIndex.
    */
   private static int optionOffset;
   private static int optionIndex;
   /**
    * In the accept prompt, confirmChoice 0 accepts the quest and 1 declines it.
    */
   private static boolean inConfirm;
   private static int confirmChoice;
   /**
    * Mode flags of the quest screen, checked in paint state 14.
    */
   private static boolean alreadyAccepted;
   private static boolean alreadyDone;
   private static boolean rewardShowing;
   private static boolean completing;
   private static boolean rewardFinal;
   private static int[] rewardBox;
   private static int[] questBox;
   private static int[] listBox;
   /**
    * Vertical offset of the quest details, which falls by 2 per frame.
    */
   private static int detailScrollY;
   private static String acceptPrompt;
   private static Font smallFont;
   private static boolean unusedFlag;
   private static String emptyText;
   private static String endingText;
   /**
    * Credits counters. creditsTimer cycles from 0 to 100, creditsLine and creditsChar mark how
    * much text is shown, and creditsWait counts frames spent on the last line.
    */
   private static int creditsTimer;
   private static int creditsWait;
   private static int creditsLine;
   private static int creditsChar;
   private static boolean creditsDone;

   static {
      int[] signColors = {255, 255, 65280, 16711680, 16777215};
      Font[] signFonts = {FontSet.defaultFont, FontSet.boldFont, FontSet.largeFont};
      int[] fontFaces = {0, 1, 2};
      int[] fontStyles = {0, 1, 2};
      int[] fontSizes = {0, 1, 2};
      portraitHeld = false;
      textFinished = false;
      running = true;
      previousSceneId = -1;
      sceneType = 0;
      // Fixed pool of 80 actor slots, which resetWorld fills and links.
      actors = new Actor[80];
      nextActor = new int[80];
      prevActor = new int[80];
      drawNext = new int[80];
      Background.init();
      pendingClassId = -1;
      String[] areaNames = {"", "\u67af\u6811\u4e4b\u6797", "\u6d77\u5e95\u4e16\u754c", "\u53e4\u733f\u4e4b\u6d1e",
            "\u74e6\u5c97\u5be8", "\u5c71\u8d3c\u5de2\u7a74", "\u6d1e\u7a74\u8ff7\u8e2a\u4e00",
            "\u6d77\u5e95\u6df1\u5904", "\u6c99\u6f20\u7eff\u6d32", "\u6d1b\u9633", "\u6c99\u6f20\u4e2d\u90e8",
            "\u6d1e\u7a74\u8ff7\u8e2a\u4e8c", "\u6d77\u5e95\u8ff7\u5bab", "\u957f\u5b89\u90ca\u5916",
            "\u957f\u5b89", "\u6c99\u6f20\u6df1\u5904", "\u6028\u7075\u4e4b\u8def", "\u90aa\u7075\u4e4b\u5893"};
      firstFrame = true;
      savedActorStates = new Hashtable();
      int[] tipBox = {29, 213, 176, 76};
      // Quest screen boxes in the int[5] layout. rewardBox holds the reward text, questBox the
      // details, and listBox the three-row list.
      rewardBox = new int[]{0, 45, 125, 150, 70};
      questBox = new int[]{0, 10, 230, 220, 80};
      // listBox is 12 characters wide and centred. With charWidth 12 and lineHeight 16, x is 48,
      // width 144, height max(56, 64) = 64, and y is 160 - 32 = 128.
      listBox = new int[]{0, (240 - 12 * FontSet.charWidth) / 2, 160 - Math.max(FontSet.lineHeight * 3 + 8, 64) / 2,
            240 - (240 - 12 * FontSet.charWidth), Math.max(FontSet.lineHeight * 3 + 8, 64)};
      acceptPrompt = "\u63a5\u53d7\u6b64\u4efb\u52a1\u5417\uff1f";
      unusedFlag = false;
      emptyText = null;
      endingText = "\u4e00\u573a\u6076\u6218\u540e\uff0c&\u865a\u7a7a\u7834\u788e&\u4e00\u5207\u53c8\u6062\u590d\u4e86&\u708e\u548c\u831c\u5a05\u8d70\u5411\u5e78\u798f\u7684\u5a5a\u793c";
   }

   /**
    * readConfig must run before switchState, which reads configValues. With usePopups set, the
    * logos are skipped and popup 3 opens over the title menu. The frame thread starts last, after
    * a state is set.
    */
   public GameCanvas() {
      this.readConfig();
      this.setFullScreenMode(true);
      GameData.loadConfig();
      Flags.init();
      GameData.loadChoices();
      GameData.loadStyles();
      if (bgImage == null) {
         bgImage = GameUtil.loadImage("beijing");
      }

      new UiRenderer();
      GameConfig.init();
      if (usePopups) {
         Popup.init(CMIDlet.instance);
         Popup.open((short)3);
         switchState(2);
      } else {
         switchState(0);
      }

      (new Thread(this)).start();
   }

   /**
    * Reads /bin/80.bin: a byte count followed by that many signed config bytes, then a count of
    * UTF strings. Later code reads index 0 (sp logo), 1 (cp logo) and 2 (1 sets usePopups), so
    * the count must be at least 3. Each string is followed by '&', the same separator the story
    * texts use, and the result becomes aboutText. Any read error ends the MIDlet.
    */
   private void readConfig() {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(configPath));

      try {
         // The count is read and the array allocated in one expression. A negative count byte
         // throws and lands in the catch block.
         configValues = new int[configCount = stream.readByte()];

         for(int i = 0; i < configCount; ++i) {
            configValues[i] = stream.readByte();
         }

         if (configValues[2] == 1) {
            usePopups = true;
         }

         byte stringCount = stream.readByte();
         // The buffer starts with a fixed heading and '&', so aboutText always has a first line
         // before the strings read from the file.
         StringBuffer buffer = new StringBuffer("\u5173\u4e8e&");

         for(int i = 0; i < stringCount; ++i) {
            buffer.append(stream.readUTF()).append("&");
         }

         stream.close();
         aboutText = buffer.toString();
      } catch (Exception error) {
         CMIDlet.instance.destroyApp(true);
         System.out.println("\u975e\u6cd5\u64cd\u4f5c->>" + error.getMessage());
      }

   }

   /**
    * Runs in two phases. The first switch frees what lastState held, the second builds what the
    * new state needs, and Background.needsRedraw is set at the end. Switching to the current state
    * runs both phases for that state, which rebuilds it from scratch.
    */
   public static void switchState(int state) {
      lastState = currentState;
      frameCounter = 0;
      switch(lastState) {
      case 0:
         // Leaving the splash drops both logo images.
         cpLogo = null;
         spLogo = null;
         currentSplash = null;
         break;
      case 1:
         // Animation set 3 in the UI tables backs introSprite. introSprite is nulled with it, so
         // state 1 or 2 loads it again.
         Animation.releaseUnused(new int[]{3}, UiRenderer.frameSprites, UiRenderer.frameLists);
         UiRenderer.introSprite = null;
         cgImage1 = null;
         cgImage2 = null;
         cgImage3 = null;
         currentCg = null;
         dialogLines = null;
         break;
      case 2:
         titleImage = null;
         // Leaving the menu through entry 0 or 1 frees introSprite's animation. State 1 loads it again
         // if it is null.
         if (menuIndex == 0 || menuIndex == 1) {
            Animation.releaseUnused(new int[]{3}, UiRenderer.frameSprites, UiRenderer.frameLists);
            UiRenderer.introSprite = null;
         }

         choiceImages = null;
         upperRightSparks = null;
         leftSparks = null;
         lowerRightSparks = null;
         break;
      case 3:
         // Leaving the loading screen also frees loadingSprite's animation set 4, which is loaded
         // again on the next entry to state 3.
         dialogLines = null;
         loadAnimFrame = 0;
         Audio.releaseAll();
         Audio.hideAll();
         if (UiRenderer.loadingSprite != null) {
            Animation.releaseUnused(new int[]{4}, UiRenderer.frameSprites, UiRenderer.frameLists);
            UiRenderer.loadingSprite = null;
         }
         break;
      case 6:
         // Leaving the credits clears its counters here, as entering state 6 also does.
         creditsTimer = 0;
         creditsLine = 0;
         creditsChar = 0;
         creditsDone = false;
         dialogLines = null;
         creditsWait = 0;
         Audio.closeAll();
         Audio.releaseAll();
         break;
      case 7:
         Audio.freeWindow(Audio.mainWindow);
         break;
      case 10:
         dialogLines = null;
         break;
      case 14:
         // Leaving the quest screen closes both windows it opened. The reward window is closed by
         // the quest handlers themselves.
         KeyState.reset();
         Audio.closeWindow(Audio.mainWindow);
         Audio.closeWindow(Audio.subWindow);
         break;
      case 15:
         if (dialogActor != null) {
            dialogActor = null;
         }

         dialogText = null;
         dialogSigns = null;
         dialogBox = null;
         if (portraitHeld && portrait != null) {
            portrait.setFlag(8);
         }

         if (portrait != null) {
            portrait.release();
            portrait = null;
         }

         portraitSlide = -1;
         break;
      case 16:
         Flags.hudEnabled = false;
         KeyState.reset();
         break;
      case 18:
         KeyState.reset();
         break;
      case 20:
         // Leaving the craft menu (state 20) forces a garbage collection.
         System.gc();
         break;
      case 23:
         targetActorIndex = -1;
         endCountdown = -1;
         break;
      default:
         break;
      }

      currentState = state;
      switch(state) {
      case 0:
         frameCounter = 0;
         // Each logo loads only when its config byte is 1. The splash timing in paint skips a null
         // logo.
         if (configValues[0] == 1) {
            spLogo = GameUtil.loadImage("sp");
         } else {
            spLogo = null;
         }

         if (configValues[1] == 1) {
            cpLogo = GameUtil.loadImage("cp");
         } else {
            cpLogo = null;
         }
         break;
      case 1:
         if (null == UiRenderer.introSprite) {
            Animation.loadAnimations("uires.bin", new int[]{3}, UiRenderer.frameSprites, UiRenderer.frameLists);
            UiRenderer.introSprite = new Sprite(UiRenderer.frameSprites[3], 0, 0, 0);
         }

         // Action 10 is the intro animation. drawCgScene sets it again if another state changed
         // it.
         UiRenderer.introSprite.setAction(10);
         cgImage1 = GameUtil.loadImage("cg1");
         cgImage2 = GameUtil.loadImage("cg2");
         cgImage3 = GameUtil.loadImage("cg3");
         currentCg = cgImage1;
         dialogLines = null;
         // Every text screen wraps its text at 220 px.
         dialogLines = GameUtil.wrapText(introStory, FontSet.defaultFont, 220);
         frameCounter = 0;
         fastForward = false;
         break;
      case 2: {
         if (choiceImages == null) {
            choiceImages = new Image[2];
         }

         if (choiceImages[0] == null) {
            choiceImages[0] = GameUtil.loadImage("choose");
            int width = choiceImages[0].getWidth();
            int height = choiceImages[0].getHeight();
            // second arrow is the first one rotated by 180 degrees
            choiceImages[1] = Image.createImage(choiceImages[0], 0, 0, width, height, 3);
         }

         titleImage = GameUtil.loadImage("fengmian");
         // Arriving from the music prompt, the credits or the return prompt resets the cursor to
         // 0, or to 1 when SaveManager.checkSlot finds slot SAII.
         if (lastState == 21 || lastState == 6 || lastState == 5) {
            menuIndex = 0;
         }

         if (SaveManager.checkSlot("SAII", 1) && (lastState == 21 || lastState == 6 || lastState == 5)) {
            menuIndex = 1;
         }

         if (null == UiRenderer.introSprite) {
            Animation.loadAnimations("uires.bin", new int[]{3}, UiRenderer.frameSprites, UiRenderer.frameLists);
            UiRenderer.introSprite = new Sprite(UiRenderer.frameSprites[3], 0, 0, 0);
         }

         UiRenderer.introSprite.setAction(0);
         short[] upperRightArea = new short[]{188, 45, 50, 60};
         short[] leftArea = new short[]{0, 176, 62, 100};
         short[] lowerRightArea = new short[]{176, 244, 64, 56};
         // Each group has a fixed count of sparks (3, 6 and 5), and all sparks in a group share
         // that group's area array.
         upperRightSparks = new SparkEffect[3];
         leftSparks = new SparkEffect[6];
         lowerRightSparks = new SparkEffect[5];

         for(int index = 0; index < 3; ++index) {
            upperRightSparks[index] = new SparkEffect(upperRightArea);
         }

         for(int index = 0; index < 6; ++index) {
            leftSparks[index] = new SparkEffect(leftArea);
         }

         for(int index = 0; index < 5; ++index) {
            lowerRightSparks[index] = new SparkEffect(lowerRightArea);
         }
         break;
      }
      case 3:
         if (bgImage == null) {
            bgImage = GameUtil.loadImage("beijing");
         }

         if (numberImages == null) {
            numberImages = new Image[7];
         }

         if (numberImages[0] == null) {
            // Images num1 to num7 go to indexes 0 to 6. The loop runs only while index 0 is still
            // null.
            for(int index = 1; index <= 7; ++index) {
               numberImages[index - 1] = GameUtil.loadImage("num" + index);
               System.out.println(index);
            }
         }

         loadingStep = 0;
         loadingPercent = 0;
         tipIndex = GameUtil.randomRange(0, tipTexts.length - 1);
         (new LoadingThread()).start();
         loadAnimFrame = 0;
         if (UiRenderer.loadingSprite == null) {
            Animation.loadAnimations("uires.bin", new int[]{4}, UiRenderer.frameSprites, UiRenderer.frameLists);
            UiRenderer.loadingSprite = new Sprite(UiRenderer.frameSprites[4], 0, 0, 0);
         }

         UiRenderer.loadingSprite.setAction(0);
         break;
      case 4:
         // Animation.frames is a shared pointer to the frame table in use. World drawing needs
         // GameData.frames and the loading screen needs UiRenderer.frameLists, so states reset the
         // pointer on entry.
         Animation.frames = GameData.frames;
         FloatingNumber.clearAll();
         break;
      case 6:
         creditsTimer = 0;
         creditsLine = 0;
         creditsChar = 0;
         creditsDone = false;
         dialogLines = null;
         creditsWait = 0;
         dialogLines = GameUtil.wrapText(endingText, FontSet.defaultFont, 220);
         break;
      case 7:
         menuIndex = 0;
         menuX = 60;
         // Centres the pause window vertically. With lineHeight 16 and 4 items the rows take 84
         // px, so menuY = (320 - 84 - 20) / 2 = 108 and the window is 94 px tall.
         menuY = (320 - pauseMenuItems.length * (FontSet.lineHeight + 5) - 20) / 2;
         Audio.mainWindow = Audio.createWindow(menuX, menuY, 120, pauseMenuItems.length * (FontSet.lineHeight + 5) + 10, 1, -1879048192, 3);
         break;
      case 9:
         dialogLines = null;
         pageIndex = 0;
         dialogLines = GameUtil.wrapText(FontSet.helpText, FontSet.defaultFont, 220);
         break;
      case 10:
         dialogLines = null;
         pageIndex = 0;
         dialogLines = GameUtil.wrapText(aboutText, FontSet.defaultFont, 220);
         break;
      case 14:
         KeyState.reset();
         currentChapter = Record.instances[chapterNo - 1];
         optionOffset = 0;
         optionIndex = 0;
         Audio.mainWindow = Audio.createWindow(questBox[1], questBox[2], questBox[3], questBox[4], 6, Audio.windowColor, 3);
         // The details start one box height down and scroll upward from there.
         detailScrollY = questBox[4];
         Audio.subWindow = Audio.createWindow(listBox[1], listBox[2], listBox[3], listBox[4], 6, Audio.windowColor, 3);
         break;
      case 15: {
         textFinished = false;
         Audio.hideAll();
         // dialogActor can be null. drawTextBox then ignores sign type 1.
         dialogActor = Flags.findActor(speakerId);
         dialogText = Flags.dialogTexts[dialogIndex];
         dialogSigns = Flags.dialogSignTable[dialogIndex];
         short portraitArg;
         // A portrait sprite is made only for an encounter whose animation slot is non-negative.
         // portraitSide 1 places it on the right (x 200) instead of the left (x 30).
         if ((portraitArg = portraitAction) != -1 && GameData.portraitAnimId >= 0) {
            short portraitSlot = GameData.portraitAnimId;
            int portraitX = 30;
            if (portraitSide == 1) {
               portraitX = 200;
            }

            if (portrait == null) {
               portrait = new Sprite(GameData.animations[portraitSlot], portraitX, 242, portraitArg);
            }

            if (portrait != null && portrait.hasFlag(8)) {
               portraitHeld = true;
            }
         }

         // portraitSlide counts from 8 down to 0 in drawDialogScreen, sliding the portrait in by 10
         // px per frame.
         portraitSlide = 8;
         textStart = 0;
         textEnd = 0;
         textColor = 6362122;
         // Styles 0 to 2 use UI cell 7 without a portrait, cell 5 with a left portrait and cell 6
         // with a right one. Style 3 uses cell 8 moved down by 8 px.
         switch(dialogStyle) {
         case 0:
         case 1:
         case 2: {
            short[] cells;
            if (portraitAction == -1) {
               cells = UiRenderer.getCellRect(4, 7);
            } else if (portraitSide == 0) {
               cells = UiRenderer.getCellRect(4, 5);
            } else {
               cells = UiRenderer.getCellRect(4, 6);
            }

            dialogBox = new int[]{0, cells[0], cells[1], cells[2], cells[3]};
            break;
         }
         case 3: {
            short[] cells = UiRenderer.getCellRect(4, 8);
            dialogBox = new int[]{0, cells[0], cells[1] + 8, cells[2], cells[3]};
            break;
         }
         default:
            break;
         }

         CraftMenu.clearCounter();
         break;
      }
      case 16:
         Animation.frames = GameData.frames;
         break;
      case 17: {
         // By operator precedence the sum is shifted, so camX is (scrollX + 120) × 256, the screen
         // centre in 1/256 pixels.
         camX = Camera.scrollX + 120 << 8;
         camY = Camera.scrollY + 160 << 8;
         int angle = GameUtil.angleOf(targetX - camX, targetY - camY);
         // Per-frame step toward the target. panSpeed is the speed in fixed point, so 1280 means
         // 5 pixels per frame along the angle.
         camDeltaX = GameUtil.cosMul(panSpeed, angle);
         camDeltaY = GameUtil.sinMul(panSpeed, angle);
         // A non-positive speed is reset here, before panSpeed becomes the divisor below.
         if (panSpeed <= 0) {
            panSpeed = 1280;
         }

         // The pan length in frames is the approximate pixel distance divided by whole pixels per
         // frame. For example, 100 px at panSpeed 1280 gives 100 / 5 = 20 frames.
         camMoveFrames = GameUtil.approxHypot(Math.abs(camX - targetX) >> 8, Math.abs(camY - targetY) >> 8) / (panSpeed >> 8);
         break;
      }
      case 18: {
         choiceTitle = GameData.choiceNames[selectionSlot];
         choiceSigns = GameData.choiceIds[selectionSlot];
         choiceItems = GameData.choiceText[selectionSlot];
         textStart = 0;
         textEnd = choiceTitle.length();
         // Three or more items show three rows at a time. Fewer items show two rows.
         if (choiceItems.length >= 3) {
            setDialogWindow((byte)3, (byte)choiceItems.length);
         } else {
            setDialogWindow((byte)2, (byte)choiceItems.length);
         }

         dialogBox = new int[]{0, 30, 145, 220, 80};
         // The choice list box is centred on y 160, tall enough for three lines of the current
         // font and at least 64 px, then placed 10 px lower.
         int boxHeight = Math.max(graphics.getFont().getHeight() * 3 + 8, 64);
         int top = 160 - boxHeight / 2;
         choiceBox = new int[]{0, 145, top + 10, 140, boxHeight};
         KeyState.reset();
         CraftMenu.clearCounter();
         break;
      }
      case 21:
         musicVolume = 0;
         break;
      case 23:
         // Finds the first active scene actor of class 2005. In state 23 that actor is updated and
         // drawn above the fade, while endCountdown counts down from 10.
         for(int index = 0; index < GameData.sceneLength; ++index) {
            if (actorSlot[index] != -1 && GameData.classTypes[actors[actorSlot[index]].classId] == 2005) {
               targetActorIndex = index;
               break;
            }
         }

         endCountdown = 10;
         fadeColor = 268435456;
         break;
      default:
         break;
      }

      Background.needsRedraw = true;
   }

   /**
    * Intro CG screen, run once per frame in state 1. The image fades in with frameCounter, and the
    * text is revealed by a clip below y 140 that grows one pixel per tick. Fast mode starts when
    * twice the counter minus 160 covers the text height. When the counter minus 160 covers it, the
    * next CG follows, or after the third CG a new game loads. For example, 5 lines at lineSpacing
    * 20 make 100 px, so fast mode starts at 130 and the switch comes near 260.
    */
   private static void drawCgScene(Graphics graphics) {
      clearScreen(graphics, 0);
      UiRenderer.introSprite.setPosition(120, 80);
      if (UiRenderer.introSprite.action != 10) {
         UiRenderer.introSprite.setAction(10);
         UiRenderer.introSprite.clearFlag(8);
      }

      graphics.setColor(16777215);
      // In fast mode the clock triples, so the fade-out and the dark overlay finish sooner.
      frameCounter += fastForward ? 3 : 1;
      graphics.drawString("\u8df3\u8fc7", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
      if (currentCg != null) {
         if (!fastForward) {
            drawFadedImage(graphics, currentCg, frameCounter, 120, 72);
         } else {
            // In fast mode the fade value counts down instead: text height + 160 - frameCounter,
            // which runs from 130 to 0 in the example above.
            drawFadedImage(graphics, currentCg, dialogLines.length * FontSet.lineSpacing + 160 - frameCounter, 120, 72);
         }
      }

      if (dialogLines != null) {
         graphics.setClip(0, 140, 240, frameCounter - 20);
         graphics.setColor(240895);
         GameUtil.drawLines(dialogLines, 120, 140, 16777215, -1, 33);
         if (fastForward) {
            if (currentCg == cgImage3) {
               graphics.setClip(0, 0, 240, 320);
               // Overlay alpha is the counter capped at 255. On the last CG the overlay darkens
               // the whole screen; on the others it covers only the area below y 140.
               GameUtil.fillQuad(graphics, 0, 0, 240, 320, (frameCounter > 255 ? 255 : frameCounter) << 24);
            } else {
               GameUtil.fillQuad(graphics, 0, 140, 240, 320, (frameCounter > 255 ? 255 : frameCounter) << 24);
            }
         }
      }

      if (frameCounter - 160 >= dialogLines.length * FontSet.lineSpacing) {
         fastForward = false;
         frameCounter = 0;
         if (currentCg == cgImage1) {
            currentCg = cgImage2;
            dialogLines = null;
            dialogLines = GameUtil.wrapText(storyPartTwo, FontSet.defaultFont, 220);
         } else if (currentCg == cgImage2) {
            currentCg = cgImage3;
            dialogLines = null;
            dialogLines = GameUtil.wrapText(storyPartThree, FontSet.defaultFont, 220);
         } else if (currentCg == cgImage3) {
            clearScreen(graphics, 0);
            resetGameData();
            pendingLoadType = 0;
            // changeSceneType records scene 0 and enters loading state 3 with pendingLoadType 0,
            // which starts a new player there.
            changeSceneType(0);
         }
      } else if ((frameCounter << 1) - 160 >= dialogLines.length * FontSet.lineSpacing) {
         fastForward = true;
      }

      // Key mask 8192 skips the rest of the intro and goes straight into the same new-game load.
      if (KeyState.isNewlyPressed(8192)) {
         clearScreen(graphics, 0);
         resetGameData();
         pendingLoadType = 0;
         changeSceneType(0);
      }

   }

   /**
    * Copies the image's pixels and gives every non-zero pixel the alpha fade × 3, clamped to
    * 1..254. The result is drawn with drawRGB, centred on (120, 72). Pixels equal to 0 stay fully
    * transparent. For example, fade 40 gives alpha 120, and fade 0 gives alpha 1. The returned
    * image is blank; only its size is used.
    */
   private static Image drawFadedImage(Graphics graphics, Image image, int fade, int posX, int posY) {
      int alpha = fade * 3;
      int width = image.getWidth();
      int height = image.getHeight();
      pixelBuffer = new int[width * height];
      Image faded;
      (faded = Image.createImage(width, height)).getGraphics();
      image.getRGB(pixelBuffer, 0, width, 0, 0, width, height);

      for(int pixelIndex = 0; pixelIndex < pixelBuffer.length; ++pixelIndex) {
         if (pixelBuffer[pixelIndex] != 0) {
            if (alpha <= 1) {
               alpha = 1;
            } else if (alpha >= 254) {
               alpha = 254;
            }

            pixelBuffer[pixelIndex] = alpha << 24 | pixelBuffer[pixelIndex] & 16777215;
         }
      }

      graphics.drawRGB(pixelBuffer, 0, faded.getWidth(), 120 - (faded.getWidth() >> 1), 72 - (faded.getHeight() >> 1), faded.getWidth(), faded.getHeight(), true);
      return faded;
   }

   /**
    * Moves menuIndex across count entries with wrap-around: mask 5 steps back and mask 10 steps
    * forward. It returns true only for the backward step, and both callers ignore the result.
    */
   private static boolean handleMenuNav(int count) {
      if (KeyState.isNewlyPressed(5)) {
         menuIndex = menuIndex == 0 ? count - 1 : --menuIndex;
         return true;
      } else {
         if (KeyState.isNewlyPressed(10)) {
            menuIndex = menuIndex == count - 1 ? 0 : ++menuIndex;
         }

         return false;
      }
   }

   /**
    * Exit prompt input. Mask 20480 clears running, which ends run() and destroys the MIDlet; when
    * the prompt was reached from the pause menu, all scene resources are released first. Mask 8192
    * returns to the previous state.
    */
   private static void handleConfirmInput() {
      if (KeyState.isNewlyPressed(20480)) {
         if (lastState == 7) {
            releaseResources(true);
         }

         running = false;
      } else if (KeyState.isNewlyPressed(8192)) {
         switchState(lastState);
      }

   }

   /**
    * Performs one pan step per frame in state 17 by adding the fixed-point delta and updating the
    * scene. When the frame count reaches 0, it sets the camera x and scroll x from targetX, keeps
    * Camera.cameraY, and hands over to state 16.
    */
   private static void updateCamera() {
      if (camMoveFrames == 0) {
         Camera.cameraX = targetX >> 8;
         Camera.scrollX = (targetX >> 8) - 120;
         Camera.setPosition(Camera.cameraX, Camera.cameraY);
         switchState(16);
      } else {
         --camMoveFrames;
         camX += camDeltaX;
         camY += camDeltaY;
         Camera.setPosition(camX >> 8, camY >> 8);
         updateScene();
      }

   }

   /**
    * Rebuilds the actor pool for a newly loaded scene. All 80 slots go on the free list in order 0
    * to 79 with slot 0 holding mainActor, so the forced spawn of scene entry 0 takes slot 0.
    * actorSlot and actorMask must already be sized for GameData.sceneLength. After the player is
    * reset and the camera placed, updateActorStates spawns whatever is in view.
    */
   private static void resetWorld() {
      for(int index = 0; index < actors.length; ++index) {
         actors[index] = new Actor();
         if (actors[index].animation != null) {
            actors[index].animation.release();
            actors[index].animation = null;
         }
      }

      if (mainActor == null) {
         mainActor = new PlayerUnit();
      }

      mainActor.animation = null;
      actors[0] = mainActor;

      int index;
      // Builds the free list 0 → 1 → … → 79. The casts to short do not change these small values.
      for(index = 0; index < 80; ++index) {
         nextActor[index] = (short)(index + 1);
         prevActor[index] = (short)(index - 1);
         actors[index].slotIndex = -1;
      }

      prevActor[0] = -1;
      nextActor[79] = -1;
      firstActor = -1;
      freeActorHead = 0;

      for(index = 0; index < GameData.sceneLength; ++index) {
         actorSlot[index] = -1;
         copyActorBox(index, Actor.scratchRectA);
         actorMask[index] = computeActorMask(Actor.scratchRectA);
      }

      Actor.pendingFlags = 0;
      Actor.animLoaded = false;
      Camera.boundsLocked = false;
      Audio.resetAll();
      // Forced, so entry 0 spawns even with flag value 2 set. With class type 0, the slot keeps
      // mainActor.
      spawnActor(0, true);
      mainActor.reset();
      Flags.hudEnabled = false;
      mainActor.applyCamera();
      Camera.update(false);
      Flags.effectCount = 0;
      Flags.moveCount = 0;
      firstFrame = true;
      CraftMenu.timerMode = 0;
      Audio.barHeight = 0;
      Audio.barTarget = 0;
      KeyState.reset();
      mapView.scrollTo(Camera.scrollX, Camera.scrollY, firstFrame);
      System.gc();
      PlayerUnit.comboChains = -1;
      updateActorStates();
      selectMusic();
   }

   /**
    * Gameplay update for state 4: scene and actors, death, scene skipping, menu keys and the
    * automatic bag item.
    */
   private static void updateWorld() {
      // Whether a scene was running is read before updateScene, which may end the scene during
      // this frame.
      boolean hasScene = activeScene >= 0;
      updateScene();
      // Death clears isDead, sets action 0 and moves to state 23.
      if (PlayerUnit.isDead) {
         mainActor.setAction(0);
         PlayerUnit.isDead = false;
         switchState(23);
         KeyState.reset();
      } else if (sceneActor != null && sceneActor.getAttr(16399) == 0 && hasScene && KeyState.isNewlyPressed(4096)) {
         // Runs scene steps back to back until the scene ends, which skips it within one frame.
         while(activeScene >= 0 && sceneStep >= 0) {
            updateScene();
         }
      }

      // The menu keys open CraftMenu in mode 3 or 6 only while stats[0] is positive.
      if (KeyState.isNewlyPressed(4096) && mainActor.stats[0] > 0) {
         switchState(20);
         CraftMenu.enterState(3);
         KeyState.reset();
      } else if (KeyState.isNewlyPressed(8192) && mainActor.stats[0] > 0) {
         switchState(20);
         CraftMenu.enterState(6);
         KeyState.reset();
      }

      // Uses the bag item found under key 8 once stats[0] drops below 30% of stats[1], in integer
      // maths. For example, with stats[1] at 250 the item is used when stats[0] falls below 75.
      if (mainActor.stats[0] < mainActor.stats[1] * 3 / 10) {
         mainActor.useBagItem(PlayerUnit.findBagKey(8));
      }

   }

   /**
    * Draws the scene in layers: map and actors, the Audio middle layer, floating numbers, the
    * Audio top layer, the optional timer, and the front layer for some scene types.
    */
   private static void drawWorld(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      clearScreen(graphics, 0);
      Audio.updateWindows();
      drawActors(graphics);
      Audio.drawMid(graphics);
      FloatingNumber.updateAndDraw(graphics);
      Audio.drawTop(graphics);
      if (showTimer) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(16777215);
         // timeLeft is in milliseconds and drops by 50 per frame, matching the 50 ms frame in
         // run(). totalMillis holds milliseconds and seconds holds whole seconds. Example: 125000
         // ms shows 2 minutes and 5 seconds, and an hour part appears only from 3600 s. Once the
         // value goes negative, the timer hides and state 23 follows.
         long totalMillis = timeLeft;
         String timeText = "";
         long seconds;
         if ((seconds = totalMillis / 1000L) / 3600L > 0L) {
            timeText = timeText + seconds / 3600L + "\u5c0f\u65f6";
            seconds %= 3600L;
         }

         if (seconds / 60L > 0L) {
            timeText = timeText + seconds / 60L + "\u5206";
            seconds %= 60L;
         }

         graphics.drawString(timeText + seconds + "\u79d2", 235, 10, Graphics.TOP | Graphics.RIGHT);
         if (!timerFrozen) {
            timeLeft -= 50;
         }

         if (timeLeft < 0) {
            showTimer = false;
            switchState(23);
         }
      }

      if (sceneType == 0 || sceneType == 2 || sceneType == 3 || sceneType == 7 || sceneType == 12) {
         Audio.drawFront(graphics);
      }

   }

   /**
    * Scene-only update for state 19. Unlike updateScene it always calls advanceScene, so it
    * assumes a scene group is active, and it never falls back to the free camera.
    */
   private static void updateSceneAll() {
      updateActorStates();
      advanceScene();
      mapView.scrollTo(Camera.scrollX, Camera.scrollY, firstFrame);
      firstFrame = false;
   }

   /**
    * Sets the list's row count and item count, and puts the cursor and scroll position at the top.
    */
   private static void setDialogWindow(byte rows, byte count) {
      visibleRows = rows;
      choiceCount = count;
      choiceCursor = 0;
      scrollOffset = 0;
   }

   /**
    * Choice input, which waits until CraftMenu.dirty. Up and down (masks 1 and 2) move the cursor
    * with wrap-around and adjust scrollOffset so the cursor stays within the visibleRows rows
    * drawn. Example: with 5 items and 3 rows, moving down from 2 to 3 raises scrollOffset to 1.
    * Key 8 restarts the title text, and 16384 stores the choice in GameData.choiceIndex and
    * returns to state 16.
    */
   private static void updateChoiceInput() {
      // Actors keep animating while the choice is open.
      updateActors();
      if (!CraftMenu.dirty) {
         return;
      }

      if (KeyState.isNewlyPressed(1)) {
         // Moving above the first row shown scrolls up one row. Wrapping from the top to the
         // last item sets scrollOffset to count − rows, so the last rows show.
         if (--choiceCursor < scrollOffset) {
            --scrollOffset;
         }

         if (choiceCursor == -1) {
            choiceCursor = choiceItems.length - 1;
            scrollOffset = (byte)(choiceCount - visibleRows);
         }

         KeyState.reset();
      } else if (KeyState.isNewlyPressed(2)) {
         // The list scrolls down only once the cursor passes the visible rows and more items
         // remain below. Wrapping past the last item returns both the cursor and the scroll to the
         // top.
         if (++choiceCursor >= visibleRows && choiceCursor <= choiceCount && scrollOffset + visibleRows < choiceCount) {
            ++scrollOffset;
         }

         if (choiceCursor == choiceItems.length) {
            choiceCursor = 0;
            scrollOffset = 0;
         }

         KeyState.reset();
      }

      // If the title was already fully shown, it starts over. Otherwise drawing resumes at
      // textEnd, where drawChoiceScreen cut it after four lines.
      if (KeyState.isNewlyPressed(8)) {
         if (textEnd == choiceTitle.length()) {
            textStart = 0;
            textEnd = choiceTitle.length();
         } else {
            textStart = textEnd;
            textEnd = choiceTitle.length();
         }

         KeyState.reset();
      }

      if (KeyState.isNewlyPressed(16384) && choiceCursor != -1) {
         GameData.choiceIndex[selectionSlot] = choiceCursor;
         switchState(16);
         KeyState.reset();
      }

   }

   /**
    * Draws the world and the panel, then, once CraftMenu.dirty is set, the choice title and list.
    * The title is drawn from textStart to textEnd, each char with a 65535 outline on four sides. A
    * line breaks at a sign of type 0 or when the next char would pass the box width. On the fourth
    * break textEnd is cut to that char, which ends the loop.
    */
   private static void drawChoiceScreen(Graphics graphics) {
      drawWorld(graphics);
      CraftMenu.renderPanel(graphics, 0);
      if (CraftMenu.dirty) {
         int[] box = dialogBox;
         short[] signs = choiceSigns;
         String text = choiceTitle;
         int posX = box[1];
         int posY = box[2] + 3;
         int lineCount = 0;
         graphics.setColor(textColor);
         graphics.setFont(FontSet.defaultFont);

         for(int charIndex = textStart; charIndex < textEnd; ++charIndex) {
            int hasSign = 0;
            int signIndex = 0;
            int signCount = 0;

            // Each char scans the (char index, type, value) triples and applies only the first
            // match. Type 2 sets colour and font from style value, type 3 resets them to style 0,
            // and type 1 does nothing here.
            while(signCount < signs.length / 3) {
               if (charIndex != signs[signIndex]) {
                  signIndex += 3;
                  ++signCount;
                  continue;
               }

               switch(signs[signIndex + 1]) {
               case 0:
                  hasSign = 1;
                  break;
               case 1:
                  break;
               case 2: {
                  short signValue = signs[signIndex + 2];
                  graphics.setColor(getColorForSign(signValue));
                  graphics.setFont(getFontForSign(signValue));
                  break;
               }
               case 3:
                  graphics.setColor(getColorForSign(0));
                  graphics.setFont(getFontForSign(0));
                  break;
               default:
                  System.out.println("matchDialogSign():no match the dialog text sign = " + signs[signIndex + 1]);
                  break;
               }
               break;
            }

            char charAt = text.charAt(charIndex);
            if (hasSign != 0 || posX + graphics.getFont().charWidth(charAt) > box[1] + box[3]) {
               ++lineCount;
               posX = box[1];
               posY += FontSet.lineHeight;
               if (lineCount >= 4) {
                  textEnd = charIndex;
                  continue;
               }
            }

            savedColor = graphics.getColor();
            graphics.setColor(65535);
            graphics.drawChar(charAt, posX + 1, posY, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(charAt, posX - 1, posY, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(charAt, posX, posY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(charAt, posX, posY - 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(savedColor);
            graphics.drawChar(charAt, posX, posY, Graphics.TOP | Graphics.LEFT);
            posX += graphics.getFont().charWidth(charAt);
            if (charIndex == text.length() - 1) {
               textEnd = text.length();
            }
         }

         drawChoiceList(graphics, choiceBox, 16777215, 0);
      }
   }

   /**
    * Draws visibleRows rows starting at scrollOffset. The cursor row uses 65535 instead of white.
    */
   private static void drawChoiceList(Graphics graphics, int[] box, int color, int shadowColor) {
      int posX = box[1];
      int posY = box[2] + 3;
      int width = box[3];
      int lineH = FontSet.lineHeight;

      for(int index = scrollOffset; index < visibleRows + scrollOffset; ++index) {
         if (choiceCursor == index) {
            GameUtil.drawScrollingText(graphics, choiceItems[index], posX, posY + lineH * (index - scrollOffset), width, FontSet.lineHeight, 65535, 0);
         } else {
            GameUtil.drawScrollingText(graphics, choiceItems[index], posX, posY + lineH * (index - scrollOffset), width, FontSet.lineHeight, 16777215, 0);
         }
      }

   }

   /**
    * Runs updateAnim on each active actor. nextDraw is read before the call, so an actor leaving
    * the list does not break the walk.
    */
   public static void updateActors() {
      for(int idx = firstActor; idx >= 0; idx = nextDraw) {
         nextDraw = nextActor[idx];
         actors[idx].updateAnim();
      }

   }

   /**
    * Mask 16384 acts in three steps. While text is still typing, it jumps textEnd to the end so
    * the next draw fills and cuts the page. On the last page it returns to state 16. Otherwise the
    * next page starts at textEnd with one char shown and the saved colour restored.
    */
   private static void updateDialogInput() {
      updateActors();
      if (!CraftMenu.dirty) {
         return;
      }

      if (KeyState.isNewlyPressed(16384)) {
         if (!textFinished) {
            textEnd = dialogText.length();
         } else if (textEnd == dialogText.length()) {
            switchState(16);
         } else {
            textStart = textEnd;
            textFinished = false;
            ++textEnd;
            textColor = savedColor;
         }

         KeyState.reset();
      }

   }

   /**
    * Draws the world, then the dialogue according to dialogStyle. Styles 0 and 1 draw the panel,
    * an optional sliding portrait on the left or mirrored on the right, and the typed text, plus
    * UI frame 9 (10 on the right) once the page is finished. Style 2 stops after the world. Style
    * 3 draws text with a white outline and frame 11 every frame.
    */
   private static void drawDialogScreen(Graphics graphics) {
      clearScreen(graphics, 0);
      Animation.frames = GameData.frames;
      drawWorld(graphics);
      switch(dialogStyle) {
      case 0:
      case 1:
         if (portraitAction == -1) {
            CraftMenu.renderPanel(graphics, 1);
            if (CraftMenu.dirty) {
               drawTextBox(graphics, 2, -1, dialogBox, -1);
               if (textFinished) {
                  UiRenderer.drawLoopFrame(graphics, 4, 9, false);
                  portraitSlide = 0;
                  return;
               }
            }
         } else if (portraitSide == 0) {
            CraftMenu.renderPanel(graphics, 1);
            if (CraftMenu.dirty) {
               if (portrait != null) {
                  if (--portraitSlide < 0) {
                     portraitSlide = 0;
                  }

                  short[] cells;
                  // portraitSlide falls from 8 to 0, so the sprite slides in from 80 px left of
                  // its rest point at 10 px per frame. The right-side variant mirrors x around
                  // 240.
                  int posX = (cells = UiRenderer.getCellRect(4, 3))[0] + cells[2] / 2 - 6 + 20 - portraitSlide * 10;
                  int posY = cells[1] + cells[3] + 6;
                  portrait.setX(posX);
                  portrait.setY(posY);
                  drawSprite(graphics, portrait);
               }

               drawTextBox(graphics, 2, -1, dialogBox, -1);
               if (textFinished) {
                  UiRenderer.drawLoopFrame(graphics, 4, 9, false);
                  portraitSlide = 0;
                  return;
               }
            }
         } else {
            CraftMenu.renderPanel(graphics, 1);
            if (CraftMenu.dirty) {
               if (portrait != null) {
                  if (--portraitSlide < 0) {
                     portraitSlide = 0;
                  }

                  short[] cells = UiRenderer.getCellRect(4, 3);
                  int posX = 240 - (cells[0] + cells[2] / 2 - 6 + 20 - portraitSlide * 10);
                  int posY = cells[1] + cells[3] + 6;
                  portrait.setX(posX);
                  portrait.setY(posY);
                  // Direction -1 flips the sprite for the right side only while it is drawn, and
                  // direction 1 is restored afterward.
                  portrait.setDirection(-1);
                  drawSprite(graphics, portrait);
                  portrait.setDirection(1);
               }

               drawTextBox(graphics, 2, -1, dialogBox, -1);
               if (textFinished) {
                  UiRenderer.drawLoopFrame(graphics, 4, 10, false);
                  portraitSlide = 0;
                  return;
               }
            }
         }
         break;
      case 2:
         return;
      case 3:
         CraftMenu.renderPanel(graphics, 0);
         if (CraftMenu.dirty) {
            drawTextBox(graphics, 2, -1, dialogBox, 16777215);
            UiRenderer.drawLoopFrame(graphics, 4, 11, false);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Typewriter text for dialogue state 15. It draws dialogText from textStart up to textEnd, then
    * grows textEnd by one so one more char appears next frame. A page holds two lines; reaching a
    * third sets textEnd to that char, which also ends the loop, and marks textFinished.
    * dialogSigns triples work as in drawChoiceScreen, except that type 1 passes value − 1 to
    * dialogActor.setFrame.
    */
   private static void drawTextBox(Graphics graphics, int unusedA, int unusedB, int[] box, int shadowColor) {
      int posX = box[1] + 20;
      int posY = box[2] + 5;
      int lineCount = 0;
      graphics.setColor(textColor);
      graphics.setFont(FontSet.defaultFont);

      for(int charIndex = textStart; charIndex < textEnd; ++charIndex) {
         int hasSign = 0;
         int signIndex = 0;
         int signCount = 0;

         while(signCount < dialogSigns.length / 3) {
            if (charIndex == dialogSigns[signIndex]) {
               switch(dialogSigns[signIndex + 1]) {
               case 0:
                  hasSign = 1;
                  break;
               case 1:
                  if (dialogActor != null) {
                     dialogActor.setFrame(dialogSigns[signIndex + 2] - 1);
                  }
                  break;
               case 2:
                  short signValue = dialogSigns[signIndex + 2];
                  graphics.setColor(getColorForSign(signValue));
                  graphics.setFont(getFontForSign(signValue));
                  break;
               case 3:
                  graphics.setColor(getColorForSign(0));
                  graphics.setFont(getFontForSign(0));
                  break;
               default:
                  System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[signIndex + 1]);
               }
               break;
            }

            signIndex += 3;
            ++signCount;
         }

         char charAt = dialogText.charAt(charIndex);
         // Text keeps a 20 px margin inside the box on both sides.
         if (hasSign != 0 || posX + graphics.getFont().charWidth(charAt) > box[1] + box[3] - 20) {
            ++lineCount;
            posX = box[1] + 20;
            posY += FontSet.lineHeight;
            if (lineCount >= 2) {
               textEnd = charIndex;
               textFinished = true;
               continue;
            }
         }

         savedColor = graphics.getColor();
         // Callers pass -1 for no outline. Only style 3 passes white.
         if (shadowColor >= 0) {
            graphics.setColor(shadowColor);
            graphics.drawChar(charAt, posX + 1, posY, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(charAt, posX - 1, posY, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(charAt, posX, posY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(charAt, posX, posY - 1, Graphics.TOP | Graphics.LEFT);
         }

         graphics.setColor(savedColor);
         graphics.drawChar(charAt, posX, posY, Graphics.TOP | Graphics.LEFT);
         posX += graphics.getFont().charWidth(charAt);
         if (charIndex == dialogText.length() - 1) {
            textEnd = dialogText.length();
            textFinished = true;
         }
      }

      // savedColor keeps the last sign colour, so updateDialogInput can start the next page in
      // it.
      savedColor = graphics.getColor();
      if (!textFinished) {
         ++textEnd;
      }

   }

   /**
    * GameData.styles[i][1] selects font 0, 1 or 2, and any other value gives the default font.
    */
   private static Font getFontForSign(int styleIndex) {
      switch(GameData.styles[styleIndex][1]) {
      case 0:
         return FontSet.defaultFont;
      case 1:
         return FontSet.boldFont;
      case 2:
         return FontSet.largeFont;
      default:
         return FontSet.defaultFont;
      }
   }

   /**
    * GameData.styles[i][0] selects a colour. Value 0 maps to 6362122, the same colour textColor
    * starts with.
    */
   private static int getColorForSign(int styleIndex) {
      short colorIndex;
      switch(colorIndex = GameData.styles[styleIndex][0]) {
      case 0:
         return 6362122;
      default:
         return FontSet.colors[colorIndex];
      }
   }

   /**
    * Anchor index 0 gives TOP | LEFT. Other indexes read FontSet.textAnchors.
    */
   public static int getTextAnchor(int anchorIndex) {
      switch(anchorIndex) {
      case 0:
         return Graphics.TOP | Graphics.LEFT;
      default:
         return FontSet.textAnchors[anchorIndex];
      }
   }

   /**
    * Draws the sprite; it plays on while animMode is 0, otherwise flag 8 holds its last frame.
    */
   public static void drawSprite(Graphics graphics, Sprite sprite) {
      Animation.frames = GameData.frames;
      if (sprite == null) {
         return;
      }

      sprite.render(graphics);
      if (sprite.animMode != 0) {
         sprite.setFlag(8);
      } else {
         sprite.clearFlag(8);
      }

   }

   /**
    * Called once per frame from run(). Each case handles input first and draws only if
    * currentState is unchanged. After a transition it breaks and draws nothing, leaving the new
    * state to draw on the next frame. Pause and popups take the whole frame before any state runs.
    */
   protected final void paint(Graphics canvasGraphics) {
      if (!running) {
         return;
      }

      graphics = canvasGraphics;
      directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);
      Audio.mask = Audio.buildMask();
      // Mask 16384 or 5 resumes the game. Music restarts only if sound is enabled, and track 6
      // also plays when flag 8 equals 1.
      if (isPaused) {
         if (KeyState.isNewlyPressed(16384) || KeyState.isNewlyPressed(5)) {
            isPaused = false;
            if (Popup.isActive()) {
               Popup.hide(true);
            }

            KeyState.reset();
            if (SoundSettings.enabled) {
               SoundPlayer.setVolume(musicVolume);
               selectMusic();
               if (Flags.flags[8] == 1 && SoundSettings.enabled) {
                  SoundPlayer.play(6);
               }
            }
         }

         GameUtil.fillQuad(canvasGraphics, 0, 0, 240, 320, -1728053248);
         canvasGraphics.setFont(FontSet.defaultFont);
         canvasGraphics.setColor(65535);
         canvasGraphics.drawString("\u6e38\u620f\u6682\u505c", 120, 140, Graphics.BOTTOM | Graphics.HCENTER);
         canvasGraphics.drawString("\u8bf7\u6309\u4e2d\u952e\u6216", 120, 180, Graphics.BOTTOM | Graphics.HCENTER);
         canvasGraphics.drawString("5\u952e\u8fd4\u56de\u6e38\u620f", 120, 200, Graphics.BOTTOM | Graphics.HCENTER);
         return;
      }

      if (Popup.isActive()) {
         Popup.draw(canvasGraphics);
         return;
      }

      Graphics graphics = canvasGraphics;
      canvasGraphics.setFont(FontSet.defaultFont);
      switch(currentState) {
      case 0:
         // With both logos, sp shows for frames 1 to 19 and cp for frames 20 to 39, then the music
         // prompt (state 21) follows. A missing logo is skipped, so with neither logo the prompt
         // follows on the first frame.
         ++frameCounter;
         if (spLogo != null && frameCounter < 20) {
            if (spLogo != currentSplash) {
               currentSplash = spLogo;
            }
         } else if (cpLogo != null && frameCounter < 40) {
            if (cpLogo != currentSplash) {
               currentSplash = cpLogo;
            }
         } else {
            switchState(21);
         }

         if (currentState == 0) {
            clearScreen(graphics, 16777215);
            if (currentSplash != null) {
               graphics.drawImage(currentSplash, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
         }
         break;
      case 1:
         if (1 == currentState) {
            drawCgScene(graphics);
            return;
         }
         break;
      case 2: {
         // Menu navigation is blocked while any of the three dialogs is open. An open dialog takes
         // the input before the menu's confirm key.
         if (!noSaveDialogShown && !deleteSaveShown && !continueShown) {
            handleMenuNav(mainMenuItems.length);
         }

         int menuSelection = menuIndex;
         if (noSaveDialogShown) {
            if (KeyState.anyPressed()) {
               noSaveDialogShown = false;
            }
         } else if (deleteSaveShown) {
            if (KeyState.isNewlyPressed(20480)) {
               try {
                  // Both record stores are deleted before a new game starts. A missing store is
                  // only logged.
                  RecordStore.deleteRecordStore("SAII");
                  RecordStore.deleteRecordStore("SZWW");
               } catch (RecordStoreNotFoundException notFound) {
                  notFound.printStackTrace();
               } catch (RecordStoreException storeError) {
                  storeError.printStackTrace();
               }

               resetGameData();
               pendingLoadType = 0;
               switchState(1);
               deleteSaveShown = false;
               KeyState.reset();
            } else if (KeyState.isNewlyPressed(8192)) {
               deleteSaveShown = false;
               KeyState.reset();
            }
         } else if (continueShown) {
            if (KeyState.isNewlyPressed(20480)) {
               // Calls checkSlot on SZWW, then reloads into sceneType with pendingLoadType 1.
               SaveManager.checkSlot("SZWW", 1);
               pendingLoadType = 1;
               changeSceneType(sceneType);
               continueShown = false;
               KeyState.reset();
            } else if (KeyState.isNewlyPressed(8192)) {
               continueShown = false;
               KeyState.reset();
            }
         } else if (KeyState.isNewlyPressed(20480)) {
            switch(menuSelection) {
            case 0:
               KeyState.reset();
               // When any save exists, a new game asks for confirmation first. Without a save it
               // goes straight to the intro (state 1).
               if (SaveManager.hasAnySave()) {
                  deleteSaveShown = true;
                  break;
               }

               resetGameData();
               pendingLoadType = 0;
               switchState(1);
               break;
            case 1:
               KeyState.reset();
               if (SaveManager.checkSlot("SAII", 1)) {
                  continueShown = true;
                  break;
               }

               noSaveDialogShown = true;
               break;
            case 2:
               switchState(21);
               KeyState.reset();
               break;
            case 3:
               Popup.open((short)11);
               KeyState.reset();
               break;
            case 4:
               switchState(9);
               KeyState.reset();
               break;
            case 5:
               switchState(10);
               KeyState.reset();
               break;
            case 6:
               // With usePopups set, the exit entry opens popup 7 instead of the exit prompt
               // (state 8).
               if (usePopups) {
                  Popup.open((short)7);
                  KeyState.reset();
                  break;
               }

               switchState(8);
               KeyState.reset();
               break;
            default:
               KeyState.reset();
               break;
            }
         }

         if (currentState == 2) {
            clearScreen(graphics, 0);
            if (titleImage != null) {
               graphics.drawImage(titleImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            }

            graphics.drawImage(choiceImages[0], 70, 315, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(choiceImages[1], 170, 315, Graphics.BOTTOM | Graphics.HCENTER);
            // Entry 3 is drawn in red (16711680), and every other entry in yellow.
            if (menuIndex == 3) {
               GameUtil.drawOutlinedString(graphics, mainMenuItems[menuIndex], 120, 315, Graphics.BOTTOM | Graphics.HCENTER, 16711680, 0);
            } else {
               GameUtil.drawOutlinedString(graphics, mainMenuItems[menuIndex], 120, 315, Graphics.BOTTOM | Graphics.HCENTER, 16776960, 0);
            }

            if (noSaveDialogShown) {
               GameUtil.drawDialog(graphics, noSaveText, null, null, 8729094, 0);
            }

            if (deleteSaveShown) {
               GameUtil.drawDialog(graphics, deleteSaveText, "\u786e\u5b9a", "\u53d6\u6d88", 13686171, 0);
            }

            if (continueShown) {
               GameUtil.drawDialog(graphics, continueText, "\u786e\u5b9a", "\u53d6\u6d88", 13686171, 0);
            }
            return;
         }
         break;
      }
      case 3:
         if (++loadAnimFrame > 4) {
            loadAnimFrame = 0;
         }

         // loadingPercent rises by one per frame, so a load lasts at least 100 frames even when
         // loadingStep finishes sooner.
         ++loadingPercent;
         if ((loadingPercent = Math.min(100, loadingPercent)) >= 100 && loadingStep >= 100) {
            loadingPercent = 0;
            // A non-zero stats[37] resets the player to form 0 before the world is rebuilt.
            if (mainActor != null && mainActor.stats[37] != 0) {
               mainActor.setForm(0, false);
            }

            switch(pendingLoadType) {
            case 0:
               // For type 0, switchState(4) runs first, then the pool is rebuilt and the player
               // reset.
               switchState(4);
               resetWorld();
               mainActor.resetPlayer();
               break;
            case 1:
               FloatingNumber.clearAll();
               resetWorld();
               mainActor.copyFrom(SaveManager.savedPlayer);
               mainActor.posX = SaveManager.savedPlayer.posX;
               mainActor.posY = SaveManager.savedPlayer.posY;
               mainActor.applyCamera();
               Camera.update(false);
               restoreActorStates(sceneType);
               switchState(4);
               // Followers are moved by -40 px in x and -80 px in y from the player; 10240 and
               // 20480 are 40 and 80 pixels in 1/256 units.
               if (FollowerActor.active == 1) {
                  for(int idx = firstActor; idx >= 0; idx = nextActor[idx]) {
                     Actor actor;
                     if ((actor = actors[idx]) instanceof FollowerActor) {
                        actor.posX = mainActor.posX - 10240;
                        actor.posY = mainActor.posY - 20480;
                     }
                  }
               }
               break;
            case 2:
               System.out.println("\u8f93\u51fa\uff1aLOAD_TYPE_COMMON_LOAD");
               FloatingNumber.clearAll();
               resetWorld();
               mainActor.setPos(loadX, loadY);
               mainActor.setFacing(Actor.toFacing(loadFacing));
               mainActor.changeState(0, -1, true);
               updateActorStates();
               restoreActorStates(sceneType);
               mainActor.applyCamera();
               Camera.update(false);
               // setLoadTarget always sets commonLoadPending, so this load resumes the script
               // state 16.
               if (commonLoadPending) {
                  switchState(16);
               } else {
                  switchState(4);
               }

               // Follower classes 60, 61 and 62 each move next to the player only when flag 56, 57
               // or 58 respectively equals 1, and only while flag 54 is positive.
               if (Flags.flags[54] > 0) {
                  for(int idx = firstActor; idx >= 0; idx = nextActor[idx]) {
                     Actor actor;
                     if ((actor = actors[idx]) instanceof FollowerActor) {
                        if (Flags.flags[56] == 1 && GameData.classTypes[actor.classId] == 60) {
                           actor.posX = mainActor.posX - 10240;
                           actor.posY = mainActor.posY - 20480;
                        } else if (Flags.flags[57] == 1 && GameData.classTypes[actor.classId] == 61) {
                           actor.posX = mainActor.posX - 10240;
                           actor.posY = mainActor.posY - 20480;
                        } else if (Flags.flags[58] == 1 && GameData.classTypes[actor.classId] == 62) {
                           actor.posX = mainActor.posX - 10240;
                           actor.posY = mainActor.posY - 20480;
                        }
                     }
                  }
               }
               break;
            default:
               break;
            }

            // Flags of type 2 are cleared after every load.
            for(int index = 0; index < Flags.flags.length; ++index) {
               if (Flags.flagTypes[index] == 2) {
                  Flags.flags[index] = 0;
               }
            }

            // SaveManager.save runs after every completed load, including a new game.
            SaveManager.save();
            KeyState.reset();
            Camera.update(false);
            Audio.setFadePhase((byte)0);
            // Animation set GameData.publicAnimId is loaded from amn.bin after every load.
            Animation.loadAnimations("amn.bin", new int[]{GameData.publicAnimId}, GameData.animations, GameData.frames);
         }

         if (currentState == 3) {
            clearScreen(graphics, 0);
            GameUtil.drawTextInRect(graphics, tipTexts[tipIndex], 1, tipPositions, 17, 16510261, -1);
            GameUtil.drawOutlinedString(graphics, "\u52a0\u8f7d\u4e2d" + loadingPercent + "%", 120, 260, Graphics.TOP | Graphics.HCENTER, 16510261, -1);
            UiRenderer.loadingSprite.setPosition(120, 150);
            Animation.frames = UiRenderer.frameLists;
            UiRenderer.loadingSprite.render(graphics);
            UiRenderer.loadingSprite.update();
            return;
         }
         break;
      case 4:
         updateWorld();
         if (currentState == 4) {
            if (mainActor != null && currentState != 20 && currentState != 6) {
               // While transformed, formTimer drops once per frame, and form 0 returns when it
               // runs out.
               if (PlayerUnit.isTransformed && --mainActor.formTimer <= 0) {
                  mainActor.formTimer = 0;
                  if (PlayerUnit.isTransformed) {
                     mainActor.setForm(0, false);
                  }
               }

               // While a skill is active, delay is kept at 2 or more.
               if (mainActor.isSkillActive && mainActor.delay < 2) {
                  mainActor.delay = 2;
               }
            }

            drawWorld(graphics);
            return;
         }
         break;
      case 5:
         if (KeyState.isNewlyPressed(20480)) {
            releaseResources(true);
            switchState(2);
         }

         if (KeyState.isNewlyPressed(8192)) {
            switchState(20);
            CraftMenu.enterState(3);
         }

         if (5 == currentState) {
            clearScreen(graphics, 0);
            GameUtil.drawOutlinedString(graphics, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 16777215, -1);
            graphics.drawString("\u786e\u5b9a", 0, 295, 0);
            graphics.drawString("\u8fd4\u56de", 240 - "\u8fd4\u56de".length() * FontSet.charWidth, 295, 0);
         }
         break;
      case 6:
         // creditsTimer cycles from 0 to 100. drawCredits reveals one char whenever the timer is a
         // multiple of 4.
         if (++creditsTimer > 100) {
            creditsTimer = 0;
         }

         if (KeyState.isNewlyPressed(8192) || creditsDone) {
            switchState(2);
            Audio.closeAll();
         }

         if (6 == currentState) {
            drawCredits(graphics);
            return;
         }
         break;
      case 7:
         handleMenuNav(pauseMenuItems.length);
         if (KeyState.isNewlyPressed(20480)) {
            switch(menuIndex) {
            case 0:
               // Resume returns to the state that was paused if it was 4 or 16, and to state 4
               // otherwise.
               if (lastState != 4 && lastState != 16) {
                  switchState(4);
                  break;
               }

               switchState(lastState);
               break;
            case 1:
               switchState(9);
               break;
            case 2:
               switchState(21);
               break;
            case 3:
               releaseResources(true);
               switchState(2);
               break;
            default:
               break;
            }
         } else if (KeyState.isNewlyPressed(8192)) {
            switchState(4);
         }

         if (currentState == 7) {
            drawWorld(graphics);
            graphics.setClip(0, 0, 240, 320);
            if (Audio.windowsReady) {
               // Rows draw only once the Audio window is ready. The selected row uses colour
               // 16711692.
               for(int row = 0; row < pauseMenuItems.length; ++row) {
                  int textColorRow;
                  if (menuIndex == row) {
                     textColorRow = 16711692;
                  } else {
                     textColorRow = 16764672;
                  }

                  GameUtil.drawOutlinedString(graphics, pauseMenuItems[row], 120, menuY + 6 + (FontSet.lineHeight + 5) * row, Graphics.TOP | Graphics.HCENTER, textColorRow, 9262607);
               }
            }
            return;
         }
         break;
      case 8:
         handleConfirmInput();
         if (currentState == 8) {
            clearScreen(graphics, 0);
            GameUtil.drawOutlinedString(graphics, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 16777215, -1);
            graphics.drawString("\u786e\u5b9a", 0, 295, 0);
            graphics.drawString("\u8fd4\u56de", 240 - "\u8fd4\u56de".length() * FontSet.charWidth, 295, 0);
            return;
         }
         break;
      case 9:
         if (KeyState.isNewlyPressed(8192)) {
            switchState(lastState);
         }

         if (KeyState.isNewlyPressed(8)) {
            if (pageIndex < pageCount - 1) {
               ++pageIndex;
            }
         } else if (KeyState.isNewlyPressed(4) && pageIndex > 0) {
            --pageIndex;
         }

         if (currentState == 9) {
            clearScreen(graphics, 15393183);
            UiRenderer.drawTitleSprite(graphics, 13, 0, 120, 160);
            pageCount = (dialogLines.length - 1) / 8 + 1;
            if (pageIndex >= pageCount || pageIndex < 0) {
               pageIndex = (pageIndex + pageCount) % pageCount;
            }

            int startLine = pageIndex << 3;

            for(int line = 0; line < 8 && startLine + line < dialogLines.length; ++line) {
               GameUtil.drawOutlinedString(graphics, dialogLines[startLine + line], 10, 80 + (FontSet.lineHeight + 5) * line, Graphics.TOP | Graphics.LEFT, 0, -1);
            }

            if (pageIndex != 0) {
               GameUtil.drawOutlinedString(graphics, "<<", 105, 295, Graphics.TOP | Graphics.HCENTER, 8729094, -1);
            }

            if (pageIndex != pageCount - 1) {
               GameUtil.drawOutlinedString(graphics, ">>", 135, 295, Graphics.TOP | Graphics.HCENTER, 8729094, -1);
            }
            return;
         }
         break;
      case 10:
         frameCounter += 2;
         if (KeyState.isNewlyPressed(8192)) {
            switchState(lastState);
         }

         if (KeyState.isNewlyPressed(8)) {
            if (pageIndex < pageCount - 1) {
               ++pageIndex;
            }
         } else if (KeyState.isNewlyPressed(4) && pageIndex > 0) {
            --pageIndex;
         }

         if (currentState == 10) {
            clearScreen(graphics, 15393183);
            graphics.setClip(0, 40, 240, 320);
            pageCount = (dialogLines.length - 1) / 8 + 1;
            if (pageIndex >= pageCount || pageIndex < 0) {
               pageIndex = (pageIndex + pageCount) % pageCount;
            }

            int startLine = pageIndex << 3;

            for(int line = 0; line < 8 && startLine + line < dialogLines.length; ++line) {
               GameUtil.drawOutlinedString(graphics, dialogLines[startLine + line], 10, 80 + (FontSet.lineHeight + 5) * line, Graphics.TOP | Graphics.LEFT, 0, -1);
            }

            if (pageIndex != 0) {
               GameUtil.drawOutlinedString(graphics, "<<", 105, 295, Graphics.TOP | Graphics.HCENTER, 8729094, -1);
            }

            if (pageIndex != pageCount - 1) {
               GameUtil.drawOutlinedString(graphics, ">>", 135, 295, Graphics.TOP | Graphics.HCENTER, 8729094, -1);
            }

            graphics.drawString("\u8fd4\u56de", 240 - "\u8fd4\u56de".length() * FontSet.charWidth - 5, 295, 0);
            return;
         }
         break;
      case 14:
         // Quest screen modes, checked in priority order: text after accepting, completion text,
         // final reward, two notices, the accept prompt, then the list. ObjectDef.status holds the
         // quest status. 0 offers acceptance, and accepting sets it to 1. 99 is handed in here and
         // becomes 100. 100 shows the already-done notice, and any other value shows the accepted
         // notice.
         if (rewardShowing) {
            if (KeyState.isNewlyPressed(16384)) {
               rewardShowing = false;
               Audio.closeWindow(Audio.rewardWindow);
               Audio.mainWindow = Audio.createWindow(questBox[1], questBox[2], questBox[3], questBox[4], 6, Audio.windowColor, 3);
               Audio.subWindow = Audio.createWindow(listBox[1], listBox[2], listBox[3], listBox[4], 6, Audio.windowColor, 3);
            }
         } else if (completing) {
            if (KeyState.isNewlyPressed(16384)) {
               completing = false;
               rewardFinal = true;
            }
         } else if (rewardFinal) {
            if (KeyState.isNewlyPressed(16384)) {
               rewardFinal = false;
               Audio.closeWindow(Audio.rewardWindow);
               Audio.mainWindow = Audio.createWindow(questBox[1], questBox[2], questBox[3], questBox[4], 6, Audio.windowColor, 3);
               Audio.subWindow = Audio.createWindow(listBox[1], listBox[2], listBox[3], listBox[4], 6, Audio.windowColor, 3);
               Flags.applyReward(currentChapter.slots[optionOffset + optionIndex]);
            }
         } else if (alreadyAccepted) {
            if (KeyState.isNewlyPressed(16384)) {
               alreadyAccepted = false;
            }
         } else if (alreadyDone) {
            if (KeyState.isNewlyPressed(16384)) {
               alreadyDone = false;
            }
         } else if (inConfirm) {
            if (KeyState.isNewlyPressed(1)) {
               confirmChoice = 0;
            }

            if (KeyState.isNewlyPressed(2)) {
               confirmChoice = 1;
            }

            if (KeyState.isNewlyPressed(16384)) {
               switch(confirmChoice) {
               case 0:
                  ObjectDef.defs[currentChapter.slots[optionOffset + optionIndex]].status = 1;
                  inConfirm = false;
                  confirmChoice = 0;
                  rewardShowing = true;
                  Audio.closeWindow(Audio.mainWindow);
                  Audio.closeWindow(Audio.subWindow);
                  Audio.rewardWindow = Audio.createWindow(rewardBox[1], rewardBox[2], rewardBox[3], rewardBox[4], 6, Audio.windowColor, 3);
                  break;
               case 1:
                  inConfirm = false;
                  confirmChoice = 0;
                  break;
               default:
                  break;
               }
            }
         } else {
            // Moving up from the first row scrolls the list up. Moving down scrolls the list once
            // the cursor is on row 2, and stops at currentChapter.level quests. For example, with
            // 5 quests, pressing down four times from the top leaves optionOffset 2 and
            // optionIndex 2, which selects the fifth quest.
            if (KeyState.isNewlyPressed(1)) {
               alreadyDone = false;
               alreadyAccepted = false;
               if (optionIndex == 0) {
                  if (optionOffset != 0) {
                     --optionOffset;
                  }
               } else {
                  --optionIndex;
               }
            } else if (KeyState.isNewlyPressed(2)) {
               alreadyDone = false;
               alreadyAccepted = false;
               if (optionOffset + optionIndex + 1 < currentChapter.level) {
                  if (optionIndex < 2) {
                     ++optionIndex;
                  } else {
                     ++optionOffset;
                  }
               }
            }

            if (KeyState.isNewlyPressed(16384)) {
               if (ObjectDef.defs[currentChapter.slots[optionOffset + optionIndex]].status == 0) {
                  inConfirm = true;
               } else if (ObjectDef.defs[currentChapter.slots[optionOffset + optionIndex]].status == 99) {
                  ObjectDef.defs[currentChapter.slots[optionOffset + optionIndex]].status = 100;
                  completing = true;
                  Audio.closeWindow(Audio.mainWindow);
                  Audio.closeWindow(Audio.subWindow);
                  Audio.rewardWindow = Audio.createWindow(rewardBox[1], rewardBox[2], rewardBox[3], rewardBox[4], 6, Audio.windowColor, 3);
               } else if (ObjectDef.defs[currentChapter.slots[optionOffset + optionIndex]].status == 100) {
                  alreadyDone = true;
               } else {
                  alreadyAccepted = true;
               }
            }

            // Mask 8192 closes the quest list and returns to state 16.
            if (KeyState.isNewlyPressed(8192)) {
               switchState(16);
            }
         }

         if (14 == currentState) {
            drawWorld(graphics);
            if (Audio.windowsReady) {
               if (rewardShowing) {
                  graphics.setColor(16711680);
                  drawScrollText(graphics, ObjectDef.defs[currentChapter.slots[optionOffset + optionIndex]].acceptText, rewardBox, 16776960, 16776960, false);
                  return;
               }

               if (completing) {
                  graphics.setColor(16711680);
                  drawScrollText(graphics, ObjectDef.defs[currentChapter.slots[optionOffset + optionIndex]].completeText, rewardBox, 16776960, 16776960, false);
                  return;
               }

               if (rewardFinal) {
                  graphics.setColor(16711680);
                  drawScrollText(graphics, "\u83b7\u5f97\u5956\u52b1\uff1a" + describeReward(currentChapter.slots[optionOffset + optionIndex]), rewardBox, 16776960, 16776960, false);
                  return;
               }

               drawQuestList(graphics, listBox, 16777215, 65535);
               int[] box = questBox;
               if (alreadyAccepted) {
                  graphics.setColor(65535);
                  graphics.drawString("\u4f60\u5df2\u7ecf\u63a5\u53d7\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01", box[1], box[2], 0);
                  return;
               }

               if (alreadyDone) {
                  graphics.setColor(65535);
                  graphics.drawString("\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01", box[1], box[2], 0);
                  return;
               }

               if (inConfirm) {
                  graphics.setColor(65535);
                  graphics.drawString(acceptPrompt, box[1], box[2], 0);
                  switch(confirmChoice) {
                  case 0:
                     graphics.setColor(16777215);
                     graphics.drawString("\u662f", box[1], box[2] + 20, 0);
                     graphics.setColor(65535);
                     graphics.drawString("\u5426", box[1], box[2] + 40, 0);
                     break;
                  case 1:
                     graphics.setColor(65535);
                     graphics.drawString("\u662f", box[1], box[2] + 20, 0);
                     graphics.setColor(16777215);
                     graphics.drawString("\u5426", box[1], box[2] + 40, 0);
                     return;
                  default:
                     return;
                  }
               } else {
                  ObjectDef objDef = ObjectDef.defs[currentChapter.slots[optionOffset + optionIndex]];
                  String stateText = "";
                  switch(objDef.status) {
                  case 0:
                     stateText = "\u672a\u63a5\u53d7";
                     break;
                  case 1:
                     stateText = "\u672a\u5b8c\u6210";
                     break;
                  case 99:
                     stateText = "\u5df2\u5b8c\u6210,\u672a\u63d0\u4ea4";
                     break;
                  case 100:
                     stateText = "\u5df2\u5b8c\u6210";
                     break;
                  default:
                     break;
                  }

                  // Each '|' marks a line break that drawWrappedText honours.
                  String detailText = objDef.desc + "|" + "\u4efb\u52a1\u72b6\u6001\uff1a" + stateText + "|\u4efb\u52a1\u5956\u52b1\uff1a|" + describeReward(currentChapter.slots[optionOffset + optionIndex]);
                  graphics.setColor(65535);
                  // detailScrollY drops by 2 per frame, scrolling the details upward. Once the text has
                  // scrolled past its height, scrolling restarts at the box height.
                  int textHeight = drawWrappedText(graphics, detailText, detailScrollY -= 2, box, 20);
                  if (-detailScrollY > textHeight - box[2]) {
                     detailScrollY = box[4];
                  }
               }
            }
            return;
         }
         break;
      case 15:
         updateDialogInput();
         if (currentState == 15) {
            drawDialogScreen(graphics);
            return;
         }
         break;
      case 16:
         Flags.tick();
         if (currentState == 16) {
            drawWorld(graphics);
            return;
         }
         break;
      case 17:
         updateCamera();
         if (currentState == 17) {
            drawWorld(graphics);
            return;
         }
         break;
      case 18:
         updateChoiceInput();
         if (currentState == 18) {
            drawChoiceScreen(graphics);
            return;
         }
         break;
      case 19:
         updateSceneAll();
         // the skip of updateWorld: key 4096 runs a scene whose actor has attr 16399 == 0 to its end
         while (currentState == 19 && sceneActor.getAttr(16399) == 0 && KeyState.isNewlyPressed(4096)) {
            updateSceneAll();
         }
         if (currentState == 19) {
            drawWorld(graphics);
            return;
         }
         break;
      case 20:
         CraftMenu.update();
         if (currentState == 20) {
            CraftMenu.render(graphics);
            return;
         }
         break;
      case 21:
         if (KeyState.isNewlyPressed(20480)) {
            // Mask 20480 turns music on at volume 100 and mask 8192 turns it off at volume 0.
            // Either way, the prompt returns to the craft menu if it was opened from there, and to
            // the title menu otherwise.
            musicVolume = 100;
            SoundPlayer.setVolume(100);
            selectMusic();
            if (lastState == 20) {
               switchState(lastState);
            } else {
               switchState(2);
            }
         } else if (KeyState.isNewlyPressed(8192)) {
            musicVolume = 0;
            SoundPlayer.setVolume(0);
            selectMusic();
            if (lastState == 20) {
               switchState(lastState);
            } else {
               switchState(2);
            }
         }

         if (currentState == 21) {
            clearScreen(graphics, 0);
            GameUtil.drawOutlinedString(graphics, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 140, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
            GameUtil.drawOutlinedString(graphics, "\u662f", 8, 295, Graphics.TOP | Graphics.LEFT, 0, 16777215);
            GameUtil.drawOutlinedString(graphics, "\u5426", 215, 295, Graphics.TOP | Graphics.LEFT, 0, 16777215);
            return;
         }
         break;
      case 23:
         if (KeyState.isNewlyPressed(20480)) {
            // With slot SAII present, retry reloads the save. Otherwise stats[0] is refilled from
            // stats[1] and a new game starts in scene 0.
            if (SaveManager.checkSlot("SAII", 1)) {
               releaseResources(true);
               SaveManager.checkSlot("SZWW", 1);
               pendingLoadType = 1;
               changeSceneType(sceneType);
            } else {
               mainActor.stats[0] = mainActor.stats[1];
               resetGameData();
               pendingLoadType = 0;
               changeSceneType(0);
            }
         }

         if (KeyState.isNewlyPressed(8192)) {
            releaseResources(true);
            switchState(2);
         }

         if (currentState == 23) {
            drawWorld(graphics);
            GameUtil.fillQuad(graphics, 0, 0, 240, 320, fadeColor);
            if (fadeColor != -268435456) {
               fadeColor += 268435456;
            }

            if (targetActorIndex >= 0) {
               // The chosen actor keeps updating and is painted over the fade.
               actors[actorSlot[targetActorIndex]].update();
               actors[actorSlot[targetActorIndex]].paint(graphics);
            }

            if (endCountdown > 0) {
               --endCountdown;
            }
            return;
         }
         break;
      case 24:
         // State 24 draws nothing.
         if (currentState == 24) {
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Keys go to the popup when one is open and the game is not paused. Otherwise the key's bit is
    * ORed into KeyState.pendingKeys and the whole mask is queued. keyReleased clears the bit the
    * same way, so several keys can be held at once.
    */
   public final void keyPressed(int keyCode) {
      if (Popup.isActive() && !isPaused) {
         Popup.handleKey(keyCode);
      } else {
         int bits = KeyState.keyToMask(keyCode);
         KeyState.enqueueKey(KeyState.pendingKeys |= bits);
      }
   }

   public final void keyReleased(int keyCode) {
      int bits = KeyState.keyToMask(keyCode);
      KeyState.enqueueKey(KeyState.pendingKeys &= ~bits);
   }

   /**
    * Frame loop at up to about 20 frames per second. Input is latched, repaint and serviceRepaints
    * run paint to completion, and the thread yields until 50 ms from the frame start have passed.
    * A frame that takes longer starts the next one at once.
    */
   public final void run() {
      while(running) {
         long frameEnd = System.currentTimeMillis() + 50L;
         System.currentTimeMillis();
         KeyState.update();
         this.repaint();
         this.serviceRepaints();

         while(frameEnd > System.currentTimeMillis()) {
            Thread.yield();
         }
      }

      if (!running) {
         CMIDlet.instance.destroyApp(true);
      }

   }

   /**
    * Also resets the clip to the full 240×320 screen, undoing any clip left by earlier drawing.
    */
   public static void clearScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Tests the given bits of GameData.sceneFlags.
    */
   public static boolean hasSceneFlag(byte flagMask) {
      return (GameData.sceneFlags & flagMask) != 0;
   }

   /**
    * Drops the scene tables, scripts, scene group data and windows. With releaseAll it also clears
    * every loaded animation and frame and DataLoader.cachedData; loading step 1 passes false and
    * prunes animations itself. actorSlot and actorMask are null afterward, so code that indexes
    * them needs a newly loaded scene first.
    */
   public static void releaseResources(boolean releaseAll) {
      GameData.actorData = null;
      GameData.actorDataOffsets = null;
      actorSlot = null;
      actorMask = null;
      if (mapView != null) {
         Background.map.release(releaseAll);
      }

      if (releaseAll) {
         for(int index = 0; index < GameData.animationCount; ++index) {
            if (GameData.animations[index] != null) {
               GameData.animations[index].clear();
               GameData.animations[index] = null;
               System.out.println("DEBUG >>\u3000realse animation[" + index + "].");
            }
         }

         for(int index = 0; index < GameData.frames.length; ++index) {
            if (GameData.frames[index] != null) {
               GameData.frames[index].release();
               GameData.frames[index] = null;
            }
         }

         DataLoader.cachedData = null;
      }

      GameData.groupIds = null;
      GameData.groupPartCounts = null;
      GameData.groupParts = null;
      GameData.groupData = null;
      activeScene = -1;
      sceneStep = -1;
      cameraActor = -1;
      Flags.scriptData = null;
      Flags.scriptIndex = null;
      Flags.dialogTexts = null;
      if (CraftMenu.itemIcon != null) {
         CraftMenu.itemIcon.release();
         CraftMenu.itemIcon = null;
      }

      Audio.closeAll();
      System.gc();
   }

   /**
    * Looks up the class slot stored at offset 0 of an entry's scene data, and keeps that slot's
    * class type for the next spawnActor call with a negative id.
    */
   public static void setPendingClass(int actorId) {
      pendingClassId = GameData.classTypes[actorId < 0 ? (short)-1 : (actorId > GameData.actorDataOffsets.length ? GameData.actorData[0] : GameData.actorData[0 + GameData.actorDataOffsets[actorId]])];
   }

   /**
    * Takes the head of the free list. If the actor's setup succeeds, that slot moves to the front
    * of the active list. An actorId >= 0 is an index into the scene table, where actorDataOffsets gives its
    * offset into actorData. A negative id uses pendingClassId from setPendingClass. Without force, a
    * scene actor whose flags hold value 2 gets no new object, but setup is still called on the
    * slot's existing one. Returns null when no slot is free or setup fails, and the slot then
    * stays on the free list.
    */
   public static Actor spawnActor(int actorId, boolean force) {
      DebugLog.assertCondition(freeActorHead >= 0, "No available actor shells!");
      DebugLog.assertCondition(actorId < 0 || actorSlot[actorId] < 0, "actor #" + actorId + " has been already activated.");
      short freeSlot = (short)freeActorHead;
      spawnBlock: {
         if ((actorId >= 0 || force) && freeSlot >= 0) {
            int classId;
            if (actorId >= 0) {
               if ((GameData.actorData[2 + GameData.actorDataOffsets[actorId]] & 2) != 0 && !force) {
                  break spawnBlock;
               }

               short classSlot = GameData.actorData[0 + GameData.actorDataOffsets[actorId]];
               classId = GameData.classTypes[classSlot];
            } else {
               classId = pendingClassId;
            }

            if (classId < 0) {
               DebugLog.logMessage("ClassID \u4e0d\u5b58\u5728 ");
            } else {
               // The class type picks the actor subclass. Class 0 reuses mainActor, and an unknown
               // class keeps mainActor if the slot already holds it, otherwise it gets a plain
               // Actor.
               switch(classId) {
               case 0:
                  actors[freeSlot] = mainActor;
                  break;
               case 1:
               case 3:
               case 7:
               case 108:
               case 204:
               case 213:
               case 705:
               case 722:
               case 727:
               case 1000:
               case 1002:
               case 2001:
               case 2003:
               case 2005:
               case 2006:
               case 2009:
               case 2010:
               case 2011:
                  actors[freeSlot] = new Monster();
                  break;
               case 5:
               case 998:
               case 2008:
                  actors[freeSlot] = new CombatUnit();
                  break;
               case 60:
               case 61:
               case 62:
                  actors[freeSlot] = new FollowerActor();
                  break;
               case 98:
               case 100:
               case 101:
               case 801:
               case 802:
               case 999:
               case 2002:
               case 2004:
               case 2007:
               case 2012:
                  actors[freeSlot] = new Enemy();
                  break;
               default:
                  if (actors[freeSlot] != mainActor) {
                     actors[freeSlot] = new Actor();
                  }
                  break;
               }

               actors[freeSlot].slotIndex = -1;
               if (pendingClassId >= 0) {
                  pendingClassId = -1;
               }
            }
         }
      }

      if (freeSlot < 0) {
         return null;
      } else if (actors[freeSlot].setup(freeSlot, actorId, force)) {
         if (actorId >= 0) {
            actorSlot[actorId] = freeSlot;
         }

         if ((freeActorHead = nextActor[freeSlot]) >= 0) {
            prevActor[freeActorHead] = -1;
         }

         nextActor[freeSlot] = firstActor;
         if (firstActor >= 0) {
            prevActor[firstActor] = freeSlot;
         }

         firstActor = freeSlot;
         DebugLog.nextFrame();
         return actors[freeSlot];
      } else {
         return null;
      }
   }

   /**
    * Mirror of spawnActor. If the actor's release succeeds, its scene entry is marked inactive,
    * the slot is unlinked from the active list and pushed onto the free head. The object stays in
    * actors[slot] and is returned so the caller can finish with it. The result is null when
    * release refuses.
    */
   public static Actor despawnActor(int slot) {
      int dataIndex;
      DebugLog.assertCondition((dataIndex = actors[slot].dataIndex) < 0 || actorSlot[dataIndex] >= 0, "actor " + dataIndex + " has not been activated yet.");
      if (actors[slot].release()) {
         if (dataIndex >= 0) {
            actorSlot[dataIndex] = -1;
         }

         if (prevActor[slot] >= 0) {
            nextActor[prevActor[slot]] = nextActor[slot];
         } else {
            firstActor = nextActor[slot];
         }

         if (nextActor[slot] >= 0) {
            prevActor[nextActor[slot]] = prevActor[slot];
         }

         prevActor[slot] = -1;
         nextActor[slot] = freeActorHead;
         if (freeActorHead >= 0) {
            prevActor[freeActorHead] = (short)slot;
         }

         freeActorHead = (short)slot;
         DebugLog.frameCount--;
         return actors[slot];
      } else {
         return null;
      }
   }

   /**
    * Forces a spawn and reset when the entry is inactive, then returns its actor. It relies on the
    * forced spawn succeeding.
    */
   public static Actor getOrSpawnActor(int actorIdx) {
      if (actorSlot[actorIdx] < 0) {
         spawnActor(actorIdx, true).reset();
      }

      return actors[actorSlot[actorIdx]];
   }

   /**
    * Paints the map, then the Audio back layer, then the drawable actors in ascending timer order,
    * and finally the stats HUD unless sceneType is -1.
    */
   public static void drawActors(Graphics graphics) {
      Animation.frames = GameData.frames;
      mapView.draw(graphics, Camera.scrollX, Camera.scrollY);
      Audio.drawBack(graphics);
      // build a draw list sorted by draw layer
      int head = -1;

      // Insertion sort into drawNext. Each actor with timer ≥ 0 that passes hasFlag(-2147483640)
      // goes in front of the first actor whose timer is not smaller. For example, timers 3, 1, 2
      // give the order 1, 2, 3, so actors with higher timers paint on top.
      for(int idx = firstActor; idx >= 0; idx = nextActor[idx]) {
         int layer;
         if ((layer = actors[idx].timer) >= 0 && actors[idx].hasFlag(-2147483640)) {
            int cur = head;
            int before = -1;

            for(; cur >= 0 && actors[cur].timer < layer; cur = drawNext[cur]) {
               before = cur;
            }

            if (before < 0) {
               head = idx;
            } else {
               drawNext[before] = idx;
            }

            drawNext[idx] = cur;
         }
      }

      nextDraw = head;

      while(nextDraw >= 0) {
         // In low detail, only Enemy, PlayerUnit and Monster actors are painted.
         if (Audio.lowDetail) {
            Actor actor;
            if ((actor = actors[nextDraw]) instanceof Enemy || actor instanceof PlayerUnit || actor instanceof Monster) {
               actors[nextDraw].paint(graphics);
            }
         } else {
            actors[nextDraw].paint(graphics);
         }

         nextDraw = drawNext[nextDraw];
      }

      if (sceneType != -1) {
         CraftMenu.renderStats(graphics);
      }
   }

   /**
    * Per-frame world update. It spawns, despawns and updates actors, then runs either the active
    * scene or the free camera, then scrolls the map. The camera's argument is false during a pan
    * (state 17) and while move scripts are pending.
    */
   private static void updateScene() {
      updateActorStates();
      if (activeScene >= 0) {
         advanceScene();
      } else {
         Camera.update(currentState != 17 && Flags.moveCount <= 0);
      }

      mapView.scrollTo(Camera.scrollX, Camera.scrollY, firstFrame);
      firstFrame = false;
   }

   /**
    * Works in two passes. The first walks the scene table from the end; it spawns entries flagged
    * with value 4 and entries that touch the view in both the coarse cell mask and an exact
    * rectangle test, and despawns the rest. The second updates active actors in one of four modes:
    * scene playback, scripted moves, scripted effects or normal play. Several branches return
    * early, so later actors go without an update that frame.
    */
   private static void updateActorStates() {
      long viewMask = computeActorMask(Camera.viewBounds);

      for(int idx = GameData.sceneLength - 1; idx >= 0; --idx) {
         short flagsVal;
         int alwaysOn = ((flagsVal = GameData.actorData[2 + GameData.actorDataOffsets[idx]]) & 4) == 4 ? 1 : 0;
         int inView = (actorMask[idx] & viewMask) != 0L ? 1 : 0;
         boolean overlaps = GameUtil.rectsOverlap(Camera.viewBounds, copyActorBox(idx, Actor.scratchRectA));
         int shouldSpawn;
         int shouldDespawn = (shouldSpawn = alwaysOn == 0 && (inView == 0 || !overlaps) ? 0 : 1) == 0 ? 1 : 0;
         short slot = actorSlot[idx];
         if (shouldSpawn != 0) {
            Actor actor;
            if (slot < 0 && (actor = spawnActor(idx, false)) != null) {
               actor.reset();
            }
         } else if (shouldDespawn != 0) {
            Actor actor;
            if (slot >= 0 && (actor = despawnActor(slot)) != null) {
               actor.unlink();
            }

            // An entry leaving the view with both 64 and 2 set loses value 2 in the table, so a
            // later spawnActor without force no longer takes the path that skips making a new
            // object.
            if ((flagsVal & 66) == 66) {
               Actor.setValueAt(idx, (short)2, flagsVal & -3);
            }
         }
      }

      int inScene = sceneStep >= 0 && activeScene >= 0 ? 1 : 0;

      for(int idx = firstActor; idx >= 0; idx = nextDraw) {
         nextDraw = nextActor[idx];
         Actor actor = actors[idx];
         if (inScene != 0 && actor.animState >= 0) {
            actor.updateAnim();
            actor.stepKeyframe();
         } else if (Flags.moveCount > 0 && actor.moving && currentState != 19) {
            actor.updateAnim();
            actor.updateSlide();
            // Once the move script has finished and no story is running, control returns to state
            // 16, and the rest of the list waits for the next frame.
            if (!Flags.isStoryRunning() && Flags.activeScript != null && Flags.activeScript.finished) {
               switchState(16);
               return;
            }
         } else if (Flags.effectCount > 0 && actor.effectActive && currentState != 19) {
            actor.updateEffect();
            if (!Flags.isEventRunning() && Flags.activeScript != null && Flags.activeScript.finished) {
               switchState(16);
               return;
            }
         } else {
            if (!Enemy.paused || !(actor instanceof Enemy)) {
               actor.updateAnim();
            }

            if (currentState == 17) {
               actor.decrementDelay();
               actor.update();
            } else {
               // While effects or moves are pending, the walk stops at mainActor.
               if ((Flags.effectCount > 0 || Flags.moveCount > 0) && actor == mainActor) {
                  return;
               }

               actor.decrementDelay();
               actor.update();
               // If update switched to state 16, the walk stops.
               if (currentState == 16) {
                  return;
               }

               // With Camera.target set, every normal-mode actor's pass calls target.applyCamera.
               // Otherwise only the player's pass moves the camera.
               if (Camera.target != null) {
                  Camera.target.applyCamera();
               } else if (mainActor == actor) {
                  mainActor.applyCamera();
               }
            }
         }
      }

   }

   /**
    * Marks which 256-unit map cells a box covers, one bit per cell at row × stride + column, where
    * stride is the column count + 1. The box is clamped to the map. For example, a 1000×600 map
    * has columns 0 to 3 and rows 0 to 2, so stride is 4; a box from x 300 to 700 in row 0 sets
    * bits 1 and 2, giving mask 6. Java uses only the low 6 bits of a long shift count.
    */
   private static long computeActorMask(short[] bounds) {
      long mask = 0L;
      int cols = Background.map.width - 1 >> 8;
      int rows = Background.map.height - 1 >> 8;
      int maxCol;
      if ((maxCol = bounds[2] >> 8) > cols) {
         maxCol = cols;
      }

      int maxRow;
      if ((maxRow = bounds[3] >> 8) > rows) {
         maxRow = rows;
      }

      int row;
      if ((row = bounds[1] >> 8) < 0) {
         row = 0;
      }

      int col;
      if ((col = bounds[0] >> 8) < 0) {
         col = 0;
      }

      int stride = cols + 1;
      long bit = 1L << row * stride;

      for(; row <= maxRow; ++row) {
         for(int column = col; column <= maxCol; ++column) {
            mask |= bit << column;
         }

         bit <<= stride;
      }

      return mask;
   }

   /**
    * Copies the four box values at offset 10 of an entry into box and returns it. Callers pass the
    * shared Actor.scratchRectA, so the result is valid only until the next call.
    */
   private static short[] copyActorBox(int actorIdx, short[] box) {
      System.arraycopy(GameData.actorData, GameData.actorDataOffsets[actorIdx] + 10, box, 0, 4);
      return box;
   }

   /**
    * Returns the first scene group that lists the actor id, or -1 if none does.
    */
   public static int findSceneOfId(int actorId) {
      for(int sceneIdx = 0; sceneIdx < GameData.groupCount; ++sceneIdx) {
         for(int partIdx = 0; partIdx < GameData.groupPartCounts[sceneIdx]; ++partIdx) {
            if (GameData.groupParts[sceneIdx][partIdx] == actorId) {
               return sceneIdx;
            }
         }
      }

      return -1;
   }

   /**
    * Ends the running scene. It clears the scene counters, removes the camera actor if it is
    * active, and sets bars mode 3. If the player was part of the scene, it also returns the player
    * to state 0 with its status flags trimmed.
    */
   public static void resetSceneState() {
      activeScene = -1;
      sceneStep = -1;
      sceneTimer = -1;
      short slotValue;
      if ((slotValue = actorSlot[cameraActor]) >= 0) {
         actors[slotValue].remove(false);
      }

      cameraActor = -1;
      sceneActor = null;
      Audio.setBars(3);
      if (mainActor.animState >= 0) {
         mainActor.clearState();
         mainActor.changeState(0, -1, true);
         mainActor.statusFlags &= 0x300000ff;
         mainActor.addFlag(1077936128);
      }

   }

   /**
    * The first call starts the scene: every active actor leaves playback (animState -1), and each
    * group part is spawned if needed and given its index as animState at keyframe 0. Later calls
    * advance sceneStep, every third tick when Audio.hasProgress is set and every frame otherwise.
    * The scene ends when sceneStep reaches GameData.groupIds[activeScene]. Attr 16399 picks the
    * camera: values 1 and 2 call Camera.update(true), value 1 also follows the player, and other
    * values centre on sceneActor.
    */
   private static void advanceScene() {
      if (sceneStep < 0) {
         for(int idx = firstActor; idx >= 0; idx = nextActor[idx]) {
            actors[idx].animState = -1;
         }

         sceneStep = 0;
         sceneTimer = 0;

         Actor actor;
         for(int idx = 0; idx < GameData.groupPartCounts[activeScene]; ++idx) {
            (actor = getOrSpawnActor(GameData.groupParts[activeScene][idx])).animState = idx;
            actor.keyframe = 0;
            actor.stepKeyframe();
         }

         if (sceneActor.getAttr(16399) == 0 || sceneActor.getAttr(16399) == 1) {
            Audio.setBars(0);
         }

      } else {
         if (Audio.hasProgress) {
            if (++sceneTimer % 3 == 0) {
               ++sceneStep;
            }
         } else {
            sceneTimer += 3;
            ++sceneStep;
         }

         if (sceneStep >= GameData.groupIds[activeScene]) {
            resetSceneState();
            if (currentState == 19) {
               switchState(lastState);
            }

         } else {
            if (sceneActor.getAttr(16399) == 2 || sceneActor.getAttr(16399) == 1) {
               Camera.update(true);
               if (sceneActor.getAttr(16399) == 1) {
                  mainActor.applyCamera();
                  return;
               }
            } else {
               Camera.cameraX = sceneActor.posX >> 8;
               Camera.cameraY = sceneActor.posY >> 8;
               if (sceneActor.keyframe == 0) {
                  Camera.update(true);
               } else {
                  Camera.update(false);
               }
            }

         }
      }
   }

   /**
    * Starts a load of type 2 into sceneArg. Active actors with mask -2147483628 write their flags,
    * position in pixels, frame and action back to scene fields 2, 8, 9, 7 and 3. storeActorStates
    * then saves these under the old sceneType, and changeSceneType enters loading.
    */
   public static void setLoadTarget(int sceneArg, int xArg, int yArg, int facingArg, boolean pending) {
      loadX = xArg;
      loadY = yArg;
      loadFacing = facingArg;
      commonLoadPending = true;
      pendingLoadType = 2;

      for(int idx = firstActor; idx >= 0; idx = nextActor[idx]) {
         Actor actor;
         if ((actor = actors[idx]) != null && actor.hasFlag(-2147483628)) {
            Actor.setValueAt(actor.dataIndex, (short)2, actor.statusFlags);
            Actor.setValueAt(actor.dataIndex, (short)8, actor.posX >> 8);
            Actor.setValueAt(actor.dataIndex, (short)9, actor.posY >> 8);
            Actor.setValueAt(actor.dataIndex, (short)7, actor.animFrame);
            Actor.setValueAt(actor.dataIndex, (short)3, actor.action);
         }
      }

      storeActorStates(sceneType);
      changeSceneType(sceneArg);
   }

   /**
    * previousSceneId lets loading step 1 free the old scene's animations.
    */
   private static void changeSceneType(int newType) {
      previousSceneId = sceneType;
      sceneType = newType;
      switchState(3);
   }

   /**
    * Saves the scene-table fields listed in Actor.getDefaultTables()[0] for every scene actor
    * whose flags hold both value 4 and value 16. They are keyed by scene, so they survive a scene
    * change. Entries of table 0 are offsets added to actorDataOffsets[idx]. values is sized for both tables
    * and filled from table 0 in table order.
    */
   public static final void storeActorStates(int sceneArg) {
      for(int idx = GameData.sceneLength - 1; idx >= 0; --idx) {
         short flagsVal;
         int flagged;
         byte[][] defaultTables;
         if ((flagged = ((flagsVal = GameData.actorData[2 + GameData.actorDataOffsets[idx]]) & 4) == 4 && (flagsVal & 16) == 16 ? 1 : 0) != 0 && (defaultTables = Actor.getDefaultTables()) != null) {
            if (defaultTables.length != 2) {
               System.out.println("ERROR: , \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
            } else {
               int countA = defaultTables[0] == null ? 0 : defaultTables[0].length;
               int[] values = new int[countA + (defaultTables[1] == null ? 0 : defaultTables[1].length)];
               int valueIdx = 0;
               if (defaultTables[0] != null) {
                  for(int tableIdx = 0; tableIdx < countA; ++tableIdx) {
                     values[valueIdx++] = GameData.actorData[(defaultTables[0][tableIdx] & 255) + GameData.actorDataOffsets[idx]];
                  }
               }

               storeActorState(0, sceneArg, idx, values);
            }
         }
      }

   }

   /**
    * Packs kind (2 bits), scene (6 bits) and table index (24 bits) into one int, and uses its
    * decimal string as the key. For example, kind 0, scene 5 and index 12 give 5 × 2^24 + 12 =
    * 83886092. A later store for the same three values replaces the earlier one.
    */
   public static final void storeActorState(int kind, int sceneArg, int actorIdx, int[] values) {
      savedActorStates.put(String.valueOf((kind & 3) << 30 | (sceneArg & 63) << 24 | actorIdx & 16777215), values);
   }

   /**
    * After a load, applies every saved entry for sceneArg. Only kind 0 is handled, and the entry's
    * actor must be active. Values go back into the scene table and into the live fields they
    * mirror. Action 4 is restored as 0, and an actor that passes hasFlag(-2147483520) afterward is
    * removed instead of getting its stats.
    */
   private static final void restoreActorStates(int sceneArg) {
      Enumeration keys = savedActorStates.keys();

      while(keys.hasMoreElements()) {
         String keyText;
         int parsedKey;
         if (sceneArg == ((parsedKey = Integer.parseInt(keyText = (String)keys.nextElement())) >> 24 & 63)) {
            int kindValue = parsedKey >> 30 & 3;
            int actorIdx = parsedKey & 16777215;
            int[] values = (int[])savedActorStates.get(keyText);
            Actor actor;
            byte[][] defaultTables;
            switch(kindValue) {
            case 0:
               if (actorSlot[actorIdx] < 0) {
                  System.out.println("\u6c38\u4e45\u6027\u5bf9\u8c61\u6ca1\u6709\u5168\u5c40\u6fc0\u6d3b\uff0cactorId = " + actorIdx);
                  continue;
               }

               if ((actor = actors[actorSlot[actorIdx]]) != null && actor.hasFlag(-2147483628) && (defaultTables = Actor.getDefaultTables()) != null) {
                  int valueIdx = 0;
                  if (defaultTables[0] != null) {
                     int length = defaultTables[0].length;

                     for(int tableIdx = 0; tableIdx < length; ++tableIdx) {
                        int value = values[valueIdx++];
                        Actor.setValueAt(actor.dataIndex, defaultTables[0][tableIdx], value);
                        if (defaultTables[0][tableIdx] == 2) {
                           actor.statusFlags = value;
                        } else if (defaultTables[0][tableIdx] == 8) {
                           actor.posX = value << 8;
                        } else if (defaultTables[0][tableIdx] == 9) {
                           actor.posY = value << 8;
                        } else if (defaultTables[0][tableIdx] == 7) {
                           actor.animFrame = value;
                           actor.setFrame(actor.animFrame);
                        } else if (defaultTables[0][tableIdx] == 3) {
                           if (value == 4) {
                              value = 0;
                           }

                           actor.action = value;
                           actor.setAction(actor.action);
                        }
                     }
                  }

                  if (actor.hasFlag(-2147483520)) {
                     actor.remove(false);
                     continue;
                  }

                  if (defaultTables[1] != null) {
                     int length = defaultTables[1].length;

                     for(int tableIdx = 0; tableIdx < length; ++tableIdx) {
                        actor.stats[defaultTables[1][tableIdx]] = values[valueIdx++];
                     }
                  }

                  System.out.println("\u66f4\u6539\u5bf9\u8c61\uff0cactorID = " + actor.dataIndex);
               }
               continue;
            default:
               continue;
            }
         }
      }

   }

   /**
    * New-game reset. It clears all flags, every quest status and the saved actor states, and
    * rebuilds the two starting slot items from config table row 1.
    */
   private static void resetGameData() {
      for(int index = 0; index < Flags.flags.length; ++index) {
         Flags.flags[index] = 0;
      }

      PlayerUnit.isFlying = false;

      for(int index = 0; index < ObjectDef.defs.length; ++index) {
         if (ObjectDef.defs[index] != null) {
            ObjectDef.defs[index].status = 0;
         }
      }

      savedActorStates.clear();
      SaveManager.slotItems[0] = Item.create(2, GameConfig.configTable[1][3]);
      SaveManager.slotItems[1] = Item.create(2, GameConfig.configTable[1][5]);
   }

   protected final void showNotify() {
      KeyState.reset();
      SoundPlayer.stop();
   }

   /**
    * Hiding the canvas pauses the game and stops sound. paint then shows the pause overlay until
    * mask 16384 or 5 is pressed.
    */
   public final void hideNotify() {
      isPaused = true;
      KeyState.reset();
      SoundPlayer.stop();
      KeyState.reset();
   }

   /**
    * Builds a comma-joined reward line from up to two stat gains, one consumable and one equipment
    * item. A field holding -32768 means none. Stat ids other than 1, 3, 4, 5, 14, 19 and 35 add no
    * text.
    */
   private static String describeReward(int recordIdx) {
      ObjectDef objDef = ObjectDef.defs[recordIdx];
      String text = "";
      if (objDef.statA != -32768) {
         switch(objDef.statA) {
         case 1:
            text = text + "\u6700\u5927\u751f\u547d+" + objDef.gainA;
            break;
         case 3:
            text = text + "\u6700\u5927\u9b54\u6cd5+" + objDef.gainA;
            break;
         case 4:
            text = text + "\u653b\u51fb\u529b+" + objDef.gainA;
            break;
         case 5:
            text = text + "\u9632\u5fa1\u529b+" + objDef.gainA;
            break;
         case 14:
            text = text + "\u91d1\u94b1+" + objDef.gainA;
            break;
         case 19:
            text = text + "\u7b49\u7ea7+" + objDef.gainA;
            break;
         case 35:
            text = text + "\u7ecf\u9a8c\u503c+" + objDef.gainA;
            break;
         default:
            break;
         }
      }

      if (objDef.statB != -32768) {
         if (text != "") {
            text = text + ",";
         }

         switch(objDef.statB) {
         case 1:
            text = text + "\u6700\u5927\u751f\u547d+" + objDef.gainB;
            break;
         case 3:
            text = text + "\u6700\u5927\u9b54\u6cd5+" + objDef.gainB;
            break;
         case 4:
            text = text + "\u653b\u51fb\u529b+" + objDef.gainB;
            break;
         case 5:
            text = text + "\u9632\u5fa1\u529b+" + objDef.gainB;
            break;
         case 14:
            text = text + "\u91d1\u94b1+" + objDef.gainB;
            break;
         case 19:
            text = text + "\u7b49\u7ea7+" + objDef.gainB;
            break;
         case 35:
            text = text + "\u7ecf\u9a8c\u503c+" + objDef.gainB;
            break;
         default:
            break;
         }
      }

      if (objDef.consumableId != -32768) {
         if (text != "") {
            text = text + ",";
         }

         Item item = Item.create(1, objDef.consumableId);
         text = text + item.getName() + "X" + objDef.consumableCount;
      }

      if (objDef.equipmentId != -32768) {
         if (text != "") {
            text = text + ",";
         }

         Item item = Item.create(0, objDef.equipmentId);
         text = text + item.getName() + "X" + objDef.equipmentCount;
      }

      return text;
   }

   /**
    * Draws up to three quests starting at optionOffset, 20 px apart and numbered from 1. The
    * cursor row is white, finished quests (status 100) are grey, and the others use 65535.
    */
   private static void drawQuestList(Graphics graphics, int[] box, int color, int shadowColor) {
      for(int index = 0; index < 3; ++index) {
         ObjectDef objDef = ObjectDef.defs[currentChapter.slots[optionOffset + index]];
         if (optionOffset + index >= currentChapter.level) {
            return;
         }

         String lineText;
         if (objDef.category == 0) {
            lineText = optionOffset + index + 1 + "." + "\u4e3b\u7ebf:" + objDef.name;
         } else {
            lineText = optionOffset + index + 1 + "." + "\u652f\u7ebf:" + objDef.name;
         }

         if (optionIndex == index) {
            graphics.setColor(16777215);
            graphics.drawString(lineText, box[1], box[2] + index * 20, 0);
         } else if (objDef.status == 100) {
            graphics.setColor(125, 125, 125);
            graphics.drawString(lineText, box[1], box[2] + index * 20, 0);
         } else {
            graphics.setColor(65535);
            graphics.drawString(lineText, box[1], box[2] + index * 20, 0);
         }
      }

   }

   /**
    * Splits text at '|', or when the running width passes the box width, and draws each line
    * clipped to the box and shifted by offsetY. Returns the y below the last line counted from
    * box[2], so the caller subtracts box[2] to get the text height. For example, three lines with
    * font height 14 and box y 10 return 10 + 3 × 16 = 58.
    */
   private static int drawWrappedText(Graphics graphics, String text, int offsetY, int[] box, int lineGap) {
      String lineText = null;
      int lineWidth = 0;
      int posX = box[1];
      int posY = box[2];
      int maxW = box[3];
      int resultY = 0;
      int lineStart = 0;

      for(int charIdx = 0; charIdx < text.length(); ++charIdx) {
         lineWidth += graphics.getFont().charWidth(text.charAt(charIdx));
         if (text.charAt(charIdx) == '|') {
            lineText = text.substring(lineStart, charIdx - 1 + 1);
            lineStart = charIdx + 1;
            lineWidth = 0;
         } else if (lineWidth > maxW) {
            // Steps back one char so the char that overflowed starts the next line.
            --charIdx;
            lineText = text.substring(lineStart, charIdx + 1);
            lineWidth = 0;
            lineStart = charIdx + 1;
         } else if (charIdx == text.length() - 1) {
            lineText = text.substring(lineStart, charIdx + 1);
            lineWidth = 0;
         }

         if (lineText != null) {
            graphics.setClip(box[1], box[2], box[3], box[4]);
            graphics.drawString(lineText, posX, posY + offsetY, Graphics.TOP | Graphics.LEFT);
            resultY = posY += graphics.getFont().getHeight() + 2;
            lineText = null;
            graphics.setClip(0, 0, 240, 320);
         }
      }

      return resultY;
   }

   /**
    * Wraps text in the small system font to the box width minus 4, with '#' forcing a break, and
    * draws each line in yellow inside the box clip. The inner loop grows a line until it is too
    * wide, then steps back one char. After a '#' break, the '#' itself is skipped.
    */
   private static void drawScrollText(Graphics graphics, String text, int[] box, int color, int shadowColor, boolean outlined) {
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      int startIdx = 0;
      int endIdx = 0;
      int lineHeight = smallFont.getHeight();
      int posX = box[1];
      int width = box[3];
      int posY = box[2];
      posX += 2;
      graphics.setClip(box[1], box[2], box[3], box[4]);
      graphics.setFont(smallFont);
      graphics.setColor(16776960);
      int doneFlag = 0;
      int breakFlag = 0;
      int lineIdx = 0;

      while(doneFlag == 0) {
         while(smallFont.stringWidth(text.substring(startIdx, endIdx)) < width - 4) {
            ++endIdx;
            if (endIdx > text.length()) {
               doneFlag = 1;
               break;
            }

            if (endIdx < text.length() && text.charAt(endIdx) == '#') {
               breakFlag = 1;
               break;
            }
         }

         if (breakFlag == 0) {
            --endIdx;
         }

         graphics.drawString(text.substring(startIdx, endIdx), posX, posY + lineIdx * lineHeight + 2, Graphics.TOP | Graphics.LEFT);
         if (breakFlag != 0) {
            ++endIdx;
         }

         startIdx = endIdx;
         ++lineIdx;
         breakFlag = 0;
      }

   }

   /**
    * Track 0 plays on the title menu, and on the music prompt when it is reached from the splash
    * or the menu. In play states the scene type picks the track: 0, 5 and 7 give 1; 1 gives 2; 2
    * to 4, 8 and 9 give 3; 10 to 12 give 4; 13 gives 5; any other type gives 6. The volume is
    * applied again last.
    */
   public static void selectMusic() {
      if (lastState == 0 && currentState == 21) {
         SoundPlayer.play(0);
      }

      if (currentState == 2) {
         SoundPlayer.play(0);
      } else if (lastState == 2 && currentState == 21) {
         SoundPlayer.play(0);
      } else if (lastState == 4 || currentState == 4 || currentState == 16 || currentState == 15 || currentState == 17 || currentState == 18 || currentState == 19 || currentState == 3 || currentState == 21) {
         if (sceneType != 0 && sceneType != 7 && sceneType != 5) {
            if (sceneType == 1) {
               SoundPlayer.play(2);
            } else if (sceneType != 2 && sceneType != 3 && sceneType != 4 && sceneType != 5 && sceneType != 8 && sceneType != 9) {
               if (sceneType != 10 && sceneType != 11 && sceneType != 12) {
                  if (sceneType == 13) {
                     SoundPlayer.play(5);
                  } else {
                     SoundPlayer.play(6);
                  }
               } else {
                  SoundPlayer.play(4);
               }
            } else {
               SoundPlayer.play(3);
            }
         } else {
            SoundPlayer.play(1);
         }
      }

      SoundPlayer.setVolume(musicVolume);
   }

   /**
    * Reveals one char of the current line every 4 ticks of creditsTimer, with lines 25 px apart. On
    * the last line, the Audio timer starts after 60 frames and creditsDone is set after 90, which
    * sends paint back to the menu.
    */
   private static void drawCredits(Graphics graphics) {
      clearScreen(graphics, 0);
      if (dialogLines != null) {
         for(int index = 0; index < creditsLine; ++index) {
            GameUtil.drawOutlinedString(graphics, dialogLines[index], 15, 30 + index * 25, Graphics.BOTTOM | Graphics.LEFT, 16777215, 0);
         }

         if (!creditsDone) {
            GameUtil.drawOutlinedString(graphics, dialogLines[creditsLine].substring(0, creditsChar), 15, 30 + 25 * creditsLine, Graphics.BOTTOM | Graphics.LEFT, 16777215, 0);
         }

         if (creditsTimer % 4 == 0 && creditsChar < dialogLines[creditsLine].length()) {
            ++creditsChar;
         }

         // A line before the last advances once creditsChar reaches length − 1. The loop above
         // then draws that line whole.
         if (creditsChar == dialogLines[creditsLine].length() - 1 && creditsLine < dialogLines.length - 1 && creditsLine < dialogLines.length - 1) {
            ++creditsLine;
            creditsChar = 0;
         }

         if (creditsLine == dialogLines.length - 1) {
            if (++creditsWait == 60) {
               Audio.startFade((byte)1, 0, 1000);
            }

            if (creditsWait > 90) {
               creditsDone = true;
            }
         }
      }

      Audio.drawFront(graphics);
      Audio.drawMid(graphics);
   }

   /**
    * Returns the current loadingStep, which paint compares with 100 to finish state 3.
    */
   static int getLoadingProgress() {
      return loadingStep;
   }

   /**
    * Performs one step of the scene load and returns the incremented step; it runs repeatedly
    * while in state 3. Work happens only at steps 1, 15, 25, 59 and 80. The load ends once the
    * step reaches 100 and paint's percent does too.
    */
   static int advanceLoading() {
      if (loadingStep == 1) {
         if (loadingStep == 1) {
            System.out.println("loadingProgress == 1");
            // Keeps loaded animations; only the scene tables, scripts and windows are released
            // here.
            releaseResources(false);
            if (previousSceneId != -1) {
               int prevId;
               int[] idList;
               if ((prevId = previousSceneId) == -1) {
                  idList = null;
               } else {
                  // mark every animation the previous scene used
                  long[] usedMask = new long[GameData.animationCount / 64 + 1];

                  // Marks each animation id the previous scene lists in a bit set, which drops
                  // duplicates and sorts them. For example, entries 70, 5, 5 give the list {5,
                  // 70}.
                  for(int index = GameData.sceneData[prevId].length - 1; index >= 0; --index) {
                     short entry = GameData.sceneData[prevId][index];
                     usedMask[entry / 64] |= 1L << entry % 64;
                  }

                  int[] allIds = new int[GameData.animationCount];
                  int count = 0;

                  for(int idIdx = 0; idIdx < GameData.animationCount; ++idIdx) {
                     int wordIdx = idIdx / 64;
                     int bitIdx = idIdx % 64;
                     if ((usedMask[wordIdx] & 1L << bitIdx) != 0L) {
                        allIds[count] = idIdx;
                        ++count;
                     }
                  }

                  int[] trimmed = new int[count];
                  System.arraycopy(allIds, 0, trimmed, 0, count);
                  idList = trimmed;
               }

               loadedIds = idList;
               // Passes the previous scene's ids to Animation.releaseUnused, the same call
               // switchState uses to free UI sets.
               Animation.releaseUnused(idList, GameData.animations, GameData.frames);
            }

            System.gc();
         }
      } else if (loadingStep == 15) {
         System.out.println("loadingProgress == 15");
         long freeBefore = Runtime.getRuntime().freeMemory();
         DataLoader loader;
         (loader = DataLoader.getInstance()).load(sceneType, "map.bin");
         // Builds the map view for the new sceneType, and Flags.load takes the same scene id.
         mapView = new Background(loader);
         // Memory deltas print in about kilobytes, divided by 1023.
         System.out.println("Map Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
         Flags.load(sceneType);
      } else if (loadingStep == 25) {
         System.out.println("loadingProgress == 25");
         animIdList = Animation.findUsedFrames(sceneType);
      } else if (loadingStep == 59) {
         System.out.println("loadingProgress == 59");
         long freeBefore = Runtime.getRuntime().freeMemory();
         // Loads the ids found at step 25 and points Animation.frames at the world frame table.
         Animation.loadAnimations("amn.bin", animIdList, GameData.animations, GameData.frames);
         Animation.frames = GameData.frames;
         loadingStep = 59;
         System.out.println("Animation Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
      } else if (loadingStep == 80) {
         System.out.println("loadingProgress == 80");
         long freeBefore = Runtime.getRuntime().freeMemory();
         dataBank.loadScene(sceneType);
         Background.load(sceneType);
         System.out.println("Scenes+Script Mem  :" + (freeBefore - Runtime.getRuntime().freeMemory()) / 1023L + "k");
      }

      return ++loadingStep;
   }
}

/*
 * Holds one game object's state and advances it: position and speed in 8-bit fixed point, status
 * bits, stats, a sprite and a message queue. setup binds an actor to a slot and loads start values
 * from its GameData.actorData record. reset readies it, and remove takes it out of play and writes
 * its persistent status bits back to that record. update applies pending hits and attack-frame
 * moves. moveWithCollision sweeps the body box through the 16-pixel tile grid and then calls
 * checkTiles to refresh the contact flags. stepKeyframe and applyCamera drive scripted scenes and
 * the camera, and the scratch boxes, onLadder, ladderTopY, pendingFlags and messageTimer are
 * static, so every actor shares them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.Debug;
import game.FloatingNumber;
import game.GameCanvas;
import game.GameUtil;

public class Actor
{
  public Sprite animation;
  public int slotIndex;
  public int dataIndex;
  public int classId;
  public int eventId;
  /**
   * Record index that getAttr reads through when dataIndex is negative. spawn sets it to the
   * template's scene index, after reset has put it back to -1.
   */
  private int linkedIndex = -1;
  // positions, speeds and accelerations are fixed point values (<< 8)
  public int posX;
  public int posY;
  public int prevPosX;
  public int prevPosY;
  public int velX;
  public int velY;
  public int accX;
  public int accY;
  public int action;
  public int animId;
  public int animFrame;
  public int timer;
  public int delay;
  public int pendingAction;
  public boolean attached;
  /**
   * scratchRectA and scratchRectB are shared scratch boxes, overwritten by every box query.
   */
  public static short[] scratchRectA = new short[4];
  public static short[] scratchRectB = new short[4];
  // state bits; only the low 30 bits of a mask are used
  public int statusFlags;
  public int moveCounter;
  public boolean moving;
  public int slideX;
  public int slideY;
  public boolean effectActive;
  public int effectFrame;
  public int effectFrameStart;
  public int effectDelay;
  public int effectRepeat;
  public boolean effectLoop;
  public boolean fallingDown;
  /**
   * Indexed stat table. In the shown code, stats[0] is kept within 0..stats[1] and drawn as the
   * health bar, and stats[4] is the base damage. stats[35] collects experience against the
   * threshold in stats[11], and stats[19] is the level, capped at 99.
   */
  public int stats[] = new int[42];
  /**
   * Zeroed by reset. No other code shown here reads or writes them.
   */
  public int counters[] = new int[23];
  boolean initialized;
  public boolean dead;
  private int prevState;
  public short dFrameRect[];
  public int animState;
  public int keyframe = 0;
  public byte r_bytes[][], m_bytes[][];
  public short collisionVal;
  public short m_shortSign = 0;
  public byte hitSkillData[];
  public boolean eventActive;
  public static int pendingFlags;
  public int defaultCameraMode;
  private int cameraTargetY;
  int stepX;
  private int stepY;
  private short currRect[];
  private short limitRect[];
  private boolean limitActive;
  public int collisionMask;
  public int slideBias;
  private int pushY;
  private int collisionResult;
  private int movedRect[];
  private int prevRect[];
  private short targetRect[];
  public int specialTileCount;
  public boolean onSpecialTile;
  public boolean outOfBounds;
  public boolean wallFront;
  public boolean wallBack;
  public boolean onPlatform;
  public boolean onGround;
  public boolean groundFront;
  public boolean groundBack;
  public boolean actorFront;
  public boolean actorBack;
  private boolean ledge;
  private int slopeDir;
  public static boolean onLadder;
  public static int ladderTopY;
  public static boolean sharedFlag;
  private static int oneWayTileMask = 131072;
  private static int verticalBlockMask = 101504;
  private static int sideBlockMask = 101376;
  /**
   * Indexed by box side (0 left, 1 top, 2 right, 3 bottom). With cellEdgeAdjust, it puts a blocked
   * leading edge just outside the blocking cell. Moving right into column 7 gives (7+0)*16-1 =
   * 111, and moving left into column 7 gives (7+1)*16+0 = 128.
   */
  private final static short cellEdgeOffset[] =
  {
    1, 1, 0, 0
  };
  private final static short cellEdgeAdjust[] =
  {
    0, 0, -1, -1
  };
  /**
   * Written by prepareHit on the actor being hit and read by update once status bit 23 is seen.
   * update consumes it in the same call in which it clears that bit.
   */
  private int pendingHit[];
  private int knockDir;
  boolean wasHit;
  public short resistChance;
  /**
   * resolveContact sets these to 10 on the side where it found contact and to -1 otherwise, then
   * turns them into onGround, onPlatform, actorFront and actorBack.
   */
  private byte contactRight;
  private byte contactBelow;
  private byte contactLeft;
  private byte contactAbove;
  /**
   * Bits read by resolveContact. Bit 2 lands this actor on top of the other while falling, and bit
   * 1 bounces it off the other's underside while rising. Bits 4 and 8 push it out sideways, on
   * opposite sides for the same facing.
   */
  public int solidSides;
  public Actor target;
  Sprite levelUpSprite;
  boolean leveledUp;
  public short healthBarTimer;
  private static byte dropped[] = {2, 3, 8, 9, 7};
  /**
   * Holds String[3] entries from addMessage. paintMessages works only on the head entry and
   * removes it when it is done.
   */
  Vector messages;
  private static int messageTimer;
  private int footstepBackAnim;
  private Sprite footstepBackSprite;
  public static boolean animLoaded = false;
  public boolean avoided;
  public short avoidance;
  private boolean criticalHit;
  /**
   * Only values above 1 scale experience in addExp. Any other value counts as 1.
   */
  private static int expMultiplier = 1;
  boolean rewardGiven;
  int dropKind;
  int dropItemId;
  short subType;
  private static byte imgNumPerAction = 5;
  public int history[];
  public short needSendMsg;

  /**
   * The constructor only allocates buffers. moveWithCollision and prepareHit reuse these arrays on
   * every call. Slot, record and state come later from setup and reset.
   */
  public Actor()
  {
    new Vector();
    currRect = new short[4];
    limitRect = new short[4];
    movedRect = new int[4];
    prevRect = new int[4];
    targetRect = new short[4];
    specialTileCount = 0;
    pendingHit = new int[5];
    resistChance = 0;
    healthBarTimer = 0;
    messages = new Vector();
    footstepBackAnim = -1;
    criticalHit = false;
    dropKind = 0;
    dropItemId = 0;
    history = new int[imgNumPerAction];
  }

  /**
   * Readies a bound actor: it zeroes motion, clears per-life state and starts action animFrame.
   * prevPosX and prevPosY take the current position, so posX and posY must already be set, as
   * spawn does before calling it.
   */
  public void reset()
  {
    velX = 0;
    velY = 0;
    accX = 0;
    accY = 0;
    delay = 0;
    moveCounter = 0;

    // Bit 22 lets setFrame load the new action's starting speed.
    addFlag(1077936128);

    prevPosX = posX;
    prevPosY = posY;

    attached = false;
    linkedIndex = -1;

    moving = false;
    effectActive = false;
    fallingDown = false;
    rewardGiven = false;
    wasHit = false;

    // The sprite must exist before setFrame, which otherwise only logs.
    if (animation == null && animId != -1)
    {
      animation = new Sprite(GameData.animations[animId], posX >> 8, posY >> 8);
    }

    for (int i = 0; i < counters.length; i++)
    {
      counters[i] = 0;
    }

    // -1 takes the actor out of any scripted scene part, so stepKeyframe and release treat it as
    // unscripted.
    animState = -1;

    target = null;

    messages.removeAllElements();

    // Bit 22 was set above, so this loads the starting speeds of animFrame and replaces the zeros
    // written at the top.
    setFrame(animFrame);

    Flags.attach(this);

    addFlag(1074266112);

    initialized = true;

    dead = false;

    // ladderTopY is static, so every reset clears it for all actors.
    ladderTopY = 0;
    pendingAction = -1;
  }

  /**
   * Unbinds the slot and reports success. It refuses while the actor is unbound, while a scene is
   * active and the actor still follows a script part (animState >= 0), or while status bit 8 is
   * set. remove clears bit 8.
   */
  public final boolean release()
  {
    if (slotIndex < 0)
    {
      return false;
    }

    if (GameCanvas.activeScene >= 0 && animState >= 0)
    {
      return false;
    }

    if (hasFlag(-2147483392))
    {
      return false;
    }

    slotIndex = -1;

    return true;
  }

  /**
   * Binds the actor to a slot. From record dataIndex it loads status bits (offset 2), class (0),
   * pixel position (8, 9, turned into fixed point), event (5), timer (4), animation action (7) and
   * action (3). An actor that is already bound is refused.
   */
  public final boolean setup(int slotIndex, int dataIndex, boolean withJoin)
  {
    if (this.slotIndex >= 0)
    {
      return false;
    }

    this.dataIndex = dataIndex;
    if (this.dataIndex >= 0)
    {
      statusFlags = getAttr(2);

      // A refusal here leaves dataIndex and statusFlags already overwritten while slotIndex stays
      // unbound.
      if (!withJoin && hasFlag(-2147483646))
      {
        return false;
      }

      classId = getAttr(0);

      posX = getAttr(8) << 8;
      posY = getAttr(9) << 8;

      eventId = getAttr(5);

      animId = GameData.classAnimIds[classId];

      if (Debug.enabled && hasFlag(-2147483640) && animId > 0 && GameData.animations[animId] == null)
      {
        System.out.println("I'm are a foolish pig~~~ToT");
        System.out.println("m_classID>>=" + classId + "   Animationsi's flag is not seleceted");
      }

      timer = getAttr(4);
      animFrame = getAttr(7);
      action = getAttr(3);
    }
    else
    {
      // Bits 2, 3 and 31 are assigned directly. setup takes this path for an actor with no group
      // record.
      statusFlags = -2147483636;
    }

    // The slot is bound last, so every early return leaves slotIndex negative.
    this.slotIndex = slotIndex;
    return true;
  }

  /**
   * Every target link to this actor is dropped before its sprite is released.
   */
  public final void unlink()
  {
    if (target != null)
    {
      target = null;
    }

    if (GameCanvas.mainActor.target == this)
    {
      GameCanvas.mainActor.target = null;
    }

    // Walks the active list from firstActor through nextActor until -1 and drops every target that
    // points at this actor.
    for (int i = GameCanvas.firstActor; i != -1; i = GameCanvas.nextActor[i])
    {
      Actor a = GameCanvas.actors[i];
      if (a.target == this)
      {
        a.target = null;
      }
    }
    if (animation != null)
    {
      animation.release();
      animation = null;
    }
  }

  /**
   * Takes the actor out of play. It sets status bit 7, clears bit 8 so release can succeed, sets
   * bit 1, and sets bit 6 when asked. Only bits 0-7, 28 and 29 go back to record offset 2, so a
   * later setup sees bit 1 and refuses unless withJoin is true.
   */
  public void remove(boolean disableOrActivate)
  {
    if (slotIndex < 0)
    {
      return;
    }

    addFlag(-2147483520);
    removeFlag(-2147483392);
    addFlag(-2147483646);

    if (disableOrActivate)
    {
      addFlag(-2147483584);
    }

    velX = 0;

    if (dataIndex >= 0)
    {
      setAttr((short) 2, statusFlags & 0x300000ff);
    }

    // nextActor is read before despawnActor runs, because despawning may relink the list. If this
    // actor was next in the draw walk, nextDraw is moved to its old successor so the walk
    // continues.
    int index = slotIndex;
    int nextActOfCurActor = GameCanvas.nextActor[index];

    if (GameCanvas.despawnActor(slotIndex) != null)
    {
      unlink();

      if (GameCanvas.nextDraw == index)
      {
        GameCanvas.nextDraw = nextActOfCurActor;
      }
    }

    setAttr((short) 2, statusFlags & 0x300000ff);
  }

  /**
   * Stores value, cut to a short, at the low byte of offset in this actor's record. An actor
   * without a record writes nothing, even when getAttr reads through linkedIndex.
   */
  public final void setAttr(short offset, int value)
  {
    if (dataIndex < 0)
    {
      return;
    }

    if (dataIndex >= 0)
    {
      GameData.actorData[(offset & 0xff) + GameData.actorDataOffsets[dataIndex]] = (short) value;
    }
  }

  /**
   * Same write as setAttr for any record index. Negative indexes are ignored.
   */
  public static void setValueAt(int dataIndex, short offset, int value)
  {
    if (dataIndex < 0)
    {
      return;
    }

    GameData.actorData[(offset & 0xff) + GameData.actorDataOffsets[dataIndex]] = (short) value;
  }

  public final boolean hasFlag(int mask)
  {
    // Bits 30 and 31 only tag a mask and are ignored. 0x80000001 tests bit 0, which setFacing
    // sets for facing left. A mask with no other bits is always reported as set.
    mask &= ~((1 << 31) | (1 << 30));

    if ((mask & statusFlags) == mask)
    {
      return true;
    }

    return false;
  }

  /**
   * A negative direction sets bit 0 (facing left) and a positive one clears it. 0 changes nothing.
   * The sprite, when present, is mirrored to match.
   */
  public final void setFacing(int direction)
  {
    if (direction < 0)
    {
      addFlag(-2147483647);
      if (animation != null)
      {
        animation.setDirection(-1);
      }
    }
    else
    {
      if (direction > 0)
      {
        removeFlag(-2147483647);
        if (animation != null)
        {
          animation.setDirection(1);
        }
      }
    }
  }

  /**
   * Turns toward the other actor. At equal x the facing stays as it was.
   */
  public final void faceTo(Actor anotherActor)
  {
    setFacing(anotherActor.posX - posX);
  }

  public final int getFacing()
  {
    if (hasFlag(-2147483647))
    {
      return (-1);
    }

    return 1;
  }

  /**
   * Maps 1 to 1 and every other value, 0 included, to -1.
   */
  public static int toFacing(int i)
  {
    if (i == 1)
    {
      return 1;
    }

    return -1;
  }

  /**
   * Takes whole pixels and stores them as fixed point.
   */
  public final void setPos(int x, int y)
  {
    posX = x << 8;
    posY = y << 8;
  }

  /**
   * The XOR is negative when deltaX and the facing differ in sign. Facing right (1) with the other
   * actor 30 pixels to the right gives deltaX negative, so the result is true. Facing left (-1) is
   * true when the other is at or left of this actor, so at equal x only a left-facing actor counts
   * as facing.
   */
  public final boolean isFacing(Actor otherActor)
  {
    int deltaX = posX - otherActor.posX;
    if (((deltaX) ^ getFacing()) < 0)
    {
      return true;
    }

    return false;
  }

  public final void addFlag(int mask)
  {
    // Bits 30 and 31 are never changed through addFlag or removeFlag.
    this.statusFlags |= mask & 0x3fffffff;
  }

  public final void removeFlag(int mask)
  {
    this.statusFlags &= ~(mask & 0x3fffffff);
  }

  /**
   * True if the class's flag word shares any bit with mask.
   */
  public final boolean hasClassFlag(int mask)
  {
    if ((GameData.classFlags[classId] & mask) != 0)
    {
      return true;
    }

    return false;
  }

  /**
   * Both body boxes (index 1) in world pixels. The scratch boxes keep them only until the next box
   * query by any actor.
   */
  public final boolean bodyTouches(Actor otherActor)
  {
    fillBounds(1, scratchRectA);
    otherActor.fillBounds(1, scratchRectB);
    return GameUtil.rectsOverlap(scratchRectA, scratchRectB);
  }

  /**
   * fillBounds index 0 selects the attack box, so this tests this actor's attack box against the
   * other's body box.
   */
  public final boolean inPlayerRange(Actor anotherActor)
  {
    fillBounds(0, scratchRectA);
    anotherActor.fillBounds(1, scratchRectB);
    return GameUtil.rectsOverlap(scratchRectA, scratchRectB);
  }

  /**
   * Copies the four values at offset 10 of the record, a fixed rectangle that isPlayerVisible
   * uses, into bounds and returns it.
   */
  public static short[] loadBounds(int dataIndex, short bounds[])
  {
    System.arraycopy(GameData.actorData, GameData.actorDataOffsets[dataIndex] + 10, bounds, 0, 4);
    return bounds;
  }

  /**
   * Reads the value at the low byte of offset. An actor without a record reads through
   * linkedIndex, and gets 0 when that is negative too. This is why summonDrop can pass 16400,
   * which reads offset 16.
   */
  public final short getAttr(int offset)
  {
    if (dataIndex < 0)
    {
      int templateIndex = linkedIndex;
      if (templateIndex < 0)
      {
        return 0;
      }

      return GameData.actorData[(offset & 0xff) + GameData.actorDataOffsets[templateIndex]];
    }

    return GameData.actorData[(offset & 0xff) + GameData.actorDataOffsets[dataIndex]];
  }

  // box 1 is the body box, any other index the attack box
  public final void fillBounds(int boxIndex, short box[])
  {
    // Sprite box entries 0-3 are relative to the actor's origin. Without a sprite the box is
    // empty, at the origin.
    int o = boxIndex == 1 ? 0 : 4;
    if (animation != null)
    {
      System.arraycopy(animation.boxes, o, box, 0, 4);
    }
    else
    {
      box[0] = box[1] = box[2] = box[3] = 0;
    }

    // The box is shifted by the pixel position. A sprite box -8,-32,8,0 at posX 25600 (pixel 100)
    // and posY 12800 (pixel 50) becomes 92,18,108,50.
    GameUtil.offsetRect(box, posX >> 8, posY >> 8);
  }

  /**
   * Switches to newState: it records it in record offset 3, stats[25] and stats[26] (the previous
   * action), and restarts moveCounter. -1 is refused. The body box goes into scratchRectB for the
   * reward check below.
   */
  public boolean setAction(int newState)
  {
    if (newState == -1)
    {
      return false;
    }

    setAttr((short) 3, newState);
    prevState = action;
    action = newState;
    if (animation != null)
    {
      animation.clearFlag(15);
    }

    stats[25] = (short) action;
    stats[26] = (short) prevState;
    moveCounter = 0;
    fillBounds(1, scratchRectB);

    // a visible enemy entering state 4 gives experience and may drop items once
    if (this != GameCanvas.mainActor && newState == 4 && GameUtil.rectsOverlap(Camera.viewBounds, scratchRectB))
    {
      if (!rewardGiven)
      {
        rewardGiven = true;
        int exp;
        if ((exp = stats[35]) > 0)
        {
          GameCanvas.mainActor.addExp(exp);
        }

        // One roll serves all three pairs. With chances 30 and 50, a roll of 40 drops only the
        // second item.
        int roll = GameUtil.randomRange(0, 100);
        for (int i = 0; i < 3; i++)
        {
          // + binds before |, so this reads (2i+17)|0x4000, and getAttr drops the 0x4000.
          // The three pairs sit at offsets 17/18, 19/20 and 21/22. The first value is the item
          // plus one, where 0 means no drop, and the second is the percent the roll must stay
          // under.
          dropItemId = getAttr(i + 17 + i | 0x4000) - 1;
          if (dropItemId >= 0 && roll < getAttr(i + 18 + i | 0x4000))
          {
            dropKind = 1;
            int link = -1;
            // The template for dropped items is the first active scene actor whose class type is
            // 7. With none, nothing drops.
            for (int j = 0; j < GameData.sceneLength; j++)
            {
              if (GameCanvas.actorSlot[j] != -1 && GameData.classTypes[GameCanvas.actors[GameCanvas.actorSlot[j]].classId] == 7)
              {
                link = j;
                break;
              }
            }

            if (link >= 0)
            {
              Actor drop;
              // The drop starts at this actor's position. setFrame(item*2) picks its look, so item
              // 3 shows action 6. Launch speed is random, between -5 and 5 pixels per frame
              // sideways and 9 to 16 upward, with accY 512 adding 2 pixels per frame downward each
              // frame.
              if ((drop = spawn(link, posX, posY, getFacing() == -1)) != null)
              {
                drop.setFrame(dropItemId << 1);
                drop.timer = 100;
                drop.subType = 0;
                drop.dropKind = dropKind;
                drop.dropItemId = dropItemId;
                drop.velX = GameUtil.randomRange(-5, 5) << 8;
                drop.velY = GameUtil.randomRange(-16, -9) << 8;
                drop.accY = 512;
                System.out.println(dropItemId);
                continue;
              }
              // A failed spawn ends setAction here, so the later pairs are not tried.
              return true;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Ignores flag and reports true whatever setAction returned.
   */
  public boolean changeState(int newState, boolean flag)
  {
    setAction(newState);
    return true;
  }

  /**
   * Plays sprite action newAction and records it in animFrame. The sprite is turned and placed
   * first, so the action starts where the actor is. Without a sprite or frame set, only a log line
   * is written and the speeds stay as they were.
   */
  public final void setFrame(int newAction)
  {
    animFrame = newAction;
    if (animation != null && animation.frameSet != null)
    {
      animation.setDirection(getFacing());
      animation.setPosition(posX >> 8, posY >> 8);
      try
      {
        animation.setAction(newAction);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      // Start speeds come from the sprite in whole pixels and become fixed point. A left-facing
      // actor gets the horizontal ones negated, so a start speed of 3 becomes velX -768.
      if (hasFlag(1077936128))
      {
        byte[] speed = animation.getInitialSpeed();
        velX = speed[0] << 8;
        velY = speed[1] << 8;
        accX = speed[2] << 8;
        accY = speed[3] << 8;
        if (hasFlag(-2147483647))
        {
          velX = -velX;
          accX = -accX;
        }
      }
      // Bit 22 is set again, so later calls keep loading speeds unless other code clears it.
      // knockDir is reset so that attack-frame moves follow the facing again.
      addFlag(1077936128);
      knockDir = 0;
      return;
    }

    System.out.println("actorID>>>" + dataIndex + " , aiID>>>" + GameData.classTypes[classId]
            + ">>>>的动画数据为null");
  }

  public final void updateAnim()
  {
    if (animation == null)
    {
      return;
    }

    animation.update();
  }

  /**
   * Makes this actor the scene owner, but only while the player's stats[0] is above 0. A different
   * previous owner has its script part ended and is removed. This actor gets bit 1, which is saved
   * to its record, and the scene is found by its dataIndex. sceneStep restarts at -1.
   */
  public final void startScript()
  {
    if (GameCanvas.mainActor.stats[0] > 0)
    {
      if (GameCanvas.sceneActor != null && GameCanvas.sceneActor != this)
      {
        GameCanvas.sceneActor.animState = -1;
        GameCanvas.sceneActor.remove(false);
      }

      addFlag(-2147483646);
      if (dataIndex >= 0)
      {
        setAttr((short) 2, statusFlags & 0x300000ff);
      }

      GameCanvas.activeScene = GameCanvas.findSceneOfId(dataIndex);
      GameCanvas.cameraActor = dataIndex;
      GameCanvas.sceneActor = this;
      GameCanvas.sceneStep = -1;
    }
  }

  // ends this actor's scene part and stops its motion
  public final void clearState()
  {
    animState = -1;
    velX = 0;
    velY = 0;
    accX = 0;
    accY = 0;
  }

  // each script sentence has 9 bytes: step, action, x, y and flags
  public final void stepKeyframe()
  {
    // This actor's part is row animState of the active scene's group data. keyframe persists
    // between calls, so the search below starts from the last sentence used.
    byte scriptSentence[] = GameData.groupData[GameCanvas.activeScene][animState];
    int sentenceCount = scriptSentence.length / 9;
    int sentenceOffset;
    // Moves keyframe until that sentence's step equals sceneStep, sceneStep lies strictly between
    // it and the next sentence, or sceneStep is past the last sentence. Stepping back below
    // sentence 0 clears bit 3, resets keyframe to 0 and returns.
    for (;;)
    {
      sentenceOffset = keyframe * 9;
      byte sentenceFlags = scriptSentence[sentenceOffset + 8];
      if (GameCanvas.sceneStep == GameUtil.makeShort(scriptSentence[sentenceOffset + 0], scriptSentence[sentenceOffset + 1]))
      {
        // A matching sentence is applied only on every third sceneTimer tick.
        if (GameCanvas.sceneTimer % 3 == 0)
        {
          if ((sentenceFlags & 0x2) == 0x2)
          {
            removeFlag(-2147483640);
          }
          else
          {
            addFlag(-2147483640);
          }

          if ((sentenceFlags & 0x1) == 0x1)
          {
            addFlag(-2147483647);
          }
          else
          {
            removeFlag(-2147483647);
          }

          if ((sentenceFlags & 0x8) == 0x8)
          {
            animState = -1;
            return;
          }

          if ((sentenceFlags & 0x4) == 0x4 && dataIndex != GameCanvas.cameraActor)
          {
            animState = -1;
            remove(false);
            return;
          }

          // Byte 2 is the action to play. Bytes 4-5 and 6-7 are pixel x and y and take effect at
          // once.
          int currAct = scriptSentence[sentenceOffset + 2] & 0xff;
          posX = GameUtil.makeShort(scriptSentence[sentenceOffset + 4], scriptSentence[sentenceOffset + 4 + 1]) << 8;
          posY = GameUtil.makeShort(scriptSentence[sentenceOffset + 6], scriptSentence[sentenceOffset + 6 + 1]) << 8;

          // For class type 2, actions also drive sound: 1 and 2 switch music on and off, and 9, 10
          // and 11 play sounds 1, 2 and 0. Any other action except 12 and 13 resets the scene
          // state when animId is 3.
          if (GameData.classTypes[classId] == 2)
          {
            if (currAct == 1)
            {
              SoundPlayer.setMusicOn(true);
            }
            else if (currAct == 2)
            {
              SoundPlayer.setMusicOn(false);
            }

            if (currAct == 9)
            {
              SoundPlayer.play(1);
            }
            else if (currAct == 10)
            {
              SoundPlayer.play(2);
            }
            else if (currAct == 11)
            {
              SoundPlayer.play(0);
            }
            else if (currAct != 12 && currAct != 13 && animId == 3)
            {
              GameCanvas.resetSceneState();
            }
          }

          setFrame(currAct);
        }
        break;
      }

      if (GameCanvas.sceneStep > (GameUtil.makeShort(scriptSentence[scriptSentence.length - 9], scriptSentence[scriptSentence.length - 9 + 1]) & 0xffff)
              || GameCanvas.sceneStep > GameUtil.makeShort(scriptSentence[sentenceOffset], scriptSentence[sentenceOffset + 1])
              && GameCanvas.sceneStep < GameUtil.makeShort(scriptSentence[sentenceOffset + 9], scriptSentence[sentenceOffset + 1 + 9]))
      {
        break;
      }

      if (GameCanvas.sceneStep < GameUtil.makeShort(scriptSentence[sentenceOffset], scriptSentence[sentenceOffset + 1]))
      {
        keyframe--;
        if (keyframe < 0)
        {
          removeFlag(-2147483640);
          keyframe = 0;
          return;
        }

        continue;
      }

      if (GameCanvas.sceneStep >= GameUtil.makeShort(scriptSentence[sentenceOffset + 9], scriptSentence[sentenceOffset + 1 + 9]))
      {
        keyframe++;
      }
    }

    // With any speed or acceleration set, the actor moves by its own physics below, and the
    // positions of later sentences are not interpolated.
    if (velX == 0 && velY == 0 && accX == 0 && accY == 0)
    {
      // interpolate between this keyframe and the next one
      if (keyframe < (sentenceCount - 1))
      {
        int sx = GameUtil.makeShort(scriptSentence[sentenceOffset + 4], scriptSentence[sentenceOffset + 4 + 1]);
        int sy = GameUtil.makeShort(scriptSentence[sentenceOffset + 6], scriptSentence[sentenceOffset + 6 + 1]);
        int ex = GameUtil.makeShort(scriptSentence[sentenceOffset + 4 + 9], scriptSentence[sentenceOffset + 4 + 9 + 1]);
        int ey = GameUtil.makeShort(scriptSentence[sentenceOffset + 6 + 9], scriptSentence[sentenceOffset + 6 + 9 + 1]);
        // Each step lasts 3 timer ticks. Going from x 100 at step 2 to 160 at step 4 gives
        // totalFrames 6, and at sceneTimer 9, currentFrame is 3, so x = 100 + 60*3/6 = 130.
        int totalFrames = (GameUtil.makeShort(scriptSentence[sentenceOffset + 9], scriptSentence[sentenceOffset + 1 + 9]) - GameUtil.makeShort(scriptSentence[sentenceOffset + 0], scriptSentence[sentenceOffset + 1])) * 3;
        int currentFrame = GameCanvas.sceneTimer - GameUtil.makeShort(scriptSentence[sentenceOffset + 0], scriptSentence[sentenceOffset + 1]) * 3;
        posX = (sx + (ex - sx) * currentFrame / totalFrames) << 8;
        posY = (sy + (ey - sy) * currentFrame / totalFrames) << 8;
      }
      return;
    }

    // Velocity takes the acceleration first and position then moves by the new velocity, the
    // reverse of applyStep's order.
    velX += accX;
    velY += accY;
    posX += velX;
    posY += velY;
  }

  public static int identity(int i)
  {
    return i;
  }

  // the mode's low byte sets the vertical offset, the second byte the horizontal one
  public final void applyCamera()
  {
    // The top byte comes from pendingFlags. The low byte and the second byte each come from
    // pendingFlags when nonzero, otherwise from defaultCameraMode. Bits 16 to 23 are dropped.
    int mode = pendingFlags & ~0xffffff
            | ((pendingFlags & 0xff) != 0 ? pendingFlags : defaultCameraMode) & 0xff
            | ((pendingFlags & 0xff00) != 0 ? pendingFlags : defaultCameraMode) & 0xff00;
    // With neither bit 28 nor bit 30 set, the camera follows the actor vertically. Low byte 8
    // centres on its y, and each step away moves the target 20 pixels, so 10 aims 40 pixels
    // higher. Bit 29 holds Camera.cameraY. Bit 28 alone leaves cameraTargetY at its value from the
    // previous call.
    if ((mode & 0x10000000) == 0 && (mode & 0x40000000) == 0)
    {
      cameraTargetY = (posY >> 8) - ((mode & 0xff) - 8) * 20;
    }
    else if ((mode & 0x20000000) != 0)
    {
      cameraTargetY = Camera.cameraY;
    }

    // A positive Flags.flags[12] holds the camera's vertical position, whatever the mode asked.
    if (Flags.flags[12] > 0)
    {
      cameraTargetY = Camera.cameraY;
    }

    // Second byte 8 gives no lead, and 10 gives 30 pixels, subtracted from the actor's x while it
    // faces right. Facing left flips the lead only when the byte came from defaultCameraMode.
    int offsetX = ((mode & 0xff00) - 2048 >> 8) * 15;
    if (getFacing() == -1 && (pendingFlags & 0xff00) == 0)
    {
      offsetX = -offsetX;
    }

    int cameraX;
    // Only the player moves the camera sideways. Any other actor keeps Camera.cameraX.
    if (this == GameCanvas.mainActor)
    {
      cameraX = (posX >> 8) - offsetX;
    }
    else
    {
      cameraX = Camera.cameraX;
    }

    // Bit 25 pins x to 0, bit 26 pins y to 0 and bit 27 pins both. The x pins also keep the actor
    // inside the view through clampToView.
    if ((mode & 0x2000000) != 0)
    {
      cameraX = 0;
      clampToView();
    }
    else if ((mode & 0x4000000) != 0)
    {
      cameraTargetY = 0;
    }
    else if ((mode & 0x8000000) != 0)
    {
      cameraX = 0;
      cameraTargetY = 0;
      clampToView();
    }

    // Bit 30 overrides everything above and leaves the camera where it is.
    if ((mode & 0x40000000) != 0)
    {
      cameraX = Camera.cameraX;
      cameraTargetY = Camera.cameraY;
    }

    Camera.setPosition(cameraX, cameraTargetY);

    // With no lock bit set, pendingFlags is cleared, so its byte offsets last for one call.
    if ((mode & 0x2000000) == 0 && (mode & 0x4000000) == 0 && (mode & 0x8000000) == 0 && (mode & 0x10000000) == 0
            && (mode & 0x40000000) == 0 && (mode & 0x20000000) == 0)
    {
      pendingFlags = 0;
    }
  }

  private void clampToView()
  {
    // The actor is kept within 120 pixels of Camera.cameraX, inset by its front body edge. It is
    // stopped only while still moving toward that limit.
    short edgeOffset = getFacing() == 1 ? animation.boxes[0] : animation.boxes[2];

    // With Camera.cameraX 200 and a front edge 10 pixels from the origin, the actor is held
    // between pixels 90 and 310.
    if ((posX <= ((Camera.cameraX - 120 + Math.abs(edgeOffset)) << 8)) && velX <= 0)
    {
      posX = ((Camera.cameraX - 120 + Math.abs(edgeOffset)) << 8);
      accX = 0;
      velX = 0;
    }
    else if ((posX >= ((Camera.cameraX + 120 - Math.abs(edgeOffset)) << 8)) && velX >= 0)
    {
      posX = ((Camera.cameraX + 120 - Math.abs(edgeOffset)) << 8);
      accX = 0;
      velX = 0;
    }
  }

  public final void clampToBounds(short bounds[])
  {
    short edgeOffset = getFacing() == 1 ? animation.boxes[0] : animation.boxes[2];

    // Only Monster.phase values 0, 2 and 4 clamp. The bounds are a left, top, right, bottom rect.
    if (Monster.phase == 0 || Monster.phase == 2 || Monster.phase == 4)
    {
      // Needs a sprite, since the edge offset comes from its boxes. When the player hits either
      // limit, its autoMove is switched off as well.
      if ((posX <= ((bounds[0] + Math.abs(edgeOffset)) << 8)) && velX <= 0)
      {
        posX = ((bounds[0] + Math.abs(edgeOffset)) << 8);
        accX = 0;
        velX = 0;

        if (this == GameCanvas.mainActor)
        {
          GameCanvas.mainActor.autoMove = false;
        }
      }
      else if ((posX >= ((bounds[2] - Math.abs(edgeOffset)) << 8)) && velX >= 0)
      {
        posX = ((bounds[2] - Math.abs(edgeOffset)) << 8);
        accX = 0;
        velX = 0;

        if (this == GameCanvas.mainActor)
        {
          GameCanvas.mainActor.autoMove = false;
        }
      }
    }
  }

  /**
   * Counts down by one per call and never goes below 0.
   */
  public final void decrementDelay()
  {
    delay--;
    if (delay <= 0)
    {
      delay = 0;
    }
  }

  /**
   * Resets the per-move inputs and results. With collisionMask 0, the next moveWithCollision uses
   * the raw velocity.
   */
  public final void clearBounds()
  {
    collisionMask = 0;
    slideBias = 0;
    pushY = 0;
    collisionResult = 0;
    resetLimit(null);
  }

  /**
   * Opens limitRect to the full short range and turns the limit check off.
   */
  private void resetLimit(short[] r)
  {
    limitRect[0] = -32767;
    limitRect[1] = -32767;
    limitRect[2] = 32767;
    limitRect[3] = 32767;
    limitActive = false;
  }

  /**
   * Moves the actor one step. With bit 0x1000000, it sweeps the body box's leading edges through
   * the tile grid, cuts the step at blocking tiles, can keep diagonal proportions, snaps the feet
   * onto ground or slopes, and runs checkTiles on the box at its new place. collisionResult
   * gathers bits: 1 and 2 for probe state, 4 side block, 8 vertical block or ground, 0x40 and 0x80
   * slope direction, 0x100 steeper slope.
   */
  public final void moveWithCollision()
  {
    // Without collisionMask bit 0x1000000 the raw velocity is used unchecked.
    if ((collisionMask & 0x1000000) != 0)
    {
      collisionResult = 0;
      fillBounds(1, currRect);

      // An empty body box skips the sweep and leaves stepX and stepY as they were before this
      // call.
      if (currRect[0] != currRect[2] && currRect[1] != currRect[3])
      {
        // slideBias adds the knockback or attack push set by update to this move only. It is
        // zeroed at the end.
        int dx = velX + slideBias;
        int dy = velY;

        // With no vertical speed and collisionMask bit 1 set, a 20 pixel downward probe (5120 >> 8)
        // looks for ground. collisionResult bit 1 marks that the probe is running.
        if (velY == 0 && (collisionMask & 1) != 0)
        {
          collisionResult |= 1;
          dy = 5120;
        }

        // The leading edges are right (2) when dx >= 0, else left (0), and bottom (3) when dy >=
        // 0, else top (1). A still actor leads with its right and bottom edges.
        int sideX = dx >= 0 ? 2 : 0;
        int sideY = dy >= 0 ? 3 : 1;
        System.arraycopy(currRect, 0, targetRect, 0, 4);
        targetRect[sideX] += dx >> 8;
        targetRect[sideY] += dy >> 8;

        // sweep the leading edges through the tile grid and stop at blocking tiles
        int blocked = 0;
        if (targetRect[sideX] != currRect[sideX] || targetRect[sideY] != currRect[sideY])
        {
          if (limitActive)
          {
            if (targetRect[sideX] < limitRect[0] || targetRect[sideX] > limitRect[2])
            {
              targetRect[sideX] = limitRect[sideX];
              blocked = 4;
            }

            if (targetRect[sideY] < limitRect[1] || targetRect[sideY] > limitRect[3])
            {
              targetRect[sideY] = limitRect[sideY];
              blocked |= 8;
            }
            resetLimit(null);
          }

          // Tile coordinates are pixels >> 4. Moving down, halfStep starts the lead row one pixel
          // below the bottom edge. stepCol and stepRow are +1 or -1 toward the motion, and endCol
          // and endRow lie one past the destination, so the destination cell is scanned.
          int halfStep = sideY >> 1;
          short leadX = currRect[sideX];
          int leadY = currRect[sideY] + halfStep;
          short tailX = currRect[2 - sideX];
          short tailY = currRect[4 - sideY];
          short destX = targetRect[sideX];
          short destY = targetRect[sideY];
          int leadCol = leadX >> 4;
          int tailCol = tailX >> 4;
          int destCol = destX >> 4;
          int leadRow = leadY >> 4;
          int tailRow = tailY >> 4;
          int destRow = destY >> 4;
          int stepCol = sideX - 1;
          int stepRow = sideY - 2;
          // If the move stays in the lead row, only columns from the lead column onward are
          // visited. Otherwise the scan starts at the tail column, so every column under the
          // body's width is checked. Columns behind the lead column can only block vertically.
          boolean scanX = leadRow == destRow;
          int col = scanX ? leadCol : tailCol;
          int endCol = destCol + stepCol;
          int endRow = destRow + stepRow;
          // checkTiles reads this: one-way tiles (type 17) count as ground only while the step
          // goes down.
          fallingDown = stepRow == 1;

          scan:
          while (col != endCol)
          {
            if (!scanX)
            {
              scanX = col == leadCol;
            }
            boolean scanY = !scanX;
            int row = scanX ? tailRow : leadRow;
            while (row != endRow)
            {
              if (!scanY)
              {
                scanY = row == leadRow;
              }
              int tileBit = 1 << DataLoader.tileAt(col, row);
              int tileMask = 0;
              // As bit masks over tile types, sideBlockMask covers types 10, 11, 15 and 16 and stops
              // sideways motion. verticalBlockMask adds type 7 and stops vertical motion. oneWayTileMask is
              // type 17 alone.
              if ((tileBit & sideBlockMask) != 0)
              {
                tileMask = 4;
              }
              if ((tileBit & verticalBlockMask) != 0)
              {
                tileMask |= 8;
              }
              if ((tileBit & oneWayTileMask) != 0)
              {
                tileMask |= 0x200;
              }

              // Only cells past the leading row can block vertically. Before that, a cell can only
              // block sideways. A ceiling-type tile blocks either way, but type 17 (oneWayTileMask)
              // blocks only while moving down, so it can be entered from below.
              if (!scanY || (tileMask & 8) == 0 && ((tileMask & 0x200) == 0 || stepRow != 1))
              {
                if (scanX && (tileMask & 4) != 0)
                {
                  blocked |= 4;
                  targetRect[sideX] = (short) ((col + cellEdgeOffset[sideX] << 4) + cellEdgeAdjust[sideX]);
                  break scan;
                }
                row += stepRow;
                continue;
              }

              blocked |= 8;
              targetRect[sideY] = (short) ((row + cellEdgeOffset[sideY] << 4) + cellEdgeAdjust[sideY]);
              // A vertical hit shortens endRow, so later columns stop at the same row.
              endRow = row + stepRow;
              break;
            }
            col += stepCol;
          }
        }

        collisionResult |= blocked;

        movedRect[0] = targetRect[0];
        movedRect[1] = targetRect[1];
        movedRect[2] = targetRect[2];
        movedRect[3] = targetRect[3];

        if ((collisionMask & 4) != 0)
        {
          collisionResult |= blocked;
        }

        prevRect[0] = currRect[0];
        prevRect[1] = currRect[1];
        prevRect[2] = currRect[2];
        prevRect[3] = currRect[3];

        movedRect[0] = targetRect[0];
        movedRect[1] = targetRect[1];
        movedRect[2] = targetRect[2];
        movedRect[3] = targetRect[3];

        // Whole-pixel distances the leading edges actually moved after blocking.
        int moveX = movedRect[sideX] - prevRect[sideX];
        int moveY = movedRect[sideY] - prevRect[sideY];

        if ((collisionMask & 0x10) != 0 && (collisionResult & 0xc) != 0)
        {
          if (moveX == 0)
          {
            moveY = 0;
          }
          else if (moveY == 0)
          {
            moveX = 0;
          }
          else
          {
            // dx and dy are fixed point, so a ratio of 256 means the full distance was kept and
            // more means the move was cut short. For example, dx and dy 2560 (10 pixels each) cut
            // to moveX 8 and moveY 5 give ratios 320 and 512, and moveX becomes 2560/512 = 5,
            // which keeps the diagonal. If either ratio is 256 or less, both moves are zeroed.
            int ratioX = dx / moveX;
            int ratioY = dy / moveY;
            if (ratioX > 256 && ratioY > 256)
            {
              if (ratioX < ratioY)
              {
                moveX = dx / ratioY;
              }
              else if (ratioX > ratioY)
              {
                moveY = dy / ratioX;
              }
            }
            else
            {
              moveX = 0;
              moveY = 0;
            }
          }
        }

        // If the probe travelled its full 20 pixels, no ground was found. With collisionMask bit 8
        // the step is cancelled and bit 1 becomes bit 2. Without bit 8 the probe distance is kept
        // as a real step. If the probe was shortened, bit 1 is dropped.
        if ((collisionResult & 1) != 0)
        {
          if (moveY == dy >> 8)
          {
            if ((collisionMask & 8) != 0)
            {
              moveX = 0;
              moveY = 0;
              collisionResult &= ~1;
              collisionResult |= 2;
            }
          }
          else
          {
            collisionResult &= ~1;
          }
        }

        // snap the feet onto the ground or a slope below
        if (velY >= 0)
        {
          int footX = (posX >> 8) + moveX;
          int footY = (posY >> 8) + moveY;
          int footCol = footX >> 4;
          int footRow = footY >> 4;
          int tile = DataLoader.tileAt(footCol, footRow);
          int groundY;
          findGround:
          {
            int tileBit;
            // Tile types 4-9 and 12 (mask 0x13f0) can carry the feet. If the foot tile is none of
            // them, the tile one pixel lower is tried. Inside a type 7 tile, the tile above is
            // used when it is one of them too.
            if (((tileBit = 1 << tile) & 0x13f0) == 0)
            {
              footRow = footY + 1 >> 4;
              tile = DataLoader.tileAt(footCol, footRow);
              if (((tileBit = 1 << tile) & 0x13f0) == 0)
              {
                groundY = -1;
                break findGround;
              }
            }
            else if ((tileBit & 0x80) != 0)
            {
              footRow--;
              tile = DataLoader.tileAt(footCol, footRow);
              if (((tileBit = 1 << tile) & 0x13f0) == 0)
              {
                footRow++;
                tile = DataLoader.tileAt(footCol, footRow);
                tileBit = 1 << tile;
              }
            }

            if ((tileBit & 0x1370) != 0)
            {
              int offset = footX & 0xf;
              // Bit 0x80 of DataLoader.lastFlags picks which way the slope rises. collisionResult bit 0x40
              // or 0x80 records that direction.
              if ((DataLoader.lastFlags & 0x80) == 0)
              {
                offset = 16 - offset;
                collisionResult |= 0x40;
              }
              else
              {
                collisionResult |= 0x80;
              }

              if ((tileBit & 0x70) != 0)
              {
                // Types 4-6 rise 16 pixels over three tiles. Type 5 with offset 8 in row 10 gives
                // 176 - (16+8)/3 = 168.
                groundY = (footRow + 1 << 4) - ((6 - tile << 4) + offset) / 3;
              }
              else if ((tileBit & 0x300) != 0)
              {
                // Types 8 and 9 rise 16 pixels over two tiles. collisionResult bit 0x100 marks this
                // steeper slope.
                groundY = (footRow + 1 << 4) - ((9 - tile << 4) + offset) / 2;
                collisionResult |= 0x100;
              }
              else
              {
                // Type 12 rises one pixel per pixel across its single tile.
                groundY = (footRow + 1 << 4) - offset;
              }
            }
            else
            {
              // Type 7 is flat, with ground at the top edge of its cell.
              groundY = footRow << 4;
            }
          }

          if (groundY >= 0)
          {
            // Puts the feet one pixel above groundY: footY 170 with groundY 168 adds -3 to moveY.
            // This can raise or lower the step.
            moveY += groundY - footY - 1;
            collisionResult |= 8;
          }
        }

        // An uncut move keeps the full fixed-point speed, so its fraction carries over: dx 600
        // (2.34 pixels) with moveX 2 keeps stepX 600. A cut move keeps only whole pixels.
        if (dx >> 8 == moveX)
        {
          stepX = dx;
        }
        else
        {
          stepX = moveX << 8;
        }

        if (dy >> 8 == moveY)
        {
          stepY = dy;
        }
        else
        {
          stepY = moveY << 8;
        }
      }

      // checkTiles sees the body box shifted by the whole-pixel step, that is, where it will be
      // after applyStep.
      fillBounds(1, scratchRectA);
      if (stepX != 0)
      {
        scratchRectA[0] += stepX >> 8;
        scratchRectA[2] += stepX >> 8;
      }

      if (stepY != 0)
      {
        scratchRectA[1] += stepY >> 8;
        scratchRectA[3] += stepY >> 8;
      }
      checkTiles(scratchRectA, getFacing());
    }
    else
    {
      collisionResult = 0;
      stepX = velX;
      stepY = velY;
    }

    // An attached actor does not move itself while the player has a target. Its pending step is
    // then kept.
    if (!attached || GameCanvas.mainActor.target == null)
    {
      applyStep();
    }
    onUpdate();
    // slideBias and pushY last for this one move only.
    slideBias = 0;
    pushY = 0;
  }

  public final void applyStep()
  {
    // jumpApexY is recorded at the apex, when velY turns positive during this step.
    if (this == GameCanvas.mainActor && velY <= 0 && (velY + accY) > 0)
    {
      GameCanvas.mainActor.jumpApexY = posY;
    }

    // collisionMask bit 0x20, or the player in state 18, freezes position and speed. The pending
    // step is still discarded.
    if ((collisionMask & 0x20) == 0 && (this != GameCanvas.mainActor || GameCanvas.mainActor.action != 18))
    {
      posX += stepX;
      posY += stepY;
      velX += accX;
      velY += accY;
    }
    stepY = 0;
    stepX = 0;
  }

  /**
   * Moves with no tile checks, position first and then velocity, the same order as applyStep.
   */
  public final void advancePosition()
  {
    posX += velX;
    posY += velY;
    velX += accX;
    velY += accY;
  }

  /**
   * Runs one collision move at a fixed 10 pixels per frame downward (2560), which settles the
   * actor onto ground below, then clears velY. Because velY is nonzero, the ground probe is not
   * used.
   */
  public final void dropToGround()
  {
    velY = 2560;
    moveWithCollision();
    velY = 0;
  }

  /**
   * Mirrors the body box about the origin while keeping it in place. With edges -10 and 30, posX
   * gains 20 pixels and the box becomes -30,10, which covers the same pixels as before. Box
   * entries 4, 6, 8 and 9 are each negated, then facing, velX and accX are reversed.
   */
  public final void bounceBack()
  {
    short first = animation.boxes[0];
    short second = animation.boxes[2];

    posX += (first + second) << 8;

    animation.setBox(0, -second);
    animation.setBox(2, -first);
    first = animation.boxes[8];
    second = animation.boxes[9];

    animation.setBox(8, -first);
    animation.setBox(9, -second);

    first = animation.boxes[4];
    second = animation.boxes[6];

    animation.setBox(4, -first);
    animation.setBox(6, -second);
    setFacing(-getFacing());
    animation.setDirection(getFacing());
    velX = -velX;
    accX = -accX;
  }

  /**
   * onLadder is static, so clearing it here clears it for every actor. specialTileCount and
   * onSpecialTile are left for checkTiles to set.
   */
  public final void clearFlags()
  {
    outOfBounds = false;
    wallBack = false;
    onPlatform = false;
    onGround = false;
    groundFront = false;
    groundBack = false;
    ledge = false;
    actorFront = false;
    actorBack = false;
    wallFront = false;
    onLadder = false;
  }

  // tiles are 16 pixels; low bits of a tile byte give its type
  public final void checkTiles(short box[], int dir)
  {
    // Refreshes the contact flags from the tiles around box (world pixels) for facing dir. The
    // scan goes in this order: the column in front, the upper half in front, the row under the
    // feet, the column behind, the column just past the front edge, and the row above the head. If
    // the bottom is not strictly between 0 and map height - 1, only outOfBounds is set.
    clearFlags();

    if (box[3] < Background.map.height - 1 && box[3] > 0)
    {
      // The top is raised to at least pixel 1.
      if (box[1] <= 0)
      {
        box[1] = 1;
      }

      // The map's side edges count as walls, in front or behind depending on dir.
      if (box[0] <= 1)
      {
        if (dir > 0)
        {
          wallBack = true;
        }
        else
        {
          wallFront = true;
        }
      }

      if (box[2] >= Background.map.width - 1)
      {
        if (dir < 0)
        {
          wallBack = true;
        }
        else
        {
          wallFront = true;
        }
      }

      // Pixel edges become tile indexes by dividing by 16. The outer values look one pixel beyond
      // each edge.
      int left = box[0] / 16;
      int right = box[2] / 16;
      int top = box[1] / 16;
      int bottom = box[3] / 16;
      int centerCol = (box[0] + box[2]) / 32;
      int centerRow = (box[1] + box[3]) / 32;
      int outerLeft = (box[0] - 1) / 16;
      int outerRight = (box[2] + 1) / 16;
      int outerTop = (box[1] - 1) / 16;
      int outerBottom = (box[3] + 1) / 16;

      int frontCol;
      int backCol;
      int frontOuter;
      int backOuter;

      if (dir > 0)
      {
        frontCol = right;
        backCol = left;
        frontOuter = outerRight;
        backOuter = outerLeft;
      }
      else
      {
        frontCol = left;
        backCol = right;
        frontOuter = outerLeft;
        backOuter = outerRight;
      }

      int topIndex = top * DataLoader.columns;
      int bottomIndex = bottom * DataLoader.columns;
      int centerIndex = bottomIndex + centerCol;
      byte tile = 0;
      if (centerIndex > DataLoader.tiles.length)
      {
        return;
      }
      try
      {
        tile = DataLoader.tiles[centerIndex];
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // A type 13 tile under the body's centre is counted in specialTileCount.
      if ((tile & 0x3f) == 13)
      {
        specialTileCount++;
        onSpecialTile = true;
      }
      else
      {
        onSpecialTile = false;
      }

      // column in front
      int index = topIndex + frontOuter;
      int row = top - 1;
      while (row != bottom)
      {
        row++;
        tile = DataLoader.tiles[index];
        // In this column only type 10 sets wallFront.
        if ((tile & 0x7f) >= 10 && (tile & 0x7f) == 10)
        {
          wallFront = true;
        }

        if ((tile & 0x7f) == 18)
        {
          onLadder = true;
          // Climbs from the ladder cell while the tile above is nonzero. A run whose top cell is
          // in row 5 gives ladderTopY 5*16+8 = 88, the middle of that cell.
          int ladder = index;
          while (ladder - DataLoader.columns >= 0 && DataLoader.tiles[ladder - DataLoader.columns] != 0)
          {
            ladder -= DataLoader.columns;
          }
          ladderTopY = ((ladder / DataLoader.columns) << 4) + 8;
        }
        index += DataLoader.columns;
      }

      // upper half of the column in front
      index = topIndex + frontOuter;
      row = top - 1;
      while (row != centerRow)
      {
        row++;
        tile = DataLoader.tiles[index];
        if ((tile & 0x3f) == 11 && (DataLoader.tiles[index - DataLoader.columns] & 0x7f) < 10)
        {
          ledge = true;
        }
        index += DataLoader.columns;
      }

      // row below the feet
      index = bottomIndex + frontCol;
      // With the bottom on a cell's last pixel, the row below is checked. Bottom 159 is in row 9,
      // but bottom+1 reaches row 10, so row 10 is checked. Bottom 150 checks row 9 itself.
      if (outerBottom > bottom)
      {
        index += DataLoader.columns;
      }

      int col = frontCol + dir;
      while (col != backCol)
      {
        col -= dir;
        tile = DataLoader.tiles[index];
        if ((tile & 0x3f) == 11)
        {
          // For a type 11 cell, slopeDir points away from the neighbour in dir when that neighbour
          // is below type 10, and toward it otherwise.
          slopeDir = (DataLoader.tiles[index + dir] & 0x3f) < 10 ? -dir : dir;
        }

        // Ground is any type 10 or above except 17, any type 4-9, or type 17 while fallingDown is
        // set. Standing on it zeroes velY.
        if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 17 || isSlope(tile) || fallingDown && (tile & 0x7f) == 17)
        {
          onGround = true;
          velY = 0;
          if (col == frontCol)
          {
            groundFront = true;
          }

          if (col == backCol)
          {
            groundBack = true;
          }

          if ((tile & 0x3f) == 13)
          {
            specialTileCount++;
            onSpecialTile = true;
          }
          else if (!onSpecialTile)
          {
            onSpecialTile = false;
          }
        }

        if ((tile & 0x7f) == 18)
        {
          onLadder = true;
          int ladder = index;
          while (ladder - DataLoader.columns >= 0 && DataLoader.tiles[ladder - DataLoader.columns] != 0)
          {
            ladder -= DataLoader.columns;
          }
          ladderTopY = ((ladder / DataLoader.columns) << 4) + 8;
        }
        index -= dir;
      }

      // column behind
      index = topIndex + backOuter;
      row = top - 1;
      while (row != bottom)
      {
        row++;
        tile = DataLoader.tiles[index];
        // Behind, any type 10 or above counts as a wall, type 17 included.
        if ((tile & 0x7f) >= 10)
        {
          wallBack = true;
        }

        if ((tile & 0x7f) == 18)
        {
          onLadder = true;
          int ladder = index;
          while (ladder - DataLoader.columns >= 0 && DataLoader.tiles[ladder - DataLoader.columns] != 0)
          {
            ladder -= DataLoader.columns;
          }
          ladderTopY = ((ladder / DataLoader.columns) << 4) + 8;
        }
        index += DataLoader.columns;
      }

      // column just past the front edge
      index = topIndex + frontCol + dir;
      row = top - 1;
      while (row != bottom)
      {
        row++;
        if (index == -1)
        {
          break;
        }

        if (((tile = DataLoader.tiles[index]) & 0x7f) == 18)
        {
          onLadder = true;
          int ladder = index;
          while (ladder - DataLoader.columns >= 0 && DataLoader.tiles[ladder - DataLoader.columns] != 0)
          {
            ladder -= DataLoader.columns;
          }
          ladderTopY = ((ladder / DataLoader.columns) << 4) + 8;
        }
        index += DataLoader.columns;
      }

      // row above the head
      index = topIndex + frontCol;
      if (outerTop < top)
      {
        index -= DataLoader.columns;
      }

      col = frontCol + dir;
      while (col != backCol)
      {
        col -= dir;
        tile = DataLoader.tiles[index];
        // The last cell of the row, col == backCol, never sets ledge here.
        if ((tile & 0x3f) == 11 && (DataLoader.tiles[index + dir] & 0x3f) >= 10 && col != backCol)
        {
          ledge = true;
        }

        if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 17)
        {
          onPlatform = true;
        }
        index -= dir;
      }

      // index now points one cell past the back column, so index+dir is the back column itself.
      if (onPlatform && ledge && (DataLoader.tiles[index + dir] & 0x7f) >= 10)
      {
        ledge = false;
      }
      return;
    }

    outOfBounds = true;
  }

  /**
   * Types 4-9 in the low 6 bits count as slopes.
   */
  static boolean isSlope(int tile)
  {
    if ((tile & 63) >= 4 && (tile & 63) <= 9)
    {
      return true;
    }

    return false;
  }

  /**
   * null gives false. Otherwise this tests this actor's attack box against the other's body box.
   */
  public final boolean attackTouches(Actor actor)
  {
    if (actor != null)
    {
      fillBounds(2, scratchRectA);
      actor.fillBounds(1, scratchRectB);
      return GameUtil.rectsOverlap(scratchRectA, scratchRectB);
    }
    return false;
  }

  /**
   * This is called on the one being hit, with the attacker as actor. pendingHit holds the reaction
   * action, hold frames, push distance signed by the attacker's facing, damage, and the attacker's
   * direction.
   */
  public final boolean prepareHit(Actor actor)
  {
    // Only the player's normal attack branch below changes this value. The other branches leave it
    // false, even when they mark criticalHit.
    boolean critical = false;
    for (int i = 0; i < pendingHit.length; i++)
    {
      pendingHit[i] = 0xff;
    }
    pendingHit[0] = actor.getHitReaction();
    pendingHit[1] = actor.getHitFrame();
    pendingHit[2] = actor.getMoveDistance() * actor.getFacing();

    int damage = 0;

    if (actor == GameCanvas.mainActor)
    {
      if (actor.action != 12 && actor.action != 13)
      {
        // stats[37] is the attacking player's form; criticalHit is this actor's, shown with its
        // damage. Damage stays 0 while the player is in state 12 or 13.
        if (actor.stats[37] == 6)
        {
          // Form 6 quadruples stats[4], so 20 becomes 80.
          damage = actor.stats[4] << 2;
          Audio.vibrate(10, 100, 1);
          criticalHit = true;
        }
        else if (actor.stats[37] == 7)
        {
          // Form 7 deals 1.5 times stats[4], doubled on a 25 percent roll, so 20 becomes 30, or
          // 60.
          damage = actor.stats[4] * 3 / 2;
          if (GameUtil.rollPercent(25))
          {
            damage = damage + damage;
            Audio.vibrate(10, 100, 1);
            criticalHit = true;
          }
          else
          {
            criticalHit = false;
          }
        }
        else if (actor.animFrame != PlayerUnit.stateAnims[3][7] && actor.animFrame != PlayerUnit.stateAnims[3][8])
        {
          criticalHit = false;
          // Critical chance in percent is stats[6] plus a fifth of stats[24]. Only this branch
          // sets the returned value.
          int critRate = actor.stats[6] + actor.stats[24] / 5;

          critical = GameUtil.randomRange(0, 100) <= critRate;
          // With stats[4] 20 and a critRate of 15 (stats[6] 10, stats[24] 25), a roll at or under
          // 15 gives 40 and any other roll 20, each spread by -2 to 2.
          damage = actor.stats[4] * (critical ? 2 : 1) + GameUtil.randomRange(-actor.stats[4] / 10, actor.stats[4] / 10);

          if (critical)
          {
            Audio.vibrate(10, 100, 1);
          }
          criticalHit = critical;
        }
        else
        {
          // The two special player frames deal twice stats[4] plus ten per point of the player's
          // stats[24].
          damage = (actor.stats[4] << 1) + GameCanvas.mainActor.stats[24] * 10;
          Audio.vibrate(10, 100, 1);
          criticalHit = true;
        }
      }
    }
    else
    {
      // A non-player attacker deals stats[4] with no spread or critical.
      damage = actor.stats[4];
    }

    pendingHit[3] = damage;
    pendingHit[4] = actor.getFacing();
    return critical;
  }

  /**
   * These four read the sprite's per-frame attack data for the current action and frame.
   */
  final int getHitReaction()
  {
    return animation.getHitReaction(animFrame, animation.frame);
  }

  private int getHitFrame()
  {
    return animation.getHitFrame(animFrame, animation.frame);
  }

  private int getMoveDistance()
  {
    return animation.getMoveDistance(animFrame, animation.frame);
  }

  final int getHitType()
  {
    return animation.getHitType(animFrame, animation.frame);
  }

  /**
   * Holds the attacker's sprite for the hit-stop length of its current frame.
   */
  public final void onHit()
  {
    animation.holdTime = getHitFrame();
  }

  /**
   * True only on an attack frame, and only while frameTimer is 0.
   */
  public final boolean isAttacking()
  {
    if (animation == null)
    {
      return false;
    }

    if (animation.isAttackFrame(animFrame, animation.frame) && animation.frameTimer == 0)
    {
      return true;
    }

    return false;
  }

  /**
   * Base version reports no touch, and onUpdate, which moveWithCollision calls after each move,
   * does nothing.
   */
  public boolean touches(Actor touchedActor)
  {
    return false;
  }

  public void onUpdate()
  {
  }

  /**
   * Tests view's body box against the rectangle stored at offsets 10-13 of this actor's own
   * record.
   */
  public final boolean isPlayerVisible(Actor view)
  {
    view.fillBounds(1, scratchRectA);
    loadBounds(dataIndex, scratchRectB);
    return GameUtil.rectsOverlap(scratchRectA, scratchRectB);
  }

  /**
   * Returns 2 when this actor can meet touchedActor from above. That needs touchedActor rising or
   * this actor falling, and this actor's box centre not below the other's box top. The check
   * stretches the other's top by its speed and this bottom by this speed, tests overlap, and
   * undoes the stretch. d does not change the result.
   */
  public final int checkLanding(Actor touchedActor, int d)
  {
    int flag = 0;
    touchedActor.fillBounds(1, scratchRectA);
    fillBounds(1, scratchRectB);
    boolean on;
    if (touchedActor.velY >= 0 && velY <= 0
            || (posY >> 8) + (animation.boxes[3] + animation.boxes[1]) / 2 > (touchedActor.posY >> 8) + touchedActor.animation.boxes[1])
    {
      on = false;
    }
    else
    {
      on = true;
    }

    if (on)
    {
      scratchRectA[1] += touchedActor.velY >> 8;
      scratchRectB[3] += velY >> 8;
      if (GameUtil.rectsOverlap(scratchRectA, scratchRectB))
      {
        flag = 2;
      }

      scratchRectA[1] -= touchedActor.velY >> 8;
      scratchRectB[3] -= velY >> 8;
    }

    return flag;
  }

  // pushes this actor out of the solid sides of the actor it touches
  public final void resolveContact()
  {
    // Works only on the current target. It copies the target's relative box so that the edges
    // compare with this actor's relative box through deltaY.
    if (target != null)
    {
      Actor other = target;
      boolean touched;
      if (other == null)
      {
        touched = false;
      }
      else
      {
        contactRight = -1;
        contactLeft = -1;
        contactBelow = -1;
        contactAbove = -1;
        int deltaY = posY - other.posY >> 8;
        System.arraycopy(other.animation.boxes, 0, scratchRectA, 0, 4);
        short[] otherBox = scratchRectA;
        resolve:
        {
          // Falling onto a side with bit 2 puts the origin at the other's box top and stops all
          // motion.
          if (velY > 0)
          {
            if ((solidSides & 2) != 0)
            {
              posY = other.posY + (otherBox[1] << 8);
              contactAbove = 10;
              stepX = 0;
              velX = 0;
              stepY = 0;
              velY = 0;
              accY = 0;
              break resolve;
            }
          }
          else if (velY < 0)
          {
            // Rising into a side with bit 1 puts the origin at the other's box bottom and reverses
            // velY.
            if ((solidSides & 1) != 0)
            {
              posY = other.posY + (otherBox[3] << 8);
              velY = stepY = -velY;
              contactBelow = 10;
              break resolve;
            }
          }
          else
          {
            // At rest, an exact edge match with the other's top or bottom counts as contact
            // without moving.
            if (deltaY + animation.boxes[3] == otherBox[1])
            {
              contactAbove = 10;
              break resolve;
            }

            if (deltaY + animation.boxes[1] == otherBox[3])
            {
              contactBelow = 10;
              break resolve;
            }
          }

          // A sideways push leaves a one-pixel gap (256) beyond the other's box edge. Bit 4 pushes
          // toward the facing side and bit 8 away from it.
          if ((solidSides & 4) != 0)
          {
            if (hasFlag(-2147483647))
            {
              contactRight = 10;
            }
            else
            {
              contactLeft = 10;
            }

            if (contactRight == 10)
            {
              posX = other.posX + (other.animation.boxes[2] - animation.boxes[0] << 8);
              posX += 256;
            }
            else if (contactLeft == 10)
            {
              posX = other.posX + (other.animation.boxes[0] - animation.boxes[2] << 8);
              posX -= 256;
            }
          }
          else if ((solidSides & 8) != 0)
          {
            if (!hasFlag(-2147483647))
            {
              contactRight = 10;
            }
            else
            {
              contactLeft = 10;
            }

            if (contactRight == 10)
            {
              posX = other.posX + (other.animation.boxes[2] - animation.boxes[0] << 8);
              posX += 256;
            }
            else if (contactLeft == 10)
            {
              posX = other.posX + (other.animation.boxes[0] - animation.boxes[2] << 8);
              posX -= 256;
            }
          }
        }
        touched = true;
      }

      // The other's box bottom touching this head sets onPlatform. Standing on its top sets
      // onGround.
      if (touched)
      {
        if (contactBelow == 10)
        {
          onPlatform = true;
        }
        if (contactAbove == 10)
        {
          onGround = true;
        }
        if (contactRight == 10 && getFacing() == -1 || contactLeft == 10 && getFacing() == 1)
        {
          actorFront = true;
        }
        if (contactRight == 10 && getFacing() == 1 || contactLeft == 10 && getFacing() == -1)
        {
          actorBack = true;
        }
      }
    }
  }

  /**
   * Runs one logic tick. It returns false when canvas state 2 is active, when an event trigger
   * took over, or when status bit 5 is set. Otherwise it applies a pending hit, moves by the
   * current attack frame's distance and returns true.
   */
  public boolean update()
  {
    if (GameCanvas.currentState == 2)
    {
      return false;
    }

    // Events are triggered only outside canvas states 15-19, with no effect or scripted move
    // running, and not while the actor shows one of the two special player frames.
    if (GameCanvas.currentState != 16 && GameCanvas.currentState != 19 && GameCanvas.currentState != 15 && GameCanvas.currentState != 17
            && GameCanvas.currentState != 18 && Flags.effectCount == 0 && Flags.moveCount == 0)
    {
      boolean triggered;
      if (animFrame != PlayerUnit.stateAnims[3][7] && animFrame != PlayerUnit.stateAnims[3][8])
      {
        if (eventId >= 0 && !eventActive && !Flags.running)
        {
          Flags.trigger(this);
          stats[25] = -1;
          stats[26] = -1;
          triggered = eventActive;
        }
        else
        {
          triggered = false;
        }
      }
      else
      {
        triggered = false;
      }

      if (triggered)
      {
        return false;
      }
    }

    if (hasFlag(-2147483616))
    {
      return false;
    }

    // a pending hit prepared by prepareHit()
    if (hasFlag(1082130432))
    {
      removeFlag(1082130432);
      if (takeDamage(pendingHit[3]))
      {
        // A resisted hit still deals its damage but skips the reaction. It also clears bit 20,
        // which takeDamage set.
        if (resistChance > 0 && GameUtil.rollPercent(resistChance))
        {
          removeFlag(1074790400);
        }
        else
        {
          setFrame(pendingHit[0]);
          knockDir = pendingHit[4];
          // Only hit type 2 holds the victim on the reaction frame for the attacker's hit-stop
          // length.
          if (getHitType() == 2)
          {
            animation.holdTime = pendingHit[1];
          }
          else
          {
            animation.holdTime = 0;
          }

          // Class flag 8 routes knockback through slideBias, so moveWithCollision() checks it against tiles.
          // Otherwise posX jumps directly.
          if (hasClassFlag(8))
          {
            slideBias = pendingHit[2] << 8;
          }
          else
          {
            posX += pendingHit[2] << 8;
          }
          wasHit = true;
        }
      }
    }

    if (isAttacking())
    {
      if (getMoveDistance() != 0)
      {
        // In state 4 the frame's move distance goes against the facing. Other states use knockDir,
        // which a hit sets and setFrame clears.
        if (action == 4)
        {
          if (hasClassFlag(8))
          {
            slideBias = (getMoveDistance() << 8) * -getFacing();
          }
          else
          {
            posX += (getMoveDistance() << 8) * -getFacing();
          }
        }
        else
        {
          int dir = knockDir == 0 ? getFacing() : knockDir;
          if (hasClassFlag(8))
          {
            slideBias = (getMoveDistance() << 8) * dir;
          }
          else
          {
            posX += (getMoveDistance() << 8) * dir;
          }
        }
      }
    }
    return true;
  }

  /**
   * Hurts the player when this actor's attack box is non-empty, the attack frame has just started
   * and the box overlaps the player's body. A levelled-up attacker, or a player in state 15, is
   * skipped.
   */
  public final void attackPlayer()
  {
    fillBounds(2, scratchRectA);
    if (scratchRectA[0] == scratchRectA[2] || scratchRectA[1] == scratchRectA[3])
    {
      return;
    }

    if (leveledUp || GameCanvas.mainActor.action == 15)
    {
      return;
    }
    if (!isAttacking())
    {
      return;
    }
    if (attackTouches(GameCanvas.mainActor))
    {
      PlayerUnit p = GameCanvas.mainActor;

      // Forms 6 and 7 take no hit. Each contact costs 5 of formTimer instead.
      if (p.stats[37] == 6 || p.stats[37] == 7)
      {
        p.formTimer -= 5;
        return;
      }

      if (p.animFrame == PlayerUnit.stateAnims[3][7] || p.animFrame == PlayerUnit.stateAnims[3][8])
      {
        return;
      }
      onHit();
      // Bit 23 is set before prepareHit fills pendingHit. update() applies both on the player's next
      // update.
      p.addFlag(1082130432);
      p.prepareHit(this);
      // A player hit from behind is turned to face the attacker.
      if (!p.isFacing(this))
      {
        p.bounceBack();
      }
    }
  }

  public void paint(Graphics g)
  {
    if (animation == null)
    {
      return;
    }

    animation.setPosition(posX >> 8, posY >> 8);
    animation.render(g, null);

    // Messages are anchored 48 pixels above the origin, in screen coordinates.
    paintMessages(g, (posX >> 8) - Camera.scrollX, (posY >> 8) - Camera.scrollY - 48);

    updateBackAnimation();

    Graphics graph = g;
    // The bar shows while healthBarTimer, counted down to 0 on every paint, stays above 0.
    if (healthBarTimer > 0 && --healthBarTimer > 0 && hasClassFlag(1) && stats[0] > 0)
    {
      graph.setColor(0xffffff);
      fillBounds(1, scratchRectA);
      graph.drawRect(scratchRectA[0] - Camera.scrollX, scratchRectA[1] - Camera.scrollY - 20, scratchRectA[2] - scratchRectA[0], 4);
      graph.setColor(0x000000);
      graph.fillRect(scratchRectA[0] - Camera.scrollX + 1, scratchRectA[1] - Camera.scrollY - 19, (scratchRectA[2] - scratchRectA[0]) - 2, 3);

      graph.setColor(0xff0000);
      // Fill width is proportional to stats[0] over stats[1]. A 40-pixel box at 30 of 60 fills
      // (40-2)*30/60 = 19 pixels.
      int width = (scratchRectA[2] - scratchRectA[0] - 2) * stats[0] / stats[1];
      graph.fillRect(scratchRectA[0] - Camera.scrollX + 1, scratchRectA[1] - Camera.scrollY - 19, width, 3);
    }
  }

  /**
   * Returns the static dropped array itself, not a copy, next to an empty table.
   */
  public static byte[][] getDefaultTables()
  {
    return new byte[][]
    {
      dropped, new byte[0]
    };
  }

  public final void addMessage(int value, String text, byte style)
  {
    // With no text, the value becomes the text, so a negative amount such as -30 turns into a
    // floating number in paintMessages.
    if (text == null)
    {
      text = String.valueOf(value);
    }
    // Each entry is text, a "0" field and style, all stored as strings.
    messages.addElement(new String[]
    {
      text, String.valueOf(0), String.valueOf(style)
    });
  }

  public final void paintMessages(Graphics g, int x, int y)
  {
    if (messages.size() == 0)
    {
      return;
    }
    String[] msgText = (String[]) messages.elementAt(0);
    // Field 2 is the style. It picks the floating-number style for damage entries.
    int time_ = Integer.parseInt(msgText[1]);
    int style = Integer.parseInt(msgText[2]);

    // negative values are shown as damage numbers
    if (msgText[0].startsWith("-"))
    {
      messageTimer++;
      if (style == 0)
      {
        // The leading minus is removed, so "-30" shows 30, in style 1 when the entry was queued as
        // a critical hit.
        FloatingNumber.spawnNumber(0, -Integer.parseInt(msgText[0]), x, y, 0);
      }
      else
      {
        FloatingNumber.spawnNumber(0, -Integer.parseInt(msgText[0]), x, y, 1);
      }
      messages.removeElementAt(0);
      messageTimer = 0;
      return;
    }

    // messageTimer is static, so all actors share one message timer. Text rises 2 pixels per frame for 10
    // frames.
    if (++messageTimer > 0)
    {
      GameUtil.drawOutlinedString(g,
              msgText[0],
              x,
              y - 35 - (messageTimer << 1),
              Graphics.BOTTOM | Graphics.HCENTER,
              0xffcf00,
              0x8d560f);
    }

    // After 10 paints the text has risen from y-37 to y-55 and is dropped from the queue.
    if (messageTimer == 10)
    {
      messages.removeElementAt(0);
      messageTimer = 0;
    }
  }

  /**
   * Keeps stats[2] within 0..stats[3] and stats[0] within 0..stats[1].
   */
  public final void clampStats()
  {
    if (stats[2] < 0)
    {
      stats[2] = 0;
    }
    else if (stats[2] > stats[3])
    {
      stats[2] = stats[3];
    }

    if (stats[0] < 0)
    {
      stats[0] = 0;
    }
    else if (stats[0] > stats[1])
    {
      stats[0] = stats[1];
    }
  }

  public final void setBackAnimation(int id)
  {
    if (footstepBackAnim != id)
    {
      footstepBackAnim = id;
      if (footstepBackAnim != -1)
      {
        // The shared animation is loaded from "amn.bin" on first use. The sprite is created once,
        // centred on the body box and 20 pixels above its top.
        short backAnimID = GameData.publicAnimId;
        if (backAnimID < 0 || backAnimID >= GameData.animations.length)
        {
          System.out.println(">>公共动画绘制(): Public AnimationID=" + backAnimID
                  + ", 请检测公共动画的设置是否正确！！！！！");
          return;
        }

        if (GameData.animations[backAnimID] == null)
        {
          Animation.loadAnimations("amn.bin",
                  new int[]
                  {
                    backAnimID
                  },
                  GameData.animations,
                  GameData.frames);
          animLoaded = true;
        }

        if (footstepBackSprite == null)
        {
          int x = (posX >> 8) + (animation.boxes[0] + animation.boxes[2]) / 2;
          int y = (posY >> 8) + animation.boxes[1] - 20;
          footstepBackSprite = new Sprite(GameData.animations[backAnimID], x, y, footstepBackAnim);
          footstepBackSprite.clearFlag(8);
        }
      }
    }
  }

  public final void updateBackAnimation()
  {
    // While the shared animation is not loaded, the requested id is dropped, so the next
    // setBackAnimation call with any id other than -1 tries again.
    if (!animLoaded)
    {
      footstepBackAnim = -1;
      return;
    }

    if (footstepBackSprite == null)
    {
      return;
    }
  }

  public final void updateSlide()
  {
    // slideX and slideY are remaining distances that shrink by the absolute speed on each call.
    // Moving 512 per frame through a slideX of 2048 takes four calls.
    if (velX == 0)
    {
      slideX = 0;
    }
    else
    {
      slideX -= Math.abs(velX);
    }
    if (slideX <= 0)
    {
      slideX = 0;
    }
    if (velY == 0)
    {
      slideY = 0;
    }
    else
    {
      slideY -= Math.abs(velY);
    }
    if (slideY <= 0)
    {
      slideY = 0;
    }

    // Flags.moveCount drops when both remaining distances reach 0.
    if (slideX <= 0 && slideY <= 0)
    {
      moving = false;
      Flags.moveCount--;
    }

    // While still moving, the camera is updated first, and then the actor takes one collision
    // move.
    if (!moving)
    {
      return;
    }
    if (Camera.target != null)
    {
      Camera.target.applyCamera();
    }
    else
    {
      GameCanvas.mainActor.applyCamera();
    }

    moveWithCollision();
  }

  public final void updateEffect()
  {
    if (!effectActive)
    {
      return;
    }

    // A positive effectDelay only counts down. When it reaches 0, the effect's start action plays
    // once and the delay becomes -1 so it does not restart.
    if (effectDelay > 0)
    {
      effectDelay--;
      return;
    }

    if (effectFrameStart > 0 && effectDelay == 0)
    {
      effectDelay = -1;
      animation.clearFlag(15);
      setFrame(effectFrameStart);
      if (hasFlag(-2147483646))
      {
        addFlag(-2147483640);
      }
    }
    updateAnim();

    // Animation flag 4 marks a finished loop. Each loop uses one repeat, and the flag is cleared
    // only while repeats remain.
    if (effectRepeat > 0 && animation.hasFlag(4))
    {
      effectRepeat--;
      if (effectRepeat > 0)
      {
        animation.clearFlag(4);
      }
    }

    // The effect ends here, and Flags.effectCount drops by one.
    if (effectRepeat == 0)
    {
      effectActive = false;
      Flags.effectCount--;
      if (effectLoop)
      {
        setFrame(effectFrame);
      }
      else
      {
        animation.playAction(animFrame, 1);
      }
    }
    if (Camera.target != null)
    {
      Camera.target.applyCamera();
      return;
    }

    GameCanvas.mainActor.applyCamera();
  }

  /**
   * Class 0, or low-detail mode, gives 1. Every other actor gives 3.
   */
  public final int tickStep()
  {
    if (classId == 0)
    {
      return 1;
    }

    if (Audio.lowDetail)
    {
      return 1;
    }

    return 3;
  }

  public final void summonDrop()
  {
    Actor summon = null;
    // The check reads offset 16 of this actor's record, while the spawned scene index is read at
    // offset 16 of record 0.
    if (getAttr(16400) >= 0)
    {
      // A value of (a+b+10) << 7 equals ((a+b)/2 + 5) << 8: the midpoint of scratchRectA, shifted to fixed
      // point, plus 5 pixels. scratchRectA holds whatever box was last written into it.
      summon = spawn(GameData.actorData[16 + GameData.actorDataOffsets[0]],
              (scratchRectA[0] + scratchRectA[2] + 10) << 7,
              (scratchRectA[3] + scratchRectA[1] + 20) << 7,
              getFacing() == -1);
    }
    if (summon == null)
    {
      System.out.println("null");
      return;
    }
    // The summon plays a random action between 15 and 17, always drawn facing right, with timer
    // 100.
    summon.setFrame(GameUtil.randomRange(15, 17));
    summon.animation.setDirection(1);

    summon.timer = 100;
  }

  /**
   * Creates a copy of the active actor in scene slot summonID at fixed-point x and y. It takes
   * class and start action from that template, has no event, is reset, linked for getAttr and
   * given status bits 3 and 2. It returns null for -1, when spawnActor fails, or when the template
   * is not active; in the last case the new actor is removed again.
   */
  public static Actor spawn(int summonID, int x, int y, boolean faceLeft)
  {
    if (summonID == -1)
    {
      return null;
    }
    GameCanvas.setPendingClass(summonID);

    Actor spawned;
    if ((spawned = GameCanvas.spawnActor(-1, true)) == null)
    {
      System.out.println("****创建对象为null******");
      return null;
    }
    if (GameCanvas.actorSlot[summonID] != -1)
    {
      Actor template = GameCanvas.actors[GameCanvas.actorSlot[summonID]];
      spawned.posX = x;
      spawned.posY = y;
      spawned.classId = template.classId;
      spawned.animFrame = template.animFrame;
      spawned.eventId = -1;
      spawned.animId = spawned.classId < 0 ? -1 : GameData.classAnimIds[spawned.classId];
      spawned.setFacing(faceLeft ? -1 : 1);

      spawned.reset();
      // Set after reset(), which clears linkedIndex. From here on getAttr reads the
      // template's group data.
      spawned.linkedIndex = summonID;

      if (spawned.animFrame != -1)
      {
        spawned.setFrame(spawned.animFrame);
      }

      spawned.addFlag(-2147483640);
      spawned.addFlag(-2147483644);

      return spawned;
    }
    System.out.println("******关联对象的LinkID为null 或者 未被激活*******");
    spawned.remove(false);
    return null;
  }

  // a positive value is damage, a negative one heals
  public final boolean takeDamage(int amount)
  {
    // The player ignores damage and healing on a ladder, while levelled up, in state 15's first
    // frame, on either special frame, while delay is positive, or when its stats[0] is 0 or less.
    if (this == GameCanvas.mainActor && onLadder)
    {
      return false;
    }

    if (this == GameCanvas.mainActor && (leveledUp || animFrame == PlayerUnit.stateAnims[15][0]))
    {
      return false;
    }
    if (this == GameCanvas.mainActor && (animFrame == PlayerUnit.stateAnims[3][7] || animFrame == PlayerUnit.stateAnims[3][8]))
    {
      return false;
    }
    if (this == GameCanvas.mainActor && (GameCanvas.mainActor.delay > 0 || GameCanvas.mainActor.stats[0] <= 0))
    {
      return false;
    }

    // After negation a negative amount hurts and a positive amount heals.
    amount = -amount;
    Actor act = this;

    if (amount < 0)
    {
      if (GameCanvas.mainActor.action != 13)
      {
        // Avoidance and the stats[5] cut apply only while the player is not in state 13, whichever
        // actor is being hit. An avoided hit changes nothing and still returns true.
        if (GameUtil.randomRange(0, 100) <= act.avoidance)
        {
          act.avoided = true;
          addFlag(1074790400);
          return true;
        }
        else if (act.stats[5] > 0)
        {
          // stats[5] is a percent cut: 40 damage with stats[5] 25 becomes 30. Any hit still takes
          // at least 1.
          amount = (amount * (100 - act.stats[5])) / 100;
          if (amount >= 0)
          {
            amount = -1;
          }
        }
      }

      // The queued text is the negative amount, so paintMessages shows it as a damage number, in
      // style 1 after a critical.
      if (act.criticalHit)
      {
        act.addMessage(amount, null, (byte) (1));
      }
      else if (amount != 0)
      {
        act.addMessage(amount, null, (byte) (0));
      }

      act.stats[0] += amount;

      if (act.stats[0] <= 0)
      {
        act.addFlag(1074790400);
      }
      act.clampHp();
    }
    else if (amount > 0)
    {
      // Healing queues a text message with the amount and raises stats[0] up to stats[1].
      act.addMessage(amount, new StringBuffer().append("生命+").append(amount).toString(), (byte) (1));
      act.stats[0] += amount;

      act.clampHp();
    }

    // Bit 20 is set on every path that returns true, including an amount of 0.
    addFlag(1074790400);
    return true;
  }

  private void clampHp()
  {
    if (stats[0] < 0)
    {
      stats[0] = 0;
    }
    else if (stats[0] > stats[1])
    {
      stats[0] = stats[1];
    }
  }

  public final void addExp(int exp)
  {
    if (stats[19] >= 99)
    {
      return;
    }
    // Experience goes to this actor's stats[35], but the message always goes to the player's
    // queue. At level 99 nothing is added.
    exp = exp * (expMultiplier > 1 ? expMultiplier : 1);
    stats[35] += exp;
    if (exp != 0)
    {
      GameCanvas.mainActor.addMessage(0,
              new StringBuffer().append("经验 + ")
                      .append(exp).toString(),
              (byte) (1));
    }
  }

  public final boolean canLevelUp()
  {
    if (stats[19] >= 99)
    {
      return false;
    }
    // Ready when collected experience reaches stats[11] and is above 0, below level 99.
    return stats[35] >= stats[11] && stats[35] > 0;
  }

  public final void levelUp(int level)
  {
    // Max health gains 20 and health refills to it, so 100 becomes 120 for both. Attack gains 2
    // and stats[5] gains 1.
    stats[0] = stats[1] += 20;
    stats[4] += 2;
    stats[5] += 1;
    // The next threshold is level*4+4 (level 3 needs 16). Experience restarts at 0.
    stats[11] = (short) (level * 4 + 4);
    stats[35] = 0;
    stats[19] = (short) (level);

    if (this == GameCanvas.mainActor)
    {
      if (stats[19] >= 99)
      {
        stats[19] = 99;
        addMessage(0,
                "已升至最高等级",
                (byte) (0));
      }
      else
      {
        addMessage(0,
                "升级",
                (byte) (0));
      }

      // A player with stats[37] 0 and animId 0 above level 1 enters state 15. Any other player
      // above level 1 sets leveledUp, which takeDamage treats as immunity.
      if (stats[37] == 0 && animId == 0)
      {
        if (level > 1)
        {
          GameCanvas.mainActor.changeState(15, -1, true);
        }
      }
      else
      {
        if (level > 1)
        {
          leveledUp = true;
        }
      }
    }

    new StringBuffer().append(stats[19]).append("").toString();
  }

  public final boolean isOffscreen(int marginX, int marginY)
  {
    int x = (posX >> 8);
    int y = (posY >> 8);

    // Pixel position outside viewBounds widened by the margins. A margin of 0 reports any point
    // past the view edges.
    if (!(x < (Camera.viewBounds[0] - marginX) ||
            x > (Camera.viewBounds[2] + marginX)
            || y < (Camera.viewBounds[1] - marginY) ||
            y > (Camera.viewBounds[3] + marginY)))
    {
      return false;
    }
    return true;
  }

  public final boolean isNearPlayer(int maxDistanceX, boolean checkFacing)
  {
    Actor player = GameCanvas.mainActor;
    int px = posX >> 8;
    int py = posY >> 8;
    int playerX = player.posX >> 8;
    int playerY = player.posY >> 8;
    // With checkFacing, the actor must face the player: bit 0 (left) set exactly when the player
    // is to its left.
    if (checkFacing && (px > playerX) != hasFlag(-2147483647))
    {
      return false;
    }
    // Vertical gap must be under 31 pixels.
    if (Math.abs(playerY - py) >= 31)
    {
      return false;
    }
    // A clear path to either of two points on the player, at its y plus record offset 3 or offset
    // 1, is enough. After that, only the horizontal gap decides.
    if (GameUtil.isPathClear(px, py, playerX, playerY + player.getAttr(3))
            || GameUtil.isPathClear(px, py, playerX, playerY + player.getAttr(1)))
    {
      if (Math.abs(px - playerX) <= maxDistanceX)
      {
        return true;
      }
    }
    return false;
  }
}

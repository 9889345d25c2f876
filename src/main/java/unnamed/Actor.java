package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.Debug;
import game.Engine;
import game.NumberEffect;
import game.Tools;

public class Actor
{
  public Sprite sprite;
  public int dataIndex;
  public int structIndex;
  public int classId;
  public int eventId;
  private int linkedIndex = -1;
  // positions, speeds and accelerations are fixed point values (<< 8)
  public int posX;
  public int posY;
  public int startX;
  public int startY;
  public int velX;
  public int velY;
  public int accX;
  public int accY;
  public int state;
  public int animId;
  public int action;
  public int lifeTime;
  public int invincibleTimer;
  public int tag;
  public boolean attached;
  /**
   * boxA and boxB are shared scratch boxes, overwritten by every box query.
   */
  public static short[] boxA = new short[4];
  public static short[] boxB = new short[4];
  // state bits; only the low 30 bits of a mask are used
  public int flags;
  public int stateTimer;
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
  public int attrs[] = new int[42];
  public int stats[] = new int[23];
  boolean initialized;
  public boolean dead;
  private int prevState;
  public short dFrameRect[];
  public int scriptId;
  public int keyframe = 0;
  public byte r_bytes[][], m_bytes[][];
  public short collisionVal;
  public short m_shortSign = 0;
  public byte hitSkillData[];
  public boolean eventActive;
  public static int cameraMode;
  public int defaultCameraMode;
  private int cameraTargetY;
  int stepX;
  private int stepY;
  private short currRect[];
  private short limitRect[];
  private boolean limitActive;
  public int collideMode;
  public int pushX;
  private int pushY;
  private int hitValid;
  private int movedRect[];
  private int prevRect[];
  private short targetRect[];
  public int specialTileCount;
  public boolean onSpecialTile;
  public boolean outOfBounds;
  public boolean blockedFront;
  public boolean blockedBack;
  public boolean headBlocked;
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
  private static int rectFlag = 131072;
  private static int ceilingFlag = 101504;
  private static int landFlag = 101376;
  /**
   * Indexed by rect side. Sides 0 and 1 snap to the far border of a blocking cell, sides 2 and 3
   * to one pixel before it.
   */
  private final static short cellEdgeOffset[] =
  {
    1, 1, 0, 0
  };
  private final static short cellEdgeAdjust[] =
  {
    0, 0, -1, -1
  };
  private int tmpInt[];
  private int knockDir;
  boolean wasHit;
  public short resistChance;
  private byte contactRight;
  private byte contactBelow;
  private byte contactLeft;
  private byte contactAbove;
  public int solidSides;
  public Actor contactActor;
  Sprite extraSprite;
  boolean leveledUp;
  public short healthBarTimer;
  private static byte dropped[] = {2, 3, 8, 9, 7};
  Vector prName;
  private static int cntf;
  private int footstepBackAnim;
  private Sprite footstepBackSprite;
  public static boolean animLoaded = false;
  public boolean avoided;
  public short avoidance;
  private boolean expMultable;
  private static int expMultiplier = 1;
  boolean mainTargetActionFilter;
  int AITarget2;
  int avail;
  short m_aiTarget;
  private static byte imgNumPerAction = 5;
  public int history[];
  public short needSendMsg;

  public Actor()
  {
    new Vector();
    currRect = new short[4];
    limitRect = new short[4];
    movedRect = new int[4];
    prevRect = new int[4];
    targetRect = new short[4];
    specialTileCount = 0;
    tmpInt = new int[5];
    resistChance = 0;
    healthBarTimer = 0;
    prName = new Vector();
    footstepBackAnim = -1;
    expMultable = false;
    AITarget2 = 0;
    avail = 0;
    history = new int[imgNumPerAction];
  }

  public void reset()
  {
    velX = 0;
    velY = 0;
    accX = 0;
    accY = 0;
    invincibleTimer = 0;
    stateTimer = 0;

    // Bit 22 lets playAction load the new action's starting speed.
    setFlag(1077936128);

    startX = posX;
    startY = posY;

    attached = false;
    linkedIndex = -1;

    moving = false;
    effectActive = false;
    fallingDown = false;
    mainTargetActionFilter = false;
    wasHit = false;

    // The sprite must exist before playAction, which otherwise only logs.
    if (sprite == null && animId != -1)
    {
      sprite = new Sprite(GameData.animations[animId], posX >> 8, posY >> 8);
    }

    for (int i = 0; i < stats.length; i++)
    {
      stats[i] = 0;
    }

    scriptId = -1;

    contactActor = null;

    prName.removeAllElements();

    playAction(action);

    EventManager.attach(this);

    setFlag(1074266112);

    initialized = true;

    dead = false;

    ladderTopY = 0;
    tag = -1;
  }

  public final boolean releaseSlot()
  {
    if (dataIndex < 0)
    {
      return false;
    }

    // An actor running a script in an active scene, or with bit 8 set, keeps its slot.
    if (Engine.sceneId >= 0 && scriptId >= 0)
    {
      return false;
    }

    if (hasFlag(-2147483392))
    {
      return false;
    }

    dataIndex = -1;

    return true;
  }

  public final boolean init(int dataIndex, int structIndex, boolean withJoin)
  {
    if (this.dataIndex >= 0)
    {
      return false;
    }

    this.structIndex = structIndex;
    if (this.structIndex >= 0)
    {
      flags = getGroupValue(2);

      // A refusal here leaves structIndex and flags already overwritten while dataIndex stays
      // unbound.
      if (!withJoin && hasFlag(-2147483646))
      {
        return false;
      }

      classId = getGroupValue(0);

      posX = getGroupValue(8) << 8;
      posY = getGroupValue(9) << 8;

      eventId = getGroupValue(5);

      animId = GameData.classAnimIds[classId];

      if (Debug.enabled && hasFlag(-2147483640) && animId > 0 && GameData.animations[animId] == null)
      {
        System.out.println("I'm are a foolish pig~~~ToT");
        System.out.println("m_classID>>=" + classId + "   Animationsi's flag is not seleceted");
      }

      lifeTime = getGroupValue(4);
      action = getGroupValue(7);
      state = getGroupValue(3);
    }
    else
    {
      // Bits 2, 3 and 31 are assigned directly. init takes this path for an actor with no group
      // record.
      flags = -2147483636;
    }

    this.dataIndex = dataIndex;
    return true;
  }

  /**
   * Every contactActor link to this actor is dropped before its sprite is released.
   */
  public final void clearReferences()
  {
    if (contactActor != null)
    {
      contactActor = null;
    }

    if (Engine.player.contactActor == this)
    {
      Engine.player.contactActor = null;
    }

    for (int i = Engine.actorHead; i != -1; i = Engine.actorNext[i])
    {
      Actor a = Engine.actors[i];
      if (a.contactActor == this)
      {
        a.contactActor = null;
      }
    }
    if (sprite != null)
    {
      sprite.release();
      sprite = null;
    }
  }

  public void deactivate(boolean disableOrActivate)
  {
    if (dataIndex < 0)
    {
      return;
    }

    setFlag(-2147483520);
    clearFlag(-2147483392);
    setFlag(-2147483646);

    if (disableOrActivate)
    {
      setFlag(-2147483584);
    }

    velX = 0;

    if (structIndex >= 0)
    {
      // Only bits 28, 29 and the low byte are stored back into the group record.
      setGroupValue((short) 2, flags & 0x300000ff);
    }

    int index = dataIndex;
    // The next index is read before removal, so a list walk positioned on this actor can resume
    // after it is unlinked.
    int nextActOfCurActor = Engine.actorNext[index];

    if (Engine.removeActor(dataIndex) != null)
    {
      clearReferences();

      if (Engine.currentActor == index)
      {
        Engine.currentActor = nextActOfCurActor;
      }
    }

    setGroupValue((short) 2, flags & 0x300000ff);
  }

  public final void setGroupValue(short offset, int value)
  {
    if (structIndex < 0)
    {
      return;
    }

    if (structIndex >= 0)
    {
      // Only the low 8 bits of offset are used.
      GameData.groupData[(offset & 0xff) + GameData.groupOffsets[structIndex]] = (short) value;
    }
  }

  public static void m_setGrpAIID(int structIndex, short offset, int value)
  {
    if (structIndex < 0)
    {
      return;
    }

    GameData.groupData[(offset & 0xff) + GameData.groupOffsets[structIndex]] = (short) value;
  }

  public final boolean hasFlag(int i)
  {
    // Bits 30 and 31 only tag a mask and are ignored. 0x80000001 tests bit 0, which setDirection
    // sets for facing left. A mask with no other bits is always reported as set.
    i &= ~((1 << 31) | (1 << 30));

    if ((i & flags) == i)
    {
      return true;
    }

    return false;
  }

  /**
   * A direction of 0 leaves the facing unchanged.
   */
  public final void setDirection(int direction)
  {
    if (direction < 0)
    {
      setFlag(-2147483647);
      if (sprite != null)
      {
        sprite.setDirection(-1);
      }
    }
    else
    {
      if (direction > 0)
      {
        clearFlag(-2147483647);
        if (sprite != null)
        {
          sprite.setDirection(1);
        }
      }
    }
  }

  public final void faceTo(Actor anotherActor)
  {
    setDirection(anotherActor.posX - posX);
  }

  public final int getDirection()
  {
    if (hasFlag(-2147483647))
    {
      return (-1);
    }

    return 1;
  }

  /**
   * Any value other than 1 maps to -1.
   */
  public static int toDirection(int i)
  {
    if (i == 1)
    {
      return 1;
    }

    return -1;
  }

  public final void setPosition(int x, int y)
  {
    posX = x << 8;
    posY = y << 8;
  }

  public final boolean isFacing(Actor otherActor)
  {
    int deltaX = posX - otherActor.posX;
    // This is true when the sign of deltaX differs from the facing. At equal x it is true only
    // when facing left, since 0 ^ -1 is negative.
    if (((deltaX) ^ getDirection()) < 0)
    {
      return true;
    }

    return false;
  }

  public final void setFlag(int mask)
  {
    // Bits 30 and 31 are never changed through setFlag or clearFlag.
    this.flags |= mask & 0x3fffffff;
  }

  public final void clearFlag(int mask)
  {
    this.flags &= ~(mask & 0x3fffffff);
  }

  public final boolean hasClassFlag(int mask)
  {
    if ((GameData.classFlags[classId] & mask) != 0)
    {
      return true;
    }

    return false;
  }

  public final boolean touches(Actor otherActor)
  {
    getBox(1, boxA);
    otherActor.getBox(1, boxB);
    return Tools.intersects(boxA, boxB);
  }

  public final boolean attackOverlaps(Actor anotherActor)
  {
    getBox(0, boxA);
    anotherActor.getBox(1, boxB);
    return Tools.intersects(boxA, boxB);
  }

  public static short[] getGroupRect(int structIndex, short dFrameRect[])
  {
    System.arraycopy(GameData.groupData, GameData.groupOffsets[structIndex] + 10, dFrameRect, 0, 4);
    return dFrameRect;
  }

  public final short getGroupValue(int offset)
  {
    // An actor without its own record reads its template's record through linkedIndex, and 0
    // without either.
    if (structIndex < 0)
    {
      int nestActIndex = linkedIndex;
      int nextOffset = offset;
      if (nestActIndex < 0)
      {
        return 0;
      }

      return GameData.groupData[(nextOffset & 0xff) + GameData.groupOffsets[nestActIndex]];
    }

    return GameData.groupData[(offset & 0xff) + GameData.groupOffsets[structIndex]];
  }

  // box 1 is the body box, any other index the attack box
  public final void getBox(int poseIndex, short box[])
  {
    // Sprite box entries 0-3 are relative to the actor's origin.
    int o = poseIndex == 1 ? 0 : 4;
    if (sprite != null)
    {
      System.arraycopy(sprite.boxes, o, box, 0, 4);
    }

    Tools.offsetRect(box, posX >> 8, posY >> 8);
  }

  public boolean setState(int newState)
  {
    if (newState == -1)
    {
      return false;
    }

    setGroupValue((short) 3, newState);
    prevState = state;
    state = newState;
    if (sprite != null)
    {
      sprite.clearFlags(15);
    }

    attrs[25] = (short) state;
    attrs[26] = (short) prevState;
    stateTimer = 0;
    getBox(1, boxB);

    // a visible enemy entering state 4 gives experience and may drop items once
    if (this != Engine.player && newState == 4 && Tools.intersects(Camera.viewRect, boxB))
    {
      if (!mainTargetActionFilter)
      {
        mainTargetActionFilter = true;
        int exp;
        if ((exp = attrs[35]) > 0)
        {
          Engine.player.addExp(exp);
        }

        int roll = Tools.random(0, 100);
        for (int i = 0; i < 3; i++)
        {
          // + binds before |, so this reads (2i+17)|0x4000, and getGroupValue drops the 0x4000.
          // The three pairs sit at offsets 17/18, 19/20 and 21/22. The first value is the item
          // plus one, where 0 means no drop, and the second is the percent the roll must stay
          // under.
          avail = getGroupValue(i + 17 + i | 0x4000) - 1;
          if (avail >= 0 && roll < getGroupValue(i + 18 + i | 0x4000))
          {
            AITarget2 = 1;
            int link = -1;
            for (int j = 0; j < GameData.linkCount; j++)
            {
              // A drop copies the first loaded link slot whose class AI type is 7.
              if (Engine.linkSlots[j] != -1 && GameData.classAiTypes[Engine.actors[Engine.linkSlots[j]].classId] == 7)
              {
                link = j;
                break;
              }
            }

            if (link >= 0)
            {
              Actor drop;
              if ((drop = spawn(link, posX, posY, getDirection() == -1)) != null)
              {
                drop.playAction(avail << 1);
                drop.lifeTime = 100;
                drop.m_aiTarget = 0;
                drop.AITarget2 = AITarget2;
                drop.avail = avail;
                drop.velX = Tools.random(-5, 5) << 8;
                drop.velY = Tools.random(-16, -9) << 8;
                drop.accY = 512;
                System.out.println(avail);
                continue;
              }
              // A failed spawn ends the remaining drop rolls.
              return true;
            }
          }
        }
      }
    }
    return true;
  }

  public boolean changeState(int newState, boolean flag)
  {
    setState(newState);
    return true;
  }

  public final void playAction(int newAction)
  {
    action = newAction;
    if (sprite != null && sprite.animation != null)
    {
      sprite.setDirection(getDirection());
      sprite.setPosition(posX >> 8, posY >> 8);
      try
      {
        sprite.setAction(newAction);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      if (hasFlag(1077936128))
      {
        byte[] speed = sprite.getInitialSpeed();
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
      setFlag(1077936128);
      knockDir = 0;
      return;
    }

    System.out.println("actorID>>>" + structIndex + " , aiID>>>" + GameData.classAiTypes[classId]
            + ">>>>的动画数据为null");
  }

  public final void updateSprite()
  {
    if (sprite == null)
    {
      return;
    }

    sprite.update();
  }

  public final void startScript()
  {
    // Scripts start only while the player has health. A different script actor is stopped and
    // deactivated first.
    if (Engine.player.attrs[0] > 0)
    {
      if (Engine.scriptActor != null && Engine.scriptActor != this)
      {
        Engine.scriptActor.scriptId = -1;
        Engine.scriptActor.deactivate(false);
      }

      setFlag(-2147483646);
      if (structIndex >= 0)
      {
        setGroupValue((short) 2, flags & 0x300000ff);
      }

      Engine.sceneId = Engine.findScene(structIndex);
      Engine.activeActorId = structIndex;
      Engine.scriptActor = this;
      Engine.scriptStep = -1;
    }
  }

  // each script sentence has 9 bytes: step, action, x, y and flags
  public final void runScript()
  {
    // Each sentence is 9 bytes. Bytes 0-1 hold the step, byte 2 the action, bytes 4-5 x, bytes 6-7
    // y and byte 8 the flags.
    byte scriptSentence[] = GameData.scripts[Engine.sceneId][scriptId];
    int sentenceCount = scriptSentence.length / 9;
    int sentenceOffset;
    for (;;)
    {
      sentenceOffset = keyframe * 9;
      byte sentenceFlags = scriptSentence[sentenceOffset + 8];
      if (Engine.scriptStep == Tools.toShort(scriptSentence[sentenceOffset + 0], scriptSentence[sentenceOffset + 1]))
      {
        // A matching sentence is applied only on every third scriptTimer tick.
        if (Engine.scriptTimer % 3 == 0)
        {
          if ((sentenceFlags & 0x2) == 0x2)
          {
            clearFlag(-2147483640);
          }
          else
          {
            setFlag(-2147483640);
          }

          if ((sentenceFlags & 0x1) == 0x1)
          {
            setFlag(-2147483647);
          }
          else
          {
            clearFlag(-2147483647);
          }

          if ((sentenceFlags & 0x8) == 0x8)
          {
            scriptId = -1;
            return;
          }

          if ((sentenceFlags & 0x4) == 0x4 && structIndex != Engine.activeActorId)
          {
            scriptId = -1;
            deactivate(false);
            return;
          }

          int currAct = scriptSentence[sentenceOffset + 2] & 0xff;
          posX = Tools.toShort(scriptSentence[sentenceOffset + 4], scriptSentence[sentenceOffset + 4 + 1]) << 8;
          posY = Tools.toShort(scriptSentence[sentenceOffset + 6], scriptSentence[sentenceOffset + 6 + 1]) << 8;

          if (GameData.classAiTypes[classId] == 2)
          {
            if (currAct == 1)
            {
              Audio.setMusicOn(true);
            }
            else if (currAct == 2)
            {
              Audio.setMusicOn(false);
            }

            if (currAct == 9)
            {
              Audio.setMusicTrack(1);
            }
            else if (currAct == 10)
            {
              Audio.setMusicTrack(2);
            }
            else if (currAct == 11)
            {
              Audio.setMusicTrack(0);
            }
            else if (currAct != 12 && currAct != 13 && animId == 3)
            {
              Engine.endScene();
            }
          }

          playAction(currAct);
        }
        break;
      }

      // The last step is compared unsigned. Between two keyframes, or past the last one, the seek
      // stops.
      if (Engine.scriptStep > (Tools.toShort(scriptSentence[scriptSentence.length - 9], scriptSentence[scriptSentence.length - 9 + 1]) & 0xffff)
              || Engine.scriptStep > Tools.toShort(scriptSentence[sentenceOffset], scriptSentence[sentenceOffset + 1])
              && Engine.scriptStep < Tools.toShort(scriptSentence[sentenceOffset + 9], scriptSentence[sentenceOffset + 1 + 9]))
      {
        break;
      }

      // Before this keyframe's step, the seek goes back. Before the first keyframe, bit 3 is
      // cleared and nothing moves.
      if (Engine.scriptStep < Tools.toShort(scriptSentence[sentenceOffset], scriptSentence[sentenceOffset + 1]))
      {
        keyframe--;
        if (keyframe < 0)
        {
          clearFlag(-2147483640);
          keyframe = 0;
          return;
        }

        continue;
      }

      if (Engine.scriptStep >= Tools.toShort(scriptSentence[sentenceOffset + 9], scriptSentence[sentenceOffset + 1 + 9]))
      {
        keyframe++;
      }
    }

    // Interpolation applies only with no velocity or acceleration. Otherwise the actor integrates
    // its own motion.
    if (velX == 0 && velY == 0 && accX == 0 && accY == 0)
    {
      // interpolate between this keyframe and the next one
      if (keyframe < (sentenceCount - 1))
      {
        int sx = Tools.toShort(scriptSentence[sentenceOffset + 4], scriptSentence[sentenceOffset + 4 + 1]);
        int sy = Tools.toShort(scriptSentence[sentenceOffset + 6], scriptSentence[sentenceOffset + 6 + 1]);
        int ex = Tools.toShort(scriptSentence[sentenceOffset + 4 + 9], scriptSentence[sentenceOffset + 4 + 9 + 1]);
        int ey = Tools.toShort(scriptSentence[sentenceOffset + 6 + 9], scriptSentence[sentenceOffset + 6 + 9 + 1]);
        // Each step lasts 3 timer ticks. Going from x 100 at step 2 to 160 at step 4 gives
        // totalFrames 6, and at scriptTimer 9, currentFrame is 3, so x = 100 + 60*3/6 = 130.
        int totalFrames = (Tools.toShort(scriptSentence[sentenceOffset + 9], scriptSentence[sentenceOffset + 1 + 9]) - Tools.toShort(scriptSentence[sentenceOffset + 0], scriptSentence[sentenceOffset + 1])) * 3;
        int currentFrame = Engine.scriptTimer - Tools.toShort(scriptSentence[sentenceOffset + 0], scriptSentence[sentenceOffset + 1]) * 3;
        posX = (sx + (ex - sx) * currentFrame / totalFrames) << 8;
        posY = (sy + (ey - sy) * currentFrame / totalFrames) << 8;
      }
      return;
    }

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
  public final void updateCamera()
  {
    // The top byte comes from cameraMode. The low byte and the second byte each come from
    // cameraMode when nonzero, otherwise from defaultCameraMode. Bits 16 to 23 are dropped.
    int mode = cameraMode & ~0xffffff
            | ((cameraMode & 0xff) != 0 ? cameraMode : defaultCameraMode) & 0xff
            | ((cameraMode & 0xff00) != 0 ? cameraMode : defaultCameraMode) & 0xff00;
    if ((mode & 0x10000000) == 0 && (mode & 0x40000000) == 0)
    {
      // A low byte of 8 targets the actor's own height. Each step is 20 pixels, so 10 puts the
      // target 40 pixels above.
      cameraTargetY = (posY >> 8) - ((mode & 0xff) - 8) * 20;
    }
    else if ((mode & 0x20000000) != 0)
    {
      cameraTargetY = Camera.centerY;
    }

    if (EventManager.switches[12] > 0)
    {
      cameraTargetY = Camera.centerY;
    }

    // - binds before >>, so this is (second byte - 8) * 15. A value of 10 gives a 30 pixel lead.
    int offsetX = ((mode & 0xff00) - 2048 >> 8) * 15;
    // The lead is mirrored only when the default supplies it.
    if (getDirection() == -1 && (cameraMode & 0xff00) == 0)
    {
      offsetX = -offsetX;
    }

    int cameraX;
    if (this == Engine.player)
    {
      cameraX = (posX >> 8) - offsetX;
    }
    else
    {
      cameraX = Camera.centerX;
    }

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

    if ((mode & 0x40000000) != 0)
    {
      cameraX = Camera.centerX;
      cameraTargetY = Camera.centerY;
    }

    Camera.moveTo(cameraX, cameraTargetY);

    // With no lock bit set, cameraMode is cleared, so its byte offsets last for one call.
    if ((mode & 0x2000000) == 0 && (mode & 0x4000000) == 0 && (mode & 0x8000000) == 0 && (mode & 0x10000000) == 0
            && (mode & 0x40000000) == 0 && (mode & 0x20000000) == 0)
    {
      cameraMode = 0;
    }
  }

  private void clampToView()
  {
    // The actor is kept within 120 pixels of Camera.centerX, inset by its front body edge. It is
    // stopped only while still moving toward that limit.
    short groundYOnGoto = getDirection() == 1 ? sprite.boxes[0] : sprite.boxes[2];

    if ((posX <= ((Camera.centerX - 120 + Math.abs(groundYOnGoto)) << 8)) && velX <= 0)
    {
      posX = ((Camera.centerX - 120 + Math.abs(groundYOnGoto)) << 8);
      accX = 0;
      velX = 0;
    }
    else if ((posX >= ((Camera.centerX + 120 - Math.abs(groundYOnGoto)) << 8)) && velX >= 0)
    {
      posX = ((Camera.centerX + 120 - Math.abs(groundYOnGoto)) << 8);
      accX = 0;
      velX = 0;
    }
  }

  public final void clampToBounds(short groundYCollideList[])
  {
    short groundYOnGoto = getDirection() == 1 ? sprite.boxes[0] : sprite.boxes[2];

    // Only Stage modes 0, 2 and 4 clamp. The bounds are a left, top, right, bottom rect.
    if (Stage.mode == 0 || Stage.mode == 2 || Stage.mode == 4)
    {
      if ((posX <= ((groundYCollideList[0] + Math.abs(groundYOnGoto)) << 8)) && velX <= 0)
      {
        posX = ((groundYCollideList[0] + Math.abs(groundYOnGoto)) << 8);
        accX = 0;
        velX = 0;

        if (this == Engine.player)
        {
          Engine.player.autoMove = false;
        }
      }
      else if ((posX >= ((groundYCollideList[2] - Math.abs(groundYOnGoto)) << 8)) && velX >= 0)
      {
        posX = ((groundYCollideList[2] - Math.abs(groundYOnGoto)) << 8);
        accX = 0;
        velX = 0;

        if (this == Engine.player)
        {
          Engine.player.autoMove = false;
        }
      }
    }
  }

  public final void tickInvincible()
  {
    invincibleTimer--;
    if (invincibleTimer <= 0)
    {
      invincibleTimer = 0;
    }
  }

  public final void resetCollision()
  {
    collideMode = 0;
    pushX = 0;
    pushY = 0;
    hitValid = 0;
    resetLimit(null);
  }

  private void resetLimit(short[] r)
  {
    // ±32767 spans the whole short range, so no limit applies.
    limitRect[0] = -32767;
    limitRect[1] = -32767;
    limitRect[2] = 32767;
    limitRect[3] = 32767;
    limitActive = false;
  }

  public final void move()
  {
    // Without collideMode bit 0x1000000 the raw velocity is used unchecked.
    if ((collideMode & 0x1000000) != 0)
    {
      hitValid = 0;
      getBox(1, currRect);

      // A zero-size body box skips the sweep and keeps the pending step.
      if (currRect[0] != currRect[2] && currRect[1] != currRect[3])
      {
        int dx = velX + pushX;
        int dy = velY;

        // With no vertical speed and collideMode bit 1 set, a 20 pixel downward probe (5120 >> 8)
        // looks for ground. hitValid bit 1 marks that the probe is running.
        if (velY == 0 && (collideMode & 1) != 0)
        {
          hitValid |= 1;
          dy = 5120;
        }

        int sideX = dx >= 0 ? 2 : 0;
        int sideY = dy >= 0 ? 3 : 1;
        System.arraycopy(currRect, 0, targetRect, 0, 4);
        targetRect[sideX] += dx >> 8;
        targetRect[sideY] += dy >> 8;

        // sweep the leading edges through the tile grid and stop at blocking tiles
        int blocked = 0;
        if (targetRect[sideX] != currRect[sideX] || targetRect[sideY] != currRect[sideY])
        {
          // A limit clips only one move and is then cleared.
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

          // halfStep is 1 when moving down and 0 when moving up, so a falling box tests the row
          // just below its bottom edge.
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
          // stepCol and stepRow are -1 or +1 in the direction of travel. The scan stops one cell
          // past the destination, so the destination cell is included.
          int stepCol = sideX - 1;
          int stepRow = sideY - 2;
          // If the leading edge stays in its row, columns start at the leading column. Otherwise
          // they start at the trailing column, so the whole width is checked against rows crossed
          // vertically. scanX only turns true once the leading column is reached.
          boolean scanX = leadRow == destRow;
          int col = scanX ? leadCol : tailCol;
          int endCol = destCol + stepCol;
          int endRow = destRow + stepRow;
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
              int tileBit = 1 << TileMap.getTile(col, row);
              int tileMask = 0;
              // As bit masks over tile types, landFlag covers types 10, 11, 15 and 16 and stops
              // sideways motion. ceilingFlag adds type 7 and stops vertical motion. rectFlag is
              // type 17 alone.
              if ((tileBit & landFlag) != 0)
              {
                tileMask = 4;
              }
              if ((tileBit & ceilingFlag) != 0)
              {
                tileMask |= 8;
              }
              if ((tileBit & rectFlag) != 0)
              {
                tileMask |= 0x200;
              }

              // Only cells past the leading row can block vertically. Before that, a cell can only
              // block sideways. A ceiling-type tile blocks either way, but type 17 (rectFlag)
              // blocks only while moving down, so it can be entered from below.
              if (!scanY || (tileMask & 8) == 0 && ((tileMask & 0x200) == 0 || stepRow != 1))
              {
                if (scanX && (tileMask & 4) != 0)
                {
                  blocked |= 4;
                  // A horizontal block snaps the leading edge to the cell border. Moving right
                  // into column 5 gives 5*16-1 = 79, the last free pixel. Moving left into column
                  // 5 gives (5+1)*16 = 96.
                  targetRect[sideX] = (short) ((col + cellEdgeOffset[sideX] << 4) + cellEdgeAdjust[sideX]);
                  break scan;
                }
                row += stepRow;
                continue;
              }

              blocked |= 8;
              // The vertical edge snaps the same way. endRow is pulled in to this row, so the
              // remaining columns cannot report a deeper hit.
              targetRect[sideY] = (short) ((row + cellEdgeOffset[sideY] << 4) + cellEdgeAdjust[sideY]);
              endRow = row + stepRow;
              break;
            }
            col += stepCol;
          }
        }

        hitValid |= blocked;

        movedRect[0] = targetRect[0];
        movedRect[1] = targetRect[1];
        movedRect[2] = targetRect[2];
        movedRect[3] = targetRect[3];

        if ((collideMode & 4) != 0)
        {
          hitValid |= blocked;
        }

        prevRect[0] = currRect[0];
        prevRect[1] = currRect[1];
        prevRect[2] = currRect[2];
        prevRect[3] = currRect[3];

        movedRect[0] = targetRect[0];
        movedRect[1] = targetRect[1];
        movedRect[2] = targetRect[2];
        movedRect[3] = targetRect[3];

        int moveX = movedRect[sideX] - prevRect[sideX];
        int moveY = movedRect[sideY] - prevRect[sideY];

        if ((collideMode & 0x10) != 0 && (hitValid & 0xc) != 0)
        {
          // A block on one axis with no movement on the other stops the whole step. moveX and
          // moveY are never zero when the ratios divide.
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
            // A ratio is requested fixed-point distance per pixel actually moved, and 256 means
            // unshortened. With dx = dy = 2048 and moves of 4 and 2, the ratios are 512 and 1024,
            // so moveX becomes 2048/1024 = 2 and both axes keep the same shortened path. If either
            // axis was not shortened, both are zeroed.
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

        // If the probe travelled its full 20 pixels, no ground was found. With collideMode bit 8
        // the step is cancelled and bit 1 becomes bit 2. Without bit 8 the probe distance is kept
        // as a real step. If the probe was shortened, bit 1 is dropped.
        if ((hitValid & 1) != 0)
        {
          if (moveY == dy >> 8)
          {
            if ((collideMode & 8) != 0)
            {
              moveX = 0;
              moveY = 0;
              hitValid &= ~1;
              hitValid |= 2;
            }
          }
          else
          {
            hitValid &= ~1;
          }
        }

        // snap the feet onto the ground or a slope below
        if (velY >= 0)
        {
          int footX = (posX >> 8) + moveX;
          int footY = (posY >> 8) + moveY;
          int footCol = footX >> 4;
          int footRow = footY >> 4;
          int tile = TileMap.getTile(footCol, footRow);
          int groundY;
          findGround:
          {
            int tileBit;
            // 0x13f0 covers tile types 4 to 9 and 12. If the foot cell holds none of these, the
            // cell under footY+1 is tried, and with nothing there no snap happens.
            if (((tileBit = 1 << tile) & 0x13f0) == 0)
            {
              footRow = footY + 1 >> 4;
              tile = TileMap.getTile(footCol, footRow);
              if (((tileBit = 1 << tile) & 0x13f0) == 0)
              {
                groundY = -1;
                break findGround;
              }
            }
            else if ((tileBit & 0x80) != 0)
            {
              footRow--;
              tile = TileMap.getTile(footCol, footRow);
              if (((tileBit = 1 << tile) & 0x13f0) == 0)
              {
                footRow++;
                tile = TileMap.getTile(footCol, footRow);
                tileBit = 1 << tile;
              }
            }

            // 0x1370 covers the sloped types 4, 5, 6, 8, 9 and 12. Type 7 stands on the top of its
            // row.
            if ((tileBit & 0x1370) != 0)
            {
              int offset = footX & 0xf;
              // Bit 0x80 of TileMap.lastFlags picks which way the slope rises. hitValid bit 0x40
              // or 0x80 records that direction.
              if ((TileMap.lastFlags & 0x80) == 0)
              {
                offset = 16 - offset;
                hitValid |= 0x40;
              }
              else
              {
                hitValid |= 0x80;
              }

              if ((tileBit & 0x70) != 0)
              {
                // Types 4 to 6 rise 16 pixels over three tiles. Type 5 at offset 8 lifts the
                // ground (16+8)/3 = 8 pixels above the bottom of the foot row.
                groundY = (footRow + 1 << 4) - ((6 - tile << 4) + offset) / 3;
              }
              else if ((tileBit & 0x300) != 0)
              {
                // Types 8 and 9 rise 16 pixels over two tiles. hitValid bit 0x100 marks this
                // steeper slope.
                groundY = (footRow + 1 << 4) - ((9 - tile << 4) + offset) / 2;
                hitValid |= 0x100;
              }
              else
              {
                // Type 12 rises a full 16 pixels within one tile.
                groundY = (footRow + 1 << 4) - offset;
              }
            }
            else
            {
              groundY = footRow << 4;
            }
          }

          if (groundY >= 0)
          {
            // The feet end one pixel above the surface. A foot at y 100 over ground at 96 moves up
            // 5 pixels to 95.
            moveY += groundY - footY - 1;
            hitValid |= 8;
          }
        }

        // When the pixel move is the full requested one, the fixed-point value is kept so
        // sub-pixel fractions carry into posX. A cut move uses whole pixels.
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

      getBox(1, boxA);
      if (stepX != 0)
      {
        boxA[0] += stepX >> 8;
        boxA[2] += stepX >> 8;
      }

      if (stepY != 0)
      {
        boxA[1] += stepY >> 8;
        boxA[3] += stepY >> 8;
      }
      checkTiles(boxA, getDirection());
    }
    else
    {
      hitValid = 0;
      stepX = velX;
      stepY = velY;
    }

    // An attached actor does not step while the player has a contact actor.
    if (!attached || Engine.player.contactActor == null)
    {
      applyStep();
    }
    onUpdate();
    // Push applies to one move only.
    pushX = 0;
    pushY = 0;
  }

  public final void applyStep()
  {
    // jumpStartY is recorded at the apex, when velY turns positive during this step.
    if (this == Engine.player && velY <= 0 && (velY + accY) > 0)
    {
      Engine.player.jumpStartY = posY;
    }

    // collideMode bit 0x20, or the player in state 18, freezes position and speed. The pending
    // step is still discarded.
    if ((collideMode & 0x20) == 0 && (this != Engine.player || Engine.player.state != 18))
    {
      posX += stepX;
      posY += stepY;
      velX += accX;
      velY += accY;
    }
    stepY = 0;
    stepX = 0;
  }

  public final void applyVelocity()
  {
    posX += velX;
    posY += velY;
    velX += accX;
    velY += accY;
  }

  public final void dropToGround()
  {
    // 2560 is a 10 pixel downward move.
    velY = 2560;
    move();
    velY = 0;
  }

  public final void turnAround()
  {
    short xOnDown = sprite.boxes[0];
    short yOnDown = sprite.boxes[2];

    // Shifting posX by boxes[0]+boxes[2] keeps the mirrored body box at the same world x. The new
    // left edge is posX + boxes[0], the same as the old one.
    posX += (xOnDown + yOnDown) << 8;

    sprite.setBox(0, -yOnDown);
    sprite.setBox(2, -xOnDown);
    xOnDown = sprite.boxes[8];
    yOnDown = sprite.boxes[9];

    sprite.setBox(8, -xOnDown);
    sprite.setBox(9, -yOnDown);

    xOnDown = sprite.boxes[4];
    yOnDown = sprite.boxes[6];

    sprite.setBox(4, -xOnDown);
    sprite.setBox(6, -yOnDown);
    setDirection(-getDirection());
    sprite.setDirection(getDirection());
    velX = -velX;
    accX = -accX;
  }

  public final void clearContacts()
  {
    outOfBounds = false;
    blockedBack = false;
    headBlocked = false;
    onGround = false;
    groundFront = false;
    groundBack = false;
    ledge = false;
    actorFront = false;
    actorBack = false;
    blockedFront = false;
    onLadder = false;
  }

  // tiles are 16 pixels; low bits of a tile byte give its type
  public final void checkTiles(short box[], int dir)
  {
    clearContacts();

    // A box whose bottom lies outside the level height only sets outOfBounds, with every contact
    // cleared.
    if (box[3] < Level.current.height - 1 && box[3] > 0)
    {
      // The top is held at 1 or more, so the row above it stays at 0 or more.
      if (box[1] <= 0)
      {
        box[1] = 1;
      }

      if (box[0] <= 1)
      {
        if (dir > 0)
        {
          blockedBack = true;
        }
        else
        {
          blockedFront = true;
        }
      }

      if (box[2] >= Level.current.width - 1)
      {
        if (dir < 0)
        {
          blockedBack = true;
        }
        else
        {
          blockedFront = true;
        }
      }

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

      int topIndex = top * TileMap.columns;
      int bottomIndex = bottom * TileMap.columns;
      int centerIndex = bottomIndex + centerCol;
      byte tile = 0;
      // A center cell past the tile array returns with all contacts cleared.
      if (centerIndex > TileMap.tiles.length)
      {
        return;
      }
      try
      {
        tile = TileMap.tiles[centerIndex];
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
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
        tile = TileMap.tiles[index];
        // Only type 10 blocks in front, while behind any type from 10 upward blocks.
        if ((tile & 0x7f) >= 10 && (tile & 0x7f) == 10)
        {
          blockedFront = true;
        }

        if ((tile & 0x7f) == 18)
        {
          onLadder = true;
          int ladder = index;
          // The climb stops at the first tile byte of 0. A ladder reaching row 5 gives ladderTopY
          // = 5*16+8 = 88.
          while (ladder - TileMap.columns >= 0 && TileMap.tiles[ladder - TileMap.columns] != 0)
          {
            ladder -= TileMap.columns;
          }
          ladderTopY = ((ladder / TileMap.columns) << 4) + 8;
        }
        index += TileMap.columns;
      }

      // upper half of the column in front
      index = topIndex + frontOuter;
      row = top - 1;
      while (row != centerRow)
      {
        row++;
        tile = TileMap.tiles[index];
        if ((tile & 0x3f) == 11 && (TileMap.tiles[index - TileMap.columns] & 0x7f) < 10)
        {
          ledge = true;
        }
        index += TileMap.columns;
      }

      // row below the feet
      index = bottomIndex + frontCol;
      // If the box bottom sits on a row's last pixel, the row below is tested.
      if (outerBottom > bottom)
      {
        index += TileMap.columns;
      }

      int col = frontCol + dir;
      while (col != backCol)
      {
        col -= dir;
        tile = TileMap.tiles[index];
        if ((tile & 0x3f) == 11)
        {
          slopeDir = (TileMap.tiles[index + dir] & 0x3f) < 10 ? -dir : dir;
        }

        // Ground is any type from 10 up except 17, or a slope (types 4 to 9). Type 17 counts as
        // ground only while falling.
        if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 17 || isSlope(tile) || fallingDown && (tile & 0x7f) == 17)
        {
          onGround = true;
          // Standing on ground also zeroes vertical speed.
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
          while (ladder - TileMap.columns >= 0 && TileMap.tiles[ladder - TileMap.columns] != 0)
          {
            ladder -= TileMap.columns;
          }
          ladderTopY = ((ladder / TileMap.columns) << 4) + 8;
        }
        index -= dir;
      }

      // column behind
      index = topIndex + backOuter;
      row = top - 1;
      while (row != bottom)
      {
        row++;
        tile = TileMap.tiles[index];
        if ((tile & 0x7f) >= 10)
        {
          blockedBack = true;
        }

        if ((tile & 0x7f) == 18)
        {
          onLadder = true;
          int ladder = index;
          while (ladder - TileMap.columns >= 0 && TileMap.tiles[ladder - TileMap.columns] != 0)
          {
            ladder -= TileMap.columns;
          }
          ladderTopY = ((ladder / TileMap.columns) << 4) + 8;
        }
        index += TileMap.columns;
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

        if (((tile = TileMap.tiles[index]) & 0x7f) == 18)
        {
          onLadder = true;
          int ladder = index;
          while (ladder - TileMap.columns >= 0 && TileMap.tiles[ladder - TileMap.columns] != 0)
          {
            ladder -= TileMap.columns;
          }
          ladderTopY = ((ladder / TileMap.columns) << 4) + 8;
        }
        index += TileMap.columns;
      }

      // row above the head
      index = topIndex + frontCol;
      if (outerTop < top)
      {
        index -= TileMap.columns;
      }

      col = frontCol + dir;
      while (col != backCol)
      {
        col -= dir;
        tile = TileMap.tiles[index];
        if ((tile & 0x3f) == 11 && (TileMap.tiles[index + dir] & 0x3f) >= 10 && col != backCol)
        {
          ledge = true;
        }

        if ((tile & 0x7f) >= 10 && (tile & 0x7f) != 17)
        {
          headBlocked = true;
        }
        index -= dir;
      }

      // A ledge under a blocked head with a solid cell beside it is not a ledge.
      if (headBlocked && ledge && (TileMap.tiles[index + dir] & 0x7f) >= 10)
      {
        ledge = false;
      }
      return;
    }

    outOfBounds = true;
  }

  static boolean isSlope(int tile)
  {
    if ((tile & 63) >= 4 && (tile & 63) <= 9)
    {
      return true;
    }

    return false;
  }

  public final boolean attackHits(Actor actor)
  {
    if (actor != null)
    {
      getBox(2, boxA);
      actor.getBox(1, boxB);
      return Tools.intersects(boxA, boxB);
    }
    return false;
  }

  /**
   * This is called on the one being hit, with the attacker as actor. tmpInt holds the reaction
   * action, hold frames, push distance signed by the attacker's facing, damage, and the attacker's
   * direction.
   */
  public final boolean prepareHit(Actor actor)
  {
    boolean hitc = false;
    for (int i = 0; i < tmpInt.length; i++)
    {
      tmpInt[i] = 0xff;
    }
    tmpInt[0] = actor.getHitReaction();
    tmpInt[1] = actor.getHitFrame();
    tmpInt[2] = actor.getMoveDistance() * actor.getDirection();

    int damage = 0;

    if (actor == Engine.player)
    {
      if (actor.state != 12 && actor.state != 13)
      {
        // attrs[37] and expMultable here are this actor's fields, not the attacker's. Damage stays
        // 0 while the player is in state 12 or 13.
        if (attrs[37] == 6)
        {
          damage = actor.attrs[4] << 2;
          Audio.playSound(10, 100, 1);
          expMultable = true;
        }
        else if (attrs[37] == 7)
        {
          damage = actor.attrs[4] * 3 / 2;
          if (Tools.chance(25))
          {
            damage = damage + damage;
            Audio.playSound(10, 100, 1);
            expMultable = true;
          }
          else
          {
            expMultable = false;
          }
        }
        else if (actor.action != Constants.actionIds[3][7] && actor.action != Constants.actionIds[3][8])
        {
          expMultable = false;
          // Critical chance in percent is attrs[6] plus a fifth of attrs[24]. Only this branch
          // sets the returned value.
          int crtirate = actor.attrs[6] + actor.attrs[24] / 5;

          hitc = Tools.random(0, 100) <= crtirate;
          // With attack 50 and no critical hit, damage is 50 plus a spread drawn between -5 and 5.
          damage = actor.attrs[4] * (hitc ? 2 : 1) + Tools.random(-actor.attrs[4] / 10, actor.attrs[4] / 10);

          if (hitc)
          {
            Audio.playSound(10, 100, 1);
          }
          expMultable = hitc;
        }
        else
        {
          damage = (actor.attrs[4] << 1) + Engine.player.attrs[24] * 10;
          Audio.playSound(10, 100, 1);
          expMultable = true;
        }
      }
    }
    else
    {
      damage = actor.attrs[4];
    }

    tmpInt[3] = damage;
    tmpInt[4] = actor.getDirection();
    return hitc;
  }

  final int getHitReaction()
  {
    return sprite.getHitReaction(action, sprite.frameIndex);
  }

  private int getHitFrame()
  {
    return sprite.getHitFrame(action, sprite.frameIndex);
  }

  private int getMoveDistance()
  {
    return sprite.getMoveDistance(action, sprite.frameIndex);
  }

  final int getHitType()
  {
    return sprite.getHitType(action, sprite.frameIndex);
  }

  public final void applyHitFrame()
  {
    sprite.holdTime = getHitFrame();
  }

  public final boolean isAttacking()
  {
    if (sprite == null)
    {
      return false;
    }

    if (sprite.isAttackFrame(action, sprite.frameIndex) && sprite.frameTick == 0)
    {
      return true;
    }

    return false;
  }

  public boolean onTouch(Actor touchedActor)
  {
    return false;
  }

  public void onUpdate()
  {
  }

  public final boolean inGroupRect(Actor view)
  {
    view.getBox(1, boxA);
    getGroupRect(structIndex, boxB);
    return Tools.intersects(boxA, boxB);
  }

  public final int checkLanding(Actor touchedActor, int d)
  {
    int flag = 0;
    touchedActor.getBox(1, boxA);
    getBox(1, boxB);
    boolean on;
    if (touchedActor.velY >= 0 && velY <= 0
            || (posY >> 8) + (sprite.boxes[3] + sprite.boxes[1]) / 2 > (touchedActor.posY >> 8) + touchedActor.sprite.boxes[1])
    {
      on = false;
    }
    else
    {
      on = true;
    }

    // One frame of each vertical speed is applied before testing and then undone. The result is 2
    // for a landing, else 0.
    if (on)
    {
      boxA[1] += touchedActor.velY >> 8;
      boxB[3] += velY >> 8;
      if (Tools.intersects(boxA, boxB))
      {
        flag = 2;
      }

      boxA[1] -= touchedActor.velY >> 8;
      boxB[3] -= velY >> 8;
    }

    return flag;
  }

  // pushes this actor out of the solid sides of the actor it touches
  public final void resolveContact()
  {
    if (contactActor != null)
    {
      Actor other = contactActor;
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
        int posdx = posY - other.posY >> 8;
        System.arraycopy(other.sprite.boxes, 0, boxA, 0, 4);
        short[] scrat = boxA;
        resolve:
        {
          // While falling onto an actor with solidSides bit 2, the origin is placed on its top
          // edge and all motion stops.
          if (velY > 0)
          {
            if ((solidSides & 2) != 0)
            {
              posY = other.posY + (scrat[1] << 8);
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
            // While rising into an actor with solidSides bit 1, the origin is placed on its bottom
            // edge and the vertical speed reverses.
            if ((solidSides & 1) != 0)
            {
              posY = other.posY + (scrat[3] << 8);
              velY = stepY = -velY;
              contactBelow = 10;
              break resolve;
            }
          }
          else
          {
            // With no vertical speed, only exact edge contact counts.
            if (posdx + sprite.boxes[3] == scrat[1])
            {
              contactAbove = 10;
              break resolve;
            }

            if (posdx + sprite.boxes[1] == scrat[3])
            {
              contactBelow = 10;
              break resolve;
            }
          }

          // Bit 4 pushes to the side the actor faces away from, and bit 8 to the side it faces.
          // posX lands with a 1 pixel gap beyond the other's body box.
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
              posX = other.posX + (other.sprite.boxes[2] - sprite.boxes[0] << 8);
              posX += 256;
            }
            else if (contactLeft == 10)
            {
              posX = other.posX + (other.sprite.boxes[0] - sprite.boxes[2] << 8);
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
              posX = other.posX + (other.sprite.boxes[2] - sprite.boxes[0] << 8);
              posX += 256;
            }
            else if (contactLeft == 10)
            {
              posX = other.posX + (other.sprite.boxes[0] - sprite.boxes[2] << 8);
              posX -= 256;
            }
          }
        }
        touched = true;
      }

      if (touched)
      {
        if (contactBelow == 10)
        {
          headBlocked = true;
        }
        if (contactAbove == 10)
        {
          onGround = true;
        }
        if (contactRight == 10 && getDirection() == -1 || contactLeft == 10 && getDirection() == 1)
        {
          actorFront = true;
        }
        if (contactRight == 10 && getDirection() == 1 || contactLeft == 10 && getDirection() == -1)
        {
          actorBack = true;
        }
      }
    }
  }

  public boolean update()
  {
    if (Engine.gameState == 2)
    {
      return false;
    }

    if (Engine.gameState != 16 && Engine.gameState != 19 && Engine.gameState != 15 && Engine.gameState != 17
            && Engine.gameState != 18 && EventManager.effectCount == 0 && EventManager.moveCount == 0)
    {
      boolean triggered;
      if (action != Constants.actionIds[3][7] && action != Constants.actionIds[3][8])
      {
        // Events trigger only with no event running. If the actor's event becomes active, update()
        // stops for this frame.
        if (eventId >= 0 && !eventActive && !EventManager.running)
        {
          EventManager.trigger(this);
          attrs[25] = -1;
          attrs[26] = -1;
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
      clearFlag(1082130432);
      if (applyDamage(tmpInt[3]))
      {
        // A resisted hit still takes damage but skips the reaction and knockback.
        if (resistChance > 0 && Tools.chance(resistChance))
        {
          clearFlag(1074790400);
        }
        else
        {
          playAction(tmpInt[0]);
          knockDir = tmpInt[4];
          // Hit type 2 holds the reaction for the attacker's hold frames.
          if (getHitType() == 2)
          {
            sprite.holdTime = tmpInt[1];
          }
          else
          {
            sprite.holdTime = 0;
          }

          // Class flag 8 routes knockback through pushX, so move() checks it against tiles.
          // Otherwise posX jumps directly.
          if (hasClassFlag(8))
          {
            pushX = tmpInt[2] << 8;
          }
          else
          {
            posX += tmpInt[2] << 8;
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
        // which a hit sets and playAction clears.
        if (state == 4)
        {
          if (hasClassFlag(8))
          {
            pushX = (getMoveDistance() << 8) * -getDirection();
          }
          else
          {
            posX += (getMoveDistance() << 8) * -getDirection();
          }
        }
        else
        {
          int dir = knockDir == 0 ? getDirection() : knockDir;
          if (hasClassFlag(8))
          {
            pushX = (getMoveDistance() << 8) * dir;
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

  public final void attackPlayer()
  {
    getBox(2, boxA);
    // An empty attack box never hits.
    if (boxA[0] == boxA[2] || boxA[1] == boxA[3])
    {
      return;
    }

    if (leveledUp || Engine.player.state == 15)
    {
      return;
    }
    if (!isAttacking())
    {
      return;
    }
    if (attackHits(Engine.player))
    {
      PlayerUnit p = Engine.player;

      // In these player modes a touching attack costs 5 energy instead of a hit.
      if (p.attrs[37] == 6 || p.attrs[37] == 7)
      {
        p.energy -= 5;
        return;
      }

      if (p.action == Constants.actionIds[3][7] || p.action == Constants.actionIds[3][8])
      {
        return;
      }
      applyHitFrame();
      // Bit 23 is set before prepareHit fills tmpInt. update() applies both on the player's next
      // update.
      p.setFlag(1082130432);
      p.prepareHit(this);
      // The player is turned to face the attacker.
      if (!p.isFacing(this))
      {
        p.turnAround();
      }
    }
  }

  public void paint(Graphics g)
  {
    if (sprite == null)
    {
      return;
    }

    sprite.setPosition(posX >> 8, posY >> 8);
    sprite.paint(g, null);

    paintMessages(g, (posX >> 8) - Camera.left, (posY >> 8) - Camera.top - 48);

    updateBackAnimation();

    Graphics graph = g;
    // The bar shows while healthBarTimer, counted down on every paint, stays above 0.
    if (--healthBarTimer > 0 && hasClassFlag(1) && attrs[0] > 0)
    {
      graph.setColor(0xffffff);
      getBox(1, boxA);
      graph.drawRect(boxA[0] - Camera.left, boxA[1] - Camera.top - 20, boxA[2] - boxA[0], 4);
      graph.setColor(0x000000);
      graph.fillRect(boxA[0] - Camera.left + 1, boxA[1] - Camera.top - 19, (boxA[2] - boxA[0]) - 2, 3);

      graph.setColor(0xff0000);
      // The bar fills in proportion to health. A 30 pixel body at 50 of 100 health gives
      // (30-2)*50/100 = 14 pixels.
      int width = (boxA[2] - boxA[0] - 2) * attrs[0] / attrs[1];
      graph.fillRect(boxA[0] - Camera.left + 1, boxA[1] - Camera.top - 19, width, 3);
    }
  }

  public static byte[][] getDrops()
  {
    // The returned table holds the shared dropped array itself.
    return new byte[][]
    {
      dropped, new byte[0]
    };
  }

  public final void addMessage(int n, String text, byte leanFrom)
  {
    if (text == null)
    {
      text = String.valueOf(n);
    }
    // Each entry is text, a "0" field and leanFrom, all stored as strings.
    prName.addElement(new String[]
    {
      text, String.valueOf(0), String.valueOf(leanFrom)
    });
  }

  public final void paintMessages(Graphics g, int x, int y)
  {
    if (prName.size() == 0)
    {
      return;
    }
    String[] msgText = (String[]) prName.elementAt(0);
    int time_ = Integer.parseInt(msgText[1]);
    int image = Integer.parseInt(msgText[2]);

    // negative values are shown as damage numbers
    if (msgText[0].startsWith("-"))
    {
      cntf++;
      if (image == 0)
      {
        NumberEffect.show(0, -Integer.parseInt(msgText[0]), x, y, 0);
      }
      else
      {
        NumberEffect.show(0, -Integer.parseInt(msgText[0]), x, y, 1);
      }
      prName.removeElementAt(0);
      cntf = 0;
      return;
    }

    // cntf is static, so all actors share one message timer. Text rises 2 pixels per frame for 10
    // frames.
    if (++cntf > 0)
    {
      Tools.drawOutlinedString(g,
              msgText[0],
              x,
              y - 35 - (cntf << 1),
              Graphics.BOTTOM | Graphics.HCENTER,
              0xffcf00,
              0x8d560f);
    }

    if (cntf == 10)
    {
      prName.removeElementAt(0);
      cntf = 0;
    }
  }

  public final void clampStats()
  {
    if (attrs[2] < 0)
    {
      attrs[2] = 0;
    }
    else if (attrs[2] > attrs[3])
    {
      attrs[2] = attrs[3];
    }

    if (attrs[0] < 0)
    {
      attrs[0] = 0;
    }
    else if (attrs[0] > attrs[1])
    {
      attrs[0] = attrs[1];
    }
  }

  public final void setBackAnimation(int id)
  {
    if (footstepBackAnim != id)
    {
      footstepBackAnim = id;
      if (footstepBackAnim != -1)
      {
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
                  GameData.animItems);
          animLoaded = true;
        }

        if (footstepBackSprite == null)
        {
          int x = (posX >> 8) + (sprite.boxes[0] + sprite.boxes[2]) / 2;
          int y = (posY >> 8) + sprite.boxes[1] - 20;
          footstepBackSprite = new Sprite(GameData.animations[backAnimID], x, y, footstepBackAnim);
          footstepBackSprite.clearFlags(8);
        }
      }
    }
  }

  public final void updateBackAnimation()
  {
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

    // moveCount drops when both remaining distances reach 0.
    if (slideX <= 0 && slideY <= 0)
    {
      moving = false;
      EventManager.moveCount--;
    }

    if (!moving)
    {
      return;
    }
    if (Camera.target != null)
    {
      Camera.target.updateCamera();
    }
    else
    {
      Engine.player.updateCamera();
    }

    move();
  }

  public final void updateEffect()
  {
    if (!effectActive)
    {
      return;
    }

    if (effectDelay > 0)
    {
      effectDelay--;
      return;
    }

    // The start action plays once after the delay runs out. A delay of -1 marks it as played.
    if (effectFrameStart > 0 && effectDelay == 0)
    {
      effectDelay = -1;
      sprite.clearFlags(15);
      playAction(effectFrameStart);
      if (hasFlag(-2147483646))
      {
        setFlag(-2147483640);
      }
    }
    updateSprite();

    // Sprite flag 4 marks a finished loop. It is cleared to run the next one.
    if (effectRepeat > 0 && sprite.hasFlags(4))
    {
      effectRepeat--;
      if (effectRepeat > 0)
      {
        sprite.clearFlags(4);
      }
    }

    // The effect ends here, and effectCount drops by one.
    if (effectRepeat == 0)
    {
      effectActive = false;
      EventManager.effectCount--;
      if (effectLoop)
      {
        playAction(effectFrame);
      }
      else
      {
        sprite.playAction(action, 1);
      }
    }
    if (Camera.target != null)
    {
      Camera.target.updateCamera();
      return;
    }

    Engine.player.updateCamera();
  }

  public final int getPriority()
  {
    if (classId == 0)
    {
      return 1;
    }

    if (Audio.simpleMode)
    {
      return 1;
    }

    return 3;
  }

  public final void summonDrop()
  {
    Actor summon = null;
    // 16400 & 0xff reads group offset 16.
    if (getGroupValue(16400) >= 0)
    {
      // A value of (a+b+10) << 7 equals ((a+b)/2 + 5) << 8: the midpoint of boxA, shifted to fixed
      // point, plus 5 pixels. boxA holds whatever box was last written into it.
      summon = spawn(GameData.groupData[16 + GameData.groupOffsets[0]],
              (boxA[0] + boxA[2] + 10) << 7,
              (boxA[3] + boxA[1] + 20) << 7,
              getDirection() == -1);
    }
    if (summon == null)
    {
      System.out.println("null");
      return;
    }
    summon.playAction(Tools.random(15, 17));
    summon.sprite.setDirection(1);

    summon.lifeTime = 100;
  }

  /**
   * summonID is a link slot index. x and y are already fixed point and are stored without
   * shifting.
   */
  public static Actor spawn(int summonID, int x, int y, boolean dir_)
  {
    if (summonID == -1)
    {
      return null;
    }
    Engine.loadLink(summonID);

    Actor coup;
    if ((coup = Engine.createActor(-1, true)) == null)
    {
      System.out.println("****创建对象为null******");
      return null;
    }
    if (Engine.linkSlots[summonID] != -1)
    {
      Actor summonFather = Engine.actors[Engine.linkSlots[summonID]];
      coup.posX = x;
      coup.posY = y;
      coup.classId = summonFather.classId;
      coup.action = summonFather.action;
      coup.eventId = -1;
      coup.animId = coup.classId < 0 ? -1 : (int) GameData.classAnimIds[coup.classId];
      coup.setDirection(dir_ ? -1 : 1);

      coup.reset();
      // Set after reset(), which clears linkedIndex. From here on getGroupValue reads the
      // template's group data.
      coup.linkedIndex = summonID;

      if (coup.action != -1)
      {
        coup.playAction(coup.action);
      }

      coup.setFlag(-2147483640);
      coup.setFlag(-2147483644);

      return coup;
    }
    // The template slot is empty, so the created actor is released again.
    System.out.println("******关联对象的LinkID为null 或者 未被激活*******");
    coup.deactivate(false);
    return null;
  }

  // a positive value is damage, a negative one heals
  public final boolean applyDamage(int mpp)
  {
    if (this == Engine.player && onLadder)
    {
      return false;
    }

    if (this == Engine.player && (leveledUp || action == Constants.actionIds[15][0]))
    {
      return false;
    }
    if (this == Engine.player && (action == Constants.actionIds[3][7] || action == Constants.actionIds[3][8]))
    {
      return false;
    }
    if (this == Engine.player && (Engine.player.invincibleTimer > 0 || Engine.player.attrs[0] <= 0))
    {
      return false;
    }

    // The amount is negated, so below here a negative value hurts and a positive one heals.
    mpp = -mpp;
    Actor act = this;

    if (mpp < 0)
    {
      // The dodge and the percentage reduction are skipped while the player is in state 13,
      // whichever actor is hit.
      if (Engine.player.state != 13)
      {
        // A dodge changes no health but still returns true and sets bit 20.
        if (Tools.random(0, 100) <= act.avoidance)
        {
          act.avoided = true;
          setFlag(1074790400);
          return true;
        }
        else if (act.attrs[5] > 0)
        {
          // attrs[5] is a percent cut: 40 damage with attrs[5] 25 becomes 30. Any hit still takes
          // at least 1.
          mpp = (mpp * (100 - act.attrs[5])) / 100;
          if (mpp >= 0)
          {
            mpp = -1;
          }
        }
      }

      if (act.expMultable)
      {
        act.addMessage(mpp, null, (byte) (1));
      }
      else if (mpp != 0)
      {
        act.addMessage(mpp, null, (byte) (0));
      }

      act.attrs[0] += mpp;

      if (act.attrs[0] <= 0)
      {
        act.setFlag(1074790400);
      }
      act.clampHp();
    }
    else if (mpp > 0)
    {
      act.addMessage(mpp, new StringBuffer().append("生命+").append(mpp).toString(), (byte) (1));
      act.attrs[0] += mpp;

      act.clampHp();
    }

    // Bit 20 is set on every call that gets past the player checks, even for 0.
    setFlag(1074790400);
    return true;
  }

  private void clampHp()
  {
    if (attrs[0] < 0)
    {
      attrs[0] = 0;
    }
    else if (attrs[0] > attrs[1])
    {
      attrs[0] = attrs[1];
    }
  }

  public final void addExp(int exp)
  {
    if (attrs[19] >= 99)
    {
      return;
    }
    // expMultiplier is shared by all actors and applies only above 1.
    exp = exp * (expMultiplier > 1 ? expMultiplier : 1);
    attrs[35] += exp;
    if (exp != 0)
    {
      Engine.player.addMessage(0,
              new StringBuffer().append("经验 + ")
                      .append(exp).toString(),
              (byte) (1));
    }
  }

  public final boolean canLevelUp()
  {
    if (attrs[19] >= 99)
    {
      return false;
    }
    return attrs[35] >= attrs[11] && attrs[35] > 0;
  }

  public final void levelUp(int n)
  {
    // Maximum health grows by 20 and health refills to it.
    attrs[0] = attrs[1] += 20;
    attrs[4] += 2;
    attrs[5] += 1;
    // The next threshold is n*4+4 (level 3 needs 16). Experience restarts at 0.
    attrs[11] = (short) (n * 4 + 4);
    attrs[35] = 0;
    attrs[19] = (short) (n);

    if (this == Engine.player)
    {
      if (attrs[19] >= 99)
      {
        attrs[19] = 99;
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

      if (attrs[37] == 0 && animId == 0)
      {
        if (n > 1)
        {
          Engine.player.enterState(15, -1, true);
        }
      }
      else
      {
        if (n > 1)
        {
          leveledUp = true;
        }
      }
    }

    new StringBuffer().append(attrs[19]).append("").toString();
  }

  public final boolean isOutOfView(int marginX, int marginY)
  {
    int x = (posX >> 8);
    int y = (posY >> 8);

    if (!(x < (Camera.viewRect[0] - marginX) ||
            x > (Camera.viewRect[2] + marginX)
            || y < (Camera.viewRect[1] - marginY) ||
            y > (Camera.viewRect[3] + marginY)))
    {
      return false;
    }
    return true;
  }

  public final boolean canSeePlayer(int Xapper, boolean flag)
  {
    Actor pcto = Engine.player;
    int px = posX >> 8;
    int py = posY >> 8;
    int pctox = pcto.posX >> 8;
    int pctoy = pcto.posY >> 8;
    // With the facing check, an actor right of the player must face left. At equal x, only facing
    // right passes.
    if (flag && (px > pctox) != hasFlag(-2147483647))
    {
      return false;
    }
    // The player must be less than 31 pixels away vertically.
    if (Math.abs(pctoy - py) >= 31)
    {
      return false;
    }
    // Line of sight is tried to two heights on the player, taken from its group offsets 3 and 1.
    if (Tools.hasLineOfSight(px, py, pctox, pctoy + pcto.getGroupValue(3))
            || Tools.hasLineOfSight(px, py, pctox, pctoy + pcto.getGroupValue(1)))
    {
      if (Math.abs(px - pctox) <= Xapper)
      {
        return true;
      }
    }
    return false;
  }
}

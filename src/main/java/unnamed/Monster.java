/*
 * Runs the per-tick behaviour of many kinds of non-player objects that share one actor class,
 * choosing each kind by GameData.classTypes[classId] inside update. Among them are contact
 * hazards, item drops, moving platforms, overlap switches, a sight-based alarm, a two-choice
 * reward, a payment target, a launch pad, a rising spawner and a camera-lock zone. Most kinds
 * share one pattern. While flag 1074266112 is set, they clear it, read their settings through
 * getAttr and return. On later ticks they test the player (GameCanvas.mainActor) against a box
 * from fillBounds or loadBounds, then change frames, flags, player stats or camera state. The
 * static fields are shared by every Monster, so phase, the spawner timers, holding, carriedGold
 * and cameraLocked each act as one global value. Positions are fixed point with 8 fraction bits,
 * so whole units are shifted left by 8.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.CraftMenu;
import game.GameCanvas;
import game.GameUtil;

public final class Monster extends Actor
{
    public static int savedX = 0;
    public static boolean isReady = false;
    /**
     * Only type 2011 sets this field. It stores minus the absolute value of its attribute shifted
     * by 8, so the value is zero or negative, and it is written into the rider's velY at launch.
     */
    private int launchSpeed;
    private int[][] choiceFrames = new int[][]{
            {0}, {1}, {2}, {3}
    };
    /**
     * Type 705 compares this with animation.action. Nothing in this class changes it, so that
     * check always tests against action 1.
     */
    private int expectedAction = 1;
    /**
     * Type 213's data box, loaded by loadBounds at setup. It is the fixed area that curBox is
     * compared with when the platform decides to turn around, clamp its speed or stop following
     * the player.
     */
    private short[] homeBox = new short[4];
    /**
     * Type 213's current box, refilled by fillBounds(1) on the ticks when it moves, so it is
     * compared against homeBox at the latest position.
     */
    private short[] curBox = new short[4];
    private short rewardId;
    /**
     * Type 2010's tick counter. Setup resets it to 0, and it is advanced only in the removal test
     * at the end of that case.
     */
    private short ageTicks;
    /**
     * Ticks left of type 213's turn-around pause. A reversal sets it to counters[2], and it is
     * counted down at the top of each later tick, before any movement.
     */
    private int pauseTimer = 0;
    /**
     * The velocity set when type 213 starts moving. Mode 0 writes it back after reversals, which
     * sends the platform in its first direction again.
     */
    private int initialVelX;
    private int initialVelY;
    /**
     * Makes mode 1 of type 213 set its direction velocity only once after setup, even if it passes
     * through action 0 again.
     */
    private boolean launchPending;
    private boolean triggered;
    /**
     * Ticks that type 1002 stays alerted. Each tick it sees the player this is refilled from
     * alertDuration, and it counts down while the player is unseen.
     */
    private short alertTimer;
    private short alertDuration;
    /**
     * After the spawner's setup this refers to the same array as Camera.viewBounds, because the
     * reference is assigned and not copied. Decrementing spawnBase[1] therefore also moves
     * Camera.viewBounds[1].
     */
    private static short[] spawnBase;
    private static boolean spawnPending;
    private static boolean active;
    /**
     * Ticks since the spawner last spawned. It is reset to 0 at setup and after each wave.
     */
    private static short spawnTimer;
    /**
     * Ticks between waves, drawn from 50 to 80. The value 0 means no interval has been drawn yet,
     * so a new one is chosen on the next tick.
     */
    private static int spawnInterval;
    /**
     * Filled from the lock zone's data box by updateLockArea, at the moment it locks the camera
     * bounds itself.
     */
    private static short[] savedViewBox = new short[4];
    /**
     * Set by type 7 when the player's bag already holds more than 12 items. fullTimer is set to 20
     * at the same moment.
     */
    public static boolean bagFull = false;
    public static int fullTimer = 0;
    public static int hintTimer = 0;
    public static boolean skipUpdate = false;
    /**
     * Lock-zone state. Setup sets 1, the first zone sets 2, and the second zone adds 2 to a 1 or a
     * 2. Clearing all linked enemies then subtracts 1 from a 2 or a 4. Example: with both zones
     * overlapping and the enemies alive, 1 becomes 2 and then 4; once they are dead, 4 becomes 3.
     */
    public static int phase = 0;
    /**
     * Type 2001 sets this to true when the player confirms a choice. This class only ever sets it.
     */
    public static boolean confirmPressed = false;
    /**
     * True while type 2005's one-shot frame-0 pass is playing. During that pass the actor is
     * pinned to the view anchor every tick.
     */
    private static boolean holding = false;
    public static boolean hasSpawned = false;
    /**
     * The amount type 2006 subtracts from remaining when its payment flag is seen. It is zeroed
     * after each payment, at the ending and at setup, and every 2006 actor shares it.
     */
    public static int carriedGold;
    private short mode;
    private short remaining;
    private short expReward;
    private short hitDamage;
    /**
     * True from type 2009's setup until its animation finishes.
     */
    public static boolean cameraLocked = false;

    /**
     * Zeroes every entry of stats before the base reset. For a class with flag 8, it first drops
     * the bounds and flags, then adds collision-mask bits 0x1000001.
     */
    public final void reset()
    {
        if (hasClassFlag(8))
        {
            clearBounds();
            clearFlags();
            collisionMask |= 0x1000001;
        }
        int i = 0;

        while (i < stats.length)
        {
            stats[i] = 0;
            ++i;
        }

        super.reset();
    }

    /**
     * Per-tick behaviour chosen by GameData.classTypes[classId]. It returns false only when the base
     * update does. Every type not listed just returns true.
     */
    public final boolean update()
    {
        if (!super.update())
        {
            return false;
        }
        else
        {
            switch (GameData.classTypes[classId])
            {
                // Types 1 and 108 are one-shot contact hazards. A touch while in frame 0 takes 20
                // from stats[0] and puts the player in state 5. It also switches to frame 1, which
                // stops the frame-0 test from hitting the player again.
                case 1:
                case 108:
                {
                    Actor self = this;

                    // Setup branch: it clears the flag, resets to frame 0 and returns, so contact
                    // is first tested on the next tick.
                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        self.animFrame = 0;
                        return true;
                    }

                    if (self.animFrame == 0 && self.bodyTouches(GameCanvas.mainActor))
                    {
                        GameCanvas.mainActor.stats[0] -= 20;
                        GameCanvas.mainActor.changeState(5, -1, true);
                        self.setFrame(1);
                    }

                    // In frame 1 the actor removes itself once animation.hasFlag(4) reports true.
                    if (self.animFrame == 1 && self.animation.hasFlag(4))
                    {
                        self.setAction(0);
                        self.remove(false);
                    }

                    return true;
                }

                // Type 3 is the camera-lock zone. All of its work, including its setup, is in
                // updateLockArea.
                case 3:
                    updateLockArea();
                    return true;

                // Type 7 is a dropped item. It falls under moveWithCollision, can be picked up on
                // even frames, and is removed when its odd after-pickup frame ends or when it
                // grows too old.
                case 7:
                {
                    Actor self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        return true;
                    }

                    // subType serves as an age counter here. It rises by one each tick, and on the
                    // tick it reaches 101 the drop is removed before any pickup test.
                    ++self.subType;
                    self.moveWithCollision();

                    if (self.subType > 100)
                    {
                        self.remove(false);
                        return true;
                    }

                    // Landing stops horizontal slide, so a thrown drop stays where it lands.
                    if (self.onGround)
                    {
                        self.velX = 0;
                    }

                    // Only even frames can be collected. A pickup advances to the next, odd frame,
                    // which blocks a second pickup and plays until the removal check below.
                    if (self.bodyTouches(GameCanvas.mainActor) && self.animFrame % 2 == 0)
                    {
                        // 13 or more entries in PlayerUnit.items refuse every pickup, whatever its
                        // kind, and show the bag-full notice for 20 ticks. The drop stays and is
                        // tried again on the next touch.
                        if (PlayerUnit.items.size() > 12)
                        {
                            bagFull = true;
                            fullTimer = 20;
                            return true;
                        }

                        game.Item item;

                        // When Item.create returns null, the drop keeps its frame and stays in
                        // place.
                        if ((item = game.Item.create((short) self.dropKind, (short) self.dropItemId)) == null)
                        {
                            return true;
                        }

                        // dropKind 0 goes to the map list. A positive slot goes to the bag or to
                        // a player action.
                        if (self.dropKind == 0)
                        {
                            PlayerUnit.addEquipment(item);
                            self.setFrame((byte) (self.animFrame + 1));
                            GameCanvas.mainActor.addMessage(0, item.getName(), (byte) 0);
                        }
                        else if (self.dropKind > 0)
                        {
                            // dropItemId 16 starts action state 1, any higher id starts state 2. The
                            // pickup waits while the player is jumping, is in action 15, or while
                            // Audio.muted is set.
                            if (self.dropItemId >= 16)
                            {
                                int kind = self.dropItemId == 16 ? 1 : 2;

                                if (GameCanvas.mainActor.formTimer > 0 || GameCanvas.mainActor.action == 15 || Audio.muted)
                                {
                                    return true;
                                }

                                GameCanvas.mainActor.setForm(kind, false);
                                self.setFrame((byte) (self.animFrame + 1));
                            }
                            else if (PlayerUnit.addBagItem(item))
                            {
                                self.setFrame((byte) (self.animFrame + 1));
                                GameCanvas.mainActor.addMessage(0, item.getName(), (byte) 0);
                            }
                        }
                    }

                    // Only an odd frame, reached through a pickup, can end in removal here. Age
                    // removal is handled above.
                    if (self.animFrame % 2 == 1 && self.animation.hasFlag(4))
                    {
                        self.remove(false);
                    }

                    return true;
                }

                // Type 204 is a trap that starts moving once the player's box overlaps its data
                // box, and is removed when its triggered animation ends.
                case 204:
                {
                    Monster self = this;

                    if (hasFlag(1074266112))
                    {
                        // Setup clears triggered, so a re-initialised trap waits for the player
                        // again.
                        self.removeFlag(1074266112);
                        self.triggered = false;
                        return true;
                    }

                    Actor.loadBounds(self.dataIndex, Actor.scratchRectA);
                    GameCanvas.mainActor.fillBounds(1, Actor.scratchRectB);

                    // It triggers only once. After that, triggered keeps it moving even when the
                    // player leaves the box.
                    if (GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB) && !self.triggered)
                    {
                        self.setFrame(1);
                        self.triggered = true;
                    }

                    if (self.triggered)
                    {
                        // The position moves by the old velocity before the acceleration is added.
                        // With velX 0 and accX 64, it moves 0 on the first triggered tick, 64 on
                        // the second and 128 on the third.
                        self.posX += self.velX;
                        self.posY += self.velY;
                        self.velX += self.accX;
                        self.velY += self.accY;
                    }

                    if (self.triggered && self.animation.hasFlag(4))
                    {
                        self.remove(false);
                    }

                    return true;
                }

                // Type 213 is a moving platform with three modes taken from counters[0]. The rider
                // is pinned to its top, and turn-arounds are decided by comparing curBox with
                // homeBox.
                case 213:
                {
                    Monster self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        // counters[0] is the platform mode (0, 1 or 2). counters[1] is speed in
                        // whole units. counters[2] is a tick count used for the pause and the
                        // start delay. counters[3] is direction (0 -x, 1 -y, 2 +x, 3 +y).
                        // counters[4] enables return in mode 0.
                        self.counters[0] = self.getAttr(16399);
                        self.counters[1] = self.getAttr(16400);
                        self.counters[2] = self.getAttr(16401);
                        self.counters[3] = self.getAttr(16402);
                        self.counters[4] = self.getAttr(16403);
                        Actor.loadBounds(self.dataIndex, self.homeBox);
                        self.setAction(0);
                        self.setFrame(0);
                        self.launchPending = true;
                        self.pauseTimer = 0;
                        self.setFacing(1);
                        self.initialVelX = 0;
                        self.initialVelY = 0;
                        return true;
                    }

                    // This runs before the rider checks, which compare GameCanvas.mainActor.target
                    // with this platform.
                    GameCanvas.mainActor.touches(self);

                    // A rider is pinned to the platform top, offset by boxes[1] whole units.
                    if (GameCanvas.mainActor.target != null && GameCanvas.mainActor.target == self)
                    {
                        // boxes[1] is in whole units. For example, boxes[1] of -16 puts the
                        // rider's posY 16 units below the platform's posY value, that is, 4096 in
                        // fixed point.
                        GameCanvas.mainActor.posY = self.posY + (self.animation.boxes[1] << 8);

                        // The rider's x is nudged only while pauseTimer still equals counters[2],
                        // before the countdown first drops.
                        if (self.pauseTimer == self.counters[2])
                        {
                            GameCanvas.mainActor.posX += self.velX;
                        }

                        // The rider slides with the platform while it moves, but not while it is
                        // paused.
                        if (self.pauseTimer <= 0)
                        {
                            GameCanvas.mainActor.slideBias = self.velX;
                        }
                        else
                        {
                            GameCanvas.mainActor.slideBias = 0;
                        }
                    }

                    // moveCounter grows by tickStep() every tick. Comparing it with counters[2] *
                    // tickStep() turns counters[2] into a tick count.
                    self.moveCounter += self.tickStep();

                    // During a pause the platform does nothing else. It resumes the tick after
                    // pauseTimer reaches 0.
                    if (self.pauseTimer > 0)
                    {
                        --self.pauseTimer;
                        return true;
                    }

                    // Modes 0 and 1 share the path below. Mode 2 steers by the player's position.
                    switch (self.counters[0])
                    {
                        case 0:
                        case 1:
                            GameCanvas.mainActor.touches(self);

                            switch (self.action)
                            {
                                case 0:
                                    // Mode 1 never waits. It switches to action 1 at once and
                                    // starts moving on the following ticks.
                                    if (1 == self.counters[0])
                                    {
                                        if (self.launchPending)
                                        {
                                            self.launchPending = false;

                                            // Example: counters[1] 3 with counters[3] 2 gives velX
                                            // 768, which is 3 whole units per tick toward +x. A
                                            // counters[3] outside 0 to 3 leaves the velocity
                                            // unchanged.
                                            if (self.counters[3] == 0)
                                            {
                                                self.velX = -(self.counters[1] << 8);
                                            }
                                            else if (self.counters[3] == 1)
                                            {
                                                self.velY = -(self.counters[1] << 8);
                                            }
                                            else if (self.counters[3] == 2)
                                            {
                                                self.velX = self.counters[1] << 8;
                                            }
                                            else if (self.counters[3] == 3)
                                            {
                                                self.velY = self.counters[1] << 8;
                                            }

                                            self.initialVelX = self.velX;
                                            self.initialVelY = self.velY;
                                        }

                                        self.setAction(1);
                                        return true;
                                    }

                                    // Mode 0 starts only while the player rides it, and only once
                                    // moveCounter passes counters[2] * tickStep(). With
                                    // counters[2] 20 and tickStep() 1, moveCounter must be above
                                    // 20.
                                    if (GameCanvas.mainActor.target == self)
                                    {
                                        if (self.animFrame != 1 && self.moveCounter > self.counters[2] * self.tickStep())
                                        {
                                            self.setAction(1);
                                            self.setFrame(1);

                                            if (self.counters[3] == 0)
                                            {
                                                self.velX = -(self.counters[1] << 8);
                                            }
                                            else if (self.counters[3] == 1)
                                            {
                                                self.velY = -(self.counters[1] << 8);
                                            }
                                            else if (self.counters[3] == 2)
                                            {
                                                self.velX = self.counters[1] << 8;
                                            }
                                            else if (self.counters[3] == 3)
                                            {
                                                self.velY = self.counters[1] << 8;
                                            }

                                            self.initialVelX = self.velX;
                                            self.initialVelY = self.velY;
                                        }

                                        break;
                                    }

                                    // With no rider, mode 0 stays idle in frame 0.
                                    if (self.animFrame != 0)
                                    {
                                        self.setFrame(0);
                                    }

                                    break;

                                case 1:
                                    // The platform moves first, then tests its own box against the
                                    // tiles. checkTiles sets onPlatform, onGround, wallFront and
                                    // wallBack for the corrections below.
                                    self.advancePosition();
                                    self.fillBounds(1, Actor.scratchRectA);
                                    self.checkTiles(Actor.scratchRectA, self.getFacing());

                                    // Each contact flag shifts the position along its axis by the
                                    // box's height or width, in the direction of the last move,
                                    // and then zeroes the velocity on that axis.
                                    if (self.onPlatform)
                                    {
                                        if (self.posY > self.prevPosY)
                                        {
                                            self.posY += Actor.scratchRectA[3] - Actor.scratchRectA[1];
                                        }
                                        else if (self.posY < self.prevPosY)
                                        {
                                            self.posY -= Actor.scratchRectA[3] - Actor.scratchRectA[1];
                                        }

                                        self.velY = 0;
                                    }

                                    if (self.onGround)
                                    {
                                        if (self.posY > self.prevPosY)
                                        {
                                            self.posY += Actor.scratchRectA[3] - Actor.scratchRectA[1];
                                        }
                                        else if (self.posY < self.prevPosY)
                                        {
                                            self.posY -= Actor.scratchRectA[3] - Actor.scratchRectA[1];
                                        }

                                        self.velY = 0;
                                    }

                                    if (self.wallFront)
                                    {
                                        if (self.posX > self.prevPosX)
                                        {
                                            self.posX += Actor.scratchRectA[2] - Actor.scratchRectA[0];
                                        }
                                        else if (self.posX < self.prevPosX)
                                        {
                                            self.posX -= Actor.scratchRectA[2] - Actor.scratchRectA[0];
                                        }

                                        self.velX = 0;
                                    }

                                    if (self.wallBack)
                                    {
                                        if (self.posX > self.prevPosX)
                                        {
                                            self.posX += Actor.scratchRectA[2] - Actor.scratchRectA[0];
                                        }
                                        else if (self.posX < self.prevPosX)
                                        {
                                            self.posX -= Actor.scratchRectA[2] - Actor.scratchRectA[0];
                                        }

                                        self.velX = 0;
                                    }

                                    // Mode 1 goes back and forth without regard to riders. Its
                                    // frame only shows whether the player is on it.
                                    if (1 == self.counters[0])
                                    {
                                        self.fillBounds(1, self.curBox);

                                        // When isPastHomeBox reports the edge, a pause of
                                        // counters[2] ticks starts and both velocity components
                                        // are reversed. For example, velX 768 becomes -768, and
                                        // that takes effect when the pause ends.
                                        if (self.isPastHomeBox())
                                        {
                                            self.pauseTimer = self.counters[2];
                                            self.velX = -self.velX;
                                            self.velY = -self.velY;
                                        }

                                        if (GameCanvas.mainActor.target == self)
                                        {
                                            if (self.animFrame != 1)
                                            {
                                                // The velocity is saved before setFrame and written
                                                // back after it, so whatever the frame change does
                                                // to velX and velY, the platform keeps moving as
                                                // before.
                                                int keptVelX = self.velX;
                                                int keptVelY = self.velY;
                                                self.setFrame(1);
                                                self.velX = keptVelX;
                                                self.velY = keptVelY;
                                            }
                                        }
                                        else if (self.animFrame != 0)
                                        {
                                            int keptVelX = self.velX;
                                            int keptVelY = self.velY;
                                            self.setFrame(0);
                                            self.velX = keptVelX;
                                            self.velY = keptVelY;
                                        }

                                        if (GameCanvas.mainActor.target != null && GameCanvas.mainActor.target == self)
                                        {
                                            GameCanvas.mainActor.posY = self.posY + (self.animation.boxes[1] << 8);

                                            // On the first pause tick, pauseTimer still equals
                                            // counters[2]. velX is already reversed by then, so
                                            // subtracting it carries the rider one more step in
                                            // the platform's old direction.
                                            if (self.pauseTimer == self.counters[2])
                                            {
                                                GameCanvas.mainActor.posX -= self.velX;
                                            }

                                            if (self.pauseTimer <= 0)
                                            {
                                                GameCanvas.mainActor.slideBias = self.velX;
                                            }
                                            else
                                            {
                                                GameCanvas.mainActor.slideBias = 0;
                                            }
                                        }

                                        // Mode 1 returns here, so the shared rider update after
                                        // this switch runs only for mode 0.
                                        return true;
                                    }

                                    if (GameCanvas.mainActor.target == self)
                                    {
                                        self.fillBounds(1, self.curBox);

                                        // Mode 0 with a rider turns around at the homeBox edge in
                                        // the same way as mode 1.
                                        if (self.isPastHomeBox())
                                        {
                                            self.pauseTimer = self.counters[2];
                                            self.velX = -self.velX;
                                            self.velY = -self.velY;
                                        }

                                        // Once the delay has passed and the frame is not 1, the
                                        // stored launch velocity is restored. That sends a
                                        // reversed platform back in its first direction while the
                                        // player stays on.
                                        if (self.animFrame != 1 && self.moveCounter > self.counters[2] * self.tickStep())
                                        {
                                            self.setFrame(1);
                                            self.velX = self.initialVelX;
                                            self.velY = self.initialVelY;
                                        }

                                        break;
                                    }

                                    // Mode 0 with no rider. When counters[4] is 0, it shows frame
                                    // 0 and keeps its current velocity.
                                    if (0 == self.counters[0])
                                    {
                                        if (self.counters[4] == 0)
                                        {
                                            self.setFrame(0);
                                            break;
                                        }

                                        if (self.counters[4] > 0)
                                        {
                                            if (self.animFrame != 0)
                                            {
                                                self.setFrame(0);
                                            }

                                            self.fillBounds(1, self.curBox);

                                            // The platform goes back to idle action 0 when its
                                            // position lies in a window around prevPosX and
                                            // prevPosY computed from curBox[2] and curBox[0].
                                            // Otherwise velX is reset to initialVelX, and velY is
                                            // set to initialVelY or its negative, depending on
                                            // which way posY moved.
                                            if (self.posX < self.prevPosX + self.curBox[2] - self.curBox[0]
                                                    && self.posX > self.prevPosX - self.curBox[2] - self.curBox[0]
                                                    && self.posY <= self.prevPosY + self.curBox[2] - self.curBox[0]
                                                    && self.posY >= self.prevPosY - self.curBox[2] - self.curBox[0])
                                            {
                                                self.setAction(0);
                                                self.setFrame(0);
                                                break;
                                            }

                                            if (self.posX > self.prevPosX + self.curBox[2] - self.curBox[0])
                                            {
                                                if (self.velX != self.initialVelX)
                                                {
                                                    self.velX = self.initialVelX;
                                                }
                                            }
                                            else if (self.posX < self.prevPosX - self.curBox[2] - self.curBox[0] && self.velX != self.initialVelX)
                                            {
                                                self.velX = self.initialVelX;
                                            }

                                            if (self.posY > self.prevPosY && self.velY != self.initialVelY)
                                            {
                                                self.velY = self.initialVelY;
                                            }

                                            if (self.posY < self.prevPosY && self.velY != -self.initialVelY)
                                            {
                                                self.velY = -self.initialVelY;
                                            }
                                        }
                                    }

                                    break;

                                default:
                                    break;
                            }

                            // This is the shared rider update for modes 0 and 1. Here the rider's
                            // x moves against velX on the first pause tick.
                            if (GameCanvas.mainActor.target != null && GameCanvas.mainActor.target == self)
                            {
                                GameCanvas.mainActor.posY = self.posY + (self.animation.boxes[1] << 8);

                                // After a reversal earlier in this tick, pauseTimer equals
                                // counters[2] here as well. The rider then moves by the negated,
                                // already reversed velX.
                                if (self.pauseTimer == self.counters[2])
                                {
                                    GameCanvas.mainActor.posX -= self.velX;
                                }

                                if (self.pauseTimer <= 0)
                                {
                                    GameCanvas.mainActor.slideBias = self.velX;
                                }
                                else
                                {
                                    GameCanvas.mainActor.slideBias = 0;
                                }
                            }

                            break;

                        // Mode 2 skips the idle state, bounces off tiles on each axis it touches,
                        // and follows the player.
                        case 2:
                            GameCanvas.mainActor.touches(self);

                            switch (self.action)
                            {
                                case 0:
                                    self.setAction(1);
                                    break;

                                case 1:
                                    self.fillBounds(1, Actor.scratchRectA);
                                    self.checkTiles(Actor.scratchRectA, self.getFacing());
                                    self.fillBounds(1, self.curBox);

                                    // A contact flips the velocity on its axis. A platform
                                    // touching tiles on both sides of one axis flips twice, which
                                    // leaves that axis unchanged.
                                    if (self.onPlatform)
                                    {
                                        self.velY = -self.velY;
                                    }

                                    if (self.onGround)
                                    {
                                        self.velY = -self.velY;
                                    }

                                    if (self.wallFront)
                                    {
                                        self.velX = -self.velX;
                                    }

                                    if (self.wallBack)
                                    {
                                        self.velX = -self.velX;
                                    }

                                    if (GameCanvas.mainActor.target == null || GameCanvas.mainActor.target != self)
                                    {
                                        self.setFrame(0);
                                        GameCanvas.mainActor.fillBounds(1, Actor.scratchRectB);

                                        // When curBox has passed homeBox on one side and the
                                        // player is farther out on that same side, it returns
                                        // before advancePosition. The platform then does not move
                                        // this tick instead of leaving its area.
                                        if (self.curBox[0] > self.homeBox[0] && self.curBox[2] > self.homeBox[2] && GameCanvas.mainActor.posX > self.posX
                                                || self.curBox[0] < self.homeBox[0] && self.curBox[2] < self.homeBox[2] && GameCanvas.mainActor.posX < self.posX
                                                || self.curBox[1] > self.homeBox[1] && self.curBox[3] > self.homeBox[3] && GameCanvas.mainActor.posY > self.posY
                                                || self.curBox[1] < self.homeBox[1] && self.curBox[3] < self.homeBox[3] && GameCanvas.mainActor.posY < self.posY)
                                        {
                                            return true;
                                        }

                                        // It follows the player only while the player overlaps
                                        // homeBox and is in action 0. Otherwise the velocity from
                                        // the bounce checks is kept.
                                        if (GameUtil.rectsOverlap(self.homeBox, Actor.scratchRectB))
                                        {
                                            if (GameCanvas.mainActor.action != 0)
                                            {
                                                return true;
                                            }

                                            // On x, a gap of more than 10 units (2560) makes it
                                            // move toward the player at counters[1] units per
                                            // tick. Within 10 units it stops.
                                            if (self.posX > GameCanvas.mainActor.posX + 2560)
                                            {
                                                self.velX = -(self.counters[1] << 8);
                                            }
                                            else if (self.posX < GameCanvas.mainActor.posX - 2560)
                                            {
                                                self.velX = self.counters[1] << 8;
                                            }
                                            else
                                            {
                                                self.velX = 0;
                                            }

                                            // On y, it keeps posY between 64 units (16384) and 32
                                            // units (8192) less than the player's. Example: with
                                            // the player at 200 units and the platform at 180,
                                            // velY is negative until the platform is at or below
                                            // 168. Below 136 it moves back up.
                                            if (self.posY > GameCanvas.mainActor.posY - 8192)
                                            {
                                                self.velY = -(self.counters[1] << 8);
                                            }
                                            else if (self.posY < GameCanvas.mainActor.posY - 16384)
                                            {
                                                self.velY = self.counters[1] << 8;
                                            }
                                            else
                                            {
                                                self.velY = 0;
                                            }
                                        }
                                    }

                                    if (GameCanvas.mainActor.target == self)
                                    {
                                        Actor player;

                                        // While the rider is in action 9, the platform steers on x
                                        // as in the branch further down. It also sets a positive
                                        // velY, which stays 0 while curBox[3] is past homeBox[3].
                                        if ((player = GameCanvas.mainActor).action == 9)
                                        {
                                            // Frame 3 shows motion toward +x and frame 4 toward
                                            // -x. Either speed drops to 0 once curBox is past
                                            // homeBox on that side.
                                            if (self.posX + 2560 < player.posX)
                                            {
                                                self.setFrame(3);
                                                self.velX = self.counters[1] << 8;

                                                if (self.curBox[2] > self.homeBox[2])
                                                {
                                                    self.velX = 0;
                                                }
                                            }
                                            else if (self.posX - 2560 > player.posX)
                                            {
                                                self.setFrame(4);
                                                self.velX = -(self.counters[1] << 8);

                                                if (self.curBox[0] < self.homeBox[0])
                                                {
                                                    self.velX = 0;
                                                }
                                            }
                                            else
                                            {
                                                self.setFrame(1);
                                            }

                                            self.velY = self.counters[1] << 8;

                                            if (self.curBox[3] > self.homeBox[3])
                                            {
                                                self.velY = 0;
                                            }
                                        }
                                        else if (self.posX + 2560 < player.posX)
                                        {
                                            self.setFrame(3);
                                            self.velX = self.counters[1] << 8;

                                            if (self.curBox[2] > self.homeBox[2])
                                            {
                                                self.velX = 0;
                                            }
                                        }
                                        else if (self.posX - 2560 > player.posX)
                                        {
                                            self.setFrame(4);
                                            self.velX = -(self.counters[1] << 8);

                                            if (self.curBox[0] < self.homeBox[0])
                                            {
                                                self.velX = 0;
                                            }
                                        }
                                        else
                                        {
                                            // With the rider within 10 units on x, it shows frame
                                            // 1 and moves toward negative y until curBox[1] is
                                            // past homeBox[1].
                                            self.setFrame(1);
                                            self.velY = -(self.counters[1] << 8);

                                            if (self.curBox[1] < self.homeBox[1])
                                            {
                                                self.velY = 0;
                                            }
                                        }
                                    }

                                    break;

                                default:
                                    break;
                            }

                            if (GameCanvas.mainActor.target != null && GameCanvas.mainActor.target == self)
                            {
                                // Unlike the pinning in modes 0 and 1, this adds the platform's
                                // velY. advancePosition runs only after this pinning.
                                GameCanvas.mainActor.posY = self.posY + self.velY + (self.animation.boxes[1] << 8);
                            }

                            self.advancePosition();
                            break;

                        default:
                            break;
                    }

                    return true;
                }

                // Type 705 is an overlap switch. It keeps flag -2147483640 up to date each tick
                // from its animation action and from the player's overlap with its data box.
                case 705:
                {
                    Monster self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        // Setup also clears -2147483640, so the switch starts in the cleared
                        // state.
                        self.removeFlag(-2147483640);
                        return true;
                    }

                    // With no animation, the flag keeps whatever value it had last.
                    if (self.animation != null)
                    {
                        Actor.loadBounds(self.dataIndex, Actor.scratchRectA);
                        GameCanvas.mainActor.fillBounds(1, Actor.scratchRectB);

                        // Flag -2147483640 is set while the animation action differs from
                        // expectedAction (1) or the player overlaps the box. It is cleared
                        // otherwise.
                        if (self.animation.action != self.expectedAction || GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
                        {
                            self.addFlag(-2147483640);
                        }
                        else
                        {
                            self.removeFlag(-2147483640);
                        }
                    }

                    return true;
                }

                // Type 722 is a touch reward. The first touch starts frame 1, and the reward is
                // given when that frame's animation finishes.
                case 722:
                {
                    Monster self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        // rewardId picks the reward: above 16 adds one to stats[24], 1 to 16 gives
                        // item type 1 with id rewardId - 1, and 0 gives nothing.
                        self.rewardId = self.getAttr(16399);
                        self.animFrame = 0;
                        return true;
                    }

                    // Only frame 0 reacts to touch, so touching during frame 1 does nothing
                    // further.
                    if (self.animFrame == 0 && self.bodyTouches(GameCanvas.mainActor))
                    {
                        self.setFrame(1);
                    }

                    if (self.animFrame == 1 && self.animation.hasFlag(4))
                    {
                        // Example: rewardId 5 creates item type 1 with id 4. rewardId 17 or more
                        // adds one to stats[24] with a fixed message instead.
                        if (self.rewardId > 16)
                        {
                            GameCanvas.mainActor.stats[24]++;
                            GameCanvas.mainActor.addMessage(0, "勇气结晶+1", (byte) 0);
                        }
                        else if (self.rewardId > 0)
                        {
                            game.Item item;

                            // When Item.create returns null, the actor is removed with no reward
                            // and no message.
                            if ((item = game.Item.create(1, (short) (self.rewardId - 1))) == null)
                            {
                                self.remove(false);
                                return true;
                            }

                            // When addBagItem returns false, no message is shown, and the actor is
                            // still removed below.
                            if (PlayerUnit.addBagItem(item))
                            {
                                GameCanvas.mainActor.addMessage(0, new StringBuffer().append(item.getName()).append("+1").toString(), (byte) 0);
                            }
                        }

                        self.setAction(0);
                        self.remove(false);
                    }

                    return true;
                }

                // Type 727 holds flag -2147483640 set exactly while the player's box overlaps its
                // data box, updated every tick after setup.
                case 727:
                {
                    Actor self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        return true;
                    }

                    Actor.loadBounds(self.dataIndex, Actor.scratchRectA);
                    GameCanvas.mainActor.fillBounds(1, Actor.scratchRectB);

                    if (GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
                    {
                        self.addFlag(-2147483640);
                    }
                    else
                    {
                        self.removeFlag(-2147483640);
                    }

                    return true;
                }

                // Type 1000 has no setup branch. It removes itself with remove(true) as soon as
                // its animation reports flag 4.
                case 1000:
                {
                    Actor self = this;

                    if (animation.hasFlag(4))
                    {
                        self.remove(true);
                    }

                    return true;
                }

                // Type 1002 is a sight-based alarm. Frames 0 to 3 form a cycle driven by
                // isPlayerVisible and by animation ends, and each sighting stores its position in
                // PlayerUnit.savedX and savedY.
                case 1002:
                {
                    Monster self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        self.removeFlag(-2147483644);
                        self.removeFlag(-2147483616);
                        self.alertTimer = 0;
                        // alertDuration is the number of ticks the actor stays alerted after losing sight
                        // of the player.
                        self.alertDuration = self.getAttr(16399);
                        return true;
                    }

                    boolean visible = self.isPlayerVisible(GameCanvas.mainActor);

                    // Frames 1 and 3 are transitions: each advances when its animation ends. The %
                    // 4 wraps frame 3 back to 0.
                    if ((self.animFrame == 1 || self.animFrame == 3) && self.animation.hasFlag(4))
                    {
                        self.setFrame((byte) ((self.animFrame + 1) % 4));
                    }

                    if (visible)
                    {
                        self.alertTimer = self.alertDuration;

                        // Frame 0 leads to frame 1 only while the player is seen and the animation
                        // has ended.
                        if (self.animFrame == 0 && self.animation.hasFlag(4))
                        {
                            self.setFrame((byte) (self.animFrame + 1));
                        }

                        PlayerUnit.savedX = self.posX;
                        PlayerUnit.savedY = self.posY;
                    }

                    // The post-decrement lets alertDuration unseen ticks pass before the action.
                    // With alertDuration 3, unseen ticks take the timer from 3 to 2, 1 and 0. On
                    // the fourth unseen tick it reads 0, is held at 0, and frame 2 can then
                    // advance to 3.
                    if (!visible && self.alertTimer-- == 0)
                    {
                        self.alertTimer = 0;

                        if (self.animFrame == 2 && self.animation.hasFlag(4))
                        {
                            self.setFrame((byte) (self.animFrame + 1));
                        }
                    }

                    return true;
                }

                // Type 2001 is a two-choice reward. Frames 0 and 1 alternate while idle,
                // confirming picks an outcome from the frame on screen, and the actor is removed
                // once the outcome animation has paid out.
                case 2001:
                {
                    Monster self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        return true;
                    }

                    GameCanvas.mainActor.fillBounds(1, Actor.scratchRectA);
                    self.fillBounds(1, Actor.scratchRectB);

                    // Confirming works only in the idle frames, only while the player's box
                    // overlaps this actor's box, and only on a fresh press of key 16384.
                    if ((self.animFrame == 0 || self.animFrame == 1) && GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB) && KeyState.isNewlyPressed(16384))
                    {
                        self.addFlag(1074790400);
                        confirmPressed = true;
                    }

                    // This is tested before the choice code, so the actor is removed on the tick
                    // after its payout sets flag 1075838976.
                    if (self.hasFlag(1075838976))
                    {
                        self.remove(false);
                        return true;
                    }

                    // The choice depends on which idle frame was showing: row 0 leads to outcome
                    // row 2 (heal) and row 1 to outcome row 3 (stats[36] + 80). choiceFrames holds
                    // frames 0 to 3 in that order.
                    if (self.hasFlag(1074790400) && self.animFrame == self.choiceFrames[0][0])
                    {
                        self.setAction(4);
                        self.setFrame((byte) self.choiceFrames[2][0]);
                        self.removeFlag(1074790400);
                        // Either choice puts the player in state 15 while the outcome frame plays.
                        GameCanvas.mainActor.changeState(15, -1, true);
                    }
                    else if (self.hasFlag(1074790400) && self.animFrame == self.choiceFrames[1][0])
                    {
                        self.setAction(4);
                        self.setFrame((byte) self.choiceFrames[3][0]);
                        self.removeFlag(1074790400);
                        GameCanvas.mainActor.changeState(15, -1, true);
                    }
                    else
                    {
                        if (self.animFrame == self.choiceFrames[2][0] && self.animation.hasFlag(4))
                        {
                            // Example: with stats[0] at 300 and stats[1] at 800, adding 1000 gives
                            // 1300, which is clamped to 800.
                            GameCanvas.mainActor.stats[0] += 1000;

                            if (GameCanvas.mainActor.stats[0] > GameCanvas.mainActor.stats[1])
                            {
                                GameCanvas.mainActor.stats[0] = GameCanvas.mainActor.stats[1];
                            }

                            GameCanvas.mainActor.addMessage(0, "生命已恢复", (byte) 0);
                            self.addFlag(1075838976);
                            return true;
                        }

                        if (self.animFrame == self.choiceFrames[3][0] && self.animation.hasFlag(4))
                        {
                            GameCanvas.mainActor.stats[36] += 80;
                            GameCanvas.mainActor.addMessage(0, "魂+" + 80, (byte) 0);
                            self.addFlag(1075838976);
                            return true;
                        }
                    }

                    if (self.animation.hasFlag(4))
                    {
                        // The return after the switch from 0 to 1 keeps the test for frame 1 from
                        // switching straight back in the same tick.
                        if (self.animFrame == 0)
                        {
                            self.setFrame((byte) self.choiceFrames[1][0]);
                            return true;
                        }

                        if (self.animFrame == 1)
                        {
                            self.setFrame((byte) self.choiceFrames[0][0]);
                        }
                    }

                    return true;
                }

                // Type 2003 is the rising spawner. All of its work is in updateRisingSpawner.
                case 2003:
                    updateRisingSpawner();
                    return true;

                // Type 2005 is a full-screen overlay. It plays frame 0 once on CraftMenu.timerMode
                // 1, frame 1 or frame 2 according to GameCanvas.endCountdown, and holds flag
                // -2147483640 while a frame plays.
                case 2005:
                {
                    Actor self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        self.animFrame = 0;
                        // timer is set to 100 at setup; this case does not read it.
                        self.timer = 100;
                        return true;
                    }

                    // CraftMenu.timerMode 1 starts one pass of frame 0 at the view anchor. The
                    // timerMode and Flags.flags[5] are set to -1 so it does not restart.
                    if (CraftMenu.timerMode == 1 && !self.hasFlag(-2147483640))
                    {
                        self.addFlag(-2147483640);
                        Flags.flags[5] = -1;
                        CraftMenu.timerMode = -1;
                        GameCanvas.mainActor.deathCountdown = -1;
                        self.setFrame(0);
                        holding = true;
                    }

                    if (holding)
                    {
                        // The + binds tighter than <<, so this is (scrollX + 120) << 8. With
                        // scrollX 40 that gives 160 << 8, which is 40960.
                        self.posX = Camera.scrollX + 120 << 8;
                        self.posY = Camera.scrollY + 160 << 8;

                        if (self.animation.hasFlag(4))
                        {
                            holding = false;
                            self.removeFlag(-2147483640);
                        }
                    }

                    // A positive endCountdown shows frame 1 and a zero shows frame 2, both anchored to
                    // the view. A negative value changes neither.
                    if (GameCanvas.endCountdown > 0)
                    {
                        if (!self.hasFlag(-2147483640))
                        {
                            self.addFlag(-2147483640);
                        }

                        // setFlag(8) is applied to the animation on every tick with a positive
                        // endCountdown, and updateAnim is called in this branch before the
                        // end-of-animation test.
                        self.animation.setFlag(8);

                        if (self.animFrame != 1)
                        {
                            self.setFrame(1);
                        }

                        self.posX = Camera.scrollX + 120 << 8;
                        self.posY = Camera.scrollY + 160 << 8;
                        self.updateAnim();

                        if (self.animation.hasFlag(4))
                        {
                            self.removeFlag(-2147483640);
                        }
                    }
                    else if (GameCanvas.endCountdown == 0)
                    {
                        if (!self.hasFlag(-2147483640))
                        {
                            self.addFlag(-2147483640);
                        }

                        // Frame 2 is set and anchored only once. After that the actor stays where
                        // it was placed, even if the view scrolls.
                        if (self.animFrame != 2)
                        {
                            self.setFrame(2);
                            self.posX = Camera.scrollX + 120 << 8;
                            self.posY = Camera.scrollY + 160 << 8;
                        }
                    }

                    // The end of frame 0 also clears the flag when the pass was not started
                    // through holding.
                    if (self.animFrame == 0 && self.animation.hasFlag(4))
                    {
                        self.removeFlag(-2147483640);
                    }

                    return true;
                }

                // Type 2006 is a payment target. Each payment event subtracts carriedGold from
                // remaining, and once remaining is at or below 0, the next event picks an ending
                // frame from mode.
                case 2006:
                {
                    Monster self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        // mode chooses the ending (0 frame 1, 1 frame 4, 2 frame 5). remaining is
                        // the amount still to be paid. expReward is experience granted in mode 1.
                        // hitDamage is passed to takeDamage on the player.
                        self.mode = self.getAttr(16399);
                        self.remaining = self.getAttr(16400);
                        self.expReward = self.getAttr(16401);
                        self.hitDamage = self.getAttr(16402);
                        self.animFrame = 0;
                        // carriedGold is static, so this setup also clears any amount meant for
                        // another 2006 actor.
                        carriedGold = 0;
                        return true;
                    }

                    Actor.loadBounds(self.dataIndex, Actor.scratchRectA);
                    GameCanvas.mainActor.fillBounds(1, Actor.scratchRectB);

                    // In mode 1, while still in frames below 4 and overlapped by the player, it
                    // can hurt the player by hitDamage. At the end of each animation it turns
                    // toward the player.
                    if (self.mode == 1 && self.animFrame < 4 && GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
                    {
                        if (self.inPlayerRange(GameCanvas.mainActor) && GameCanvas.mainActor.takeDamage(self.hitDamage))
                        {
                            GameCanvas.mainActor.setFrame(0);
                        }

                        if (self.animation.hasFlag(4))
                        {
                            if (self.posX > GameCanvas.mainActor.posX)
                            {
                                // Frame 2 is used when this actor is to the right of the player,
                                // that is, with the greater posX; frame 3 otherwise.
                                self.setFrame(2);
                            }
                            else
                            {
                                self.setFrame(3);
                            }
                        }
                    }
                    else if (self.mode == 1 && self.animFrame < 4 && self.animation.hasFlag(4))
                    {
                        self.setFrame(0);
                    }

                    if (self.hasFlag(1074790400))
                    {
                        // Example: with remaining 100, payments of 30 and then 80 leave 70 and
                        // then -10. The ending is chosen only on a later payment event, because a
                        // tick that pays never also runs the ending branch.
                        if (self.remaining > 0)
                        {
                            self.takeDamage(carriedGold);
                            self.remaining -= carriedGold;
                            carriedGold = 0;
                            Actor spawned = null;

                            // This re-reads the configured attribute, not remaining, so the spawn
                            // test does not change as payments come in.
                            if (self.getAttr(16400) >= 0)
                            {
                                int spawnType = GameData.actorData[GameData.actorDataOffsets[0] + 16];
                                // Shifting the sum by 7 halves it and converts it to fixed point
                                // in one step. A box from 100 to 140 gives 240 << 7, which is
                                // 30720, or 120 << 8, the centre.
                                int spawnX = Actor.scratchRectA[0] + Actor.scratchRectA[2] << 7;
                                int spawnY = Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7;
                                boolean flipped = self.getFacing() == -1;
                                spawned = Actor.spawn(spawnType, spawnX, spawnY, flipped);
                            }

                            if (spawned != null)
                            {
                                // The spawned actor gets a frame from GameUtil.randomRange(0, 6),
                                // play mode 1 and a timer of 100.
                                spawned.setFrame((byte) GameUtil.randomRange(0, 6));
                                spawned.animation.setPlayMode(1);
                                spawned.timer = 100;
                            }
                        }
                        else
                        {
                            carriedGold = 0;

                            if (self.mode == 0)
                            {
                                self.setFrame(1);
                            }
                            else if (self.mode == 1)
                            {
                                self.setFrame(4);
                                GameCanvas.mainActor.addExp(self.expReward);
                            }
                            else if (self.mode == 2)
                            {
                                self.setFrame(5);
                            }
                        }

                        self.removeFlag(1074790400);
                    }

                    // Frame 6 can be collected once. Touching it adds one to stats[24] and moves
                    // to frame 7, which is then removed when it ends.
                    if (self.animFrame == 6 && self.bodyTouches(GameCanvas.mainActor))
                    {
                        GameCanvas.mainActor.stats[24]++;
                        GameCanvas.mainActor.addMessage(0, "勇气结晶+1", (byte) 0);
                        self.setFrame(7);
                    }

                    if (self.animFrame == 5 && self.animation.hasFlag(4))
                    {
                        self.setFrame(6);
                    }

                    // Frames 1, 4 and 7 are final: each removes the actor when its animation ends.
                    if ((self.animFrame == 1 || self.animFrame == 4 || self.animFrame == 7) && self.animation.hasFlag(4))
                    {
                        self.remove(false);
                    }

                    return true;
                }

                // Type 2009 is a pulling attack. Its setup does not return, so it already runs the
                // attack code on the same tick when flag -2147483640 is set.
                case 2009:
                {
                    Actor self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        self.stats[4] = self.getAttr(16399);
                        self.setFrame(0);
                        cameraLocked = true;
                    }

                    // The player is moved 5 whole units (1280) toward this actor's x on every tick
                    // while the flag is set. Hits come from attackTouches, for stats[4] damage.
                    if (self.hasFlag(-2147483640))
                    {
                        if (GameCanvas.mainActor.posX > self.posX)
                        {
                            GameCanvas.mainActor.posX -= 1280;
                        }
                        else
                        {
                            GameCanvas.mainActor.posX += 1280;
                        }

                        if (self.attackTouches(GameCanvas.mainActor))
                        {
                            GameCanvas.mainActor.takeDamage(self.stats[4]);
                        }

                        if (self.animation.hasFlag(4))
                        {
                            cameraLocked = false;
                            self.remove(false);
                        }
                    }

                    return true;
                }

                // Type 2010 is a falling hazard. It drops under moveWithCollision, switches to
                // frame 1 on touch, on age or on tile 17, and is removed when frame 1 ends or when
                // it grows too old.
                case 2010:
                {
                    Monster self = this;

                    if (hasFlag(1074266112))
                    {
                        self.ageTicks = 0;
                        self.removeFlag(1074266112);
                        // Damage is a fifth of the player's stats[1], rounded down by integer
                        // division: 250 gives 50, and 254 also gives 50.
                        self.stats[4] = GameCanvas.mainActor.stats[1] / 5;
                        self.setFrame(0);
                    }

                    if (self.animFrame == 0 && (self.bodyTouches(GameCanvas.mainActor) || self.ageTicks > 40))
                    {
                        self.setFrame(1);
                    }

                    self.moveWithCollision();
                    // Tiles are 16 whole units. With posX at 1000 units this is tile 62. tileY is
                    // taken 1 unit past posY, so posY at 319 units gives (320) / 16, which is 20.
                    int tileX = (self.posX >> 8) / 16;
                    int tileY = ((self.posY >> 8) + 1) / 16;

                    // Tile 17 at that cell or the one after it in y forces frame 1 and zeroes
                    // velY.
                    if (DataLoader.tileAt(tileX, tileY) == 17 || DataLoader.tileAt(tileX, tileY + 1) == 17)
                    {
                        self.setFrame(1);
                        self.velY = 0;
                    }

                    if (self.attackTouches(GameCanvas.mainActor) && GameCanvas.mainActor.takeDamage(self.stats[4]))
                    {
                        GameCanvas.mainActor.setFrame(0);
                    }

                    // With short-circuit evaluation, ageTicks only advances on ticks where frame
                    // 1 has not finished. The actor is removed once that count goes past 50, even
                    // if frame 1 never ends.
                    if (self.animFrame == 1 && self.animation.hasFlag(4) || self.ageTicks++ > 50)
                    {
                        self.remove(false);
                    }

                    return true;
                }

                // Type 2011 is a launch pad. A rider standing on it is sent off in state 6 with
                // velY set to launchSpeed.
                case 2011:
                {
                    Monster self = this;

                    if (hasFlag(1074266112))
                    {
                        self.removeFlag(1074266112);
                        // Both an attribute of 6 and one of -6 give -1536.
                        self.launchSpeed = -Math.abs(self.getAttr(16399) << 8);
                        self.setFrame(0);
                        return true;
                    }

                    GameCanvas.mainActor.touches(self);

                    if (GameCanvas.mainActor.target != null && GameCanvas.mainActor.target == self)
                    {
                        GameCanvas.mainActor.posY = self.posY + (self.animation.boxes[1] << 8);
                        self.setFrame(1);

                        if (self.animFrame == 1)
                        {
                            // A fresh press of the dirKey(false) direction calls bounceBack on the
                            // rider before any launch.
                            if (KeyState.isNewlyPressed(GameCanvas.mainActor.dirKey(false)))
                            {
                                GameCanvas.mainActor.bounceBack();
                            }

                            // With the key from dirKey(true) neither pressed nor held, and
                            // stats[37] at 0, either key from diagKey launches at once and
                            // returns.
                            if (!KeyState.isNewlyPressed(GameCanvas.mainActor.dirKey(true))
                                    && !KeyState.isHeld(GameCanvas.mainActor.dirKey(true)))
                            {
                                // stats[37] must be 0 for the diagonal keys to have effect. When
                                // it is not 0, the code falls through to the plain launch below.
                                if (self.stats[37] == 0)
                                {
                                    if (KeyState.isNewlyPressed(GameCanvas.mainActor.diagKey(true))
                                            || KeyState.isHeld(GameCanvas.mainActor.diagKey(true)))
                                    {
                                        GameCanvas.mainActor.changeState(6, -1, false);
                                        GameCanvas.mainActor.setFrame(PlayerUnit.stateAnims[6][3]);
                                        GameCanvas.mainActor.velY = self.launchSpeed;
                                        self.setFrame(0);
                                        return true;
                                    }

                                    if (KeyState.isNewlyPressed(GameCanvas.mainActor.diagKey(false))
                                            || KeyState.isHeld(GameCanvas.mainActor.diagKey(false)))
                                    {
                                        GameCanvas.mainActor.bounceBack();
                                        GameCanvas.mainActor.changeState(6, -1, false);
                                        GameCanvas.mainActor.setFrame(PlayerUnit.stateAnims[6][3]);
                                        GameCanvas.mainActor.velY = self.launchSpeed;
                                        self.setFrame(0);
                                        return true;
                                    }
                                }
                            }
                            else
                            {
                                // Holding the dirKey(true) direction adds horizontal speed of
                                // facing << 11. A facing of 1 gives 2048, which is 8 whole units
                                // per tick.
                                GameCanvas.mainActor.velX = GameCanvas.mainActor.getFacing() << 11;
                            }

                            // Every path through frame 1 launches, so a rider never stays on the
                            // pad. The branches above only choose bounceBack, the horizontal
                            // speed, the last argument to changeState and the player's frame.
                            GameCanvas.mainActor.changeState(6, -1, true);
                            GameCanvas.mainActor.velY = self.launchSpeed;
                            self.setFrame(0);
                        }
                    }

                    return true;
                }

                default:
                    return true;
            }
        }
    }

    /**
     * Spawns waves of four actors at random intervals, kills the player if the player gets within
     * 50 units of it on y, and moves itself, the view bounds and the camera by one unit per tick
     * while Flags.flags[12] is positive and Camera.scrollY is above 1. All of its state is static,
     * so any two spawners share one timer and one spawnBase.
     */
    private void updateRisingSpawner()
    {
        if (hasFlag(1074266112))
        {
            removeFlag(1074266112);
            // Setup takes Camera.viewBounds as spawnBase by reference and copies its four values
            // into Camera.mapBounds.
            System.arraycopy(spawnBase = Camera.viewBounds, 0, Camera.mapBounds, 0, 4);
            spawnPending = false;
            spawnTimer = 0;
            active = true;
            return;
        }

        PlayerUnit player = GameCanvas.mainActor;
        ++spawnTimer;

        if (spawnInterval == 0)
        {
            spawnInterval = GameUtil.randomRange(50, 80);
        }

        // With an interval of 60, the wave is spawned on the 61st tick, and a fresh interval is
        // drawn on the tick after.
        if (spawnTimer > spawnInterval)
        {
            spawnInterval = 0;
            spawnTimer = 0;
            spawnPending = true;
        }

        if (spawnPending)
        {
            spawnPending = false;
            int ascending = 0;

            // A 50% roll chooses whether frames run 0, 1, 2, 3 from left to right or 3, 2, 1, 0.
            if (GameUtil.rollPercent(50))
            {
                ascending = 1;
            }

            int i = 0;

            while (i < 4)
            {
                Actor spawned;

                // The + binds tighter than <<, so x is (spawnBase[0] + 15 + i * 70) << 8, placing
                // the four actors at offsets 15, 85, 155 and 225. y is 150 whole units less than
                // this actor's posY.
                if ((spawned = Actor.spawn(getAttr(16399), spawnBase[0] + 15 + i * 70 << 8, (posY >> 8) - 150 << 8, getFacing() == -1)) != null)
                {
                    if (ascending != 0)
                    {
                        spawned.setFrame((byte) i);
                    }
                    else
                    {
                        spawned.setFrame((byte) (3 - i));
                    }

                    // Updating the new actor at once lets it act on the tick it is spawned.
                    spawned.update();
                }

                ++i;
            }
        }

        // Example: with the spawner at 500 units, a player at 450 or more is killed. The action 4
        // test stops this from firing again on each tick while the player is in that state.
        if (player.posY >> 8 >= (posY >> 8) - 50 && player.action != 4)
        {
            player.stats[0] = 0;
            player.changeState(4, -1, true);
            return;
        }

        if (Camera.scrollY > 1 && Flags.flags[12] > 0)
        {
            if (!active)
            {
                return;
            }

            // A player within 30 units of the view's top edge is pushed 8 units (2048) toward
            // positive y.
            if (player.posY < Camera.scrollY + 30 << 8)
            {
                player.posY += 2048;
            }

            // The spawner moves 1 unit per tick, and the camera is set 183 units (160 + 23) less
            // than it. The map bounds take the map's full width, and their top and bottom move by
            // 1 unit per tick.
            posY -= 256;
            spawnBase[1]--;
            Camera.cameraY = (posY >> 8) - 160 - 23;
            Camera.boundsLocked = true;
            Camera.mapBounds[0] = 0;
            Camera.mapBounds[1]--;
            Camera.mapBounds[2] = (short) (Background.map.width - 1);
            Camera.mapBounds[3]--;
            return;
        }

        // Once the view reaches the top, active is cleared. Later ticks then skip the rising code
        // until the next setup.
        if (Camera.scrollY <= 1)
        {
            active = false;
        }
    }

    /**
     * Returns true when, on either axis, both edges of curBox are at or below homeBox's edges, or
     * both are at or above them. Example: home x from 100 to 140 and current x from 90 to 130
     * gives true, because 90 is at most 100 and 130 is at most 140.
     */
    private boolean isPastHomeBox()
    {
        if (curBox[0] <= homeBox[0] && curBox[2] <= homeBox[2] || curBox[0] >= homeBox[0] && curBox[2] >= homeBox[2]
                || curBox[1] <= homeBox[1] && curBox[3] <= homeBox[3] || curBox[1] >= homeBox[1] && curBox[3] >= homeBox[3])
        {
            return true;
        }

        return false;
    }

    /**
     * Locks the camera to this zone's data box while the player is inside it, and unlocks the
     * camera once the linked enemies are gone and the player has reached either side edge. It also
     * keeps phase and Actor.pendingFlags up to date.
     */
    private void updateLockArea()
    {
        if (hasFlag(1074266112))
        {
            // counters[0] and counters[1] enable the two zone checks, and counters[2] to
            // counters[5] hold the dataIndex values of up to four linked enemies.
            counters[0] = getAttr(16399);
            counters[1] = getAttr(16400);
            counters[2] = getAttr(16401);
            counters[3] = getAttr(16402);
            counters[4] = getAttr(16403);
            counters[5] = getAttr(16404);
            counters[6] = getAttr(16405);
            removeFlag(1074266112);
            phase = 1;
        }

        Actor player = GameCanvas.mainActor;

        if (counters[0] > 0)
        {
            player.fillBounds(1, Actor.scratchRectA);
            Actor.loadBounds(dataIndex, Actor.scratchRectB);

            // While the player is outside the box, the method returns here, so neither the enemy
            // check nor the unlock is reached.
            if (!GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
            {
                return;
            }

            // The bounds are copied only when nothing has locked them yet, so a lock already in
            // place keeps its bounds.
            if (!Camera.boundsLocked)
            {
                System.arraycopy(Actor.scratchRectB, 0, Camera.mapBounds, 0, 4);
                Actor.loadBounds(dataIndex, savedViewBox);
            }

            phase = 2;
            Camera.boundsLocked = true;
        }

        if (counters[1] > 0)
        {
            player.fillBounds(1, Actor.scratchRectA);
            Actor.loadBounds(dataIndex, Actor.scratchRectB);

            if (!GameUtil.rectsOverlap(Actor.scratchRectA, Actor.scratchRectB))
            {
                return;
            }

            if (!Camera.boundsLocked)
            {
                System.arraycopy(Actor.scratchRectB, 0, Camera.mapBounds, 0, 4);
                Actor.loadBounds(dataIndex, savedViewBox);
            }

            if (phase == 1 || phase == 2)
            {
                phase += 2;
            }

            Camera.boundsLocked = true;
        }

        // With both switches negative, the zone never locks, unlocks or checks enemies.
        if (counters[0] < 0 && counters[1] < 0)
        {
            return;
        }

        // stays 1 while none of the linked enemies is alive
        int allCleared = 1;
        int slot = 0;

        while (slot < 4)
        {
            // A slot holding 0 or a negative value links no enemy.
            if (counters[slot + 2] > 0)
            {
                // This walks the live actor list from GameCanvas.firstActor through nextActor
                // until it reaches a negative index.
                for (int index = GameCanvas.firstActor; index >= 0; index = GameCanvas.nextActor[index])
                {
                    Actor other;

                    // One Enemy whose dataIndex matches is enough to keep the zone locked.
                    if ((other = GameCanvas.actors[index]) instanceof Enemy && other.dataIndex == counters[slot + 2])
                    {
                        allCleared = 0;
                        break;
                    }
                }
            }

            ++slot;
        }

        if (allCleared != 0)
        {
            if (phase == 2 || phase == 4)
            {
                phase--;
            }

            // Clearing pendingFlags drops any frame value that an earlier tick ORed in below.
            Actor.pendingFlags = 0;

            // The camera is unlocked only when the player stands within 18 units of the left or
            // right bound. Otherwise it stays locked after the enemies are cleared.
            if (GameCanvas.mainActor.posX >> 8 <= Camera.mapBounds[0] + 18)
            {
                Camera.boundsLocked = false;
                return;
            }

            if (GameCanvas.mainActor.posX >> 8 >= Camera.mapBounds[2] - 18)
            {
                Camera.boundsLocked = false;
                return;
            }

            Camera.boundsLocked = true;
            return;
        }

        // While linked enemies are alive, the current animFrame is ORed into bits 24 and up of
        // Actor.pendingFlags.
        Actor.pendingFlags |= animFrame << 24;
    }

    public final void paint(Graphics graphics)
    {
        // Type 2005 draws from GameData.frames. The shared static Animation.frames table is
        // swapped in for the draw and restored right after, so other actors still draw from the
        // usual table.
        if (2005 == GameData.classTypes[classId])
        {
            Frame[] saved = Animation.frames;
            Animation.frames = GameData.frames;
            super.paint(graphics);
            Animation.frames = saved;
        }
        else
        {
            super.paint(graphics);
        }
    }
}

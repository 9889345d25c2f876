/*
 * A moving actor whose per-frame behaviour is chosen by its class type in GameData.classTypes.
 * Type 998 moves, then scans the GameCanvas actor list: it reacts to actors of types 2006 and 2007
 * and damages the first enemy it touches, then removes itself. It also removes itself when blocked
 * by a wall or offscreen. Types 2008 and 5 instead damage the main actor on contact. Shared state
 * includes the GameCanvas actor arrays, Monster.carriedGold and the flags the actors exchange.
 */
package unnamed;

import game.GameCanvas;
import game.GameUtil;
import javax.microedition.lcdui.Graphics;

public final class CombatUnit extends Actor {

    /**
     * Actors with class flag 8 also lose their bounds and flags and get mask bits 0x1000001. Every
     * stat is then zeroed and stats[37] set to -1 before the base reset runs.
     */
    public final void reset() {
        if (hasClassFlag(8)) {
            clearBounds();
            clearFlags();
            collisionMask |= 0x1000001;
        }
        for (int i = 0; i < stats.length; i++) stats[i] = 0;
        stats[37] = -1;
        super.reset();
    }

    /**
     * Returns false only when the base update does; every other path clears initialized and
     * returns true.
     */
    public final boolean update() {
        if (!super.update()) return false;

        switch (GameData.classTypes[classId]) {

            case 998:
                // The frame this flag is seen, the flags are swapped and movement is skipped until
                // the next update.
                if (hasFlag(1074266112)) {
                    addFlag(-2147483640);
                    removeFlag(1074266112);
                    removeFlag(-2147483616);
                    break;
                }
                moveWithCollision();
                int idx = GameCanvas.firstActor;
                // Walks the linked actor list through nextActor until the -1 terminator.
                while (idx != -1) {
                    Actor other = GameCanvas.actors[idx];
                    if (GameData.classTypes[other.classId] == 2006) {
                        if (bodyTouches(other) && Monster.carriedGold == 0 &&
                                (other.animFrame == 0 || other.animFrame == 2 || other.animFrame == 3)) {
                            // Example: main actor stats[4] = 100 gives 100 plus randomRange(-10,
                            // 10), halved by the shift, so about 45 to 55.
                            Monster.carriedGold = (GameCanvas.mainActor.stats[4] +
                                    GameUtil.randomRange(-(GameCanvas.mainActor.stats[4] / 10), GameCanvas.mainActor.stats[4] / 10)) >> 1;
                            other.addFlag(1074790400);
                            other.onHit();
                            remove(false);
                            // This break leaves only the scan; the wall and offscreen checks below
                            // still run.
                            break;
                        }
                    } else if (GameData.classTypes[other.classId] == 2007) {
                        if (bodyTouches(other)) {
                            other.addFlag(1074790400);
                            other.onHit();
                            remove(false);
                            break;
                        }
                    }
                    if (other instanceof Enemy && bodyTouches(other)) {
                        // A delayed or dead enemy ends the update early without removing this
                        // actor, so the wall and offscreen checks are skipped this frame.
                        if (other.delay > 0 || other.stats[0] <= 0) {
                            initialized = false;
                            return true;
                        }
                        int dmg = stats[4];
                        if (other.animFrame == Enemy.actionTable[12][0] || other.animFrame == Enemy.actionTable[13][0]) {
                            initialized = false;
                            return true;
                        }
                        if (other.hasFlag(-2147483640)) {
                            if (other.takeDamage(dmg)) {
                                other.healthBarTimer = 50;
                                // After damage lands, a successful resist roll clears the flag.
                                // Otherwise types 801 and 802 take pendingAction only while their
                                // action is 1, and other types take it whenever it is set.
                                if (other.resistChance > 0 && GameUtil.rollPercent(other.resistChance)) {
                                    other.removeFlag(1074790400);
                                } else if (GameData.classTypes[other.classId] != 801 && GameData.classTypes[other.classId] != 802) {
                                    if (pendingAction != -1) other.setFrame(pendingAction);
                                } else if (other.action == 1 && pendingAction != -1) {
                                    other.setFrame(pendingAction);
                                }
                            }
                            // The hit callback and removal happen whether or not takeDamage
                            // returned true.
                            other.onHit();
                            remove(false);
                            // only the first enemy hit is handled
                            break;
                        } else {
                            initialized = false;
                            return true;
                        }
                    }
                    idx = GameCanvas.nextActor[idx];
                }
                if (wallFront) {
                    remove(false);
                }
                if (isOffscreen(40, 40)) {
                    if (Flags.flags[11] == 7) {
                        PlayerUnit.tutorialStepDone = true;
                    }
                    remove(false);
                }
                break;

            case 2008:
            case 5:
                if (hasFlag(1074266112)) {
                    addFlag(-2147483640);
                    removeFlag(1074266112);
                    removeFlag(-2147483616);
                    // Zero horizontal velocity faces -1.
                    if (velX > 0) animation.setDirection(1);
                    else animation.setDirection(-1);
                    break;
                }
                moveWithCollision();
                if (bodyTouches(GameCanvas.mainActor)) {
                    if (getAttr(16400) >= 0) {
                        // Addition binds tighter than the shift, so the sum is shifted: elements
                        // 10 and 20 give 30 << 7 = 3840.
                        Actor.spawn(getAttr(16400),
                                Actor.scratchRectA[2] + Actor.scratchRectA[0] << 7,
                                Actor.scratchRectA[3] + Actor.scratchRectA[1] << 7,
                                getFacing() == -1);
                    }
                    // The main actor is reset to frame 0 only when takeDamage reports true.
                    if (GameCanvas.mainActor.takeDamage(stats[4])) {
                        GameCanvas.mainActor.setFrame(0);
                    }
                    remove(false);
                }
                if (isOffscreen(40, 40)) {
                    remove(false);
                }
                break;
        }

        initialized = false;
        return true;
    }

    public final void remove(boolean skip) {
        super.remove(skip);
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }
}

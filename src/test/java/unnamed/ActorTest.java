/*
 * Each test rebuilds a small world by hand before it runs: setUp writes four 24-short scene
 * records, a two-entry class table and an 80-slot actor pool whose free list runs 0, 1, ... 79,
 * and the tests then call the pool, keyframe and damage methods directly and check the slots,
 * links and stats they leave. spawnActor and despawnActor change shared static arrays, so setUp
 * must run before each test. The pool's private fields prevActor and freeActorHead are set through
 * reflection. The font device and the fixed roll are installed once per class, before any
 * GameCanvas code runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.GameCanvas;
import game.TestDevice;

/**
 * The actor pool (GameCanvas.spawnActor/despawnActor), scene-script keyframes (stepKeyframe), and
 * damage and invincibility (the level-up is PlayerUnitTest's).
 */
public class ActorTest {

    /**
     * Each scene record takes 24 shorts of GameData.actorData: short 0 is the class, short 2 the
     * flag word and short 8 the x in pixels.
     */
    private static final int RECORD = 24;

    @BeforeClass
    public static void setUpDevice() throws Exception {
        TestDevice.installFonts();
        // Every roll is 50, so the dodge check in the damage test gives the same result on each
        // run.
        TestDevice.setRoll(50);
    }

    @AfterClass
    public static void restore() {
        // mainActor is static, so the PlayerUnit built by setUp is dropped when the class is done.
        GameCanvas.mainActor = null;
    }

    /** Four scene records of class 1 (AI type 9: a plain Actor); record i has flags flags[i]. */
    @Before
    public void setUp() throws Exception {
        // Record 2 carries bit 8 (0x100), which makes despawn refuse it; record 3 carries 2, which
        // blocks an unforced spawn.
        short[] flags = {0, 0, 0x100, 2};
        GameData.sceneLength = flags.length;
        // One more offset than records, so record i spans offsets[i] to offsets[i + 1]; for
        // example, record 3 spans 72 to 96.
        GameData.actorDataOffsets = new short[flags.length + 1];
        GameData.actorData = new short[flags.length * RECORD];
        for (int i = 0; i <= flags.length; i++) {
            GameData.actorDataOffsets[i] = (short) (i * RECORD);
        }
        for (int i = 0; i < flags.length; i++) {
            GameData.actorData[i * RECORD] = 1;
            GameData.actorData[i * RECORD + 2] = flags[i];
            // Record i stands at x 10 * i, so record 1 spawns with posX 10 << 8.
            GameData.actorData[i * RECORD + 8] = (short) (10 * i);
        }
        GameData.classAnimIds = new short[]{-1, -1};
        // Class 1 is type 9 and has no animation (-1).
        GameData.classTypes = new short[]{0, 9};
        GameData.classFlags = new byte[2];
        // actorSlot maps a record to its pool slot; -1 means the record is not spawned.
        GameCanvas.actorSlot = new short[]{-1, -1, -1, -1};
        GameCanvas.activeScene = -1;
        GameCanvas.mainActor = new PlayerUnit();
        // the free list 0 -> 1 -> ... -> 79, as GameCanvas.resetWorld builds it
        int[] prev = new int[80];
        for (int i = 0; i < 80; i++) {
            GameCanvas.actors[i] = new Actor();
            GameCanvas.actors[i].slotIndex = -1;
            GameCanvas.nextActor[i] = i + 1;
            prev[i] = i - 1;
        }
        GameCanvas.nextActor[79] = -1;
        // The active list starts empty; spawnActor links each new actor in front of it.
        GameCanvas.firstActor = -1;
        setStatic("prevActor", prev);
        setStatic("freeActorHead", Integer.valueOf(0));
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void poolTakesFreeSlotsAndReusesReleasedOnes() {
        // Spawns take the free head, so the first gets slot 0 and the second slot 1.
        Actor a = GameCanvas.spawnActor(0, false);
        Actor b = GameCanvas.spawnActor(1, false);
        assertEquals(0, a.slotIndex);
        assertEquals(1, b.slotIndex);
        assertEquals(1, b.dataIndex);
        assertEquals(10 << 8, b.posX);
        assertEquals(1, GameCanvas.actorSlot[1]);
        // newest first in the active list
        assertEquals(1, GameCanvas.firstActor);
        assertEquals(0, GameCanvas.nextActor[1]);

        // despawnActor returns the actor it unlinked, so slot 1, now the only active one, has no
        // next.
        assertSame(a, GameCanvas.despawnActor(0));
        assertEquals(-1, a.slotIndex);
        assertEquals(-1, GameCanvas.actorSlot[0]);
        assertEquals(-1, GameCanvas.nextActor[1]);
        // the released slot is the free head again
        Actor c = GameCanvas.spawnActor(2, false);
        assertEquals(0, c.slotIndex);
        assertEquals(0, GameCanvas.actorSlot[2]);

        // flag bit 8 keeps the actor: despawn fails and the lists stay
        assertNull(GameCanvas.despawnActor(0));
        assertEquals(0, c.slotIndex);
        assertEquals(0, GameCanvas.firstActor);
    }

    @Test
    public void removedOrBlockedRecordsNeedForceToSpawn() {
        // record 3 holds flag value 2
        assertNull(GameCanvas.spawnActor(3, false));
        assertEquals(-1, GameCanvas.firstActor);
        // Forcing skips the flag check and takes the free head, slot 0.
        assertEquals(0, GameCanvas.spawnActor(3, true).slotIndex);

        Actor a = GameCanvas.spawnActor(0, false);
        // remove(false) frees the slot and sets bit 2 in the record's flag word, so a later
        // unforced spawn of record 0 returns null.
        a.remove(false);
        assertEquals(-1, a.slotIndex);
        assertEquals(-1, GameCanvas.actorSlot[0]);
        assertEquals(2, GameData.actorData[2] & 2);
        assertNull(GameCanvas.spawnActor(0, false));
    }

    /**
     * A keyframe is 9 bytes: the step big-endian at 0 and 1, the action at 2, x and y big-endian
     * at 4 to 7 and the flags at 8; this helper leaves byte 3 zero.
     */
    private static void keyframe(byte[] script, int index, int step, int action, int x, int y, int flags) {
        int o = index * 9;
        script[o] = (byte) (step >> 8);
        script[o + 1] = (byte) step;
        script[o + 2] = (byte) action;
        script[o + 4] = (byte) (x >> 8);
        script[o + 5] = (byte) x;
        script[o + 6] = (byte) (y >> 8);
        script[o + 7] = (byte) y;
        script[o + 8] = (byte) flags;
    }

    /**
     * stepKeyframe reads the scene step and timer from GameCanvas statics, so both are set before
     * the call.
     */
    private static void step(Actor actor, int sceneStep, int sceneTimer) {
        GameCanvas.sceneStep = sceneStep;
        GameCanvas.sceneTimer = sceneTimer;
        actor.stepKeyframe();
    }

    @Test
    public void sceneScriptStepsKeyframesAndInterpolates() {
        byte[] script = new byte[27];
        // Step 2 sits at (100, 40), step 4 at (160, 70) with flag 1, and step 6 repeats that spot
        // with flag 8.
        keyframe(script, 0, 2, 5, 100, 40, 0);
        keyframe(script, 1, 4, 6, 160, 70, 1);
        keyframe(script, 2, 6, 6, 160, 70, 8);
        // Scene 0 holds this one script, which the actor of class 1 reads while activeScene is 0.
        GameData.groupData = new byte[][][]{{script}};
        GameCanvas.activeScene = 0;
        Actor actor = new Actor();
        actor.classId = 1;
        actor.animState = 0;
        actor.keyframe = 0;

        step(actor, 2, 6);
        assertEquals(100 << 8, actor.posX);
        assertEquals(40 << 8, actor.posY);
        assertEquals(5, actor.animFrame);
        assertTrue(actor.hasFlag(-2147483640));
        // step 2 to 4 lasts 6 timer ticks: timer 9 is half way
        step(actor, 3, 9);
        // Timer 6 to 12 spans the move, so at 9 the actor is 3 of 6 ticks in: x = 100 + 60 * 3 / 6
        // = 130 and y = 40 + 30 * 3 / 6 = 55.
        assertEquals(130 << 8, actor.posX);
        assertEquals(55 << 8, actor.posY);
        step(actor, 4, 12);
        assertEquals(1, actor.keyframe);
        assertEquals(160 << 8, actor.posX);
        assertEquals(6, actor.animFrame);
        // Keyframe flag 1 turns the actor to face -1.
        assertEquals(-1, actor.getFacing());
        // flag 8 ends the part
        step(actor, 6, 18);
        assertEquals(2, actor.keyframe);
        assertEquals(-1, actor.animState);
    }

    @Test
    public void damageIsCutByDefenceAndClampedAndDodged() {
        Actor actor = new Actor();
        actor.stats[0] = 100;
        actor.stats[1] = 100;
        actor.stats[5] = 25;
        // Defence 25 cuts the 40 by a quarter, to 30, leaving 70.
        assertTrue(actor.takeDamage(40));
        assertEquals(70, actor.stats[0]);
        assertTrue(actor.hasFlag(1074790400));
        // Negative damage heals, and health is held at the maximum in stats[1], 100.
        assertTrue(actor.takeDamage(-50));
        assertEquals(100, actor.stats[0]);
        // Damage past the remaining health leaves 0, not a negative value.
        assertTrue(actor.takeDamage(500));
        assertEquals(0, actor.stats[0]);

        actor.stats[0] = 100;
        // With avoidance 50 against the fixed roll of 50 the hit is dodged: takeDamage still
        // returns true, avoided is set and health stays 100.
        actor.avoidance = 50;
        assertTrue(actor.takeDamage(40));
        assertTrue(actor.avoided);
        assertEquals(100, actor.stats[0]);
    }

    @Test
    public void playerIsInvincibleWhileDelayRuns() {
        PlayerUnit player = GameCanvas.mainActor;
        player.stats[0] = 100;
        player.stats[1] = 100;
        // No damage lands while delay is above 0; the third decrement leaves delay at 0 rather
        // than going negative.
        player.delay = 2;
        assertFalse(player.takeDamage(10));
        player.decrementDelay();
        assertFalse(player.takeDamage(10));
        assertEquals(100, player.stats[0]);
        player.decrementDelay();
        player.decrementDelay();
        assertEquals(0, player.delay);
        assertTrue(player.takeDamage(10));
        assertEquals(90, player.stats[0]);
    }
}

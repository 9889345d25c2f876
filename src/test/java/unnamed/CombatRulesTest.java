package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.GameCanvas;
import game.TestDevice;

/**
 * The combat rules of the actor classes: projectiles 998 and 5, pickup 7, melee enemy 100, flying
 * shooter 101 and gold carrier 2006, on a 20 x 20 tile map with ground at row 10 and a wall at column 15.
 */
public class CombatRulesTest {

    // class slots of the class table built below
    private static final int PLAYER = 0, SHOT = 1, MELEE = 2, ENEMY_SHOT = 3, PICKUP = 4, FLYER = 5, CARRIER = 6;
    private static final short[] CLASS_IDS = {0, 998, 100, 5, 7, 101, 2006};
    private static final byte[] CLASS_FLAGS = {0, 8, 9, 8, 0, 1, 0};
    private static final int RECORD = 52;

    private PlayerUnit player;
    private int records;

    @BeforeClass
    public static void setUpDevice() throws Exception {
        TestDevice.installFonts();
        // Every roll is 50 of 0..100: no dodge, no resist.
        TestDevice.setRoll(50);
    }


    @Before
    public void setUp() throws Exception {
        // Every action is one 2-tick step with a 16 x 16 body box standing on the origin.
        Animation anim = new Animation();
        anim.weightOffsets = new short[33];
        anim.pairTable = new short[64];
        for (int a = 0; a < 32; a++) {
            anim.weightOffsets[a + 1] = (short) (a + 1);
            anim.pairTable[2 * a + 1] = 2;
        }
        anim.keyOffsets = new short[]{0, 0};
        anim.boxA = new short[]{-8, -16, 8, 0};
        anim.boxB = new short[4];
        GameData.animations = new Animation[]{anim};
        GameData.classAnimIds = new short[CLASS_IDS.length];
        GameData.classTypes = CLASS_IDS;
        GameData.classFlags = CLASS_FLAGS;

        DataLoader.columns = 20;
        DataLoader.rows = 20;
        DataLoader.tiles = new byte[400];
        for (int i = 0; i < 20; i++) {
            DataLoader.tiles[10 * 20 + i] = 10;
            DataLoader.tiles[i * 20 + 15] = 10;
        }
        Camera.viewBounds = new short[]{0, 0, 320, 320};
        Flags.flags = new int[64];
        GameCanvas.currentState = 4;
        GameCanvas.activeScene = -1;
        // after GameCanvas's static block, which clears the map
        new Background(DataLoader.getInstance());
        GameData.actorData = new short[8 * RECORD];
        GameData.actorDataOffsets = new short[9];
        GameCanvas.actorSlot = new short[8];
        records = 0;

        player = new PlayerUnit();
        player.animation = new Sprite(anim);
        player.stats[0] = player.stats[1] = 1000;
        player.posX = 40 << 8;
        player.posY = 159 << 8;
        player.slotIndex = 0;
        player.dataIndex = -1;
        GameCanvas.mainActor = player;
        GameCanvas.actors[0] = player;
        GameCanvas.firstActor = 0;
        GameCanvas.nextActor[0] = -1;
        PlayerUnit.items.clear();
        PlayerUnit.bagItems.clear();
    }

    /** Adds a scene record and its actor at the end of the actor list, as a forced spawn would. */
    private Actor place(Actor actor, int classSlot, int x, int y, int type) throws Exception {
        int index = records++;
        int at = index * RECORD;
        GameData.actorDataOffsets[index] = (short) at;
        GameData.actorDataOffsets[index + 1] = (short) (at + RECORD);
        short[] rec = GameData.actorData;
        rec[at] = (short) classSlot;
        rec[at + 2] = 12;
        rec[at + 5] = -1;
        rec[at + 8] = (short) x;
        rec[at + 9] = (short) y;
        rec[at + 15] = (short) type;
        rec[at + 16] = -1;
        int slot = index + 1;
        actor.slotIndex = -1;
        assertTrue(actor.setup(slot, index, true));
        actor.reset();
        GameCanvas.actors[slot] = actor;
        GameCanvas.actorSlot[index] = (short) slot;
        int last = 0;
        while (GameCanvas.nextActor[last] >= 0) {
            last = GameCanvas.nextActor[last];
        }
        GameCanvas.nextActor[last] = slot;
        GameCanvas.nextActor[slot] = -1;
        int[] prev = (int[]) field("prevActor").get(null);
        prev[slot] = last;
        field("freeActorHead").setInt(null, -1);
        return actor;
    }

    private static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void tick(Actor actor) {
        actor.updateAnim();
        actor.update();
    }

    private static boolean removed(Actor actor) {
        return actor.slotIndex < 0;
    }

    @Test
    public void playerShotHitsOnlyTheFirstEnemyItMeetsAndStopsAtAWall() throws Exception {
        Actor shot = place(new CombatUnit(), SHOT, 100, 159, 0);
        Actor first = place(new Enemy(), MELEE, 104, 159, 0);
        Actor second = place(new Enemy(), MELEE, 98, 159, 0);
        first.stats[0] = second.stats[0] = first.stats[1] = second.stats[1] = 100;
        shot.stats[4] = 30;
        tick(shot);
        tick(shot);
        assertEquals(70, first.stats[0]);
        assertEquals(100, second.stats[0]);
        assertTrue(removed(shot));

        Actor wallShot = place(new CombatUnit(), SHOT, 200, 159, 0);
        wallShot.velX = 8 << 8;
        for (int i = 0; i < 20 && !removed(wallShot); i++) {
            tick(wallShot);
        }
        assertTrue(removed(wallShot));
        assertTrue((wallShot.posX >> 8) > 200 && (wallShot.posX >> 8) + 8 <= 240);
    }

    @Test
    public void playerHitsOnWhenNoSlotIsLeftForItsSparks() throws Exception {
        Animation anim = GameData.animations[0];
        anim.boxB = new short[]{0, -16, 24, 0}; // an attack box
        anim.timing = new byte[160];
        for (int i = 4; i < 160; i += 5) {
            anim.timing[i] = 1; // every step attacks
        }
        Actor enemy = place(new Enemy(), MELEE, 56, 159, 1);
        tick(enemy);
        enemy.stats[0] = enemy.stats[1] = 1000;
        player.stats[4] = 10;
        strike(enemy); // no actor slot is free for the spark
        assertTrue(enemy.stats[0] < 1000);

        // a critical hit throws two sparks; one slot is free
        int hp = enemy.stats[0];
        player.stats[6] = 100;
        GameCanvas.nextActor[7] = -1;
        field("freeActorHead").setInt(null, 7);
        enemy.delay = 0;
        strike(enemy);
        assertTrue(enemy.stats[0] < hp);
    }

    /** The player's first combo step on the ground, then the enemy's update that takes the hit. */
    private void strike(Actor enemy) {
        player.setAction(3);
        player.setFrame(19);
        player.onGround = true;
        player.update();
        tick(enemy);
    }

    @Test
    public void enemyShotDamagesThePlayerAndIsGone() throws Exception {
        Actor shot = place(new CombatUnit(), ENEMY_SHOT, 44, 159, 0);
        shot.stats[4] = 40;
        tick(shot);
        tick(shot);
        assertEquals(960, player.stats[0]);
        assertTrue(removed(shot));
    }

    @Test
    public void enemyShotThrowsItsOwnSparkOnThePlayer() throws Exception {
        Actor shot = place(new CombatUnit(), ENEMY_SHOT, 44, 159, 0);
        place(new Monster(), PICKUP, 200, 159, 0);
        // the shot's spark is record 1; the player, with no record, reads 0 there
        GameData.actorData[16] = 1;
        GameCanvas.nextActor[7] = -1;
        field("freeActorHead").setInt(null, 7);
        tick(shot);
        tick(shot);
        assertEquals(PICKUP, GameCanvas.actors[7].classId);
    }

    @Test
    public void flyingShooterFiresAlongItsAim() throws Exception {
        GameData.animations[0].boxB = new short[]{-4, -10, 4, 0}; // an attack box
        Actor flyer = place(new Enemy(), FLYER, 100, 105, 1);
        place(new CombatUnit(), ENEMY_SHOT, 200, 159, 0);
        GameData.actorData[50] = 1; // its shot: record 1
        GameCanvas.nextActor[7] = -1;
        field("freeActorHead").setInt(null, 7);
        tick(flyer);
        // the attack box's corner (96, 95) sees the player's centre (40, 151) at 45 degrees
        flyer.action = 3;
        tick(flyer);
        Actor shot = GameCanvas.actors[7];
        assertTrue(shot.velY > 0);
        assertEquals(-shot.velX, shot.velY);
    }

    @Test
    public void pickupPutsItsItemInTheBag() throws Exception {
        Actor pickup = place(new Monster(), PICKUP, 40, 159, 0);
        // what Actor's drop gives a pickup: kind 1 (bag), item 3
        pickup.dropKind = 1;
        pickup.dropItemId = 3;
        tick(pickup);
        tick(pickup);
        assertEquals(1, PlayerUnit.getBagCount(PlayerUnit.findBagKey(3)));
        assertEquals(1, pickup.animFrame);
        tick(pickup);
        tick(pickup);
        assertEquals(1, PlayerUnit.getBagCount(PlayerUnit.findBagKey(3)));
    }

    @Test
    public void playerInFormSixHitsForFourTimesItsAttack() throws Exception {
        Actor enemy = place(new Enemy(), MELEE, 100, 159, 1);
        tick(enemy);
        enemy.stats[0] = enemy.stats[1] = 1000;
        player.stats[4] = 30;
        player.stats[37] = 6;
        // a pending hit, as PlayerUnit's attack gives it
        enemy.addFlag(1082130432);
        enemy.prepareHit(player);
        tick(enemy);
        assertEquals(880, enemy.stats[0]);
    }

    @Test
    public void paidCarrierGoesOnWhenNoSlotIsLeftForWhatItThrows() throws Exception {
        // record 0 stands in for the player's, whose 16 names what a paid carrier throws
        place(new Monster(), PICKUP, 300, 159, 0);
        GameData.actorData[16] = 0;
        Actor carrier = place(new Monster(), CARRIER, 100, 159, 0);
        GameData.actorData[RECORD + 16] = 30; // the amount to pay
        tick(carrier);
        Monster.carriedGold = 30;
        carrier.addFlag(1074790400); // paid, as a shot carrying gold marks it
        tick(carrier);
        carrier.addFlag(1074790400);
        tick(carrier);
        assertEquals(1, carrier.animFrame); // paid up: mode 0's ending
    }

    @Test
    public void meleeEnemyTakesDamageDiesAndGivesItsExp() throws Exception {
        Actor enemy = place(new Enemy(), MELEE, 100, 159, 1);
        tick(enemy);
        int hp = enemy.stats[0];
        int exp = enemy.stats[35];
        assertTrue(hp > 10 && exp > 0);
        int playerExp = player.stats[35];

        assertTrue(enemy.takeDamage(10));
        tick(enemy);
        assertEquals(hp - 10, enemy.stats[0]);
        assertEquals(5, enemy.action);

        assertTrue(enemy.takeDamage(hp));
        tick(enemy);
        assertEquals(4, enemy.action);
        assertEquals(playerExp + exp, player.stats[35]);
        tick(enemy);
        tick(enemy);
        // when the death animation ends the body turns into the corpse, with no second exp
        assertEquals(Enemy.actionTable[4][1], enemy.animFrame);
        assertEquals(playerExp + exp, player.stats[35]);
    }
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.Background;
import unnamed.Camera;
import unnamed.DataLoader;
import unnamed.PlayerUnit;

/**
 * Scene 0 of tools/datagen/world.py in the running game: loaded by the loading screen after "new
 * game", the player on the tiles, the camera at the map edges, actors spawned by the view, the
 * spikes and the checkpoint before them.
 */
@RunWith(HeadlessRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	@BeforeClass
	public static void newGame() throws Exception {
		HeadlessGame.start();
		HeadlessGame.untilState(21, 200);
		HeadlessGame.press(-7);           // music off -> title
		HeadlessGame.press(-5);           // new game -> intro
		HeadlessGame.press(-7);           // skip the intro -> the loading screen loads scene 0
		HeadlessGame.untilState(4, 400);
	}

	@Test
	public void a_playerLandsOnTheGround() throws Exception {
		assertEquals(0, GameCanvas.sceneType);
		assertEquals(2048, Background.map.width);
		assertEquals(10, DataLoader.tileAt(3, 17));
		GameCanvas.mainActor.setPos(48, 200);
		HeadlessGame.frames(40);
		// the ground of scene 0 starts at y 272; the feet rest one pixel above it
		assertEquals(271, GameCanvas.mainActor.posY >> 8);
		assertEquals("", HeadlessGame.takeErrors());
	}

	@Test
	public void b_cameraClampsToTheMapEdges() {
		Camera.setPosition(-500, -500);
		Camera.update(false);
		assertEquals(0, Camera.scrollX);
		assertEquals(0, Camera.scrollY);
		Camera.setPosition(9000, 9000);
		Camera.update(false);
		assertEquals(Background.map.width - 241, Camera.scrollX);
		assertEquals(Background.map.height - 321, Camera.scrollY);
	}

	@Test
	public void c_actorSpawnsInViewAndDespawnsOutOfIt() throws Exception {
		int enemy = 6;                    // scene 0: class 98 at x 600, box 552..648
		viewPlayerAt(48);                 // view 0..240
		assertTrue(GameCanvas.actorSlot[enemy] < 0);
		viewPlayerAt(600);                // view 480..720
		assertTrue(GameCanvas.actorSlot[enemy] >= 0);
		viewPlayerAt(48);
		assertTrue(GameCanvas.actorSlot[enemy] < 0);
		assertEquals("", HeadlessGame.takeErrors());
	}

	@Test
	public void d_spikesPutThePlayerBackAtTheCheckpointBeforeThem() throws Exception {
		viewPlayerAt(1180);               // the checkpoint at x 1196 sees x 1120..1208; spikes 1216..1263
		HeadlessGame.frames(5);
		PlayerUnit player = (PlayerUnit) GameCanvas.mainActor;
		int health = player.stats[0];
		CMIDlet.gameScreen.keyPressed(-4);
		for (int i = 0; i < 60 && player.stats[0] == health; ++i) {
			HeadlessGame.frames(1);
		}
		CMIDlet.gameScreen.keyReleased(-4);
		// the player is put back when the death animation ends
		for (int i = 0; i < 60 && player.action == 4; ++i) {
			HeadlessGame.frames(1);
		}
		assertEquals(health - player.stats[1] / 10, player.stats[0]);
		assertEquals(1196, player.posX >> 8);
		assertEquals(271, player.posY >> 8);
		assertFalse(PlayerUnit.isDead);
		assertEquals(4, GameCanvas.currentState);
		assertEquals("", HeadlessGame.takeErrors());
	}

	/** Puts the player at x on the ground, snaps the camera to it and runs two frames. */
	private static void viewPlayerAt(int x) throws Exception {
		GameCanvas.mainActor.setPos(x, 271);
		GameCanvas.mainActor.applyCamera();
		Camera.update(false);
		HeadlessGame.frames(2);
	}
}

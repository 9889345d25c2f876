package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import unnamed.Background;
import unnamed.Camera;
import unnamed.DataLoader;

/**
 * Scene 0 of tools/datagen/world.py in the running game: loaded by the loading screen after "new
 * game", the player on the tiles, the camera at the map edges, actors spawned by the view.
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

	/** Puts the player at x on the ground, snaps the camera to it and runs two frames. */
	private static void viewPlayerAt(int x) throws Exception {
		GameCanvas.mainActor.setPos(x, 271);
		GameCanvas.mainActor.applyCamera();
		Camera.update(false);
		HeadlessGame.frames(2);
	}
}

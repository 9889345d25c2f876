package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

import game.TestDevice;

public class AnimationTest {
	private Device saved;

	/** A device whose display makes a blank Image of any PNG, so Frame.read runs without a screen. */
	@Before
	public void blankImages() {
		saved = DeviceFactory.getDevice();
		final Object display = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DeviceDisplay.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return m.getName().equals("createImage") ? new Image() : null;
					}
				});
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Device.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						return m.getName().equals("getDeviceDisplay") ? display : null;
					}
				}));
	}

	@After
	public void restore() {
		if (saved != null) {
			DeviceFactory.setDevice(saved);
		}
	}

	@Test
	public void unrequestedAnimationsAndFramesAreSkippedByOffset() {
		Animation[] all = Animation.loadAnimations("uires.bin", new int[] {0, 1, 2, 3, 4}, new Animation[124], new Frame[124]);
		Frame[] frames = new Frame[124];
		Animation[] some = Animation.loadAnimations("uires.bin", new int[] {3, 1}, new Animation[124], frames);
		assertNull(some[0]);
		assertNull(some[2]);
		assertNull(some[4]);
		for (int i = 1; i <= 3; i += 2) {
			assertArrayEquals(all[i].frameIds, some[i].frameIds);
			assertArrayEquals(all[i].weightOffsets, some[i].weightOffsets);
			assertArrayEquals(all[i].pairTable, some[i].pairTable);
			assertArrayEquals(all[i].valueTable, some[i].valueTable);
			assertArrayEquals(all[i].timing, some[i].timing);
		}
		int loaded = 0;
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] != null) {
				loaded++;
			}
		}
		for (int i = 1; i <= 3; i += 2) {
			for (int k = 0; k < some[i].frameCount; k++) {
				assertNotNull(frames[some[i].frameIds[k]]);
			}
		}
		assertEquals(some[1].frameCount + some[3].frameCount, loaded);
	}

	/**
	 * scs.bin served one byte per read, as a jar's stream on a device may serve it (MicroEmulator's
	 * resource stream fills every read): a second GameData, whose files come through a loader that
	 * serves them so, reads the same scene scripts as the game's.
	 */
	@Test
	public void sceneScriptsAreReadWholeFromAStreamThatStopsShort() throws Exception {
		TestDevice.installFonts();        // loadScene fills GameCanvas, whose fonts need a device
		GameData.loadConfig();
		GameData.getInstance().loadScene(0);
		ClassLoader oneByteReads = new ClassLoader(getClass().getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("unnamed.GameData") && !name.equals("game.GameUtil")) {
					return super.loadClass(name, resolve);
				}
				Class loaded = findLoadedClass(name);
				if (loaded == null) {
					try {
						ByteArrayOutputStream code = new ByteArrayOutputStream();
						InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
						for (int b; (b = in.read()) >= 0;) {
							code.write(b);
						}
						loaded = defineClass(name, code.toByteArray(), 0, code.size());
					} catch (IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
				return loaded;
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(getParent().getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 1));
					}
				};
			}
		};
		Class data = oneByteReads.loadClass("unnamed.GameData");
		data.getMethod("loadConfig").invoke(null);
		data.getMethod("loadScene", int.class).invoke(data.getMethod("getInstance").invoke(null), 0);
		byte[][][] scripts = (byte[][][]) data.getField("groupData").get(null);
		assertEquals(GameData.groupData.length, scripts.length);
		for (int g = 0; g < scripts.length; g++) {
			assertArrayEquals(GameData.groupData[g], scripts[g]);
		}
	}
}

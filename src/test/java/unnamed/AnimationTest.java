/*
 * Reads animations from the uires.bin resource twice, first asking for ids 0 to 4 and then only
 * for 3 and 1, and checks that the partial read skips the others by offset yet yields the same
 * tables. It also checks that only the frames of the requested animations are loaded into the
 * frame array. Before each test blankImages installs a proxy device whose display returns a new
 * empty Image from createImage, so frames load without a screen, and restore puts the earlier
 * device back after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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

public class AnimationTest {
	/**
	 * The device that was installed before the test, put back by restore.
	 */
	private Device saved;

	/** A device whose display makes a blank Image of any PNG, so Frame.read runs without a screen. */
	@Before
	public void blankImages() {
		saved = DeviceFactory.getDevice();
		final Object display = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DeviceDisplay.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						// Every other display method returns null; only image creation is needed
						// here.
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
		// No device may have been installed before the test, in which case the proxy stays.
		if (saved != null) {
			DeviceFactory.setDevice(saved);
		}
	}

	@Test
	public void unrequestedAnimationsAndFramesAreSkippedByOffset() {
		Animation[] all = Animation.loadAnimations("uires.bin", new int[] {0, 1, 2, 3, 4}, new Animation[124], new Frame[124]);
		Frame[] frames = new Frame[124];
		// Ids are asked for out of order; each lands at its own index and the rest stay null.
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
		// The count of loaded frames equals the frames of animations 1 and 3, so no frame of 0, 2
		// or 4 was read.
		assertEquals(some[1].frameCount + some[3].frameCount, loaded);
	}
}

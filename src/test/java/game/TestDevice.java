package game;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * For the tests that call the game's classes directly (no running MIDlet): a MicroEmulator device
 * with fonts only, and fixed rolls. Each test class runs in its own JVM (pom.xml).
 */
public final class TestDevice {

    /** GameCanvas's static block reads FontSet, whose fonts need a device with a font manager. */
    public static void installFonts() {
        final FontManager fonts = new J2SEFontManager();
        J2SEDevice device = new J2SEDevice();
        try {
            device.init(new EmulatorContext() {
                public DisplayComponent getDisplayComponent() { return null; }
                public InputMethod getDeviceInputMethod() { return null; }
                public DeviceDisplay getDeviceDisplay() { return null; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            });
        } catch (RuntimeException noDisplay) {
            // The context is stored before the display is needed; fonts work without it.
        }
        DeviceFactory.setDevice(device);
    }

    /** GameUtil.randomRange(0, 100) draws nextInt() of this Random. */
    public static void setRandom(Random random) throws Exception {
        Field field = GameUtil.class.getDeclaredField("random");
        field.setAccessible(true);
        field.set(null, random);
    }

    /** Every GameUtil.randomRange(0, 100) gives roll. */
    public static void setRoll(final int roll) throws Exception {
        setRandom(new Random() {
            public int nextInt() {
                return roll;
            }
        });
    }
}

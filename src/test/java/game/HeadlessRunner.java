package game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * JUnit runner for tests that play the game: @RunWith(HeadlessRunner.class). It starts game.CMIDlet
 * in MicroEmulator without a window, as org.microemu.app.Headless does (NoUiDisplayComponent, a
 * 240x320 device, record stores in memory), once per JVM, and runs the test class inside the
 * MIDlet's class loader, so the test sees the running game's statics and the game's classes get
 * the same instrumentation as under the README command (resources through the MIDlet). The game's
 * own loop paints every frame; after each frame it is held until the test asks for more (frames).
 * Test code uses HeadlessGame; this class only holds what must live outside the MIDlet's loader
 * (its methods are public: the MIDlet's loader makes another runtime package).
 */
public final class HeadlessRunner extends BlockJUnit4ClassRunner {
   private static final Object lock = new Object();
   private static int painted;
   private static int allowed = Integer.MAX_VALUE;
   private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();
   private static MIDletClassLoader loader;

   public HeadlessRunner(Class testClass) throws InitializationError {
      super(load(testClass));
   }

   private static synchronized Class load(Class testClass) throws InitializationError {
      try {
         if (loader == null) {
            start();
         }
         return loader.loadClass(testClass.getName());
      } catch (Exception e) {
         throw new InitializationError(e);
      }
   }

   private static void start() throws Exception {
      System.setProperty("java.awt.headless", "true");
      // Display.paint catches what the game's paint throws and prints it: keep a copy for takeErrors.
      final PrintStream err = System.err;
      System.setErr(new PrintStream(new OutputStream() {
         public void write(int b) {
            synchronized (errors) {
               errors.write(b);
            }
            err.write(b);
         }
      }, true));
      final NoUiDisplayComponent display = new NoUiDisplayComponent();
      display.addDisplayRepaintListener(new DisplayRepaintListener() {
         public void repaintInvoked(MutableImage image) {
            synchronized (lock) {
               ++painted;
               lock.notifyAll();
               while (painted >= allowed) {
                  try {
                     lock.wait();
                  } catch (InterruptedException e) {
                     return;
                  }
               }
            }
         }
      });
      EmulatorContext context = new EmulatorContext() {
         private final InputMethod input = new J2SEInputMethod();
         private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         private final FontManager fonts = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() {
            return display;
         }

         public InputMethod getDeviceInputMethod() {
            return input;
         }

         public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
         }

         public FontManager getDeviceFontManager() {
            return fonts;
         }

         public java.io.InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
         }

         public boolean platformRequest(String url) {
            return false;
         }
      };
      synchronized (lock) {
         allowed = 1;
      }
      Common emulator = new Common(context);
      List params = new ArrayList(Arrays.asList(new String[]{"--rms", "memory", "--resizableDevice", "240", "320", "game.CMIDlet"}));
      emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
      emulator.initMIDlet(true);
      waitFor(1);
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet == null || !(midlet.getClass().getClassLoader() instanceof MIDletClassLoader)) {
         throw new IllegalStateException("game.CMIDlet did not start in a MIDlet class loader: " + midlet);
      }
      loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
      // The game's rolls (GameUtil.randomRange) come out the same in every run.
      java.lang.reflect.Field random = loader.loadClass("game.GameUtil").getDeclaredField("random");
      random.setAccessible(true);
      random.set(null, new java.util.Random(1L));
      // This class and JUnit must be the ones the runner uses, not copies in the MIDlet's loader.
      loader.disableClassPreporcessing(HeadlessRunner.class);
      shareJar(org.junit.Test.class);
      shareJar(org.hamcrest.Matcher.class);
   }

   private static void shareJar(Class inJar) throws Exception {
      URL location = inJar.getProtectionDomain().getCodeSource().getLocation();
      ZipFile jar = new ZipFile(new File(location.toURI()));
      try {
         for (Enumeration entries = jar.entries(); entries.hasMoreElements();) {
            String name = ((ZipEntry) entries.nextElement()).getName();
            if (name.endsWith(".class")) {
               loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
            }
         }
      } finally {
         jar.close();
      }
   }

   /** Lets the game's loop paint n more frames and returns once they are painted (the loop is then held). */
   public static void frames(int n) throws InterruptedException {
      int target;
      synchronized (lock) {
         target = painted + n;
      }
      waitFor(target);
   }

   private static void waitFor(int target) throws InterruptedException {
      synchronized (lock) {
         allowed = target;
         lock.notifyAll();
         // Only a guard against a hung game: the first start of Java Sound (music on) builds its
         // sound bank inside one frame, which takes seconds on a slow machine.
         long end = System.currentTimeMillis() + 60000L + 100L * (target - painted);
         while (painted < target) {
            long left = end - System.currentTimeMillis();
            if (left <= 0L) {
               throw new AssertionError("the game painted frame " + painted + ", expected frame " + target);
            }
            lock.wait(left);
         }
      }
   }

   /** Another screen covers the game (the host then calls hideNotify). */
   public static void hide() throws InterruptedException {
      release();
      Canvas canvas = (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form(""));
      for (int i = 0; i < 100 && canvas.isShown(); ++i) {
         Thread.sleep(20L);
      }
      Thread.sleep(100L);
      synchronized (lock) {
         allowed = painted;
      }
   }

   /** The game's canvas is shown again (showNotify); returns after its next frame. */
   public static void show(Canvas canvas) throws InterruptedException {
      release();
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(canvas);
      int target;
      synchronized (lock) {
         target = painted + 1;
      }
      waitFor(target);
   }

   /** Text printed on System.err since the last call (stack traces of exceptions the emulator caught). */
   public static String takeErrors() {
      synchronized (errors) {
         String text = errors.toString();
         errors.reset();
         return text;
      }
   }

   /** Lets the game's loop run freely (no more holding after each frame). */
   public static void release() {
      synchronized (lock) {
         allowed = Integer.MAX_VALUE;
         lock.notifyAll();
      }
   }
}

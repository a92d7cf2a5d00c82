package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs main.huluwa inside MicroEmulator, headless, in this JVM (once per JVM, classes shared with
 * the test through --appclassloader system) and plays it as a player would. A frame is one
 * repaint of the emulated screen. One MIDlet per JVM: each test class gets its own JVM
 * (surefire reuseForks=false).
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    private static volatile int frames;
    private static volatile BufferedImage screen;
    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet with --rms memory, or e.g. "--rms", "file" (kept under target/rms-home). */
    public static synchronized void start(String... args) throws Exception {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        if (java.util.Arrays.asList(args).contains("file")) System.setProperty("user.home", new File("target/rms-home").getAbsolutePath());
        String[] a = new String[args.length + 6];
        String[] head = {"--appclassloader", "system", "--resizableDevice", "240", "320"};
        System.arraycopy(head, 0, a, 0, 5);
        System.arraycopy(args, 0, a, 5, args.length);
        a[a.length - 1] = "main.huluwa";
        Headless.main(a);
        Field f = J2SEDeviceDisplay.class.getDeclaredField("context");
        f.setAccessible(true);
        EmulatorContext c = (EmulatorContext) f.get(DeviceFactory.getDevice().getDeviceDisplay());
        c.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                BufferedImage drawn = (BufferedImage) ((J2SEMutableImage) image).getImage();
                BufferedImage copy = new BufferedImage(drawn.getWidth(), drawn.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(drawn, 0, 0, null); // the next frame paints into drawn
                screen = copy;
                frames++;
            }
        });
        try {
            frames(2);
        } catch (AssertionError e) {
            throw new AssertionError("main.huluwa drew nothing (resources: surefire argLine --patch-module?)");
        }
    }

    /** Key down, by MIDP key code; it reaches the Canvas through MicroEmulator's event queue. */
    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses, holds for 2 frames, releases and waits 2 frames. */
    public static void tap(int key) {
        press(key);
        frames(2);
        release(key);
        try {
            frames(2);
        } catch (AssertionError e) {
            throw new AssertionError("main.huluwa drew nothing (resources: surefire argLine --patch-module?)");
        }
    }

    /** Waits until n more frames have been drawn (fails after 30 s). */
    public static void frames(int n) {
        final int end = frames + n;
        until(new Callable<Boolean>() {
            public Boolean call() {
                return frames >= end;
            }
        }, 30000);
    }

    /** Polls cond every 10 ms until it holds; fails (AssertionError) after ms milliseconds. */
    public static void until(Callable<Boolean> cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (!cond.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms");
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs r on the game's thread, between frames. */
    public static void on(Runnable r) {
        javax.microedition.lcdui.Display.getDisplay(main.huluwa.instance).callSerially(r);
        frames(2);
    }

    /** A field by name, private ones too: a static one when owner is a Class, else owner's own. */
    public static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static int frameCount() {
        return frames;
    }

    /** The last drawn frame (240x320). */
    public static BufferedImage screen() {
        return screen;
    }

    /** The pixel at (x, y) of the last frame as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        return screen.getRGB(x, y) & 0xffffff;
    }

    /** Saves the last frame as target/screens/NAME.png for a person to look at. */
    public static File save(String name) throws Exception {
        File f = new File("target/screens/" + name + ".png");
        f.getParentFile().mkdirs();
        ImageIO.write(screen, "png", f);
        return f;
    }
}

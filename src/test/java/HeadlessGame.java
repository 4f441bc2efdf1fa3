import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet's jar in MicroEmulator without a window, the way the README runs it, and plays
 * the game through the canvas's keys. The game's classes live in the emulator's MIDlet class loader,
 * so their state is read through it. What the emulator prints is kept, to be checked for exceptions.
 */
public class HeadlessGame {

    static final int KEY_UP = '2';
    static final int KEY_DOWN = '8';
    static final int KEY_LEFT = '4';
    static final int KEY_RIGHT = '6';
    static final int KEY_FIRE = '5';
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    static {
        System.setProperty("java.awt.headless", "true");
        System.setErr(new PrintStream(new Tee(System.err), true));
        System.setOut(new PrintStream(new Tee(System.out), true));
    }

    ClassLoader game;

    /** Starts the game in a fresh emulator with an empty in-memory record store. */
    static HeadlessGame boot() throws Exception {
        final MIDlet previous = MIDletBridge.getCurrentMIDlet();
        if (previous != null && previous.getClass().getName().equals("GloftPSNI")) {
            // The game before this one ends itself, as its exit does, before the emulator starts another.
            HeadlessGame old = new HeadlessGame();
            old.game = previous.getClass().getClassLoader();
            if (old.field("GloftPSNI", "instance") != null) {
                old.call("GameCanvas", "requestExit");
                long end = System.currentTimeMillis() + 10000;
                while (old.field("GloftPSNI", "instance") != null && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
            }
        }
        final Method main = Class.forName("org.microemu.app.Headless").getMethod("main", String[].class);
        final String jar = "target/gloftpsni-1.0.jar";
        Thread emulator = new Thread() {
            public void run() {
                try {
                    main.invoke(null, (Object) new String[] {"--rms", "memory", jar});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 30000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == previous || midlet == null || !midlet.getClass().getName().equals("GloftPSNI")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the emulator did not start the MIDlet");
            }
            Thread.sleep(20);
        }
        synchronized (OUTPUT) {
            OUTPUT.reset();
        }
        HeadlessGame g = new HeadlessGame();
        g.waitForState(2, 30000);
        return g;
    }

    /** Boots, says yes to sound and passes the title: the main menu with its cursor on the first item. */
    static HeadlessGame toMainMenu() throws Exception {
        HeadlessGame g = boot();
        g.waitFor("GameCanvas", "dialogChoice", 1);
        g.press(KEY_UP);
        g.waitFor("GameCanvas", "dialogChoice", 0);
        g.press(KEY_FIRE);
        g.waitForState(4, 10000);
        g.press(KEY_FIRE);
        g.waitForState(5, 10000);
        g.waitFor("GameCanvas", "menuItems", 3);
        return g;
    }

    /** From the main menu: a new game, its opening watched to its end, until play on location 4. */
    void newGame() throws Exception {
        createCharacter();
        // The opening: its message holds the scene until fire, then the walk, then the minigame,
        // whose notes pass unplayed, and play resumes.
        waitFor("GameCanvas", "screen", 16, 10000);
        Thread.sleep(500);
        press(KEY_FIRE);
        waitFor("GameCanvas", "screen", 17, 20000);
        waitFor("GameCanvas", "screen", 0, 30000);
    }

    /** From the main menu: creation's defaults and the default name, until location 4 is entered. */
    void createCharacter() throws Exception {
        press(KEY_FIRE);
        waitForState(6, 10000);
        waitFor("GameCanvas", "subState", 9, 30000);
        press(KEY_FIRE);
        waitForState(17, 10000);
        for (int row = 0; row < 6; row++) {
            press(KEY_FIRE);
        }
        press(KEY_FIRE);
        waitFor("GameCanvas", "subState", 999);
        press(SOFT_LEFT);
        press(KEY_FIRE);
        enterPlay();
    }

    /**
     * Waits through a location's loading screen (screen 22) until its fire prompt, fire, then its
     * way into play (screen 21), until play or what the arrival starts.
     */
    void enterPlay() throws Exception {
        waitForState(7, 10000);
        waitFor("GameCanvas", "screen", 22, 10000);
        long end = System.currentTimeMillis() + 30000;
        int screen;
        while ((screen = intField("GameCanvas", "screen")) == 22 || screen == 21) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("play did not begin: screen " + screen);
            }
            if (screen == 22 && intField("StageScreen", "loadStep") == 25) {
                press(KEY_FIRE);
            }
            Thread.sleep(100);
        }
    }

    void press(int key) throws Exception {
        press(key, 250);
    }

    void press(int key, int millis) throws Exception {
        Object canvas = field("GloftPSNI", "canvas");
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, key);
        Thread.sleep(millis);
        released.invoke(canvas, key);
        Thread.sleep(250);
    }

    /** Presses a key on a thread of its own, so that the game can be watched meanwhile. */
    Thread pressWhileWatching(final int key, final int millis) {
        Thread t = new Thread() {
            public void run() {
                try {
                    press(key, millis);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        t.start();
        return t;
    }

    /** Calls a canvas method as the phone does (hideNotify, showNotify). */
    void notifyCanvas(String method) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(field("GloftPSNI", "canvas"));
    }

    void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("GloftPSNI")) {
                game = midlet.getClass().getClassLoader();
                if (field("GloftPSNI", "canvas") != null && intField("GameCanvas", "state") == state) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not reach state " + state);
    }

    void waitFor(String type, String name, int value) throws Exception {
        waitFor(type, name, value, 5000);
    }

    /** Waits until an int field, or the first element of an int array field, holds the value. */
    void waitFor(String type, String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int now = 0;
        while (System.currentTimeMillis() < end) {
            Object v = field(type, name);
            now = v instanceof Integer ? ((Integer) v).intValue() : Array.getInt(v, 0);
            if (now == value) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type + "." + name + " never became " + value + ", it is " + now);
    }

    int intField(String type, String name) throws Exception {
        return ((Number) field(type, name)).intValue();
    }

    Object field(String type, String name) throws Exception {
        Field f = Class.forName(type, true, game).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Calls a static method of the game's, as the game's own code calls it. */
    Object call(String type, String name, Object... args) throws Exception {
        for (Method m : Class.forName(type, true, game).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    /** An instance field of one of the game's objects. */
    static Object member(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The colour (0xRRGGBB) of a pixel of the phone's screen as last painted. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** What the emulator and the game have printed since the boot. */
    static String output() {
        synchronized (OUTPUT) {
            return OUTPUT.toString();
        }
    }

    static void assertNoException() {
        String out = output();
        assertFalse(out, out.contains("Exception"));
    }

    void assertState(int state, int screen) throws Exception {
        assertEquals(state, intField("GameCanvas", "state"));
        assertEquals(screen, intField("GameCanvas", "screen"));
    }

    /** Copies what the emulator prints into OUTPUT as well as to the console. */
    private static class Tee extends java.io.OutputStream {
        private final PrintStream console;

        Tee(PrintStream console) {
            this.console = console;
        }

        public void write(int b) {
            console.write(b);
            synchronized (OUTPUT) {
                OUTPUT.write(b);
            }
        }

        public void write(byte[] b, int off, int len) {
            console.write(b, off, len);
            synchronized (OUTPUT) {
                OUTPUT.write(b, off, len);
            }
        }
    }
}

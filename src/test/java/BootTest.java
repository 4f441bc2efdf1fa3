import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator without a window, the way the README runs it, and plays the
 * boot through the canvas's keys. The game's classes live in the emulator's MIDlet class loader,
 * so their state is read through it.
 */
public class BootTest {

    private static final int KEY_UP = '2';
    private static final int KEY_DOWN = '8';
    private static final int KEY_FIRE = '5';

    private ClassLoader game;

    @Test
    public void bootReachesTheMainMenuWithSoundOn() throws Exception {
        System.setProperty("java.awt.headless", "true");
        final Method main = Class.forName("org.microemu.app.Headless").getMethod("main", String[].class);
        Thread emulator = new Thread() {
            public void run() {
                try {
                    main.invoke(null, (Object) new String[] {"--rms", "memory", "--appclasspath", "target/classes", "GloftPSNI"});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        emulator.setDaemon(true);
        emulator.start();

        // Boot loading (state 3) ends at the sound prompt (state 2), which preselects "no".
        waitForState(2, 30000);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader();
        waitFor("dialogChoice", 1);
        press(KEY_UP);
        waitFor("dialogChoice", 0);
        press(KEY_FIRE);

        // The title (state 4) waits for fire, then the main menu (state 5) opens.
        waitForState(4, 10000);
        assertTrue(((Boolean) staticField("GloftPSNI", "soundEnabled")).booleanValue());
        press(KEY_FIRE);
        waitForState(5, 10000);
        waitFor("menuItems", 3);

        // No save in the fresh record store: five items, the cursor on the first, and down moves it.
        int[] menu = (int[]) staticField("GameCanvas", "menuState");
        assertEquals(5, menu[1]);
        assertEquals(0, menu[0]);
        press(KEY_DOWN);
        long end = System.currentTimeMillis() + 5000;
        while (menu[0] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, menu[0]);
        assertEquals(5, staticInt("GameCanvas", "state"));
    }

    private void press(int key) throws Exception {
        Object canvas = staticField("GloftPSNI", "canvas");
        Method pressed = Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method released = Canvas.class.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, key);
        Thread.sleep(250);
        released.invoke(canvas, key);
        Thread.sleep(250);
    }

    private void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("GloftPSNI")) {
                game = midlet.getClass().getClassLoader();
                if (staticField("GloftPSNI", "canvas") != null && staticInt("GameCanvas", "state") == state) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not reach state " + state);
    }

    /** Waits until an int field, or the first element of an int array field, holds the value. */
    private void waitFor(String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Object v = staticField("GameCanvas", name);
            if ((v instanceof Integer ? ((Integer) v).intValue() : Array.getInt(v, 0)) == value) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(name + " never became " + value);
    }

    private int staticInt(String type, String name) throws Exception {
        return ((Integer) staticField(type, name)).intValue();
    }

    private Object staticField(String type, String name) throws Exception {
        Field f = Class.forName(type, true, game).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The credits from the main menu: the version from the jar's descriptor, the scroll, fire, back. */
public class CreditsTest {

    @Test
    public void creditsShowTheVersionScrollAndReturnToTheMenu() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        // Without a save the fourth item is the credits.
        for (int i = 0; i < 3; i++) {
            g.press(HeadlessGame.KEY_DOWN);
        }
        g.waitFor("GameCanvas", "menuState", 3);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitForState(20, 5000);

        // The first line puts the MIDlet-Version of the descriptor where text 0 has its '%'.
        MIDlet midlet = (MIDlet) g.field("GloftPSNI", "instance");
        assertEquals("1.0", midlet.getAppProperty("MIDlet-Version"));
        g.waitFor("GameCanvas", "screen", 0);

        // The first line scrolls up to the middle and holds there; fire ends the hold at once.
        long end = System.currentTimeMillis() + 10000;
        while (g.intField("GameCanvas", "screenTimer") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        g.press(HeadlessGame.KEY_FIRE, 100);
        assertTrue(g.intField("GameCanvas", "screenTimer") >= 99999 || g.intField("GameCanvas", "screen") > 0);
        g.waitFor("GameCanvas", "screen", 1, 5000);

        g.press(HeadlessGame.SOFT_RIGHT);
        g.waitForState(5, 5000);
        g.waitFor("GameCanvas", "menuItems", 3);
        HeadlessGame.assertNoException();
    }
}

/*
 * Drives the main menu of a fresh boot with no save. Each test uses menuItem to open one entry,
 * then presses keys and reads the game's static fields to check the state they lead to. Options
 * toggles two flags and cycles the sort mode, help pages forward until the last page, and exit
 * shows a prompt: its default answer keeps the menu, and the other answer ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's options, help and exit, without a save (items: new, options, help, credits, exit). */
public class MainMenuTest {

    /**
     * The cursor index is the first element of menuState, so waitFor confirms that all the down
     * presses landed before fire picks the item.
     */
    private HeadlessGame menuItem(int item) throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        for (int i = 0; i < item; i++) {
            g.press(HeadlessGame.KEY_DOWN);
        }
        g.waitFor("GameCanvas", "menuState", item);
        g.press(HeadlessGame.KEY_FIRE);
        return g;
    }

    private boolean flag(HeadlessGame g, String type, String name) throws Exception {
        return ((Boolean) g.field(type, name)).booleanValue();
    }

    @Test
    public void optionsToggleSoundAndInfoAndCycleTheSortMode() throws Exception {
        HeadlessGame g = menuItem(1);
        g.waitForState(19, 5000);
        g.press(HeadlessGame.KEY_FIRE);
        // toMainMenu answered yes to sound, so one fire on the first option turns it off.
        assertFalse(flag(g, "GloftPSNI", "soundEnabled"));

        g.press(HeadlessGame.KEY_DOWN);
        boolean info = flag(g, "GameCanvas", "infoHidden");
        g.press(HeadlessGame.KEY_FIRE);
        assertEquals(!info, flag(g, "GameCanvas", "infoHidden"));

        g.press(HeadlessGame.KEY_DOWN);
        // The sort mode goes from 0 to 1, then 2, and wraps back to 0 on the third press.
        for (int mode : new int[] {1, 2, 0}) {
            g.press(HeadlessGame.KEY_FIRE);
            assertEquals(mode, g.intField("GameCanvas", "sortMode"));
        }

        g.press(HeadlessGame.KEY_DOWN);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitForState(5, 5000);
        HeadlessGame.assertNoException();
    }

    @Test
    public void helpTurnsToItsLastPageAndReturns() throws Exception {
        HeadlessGame g = menuItem(2);
        g.waitForState(21, 5000);
        for (int page = 1; page <= 4; page++) {
            g.press(HeadlessGame.SOFT_LEFT);
            // Page 3 is the last one, so the fourth press leaves subState at 3.
            assertEquals(Math.min(page, 3), g.intField("GameCanvas", "subState"));
        }
        g.press(HeadlessGame.SOFT_RIGHT);
        g.waitForState(5, 5000);
        HeadlessGame.assertNoException();
    }

    @Test
    public void exitAsksAndNoStaysYesEndsTheMidlet() throws Exception {
        HeadlessGame g = menuItem(4);
        // The prompt opens on choice 1, and fire on that choice dismisses it without leaving state
        // 5.
        g.waitFor("GameCanvas", "dialogChoice", 1);
        assertTrue(g.field("Actor", "pendingText") != null);
        g.press(HeadlessGame.KEY_FIRE);
        assertNull(g.field("Actor", "pendingText"));
        assertEquals(5, g.intField("GameCanvas", "state"));

        // The menu is built anew with its cursor on the first item.
        g.waitFor("GameCanvas", "menuState", 0);
        for (int i = 0; i < 4; i++) {
            g.press(HeadlessGame.KEY_DOWN);
        }
        g.press(HeadlessGame.KEY_FIRE);
        assertTrue(g.field("Actor", "pendingText") != null);
        // Choice 0 confirms the exit, and the loop below then waits up to 5 s for instance to
        // become null.
        g.press(HeadlessGame.KEY_UP);
        g.waitFor("GameCanvas", "dialogChoice", 0);
        g.press(HeadlessGame.KEY_FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (g.field("GloftPSNI", "instance") != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(g.field("GloftPSNI", "instance"));
        // Output printed during shutdown gets time to reach the captured stream before it is
        // checked.
        Thread.sleep(500);
        HeadlessGame.assertNoException();
    }
}

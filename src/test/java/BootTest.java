import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boot, played as a player plays it: the sound prompt, the title and the main menu. */
public class BootTest {

    @Test
    public void bootReachesTheMainMenuWithSoundOn() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        assertTrue(((Boolean) g.field("GloftPSNI", "soundEnabled")).booleanValue());

        // No save in the fresh record store: five items, the cursor on the first, and down moves it.
        int[] menu = (int[]) g.field("GameCanvas", "menuState");
        assertEquals(5, menu[1]);
        assertEquals(0, menu[0]);
        g.press(HeadlessGame.KEY_DOWN);
        long end = System.currentTimeMillis() + 5000;
        while (menu[0] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, menu[0]);
        assertEquals(5, g.intField("GameCanvas", "state"));
    }
}

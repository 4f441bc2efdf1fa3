import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/** The journal, opened in play: its three tabs draw their pages, and the right soft key returns to play. */
public class JournalTest {

    @Test
    public void tabsDrawTheirPagesAndPlayResumes() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        g.newGame();
        g.press(HeadlessGame.SOFT_LEFT);
        g.waitFor("GameCanvas", "screen", 26);
        g.assertState(15, 26);
        g.press(HeadlessGame.KEY_RIGHT);
        g.waitFor("GameCanvas", "screen", 28);
        Thread.sleep(300);
        // Tab 28's first stat row: its bar, then tab 29's panel over it.
        assertTrue(screen(120, 48) != 0);
        g.press(HeadlessGame.KEY_RIGHT);
        g.waitFor("GameCanvas", "screen", 29);
        Thread.sleep(300);
        assertEquals(0, screen(120, 48));
        g.press(HeadlessGame.SOFT_RIGHT);
        g.waitFor("GameCanvas", "screen", 0);
        g.assertState(7, 0);
        HeadlessGame.assertNoException();
    }

    /** The colour of a pixel on the emulator's screen. */
    private static int screen(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}

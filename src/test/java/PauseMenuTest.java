import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The pause menu in play: options, help, back, and the menu a hidden and shown canvas opens. */
public class PauseMenuTest {

    private void choose(HeadlessGame g, int item) throws Exception {
        g.waitFor("GameCanvas", "menuState", 0);
        for (int i = 0; i < item; i++) {
            g.press(HeadlessGame.KEY_DOWN);
        }
        g.waitFor("GameCanvas", "menuState", item);
        g.press(HeadlessGame.KEY_FIRE);
    }

    @Test
    public void pauseMenuOptionsHelpBackAndResume() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        g.newGame();
        g.press(HeadlessGame.SOFT_RIGHT);
        g.waitFor("GameCanvas", "screen", 32);

        // Options: the first item turns the sound off, the fourth returns to the pause menu.
        choose(g, 1);
        g.waitFor("GameCanvas", "screen", 73);
        g.press(HeadlessGame.KEY_FIRE);
        assertFalse(((Boolean) g.field("GloftPSNI", "soundEnabled")).booleanValue());
        choose(g, 3);
        g.waitFor("GameCanvas", "screen", 32);

        // Help: the left soft key turns a page, the right soft key returns to the pause menu.
        choose(g, 2);
        g.waitFor("GameCanvas", "screen", 90);
        g.waitFor("GameCanvas", "subState", 0);
        g.press(HeadlessGame.SOFT_LEFT);
        assertEquals(1, g.intField("GameCanvas", "subState"));
        g.press(HeadlessGame.SOFT_RIGHT);
        g.waitFor("GameCanvas", "screen", 32);

        // The last item goes back to play.
        int last = ((int[]) g.field("GameCanvas", "menuState"))[1] - 1;
        choose(g, last);
        g.waitFor("GameCanvas", "screen", 0);

        // A call hides the canvas; shown again, play waits in the pause menu on its last item.
        g.notifyCanvas("hideNotify");
        Thread.sleep(500);
        g.notifyCanvas("showNotify");
        g.waitFor("GameCanvas", "screen", 32);
        g.waitFor("GameCanvas", "menuState", last);
        HeadlessGame.assertNoException();
    }
}

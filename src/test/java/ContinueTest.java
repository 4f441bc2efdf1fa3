import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Save from the pause menu, return to the main menu (with no exception on the way), Continue: play
 * goes on where it was saved.
 */
public class ContinueTest {

    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        g.newGame();
        g.press(HeadlessGame.KEY_RIGHT, 600);
        Object player = ((Object[]) g.field("GameCanvas", "characters"))[0];
        int[] position = ((int[]) HeadlessGame.member(player, "position")).clone();
        int money = ((int[]) HeadlessGame.member(player, "stats"))[27];

        // An event value and an event counter go into the save; the counter is cleared before the
        // next save, which must clear it in the save too.
        ((int[]) g.field("GameCanvas", "eventValues"))[0] = 7;
        byte[] counters = (byte[]) g.field("Actor", "eventCounters");
        counters[0] = 1;

        // Pause menu, first item: save, yes.
        g.press(HeadlessGame.SOFT_RIGHT);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 35);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 0);
        counters[0] = 0;
        Thread.sleep(5000);
        long later = ((Long) g.field("StageScreen", "gameTime")).longValue();

        // Pause menu, fourth item: yes, then yes to saving (again), and the main menu offers Continue.
        g.press(HeadlessGame.SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            g.press(HeadlessGame.KEY_DOWN);
        }
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 74);
        g.press(HeadlessGame.KEY_UP);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 81);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitForState(5, 20000);
        g.waitFor("GameCanvas", "menuState", 1);
        assertEquals(4, ((int[]) g.field("GameCanvas", "menuItems"))[1]);

        g.press(HeadlessGame.KEY_FIRE);
        g.enterPlay();
        player = ((Object[]) g.field("GameCanvas", "characters"))[0];
        assertArrayEquals(position, (int[]) HeadlessGame.member(player, "position"));
        assertEquals(money, ((int[]) HeadlessGame.member(player, "stats"))[27]);
        assertEquals(7, ((int[]) g.field("GameCanvas", "eventValues"))[0]);
        assertEquals(0, counters[0]);
        // Loading resets the clock to the morning of day 0; the save's time, taken on leaving, replaces it.
        long now = ((Long) g.field("StageScreen", "gameTime")).longValue();
        assertFalse(now + " " + later, now < later || now > later + 60000);
        HeadlessGame.assertNoException();
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.Test;

/** Travel by the travel map, played from a new game begun after the credits. */
public class TravelMapTest {

    @Test
    public void pickingAnOpenLocationLoadsItAndAClosedOneStaysOnTheMap() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        // The credits' exit leaves screenTimer at -1; creation's end must still load location 4.
        for (int i = 0; i < 3; i++) {
            g.press(HeadlessGame.KEY_DOWN);
        }
        g.press(HeadlessGame.KEY_FIRE);
        g.waitForState(20, 10000);
        g.press(HeadlessGame.SOFT_RIGHT);
        g.waitForState(5, 10000);
        g.waitFor("GameCanvas", "subState", 0);
        g.newGame();
        assertEquals(4, g.intField("GameCanvas", "currentLocation"));

        // The exit one cell down from the start opens the map on the region of location 4 (2).
        g.press(HeadlessGame.KEY_DOWN);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitForState(14, 10000);
        g.waitFor("GameCanvas", "screen", 30);
        // The map takes keys once its banner frames have passed (counters[1] set).
        int[] counters = (int[]) g.field("GameCanvas", "counters");
        long end = System.currentTimeMillis() + 10000;
        while (counters[1] == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, g.intField("GameCanvas", "subState"));

        // Location 4 is closed: its message shows and the map stays.
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 31);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "subState", -5);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "subState", 2);
        g.assertState(14, 30);

        // Night falls while the map shows: its background is built anew from the night's colours.
        Object day = g.field("GameCanvas", "background");
        Field clock = Class.forName("StageScreen", true, g.game).getDeclaredField("gameTime");
        clock.setAccessible(true);
        clock.setLong(null, clock.getLong(null) / 1440000L * 1440000L + 22 * 60000L);
        g.waitFor("GameCanvas", "backgroundVariant", 0);
        assertNotSame(day, g.field("GameCanvas", "background"));

        // Left, then down, is region 0, where location 1 is open.
        g.press(HeadlessGame.KEY_LEFT);
        g.press(HeadlessGame.KEY_DOWN);
        g.waitFor("GameCanvas", "subState", 0);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 31);
        long before = ((Long) g.field("StageScreen", "gameTime")).longValue();
        byte[] costs = (byte[]) g.field("Actor", "costTable");
        g.press(HeadlessGame.KEY_FIRE);
        g.waitForState(7, 10000);
        // The table's minutes from region 2 to region 0, 1000 clock units each.
        assertEquals(before + (costs[2 * 7] & 0xff) * 1000L, ((Long) g.field("StageScreen", "gameTime")).longValue());
        g.enterPlay();
        assertEquals(1, g.intField("GameCanvas", "currentLocation"));
        g.assertState(7, 0);
        HeadlessGame.assertNoException();
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Location 4's door: standing on it, fire opens its menu, whose first item takes the player to location 1. */
public class DoorTest {

    @Test
    public void theDoorLeadsToLocation1() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        g.newGame();
        g.press(HeadlessGame.KEY_LEFT, 500);
        g.waitFor("StageScreen", "highlightedObject", 7);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 24);
        assertEquals(184 + 1, ((int[]) g.field("GameCanvas", "menuItems"))[0]);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitForState(7, 10000);
        g.waitFor("GameCanvas", "screen", 22, 10000);
        // Fire at the loading's prompt; the way into play (screen 21) then keeps black only the part
        // right of its progress, so the stage's floor shows at the left.
        Thread fire = null;
        boolean shown = false;
        long end = System.currentTimeMillis() + 30000;
        int screen;
        while ((screen = g.intField("GameCanvas", "screen")) != 0 && System.currentTimeMillis() < end) {
            if (screen == 22 && g.intField("StageScreen", "loadStep") == 25 && (fire == null || !fire.isAlive())) {
                fire = g.pressWhileWatching(HeadlessGame.KEY_FIRE, 250);
            }
            if (screen == 21 && g.intField("GameCanvas", "screenTimer") > 100) {
                shown |= HeadlessGame.pixel(10, 100) != 0;
            }
            Thread.sleep(10);
        }
        assertTrue(shown);
        assertEquals(1, g.intField("GameCanvas", "currentLocation"));
        assertEquals(1, g.intField("StageScreen", "currentStage"));
        HeadlessGame.assertNoException();
    }
}

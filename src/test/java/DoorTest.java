import static org.junit.Assert.assertEquals;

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
        g.enterPlay();
        assertEquals(1, g.intField("GameCanvas", "currentLocation"));
        assertEquals(1, g.intField("StageScreen", "currentStage"));
        HeadlessGame.assertNoException();
    }
}

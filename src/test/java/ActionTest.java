import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Location 4's object: its menu, an action that takes money and game time, and one the player cannot pay for. */
public class ActionTest {

    @Test
    public void theObjectsActionRunsAndTheCostlyOneIsRefused() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        g.newGame();
        int[] stats = (int[]) HeadlessGame.member(((Object[]) g.field("GameCanvas", "characters"))[0], "stats");

        // The object stands two cells right of the start.
        g.press(HeadlessGame.KEY_RIGHT, 1000);
        g.waitFor("StageScreen", "hoverObject", 1);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 3);
        long before = ((Long) g.field("StageScreen", "gameTime")).longValue();
        // Its first action: 30 minutes (30000 clock units) and 5 money.
        g.press(HeadlessGame.KEY_FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (stats[27] == 100 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(95, stats[27]);
        int first = g.intField("StageScreen", "activeAction");
        g.waitFor("GameCanvas", "screen", 0);
        long after = ((Long) g.field("StageScreen", "gameTime")).longValue();
        assertTrue(before + " " + after, after >= before + 30000 && after < before + 40000);

        // The second action costs 500: refused with text 388, nothing paid.
        g.waitFor("StageScreen", "hoverObject", 1);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 3);
        g.press(HeadlessGame.KEY_LEFT);
        g.press(HeadlessGame.KEY_FIRE);
        // The refusal's message box holds play (screen 15) until fire.
        g.waitFor("GameCanvas", "screen", 15);
        Thread.sleep(1000);
        assertEquals(15, g.intField("GameCanvas", "screen"));
        assertEquals(95, stats[27]);
        Object text = g.call("GloftPSNI", "decodeString", 388);
        assertTrue(Arrays.asList((Object[]) g.field("GameCanvas", "messageTexts")).contains(text));
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 0);

        // The first action with a repeat count of 0 in its record ends at once, its cost and
        // minutes taken.
        ((byte[]) g.field("StageScreen", "actionData"))[first * 11 + 8] = 0;
        g.waitFor("StageScreen", "hoverObject", 1);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 3);
        before = ((Long) g.field("StageScreen", "gameTime")).longValue();
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 0);
        assertEquals(90, stats[27]);
        after = ((Long) g.field("StageScreen", "gameTime")).longValue();
        assertTrue(before + " " + after, after >= before + 30000 && after < before + 40000);
        HeadlessGame.assertNoException();
    }
}

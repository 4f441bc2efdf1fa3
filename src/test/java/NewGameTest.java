import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new game: loading, character creation, name entry, and play on location 4 under the typed name. */
public class NewGameTest {

    @Test
    public void creationAndNameEntryLeadToLocationFour() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        g.press(HeadlessGame.KEY_FIRE);
        g.waitForState(6, 5000);
        g.waitFor("GameCanvas", "subState", 9, 30000);
        // Loading ends on its last step and waits there for fire.
        Thread.sleep(1000);
        assertEquals(6, g.intField("GameCanvas", "state"));
        g.press(HeadlessGame.KEY_FIRE);
        g.waitForState(17, 5000);

        // Row 0 is the gender, row 1 the skin tone: right steps each choice on.
        int[] choices = (int[]) g.field("GameCanvas", "creationChoices");
        g.press(HeadlessGame.KEY_RIGHT);
        assertEquals(1, choices[0]);
        assertEquals(1, g.intField("GameCanvas", "gender"));
        g.press(HeadlessGame.KEY_DOWN);
        int tone = choices[1];
        g.press(HeadlessGame.KEY_RIGHT);
        assertEquals(tone + 1, choices[1]);
        for (int row = 1; row < 6; row++) {
            g.press(HeadlessGame.KEY_FIRE);
        }
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "subState", 999);

        // Digit keys 2, 3 and 4 type the first letters of their groups; a second later the last
        // one is kept, and the right soft key erases it.
        g.press('2');
        g.press('3');
        g.press('4');
        Thread.sleep(1200);
        g.press(HeadlessGame.SOFT_RIGHT);
        g.press(HeadlessGame.SOFT_LEFT);
        g.press(HeadlessGame.KEY_FIRE);
        g.enterPlay();
        assertEquals(4, g.intField("GameCanvas", "currentLocation"));
        assertEquals("\u00e1\u00e4", g.field("GameCanvas", "nameText"));
        HeadlessGame.assertNoException();
    }
}

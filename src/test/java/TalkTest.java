import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Location 4's character: walk up to it, fire, its menu; an action that costs money; the journal's tab. */
public class TalkTest {

    @Test
    public void talkRunsTheCharactersActionAndTheJournalListsIt() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        g.newGame();
        int[] stats = (int[]) HeadlessGame.member(((Object[]) g.field("GameCanvas", "characters"))[0], "stats");
        assertEquals(100, stats[27]);
        // Character 2 has no skills, as a record whose skill mask picks none gives: its stats are
        // refreshed every frame all the same.
        Object second = ((Object[]) g.field("GameCanvas", "characters"))[2];
        java.lang.reflect.Field skills = second.getClass().getDeclaredField("skillIds");
        skills.setAccessible(true);
        skills.set(second, null);

        // Character 1 stands two cells up from the start.
        g.press(HeadlessGame.KEY_UP, 800);
        g.waitFor("StageScreen", "targetCharacter", 1);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 4);
        // Group 0 (up), its entry 2 (right): action 0 takes 5 money.
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "selectionDepth", 1);
        g.press(HeadlessGame.KEY_RIGHT);
        g.press(HeadlessGame.KEY_FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (stats[27] == 100 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(95, stats[27]);
        // The character's reply holds the talk (screen 15) until fire; the talk goes on in the menu,
        // and the right soft key ends it and play resumes.
        g.waitFor("GameCanvas", "selectionDepth", 0, 10000);
        g.waitFor("GameCanvas", "screen", 15, 10000);
        Thread.sleep(500);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 4);
        Thread.sleep(500);
        g.press(HeadlessGame.SOFT_RIGHT);
        g.waitFor("GameCanvas", "screen", 0);

        // Group 1 (left), entry 3 (down): the character goes into the journal, whose tab 29 opens.
        g.waitFor("StageScreen", "targetCharacter", 1);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "screen", 4);
        g.press(HeadlessGame.KEY_LEFT);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitFor("GameCanvas", "selectionDepth", 1);
        g.press(HeadlessGame.KEY_DOWN);
        g.press(HeadlessGame.KEY_FIRE);
        g.waitForState(15, 10000);
        g.waitFor("GameCanvas", "screen", 29);
        g.waitFor("Actor", "heroEffects", 1);
        HeadlessGame.assertNoException();
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game's arrival at location 4 plays the opening scene (a message, character 1 walks), whose end
 * starts the rhythm minigame; keys 4, 5 and 6 play its notes, the run ends, reports its total
 * (event 17) and play resumes in the next chapter.
 */
public class MiniGameTest {

    @Test
    public void openingSceneThenTheMinigameEndsAndPlayResumes() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        g.createCharacter();
        g.waitFor("GameCanvas", "screen", 16, 10000);
        Object walker = ((Object[]) g.field("GameCanvas", "characters"))[1];
        int[] start = ((int[]) HeadlessGame.member(walker, "position")).clone();
        Thread.sleep(500);
        // The scene's message holds it until fire; then the walk, the scene's end and the minigame.
        g.press(HeadlessGame.KEY_FIRE);
        boolean walked = false;
        long end = System.currentTimeMillis() + 20000;
        while (g.intField("GameCanvas", "screen") != 17 && System.currentTimeMillis() < end) {
            walked |= ((int[]) HeadlessGame.member(walker, "position"))[0] != start[0];
            Thread.sleep(50);
        }
        assertTrue(walked);
        g.waitFor("GameCanvas", "screen", 17, 1000);

        int[] notes = (int[]) g.field("GameCanvas", "scores");
        assertEquals(18, notes.length);
        char[] keys = {'4', '5', '6'};
        Object miss = g.call("GloftPSNI", "decodeString", 898);
        for (int i = 0; i < notes.length; i += 3) {
            while (g.intField("GameCanvas", "rank") < notes[i] - 300) {
                Thread.sleep(10);
            }
            g.press(keys[notes[i + 1]], 400);
            // Grades 0 to 2 show texts 900 and 899; a wrong lane or a press out of time shows 898.
            assertNotEquals(miss, g.field("GameCanvas", "speakerName"));
        }
        g.waitFor("GameCanvas", "screen", 0, 15000);
        assertNull(g.field("GameCanvas", "scores"));
        // Each note pressed in its lane with grade 0 to 2 adds 12 to 14; one not pressed adds 0.
        int total = g.intField("GameCanvas", "portraitCount");
        assertTrue("total " + total, total >= 6 * 12);
        // Event 17 queued the outcome of a total of 60 or more (its chapter-19 pair is the last one).
        int[] queued = (int[]) g.field("GameCanvas", "labelIds");
        assertEquals(19, queued[6]);
        assertEquals(8192, queued[7]);
        assertEquals(7, g.intField("GameCanvas", "chapter"));
        g.assertState(7, 0);
        HeadlessGame.assertNoException();
    }
}

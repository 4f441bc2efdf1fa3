import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new game's arrival at location 4 plays the opening scene (a message, character 1 walks), whose end
 * starts the rhythm minigame; keys 4, 5 and 6 play its notes (the last one held), the run ends, reports its total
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

        int[] notes = (int[]) g.field("GameCanvas", "noteTimeline");
        assertEquals(18, notes.length);
        // The last note is made long (2 s), so its release is graded too.
        notes[17] = notes[15] + 2000;
        char[] keys = {'4', '5', '6'};
        Object miss = g.call("GloftPSNI", "decodeString", 898);
        int releaseScore = 0;
        for (int i = 0; i < notes.length; i += 3) {
            while (g.intField("GameCanvas", "timelineClock") < notes[i] - 300) {
                Thread.sleep(10);
            }
            if (i < 15) {
                g.press(keys[notes[i + 1]], 400);
            } else {
                // Held until 300 ms before the note's end: the release is graded against that end.
                int hold = notes[i + 2] - 300 - g.intField("GameCanvas", "timelineClock");
                Thread key = g.pressWhileWatching(keys[notes[i + 1]], hold);
                Thread.sleep(hold / 2);
                int pressed = g.intField("GameCanvas", "miniGameScore");
                key.join();
                releaseScore = g.intField("GameCanvas", "miniGameScore") - pressed;
            }
            // Grades 0 to 2 show texts 900 and 899; a wrong lane or a press out of time shows 898.
            assertNotEquals(miss, g.field("GameCanvas", "gradeText"));
        }
        // A release within 500 ms of the end has grade 0 or 1 and adds 4 or 3.
        assertTrue("release " + releaseScore, releaseScore >= 3);
        g.waitFor("GameCanvas", "screen", 0, 15000);
        assertNull(g.field("GameCanvas", "noteTimeline"));
        // Each press in its lane with grade 0 to 2 adds 2 to 4, and the long note's release 3 or
        // 4; an ungraded press or release adds nothing.
        int total = g.intField("GameCanvas", "miniGameScore");
        assertTrue("total " + total, total >= 6 * 2 + 3 && total <= 6 * 4 + 4);
        // Event 17 queued the outcome of a total under 60 (its chapter-19 pair is the last one).
        int[] queued = (int[]) g.field("GameCanvas", "labelIds");
        assertEquals(19, queued[6]);
        assertEquals(4096, queued[7]);
        assertEquals(7, g.intField("GameCanvas", "chapter"));
        g.assertState(7, 0);
        HeadlessGame.assertNoException();
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Play on location 4: the arrow keys walk the player, and its figure is drawn where it stands. */
public class WalkingTest {

    @Test
    public void arrowKeysWalkThePlayersFigure() throws Exception {
        HeadlessGame g = HeadlessGame.toMainMenu();
        g.newGame();
        // key; signs of the move along the map's two axes; the figure's screen axis (0 x, 1 y) and sign
        int[][] moves = {
            {HeadlessGame.KEY_RIGHT, 1, -1, 0, 1},
            {HeadlessGame.KEY_DOWN, 1, 1, 1, 1},
            {HeadlessGame.KEY_LEFT, -1, 1, 0, -1},
            {HeadlessGame.KEY_UP, -1, -1, 1, -1}};
        for (int[] m : moves) {
            int[] at = player(g, "position");
            int[] box = player(g, "bounds");
            g.press(m[0], 600);
            int[] now = player(g, "position");
            int[] moved = player(g, "bounds");
            assertEquals(m[1], Integer.signum(now[0] - at[0]));
            assertEquals(m[2], Integer.signum(now[1] - at[1]));
            // The box the frame's drawing of the figure leaves is not empty and went the same way.
            assertTrue(moved[2] > moved[0] && moved[3] > moved[1]);
            assertEquals(m[4], Integer.signum(moved[m[3]] - box[m[3]]));
        }
        HeadlessGame.assertNoException();
    }

    private static int[] player(HeadlessGame g, String name) throws Exception {
        Object player = ((Object[]) g.field("GameCanvas", "characters"))[0];
        Field f = player.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((int[]) f.get(player)).clone();
    }
}

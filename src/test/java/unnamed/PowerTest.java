/*
 * Tests each character's power inside real versus matches. The helpers read the Scene to count
 * open lines and owned boxes. power forces a full bar, triggers the power with left soft, and
 * waits through canvas states 6 and 7 until the power has landed. Each test then checks the
 * opponent's energy, the board and whose turn it is, including one match where the CPU uses a
 * power.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

public class PowerTest {

    /** A line from a dot, {x, y, key}, that closes no box. */
    static int[] safeLine(Scene s) {
        // Scans row by row for the first horizontal line from (x, y) to the right that is still
        // open. Neither the box below it (x, y) nor the box above it (x, y - 1) may be down to its
        // last open side. A box with two open sides keeps one after the line is drawn, so drawing
        // it closes no box.
        for (int y = 0; y <= s.height; y++) {
            for (int x = 0; x < s.width; x++) {
                if (open(s, x, y, true) && (!s.isCell(x, y) || openSides(s, x, y) > 1)
                        && (!s.isCell(x, y - 1) || openSides(s, x, y - 1) > 1)) {
                    return new int[] { x, y, RIGHT };
                }
            }
        }
        throw new AssertionError("no safe line");
    }

    static boolean open(Scene s, int x, int y, boolean horizontal) {
        // A line counts as open only if the edge exists, is not a wall and has not been drawn.
        return horizontal ? s.hasHorizontalEdge(x, y) && !s.isHorizontalLocked(x, y) && !s.isHorizontalDrawn(x, y)
                : s.hasVerticalEdge(x, y) && !s.isVerticalLocked(x, y) && !s.isVerticalDrawn(x, y);
    }

    static int count(boolean... lines) {
        int n = 0;
        for (boolean line : lines) {
            n += line ? 1 : 0;
        }
        return n;
    }

    /**
     * Counts the boxes owned by that player over the whole width by height grid.
     */
    static int owned(Scene s, int player) {
        int n = 0;
        for (int x = 0; x < s.width; x++) {
            for (int y = 0; y < s.height; y++) {
                n += s.getOwner(x, y) == player ? 1 : 0;
            }
        }
        return n;
    }

    /** The lines still open around a dot. */
    static int openAround(Scene s, int x, int y) {
        // The horizontal lines starting at columns x and x - 1 and the vertical lines starting at
        // rows y and y - 1 are the four lines that meet at the dot.
        return count(open(s, x, y, true), open(s, x - 1, y, true), open(s, x, y, false), open(s, x, y - 1, false));
    }

    /** The sides of a box still open. */
    static int openSides(Scene s, int x, int y) {
        // Box (x, y) is bounded by the horizontal lines of rows y and y + 1 and the vertical lines
        // of columns x and x + 1.
        return count(open(s, x, y, true), open(s, x, y + 1, true), open(s, x, y, false), open(s, x + 1, y, false));
    }

    static void drawSafe(Phone phone) {
        int[] line = safeLine(phone.scene());
        phone.draw(line[0], line[1], line[2]);
    }

    /** Fills the player's bar, starts the power with left soft and waits for it to land. */
    static void power(Phone phone, int player) {
        DotsCanvas c = phone.canvas;
        waitFor("player's turn", () -> c.currentPlayer == player && c.state == 0);
        // Writing 100 straight into the bar skips having to earn it by playing lines; this must
        // happen on the player's own turn in state 0.
        c.points[player] = 100;
        phone.tap(LEFT_SOFT);
        // The three waits must run in this order, since waiting for a state other than 7 straight
        // away would pass before the power began.
        waitFor("the power's wipe", () -> c.state == 6);
        waitFor("the hit", () -> c.state == 7);
        waitFor("the power", () -> c.state != 7);
    }

    @Test
    public void tBoyTakesEveryLineAroundADotAndSaraKeepsHerTurnOnce() throws Exception {
        Phone phone = match("Two players", 0, 1);
        DotsCanvas c = phone.canvas;
        Scene scene = phone.scene();
        power(phone, 0);
        // The opponent's energy must come to exactly 72 after this power.
        assertEquals(72, c.energy[1]);
        int x = c.cellX[0], y = c.cellY[0];
        assertTrue(openAround(scene, x, y) > 0);
        // FIRE at the cursor's dot applies the power; afterwards every line at that dot is drawn
        // and the turn passes.
        phone.tap(FIRE);
        waitFor("player 2's turn", () -> c.currentPlayer == 1);
        assertEquals(0, openAround(scene, x, y));
        power(phone, 1);
        assertEquals(72, c.energy[0]);
        // After player 1's power, the first line that closes no box still leaves the turn with
        // player 1, but the second one passes it, so the effect lasts a single line.
        drawSafe(phone);
        pause(300);
        assertEquals("Sara keeps her turn", 1, c.currentPlayer);
        drawSafe(phone);
        waitFor("player 1's turn", () -> c.currentPlayer == 0);
    }

    @Test
    public void tankStealsABoxWithItsNeighboursAndMalaFlipsARow() throws Exception {
        Phone phone = toMainMenu();
        // Characters 4 and 5 can only be picked after unlockAll.
        phone.unlockAll();
        phone.startVersus("Two players", 4, 5);
        DotsCanvas c = phone.canvas;
        Scene scene = phone.scene();
        int[] box = MatchTest.firstBox(scene);
        // Gives two side-by-side boxes to player 1 so that player 0's power has boxes to take
        // back, with the box below expected to follow them.
        scene.setOwner(box[0], box[1], 1);
        scene.setOwner(box[0] + 1, box[1], 1);
        power(phone, 0);
        waitFor("player 2's turn", () -> c.currentPlayer == 1);
        assertEquals(54, c.energy[1]);
        assertEquals(0, scene.getOwner(box[0], box[1]));
        assertEquals(0, scene.getOwner(box[0] + 1, box[1]));
        assertEquals("a neighbour below is taken too", 0, scene.getOwner(box[0], box[1] + 1));
        // Player 0's count is kept so that, after player 1's power, the two counts can be shown to
        // add up to it. Boxes change hands, but none are lost or gained.
        int tanks = owned(scene, 0);
        power(phone, 1);
        waitFor("player 1's turn", () -> c.currentPlayer == 0);
        assertEquals(54, c.energy[0]);
        assertTrue("Mala flips a line of at least two of Tank's boxes", owned(scene, 1) >= 2);
        assertEquals(tanks, owned(scene, 0) + owned(scene, 1));
    }

    @Test
    public void pochiScribblesLinesAndNinjasHitPassesTheTurn() throws Exception {
        Phone phone = toMainMenu();
        phone.unlockAll();
        phone.startVersus("Two players", 2, 3);
        DotsCanvas c = phone.canvas;
        Scene scene = phone.scene();
        // refresh is called before reading lineCount so the count matches the board; the power
        // must remove at least 10 open lines.
        scene.refresh();
        int open = scene.lineCount;
        power(phone, 0);
        waitFor("player 2's turn", () -> c.currentPlayer == 1 && c.state == 0);
        scene.refresh();
        assertTrue("random lines drawn", scene.lineCount <= open - 10);
        assertFalse(c.moving[0]);
        power(phone, 1);
        waitFor("player 1's turn", () -> c.currentPlayer == 0);
        assertEquals(65, c.energy[0]);
    }

    @Test
    public void theCpuTBoyTakesTheLinesAroundTheDotThatClosesABox() throws Exception {
        // Against the CPU, the human plays character 1 and the CPU plays character 0.
        Phone phone = match("vs CPU", 1, 0);
        DotsCanvas c = phone.canvas;
        Scene scene = phone.scene();
        int[] box = MatchTest.firstBox(scene);
        int x = box[0], y = box[1];
        // the box's last two sides meet at dot (x + 1, y + 1); the lines beside them are drawn
        scene.setHorizontal(x, y, 0);
        scene.setVertical(x, y, 0);
        scene.setVertical(x, y + 1, 0);
        scene.setHorizontal(x + 1, y, 0);
        c.moving[1] = true;
        // The human draws a line away from the box's own sides, leaving the box for the CPU to
        // close through its power on dot (x + 1, y + 1).
        phone.draw(x, y + 2, RIGHT);
        waitFor("the CPU's turn", () -> c.currentPlayer == 1);
        waitFor("the turn back", () -> c.currentPlayer == 0 && c.state == 0);
        assertEquals(0, openAround(scene, x + 1, y + 1));
        assertTrue("the box is taken", c.score[1] >= 1);
    }
}

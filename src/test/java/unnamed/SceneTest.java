/*
 * Tests Scene directly on text boards. It checks that the bundled boards are between 3 and 8 wide
 * and high and that their dots are connected. It also checks that walls are locked yet close
 * boxes, that queries and setters off the board answer no and do nothing, and that clear followed
 * by init starts a new round. board() builds the small board described below, and calls init
 * before any test uses it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;

import org.junit.Test;

public class SceneTest {

    // 3x2 boxes; the top of box (0,0) is a wall; box (2,1) is missing
    private static final String BOARD = "o=o-o-o\n|.|.|.|\no-o-o-o\n|.|.|..\no-o-o..\n";

    private static Scene board() {
        Scene scene = new Scene(BOARD.getBytes());
        scene.init();
        return scene;
    }

    @Test
    public void everyBoardLoadsWithinEightByEightAndItsDotsAreConnected() {
        // Bundled boards 1.dts to 15.dts are loaded without init, since only their size and dots
        // are read.
        for (int n = 1; n <= 15; n++) {
            Scene scene = new Scene(new ResourceLoader().readFile(n + ".dts"));
            assertTrue(n + ".dts", scene.width >= 3 && scene.width <= 8 && scene.height >= 3 && scene.height <= 8);
            boolean[][] seen = new boolean[scene.width + 1][scene.height + 1];
            int dots = 0, reached = 0;
            ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
            for (int x = 0; x <= scene.width; x++) {
                for (int y = 0; y <= scene.height; y++) {
                    if (scene.isOnBoard(x, y)) {
                        dots++;
                        // Seeds the search with the first dot on the board; later dots are counted
                        // but not queued.
                        if (queue.isEmpty() && reached == 0) {
                            queue.add(new int[] { x, y });
                            seen[x][y] = true;
                        }
                    }
                }
            }
            // Breadth-first search over the dots next to each other in four directions. seen makes
            // each dot count once in reached, so reached equals dots only if every dot is
            // connected.
            while (!queue.isEmpty()) {
                int[] dot = queue.poll();
                reached++;
                for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
                    int x = dot[0] + d[0], y = dot[1] + d[1];
                    if (scene.isOnBoard(x, y) && !seen[x][y]) {
                        seen[x][y] = true;
                        queue.add(new int[] { x, y });
                    }
                }
            }
            assertEquals(n + ".dts", dots, reached);
        }
    }

    @Test
    public void wallsCountAsClosedAndCannotBeDrawn() {
        Scene scene = board();
        // The wall exists and is locked, so setHorizontal leaves it undrawn and lineCount leaves
        // it out.
        assertTrue(scene.hasHorizontalEdge(0, 0) && scene.isHorizontalLocked(0, 0));
        scene.setHorizontal(0, 0, 1);
        assertFalse(scene.isHorizontalDrawn(0, 0));
        assertEquals(14, scene.lineCount);
        // Drawing three sides of box (0,0) closes it, because the wall stands as its fourth side.
        scene.setVertical(0, 0, 0);
        scene.setVertical(1, 0, 0);
        assertFalse(scene.isBoxClosed(0, 0));
        scene.setHorizontal(0, 1, 1);
        assertTrue(scene.isBoxClosed(0, 0));
        scene.setOwner(0, 0, 1);
        // isBoxClosed reports only boxes without an owner, so setOwner makes it false again.
        assertFalse("an owned box is not closed again", scene.isBoxClosed(0, 0));
        assertEquals(1, scene.getOwner(0, 0));
    }

    @Test
    public void questionsOffTheBoardAnswerNoAndSettersThereDoNothing() {
        Scene scene = board();
        // The test expects dot (3,2) to be off the board because box (2,1) is missing, and dot
        // (4,0) because it lies past the width.
        assertFalse(scene.isOnBoard(-1, 0) || scene.isOnBoard(3, 2) || scene.isOnBoard(4, 0));
        assertFalse(scene.isCell(2, 1) || scene.isCell(3, 0) || scene.isCell(-1, 0) || scene.isCell(0, 2));
        assertFalse(scene.hasHorizontalEdge(3, 0) || scene.hasVerticalEdge(0, 2) || scene.hasVerticalEdge(3, 1));
        // Setters outside the board are ignored, and lineCount after refresh stays at the 14 open
        // lines of the fresh board.
        scene.setHorizontal(3, 0, 0);
        scene.setVertical(0, -1, 0);
        scene.setOwner(2, 1, 0);
        scene.setOwner(8, 8, 0);
        assertFalse(scene.isOwned(2, 1) || scene.isOwned(8, 8) || scene.isBoxClosed(-1, -1));
        // getOwner answers -1 off the board.
        assertEquals(-1, scene.getOwner(8, 8));
        scene.refresh();
        assertEquals(14, scene.lineCount);
    }

    @Test
    public void theBoardIsFullWhenNoLineIsLeftAndClearAndInitStartANewRound() {
        Scene scene = board();
        // Calls the setters for every line at x 0 to 3 and y 0 to 2 except horizontal (2,1); calls
        // for edges that do not exist do nothing, as the previous test shows.
        for (int x = 0; x <= 3; x++) {
            for (int y = 0; y <= 2; y++) {
                if (x != 2 || y != 1) {
                    scene.setHorizontal(x, y, 0);
                }
                scene.setVertical(x, y, 1);
            }
        }
        // scoredBox stays false with that one line missing and turns true once horizontal (2,1) is
        // drawn.
        assertFalse(scene.scoredBox());
        scene.setHorizontal(2, 1, 1);
        assertTrue(scene.scoredBox());
        scene.setOwner(1, 1, 0);
        scene.refresh();
        assertEquals(0, scene.lineCount);
        // clear then init restores the 14 open lines and leaves no owners, no drawn lines and no
        // scored box.
        scene.clear();
        scene.init();
        assertEquals(14, scene.lineCount);
        assertFalse(scene.isOwned(1, 1) || scene.isVerticalDrawn(0, 0) || scene.scoredBox());
    }
}

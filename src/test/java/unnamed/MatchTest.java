/*
 * Plays matches on a DotsCanvas through the Phone helper and checks the canvas's fields after each
 * move. The tests cover cursor and line selection, turn passing, captures and the energy they cost
 * the other player, combos, and the end of a round by knock-out or full board. They also cover the
 * CPU's play, the in-match menu, the unlock cheat and the pause cover. Many checks wait on a
 * condition instead of reading state at once, and several tests preset lines directly on the Scene
 * so that only the last move decides.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

public class MatchTest {

    /** The first box of the board without walls, as {x, y}. */
    static int[] firstBox(Scene scene) {
        // Scans row by row for the first box none of whose four sides is a wall, so a test can
        // draw every side; if there is none, the test fails.
        for (int y = 0; y < scene.height; y++) {
            for (int x = 0; x < scene.width; x++) {
                if (scene.isCell(x, y) && !scene.isHorizontalLocked(x, y) && !scene.isHorizontalLocked(x, y + 1)
                        && !scene.isVerticalLocked(x, y) && !scene.isVerticalLocked(x + 1, y)) {
                    return new int[] { x, y };
                }
            }
        }
        throw new AssertionError("no box");
    }

    @Test
    public void linesAreDrawnFromDotsAndAClosedBoxScoresDrainsAndPlaysAgain() throws Exception {
        Phone phone = match("Two players", 0, 1);
        DotsCanvas c = phone.canvas;
        Scene scene = phone.scene();
        // The cursor starts on a dot with none above it, so UP leaves cellY unchanged.
        int y0 = c.cellY[0];
        phone.tap(UP);
        assertEquals("no dot above the first one", y0, c.cellY[0]);
        // FIRE enters state 1; since no line leads up, UP must not set moveDir to 1, and
        // RIGHT_SOFT goes back to state 0.
        phone.tap(FIRE);
        assertEquals(1, c.state);
        phone.tap(UP);
        assertNotEquals("no line upwards", 1, c.moveDir);
        phone.tap(RIGHT_SOFT);
        assertEquals(0, c.state);

        int[] box = firstBox(scene);
        int x = box[0], y = box[1];
        // The four sides are drawn in turn order: each line that closes nothing passes the turn,
        // and the fourth, by player index 1, closes the box.
        phone.draw(x, y, RIGHT);
        waitFor("player 2's turn", () -> c.currentPlayer == 1);
        phone.draw(x, y, DOWN);
        waitFor("player 1's turn", () -> c.currentPlayer == 0);
        phone.draw(x + 1, y, DOWN);
        waitFor("player 2's turn", () -> c.currentPlayer == 1);
        phone.draw(x, y + 1, RIGHT);
        // The capture gives player 1 the box and keeps the turn with them, yet player 0's energy
        // is still 100 at this point.
        waitFor("the box taken", () -> c.score[1] == 1);
        assertEquals(1, c.timedOwner[0]);
        assertEquals(1, c.currentPlayer);
        assertEquals(100, c.energy[0]);

        // After the pause, the next line passes the turn and player 0 is at 98. With the combo
        // test's 94 after three boxes, that is 2 energy per box.
        pause(700);
        // Draws a line from dot (x + 1, y + 1) in whichever direction the board has one.
        phone.draw(x + 1, y + 1, scene.hasHorizontalEdge(x + 1, y + 1) ? RIGHT : DOWN);
        waitFor("player 1's turn", () -> c.currentPlayer == 0 && c.state == 0);
        assertEquals(98, c.energy[0]);
        assertEquals(1, scene.getOwner(x, y));
    }

    @Test
    public void aLineClosesTheBoxesOnBothItsSides() throws Exception {
        Phone phone = match("Two players", 0, 1);
        DotsCanvas c = phone.canvas;
        Scene scene = phone.scene();
        int[] box = firstBox(scene);
        int x = box[0], y = box[1];
        // Presets two side-by-side boxes, complete except for their shared vertical, so one line
        // closes both. Player 0 scores 2 even though the preset lines carry player 1.
        for (int[] b : new int[][] { { x, y }, { x + 1, y } }) {
            scene.setHorizontal(b[0], b[1], 1);
            scene.setHorizontal(b[0], b[1] + 1, 1);
        }
        scene.setVertical(x, y, 1);
        scene.setVertical(x + 2, y, 1);
        phone.draw(x + 1, y, DOWN);
        waitFor("the boxes left and right", () -> c.score[0] == 2);
        // Next, two boxes below the left one are left open only on the horizontal between them.
        // Drawing it adds 2 more, and player 0 keeps the turn.
        scene.setVertical(x, y + 1, 1);
        scene.setVertical(x + 1, y + 1, 1);
        scene.setVertical(x, y + 2, 1);
        scene.setVertical(x + 1, y + 2, 1);
        scene.setHorizontal(x, y + 3, 1);
        phone.draw(x, y + 2, RIGHT);
        waitFor("the boxes above and below", () -> c.score[0] == 4);
        assertEquals(0, c.currentPlayer);
    }

    @Test
    public void threeBoxesInATurnAreACombo() throws Exception {
        Phone phone = match("Two players", 0, 1);
        DotsCanvas c = phone.canvas;
        Scene scene = phone.scene();
        int[] box = firstBox(scene);
        int x = box[0], y = box[1];
        // Three boxes in a row get their tops and sides, so each bottom line closes one. Player 0
        // keeps the turn and pendingCapture reaches 3.
        for (int i = 0; i < 3; i++) {
            scene.setHorizontal(x + i, y, 1);
            scene.setVertical(x + i, y, 1);
            scene.setVertical(x + i + 1, y, 1);
        }
        for (int i = 0; i < 3; i++) {
            phone.draw(x + i, y + 1, RIGHT);
        }
        waitFor("three boxes", () -> c.pendingCapture[0] == 3);
        phone.paint();
        // A line that closes nothing ends the turn: canAttack turns true, maxPending stays 3 and
        // player 1 drops to 94.
        phone.draw(x, y + 1, DOWN);
        waitFor("the combo", () -> c.canAttack());
        waitFor("player 2's turn", () -> c.currentPlayer == 1 && c.state == 0);
        assertEquals(3, c.maxPending[0]);
        assertEquals(94, c.energy[1]);
    }

    @Test
    public void aFullBoardEndsTheRoundWithoutAKnockOutAndIsCleared() throws Exception {
        Phone phone = match("Two players", 0, 1);
        DotsCanvas c = phone.canvas;
        Scene scene = phone.scene();
        int[] box = firstBox(scene);
        // Every line is preset except the top of the first box, so drawing it leaves no open line.
        for (int x = 0; x <= scene.width; x++) {
            for (int y = 0; y <= scene.height; y++) {
                if (x != box[0] || y != box[1]) {
                    scene.setHorizontal(x, y, 1);
                }
                scene.setVertical(x, y, 1);
            }
        }
        phone.draw(box[0], box[1], RIGHT);
        // Screen 16 with text 84 and no win means a full board ends the round without a knock-out.
        waitFor("the round's message", () -> c.screen == 16);
        assertEquals(phone.text(84), phone.engine().message);
        assertEquals(0, c.wins[0] + c.wins[1]);
        phone.press(FIRE);
        waitFor("a new board", () -> c.screen == 4 && c.state == 0);
        // lineCount is cached, so it is refreshed before checking that the new board has open
        // lines and an unowned box.
        scene.refresh();
        assertTrue(scene.lineCount > 0 && !scene.isOwned(box[0], box[1]));
    }

    @Test
    public void twoKnockOutsWinTheMatchAndShowTheStats() throws Exception {
        Phone phone = match("Two players", 0, 1);
        DotsCanvas c = phone.canvas;
        for (int round = 1; round <= 2; round++) {
            // Zeroing player 1's energy directly counts as a knock-out: player 0's wins count the
            // round and text 38 shows. After round 1, energy is back to 100, and the second win
            // leads to screen 21.
            c.energy[1] = 0;
            waitFor("the round's message", () -> c.screen == 16);
            assertEquals(round, c.wins[0]);
            assertEquals(phone.text(38), phone.engine().message);
            phone.press(FIRE);
            if (round == 1) {
                waitFor("round 2", () -> c.screen == 4 && c.state == 0);
                assertEquals(100, c.energy[1]);
            }
        }
        phone.waitForScreen(21);
        phone.paint();
    }

    @Test
    public void theCpuPlaysByItselfTakingTheBoxItCanAndThenASafeLine() throws Exception {
        Phone phone = match("vs CPU", 1, 0);
        DotsCanvas c = phone.canvas;
        // The CPU sits at index 1 even though vsAi is false and gameMode is 0.
        assertTrue(c.players[0] == 1 && c.players[1] == 0 && !c.vsAi && c.gameMode == 0);
        Scene scene = phone.scene();
        int[] box = firstBox(scene);
        // Player 0 presets three sides of the first box, so only its bottom is open for the CPU to
        // take.
        scene.setHorizontal(box[0], box[1], 0);
        scene.setVertical(box[0], box[1], 0);
        scene.setVertical(box[0] + 1, box[1], 0);
        PowerTest.drawSafe(phone);
        waitFor("the CPU's turn", () -> c.currentPlayer == 1);
        waitFor("the CPU's box and line", () -> c.currentPlayer == 0 && c.state == 0);
        assertEquals(1, c.score[1]);
        // After the CPU's turn, every cell must be a non-box, closed, owned, or have a
        // PowerTest.openSides count other than 1.
        for (int y = 0; y < scene.height; y++) {
            for (int x = 0; x < scene.width; x++) {
                assertTrue("no box left for the taking", !scene.isCell(x, y) || scene.isBoxClosed(x, y)
                        || scene.isOwned(x, y) || PowerTest.openSides(scene, x, y) != 1);
            }
        }
    }

    @Test
    public void theMatchMenuContinuesShowsHelpAndQuitsAfterAsking() throws Exception {
        Phone phone = match("Two players", 0, 1);
        // RIGHT_SOFT opens the menu on screen 17, and Help returns there. Quit asks on screen 10,
        // where RIGHT_SOFT goes back to the menu and FIRE confirms, landing on screen 3 with Play
        // first.
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(17);
        assertEquals(java.util.Arrays.asList("Continue", "Sound Off", "Help", "Quit"),
                java.util.Arrays.asList(phone.canvas.menuItems));
        phone.choose("Help");
        phone.waitForScreen(18);
        phone.paint();
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(17);
        phone.choose("Continue");
        phone.waitForScreen(4);
        phone.press(RIGHT_SOFT);
        phone.choose("Quit");
        phone.waitForScreen(10);
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(17);
        phone.choose("Quit");
        phone.waitForScreen(10);
        phone.press(FIRE);
        phone.waitForScreen(3);
        assertEquals("Play", phone.canvas.menuItems[0]);
    }

    @Test
    public void theCheatUnlocksEverythingAndFillsAPowerBarInAMatch() throws Exception {
        Phone phone = toMainMenu();
        phone.unlockAll();
        DotsCanvas c = phone.canvas;
        // The cheat sets 6 levels and grid size 16. In a match, keys '1' and '3' fill the power of
        // players 0 and 1 to 100, and '7' prints the open-line count.
        assertTrue(c.cheatActive && c.levelCount == 6 && c.gridSize == 16);
        phone.startVersus("Two players", 5, 3);
        assertTrue(c.players[0] == 5 && c.players[1] == 3);
        phone.tap('1');
        assertEquals(100, c.getPower(0));
        phone.tap('3');
        assertEquals(100, c.getPower(1));
        // System.out is captured only around the '7' key and restored before asserting.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true));
        phone.tap('7');
        System.setOut(out);
        // Refreshed first, because lineCount is only a snapshot.
        phone.scene().refresh();
        assertTrue(printed.toString().contains("lineas quedan: " + phone.scene().lineCount));
    }

    @Test
    public void aHiddenMatchIsCoveredUntilAKeyIsPressed() throws Exception {
        Phone phone = match("Two players", 0, 1);
        phone.canvas.hideNotify();
        assertTrue(phone.canvas.paused);
        int[] covered = phone.pixels(phone.paint());
        // Pixel (120, 100) is black because Overlay fills the whole screen with colour 0.
        assertEquals(0, covered[100 * 240 + 120] & 0xFFFFFF);
        // Overlay.paint clears paused only when it paints with a non-zero key mask, so the paint
        // while DOWN is held is what resumes the match.
        phone.canvas.keyPressed(DOWN);
        phone.paint();
        phone.canvas.keyReleased(DOWN);
        assertTrue(!phone.canvas.paused);
    }
}

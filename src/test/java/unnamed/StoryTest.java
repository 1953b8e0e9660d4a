/*
 * Tests walk a Phone harness through story mode with menu choices, key presses and waits for
 * screen numbers, then check fields on its DotsCanvas. toLadder and knockOutTwice are shared step
 * sequences. knockOutTwice ends a match by writing wins and energy directly rather than playing
 * it. The first test restarts the phone to check that a won level comes back through Continue and
 * that a loss returns to the Play menu. The second starts at level 5 to check the ending and its
 * unlocks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Test;

public class StoryTest {

    /** Story: the character chosen, its slide-in, the ladder. */
    static void toLadder(Phone phone, int character) {
        phone.choose("Play");
        phone.choose("Story");
        phone.waitForScreen(14);
        // Each RIGHT press moves the choice by one, so character 0 takes the first without moving.
        for (int i = 0; i < character; i++) {
            phone.press(RIGHT);
        }
        phone.press(FIRE);
        phone.waitForScreen(20);
        phone.press(FIRE);
        phone.waitForScreen(15);
    }

    /** From the VS intro into the match, then its end with two knock-outs of that player. */
    static void knockOutTwice(Phone phone, int loser) {
        DotsCanvas c = phone.canvas;
        phone.waitForScreen(19);
        phone.press(FIRE);
        waitFor("the match", () -> c.screen == 4 && c.state == 0);
        // 1 - loser picks the other index: for loser 1, wins[0] becomes 1 and energy[1] drops to
        // 0, ending the match.
        c.wins[1 - loser] = 1;
        c.energy[loser] = 0;
        phone.waitForScreen(16);
        phone.press(FIRE);
        phone.waitForScreen(21);
        phone.paint();
        phone.press(FIRE);
    }

    @Test
    public void aWonLevelClimbsTheLadderAndIsSavedForContinueAndALossGoesBackToPlay() throws Exception {
        Phone phone = toMainMenu();
        DotsCanvas c = phone.canvas;
        toLadder(phone, 1);
        phone.paint();
        phone.press(FIRE);
        phone.waitForScreen(19);
        assertEquals(0, c.players[1]);
        assertEquals(3, phone.scene().width);
        knockOutTwice(phone, 1);
        phone.waitForScreen(15);
        assertEquals(1, c.level);
        // Paints until levelCleared turns false, so selectedIndex is read only after that.
        while (c.levelCleared) {
            phone.paint();
            pause(5);
        }
        assertEquals(1, phone.engine().selectedIndex);

        // The restarted phone shows whether the cleared level was saved.
        Phone again = phone.restart();
        again.waitForScreen(2);
        again.press(RIGHT_SOFT);
        again.waitForScreen(3);
        again.choose("Play");
        again.choose("Story");
        waitFor("continue or new game", () -> again.canvas.menuItems[0].equals("Continue"));
        assertArrayEquals(new String[] { "Continue", "New game" }, again.canvas.menuItems);
        again.choose("Continue");
        again.waitForScreen(19);
        assertTrue(again.canvas.level == 1 && again.canvas.players[0] == 1 && again.canvas.players[1] == 1);
        assertEquals(4, again.scene().width);
        knockOutTwice(again, 0);
        again.waitForScreen(12);
        waitFor("the Play menu", () -> again.canvas.menuItems[0].equals("Story"));
    }

    @Test
    public void beatingTheSixthShowsTheEndingAndUnlocksTheNextCharacterAndBoards() throws Exception {
        Phone phone = toMainMenu();
        DotsCanvas c = phone.canvas;
        toLadder(phone, 0);
        // Set before FIRE, so the opponent is players[1] == 5.
        c.level = 5;
        phone.press(FIRE);
        phone.waitForScreen(19);
        assertEquals(5, c.players[1]);
        knockOutTwice(phone, 1);
        phone.waitForScreen(22);
        phone.paint();
        assertTrue(c.unlocked);
        assertEquals(3, c.levelCount);
        assertEquals(7, c.gridSize);
        phone.press(FIRE);
        phone.waitForScreen(12);
    }
}

/*
 * Drives the real game in the emulated phone and checks four things: the start-up sequence of
 * screens, how the menus move and remember their place, the help and about pages, and the two ways
 * of quitting. Each test gets a fresh phone from start or toMainMenu and presses keys. It then
 * waits on the canvas's public fields (screen, menuItems, menuCursor, soundOn, keyCount), because
 * the game changes them on its own thread after a key arrives.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lemonquest.dots.GameMIDlet;

public class MenusTest {

    @Test
    public void startShowsLogoTitleLoadingAndSoundQuestionThenTheMainMenu() throws Exception {
        Phone phone = start();
        List<Integer> seen = new ArrayList<Integer>();
        // Polls every millisecond and records a screen number only when it differs from the last
        // one recorded, so each visit appears once until screen 2 shows.
        while (phone.canvas.screen != 2) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != phone.canvas.screen) {
                seen.add(phone.canvas.screen);
            }
            pause(1);
        }
        // Slicing from screen 0 to screen 99 ignores anything seen before 0, so the assertion only
        // fixes the order 0, 1, 99.
        assertEquals(Arrays.asList(0, 1, 99), seen.subList(seen.indexOf(0), seen.indexOf(99) + 1));
        // Left soft answers yes to the sound question, which is why soundOn is true below, while
        // toMainMenu's right soft leaves it false.
        phone.press(LEFT_SOFT);
        phone.waitForScreen(3);
        assertTrue(phone.canvas.soundOn);
        assertArrayEquals(new String[] { "Play", "Options", "About", "Exit" }, phone.canvas.menuItems);
    }

    @Test
    public void menusWrapOpenAndGoBackAndSoundToggles() throws Exception {
        Phone phone = toMainMenu();
        assertFalse(phone.canvas.soundOn);
        // From the first item UP wraps to the last, and DOWN then wraps back to the first.
        phone.press(UP);
        assertEquals("Exit", phone.canvas.menuItems[phone.canvas.menuCursor]);
        phone.press(DOWN);
        assertEquals("Play", phone.canvas.menuItems[phone.canvas.menuCursor]);
        phone.choose("Options");
        // The entry names the current state, and choosing it flips both the label and soundOn;
        // waitFor is needed because the label changes only after the game handles the key.
        phone.choose("Sound Off");
        waitFor("sound on", () -> phone.canvas.menuItems[0].equals("Sound On"));
        assertTrue(phone.canvas.soundOn);
        phone.choose("Sound On");
        waitFor("sound off", () -> phone.canvas.menuItems[0].equals("Sound Off"));
        assertFalse(phone.canvas.soundOn);
        phone.choose("Back");
        waitFor("main menu", () -> phone.canvas.menuItems[0].equals("Play"));
        phone.choose("Play");
        phone.choose("Versus");
        // Back from the Versus submenu returns to the play menu with the cursor still on Versus.
        phone.choose("Back");
        waitFor("play menu", () -> phone.canvas.menuItems[0].equals("Story"));
        assertEquals("Versus", phone.canvas.menuItems[phone.canvas.menuCursor]);
    }

    @Test
    public void helpAndAboutScrollWithinTheirTextAndGoBackToTheirItem() throws Exception {
        Phone phone = toMainMenu();
        phone.choose("Options");
        phone.choose("Help");
        phone.waitForScreen(5);
        // Uses raw key events with short pauses instead of press, painting after each, and treats
        // keyCount as the scroll position. It must have grown but stopped below 40, so scrolling
        // halts at the end of the text.
        for (int i = 0; i < 40; i++) {
            phone.canvas.keyPressed(DOWN);
            phone.canvas.keyReleased(DOWN);
            pause(60);
            phone.paint();
        }
        int end = phone.canvas.keyCount;
        assertTrue("the help text scrolls", end > 0 && end < 40);
        // Three more UPs than were needed show that the position stops at 0 at the top.
        for (int i = 0; i < end + 3; i++) {
            phone.press(UP);
        }
        phone.paint();
        assertEquals(0, phone.canvas.keyCount);
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(13);
        assertEquals("Help", phone.canvas.menuItems[phone.canvas.menuCursor]);
        phone.choose("Back");
        phone.choose("About");
        phone.waitForScreen(6);
        // The about text at index 10 must carry both of these strings.
        assertTrue(phone.text(10).contains("LQNS43001") && phone.text(10).contains("1.0.0"));
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(3);
        assertEquals("About", phone.canvas.menuItems[phone.canvas.menuCursor]);
    }

    @Test
    public void exitAsksFirstThenDestroysTheMidlet() throws Exception {
        Phone phone = toMainMenu();
        phone.choose("Exit");
        phone.waitForScreen(8);
        // Right soft declines the exit question and returns to the main menu; FIRE on the second
        // visit confirms it.
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(3);
        phone.choose("Exit");
        phone.waitForScreen(8);
        phone.press(FIRE);
        // Done once the MIDlet reports it is not running and the emulator no longer has a game
        // MIDlet current.
        waitFor("the MIDlet destroyed", () -> !phone.midlet.running && !(phone.current() instanceof GameMIDlet));
    }

    @Test
    public void moreGamesOpensTheSuiteAddressAndQuits() throws Exception {
        // The extra descriptor property adds a third entry; choosing it passes the address to
        // platformRequest, which the phone's emulator context records in requests.
        Phone phone = start("URL_ECAP_GMG: http://localhost/games");
        phone.waitForScreen(2);
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(3);
        assertArrayEquals(new String[] { "Play", "Options", "More games", "About", "Exit" }, phone.canvas.menuItems);
        phone.choose("More games");
        waitFor("the MIDlet destroyed", () -> !phone.midlet.running && !(phone.current() instanceof GameMIDlet));
        assertEquals(Arrays.asList("http://localhost/games"), phone.requests);
    }
}

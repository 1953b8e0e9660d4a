/*
 * Takes one phone from the logo through the menus, the help and about pages, character select, a
 * match with a power, the in-match menus, and the round message to the ending. shot paints each
 * screen into a 240x320 pixel array, keeps it, and writes it out as a numbered PNG. columns finds
 * where a colour appears so the layout can be asserted. A background sampler thread catches the
 * loading screen while its bar is drawn. A second test draws Sprite animations directly to check
 * timing, looping, a second colour copy and mirroring.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreensTest {

    /**
     * Keeps insertion order, and its size after each put gives the 1-based number in the PNG's
     * file name.
     */
    private final Map<String, int[]> shots = new LinkedHashMap<String, int[]>();
    /**
     * Volatile because the sampler thread writes it and the test thread reads it at the end.
     */
    private volatile int[] loading;

    /** Paints the screen as it is now, keeps it, and writes it to target/screens for a look. */
    private int[] shot(Phone phone, String name) throws Exception {
        int[] rgb = phone.pixels(phone.paint());
        shots.put(name, rgb);
        BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 240, 320, rgb, 0, 240);
        new File("target/screens").mkdirs();
        ImageIO.write(image, "png", new File("target/screens/" + shots.size() + "-" + name + ".png"));
        return rgb;
    }

    /** The columns where that colour (or one within 8 of it) stands in rows top to bottom, as {first, last}. */
    private static int[] columns(int[] rgb, int colour, int top, int bottom) {
        // With no match the answer is {240, -1}, so callers that test last > 0 or last > first
        // also detect absence.
        int first = 240, last = -1;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < 240; x++) {
                int pixel = rgb[y * 240 + x];
                // A pixel matches when each of its red, green and blue channels differs from the
                // target by less than 8. For example 0xFFB000 matches 0xFFB600, because only the
                // green differs, and by 6.
                if (Math.abs((pixel >> 16 & 255) - (colour >> 16 & 255)) < 8 && Math.abs((pixel >> 8 & 255)
                        - (colour >> 8 & 255)) < 8 && Math.abs((pixel & 255) - (colour & 255)) < 8) {
                    first = Math.min(first, x);
                    last = Math.max(last, x);
                }
            }
        }
        return new int[] { first, last };
    }

    @Test
    public void everyScreenPaintsAndItsTextStaysInPlace() throws Exception {
        Phone phone = start();
        DotsCanvas c = phone.canvas;
        // Runs until the ending screen, 22. While screen 99 shows, it paints a frame and keeps it
        // once that colour appears in the bottom 30 rows. Being a daemon thread, it cannot keep
        // the JVM alive if screen 22 never comes.
        Thread sampler = new Thread(() -> {
            while (c.screen != 22) {
                if (c.screen == 99) {
                    int[] rgb = phone.pixels(phone.paint());
                    if (columns(rgb, 13426158, 290, 320)[1] > 0) {
                        loading = rgb;
                    }
                }
                pause(1);
            }
        });
        sampler.setDaemon(true);
        sampler.start();
        shot(phone, "logo");
        phone.waitForScreen(1);
        shot(phone, "title");
        phone.waitForScreen(2);
        shot(phone, "sound");
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(3);
        pause(600);
        int[] menu = shot(phone, "menu");
        int[] play = columns(menu, 0xFFB600, 100, 300);
        // The item is centred when its first and last columns add up to within 4 of 240; for
        // example 90 and 152 give 242, off by 2.
        assertTrue("the highlighted item is centred", play[1] > play[0] && Math.abs(play[0] + play[1] - 240) <= 4);
        phone.choose("Options");
        phone.choose("Help");
        phone.waitForScreen(5);
        int[] help = shot(phone, "help");
        // Colour 0 must appear only in columns 3 to 237 below row 30.
        int[] text = columns(help, 0, 30, 320);
        assertTrue("help wraps inside its box", text[0] >= 3 && text[1] <= 237);
        for (int i = 0; i < 20; i++) {
            phone.press(DOWN);
            phone.paint();
        }
        // After 20 DOWNs the help page must look different from its first shot.
        assertFalse(Arrays.equals(help, shot(phone, "help-end")));
        phone.press(RIGHT_SOFT);
        phone.choose("Back");
        phone.choose("About");
        phone.waitForScreen(6);
        shot(phone, "about");
        phone.press(RIGHT_SOFT);
        phone.choose("Exit");
        phone.waitForScreen(8);
        shot(phone, "exit");
        phone.press(RIGHT_SOFT);
        phone.choose("Play");
        phone.choose("Story");
        phone.waitForScreen(14);
        int[] select = shot(phone, "select");
        int[] bio = columns(select, 16710359, 100, 250);
        assertTrue("the biography wraps in the right half", bio[0] >= 120 && bio[1] < 240);
        phone.press(FIRE);
        phone.waitForScreen(20);
        for (int i = 0; i < 12; i++) {
            phone.paint();
        }
        shot(phone, "slide-in");
        phone.press(FIRE);
        phone.waitForScreen(15);
        shot(phone, "ladder");
        // Sets the level field directly before leaving the ladder screen.
        c.level = 5;
        phone.press(FIRE);
        phone.waitForScreen(19);
        for (int i = 0; i < 10; i++) {
            phone.paint();
            pause(40);
        }
        shot(phone, "versus");
        phone.press(FIRE);
        waitFor("the round caption", () -> c.state == 11);
        pause(300);
        shot(phone, "round");
        waitFor("fight", () -> c.state == 12);
        pause(300);
        shot(phone, "fight");
        waitFor("the first turn", () -> c.state == 0);
        shot(phone, "choosing");
        phone.tap(FIRE);
        shot(phone, "pointer");
        phone.tap(RIGHT_SOFT);
        // Fills the bar directly so the shot shows it full and left soft can start the power.
        c.points[0] = 100;
        shot(phone, "power-full");
        phone.tap(LEFT_SOFT);
        waitFor("the wipe", () -> c.state == 6);
        shot(phone, "power-wipe");
        waitFor("the hit", () -> c.state == 7);
        pause(2500);
        shot(phone, "power-hit");
        waitFor("the power", () -> c.state == 0);
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(17);
        shot(phone, "match-menu");
        phone.choose("Help");
        phone.waitForScreen(18);
        shot(phone, "match-help");
        phone.press(RIGHT_SOFT);
        phone.choose("Quit");
        phone.waitForScreen(10);
        shot(phone, "quit");
        phone.press(RIGHT_SOFT);
        phone.choose("Continue");
        phone.waitForScreen(4);
        // With these two fields set, the test expects the round message screen, 16, to come next.
        c.wins[0] = 1;
        c.energy[1] = 0;
        phone.waitForScreen(16);
        shot(phone, "round-message");
        phone.press(FIRE);
        phone.waitForScreen(21);
        shot(phone, "stats");
        phone.press(FIRE);
        phone.waitForScreen(22);
        pause(500);
        shot(phone, "ending");
        // Every shot must hold at least three distinct RGB colours once alpha is masked off, which
        // rules out a blank or two-colour fill.
        for (Map.Entry<String, int[]> shot : shots.entrySet()) {
            Set<Integer> colours = new HashSet<Integer>();
            for (int pixel : shot.getValue()) {
                colours.add(pixel & 0xFFFFFF);
            }
            assertTrue(shot.getKey() + " is drawn", colours.size() >= 3);
        }
        assertTrue("the loading bar fills", loading != null);
    }

    /**
     * Draws one animation frame centred at (120, 160) for the given time in milliseconds onto a
     * fresh image and returns its pixels.
     */
    private static int[] draw(Sprite sprite, int animation, long ms, boolean loop, int transform) {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        sprite.drawAnimated(g, animation, ms, 120, 160, loop, transform);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void animationsRunByTimeTheSecondCopyHasOtherColoursAndFacesMirror() throws Exception {
        // Called only to bring up the emulator before Image and Graphics are used; the phone
        // itself is not needed.
        start();
        ResourceLoader files = new ResourceLoader();
        Sprite logo = new Sprite(files.readFile("logo_anim.lqa"));
        // Frames at 0 and 800 ms differ, while 900 ms and 60000 ms match, so an animation that
        // does not loop holds its last frame.
        assertFalse(Arrays.equals(draw(logo, 0, 0, false, 0), draw(logo, 0, 800, false, 0)));
        assertArrayEquals("the logo holds its last frame", draw(logo, 0, 900, false, 0), draw(logo, 0, 60000, false, 0));
        for (String name : new String[] { "cursor.lqa", "turns.lqa" }) {
            Sprite sprite = new Sprite(files.readFile(name));
            int half = name.startsWith("cursor") ? 300 : 150;
            assertFalse(Arrays.equals(draw(sprite, 0, 0, true, 0), draw(sprite, 0, half, true, 0)));
            // Frames 3000 ms apart are equal, so 3000 ms must be a whole number of loops for both
            // sprites.
            assertArrayEquals(name + " loops", draw(sprite, 0, 100, true, 0), draw(sprite, 0, 100 + 3000, true, 0));
        }
        byte[] faces = files.readFile("sara_caras.lqa");
        int[] first = draw(new Sprite(faces, 0), 0, 0, true, 0);
        // The second argument picks another copy of the same faces, which must draw different
        // pixels.
        assertFalse(Arrays.equals(first, draw(new Sprite(faces, 1), 0, 0, true, 0)));
        int[] mirrored = draw(new Sprite(faces, 0), 0, 0, true, 2);
        // Transform 2 must mirror the frame left to right: the pixel in column x equals the one in
        // column 239 - x.
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                assertEquals(first[y * 240 + x], mirrored[y * 240 + 239 - x]);
            }
        }
    }
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from a sheet image and animations made of them, read from a .lqa file:
 * the sheet's name, the alternate colour sheet's name, the frame count and each frame
 * (x y width height anchorX anchorY), the animation count and each animation
 * (frame count, then frame and milliseconds for each). Lines starting with "# " are notes.
 */
public final class Sprite {

    private Image sheet;
    private short[][] frames;
    private short[][] animations;

    public Sprite(byte[] data) {
        this(data, 0);
    }

    public Sprite(byte[] data, int playerFlags) {
        String[] words = words(data);
        // Words 0 and 1 are the sheet names, so the counts start at word 2.
        int pos = 2;
        // Flag 1 picks the alternate sheet, and any other value picks the first.
        sheet = ResourceLoader.loadImage(words[playerFlags == 1 ? 1 : 0]);
        frames = new short[Integer.parseInt(words[pos++])][6];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                frames[i][j] = Short.parseShort(words[pos++]);
            }
        }
        animations = new short[Integer.parseInt(words[pos++])][];
        for (int i = 0; i < animations.length; i++) {
            // n steps are stored as 2n shorts: the frame, then its milliseconds.
            animations[i] = new short[2 * Integer.parseInt(words[pos++])];
            for (int j = 0; j < animations[i].length; j++) {
                animations[i][j] = Short.parseShort(words[pos++]);
            }
        }
    }

    /**
     * The words of a text file, leaving out lines that start with "# ".
     */
    static String[] words(byte[] data) {
        Vector found = new Vector();
        String text = new String(data);
        int start = -1;
        boolean note = false;
        for (int i = 0; i <= text.length(); i++) {
            // An extra '\n' past the end closes the last word.
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == '\n') {
                note = false;
            } else if (c == '#' && (i == 0 || text.charAt(i - 1) == '\n') && text.startsWith("# ", i)) {
                note = true;
            }
            // Any character up to ' ' separates words, including CR and tab.
            if (c > ' ' && !note) {
                if (start == -1) {
                    start = i;
                }
            } else if (start != -1) {
                found.addElement(text.substring(start, i));
                start = -1;
            }
        }
        String[] words = new String[found.size()];
        found.copyInto(words);
        return words;
    }

    public int getWidth(int frame) {
        return frames[frame][2];
    }

    public int getHeight(int frame) {
        return frames[frame][3];
    }

    /**
     * Draws a frame with its anchor at (x, y) inside the current clip, then leaves the whole
     * screen as the clip; transform 2 mirrors the frame around the anchor.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        short[] f = frames[frame];
        if (sheet != null) {
            g.drawRegion(sheet, f[0], f[1], f[2], f[3], transform,
                    transform == 2 ? x + f[4] - f[2] : x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the frame shown elapsedMs into the animation: looping, or holding the last frame.
     */
    public void drawAnimated(Graphics g, int animation, long elapsedMs, int x, int y, boolean loop, int transform) {
        short[] a = animations[animation];
        long total = 0;
        for (int i = 1; i < a.length; i += 2) {
            total += a[i];
        }
        // With steps of 100 and 200 ms, 350 ms loops to 50 and shows the first step; without
        // looping it clamps to 299 and holds the second.
        long time = elapsedMs < 0 ? 0 : loop ? elapsedMs % total : Math.min(elapsedMs, total - 1);
        int i = 0;
        while (time >= a[i + 1]) {
            time -= a[i + 1];
            i += 2;
        }
        drawFrame(g, a[i], x, y, transform);
    }
}

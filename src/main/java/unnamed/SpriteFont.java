package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the phone's own font, with the settings of a .ssf file:
 * face, style, size, colour (0xRRGGBB in decimal) and the spacing between lines.
 * Each palette is entry << 24 | 0xRRGGBB; setPalette(n) takes the colour of palettes[n - 1].
 */
public final class SpriteFont {

    public int height;
    public int spacing;
    private Font font;
    private int fileColour;
    private int colour;
    private int[][] palettes;
    private char[][] text;

    public SpriteFont(byte[] data, int[][] palettes) {
        String[] words = Sprite.words(data);
        font = Font.getFont(Integer.parseInt(words[0]), Integer.parseInt(words[1]), Integer.parseInt(words[2]));
        // fileColour is kept so that setPalette(0) can return to it.
        fileColour = colour = Integer.parseInt(words[3]);
        spacing = Integer.parseInt(words[4]);
        height = font.getHeight();
        this.palettes = palettes;
    }

    public void setPalette(int palette) {
        // Palette 0, or no palettes at all, restores the file's colour; otherwise the entry in the
        // top byte is dropped.
        colour = palette == 0 || palettes == null ? fileColour : palettes[palette - 1][0] & 0xFFFFFF;
    }

    public int measure(char[] chars) {
        return font.charsWidth(chars, 0, chars.length);
    }

    /**
     * Draws one line; VCENTER centres it on y.
     */
    public void drawText(Graphics g, char[] chars, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(colour);
        if ((anchor & Graphics.VCENTER) != 0) {
            // drawChars takes no VCENTER anchor, so the line is moved up by half its height and
            // drawn from TOP.
            y -= height / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.drawChars(chars, 0, chars.length, x, y, anchor);
    }

    /**
     * Breaks the text into lines no wider than width, at spaces where it can.
     */
    public char[][] wrap(char[] chars, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < chars.length) {
            // A line always takes at least one character, even one wider than width, so the loop
            // always advances.
            int end = start + 1;
            int lastSpace = -1;
            while (end < chars.length && font.charsWidth(chars, start, end + 1 - start) <= width) {
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // The line breaks at its last space only when text remains and that space lies past
            // the start; otherwise the word is cut where the width runs out. If "ab c" is too
            // wide, "ab cd" becomes "ab" and "cd".
            if (end < chars.length && lastSpace > start) {
                end = lastSpace;
            }
            char[] line = new char[end - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            start = end;
            // Spaces at a break are skipped, not carried onto the next line.
            while (start < chars.length && chars[start] == ' ') {
                start++;
            }
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    public void setText(char[] chars, int width) {
        text = wrap(chars, width);
    }

    /**
     * Wraps the text to the box's width and places the lines in it as the anchor says.
     */
    public void drawBox(Graphics g, char[] chars, int x, int y, int width, int boxHeight, int anchor) {
        char[][] lines = wrap(chars, width);
        int total = lines.length * (height + spacing) - spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (boxHeight - total) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += boxHeight - total;
        }
        drawLines(g, lines, 0, lines.length, x, y, width, height + spacing, anchor);
    }

    /**
     * Draws the wrapped lines from firstLine on that fit in the box, lineGap pixels apart.
     */
    public void drawWrapped(Graphics g, char[] chars, int x, int y, int width, int boxHeight, int anchor,
            int firstLine, int lineGap) {
        char[][] lines = wrap(chars, width);
        // At least one line is drawn even when the box is lower than a line.
        drawLines(g, lines, firstLine, Math.max(1, boxHeight / (height + lineGap)), x, y, width, height + lineGap, anchor);
    }

    /**
     * Draws the wrapped text from line scroll on in that colour and returns scroll kept in range.
     */
    public int drawScroll(Graphics g, char[] chars, int x, int y, int width, int boxHeight, int anchor,
            int scroll, int lineGap, int textColour) {
        char[][] lines = wrap(chars, width);
        int visible = Math.max(1, boxHeight / (height + lineGap));
        // Keeps scroll within 0 to lines - visible; with fewer lines than fit, max after min makes
        // it 0.
        scroll = Math.max(0, Math.min(scroll, lines.length - visible));
        // The colour is restored so that textColour holds for this call only.
        int saved = colour;
        colour = textColour;
        drawLines(g, lines, scroll, visible, x, y, width, height + lineGap, anchor);
        colour = saved;
        return scroll;
    }

    private void drawLines(Graphics g, char[][] lines, int first, int count, int x, int y, int width, int pitch, int anchor) {
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        // x moves to the anchor point: HCENTER in a box 100 wide adds 50.
        if (horizontal == Graphics.HCENTER) {
            x += width / 2;
        } else if (horizontal == Graphics.RIGHT) {
            x += width;
        }
        for (int i = first; i < lines.length && i < first + count; i++) {
            drawText(g, lines[i], x, y + (i - first) * pitch, Graphics.TOP | (horizontal == 0 ? Graphics.LEFT : horizontal));
        }
    }
}

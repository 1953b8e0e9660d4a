package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Covers a paused match; the first key held goes back to it.
 */
public final class Overlay {

    public static void paint(Graphics g, int keys, DotsCanvas canvas) {
        // Any held key ends the pause, and nothing is drawn this time.
        if (keys != 0) {
            canvas.paused = false;
            return;
        }
        // Blacks out the 240x320 screen with texts[12] in the middle.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(canvas.texts[12], 120, 160, Graphics.BASELINE | Graphics.HCENTER);
    }
}

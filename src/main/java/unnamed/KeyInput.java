/*
 * Key codes from the UI thread become small codes. They are kept both as a bitmask of held keys in
 * keys and as a queue of press and release events, which the game thread drains with nextKey.
 * Every method that touches them is synchronized.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Key events from the UI thread, read by the game thread.
 */
public final class KeyInput {

    public boolean hasKeys;
    public int keyKind;
    public int keys;
    private Vector queue = new Vector();

    // left soft, right soft, fire, left, right, up, down
    private static final int[] CODES = { -6, -7, -5, -3, -4, -1, -2 };

    private static int toChar(int code) {
        // Soft keys and arrows become 0 to 6 by their place in CODES. Digit keys keep their code,
        // which equals the character '0' to '9'. Anything else gives -1 and is ignored.
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) {
                return i;
            }
        }
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return code;
        }
        return -1;
    }

    private static int bit(int c) {
        // Bits 0 to 6 are for the CODES keys and 7 to 16 for digits, so '3' is 1 << 10.
        return 1 << (c < '0' ? c : c - '0' + CODES.length);
    }

    public synchronized void pressKey(int code) {
        int c = toChar(code);
        if (c != -1) {
            keys |= bit(c);
            queue.addElement(new int[] { c, 0 });
            hasKeys = true;
        }
    }

    public synchronized void releaseKey(int code) {
        int c = toChar(code);
        if (c != -1) {
            keys &= ~bit(c);
            queue.addElement(new int[] { c, 1 });
            hasKeys = true;
        }
    }

    public synchronized char nextKey() {
        if (queue.isEmpty()) {
            return '\uffff';
        }
        int[] event = (int[]) queue.elementAt(0);
        queue.removeElementAt(0);
        hasKeys = !queue.isEmpty();
        // keyKind is 0 for a press and 1 for a release.
        keyKind = event[1];
        return (char) event[0];
    }

    public synchronized void popKey() {
        // Only queued events are dropped; keys still shows what is held.
        queue.removeAllElements();
        hasKeys = false;
    }
}

/*
 * Small helpers for the game: splitting UTF-8 text into a fixed number of lines, replacing
 * substrings, and keeping one byte record per RMS store. openRecord reads record 1 of a store and
 * saveRecord writes it, and both close the store through close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class GameUtils {

    /**
     * Decodes UTF-8 text into n lines; missing lines are empty.
     */
    public static String[] splitLines(byte[] bytes, int n) {
        // The result always has n entries, and lines past the text come back empty: "a\r\nb" with
        // n = 3 gives "a", "b", "".
        String[] lines = new String[n];
        String text;
        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 decoding throws, the bytes are decoded with the platform's default encoding
            // instead.
            text = new String(bytes);
        }
        int start = 0;
        for (int i = 0; i < n; i++) {
            // After the last line, start can be length + 1. This guard then makes end the text's
            // length, so every later entry is empty.
            int end = start <= text.length() ? text.indexOf('\n', start) : -1;
            if (end == -1) {
                end = text.length();
            }
            lines[i] = start < end ? text.substring(start, end) : "";
            if (lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
            start = end + 1;
        }
        return lines;
    }

    public static String replace(String text, String from, String to) {
        // A null replacement deletes each match: replace("a-b", "-", null) gives "ab".
        if (to == null) {
            to = "";
        }
        StringBuffer buffer = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(from, start)) != -1) {
            buffer.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        return buffer.append(text.substring(start)).toString();
    }

    /**
     * The record of the store with that name, or null when there is none.
     */
    public static InputStream openRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // The record's bytes are fetched before finally closes the store, so the stream still
            // reads them afterwards. A missing store or record lands in the catch and gives null.
            return new ByteArrayInputStream(store.getRecord(1));
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static void saveRecord(String name, ByteArrayOutputStream stream) throws Exception {
        byte[] data = stream.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // An empty store gets a new record; otherwise record 1, the one openRecord reads, is
            // overwritten. Errors reach the caller, but finally still closes the store.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        // Null is skipped and close errors are swallowed, so finally blocks can always call this.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}

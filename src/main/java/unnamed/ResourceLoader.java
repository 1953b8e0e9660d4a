package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * The whole resource /name, or null when the suite lacks it.
     */
    public byte[] readFile(String name) {
        // Opens the same resource stream the sound players read.
        InputStream in = readSound(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reading stops at the end of the stream, where read returns -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any read error gives null, as for a missing file.
            return null;
        }
    }

    public static Image loadImage(String name) {
        try {
            // Names are looked up from the root of the suite's resources.
            return Image.createImage("/" + name);
        } catch (Exception e) {
            System.out.println("Image not found: " + name);
            return null;
        }
    }

    /**
     * The resource /name as a stream: the players read sounds from it, readFile whole files.
     */
    public static InputStream readSound(String name) {
        return ResourceLoader.class.getResourceAsStream("/" + name);
    }
}

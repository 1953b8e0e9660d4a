package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.lemonquest.dots.GameMIDlet;

/**
 * Test helper: the real MIDlet in MicroEmulator, headless, driven by key presses.
 */
public final class Phone {

    /**
     * These are the negative key codes the canvas receives for the arrows, fire and the soft keys;
     * 0 is never a key, and moveTo relies on that.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final GameMIDlet midlet;
    public final DotsCanvas canvas;
    public final Common common;
    public final List<String> requests;

    private Phone(Common common, List<String> requests) {
        this.common = common;
        this.requests = requests;
        // start and restart call this only after started has seen the game's canvas become
        // current, so both casts hold.
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (DotsCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Starts the suite from target/dots.jad with the given extra properties ("Name: value").
     */
    public static Phone start(String... properties) throws Exception {
        // target/dots.jad must already be built. The properties are written after its contents,
        // one per line.
        File jad = File.createTempFile("dots", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("target/dots.jad")), "UTF-8"));
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        final List<String> requests = new ArrayList<String>();
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            // Each address is recorded for the tests, and false tells the MIDlet it need not exit
            // for the request.
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        Common common = new Common(context);
        // The MIDlet is loaded by the system class loader, so the test's DotsCanvas is the same
        // class as the game's, and the casts to it work.
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "com.lemonquest.dots.GameMIDlet", "--propertiesjad", jad.getPath())),
                new DeviceEntry("Resizable device", null, "org/microemu/device/resizable/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        return started(common, requests);
    }

    private static Phone started(Common common, List<String> requests) {
        // The constructor reads both the current MIDlet and its screen, so it waits until both are
        // the game's.
        waitFor("the game's canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof DotsCanvas);
        return new Phone(common, requests);
    }

    /**
     * The same phone, its record stores kept, with the MIDlet started anew.
     */
    public Phone restart() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // This Common is reused, so the MIDlet starts again against the same in-memory record
        // stores.
        common.initMIDlet(true);
        // Until the old instance is replaced, started would find it still current and wrap it.
        waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        return started(common, requests);
    }

    /**
     * Past the logo, the title and the sound question (answered No): the main menu.
     */
    public static Phone toMainMenu() throws Exception {
        Phone phone = start();
        phone.waitForScreen(2);
        phone.press(RIGHT_SOFT);
        phone.waitForScreen(3);
        return phone;
    }

    /**
     * A new phone at the first turn of a match started from Play > Versus.
     */
    public static Phone match(String mode, int first, int second) throws Exception {
        Phone phone = toMainMenu();
        phone.startVersus(mode, first, second);
        return phone;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Each wait gives up after 20 s and checks every 20 ms. The condition runs on the test
        // thread while the game runs on its own threads.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    public void waitForScreen(int screen) {
        waitFor("screen " + screen + " (now " + canvas.screen + ")", () -> canvas.screen == screen);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Presses and releases each key as a thumb does, waiting out the menus' key guard.
     */
    public void press(int... keys) {
        // Each key takes about 550 ms, so presses made one after another are not swallowed by the
        // key guard.
        for (int key : keys) {
            canvas.keyPressed(key);
            pause(100);
            canvas.keyReleased(key);
            pause(450);
        }
    }

    /**
     * Picks the item of the current menu with that text.
     */
    public void choose(String item) {
        // The menu must be settled with no items pending, and only the first menuCount entries
        // count as items.
        waitFor("menu item " + item, () -> canvas.pendingItems == null
                && Arrays.asList(canvas.menuItems).subList(0, canvas.menuCount).contains(item));
        // Menus wrap, so pressing down always comes round to the item found above.
        while (!canvas.menuItems[canvas.menuCursor].equals(item)) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Paints the canvas once to an offscreen 240x320 image, as the phone does.
     */
    public Image paint() {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        canvas.paint(g);
        return image;
    }

    public int[] pixels(Image image) {
        // getRGB with a scan length of 240 puts pixel (x, y) at index y * 240 + x.
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /**
     * Types the cheat 1 3 0 6 0 5 in the main menu (its 5 also opens Play), then goes back.
     */
    public void unlockAll() {
        // A char widens to its character code, which is the code a phone gives for a number key.
        press('1', '3', '0', '6', '0', '5');
        choose("Back");
        waitFor("the main menu", () -> canvas.menuItems[0].equals("Play"));
    }

    /**
     * From the main menu through Play > Versus, both characters chosen (by how far right of the
     * first), to a match waiting for the first line.
     */
    public void startVersus(String mode, int first, int second) {
        choose("Play");
        choose("Versus");
        choose(mode);
        // Each character is chosen by pressing right that many times on screen 14, then confirmed
        // on screen 20.
        for (int character : new int[] { first, second }) {
            waitForScreen(14);
            for (int i = 0; i < character; i++) {
                press(RIGHT);
            }
            press(FIRE);
            waitForScreen(20);
            press(FIRE);
        }
        waitForScreen(19);
        press(FIRE);
        waitFor("the first turn", () -> canvas.screen == 4 && canvas.state == 0);
    }

    /**
     * The canvas's private renderer, which holds the board and the round's message.
     */
    public ScreenRenderer engine() {
        try {
            // The field is private, so it is read by reflection.
            java.lang.reflect.Field engine = DotsCanvas.class.getDeclaredField("engine");
            engine.setAccessible(true);
            return (ScreenRenderer) engine.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Scene scene() {
        return engine().scene;
    }

    /**
     * A quick key press in a match.
     */
    public void tap(int key) {
        // In a match a tap takes 150 ms, much less than the menu press.
        canvas.keyPressed(key);
        pause(50);
        canvas.keyReleased(key);
        pause(100);
    }

    /**
     * Walks the current player's cursor over the board's dots to (x, y).
     */
    public void moveTo(int x, int y) {
        Scene scene = scene();
        // Breadth-first search runs back from the target. from holds, for each dot, the key of its
        // first step on a shortest path to (x, y); 0 marks an unreached dot.
        int[][] from = new int[scene.width + 1][scene.height + 1];
        java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<int[]>();
        queue.add(new int[] { x, y });
        // Any nonzero value marks the target as visited. It is never pressed, because the walk
        // stops at the target.
        from[x][y] = 5;
        // {dx, dy, key}: a dot one step down, at y + 1, reaches the dot it came from with UP, and
        // likewise for the other directions.
        int[][] steps = { { 0, 1, UP }, { 0, -1, DOWN }, { 1, 0, LEFT }, { -1, 0, RIGHT } };
        while (!queue.isEmpty()) {
            int[] dot = queue.poll();
            for (int[] step : steps) {
                int nx = dot[0] + step[0], ny = dot[1] + step[1];
                if (scene.isOnBoard(nx, ny) && from[nx][ny] == 0) {
                    from[nx][ny] = step[2];
                    queue.add(new int[] { nx, ny });
                }
            }
        }
        int player = canvas.currentPlayer;
        while (canvas.cellX[player] != x || canvas.cellY[player] != y) {
            int key = from[canvas.cellX[player]][canvas.cellY[player]];
            // The cursor is on a dot from which the target cannot be reached.
            if (key == 0) {
                throw new AssertionError("no way to dot " + x + "," + y);
            }
            tap(key);
        }
    }

    /**
     * Draws the line from dot (x, y) towards dir (UP, DOWN, LEFT, RIGHT) with the keys.
     */
    public void draw(int x, int y, int dir) {
        waitFor("a turn to play", () -> canvas.state == 0);
        moveTo(x, y);
        tap(FIRE);
        // The first fire picks the dot. The line's direction can only be given once the state
        // shows a line to choose.
        waitFor("a line to choose", () -> canvas.state == 1);
        tap(dir);
        tap(FIRE);
    }

    public String text(int index) {
        return canvas.texts[index];
    }

    public MIDlet current() {
        return MIDletBridge.getCurrentMIDlet();
    }
}

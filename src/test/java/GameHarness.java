import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.microemu.app.Headless;

/**
 * Starts Entry under MicroEmulator's headless device, as the phone would, and drives its GameCanvas
 * with key presses. Colours are those of the placeholder art in gfx.lump.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static final int BACKGROUND = 0x102040, LETTER = 0xFFFFFF, DIGIT = 0xF0F0F0, BAR = 0x00CC00;
    static final int HELP_PAGE = 0x203060, INFO_PAGE = 0x306020, GRASS = 0x2E8B2E, PLAYER = 0xFFD000;
    static final int MAIN = 6, PAUSE = 104, CONFIRM = 102, OPTIONS = 103, SCORES = 105, PLAY = -1, HELP = -2, INFO = -3;

    static {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.locale", "en");
        try {
            System.setProperty("user.home", Files.createTempDirectory("midlet-home").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    GameCanvas canvas;

    void start(String rms) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/manifest/MANIFEST.MF",
            "--resizableDevice", "128", "160", "--rms", rms, "Entry"});
        for (int i = 0; i < 100 && !(Display.getDisplay(Entry.instance).getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(20);
        }
        canvas = (GameCanvas) Display.getDisplay(Entry.instance).getCurrent();
    }

    /** Starts the game and waits for its main menu. */
    void startToMenu() throws Exception {
        start("memory");
        awaitFor(MAIN, 20000);
    }

    @After
    public void stopGame() throws Exception {
        if (canvas == null) {
            return;
        }
        Thread thread = (Thread) field(canvas, "gameThread");
        if (thread.isAlive()) {
            canvas.exit();
            thread.join(5000);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    MenuScreen menu() throws Exception {
        return (MenuScreen) field(canvas, "scene");
    }

    GameStage stage() throws Exception {
        return (GameStage) field(menu(), "stage");
    }

    Player player() throws Exception {
        return (Player) field(stage(), "player");
    }

    /** The frame the canvas shows, as RGB values. */
    int[] frame() {
        Image image = Image.createImage(128, 160);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[128 * 160];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static boolean lineHas(int[] frame, int y, int colour) {
        for (int x = 0; x < 128; x++) {
            if (frame[y * 128 + x] == colour) {
                return true;
            }
        }
        return false;
    }

    /**
     * Which screen is shown: PLAY, HELP or INFO by the colour in the corner; a menu by its rows of
     * text (12 high, 14 apart from y 64), plus 100 when it has a title at the top.
     */
    int screen() {
        int[] f = frame();
        switch (f[128 + 1]) {
        case GRASS: return PLAY;
        case HELP_PAGE: return HELP;
        case INFO_PAGE: return INFO;
        case BACKGROUND: break;
        default: return 0;
        }
        if (f[140 * 128 + 17] == BAR) {
            return 0;
        }
        int rows = 0;
        while (rows < 7 && (lineHas(f, 70 + 14 * rows, LETTER) || lineHas(f, 70 + 14 * rows, DIGIT))) {
            rows++;
        }
        return (lineHas(f, 6, LETTER) ? 100 : 0) + rows;
    }

    /** Waits up to three seconds for the screen; frames are caught while they are drawn, so it looks again. */
    void await(int expected) throws Exception {
        awaitFor(expected, 3000);
    }

    void awaitFor(int expected, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int seen;
        while ((seen = screen()) != expected) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + expected + " but it shows " + seen);
            }
            Thread.sleep(10);
        }
    }

    /** A press that lasts across a frame of the 50 ms game loop. */
    void press(int key) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(120);
        canvas.keyReleased(key);
        Thread.sleep(60);
    }

    /** The width of the text drawn in menu row i (from 0), read until two frames agree. */
    int rowWidth(int row) throws Exception {
        int width = -1, last;
        do {
            last = width;
            int[] f = frame();
            int left = 128, right = -1;
            for (int x = 0; x < 128; x++) {
                if (f[(70 + 14 * row) * 128 + x] == LETTER) {
                    left = Math.min(left, x);
                    right = x;
                }
            }
            width = right - left + 1;
            Thread.sleep(20);
        } while (width != last);
        return width;
    }

    void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /**
     * Holds the arrow key toward the point until the player stands within 3 pixels of it, stepping
     * out of a walker's lane while the walker is near or soon comes by, unless told to run into it.
     * It lets go once the round ends and the game builds a new bubble list.
     */
    boolean walkTo(int x, int y, long millis) throws Exception {
        return walkTo(x, y, millis, true);
    }

    boolean walkTo(int x, int y, long millis, boolean avoid) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        Object round = field(stage(), "blobs");
        try {
            while (System.currentTimeMillis() < end && field(stage(), "blobs") == round) {
                Player p = player();
                int dx = x - p.posX, dy = y - p.posY;
                int key = Math.abs(dx) > 3 ? (dx < 0 ? LEFT : RIGHT) : Math.abs(dy) > 3 ? (dy < 0 ? UP : DOWN) : 0;
                for (Slider w = avoid ? (Slider) field(stage(), "walkers") : null; w != null; w = w.partner) {
                    int across = w.axis == 0 ? p.posX + 8 - w.x - 11 : p.posY + 9 - w.y - 12;
                    int along = w.axis == 0 ? p.posY + 9 - w.y - 12 : p.posX + 8 - w.x - 11;
                    // How far the walker goes to come level with the player: straight there when it is
                    // coming, else on to the end of its lane and back.
                    int direction = ((Integer) field(w, "direction")).intValue(), at = w.axis == 0 ? w.y : w.x;
                    int far = direction == 0 ? at - (w.axis == 0 ? 2 : 8) : (w.axis == 0 ? 133 : 98) - at;
                    int reach = (direction == 0 ? along < 0 : along > 0) ? Math.abs(along) : Math.abs(along) + 2 * far;
                    if (Math.abs(across) < 18 && (Math.abs(along) < 24 || reach < 40)) {
                        boolean back = w.axis == 0 ? (across < 0 && p.posX > 14 || p.posX == 98) : (across < 0 && p.posY > 5 || p.posY == 137);
                        key = w.axis == 0 ? (back ? LEFT : RIGHT) : (back ? UP : DOWN);
                    }
                }
                if (key != held) {
                    if (held != 0) {
                        canvas.keyReleased(held);
                    }
                    if (key != 0) {
                        canvas.keyPressed(key);
                    }
                    held = key;
                }
                if (key == 0) {
                    return true;
                }
                Thread.sleep(5);
            }
            return false;
        } finally {
            if (held != 0) {
                canvas.keyReleased(held);
            }
        }
    }
}

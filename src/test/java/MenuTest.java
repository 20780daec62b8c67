/*
 * Drives the game through the harness to check start-up and the main menu. The first test samples
 * frames while loading until the main menu shows, tracking how wide the loading bar is. The second
 * test moves the menu cursor, opens entries and comes back.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameHarness {
    @Test
    public void startFillsTheLoadingBarThenShowsTheMainMenu() throws Exception {
        start("memory");
        // A key pressed before the game thread has made its menu is dropped.
        canvas.keyPressed(FIRE);
        canvas.keyReleased(FIRE);
        // The first and latest bar widths seen; -1 means no bar has shown yet.
        int first = -1, last = -1;
        long end = System.currentTimeMillis() + 20000;
        while (screen() != MAIN && System.currentTimeMillis() < end) {
            int[] f = frame();
            int width = 0;
            // Frames are read as rows of 128 pixels, so this counts the BAR pixels in a run along
            // row 140 from x 16, up to 96 of them.
            while (width < 96 && f[140 * 128 + 16 + width] == BAR) {
                width++;
            }
            if (width > 0) {
                first = first < 0 ? width : first;
                last = width;
            }
            Thread.sleep(2);
        }
        await(MAIN);
        // The bar must have shown, grown and reached at least 86 of its 96 pixels.
        assertTrue("bar grew from " + first + " to " + last, first > 0 && last >= 86 && first < last);
    }

    @Test
    public void upAndDownWrapAndSelectOpensTheEntry() throws Exception {
        startToMenu();
        // Seven steps down must wrap round to Options.
        press(DOWN, 7);
        press(FIRE);
        await(OPTIONS);
        press(BACK);
        await(MAIN);
        press(UP, 2);
        press(FIRE);
        await(SCORES);
    }
}

/*
 * Checks the menu screens through their pixels and the canvas's state. Row widths show which
 * language's texts are loaded, and a pixel in the loading bar's row shows whether a selection
 * reloads them. The state of the title tune shows the music setting, text rows in the frame are
 * counted against the wrapped help page, and DIGIT pixels are checked on the high-score screen.
 * The last test sets scores, language and music, exits, and starts again to check that they were
 * kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreenTest extends GameHarness {
    // Menu row 1 is OPTIONS in English and OPTIONEN in German: the letters' advances from
    // MenuScreen.letterWidths, plus the last 12-pixel glyph, give 64 and 72 pixels.
    static final int OPTIONS_EN = 64, OPTIONS_DE = 72;

    /** Selects the entry under the cursor and tells whether the loading bar showed meanwhile. */
    boolean selectShowsLoading() throws Exception {
        // Holds Fire for the 400 ms of sampling, checking the pixel at x 17 in row 140 every 2 ms.
        canvas.keyPressed(FIRE);
        boolean seen = false;
        for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; Thread.sleep(2)) {
            seen |= frame()[140 * 128 + 17] == BAR;
        }
        canvas.keyReleased(FIRE);
        return seen;
    }

    javax.microedition.media.Player titleTune() throws Exception {
        // The title tune is the first entry in the canvas's midiPlayers array.
        return ((javax.microedition.media.Player[]) field(canvas, "midiPlayers"))[0];
    }

    boolean titleTunePlays(boolean playing) throws Exception {
        // Polls for up to about three seconds until the tune's STARTED state matches the wanted
        // one.
        for (int i = 0; i < 300 && (titleTune().getState() == javax.microedition.media.Player.STARTED) != playing; i++) {
            Thread.sleep(10);
        }
        return (titleTune().getState() == javax.microedition.media.Player.STARTED) == playing;
    }

    /** From the main menu: Options, Language once, then leave by the third entry. */
    void switchToGerman() throws Exception {
        press(DOWN);
        press(FIRE);
        await(OPTIONS);
        // Fire on the first options row steps the language once, and the third row leaves the
        // options screen.
        press(FIRE);
        press(DOWN, 2);
        assertTrue(selectShowsLoading());
        await(MAIN);
    }

    @Test
    public void languageStepsThroughSevenAndReloadsTheTextsOnlyWhenItChanged() throws Exception {
        startToMenu();
        assertEquals(OPTIONS_EN, rowWidth(1));
        press(DOWN);
        press(FIRE);
        await(OPTIONS);
        // Seven steps bring the language round to English again, so leaving does not reload.
        press(FIRE, 7);
        press(DOWN, 2);
        assertFalse(selectShowsLoading());
        await(MAIN);
        assertEquals(OPTIONS_EN, rowWidth(1));
        switchToGerman();
        assertEquals(OPTIONS_DE, rowWidth(1));
    }

    @Test
    public void musicSwitchesTheTitleTuneOnAndOff() throws Exception {
        startToMenu();
        press(DOWN);
        press(FIRE);
        await(OPTIONS);
        // Music is off at the start.
        assertTrue(titleTunePlays(false));
        press(DOWN);
        press(FIRE);
        assertTrue(titleTunePlays(true));
        press(FIRE);
        assertTrue(titleTunePlays(false));
    }

    @Test
    public void helpAndInfoShowTheirPagesAndLeave() throws Exception {
        startToMenu();
        press(DOWN, 2);
        press(FIRE);
        await(HELP);
        press(FIRE);
        await(MAIN);
        press(DOWN, 3);
        press(FIRE);
        await(INFO);
        press(FIRE);
        await(MAIN);
        press(DOWN, 3);
        press(FIRE);
        await(INFO);
        // Left alone, the info screen goes back to the main menu by itself within ten seconds.
        awaitFor(MAIN, 10000);
    }

    @Test
    public void helpInAnotherLanguageShowsWrappedText() throws Exception {
        startToMenu();
        switchToGerman();
        press(DOWN, 2);
        press(FIRE);
        // The first help page as wrapped for German must span more than one line.
        String[] lines = ((String[][]) field(menu(), "helpPages"))[0];
        assertTrue(lines.length > 1);
        long end = System.currentTimeMillis() + 3000;
        int[] f;
        int textLines;
        do {
            f = frame();
            textLines = 0;
            for (int y = 1; y < 150; y++) {
                // Counts the tops of the text lines: rows with a LETTER pixel where the row above
                // has none.
                textLines += lineHas(f, y, LETTER) && !lineHas(f, y - 1, LETTER) ? 1 : 0;
            }
        } while (textLines != lines.length && System.currentTimeMillis() < end);
        // Row 1 must be plain background at x 1.
        assertEquals(BACKGROUND, f[128 + 1]);
        assertEquals(lines.length, textLines);
        press(FIRE);
        await(MAIN);
    }

    @Test
    public void highScoresShowFiveHighestFirstWithTheNewOneMarked() throws Exception {
        startToMenu();
        // 6000 takes the top row and is marked.
        assertTrue(menu().insertHighScore(6000));
        assertArrayEquals(new int[] {6000, 5000, 4000, 3000, 2000}, menu().highScores);
        press(UP, 2);
        press(FIRE);
        await(SCORES);
        // The marked first row is drawn animated, reaching into the gaps beside it; rows 2 to 4 stay put.
        int[] f;
        long end = System.currentTimeMillis() + 3000;
        do {
            f = frame();
        } while (!lineHas(f, 63, DIGIT) && !lineHas(f, 76, DIGIT) && System.currentTimeMillis() < end);
        assertTrue(lineHas(f, 63, DIGIT) || lineHas(f, 76, DIGIT));
        for (int row = 2; row < 5; row++) {
            // Unmarked rows are drawn 14 pixels apart and leave the gap rows clear.
            assertFalse(lineHas(f, 63 + 14 * row, DIGIT) || lineHas(f, 76 + 14 * row, DIGIT));
        }
        press(FIRE);
        await(MAIN);
        press(UP, 2);
        press(FIRE);
        await(SCORES);
        awaitFor(MAIN, 10000);
    }

    @Test
    public void exitSavesScoresLanguageAndMusicForTheNextStart() throws Exception {
        // Both starts use the same "file" argument, so the second start reads what the first exit
        // wrote.
        start("file");
        awaitFor(MAIN, 20000);
        menu().insertHighScore(7000);
        press(DOWN);
        press(FIRE);
        await(OPTIONS);
        // The language is stepped to German and the music is switched on; then the third row
        // leaves.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertTrue(titleTunePlays(true));
        press(DOWN);
        press(FIRE);
        await(MAIN);
        // Up from the top reaches the exit entry, and the game thread must end within three
        // seconds.
        press(UP);
        press(FIRE);
        Thread thread = (Thread) field(canvas, "gameThread");
        thread.join(3000);
        assertFalse(thread.isAlive());

        start("file");
        awaitFor(MAIN, 20000);
        // German texts, the 7000 score and the music must all be back after the restart.
        assertEquals(OPTIONS_DE, rowWidth(1));
        assertEquals(7000, menu().highScores[0]);
        assertTrue(titleTunePlays(true));
        // Back on the main menu also ends the game thread.
        press(BACK);
        thread = (Thread) field(canvas, "gameThread");
        thread.join(3000);
        assertFalse(thread.isAlive());
    }
}

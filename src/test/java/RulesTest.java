/*
 * Checks rules that need no play: how a score goes into the high-score table, how help text is
 * wrapped, and how the two line readers handle the last line. Private helpers are reached by
 * reflection. The line readers are static, so they are invoked with a null target.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class RulesTest extends GameHarness {
    @Test
    public void aNewScoreGoesBelowEqualOnesAndOneThatMakesNoPlaceMarksNothing() throws Exception {
        startToMenu();
        MenuScreen menu = menu();
        // The table starts as 5000, 4000, 3000, 2000, 1000 here, so a second 3000 goes in below
        // the first one, at index 3, and 1000 drops out.
        assertTrue(menu.insertHighScore(3000));
        assertArrayEquals(new int[] {5000, 4000, 3000, 3000, 2000}, menu.highScores);
        assertEquals(3, menu.highlightIndex);
        assertTrue(menu.insertHighScore(9000));
        assertArrayEquals(new int[] {9000, 5000, 4000, 3000, 3000}, menu.highScores);
        assertEquals(0, menu.highlightIndex);
        // A score equal to the lowest entry makes no place, so the call returns false and
        // highlightIndex becomes -1.
        assertFalse(menu.insertHighScore(3000));
        assertArrayEquals(new int[] {9000, 5000, 4000, 3000, 3000}, menu.highScores);
        assertEquals(-1, menu.highlightIndex);
    }

    @Test
    public void helpTextBreaksAtTheMarkAndGivesAWideWordALineOfItsOwn() throws Exception {
        startToMenu();
        Method wrap = MenuScreen.class.getDeclaredMethod("wrapText", Font.class, String.class, int.class, char.class);
        wrap.setAccessible(true);
        Font font = (Font) field(menu(), "labelFont");
        String wide = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // The word must be wider than the 124-pixel limit, so it can only fit on a line of its
        // own.
        assertTrue(font.stringWidth(wide) > 124);
        // The '@' mark forces a break, and the spaces around it are dropped.
        assertArrayEquals(new String[] {"ONE TWO", "THREE"}, (String[]) wrap.invoke(menu(), font, "ONE TWO @ THREE", 124, ' '));
        assertArrayEquals(new String[] {"A", wide, "B"}, (String[]) wrap.invoke(menu(), font, "A " + wide + " B", 124, ' '));
    }

    /**
     * The timeout stops the test if a reader keeps waiting at the end of the data.
     */
    @Test(timeout = 10000)
    public void aLastLineWithoutLineFeedIsReadAndTheEndOfTheDataEndsTheLines() throws Exception {
        Method textLine = MenuScreen.class.getDeclaredMethod("readLine", DataInputStream.class);
        Method nameLine = GameCanvas.class.getDeclaredMethod("readLine", InputStream.class);
        textLine.setAccessible(true);
        nameLine.setAccessible(true);
        DataInputStream text = new DataInputStream(new ByteArrayInputStream("YES\nNO".getBytes("ISO-8859-1")));
        // The file-name reader has to strip the carriage return from "\r\n" as well as the line
        // feed.
        InputStream names = new ByteArrayInputStream("a.png\r\nb.png".getBytes("ISO-8859-1"));
        for (String line : new String[] {"YES", "NO", null}) {
            assertEquals(line, textLine.invoke(null, text));
        }
        for (String line : new String[] {"a.png", "b.png", null}) {
            assertEquals(line, nameLine.invoke(null, names));
        }
    }
}

/*
 * Plays the game through the harness and reads its private state by reflection: the score, the
 * list of bubbles, the walkers and the player's position. Lives are counted from the icons in the
 * frame. The helpers pop bubbles by walking to grid spots picked near each bubble, and clear a
 * whole round. The tests check scoring, the bubble and walker counts from round to round, how
 * lives are lost, the speeds reset for a new game, the pause menu, and pausing when the canvas is
 * hidden.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PlayTest extends GameHarness {
    int score() throws Exception {
        return ((Integer) field(stage(), "score")).intValue();
    }

    /** Life icons are 16 wide, 4 apart from x 89; the player never reaches their bottom line. */
    int lives() throws Exception {
        // right and last start unequal so the loop reads at least two frames, and it stops only
        // when two reads 20 ms apart agree on the rightmost PLAYER pixel in row 158.
        int right = -2, last;
        do {
            last = right;
            int[] f = frame();
            right = -1;
            for (int x = 89; x < 128; x++) {
                right = f[158 * 128 + x] == PLAYER ? x : right;
            }
            Thread.sleep(20);
        } while (right != last);
        // The rightmost pixel at 112 gives (112 - 104) / 4 + 1 = 3 lives; with no icon right stays
        // -1, which gives 0.
        return right < 104 ? 0 : (right - 104) / 4 + 1;
    }

    /** The bubbles left to pop: the list holds the end bubble and the popped ones until they fade. */
    int bubbles() throws Exception {
        int count = 0;
        // Starts after the head so the end bubble is not counted.
        for (Blob b = round().next; b != null; b = b.next) {
            count += b.dying ? 0 : 1;
        }
        return count;
    }

    /**
     * The round's bubble list once it is whole: the game builds it in place, the end bubble last, at
     * its head.
     */
    Blob round() throws Exception {
        // Polls for up to about one second.
        for (int i = 0; i < 100; i++) {
            Blob head = (Blob) field(stage(), "blobs");
            if (head != null && ((Boolean) field(head, "stationary")).booleanValue()) {
                return head;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the bubble list is not whole");
    }

    int walkers() throws Exception {
        int count = 0;
        // The walkers form a chain through partner, starting from the stage's walkers field.
        for (Slider s = (Slider) field(stage(), "walkers"); s != null; s = s.partner) {
            count++;
        }
        return count;
    }

    /**
     * Walks onto the bubble from a spot outside the end bubble's reach: while bubbles are left,
     * standing at the end bubble stops any from popping.
     */
    boolean pop(Blob b, Blob end) throws Exception {
        Player p = player();
        int best = Integer.MAX_VALUE, bestX = 0, bestY = 0;
        // Tries a grid of player spots, 6 pixels apart. Each spot's centre is its x + 8 and y + 9,
        // and it must be within 10 of the bubble's centre at b.x + 6, b.y + 6.
        for (int x = 14; x <= 98; x += 6) {
            for (int y = 5; y <= 137; y += 6) {
                int cx = x + 8, cy = y + 9, d = Math.abs(x - p.posX) + Math.abs(y - p.posY);
                if (Math.abs(cx - b.x - 6) < 10 && Math.abs(cy - b.y - 6) < 10 && d < best
                    && (Math.abs(cx - end.x - 11) >= 10 || Math.abs(cy - end.y - 12) >= 10)) {
                    best = d;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        return walkTo(bestX, bestY, 8000);
    }

    /** Pops every bubble, each adding 100, then walks into the end bubble for the time bonus. */
    void clearRound() throws Exception {
        Blob end = round();
        int count, before;
        do { // read until a frame goes by with no pop
            count = bubbles();
            before = score();
            Thread.sleep(60);
        } while (count != bubbles() || before != score());
        for (Blob b = end.next; b != null; b = b.next) {
            if (!b.dying) {
                assertTrue(pop(b, end));
                // Gives each bubble about one second to start dying after the walk.
                for (int i = 0; i < 100 && !b.dying; i++) {
                    Thread.sleep(10);
                }
                assertTrue(b.dying);
            }
        }
        // With 3 bubbles and 1200 before, the score must come to 1200 + 300 = 1500 within about
        // half a second.
        for (int i = 0; i < 50 && score() != before + 100 * count; i++) {
            Thread.sleep(10);
        }
        assertEquals(before + 100 * count, score());
        walkTo(end.x + 3, end.y + 3, 8000);
        // The next round shows as a new list head.
        for (int i = 0; i < 100 && round() == end; i++) {
            Thread.sleep(10);
        }
        // Anything over the pops is the time bonus, which must be a positive multiple of 100.
        int bonus = score() - before - 100 * count;
        assertTrue("time bonus " + bonus, bonus > 0 && bonus % 100 == 0);
    }

    @Test
    public void playerMovesPopsBubblesAndClearsRounds() throws Exception {
        startToMenu();
        press(FIRE);
        await(PLAY);
        // The first round has 3 bubbles and one walker. The next rounds have 4 and then 5 bubbles,
        // and after that the count falls back to 3 and there are two walkers.
        assertEquals(3, bubbles());
        assertEquals(1, walkers());
        // Walking toward x 0 stops the player at x 14.
        walkTo(0, 71, 3000);
        assertEquals(14, player().posX);
        clearRound();
        assertEquals(4, bubbles());
        clearRound();
        assertEquals(5, bubbles());
        clearRound();
        assertEquals(3, bubbles());
        assertEquals(2, walkers());
    }

    @Test
    public void touchingAWalkerTakesALifeAndTheThirdEndsTheGame() throws Exception {
        startToMenu();
        press(FIRE);
        await(PLAY);
        clearRound();
        for (int life = 3; life > 0; life--) {
            assertEquals(life, lives());
            // Kept so the test can see the round being built anew after a life is lost.
            Blob round = (Blob) field(stage(), "blobs");
            // The player's effect sprite showing marks a hit by a walker.
            FrameSprite explosion = (FrameSprite) field(player(), "effect");
            long end = System.currentTimeMillis() + 15000;
            while (!explosion.isVisible() && System.currentTimeMillis() < end) {
                // Stands in the walker's lane until it comes by.
                Slider w = (Slider) field(stage(), "walkers");
                // Moves to the walker's x when its axis is 0, otherwise to its y, keeping the
                // other coordinate.
                walkTo(w.axis == 0 ? w.x + 3 : player().posX, w.axis == 0 ? player().posY : w.y + 3, 20, false);
            }
            assertTrue(explosion.isVisible());
            if (life > 1) {
                for (int i = 0; i < 100 && lives() == life; i++) {
                    Thread.sleep(10);
                }
                assertEquals(life - 1, lives());
                // Losing a life builds a fresh list for the current round, which after one clear
                // holds 4 bubbles.
                assertTrue(round != field(stage(), "blobs"));
                assertEquals(4, bubbles());
            }
        }
        await(MAIN);
        int[] table = menu().highScores;
        // The final score must be in the table at the highlighted row, and the table must run from
        // highest to lowest.
        assertEquals(score(), table[menu().highlightIndex]);
        for (int i = 1; i < 5; i++) {
            assertTrue(table[i - 1] >= table[i]);
        }
    }

    @Test
    public void aNewGameAfterTheSecondCycleStartsAtTheBaseSpeeds() throws Exception {
        startToMenu();
        press(FIRE);
        await(PLAY);
        // The counters as the last round of the first cycle leaves them, so this clear ends the second.
        GameStage stage = stage();
        String[] names = {"blobCount", "wave", "subWave", "cycle"};
        // Sets the counters to the values from the comment above by reflection, before the clear
        // runs.
        int[] values = {5, 3, 3, 1};
        for (int i = 0; i < names.length; i++) {
            Field f = GameStage.class.getDeclaredField(names[i]);
            f.setAccessible(true);
            f.setInt(stage, values[i]);
        }
        clearRound();
        // The round that ends the second cycle raises the speeds to 8, 14, 16, 16.
        assertArrayEquals(new int[] {8, 14, 16, 16}, (int[]) field(stage, "speeds"));
        press(BACK);
        await(PAUSE);
        // Up from the pause menu's top reaches the quit entry, and Fire on the confirm screen
        // accepts.
        press(UP);
        press(FIRE);
        await(CONFIRM);
        press(FIRE);
        await(MAIN);
        press(FIRE);
        await(PLAY);
        // The new game goes back to the base speeds 4, 6, 8, 8, and its walker moves at 4.
        assertArrayEquals(new int[] {4, 6, 8, 8}, (int[]) field(stage, "speeds"));
        assertEquals(4, ((Slider) field(stage, "walkers")).speed);
    }

    @Test
    public void backPausesAndTheMenuResumesOpensAndQuits() throws Exception {
        startToMenu();
        press(FIRE);
        await(PLAY);
        walkTo(14, 71, 3000);
        press(BACK);
        await(PAUSE);
        press(FIRE);
        await(PLAY);
        // Resuming keeps the player where it was.
        assertEquals(14, player().posX);
        press(BACK);
        await(PAUSE);
        press(DOWN);
        press(FIRE);
        await(OPTIONS);
        press(BACK);
        await(PAUSE);
        press(DOWN, 2);
        press(FIRE);
        await(HELP);
        press(FIRE);
        await(PAUSE);
        press(UP);
        press(FIRE);
        await(CONFIRM);
        // Down then Fire declines on the confirm screen and returns to the pause menu.
        press(DOWN);
        press(FIRE);
        await(PAUSE);
        press(UP);
        press(FIRE);
        await(CONFIRM);
        press(FIRE);
        await(MAIN);
        press(FIRE);
        await(PLAY);
        // A new game puts the player back at x 56.
        assertEquals(56, player().posX);
    }

    @Test
    public void hidingTheGameDuringPlayPausesIt() throws Exception {
        startToMenu();
        press(FIRE);
        await(PLAY);
        Display display = Display.getDisplay(Entry.instance);
        // Showing another screen hides the canvas; returning to it must bring up the pause menu.
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent(canvas);
        await(PAUSE);
        press(FIRE);
        await(PLAY);
    }
}

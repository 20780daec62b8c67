/*
 * Places and animates a spark sprite, either a regular one with a looping pulse or a larger hero
 * one. The constructor picks a random spot left or right and above or below a pivot player. It
 * retries until no spark reachable through next lies within 20 pixels on both axes. render paints
 * the sprite and advances its animation, and for the hero it runs a start, charge and release
 * sequence with sounds. explode switches to the death strip, and render reports false when that
 * ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Spark {
    private FrameSprite sprite;
    private final MenuScreen random;
    /**
     * Placement compares only against sparks reachable from this link.
     */
    public Spark next;
    public boolean dying = false;
    private boolean hero = false;
    private boolean charging = false;
    private boolean released = false;
    private int gap;
    private int timer;
    public int posX;
    public int posY;
    private static final int[] IDLE_FRAMES;
    private static final int[] RELEASED_FRAMES;

    static {
        // The regular pulse holds frame 0 for eight steps, then shows 1,1,2,2, climbs 1 to 8 and
        // falls back to 1.
        int[] step = new int[27];
        step[8]=1; step[9]=1; step[10]=2; step[11]=2;
        step[12]=1; step[13]=2; step[14]=3; step[15]=4;
        step[16]=5; step[17]=6; step[18]=7; step[19]=8;
        step[20]=7; step[21]=6; step[22]=5; step[23]=4;
        step[24]=3; step[25]=2; step[26]=1;
        IDLE_FRAMES = step;
        int[] death = new int[3];
        death[0]=9; death[1]=10; death[2]=11;
        RELEASED_FRAMES = death;
    }

    public Spark(GameCanvas canvas, MenuScreen rng, Image img, Spark next, Player pivot, boolean hero) {
        int maxY;
        this.random = rng;
        this.next = next;
        this.hero = hero;
        this.timer = 0;

        int maxX;
        if (hero) {
            rng.stopSound(-1);
            maxX = 30;
            maxY = 34;
            this.sprite = new FrameSprite(img, 30, 34);
        } else {
            maxX = 16;
            maxY = 17;
            this.sprite = new FrameSprite(img, 16, 17);
            this.sprite.setFrameSequence(IDLE_FRAMES);
            // A random start index lets regular sparks begin at different points in the pulse.
            this.sprite.setFrame(rng.randomInt(IDLE_FRAMES.length));
        }

        int px = pivot.posX;
        int py = pivot.posY;
        boolean placed;

        // Pick a spot left/right and above/below the pivot, away from the other sparks
        do {
            placed = true;
            int minX = 0;
            int minY = 0;
            int maxX2 = 0;
            int maxY2 = 0;
            // The left candidate starts at 28 and needs px above 48. With px 100 the left gap is
            // 52, giving x from 28. For a regular spark the right gap is 76, giving x from 120.
            this.gap = px - 8 - 40;
            if (this.gap > 0) {
                minX = 28 + rng.randomInt(this.gap);
            }
            this.gap = (192 - maxX) - px;
            if (this.gap > 0) {
                maxX2 = px + 20 + rng.randomInt(this.gap);
            }
            // When both sides fit, a random draw picks one. When neither fits, posX ends at 0. The
            // vertical choice below works the same way against the 272 limit.
            if (minX > 0 && maxX2 > 0) {
                this.posX = rng.randomInt(256) < 128 ? minX : maxX2;
            } else {
                this.posX = minX > 0 ? minX : maxX2;
            }

            this.gap = py - 8 - 40;
            if (this.gap > 0) {
                minY = 28 + rng.randomInt(this.gap);
            }
            this.gap = (272 - maxY) - py;
            if (this.gap > 0) {
                maxY2 = py + 20 + rng.randomInt(this.gap);
            }
            if (minY > 0 && maxY2 > 0) {
                this.posY = rng.randomInt(256) < 128 ? minY : maxY2;
            } else {
                this.posY = minY > 0 ? minY : maxY2;
            }

            // The spot is rejected only when it is within 20 pixels on both axes of some linked
            // spark. There is no retry cap, so the loop runs until a spot clears.
            Spark other = this.next;
            while (other != null) {
                if (Math.abs(this.posX - other.posX) < 20 && Math.abs(this.posY - other.posY) < 20) {
                    placed = false;
                    other = null;
                } else {
                    other = other.next;
                }
            }
            if (placed) {
                this.sprite.setPosition(this.posX, this.posY);
                return;
            }
        } while (true);
    }

    public final void explode(Image deathImg) {
        this.sprite.setImage(deathImg, 16, 17);
        this.sprite.setFrameSequence(null);
        // With dying set, render ends the spark once frame 7 is shown.
        this.dying = true;
    }

    public final boolean render(Graphics g) {
        this.sprite.paint(g);
        // The check runs after painting, so frame 7 is drawn. Returning false tells the caller
        // this spark is finished, and its sprite reference is released.
        if (this.dying && this.sprite.getFrame() == 7) {
            this.sprite = null;
            return false;
        }

        if (!this.hero) {
            this.sprite.nextFrame();
            return true;
        }

        // The hero only animates while next is null.
        if (this.next != null) return true;

        // The first animated call plays sound 268 and starts charging. Charging steps frames until
        // frame 11, then switches to the 9, 10, 11 release loop and starts a looping sound.
        if (this.charging) {
            this.timer++;
            if (this.timer < 0) return true;
            this.timer = 0;
            this.sprite.nextFrame();
            if (this.sprite.getFrame() == 11) {
                this.sprite.setFrameSequence(RELEASED_FRAMES);
                this.charging = false;
                this.released = true;
                this.random.loopSound(-1);
            }
        } else if (this.released) {
            this.timer++;
            if (this.timer < 0) return true;
            this.timer = 0;
            this.sprite.nextFrame();
        } else {
            this.random.playSound(268);
            this.charging = true;
        }
        return true;
    }
}

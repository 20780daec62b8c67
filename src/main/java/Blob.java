/*
 * A blob sprite is placed at a random spot clear of the player and drawn once per frame by paint,
 * which returns false when the blob should be dropped from its linked list via next. Moving blobs
 * cycle frameSequence from a random start frame. A stationary blob advances frames only when its
 * next is null: it plays a sound, steps frames until frame 11, then loops blinkFrames.
 * pop marks a blob dying, and paint releases it at frame 7.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Blob {
    private static final int[] frameSequence;
    private static final int[] blinkFrames;
    private final MenuScreen scene;
    private FrameSprite sprite;
    public Blob next;
    public int x;
    public int y;
    public boolean dying = false;
    private boolean stationary = false;
    private boolean triggered = false;
    private boolean opened = false;
    private int gap;
    private int timer;

    static {
        frameSequence = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 1, 2, 3, 4, 5, 6, 7, 8, 7, 6, 5, 4, 3, 2, 1};
        blinkFrames = new int[]{9, 10, 11};
    }

    public Blob(GameCanvas gc, MenuScreen scene, Image spriteImage, Blob next, Player player, boolean stationary) {
        this.scene = scene;
        this.next = next;
        this.stationary = stationary;
        int w = 0;
        int h = 0;
        this.timer = 0;
        // Stationary blobs use 22x25 frames and keep their default frame order; moving ones use
        // 12x13 frames.
        if (stationary) {
            scene.stopSound(-1);
            w = 22;
            h = 25;
            this.sprite = new FrameSprite(spriteImage, 22, 25);
        } else {
            w = 12;
            h = 13;
            this.sprite = new FrameSprite(spriteImage, 12, 13);
            this.sprite.setFrameSequence(Blob.frameSequence);
            this.sprite.setFrame(scene.randomInt(Blob.frameSequence.length));
        }
        int playerX = player.posX;
        int playerY = player.posY;
        boolean placed = false;
        int xLeft = 0;
        int xRight = 0;
        int yTop = 0;
        int yBottom = 0;
        // Pick a random spot away from the player, retrying until it does not overlap another blob
        do {
            placed = true;
            // The left band starts at x 20 and spans playerX minus 32, so playerX 50 gives gap 18
            // and x from 20 upward. A gap of 0 or less leaves xLeft at 0, which marks that side
            // unusable.
            this.gap = playerX - 8 - 24;
            if (this.gap > 0) {
                xLeft = 20 + scene.randomInt(this.gap);
            }
            // For a 12-wide blob with playerX 50 the gap is 34, so xRight starts at 62.
            this.gap = 96 - w - playerX;
            if (this.gap > 0) {
                xRight = playerX + 12 + scene.randomInt(this.gap);
            }
            if (xLeft > 0 && xRight > 0) {
                // When both sides are usable, a randomInt(256) draw below 128 picks the left one.
                this.x = (scene.randomInt(256) < 128) ? xLeft : xRight;
            } else {
                this.x = (xLeft > 0) ? xLeft : xRight;
            }
            this.gap = playerY - 2 - 24;
            if (this.gap > 0) {
                yTop = 14 + scene.randomInt(this.gap);
            }
            this.gap = 134 - h - playerY;
            if (this.gap > 0) {
                yBottom = playerY + 12 + scene.randomInt(this.gap);
            }
            if (yTop > 0 && yBottom > 0) {
                this.y = (scene.randomInt(256) < 128) ? yTop : yBottom;
            } else {
                this.y = (yTop > 0) ? yTop : yBottom;
            }
            // The candidate is rejected if it lies within 12 pixels on both axes of any blob later
            // in the list.
            for (Blob blob = next; blob != null; blob = blob.next) {
                if (Math.abs(this.x - blob.x) < 12 && Math.abs(this.y - blob.y) < 12) {
                    placed = false;
                    break;
                }
            }
        } while (!placed);
        this.sprite.setPosition(this.x, this.y);
    }

    public final void pop(Image newImage) {
        this.sprite.setImage(newImage, 12, 13);
        this.sprite.setFrameSequence(null);
        this.dying = true;
    }

    public final boolean paint(Graphics g) {
        this.sprite.paint(g);
        // Painting happens first, so the last frame still shows before the sprite is released.
        // Returning false tells the caller to unlink this blob.
        if (this.dying && this.sprite.getFrame() == 7) {
            this.sprite = null;
            return false;
        }
        if (!this.stationary) {
            this.sprite.nextFrame();
        } else if (this.next == null) {
            if (this.triggered) {
                this.timer++;
                if (this.timer < 0) {
                    return true;
                }
                this.timer = 0;
                this.sprite.nextFrame();
                if (this.sprite.getFrame() == 11) {
                    // After frame 11 the blob stops advancing through its full frame range and
                    // loops only blinkFrames.
                    this.sprite.setFrameSequence(Blob.blinkFrames);
                    this.triggered = false;
                    this.opened = true;
                    this.scene.loopSound(-1);
                }
            } else if (this.opened) {
                this.timer++;
                if (this.timer < 0) {
                    return true;
                }
                this.timer = 0;
                this.sprite.nextFrame();
            } else {
                this.scene.playSound(-1);
                this.triggered = true;
            }
        }
        return true;
    }
}

/*
 * Spawns and animates an enemy that walks back and forth along one axis of the playfield. The
 * constructor picks a random facing and chooses a lane slot from a seven-cell grid, avoiding the
 * target player's coordinate on that axis. It then starts the sprite beyond one edge. move steps
 * the position on each call, bouncing between fixed limits and swapping between the normal and
 * flipped images, and render paints the sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Patroller {
    private final FrameSprite sprite;
    private final Image normalImage;
    private final Image flippedImage;
    /**
     * 0 moves toward smaller coordinates and shows the normal image; 1 moves toward larger ones
     * and shows the flipped image.
     */
    private int facing;
    public final Patroller sibling;
    /**
     * 0 walks vertically in a column chosen by slot; 1 walks horizontally in a row chosen by slot.
     */
    public int axis;
    public int posX;
    public int posY;
    public int slot;
    public int speed;
    private static final int[] WALK_FRAMES;

    static {
        // The walk sequence is 0,0,1,2,3,4, and move only shifts the patroller while getFrame
        // reports more than 1.
        int[] frames = new int[6];
        frames[2]=1; frames[3]=2; frames[4]=3; frames[5]=4;
        WALK_FRAMES = frames;
    }

    public Patroller(GameCanvas canvas, MenuScreen rng, Player target, Image normal, Image flipped, Patroller sibling, boolean[] gridX, boolean[] gridY, int axis, int speed) {
        this.sibling = sibling;
        this.axis = axis;
        this.normalImage = normal;
        this.flippedImage = flipped;
        int r = rng.randomInt(100);
        boolean[] grid;
        if (r < 50) {
            this.facing = 0;
        } else {
            this.facing = 1;
        }
        this.sprite = new FrameSprite(this.facing == 0 ? this.normalImage : flipped, 32, 36);
        this.sprite.setFrameSequence(WALK_FRAMES);
        this.speed = speed;

        // The patroller starts beyond the edge it walks away from: facing 0 starts below the
        // playfield and walks up, and facing 1 starts above it and walks down.
        if (axis == 0) {
            grid = gridX;
            this.posY = this.facing == 0 ? 312 : -28;
        } else {
            grid = gridY;
            this.posX = this.facing == 0 ? 232 : -24;
        }

        int attempts = 0;
        boolean placed;
        do {
            placed = true;
            int bestStart = 0;
            int bestLen = 0;
            int segStart = 0;

            // Find the widest gap between marked grid cells (only for the first attempts)
            if (attempts < 7) {
                // Scans cells 0..6 for the longest run between marked cells, treating cell 6 as a
                // closing mark. With marks at 2 and 6, the runs are 2 and then 4, so bestStart is
                // 2, bestLen is 4 and the slot becomes 3 plus randomInt(2).
                for (int i = 0; i < 7; i++) {
                    if (grid[i] || i == 6) {
                        if (i - segStart > bestLen) {
                            bestStart = segStart;
                            bestLen = i - segStart;
                        }
                        segStart = i;
                    }
                }
            }

            // From the eighth pass on, the scan is skipped, so bestLen stays 0 and the slot is
            // drawn from randomInt(7).
            if (bestLen == 0) {
                this.slot = rng.randomInt(7);
            } else {
                this.slot = bestStart + 1 + rng.randomInt(bestLen - 2);
            }

            if (axis == 0) {
                // Slot 3 gives x 104. The spot is refused if it lies within 17 pixels of the
                // target's x, and the loop then draws again.
                this.posX = 8 + this.slot * 32;
                if (Math.abs(this.posX - target.posX) < 17) placed = false;
            } else {
                this.posY = 8 + this.slot * 39;
                if (Math.abs(this.posY - target.posY) < 17) placed = false;
            }
            attempts++;
        } while (!placed);

        this.sprite.setPosition(this.posX, this.posY);
        // These two steps advance the sprite's animation twice before its first render.
        this.move();
        this.move();
    }

    public final void move() {
        switch (this.axis) {
            case 0: {
                // No step is taken while getFrame is 0 or 1.
                if (this.sprite.getFrame() > 1) {
                    this.posY += this.facing == 0 ? -this.speed : this.speed;
                    // The position is clamped to 8..276, and the facing reverses at each end, so
                    // the patroller keeps bouncing.
                    if (this.posY < 8) {
                        this.posY = 8;
                        this.facing = 1;
                        this.sprite.setImage(this.flippedImage, 32, 36);
                    } else if (this.posY > 276) {
                        this.posY = 276;
                        this.facing = 0;
                        this.sprite.setImage(this.normalImage, 32, 36);
                    }
                }
                break;
            }
            case 1: {
                if (this.sprite.getFrame() > 1) {
                    this.posX += this.facing == 0 ? -this.speed : this.speed;
                    if (this.posX < 8) {
                        this.posX = 8;
                        this.facing = 1;
                        this.sprite.setImage(this.flippedImage, 32, 36);
                    } else if (this.posX > 200) {
                        this.posX = 200;
                        this.facing = 0;
                        this.sprite.setImage(this.normalImage, 32, 36);
                    }
                }
                break;
            }
        }
        this.sprite.setPosition(this.posX, this.posY);
        this.sprite.nextFrame();
    }

    public final void render(Graphics g) {
        this.sprite.paint(g);
    }
}

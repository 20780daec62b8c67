import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sliding enemy that moves along a lane, vertically or horizontally.
 */
public final class Slider {

    private final FrameSprite sprite;
    public int slot;           // current lane slot (0-3 for vertical, 0-4 for horizontal)
    private int direction;     // 0 = toward origin, 1 = away from origin
    public int speed;
    public int axis;           // 0 for vertical slider, 1 for horizontal slider
    public int x;             // world X position
    public int y;             // world Y position
    private final Image forwardImage;
    private final Image reverseImage;
    public final Slider partner;  // linked slider

    private static final int[] frameSequence = {0, 0, 1, 2, 3, 4};

    /**
     * Create a slider.
     * @param gameCanvas GameCanvas reference (unused)
     * @param menu MenuScreen reference for randomInt
     * @param bomberman Player reference for overlap avoidance
     * @param forwardImage sprite image for moving toward origin (up/left)
     * @param reverseImage sprite image for moving away from origin (down/right)
     * @param partner linked slider
     * @param columnUsed lane data for vertical sliders (true = blocked)
     * @param rowUsed lane data for horizontal sliders
     * @param axis 0 for vertical, 1 for horizontal
     * @param speed movement speed in pixels per frame
     */
    public Slider(GameCanvas gameCanvas, MenuScreen menu, Player bomberman,
                  Image forwardImage, Image reverseImage, Slider partner,
                  boolean[] columnUsed, boolean[] rowUsed, int axis, int speed) {
        this.partner = partner;
        this.axis = axis;
        this.forwardImage = forwardImage;
        this.reverseImage = reverseImage;

        direction = menu.randomInt(100) < 50 ? 0 : 1;

        sprite = new FrameSprite(direction == 0 ? forwardImage : reverseImage, 22, 25);
        this.sprite.setFrameSequence(frameSequence);
        this.speed = speed;

        int slots;
        boolean[] cellGrid;
        if (axis == 0) {
            // Vertical: 4 lanes
            cellGrid = columnUsed;
            slots = 4;
            y = direction == 0 ? 158 : -23;

        } else {
            // Horizontal: 5 lanes
            cellGrid = rowUsed;
            slots = 5;
            x = direction == 0 ? 120 : -14;
        }

        // Find a free slot not too close to player
        boolean safe;
        int attempts = 0;
        do {
            safe = true;
            int bestGap = 0;
            int bestStart = 0;

            // Find largest free area, only during the first attempts
            if (attempts < slots) {
                int freeStart = 0;
                for (int s = 0; s < slots; s++) {
                    boolean occupied = cellGrid[s] || s == slots - 1;
                    if (occupied) {
                        int gapSize = s - freeStart;
                        if (gapSize > bestGap) {
                            bestGap = gapSize;
                            bestStart = freeStart;
                        }
                        freeStart = s;
                    }
                }
            }

            // If no empty area found, set randomly
            if (bestGap == 0) {
                slot = menu.randomInt(axis == 0 ? 4 : 5);
            } else {
                int rx = menu.randomInt(bestGap - 2);
                slot = bestStart + 1 + rx;
            }

            // Check overlap with player
            if (axis == 0) {
                x = 8 + slot * 22;
                if (Math.abs(x - bomberman.posX) < 10) {
                    safe = false;
                }
            } else {
                y = 2 + slot * 25;
                if (Math.abs(y - bomberman.posY) < 10) {
                    safe = false;
                }
            }

            attempts++;
        } while (!safe);

        this.sprite.setPosition(x, y);
        move();
        move();
    }

    /**
     * Move the slider one frame step.
     */
    public final void move() {
        switch (axis) {
            case 0:
                // Vertical movement
                if (this.sprite.getFrame() > 1) {
                    y += direction == 0 ? -speed : speed;

                    if (y < 2) {
                        y = 2;
                        direction = 1;
                        this.sprite.setImage(reverseImage, 22, 25);
                    } else if (y > 133) {
                        y = 133;
                        direction = 0;
                        this.sprite.setImage(forwardImage, 22, 25);
                    }
                }
                break;
            case 1:
                // Horizontal movement
                if (this.sprite.getFrame() > 1) {
                    x += direction == 0 ? -speed : speed;

                    if (x < 8) {
                        x = 8;
                        direction = 1;
                        this.sprite.setImage(reverseImage, 22, 25);
                    } else if (x > 98) {
                        x = 98;
                        direction = 0;
                        this.sprite.setImage(forwardImage, 22, 25);
                    }
                }
                break;
        }

        this.sprite.setPosition(x, y);
        this.sprite.nextFrame();
    }

    /**
     * Paint the slider.
     */
    public final void draw(Graphics g) {
        this.sprite.paint(g);
    }
}

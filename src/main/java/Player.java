/*
 * Moves the player in 6 px steps from key input and plays an explosion effect on request. Each
 * update reads the keys through selectStateFromInput, which calls setState only when the wanted
 * state changes; setState turns the player, picks the facing image or starts the explosion, and
 * update then applies one step and advances the walk frame. draw paints the effect while
 * exploding, otherwise the sprite, blinking it while flickering is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player {
    /**
     * Walk cycle as a custom sequence; setFrame(0) selects sequence index 0, which is raw frame 2.
     */
    private static final int[] frameSequence = new int[] { 2, 0, 1, 0, 2, 3, 4, 3 };
    private MenuScreen engine;
    private GameStage stage;

    private FrameSprite sprite;

    private FrameSprite effect;

    // 0 = idle, 1..4 = moving left/right/up/down, 5 = exploding
    private int state;

    // 0 = left, 1 = right, 2 = up, 3 = down
    private int facing;

    public int posX;

    public int posY;

    /**
     * Counts draw calls while flickering to pace the blink; reset clears it.
     */
    private int animTimer;

    public boolean flickering;

    public Player(GameCanvas canvas, MenuScreen engine, GameStage stage, Image spriteImage,
            Image effectImage) {
        this.engine = engine;
        this.stage = stage;
        this.sprite = new FrameSprite(spriteImage, 16, 19);
        this.sprite.setFrameSequence(frameSequence);

        this.effect = new FrameSprite(effectImage, 16, 19);
        reset();
    }

    /**
     * Puts the player back at (56, 71), idle and facing down, with the effect hidden and rewound
     * to frame 0 so the next explosion plays from its start.
     */
    public final void reset() {
        this.posX = 56;
        this.posY = 71;
        this.state = 0;
        this.flickering = false;
        this.animTimer = 0;
        this.facing = 3;

        this.effect.setVisible(false);
        this.sprite.setImage(this.stage.playerDown, 16, 19);
        this.sprite.setFrame(0);
        this.sprite.setPosition(this.posX, this.posY);
        this.sprite.setVisible(true);
        this.effect.setFrame(0);
    }

    public final void setState(int newState) {
        this.state = newState;
        switch (newState) {
            case 0:
                switch (this.facing) {
                    case 0:
                        this.sprite.setImage(this.stage.playerLeft, 16, 19);
                        break;

                    case 1:
                        this.sprite.setImage(this.stage.playerRight, 16, 19);
                        break;

                    case 2:
                        this.sprite.setImage(this.stage.playerUp, 16, 19);
                        break;

                    case 3:
                        this.sprite.setImage(this.stage.playerDown, 16, 19);
                        break;

                    default:
                        break;
                }

                this.sprite.setFrame(0);
                break;

            case 1:
                // A change of direction only turns the player; movement starts on the next press
                if (this.facing != 0) {
                    this.facing = 0;
                    this.state = 0;
                } else {
                    this.sprite.setImage(this.stage.playerLeft, 16, 19);
                    this.sprite.setFrame(0);
                }
                break;

            case 2:
                if (this.facing != 1) {
                    this.facing = 1;
                    this.state = 0;
                } else {
                    this.sprite.setImage(this.stage.playerRight, 16, 19);
                    this.sprite.setFrame(0);
                }
                break;

            case 3:
                if (this.facing != 2) {
                    this.facing = 2;
                    this.state = 0;
                } else {
                    this.sprite.setImage(this.stage.playerUp, 16, 19);
                    this.sprite.setFrame(0);
                }
                break;

            case 4:
                if (this.facing != 3) {
                    this.facing = 3;
                    this.state = 0;
                } else {
                    this.sprite.setImage(this.stage.playerDown, 16, 19);
                    this.sprite.setFrame(0);
                }
                break;

            // The effect appears at the player's spot and update stops reading input while state
            // is 5.
            case 5:
                this.effect.setPosition(this.posX, this.posY);
                this.sprite.setVisible(false);
                this.effect.setVisible(true);
                break;

            default:
                break;
        }
    }

    private void moveTo(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.sprite.setPosition(this.posX, this.posY);
    }

    private void moveLeft() {
        // Steps of 6 from x 56 run 50, 44 ... 14 and stop there, and rightward they end at 98, so
        // x stays within 14..98.
        if (this.posX > 14) {
            this.posX -= 6;
            moveTo(this.posX, this.posY);
        }
    }

    private void moveRight() {
        if (this.posX < 98) {
            this.posX += 6;
            moveTo(this.posX, this.posY);
        }
    }

    private void moveUp() {
        // Upward from y 71 the steps reach 11, still above 8, so the last lands on 5; downward 131
        // is below 133, so the last lands on 137.
        if (this.posY > 8) {
            this.posY -= 6;
            moveTo(this.posX, this.posY);
        }
    }

    private void moveDown() {
        if (this.posY < 133) {
            this.posY += 6;
            moveTo(this.posX, this.posY);
        }
    }

    /**
     * Key priority is left, right, up, then down; with no key held the wanted state is 0.
     */
    private void selectStateFromInput() {
        int i = 0;

        if (this.engine.leftPressed) {
            i = 1;
        }
        else if (this.engine.rightPressed) {
            i = 2;
        }
        else if (this.engine.upPressed) {
            i = 3;
        }
        else if (this.engine.downPressed) {
            i = 4;
        }

        // A held key keeps its state, so setState is not rerun and the frame is not rewound each
        // tick. After a turn setState leaves state at 0, so if the key is still held the next
        // update calls it again and walking starts.
        if (i != this.state) {
            setState(i);
        }
    }

    // Returns false once the explosion animation has finished
    public final boolean update() {
        if (this.state != 5) {
            selectStateFromInput();
        }
        // Moving states advance the walk frame even when blocked at an edge; idle returns before
        // any frame change.
        switch (this.state) {
            case 0:
                return true;

            case 1:
                moveLeft();
                break;

            case 2:
                moveRight();
                break;

            case 3:
                moveUp();
                break;

            case 4:
                moveDown();
                break;

            case 5:
                // The effect starts from frame 0, so it runs one full cycle: the update that wraps
                // back to frame 0 hides it and reports the end.
                this.effect.nextFrame();
                if (this.effect.getFrame() == 0) {
                    this.effect.setVisible(false);
                    return false;
                }
                return true;

            default:
                break;
        }
        this.sprite.nextFrame();
        return true;
    }

    public final void draw(Graphics graphics) {
        if (this.state == 5) {
            this.effect.paint(graphics);

            return;
        }
        // While flickering, skip drawing on part of the cycle
        if (this.flickering) {
            // At counts 1 to 4 the sprite is drawn, at 5 and 6 it is skipped, and at 7 it resets
            // to 0 and is skipped too: four shown and three hidden per seven calls.
            this.animTimer++;
            if (this.animTimer > 4) {
                if (this.animTimer > 6) {
                    this.animTimer = 0;
                }
                return;
            }
        }

        this.sprite.paint(graphics);
    }
}

/*
 * Runs one enemy that waits at the field edge in a column or row lane, charges to where the player
 * stood once they line up with it, then runs back. The constructor picks the axis, starting edge
 * and lane, parks a shadow on the lane and the body beside it, and records that body spot as home.
 * Each update steps a waiting, attacking, returning cycle that moves only the body, and draw
 * paints the shadow, then the body over it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy {
    /**
     * Sound ids drawn at random and passed to engine.playSound: alert sounds here, attack and turn
     * sounds below.
     */
    private static final int[] alertSounds = new int[] { -1, -1, -1 };

    private static final int[] attackSounds = new int[] { -1, -1, -1 };

    private static final int[] turnSounds = new int[] { -1, -1, -1 };

    /**
     * Ping-pong body animation, six steps per loop; setFrame(0) in update rewinds to its start.
     */
    private static final int[] frameSequence = new int[] { 0, 1, 2, 3, 2, 1 };

    public final Enemy other;

    private final MenuScreen engine;

    private final Player player;

    private final FrameSprite bodySprite;

    private final FrameSprite shadowSprite;

    /**
     * 0 travels along Y in a column lane, 1 along X in a row lane; constructor codes 2 to 4 are
     * folded into these two.
     */
    private int mode;

    /**
     * 0 makes the moving coordinate shrink, 1 makes it grow; it flips at the target and again at
     * home, so it is back at its launch value after each charge.
     */
    private int direction;

    /**
     * Each charging or returning update moves the body by twice this value, since speed is applied
     * twice per step.
     */
    public int speed;

    // 0 = waiting, 1 = attacking, 2 = returning home
    public int state;

    public int lane;

    public int posX;

    public int posY;

    private int homeX;

    private int homeY;

    private int targetX;

    private int targetY;

    /**
     * Counts consecutive updates with the player lined up; any update out of line resets it.
     */
    private int waitTicks;

    private int animTick;

    public Enemy(GameCanvas canvas, MenuScreen engine, Player player, Image shadowImage1,
            Image shadowImage2, Image bodyImage1, Image bodyImage2, Enemy other, boolean[] columnMarks,
            boolean[] rowMarks, int mode, int speed) {
        this.other = other;
        this.engine = engine;
        this.player = player;
        this.mode = mode;
        this.speed = speed;
        this.state = 0;
        this.animTick = 0;
        this.waitTicks = 0;

        // Codes 2 to 4 fix axis and edge directly: 2 is a column entered from the top, 3 a row
        // from the left, 4 a row from the right.
        switch (mode) {
            case 2:
                this.direction = 1;
                this.mode = 0;
                this.shadowSprite = new FrameSprite(shadowImage2, 24, 24);
                this.bodySprite = new FrameSprite(bodyImage2, 16, 16);
                break;

            case 3:
                this.direction = 1;
                this.mode = 1;
                this.shadowSprite = new FrameSprite(shadowImage1, 24, 24);
                this.bodySprite = new FrameSprite(bodyImage1, 16, 16);
                break;

            case 4:
                this.direction = 0;
                this.mode = 1;
                this.shadowSprite = new FrameSprite(shadowImage2, 24, 24);
                this.bodySprite = new FrameSprite(bodyImage2, 16, 16);
                break;

            default:
                // Only a row enemy (code 1) may start from either side, on a 50 in 100 draw; other
                // codes start from direction 1, which pairs with the first image set.
                this.direction = (mode == 1 && engine.randomInt(100) < 50) ? 0 : 1;

                this.shadowSprite = new FrameSprite((this.direction == 0) ? shadowImage2 : shadowImage1,
                        24, 24);

                this.bodySprite = new FrameSprite((this.direction == 0) ? bodyImage2 : bodyImage1,
                        16, 16);
                break; }

        this.bodySprite.setFrameSequence(frameSequence);

        boolean[] marks;
        int k;
        // Column enemies choose among 4 lanes and start just off the top or bottom; row enemies
        // choose among 5 and start just off the left or right.
        if (this.mode == 0) {
            marks = columnMarks;
            k = 4;
            this.posY = (this.direction == 0) ? 135 : -2;
        } else {
            marks = rowMarks;
            k = 5;
            this.posX = (this.direction == 0) ? 110 : -6;
        }

        // Choose a lane inside the widest gap between marked lanes, retrying while it lines up with the player
        int attempt = 0;
        int accepted;
        do {
            int gapStart = 0;
            int bestStart = 0;
            int bestLength = 0;
            accepted = 1;
            // A marked lane, or the last lane, closes a gap measured from the previous boundary.
            // With 5 lanes and only lane 1 marked the gaps are 0..1 (length 1) and 1..4 (length
            // 3), so bestStart is 1 and bestLength 3. From attempt k on the scan is skipped,
            // bestLength stays 0 and the lane is drawn from all lanes.
            if (attempt < k) {
                for (int index = 0; index < k; index++) {
                    if (marks[index] || index == k - 1) {
                        if (index - gapStart > bestLength) {
                            bestStart = gapStart;
                            bestLength = index - gapStart;
                        }
                        gapStart = index;
                    }
                }
            }
            if (bestLength == 0) {
                this.lane = engine.randomInt((this.mode == 0) ? 4 : 5);
            } else {
                // The lane lies past the gap's start boundary: for bestStart 1 and bestLength 3 it
                // is 2 plus randomInt(1).
                this.lane = bestStart + 1 + engine.randomInt(bestLength - 2);
            }
            if (this.mode == 0) {
                // Column x values are 8, 32, 56, 80; a lane within 10 px of the player is refused
                // and the loop draws again, so a player at x 56 rules out lane 2.
                this.posX = 8 + this.lane * 24;
                if (Math.abs(this.posX - player.posX) < 10) {
                    accepted = 0;
                }
            } else {
                // Row y values are 2, 26, 50, 74, 98; a player at y 71 rules out lane 3.
                this.posY = 2 + this.lane * 24;
                if (Math.abs(this.posY - player.posY) < 10) {
                    accepted = 0;
                }
            }
            attempt++;
        } while (accepted == 0);

        // The shadow stays on this lane point; update never moves it.
        this.shadowSprite.setPosition(this.posX, this.posY);

        // The body sits offset from the shadow, by (4, -3) in a column or (5, -6) in a row, and
        // that spot becomes home.
        this.posX += (this.mode == 0) ? 4 : 5;

        this.posY += (this.mode == 0) ? -3 : -6;

        this.homeX = this.posX;
        this.homeY = this.posY;
        this.bodySprite.setPosition(this.posX, this.posY);
    }

    public final void update() {
        switch (this.state) {
            case 0:
                // Alignment is tested across the lane using the offset body position. Ten straight
                // aligned updates are needed: tick 6 plays an alert, tick 9 shows the next frame,
                // tick 10 launches.
                if (this.mode == 0 && Math.abs(this.posX - this.player.posX) < 10 ||
                        this.mode == 1 && Math.abs(this.posY - this.player.posY) < 10) {
                    this.waitTicks++;
                    switch (this.waitTicks) {
                        case 6:
                            this.engine
                                    .playSound(alertSounds[this.engine.randomInt(alertSounds.length)]);
                            break;
                        case 9:
                            this.bodySprite.nextFrame();
                            break;
                        case 10:
                            this.engine.playSound(
                                    attackSounds[this.engine.randomInt(attackSounds.length)]);
                            this.waitTicks = 0;
                            // The charge aims at where the player was at launch, not where they
                            // move afterwards.
                            this.targetX = this.player.posX;
                            this.targetY = this.player.posY;
                            this.state = 1;
                            break;
                        default:
                            break; }
                    break;
                }

                this.waitTicks = 0;
                break;

            case 1:
                // Overshooting the target clamps onto it, flips direction, plays a turn sound and
                // starts the return; with speed 3 the body covers 6 px per update.
                if (this.mode == 0) {
                    this.posY += (this.direction == 0) ? -this.speed : this.speed;
                    if (this.direction == 0) {
                        this.posY -= this.speed;
                        if (this.posY < this.targetY) {
                            this.posY = this.targetY;
                            this.direction = 1;

                            this.state = 2;
                            this.engine.playSound(turnSounds[this.engine.randomInt(turnSounds.length)]);
                        }
                    } else {

                        this.posY += this.speed;
                        if (this.posY > this.targetY) {
                            this.posY = this.targetY;
                            this.direction = 0;

                            this.state = 2;
                            this.engine.playSound(turnSounds[this.engine.randomInt(turnSounds.length)]);
                        }
                    }
                } else {
                    this.posX += (this.direction == 0) ? -this.speed : this.speed;
                    if (this.direction == 0) {
                        this.posX -= this.speed;
                        if (this.posX < this.targetX) {
                            this.posX = this.targetX;
                            this.direction = 1;

                            this.state = 2;
                            this.engine.playSound(turnSounds[this.engine.randomInt(turnSounds.length)]);
                        }
                    } else {

                        this.posX += this.speed;
                        if (this.posX > this.targetX) {
                            this.posX = this.targetX;
                            this.direction = 0;

                            this.state = 2;
                            this.engine.playSound(turnSounds[this.engine.randomInt(turnSounds.length)]);
                        }
                    }
                }
                this.bodySprite.nextFrame();
                break;

            case 2:
                // The return steps the same way toward home; on arrival the frame rewinds and
                // waiting resumes.
                this.bodySprite.nextFrame();
                if (this.mode == 0) {
                    this.posY += (this.direction == 0) ? -this.speed : this.speed;
                    if (this.direction == 0) {
                        this.posY -= this.speed;
                        if (this.posY < this.homeY) {
                            this.posY = this.homeY;
                            this.direction = 1;

                            this.state = 0;
                            this.bodySprite.setFrame(0);
                        }
                    } else {

                        this.posY += this.speed;
                        if (this.posY > this.homeY) {
                            this.posY = this.homeY;
                            this.direction = 0;

                            this.state = 0;
                            this.bodySprite.setFrame(0);
                        }
                    }
                } else {
                    this.posX += (this.direction == 0) ? -this.speed : this.speed;
                    if (this.direction == 0) {
                        this.posX -= this.speed;
                        if (this.posX < this.homeX) {
                            this.posX = this.homeX;
                            this.direction = 1;

                            this.state = 0;
                            this.bodySprite.setFrame(0);
                        }
                    } else {

                        this.posX += this.speed;
                        if (this.posX > this.homeX) {
                            this.posX = this.homeX;
                            this.direction = 0;

                            this.state = 0;
                            this.bodySprite.setFrame(0);
                        }
                    }
                }
                break;

            default:
                break; }
        this.bodySprite.setPosition(this.posX, this.posY);

        // The shadow animates at half rate
        this.animTick++;
        if (this.animTick == 2) {
            this.animTick = 0;
            this.shadowSprite.nextFrame();
        }
    }

    /**
     * Shadow first so the body is drawn over it.
     */
    public final void draw(Graphics graphics) {
        this.shadowSprite.paint(graphics);
        this.bodySprite.paint(graphics);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An orbiting enemy that travels around a circular path.
 */
public final class Orbiter {

    private final FrameSprite sprite;
    private final SineTable sineTable;
    private int angle;          // current position in angular units
    private int fpsCounter;
    private int direction;      // 0 = counterclockwise, 1 = clockwise
    public int speed;
    private int centerX;        // X center of orbit
    private int centerY;        // Y center of orbit
    private int radius;         // distance from center
    private int period;
    public int x;               // world X position
    public int y;               // world Y position
    public final Orbiter previous;

    /**
     * Create an orbiter.
     * @param gameCanvas GameCanvas reference (unused)
     * @param sineTable SineTable instance
     * @param menu MenuScreen reference for randomInt
     * @param bomberman Player reference for overlap avoidance
     * @param image sprite image
     * @param previous previous orbiter in the linked list (for collision avoidance)
     * @param speed orbital speed in angular units per frame
     */
    public Orbiter(GameCanvas gameCanvas, SineTable sineTable, MenuScreen menu,
                   Player bomberman, Image image, Orbiter previous, int speed) {
        this.sineTable = sineTable;
        this.period = 6434;
        this.previous = previous;
        this.angle = period - 1608;
        this.fpsCounter = 0;

        // Alternate direction relative to previous orbiter
        if (previous == null) {
            direction = menu.randomInt(100) < 50 ? 0 : 1;
        } else {
            direction = previous.direction == 1 ? 0 : 1;
        }

        this.speed = speed;
        // Center of the orbit
        this.centerX = 56;
        this.centerY = 71;

        // Find a radius that doesn't conflict with player or previous orbiters
        boolean safe;
        do {
            safe = true;
            radius = menu.randomInt(-12) + 48;
            y = centerY - radius;

            if (Math.abs(y - bomberman.posY) < 24) {
                safe = false;
            } else {
                Orbiter o = previous;
                while (o != null) {
                    if (Math.abs(o.radius - radius) < 24) {
                        safe = false;
                    }
                    o = o.previous;
                }
            }
        } while (!safe);

        x = centerX;
        sprite = new FrameSprite(image, 24, 24);
        this.sprite.setPosition(x, y);
    }

    /**
     * Update the orbiter position.
     */
    public final void update() {
        // direction==1 means clockwise (increasing angle)
        boolean clockwise = (direction == 1);
        angle += clockwise ? speed : -speed;

        if (angle > period) {
            angle -= period;
        } else if (angle < 0) {
            angle += period;
        }

        x = centerX + (sineTable.cos(angle) * radius >> 10);
        y = centerY + (sineTable.sin(angle) * radius >> 10);
    }

    /**
     * Paint the orbiter.
     */
    public final void draw(Graphics g) {
        this.sprite.setPosition(x, y);

        fpsCounter++;
        if (fpsCounter == 2) {
            fpsCounter = 0;
            this.sprite.nextFrame();
        }

        this.sprite.paint(g);
    }
}

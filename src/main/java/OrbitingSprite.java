import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OrbitingSprite
{
  private final SineTable trig;
  private final FrameSprite sprite;
  private int direction;
  private int angle;
  private int circumference;
  
  private int centerX;
  private int centerY;
  private int radius;
  public int speed;
  
  private int frameTick;
  
  public final OrbitingSprite next;
  public int x;
  public int y;

  public OrbitingSprite(GameCanvas canvas, SineTable trig, MenuScreen controller, Player player, Image image, OrbitingSprite head, int speed)
  {
    // Initialize.
    this.trig = trig;
    // Angles run from 0 to this value; sin and cos results are scaled so that a shift right by 10
    // (divide by 1024) gives pixels.
    this.circumference = 6434;

    next = head;
    // 6434 - 1608 = 4826, three quarters of the way round.
    angle = circumference - (circumference >> 2);
    frameTick = 0;

    // Pick a clockwise or counterclockwise motion.  If there is a previous
    // sprite, go the opposite way to it.
    if (head == null)
    {
      direction = (controller.randomInt(100) < 50) ? 0 : 1;
    }
    else
    {
      // Alternate with the previous sprite, so neighbours in the list orbit opposite ways.
      direction = (head.direction == 1) ? 0 : 1;
    }

    // Set the speed.
    this.speed = speed;
    
    // Orbit around a fixed center.
    x = 76;
    centerX = x;
    centerY = 96;
    // Retry radii until this orbit's top point is at least 32 from the player's y and every other
    // orbit's radius differs by at least 32.
    boolean collision;
    do
    {
      // Figure out the radius.
      collision = false;
      radius = controller.randomInt(-12) + 64;
      // Start at the top of the circle, directly above the centre.
      y = centerY - radius;
      
      // Check for a collision with the Player.
      if (Math.abs(y - player.posY) < 32)
      {
        collision = true;
        continue;
      }
      
      // Also check against the radius of all existing sprites.
      for (OrbitingSprite ptr = head; ptr != null && collision == false; ptr = ptr.next)
      {
        if (Math.abs(ptr.radius - radius) < 32)
        {
          collision = true;
        }
      }
    }
    while (collision == true); 

    // Create the FrameSprite.
    sprite = new FrameSprite(image, 32, 32);
    sprite.setPosition(x, y);
  }

  public void update()
  {
    // Update angle; make sure angle is constrained.
    angle += (direction == 1) ? speed : -speed;
    if (angle > circumference)
    {
      angle -= circumference;
    }
    else if (angle < 0)
    {
      angle += circumference;
    }
    
    // Update the location.
    x = centerX + ((trig.cos(angle) * radius) >> 10);
    y = centerY + ((trig.sin(angle) * radius) >> 10);
  }

  public void paint(Graphics g)
  {
    sprite.setPosition(x, y);
    // Advance the animation only on every second paint.
    if (++frameTick == 2)
    {
      frameTick = 0;
      sprite.nextFrame();
    }
    sprite.paint(g);
  }
}

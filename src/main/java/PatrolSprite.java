/*
 * Builds an animated sprite that moves back and forth along one axis, at a position on the other
 * axis taken from a row of slots. The constructor picks a random direction and a starting
 * coordinate, then a slot away from the player, and steps the animation twice. Update moves the
 * sprite and reverses it at fixed bounds, and paint draws it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PatrolSprite
{
  // The sprite only moves once the frame index is past the first two entries.
  private static final int[] FRAMES =
  {
    0, 0, 1, 2, 3, 4
  };
  
  private final Image imageForward;
  private final Image imageReverse;
  private final FrameSprite sprite;
  public int orientation;
  public int x;
  public int y;
  public int slot;
  private int direction;
  public final PatrolSprite neighbor;
  public int speed;

  public PatrolSprite(GameCanvas canvas, MenuScreen controller, Player player, 
        Image imageForward, Image imageReverse, PatrolSprite neighbor, 
        boolean[] slots, boolean[] filter, int orientation, int speed)
  {
    // Initialize.
    this.neighbor = neighbor;
    this.orientation = orientation;
    this.imageForward = imageForward;
    this.imageReverse = imageReverse;

    // Determine my direction. 
    direction = (controller.randomInt(100) < 50) ? 0 : 1;

    // Create the FrameSprite.
    sprite = new FrameSprite((direction == 0) ? imageForward : imageReverse, 32, 36);
    sprite.setFrameSequence(FRAMES);
    
    // Set the speed.
    this.speed = speed;
    
    // Left/right vs. up/down
    final boolean[] locations;
    final int locationCount;
    // Orientation 0 moves vertically, so its start coordinate is y and the slot fixes x;
    // orientation 1 is the reverse, using filter and five slots.
    if (orientation == 0)
    {
      locations = slots;
      locationCount = 4;
      y = (direction == 0) ? 206 : -22;
    }
    else
    {
      locations = filter;
      locationCount = 5;
      x = (direction == 0) ? 168 : -24; 
    }
    
    // Pick a slot.  For the first few tries, aim for the largest free run of slots.
    int attempts = 0;
    boolean collision;
    for (;;)
    {
      int bestLength = 0;
      int bestStart = 0;
      int lastBreak = 0;
      collision = false;
      
      if (attempts < locationCount)
      {
        // A run ends at each true entry or at the last index and is measured from the previous
        // break; with five false entries only index 4 ends a run, giving bestLength 4 and
        // bestStart 0.
        for (int x = 0; x < locationCount; x++)
        {
          if (locations[x] == true || x == locationCount - 1)
          {
            if (x - lastBreak > bestLength)
            {
              bestLength = x - lastBreak;
              bestStart = lastBreak;
            }
            
            lastBreak = x;
          }
        }
      }

      // Once attempts reaches locationCount the scan is skipped, bestLength stays 0 and the slot
      // is drawn from the whole range.
      if (bestLength == 0)
      {
        this.slot = controller.randomInt(locationCount);
      }
      else
      {
        slot = bestStart + 1 + controller.randomInt(bestLength - 2);
      }

      // Set the location.
      if (orientation == 0)
      {
        // Slot 2 gives x = 72; a slot within 17 pixels of the player forces another attempt.
        x = 8 + slot * 32;
        if (Math.abs(x - player.posX) < 17)
        {
          collision = true;
        }
      }
      else
      {
        y = 14 + slot * 39;
        if (Math.abs(y - player.posY) < 17)
        {
          collision = true;
        }
      }
      
      attempts++;
      if (collision == false)
      {
        break;
      }
    }

    sprite.setPosition(x, y);
    // Each update advances the frame, so these two calls step the animation twice before the first
    // paint.
    update();
    update();
  }
  
  public void update()
  {
    // Update location based on direction and orientation.  If we hit a boundary,
    // clamp to it, swap direction and switch to the matching image.
    switch (orientation)
    {
      case 0:
        if (sprite.getFrame() > 1)
        {
          y += (direction == 0) ? -speed : speed;
          if (y < 14)
          {
            y = 14;
            direction = 1;
          }
          else if (y > 170)
          {
            y = 170;
            direction = 0;
          }
          else
          {
            // This break leaves only the switch, so setPosition and nextFrame still run, and the
            // image is swapped only when a bound was hit. Example: y 16, speed 4 and direction 0
            // give 12, which is clamped to 14 with direction 1 and the reverse image.
            break;
          }
          sprite.setImage((direction == 0) ? imageForward : imageReverse, 32, 36);
        }
        break;
        
      case 1:
        if (sprite.getFrame() > 1)
        {
          x += (direction == 0) ? -speed : speed;
          if (x < 8)
          {
            x = 8;
            direction = 1;
          }
          else if (x > 136)
          {
            x = 136;
            direction = 0;
          }
          else
          {
            break;
          }
          sprite.setImage((direction == 0) ? imageForward : imageReverse, 32, 36);
        }
        break;
    }
    
    // Update location & advance the animation.
    sprite.setPosition(x, y);
    sprite.nextFrame();
  }
  
  public void paint(Graphics g)
  {
    sprite.paint(g);
  }
}

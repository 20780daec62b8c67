/*
 * Thin Sprite subclass that cuts its image into equal frames.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FrameSprite extends Sprite {
    public FrameSprite(Image image, int frameWidth, int frameHeight) { super(image, frameWidth, frameHeight); }

}

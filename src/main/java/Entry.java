import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. SplashCanvas would show the logo held in logoBytes and then call createCanvas() and
 * showCanvas(); this source holds no logo, key or delay for it, so startApp starts the game itself.
 */
public final class Entry extends MIDlet {
    public static Entry instance;
    public byte[] logoBytes;
    private GameCanvas canvas;

    public Entry() {
        instance = this;
    }

    // Creates the game canvas; its thread waits until showCanvas() hands it the MIDlet.
    public final void createCanvas() {
        this.canvas = new GameCanvas();
    }

    public final void showCanvas() {
        this.canvas.midlet = this;
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void startApp() {
        if (this.canvas == null) {
            createCanvas();
            showCanvas();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}

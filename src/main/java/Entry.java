import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. SplashCanvas would show the logo held in xBbt and then call xConst() and xCont();
 * this source holds no logo, key or delay for it, so startApp starts the game itself.
 */
public final class Entry extends MIDlet {
    public static Entry instance;
    public byte[] xBbt;
    private GameCanvas canvas;

    public Entry() {
        instance = this;
    }

    // Creates the game canvas; its thread waits until xCont() hands it the MIDlet.
    public final void xConst() {
        this.canvas = new GameCanvas();
    }

    public final void xCont() {
        this.canvas.midlet = this;
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected final void startApp() {
        if (this.canvas == null) {
            xConst();
            xCont();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}

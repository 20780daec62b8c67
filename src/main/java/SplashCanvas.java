import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash canvas: decodes and shows the splash image, then starts the game.
 */
public class SplashCanvas extends Canvas implements Runnable {

    // reference to main MIDlet
    private Entry midlet;

    // encoded strings, decoded at class load
    // [0] is the key used by loadLogo, [1] is parsed as the splash delay in ms
    private static final String[] encodedStrings = {
        decodeXor(toXorChars("")),
        decodeXor(toXorChars(""))
    };

    // decryption key digits
    private String pattern = encodedStrings[0];

    // center coordinates
    private int centerX;
    private int centerY;

    // loaded splash image
    private Image logo;

    /**
     * Decodes the splash image, starts the splash thread and shows this canvas.
     */
    public SplashCanvas(Entry midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;

        centerX = this.getWidth() / 2;
        centerY = this.getHeight() / 2;

        logo = loadLogo();

        // start a new thread and call run()
        new Thread(this).start();
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        if (logo != null) {
            g.drawImage(logo, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            exitApp();
        }
    }

    /**
     * Load the splash image.
     * Copy logoBytes array from Entry, then decrypt.
     * Decode formula: byte = (~raw) - digitValue(charAt(1)).
     * Then, if i % digitValue(charAt(0)) == digitValue(charAt(2)), add 1.
     */
    private Image loadLogo() {
        Image image = null;

        try {
            byte[] src = midlet.logoBytes;
            byte[] dest = new byte[src.length];

            for (int i = 0; i < dest.length; ++i) {
                byte value = (byte) (~src[i] - digitValue(pattern.charAt(1)));
                if (i % digitValue(pattern.charAt(0)) == digitValue(pattern.charAt(2))) {
                    value++;
                }
                dest[i] = value;
            }

            image = Image.createImage(dest, 0, dest.length);
        } catch (Exception e) {
            exitApp();
        }

        return image;
    }

    /** Convert a digit character to an integer */
    private int digitValue(char c) {
        return Integer.parseInt(String.valueOf(c));
    }

    /**
     * Exit the app.
     */
    private void exitApp() {
        midlet.notifyDestroyed();
    }

    /**
     * Main loop of the splash thread.
     * Waits for the delay from encodedStrings[1],
     * then calls Entry.createCanvas() and Entry.showCanvas().
     */
    public void run() {
        try {
            long waitTime = Long.parseLong(encodedStrings[1]);
            Thread.sleep(waitTime);
            midlet.createCanvas();
            midlet.showCanvas();
        } catch (Exception e) {
            exitApp();
        }
    }

    // ---- String obfuscation -------------------------------------

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 33);
        }
        return chars;
    }

    /**
     * Decode by XOR with a repeating five-value key.
     */
    private static String decodeXor(char[] chars) {
        int length = chars.length;
        int i = 0;

        while (length > i) {
            int temp = i;
            int xorKey;
            switch (i % 5) {
                case 0: xorKey = 126; break;
                case 1: xorKey = 58;  break;
                case 2: xorKey = 92;  break;
                case 3: xorKey = 106; break;
                default: xorKey = 33; break;
            }
            chars[temp] = (char) (chars[temp] ^ xorKey);
            i++;
        }

        return new String(chars);
    }
}

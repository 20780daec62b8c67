import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    private static final String[] MIME_TYPES;
    private Player[] midiPlayers;
    private Player[] wavePlayers;
    private Player[] tonePlayers;
    private int pendingSound = -1;
    private int currentMidi = -1;
    private int currentWave = -1;
    private int currentTone = -1;
    private byte[][] midiData;
    private byte[][] waveData;
    private byte[][] toneData;
    private int[] toneFrequencies;
    private int[] toneDurations;
    private int[] toneVolumes;
    private boolean[] midiLoop;
    private boolean[] waveLoop;
    private boolean[] toneLoop;
    private int midiCount;
    private int midiCapacity;
    private int waveCount;
    private int waveCapacity;
    private int toneCount;
    private int toneCapacity;
    private int toneSlots;
    private InputStream resourceStream;
    public byte[] resourceBytes;
    private String resourceName = null;
    private RecordStore recordStore;
    public MIDlet midlet;
    private Thread gameThread;
    private MenuScreen scene;
    private long sleepMillis;
    private long frameMillis;
    private boolean running = true;
    private boolean throttle = true;
    private boolean fullScreenFlush = false;
    private boolean inlineData = false;
    private boolean skipFrames = false;
    public boolean drawThisFrame = true;

    static {
        MIME_TYPES = new String[]{"audio/midi", "audio/x-wav", "audio/x-tone-seq", "", "audio/amr", "audio/mmf"};
    }

    public GameCanvas() {
        super(false);
        gameThread = new Thread(this);
        gameThread.setPriority(10);
        gameThread.start();
    }

    public final void configure(int midiSlots, int waveSlots, int toneSlotCount, int toneFreqSlots) {
        if (midiSlots > 0) {
            this.midiCount = 0;
            this.midiCapacity = midiSlots;
            this.midiPlayers = new Player[midiSlots];
            this.midiData = new byte[midiSlots][];
            this.midiLoop = new boolean[midiSlots];
        }
        if (waveSlots > 0) {
            this.waveCount = 0;
            this.waveCapacity = waveSlots;
            this.wavePlayers = new Player[waveSlots];
            this.waveData = new byte[waveSlots][];
            this.waveLoop = new boolean[waveSlots];
        }
        if (toneSlotCount > 0) {
            this.toneCount = 0;
            this.toneCapacity = toneSlotCount;
            this.tonePlayers = new Player[toneSlotCount];
            this.toneData = new byte[toneSlotCount][];
            this.toneLoop = new boolean[toneSlotCount];
        }
        if (toneFreqSlots > 0) {
            this.toneSlots = toneFreqSlots;
            this.toneFrequencies = new int[toneFreqSlots];
            this.toneDurations = new int[toneFreqSlots];
            this.toneVolumes = new int[toneFreqSlots];
            for (int i = 0; i < toneFreqSlots; i++) {
                this.toneVolumes[i] = 100;
            }
        }
    }

    // Sound ids: 1000+ MIDI, 2000+ wave/AMR/MMF, 3000+ tone sequence, 4000+ plain tone
    public final int musicId(int type) {
        byte[] data;
        if (type == 3) {
            return -1;
        }
        if (type == 0 && this.midiCount == this.midiCapacity) {
            return -1;
        }
        if ((type == 1 || type == 4 || type == 5) && this.waveCount == this.waveCapacity) {
            return -1;
        }
        if (type == 2 && this.toneCount == this.toneCapacity) {
            return -1;
        }
        final int length = this.readResource();
        if (length == 0) {
            return -1;
        }
        data = this.resourceBytes;
        switch (type) {
            case 0: {
                this.midiData[this.midiCount] = new byte[length];
                for (int i = 0; i < length; ++i) {
                    this.midiData[this.midiCount][i] = data[i];
                }
                System.gc();
                try {
                    this.midiPlayers[this.midiCount] = Manager.createPlayer(new ByteArrayInputStream(this.midiData[this.midiCount]), GameCanvas.MIME_TYPES[type]);
                }
                catch (IOException e) {
                    new StringBuffer("getResourceSound( m_nMidi=").append(this.midiCount).append(" )").toString();
                }
                catch (MediaException e2) {
                    new StringBuffer("getResourceSound( m_nMidi=").append(this.midiCount).append(" )").toString();
                }
                if (this.midiPlayers[this.midiCount] == null) {
                    return -1;
                }
                return 1000 + this.midiCount++;
            }
            case 1:
            case 4:
            case 5: {
                this.waveData[this.waveCount] = new byte[length];
                for (int j = 0; j < length; ++j) {
                    this.waveData[this.waveCount][j] = data[j];
                }
                System.gc();
                try {
                    this.wavePlayers[this.waveCount] = Manager.createPlayer(new ByteArrayInputStream(this.waveData[this.waveCount]), GameCanvas.MIME_TYPES[type]);
                }
                catch (IOException e) {
                    new StringBuffer("getResourceSound( m_nWave=").append(this.waveCount).append(" )").toString();
                }
                catch (MediaException e2) {
                    new StringBuffer("getResourceSound( m_nWave=").append(this.waveCount).append(" )").toString();
                }
                if (this.wavePlayers[this.waveCount] == null) {
                    return -1;
                }
                return 2000 + this.waveCount++;
            }
            case 2: {
                this.toneData[this.toneCount] = new byte[length];
                for (int i = 0; i < length; ++i) {
                    this.toneData[this.toneCount][i] = data[i];
                }
                System.gc();
                try {
                    this.tonePlayers[this.toneCount] = Manager.createPlayer(new ByteArrayInputStream(this.toneData[this.toneCount]), GameCanvas.MIME_TYPES[type]);
                }
                catch (IOException e) {
                    new StringBuffer("getResourceSound( m_nTone=").append(this.toneCount).append(" )").toString();
                }
                catch (MediaException e2) {
                    new StringBuffer("getResourceSound( m_nTone=").append(this.toneCount).append(" )").toString();
                }
                if (this.tonePlayers[this.toneCount] == null) {
                    return -1;
                }
                return 3000 + this.toneCount++;
            }
            default: {
                return -1;
            }
        }
    }

    private void updatePlayers() {
        if (this.currentTone != -1 && this.tonePlayers[this.currentTone].getState() == 300) {
            if (this.toneLoop[this.currentTone]) {
                try {
                    this.tonePlayers[this.currentTone].start();
                }
                catch (MediaException ex) {}
            }
            else {
                this.tonePlayers[this.currentTone].deallocate();
                this.currentTone = -1;
            }
        }
        if (this.currentWave != -1 && this.wavePlayers[this.currentWave].getState() == 300) {
            if (this.waveLoop[this.currentWave]) {
                try {
                    this.wavePlayers[this.currentWave].start();
                }
                catch (MediaException ex2) {}
            }
            else {
                this.wavePlayers[this.currentWave].deallocate();
                this.currentWave = -1;
            }
        }
        if (this.currentMidi != -1 && this.midiPlayers[this.currentMidi].getState() == 300) {
            if (this.midiLoop[this.currentMidi]) {
                try {
                    this.midiPlayers[this.currentMidi].start();
                    return;
                }
                catch (MediaException ex3) {
                    return;
                }
            }
            this.midiPlayers[this.currentMidi].deallocate();
            this.currentMidi = -1;
        }
    }

    public final boolean startSound(int sound, boolean flag) {
        this.pendingSound = sound;
        if (sound >= 3000) {
            sound -= 3000;
            if (sound < this.toneCapacity) {
                this.toneLoop[sound] = flag;
                return true;
            }
        }
        else if (sound >= 2000) {
            sound -= 2000;
            if (sound < this.waveCapacity) {
                this.waveLoop[sound] = flag;
                return true;
            }
        }
        else if (sound >= 1000) {
            sound -= 1000;
            if (sound < this.midiCapacity) {
                this.midiLoop[sound] = flag;
                return true;
            }
        }
        return false;
    }

    private void startPendingSound() {
        if (this.pendingSound == -1) {
            return;
        }
        if (this.currentMidi != -1 || this.currentWave != -1 || this.currentTone != -1) {
            return;
        }
        int slot = this.pendingSound;
        if (slot >= 4000) {
            slot -= 4000;
            if (slot >= this.toneSlots) {
                return;
            }
            try {
                Manager.playTone(this.toneFrequencies[slot], this.toneDurations[slot], this.toneVolumes[slot]);
                this.pendingSound = -1;
            }
            catch (MediaException e) {
                new StringBuffer("playTone iSound ").append(slot).toString();
            }
            return;
        }
        else {
            if (slot >= 3000) {
                slot -= 3000;
                if (slot >= this.toneCapacity) {
                    return;
                }
                this.currentTone = slot;
                try {
                    this.tonePlayers[slot].prefetch();
                    this.tonePlayers[slot].setLoopCount(this.toneLoop[slot] ? -1 : 1);
                    this.tonePlayers[slot].start();
                    this.pendingSound = -1;
                }
                catch (MediaException e2) {
                    new StringBuffer("play iSound ").append(slot).toString();
                }
                return;
            }
            if (slot >= 2000) {
                slot -= 2000;
                if (slot >= this.waveCapacity) {
                    return;
                }
                this.currentWave = slot;
                try {
                    this.wavePlayers[slot].prefetch();
                    this.wavePlayers[slot].start();
                    this.pendingSound = -1;
                }
                catch (MediaException e3) {
                    new StringBuffer("play iSound ").append(slot).toString();
                }
                return;
            }
            if (slot >= 1000) {
                slot -= 1000;
                if (slot >= this.midiCapacity) {
                    return;
                }
                this.currentMidi = slot;
                try {
                    this.midiPlayers[slot].prefetch();
                    this.midiPlayers[slot].start();
                    this.pendingSound = -1;
                }
                catch (MediaException e4) {
                    new StringBuffer("play iSound ").append(slot).toString();
                }
            }
            return;
        }
    }

    public final boolean stopSound(int soundId) {
        if (soundId >= 3000) {
            soundId -= 3000;
            if (soundId != this.currentTone) {
                return false;
            }
            try {
                this.tonePlayers[this.currentTone].stop();
                this.tonePlayers[this.currentTone].deallocate();
            }
            catch (MediaException e) {
                new StringBuffer("stopSound iSound ").append(soundId).toString();
            }
            this.currentTone = -1;
            return true;
        }
        if (soundId >= 2000) {
            soundId -= 2000;
            if (soundId != this.currentWave) {
                return false;
            }
            try {
                this.wavePlayers[this.currentWave].stop();
                this.wavePlayers[this.currentWave].deallocate();
            }
            catch (MediaException e2) {
                new StringBuffer("stopSound iSound ").append(soundId).toString();
            }
            this.currentWave = -1;
            return true;
        }
        if (soundId >= 1000) {
            soundId -= 1000;
            if (soundId != this.currentMidi) {
                return false;
            }
            try {
                this.midiPlayers[this.currentMidi].stop();
                this.midiPlayers[this.currentMidi].deallocate();
            }
            catch (MediaException e3) {
                new StringBuffer("stopSound iSound ").append(soundId).toString();
            }
            this.currentMidi = -1;
            return true;
        }
        return false;
    }

    public final void pointerPressed(final int n, final int n2) {
    }

    public final void pointerDragged(final int n, final int n2) {
    }

    public final void pointerReleased(final int n, final int n2) {
    }

    public final void fillScreen(final int n) {
        final Graphics graphics;
        (graphics = this.getGraphics()).setColor(n);
        graphics.fillRect(0, 0, 1000, 1000);
        ((javax.microedition.lcdui.game.GameCanvas)this).flushGraphics();
    }

    private static String readLine(final InputStream inputStream) {
        try {
            int c = 0;
            String s = "";
            while ((c = inputStream.read()) != -1 && c != '\r' && c != '\n' && c != '\0') {
                s = new StringBuffer(String.valueOf(s)).append((char)c).toString();
            }
            if (c == '\r') {
                inputStream.read();
            }
            // The end of the stream ends the last line too; past it there is none.
            if (c == -1 && s.length() == 0) {
                return null;
            }
            return s.trim();
        }
        catch (IOException ex) {
            return null;
        }
    }

    public final boolean open(final String name, final boolean includesSize) {
        this.inlineData = includesSize;
        this.resourceStream = this.getClass().getResourceAsStream(name);
        return this.resourceStream != null;
    }

    public final void close() {
        try {
            this.resourceStream.close();
        }
        catch (IOException ex) {}
        this.resourceStream = null;
        this.resourceBytes = null;
        System.gc();
    }

    public final Image loadImage() {
        final int resource = this.readResource();
        if (resource == 0) {
            return null;
        }
        return Image.createImage(this.resourceBytes, 0, resource);
    }

    // Inline data is prefixed by a 4-byte little-endian length; otherwise each line names a resource file
    public final int readResource() {
        InputStream resourceStream;
        int size = 0;
        if (!this.inlineData) {
            this.resourceName = readLine(this.resourceStream);
            if (this.resourceName == null) {
                return 0;
            }
            if ((resourceStream = this.getClass().getResourceAsStream(this.resourceName)) == null) {
                return 0;
            }
        }
        else {
            resourceStream = this.resourceStream;
            try {
                final byte[] array = new byte[4];
                for (int i = 0; i < 4; ++i) {
                    array[i] = (byte)resourceStream.read();
                }
                for (int j = 0; j < 4; ++j) {
                    int n;
                    if ((n = array[j]) < 0) {
                        n += 256;
                    }
                    size += n << j * 8;
                }
                if (size <= 0) {
                    return 0;
                }
            }
            catch (IOException ex) {
                return 0;
            }
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            if (this.inlineData) {
                for (int k = 0; k < size; ++k) {
                    byteArrayOutputStream.write(resourceStream.read());
                }
            }
            else {
                int l;
                while ((l = resourceStream.read()) != -1) {
                    byteArrayOutputStream.write(l);
                    ++size;
                }
            }
        }
        catch (IOException ex2) {
            size = 0;
        }
        if (!this.inlineData) {
            try {
                resourceStream.close();
            }
            catch (IOException ex3) {}
        }
        if (size <= 0) {
            return 0;
        }
        this.resourceBytes = null;
        this.resourceBytes = byteArrayOutputStream.toByteArray();
        return size;
    }

    public final int readLength() {
        InputStream resourceStream;
        if (!this.inlineData) {
            this.resourceName = readLine(this.resourceStream);
            if (this.resourceName == null) {
                return 0;
            }
            if ((resourceStream = this.getClass().getResourceAsStream(this.resourceName)) == null) {
                return 0;
            }
        }
        else {
            resourceStream = this.resourceStream;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int size = 0;
        try {
            int l;
            while ((l = resourceStream.read()) != -1) {
                byteArrayOutputStream.write(l);
                ++size;
            }
        }
        catch (IOException ex) {
            size = 0;
        }
        this.resourceBytes = byteArrayOutputStream.toByteArray();
        if (!this.inlineData) {
            try {
                resourceStream.close();
            }
            catch (IOException ex2) {}
        }
        System.gc();
        return size;
    }

    private void openRecords() {
        try {
            this.recordStore = RecordStore.openRecordStore(this.midlet.getAppProperty("MIDlet-Name"), true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void closeRecords() {
        if (this.recordStore == null) {
            return;
        }
        try {
            this.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public final byte[] readSettings(final int n) {
        byte[] record = null;
        try {
            record = this.recordStore.getRecord(1);
        }
        catch (Exception ex) {
            return null;
        }
        return record;
    }

    public final boolean writeSettings(final byte[] data) {
        try {
            this.recordStore.setRecord(1, data, 0, data.length);
        }
        catch (Exception ex) {
            try {
                this.recordStore.addRecord(data, 0, data.length);
            }
            catch (Exception ex2) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public final void finishLoading() {
        if (!this.skipFrames || this.drawThisFrame) {
            ((javax.microedition.lcdui.game.GameCanvas)this).flushGraphics();
        }
    }

    private int mapKey(final int n) {
        switch (n) {
            case -7:
            case 10:
            case 12: {
                return 6;
            }
            case -6:
            case 9:
            case 11: {
                return 5;
            }
            default: {
                switch (((Canvas)this).getGameAction(n)) {
                    case -7:
                    case 10:
                    case 12: {
                        return 6;
                    }
                    case -6:
                    case 9:
                    case 11: {
                        return 5;
                    }
                    case 1: {
                        return 1;
                    }
                    case 2: {
                        return 3;
                    }
                    case 5: {
                        return 4;
                    }
                    case 6: {
                        return 2;
                    }
                    case 8: {
                        return 5;
                    }
                    default: {
                        return n;
                    }
                }
            }
        }
    }

    public final void keyPressed(final int n) {
        if (this.scene != null) {
            this.scene.setInput(this.mapKey(n), true);
        }
    }

    public final void keyReleased(final int n) {
        if (this.scene != null) {
            this.scene.setInput(this.mapKey(n), false);
        }
    }

    public final void exit() {
        this.running = false;
    }

    public final void run() {
        ((Canvas)this).setFullScreenMode(true);
        // Wait until the MIDlet has been attached
        do {
            try {
                Thread.sleep(250L);
            }
            catch (InterruptedException ex) {}
        } while (this.midlet == null);
        this.fillScreen(0);
        this.openRecords();
        final Graphics graphics = this.getGraphics();
        this.scene = new MenuScreen(this);
        int n = 0;
        final long n2 = 50L;
        while (this.running) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.scene.update();
            if (!this.skipFrames || this.drawThisFrame) {
                this.scene.draw(graphics);
                if (this.fullScreenFlush) {
                    ((javax.microedition.lcdui.game.GameCanvas)this).flushGraphics(0, 0, 176, 220);
                }
                else {
                    ((javax.microedition.lcdui.game.GameCanvas)this).flushGraphics();
                }
            }
            this.drawThisFrame = !this.drawThisFrame;
            if (++n == 18) {
                n = 0;
                this.updatePlayers();
                this.startPendingSound();
            }
            this.frameMillis = System.currentTimeMillis() - currentTimeMillis;
            this.sleepMillis = n2 - this.frameMillis;
            if (this.throttle && this.sleepMillis > 0L) {
                try {
                    Thread.sleep(this.sleepMillis);
                }
                catch (InterruptedException ex2) {}
            }
            else {
                Thread.yield();
                this.frameMillis = System.currentTimeMillis() - currentTimeMillis;
                this.sleepMillis = 0L;
            }
        }
        this.closeRecords();
        this.midlet.notifyDestroyed();
    }

    public static void drawImage(final Graphics graphics, final Image image, final int n, final int n2) {
        graphics.drawImage(image, n, n2, 20);
    }

    public static void drawRegion(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        graphics.drawRegion(image, n, n2, n3, n4, n5, n6, n7, 20);
    }

    public static void setColor(final Graphics graphics, final int n) {
        graphics.setColor(n);
    }

    public static Font createFont(final int n, final int n2, final int n3) {
        return Font.getFont(n, n2, n3);
    }

    public static int lineHeight(final Font font) {
        return font.getHeight();
    }

    public static int textWidth(final Font font, final String s) {
        return font.stringWidth(s);
    }

    public static void drawString(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final boolean b) {
        if (b) {
            graphics.setColor(0);
            graphics.drawString(s, n - 1, n2, n3);
            graphics.drawString(s, n + 1, n2, n3);
            graphics.drawString(s, n, n2 - 1, n3);
            graphics.drawString(s, n, n2 + 1, n3);
        }
        graphics.setColor(n4);
        graphics.drawString(s, n, n2, n3);
    }

    public static String systemLocale() {
        final String appProperty;
        if ((appProperty = Entry.instance.getAppProperty("Locale")) != null) {
            return appProperty.toLowerCase();
        }
        return System.getProperty("microedition.locale").toLowerCase();
    }

    public final void showNotify() {
        if (this.scene != null) {
            this.fillScreen(0);
        }
    }

    public final void hideNotify() {
        if (this.scene != null) {
            this.fillScreen(0);
            this.scene.checkBackPressed();
        }
    }
}

/*
 * Runs the game: the constructor starts a top-priority thread that polls every 250 ms until
 * `midlet` is set, then opens the record store, builds a MenuScreen and calls its update and draw
 * in a loop aimed at 50 ms a frame. Key events are mapped to small codes and passed to the scene.
 * Resources come from a stream opened by `open`: each `loadImage`, `loadSound`, `readResource` or
 * `readAll` call takes the next entry into `resourceBytes`, and `close` ends the stream. Sounds
 * must be reserved by `configure` before `loadSound` fills them, and `loadSound` returns an id
 * whose thousands place tells the family. `startSound` only queues an id; every 18th frame the
 * loop lets finished players loop or be freed, then starts the queued sound if nothing else plays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
    /**
     * Indexed by the type passed to `loadSound`: 0 MIDI, 1 WAV, 2 tone sequence, 4 AMR, 5 MMF.
     * Index 3 is empty, and `loadSound` rejects type 3 before it is used.
     */
    private static final String[] MIME_TYPES;
    private Player[] midiPlayers;
    private Player[] wavePlayers;
    private Player[] tonePlayers;
    /**
     * Id queued by `startSound`, or -1. It is cleared only after a start succeeds, so a start that
     * throws is tried again every 18 frames.
     */
    private int pendingSound = -1;
    /**
     * Slot of the player now sounding in each family, or -1. `startPendingSound` waits while any
     * of the three is set.
     */
    private int currentMidi = -1;
    private int currentWave = -1;
    private int currentTone = -1;
    private byte[][] midiData;
    private byte[][] waveData;
    private byte[][] toneData;
    /**
     * Per-slot arguments for ids 4000 and up, passed to `Manager.playTone` in this order.
     * `configure` sets every volume to 100.
     */
    private int[] toneFrequencies;
    private int[] toneDurations;
    private int[] toneVolumes;
    private boolean[] midiLoop;
    private boolean[] waveLoop;
    private boolean[] toneLoop;
    /**
     * Count is the next free slot and capacity the array length. `loadSound` refuses a family once
     * the two are equal.
     */
    private int midiCount;
    private int midiCapacity;
    private int waveCount;
    private int waveCapacity;
    private int toneCount;
    private int toneCapacity;
    private int toneSlots;
    private InputStream resourceStream;
    /**
     * Replaced by each successful read, so a caller must copy what it keeps before the next read,
     * as `loadSound` does.
     */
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
    /**
     * Set by `open`: true means entries sit in the opened stream behind a size prefix; false means
     * each line of it names another resource.
     */
    private boolean inlineData = false;
    /**
     * When true, only frames where `drawThisFrame` is true are drawn. The loop flips that flag
     * every frame, so every second frame is drawn.
     */
    private boolean skipFrames = false;
    public boolean drawThisFrame = true;

    static {
        MIME_TYPES = new String[]{"audio/midi", "audio/x-wav", "audio/x-tone-seq", "", "audio/amr", "audio/mmf"};
    }

    public GameCanvas() {
        // False leaves key events flowing to `keyPressed` and `keyReleased` instead of suppressing
        // them.
        super(false);
        // The thread starts at once but waits for `midlet`, so `Entry.showCanvas` must set it
        // after construction.
        gameThread = new Thread(this);
        gameThread.setPriority(Thread.MAX_PRIORITY);
        gameThread.start();
    }

    /**
     * Each family is rebuilt only when its count is above 0. A second call resets that family's
     * count to 0 and drops the players made before. A family must be configured before `loadSound`
     * or `startSound` touches it, since its arrays are null until then.
     */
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
    public final int loadSound(int type) {
        // The capacity checks come before any read, so a refused load leaves the next entry in the
        // stream unread. For example, with `midiCapacity` 2 and two MIDI loaded, type 0 returns -1
        // at once.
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
        // Returns 0 when there is no further entry, the named file is missing, or the size prefix
        // is not positive.
        final int length = this.readResource();
        if (length == 0) {
            return -1;
        }
        data = this.resourceBytes;
        switch (type) {
            case 0: {
                // A private copy backs the player's stream, because the next read replaces
                // `resourceBytes`.
                this.midiData[this.midiCount] = new byte[length];
                for (int i = 0; i < length; ++i) {
                    this.midiData[this.midiCount][i] = data[i];
                }
                System.gc();
                try {
                    this.midiPlayers[this.midiCount] = Manager.createPlayer(new ByteArrayInputStream(this.midiData[this.midiCount]), GameCanvas.MIME_TYPES[type]);
                }
                catch (IOException e) {
                }
                catch (MediaException e2) {
                }
                // Errors from `createPlayer` are swallowed, which leaves the slot null. The count
                // does not move, so the next load reuses the slot.
                if (this.midiPlayers[this.midiCount] == null) {
                    return -1;
                }
                // Post-increment returns the slot just filled. For example, the first MIDI gives
                // 1000 and the second 1001.
                return 1000 + this.midiCount++;
            }
            case 1:
            case 4:
            // AMR and MMF share the wave slots and 2000+ ids, though each still gets its own MIME
            // type.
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
                }
                catch (MediaException e2) {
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
                }
                catch (MediaException e2) {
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

    /**
     * Runs every 18 frames. A player back in PREFETCHED has finished or stopped: a looping one is
     * started again, and any other is freed and its slot cleared so the queued sound can start.
     */
    private void updatePlayers() {
        if (this.currentTone != -1 && this.tonePlayers[this.currentTone].getState() == Player.PREFETCHED) {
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
        if (this.currentWave != -1 && this.wavePlayers[this.currentWave].getState() == Player.PREFETCHED) {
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
        if (this.currentMidi != -1 && this.midiPlayers[this.currentMidi].getState() == Player.PREFETCHED) {
            if (this.midiLoop[this.currentMidi]) {
                try {
                    this.midiPlayers[this.currentMidi].start();
                    // MIDI is checked last, so returning here skips nothing.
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

    /**
     * Plays nothing itself. It queues the id and stores the loop flag, and a later call before the
     * next sound check replaces the queued id. For example, `startSound(2001, true)` sets
     * `waveLoop[1]` and queues 2001. The id is queued even when false is returned; an id of 4000
     * or more lands in the first branch with `sound` ≥ 1000.
     */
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

    /**
     * Nothing starts while a player is current. A new sound therefore waits until `updatePlayers`
     * sees the current one finish, or until `stopSound` ends it, and a looping one only ends
     * through `stopSound`.
     */
    private void startPendingSound() {
        if (this.pendingSound == -1) {
            return;
        }
        if (this.currentMidi != -1 || this.currentWave != -1 || this.currentTone != -1) {
            return;
        }
        int slot = this.pendingSound;
        // Plain tones use no player and set no current slot, so they never hold back later sounds.
        if (slot >= 4000) {
            slot -= 4000;
            if (slot >= this.toneSlots) {
                return;
            }
            try {
                // `playTone` takes a note, a duration in milliseconds and a volume from 0 to 100.
                Manager.playTone(this.toneFrequencies[slot], this.toneDurations[slot], this.toneVolumes[slot]);
                this.pendingSound = -1;
            }
            catch (MediaException e) {
            }
            return;
        }
        else {
            if (slot >= 3000) {
                slot -= 3000;
                if (slot >= this.toneCapacity) {
                    return;
                }
                // The slot is marked current before the start is tried. The queued id is cleared
                // only if `prefetch` and `start` both succeed.
                this.currentTone = slot;
                try {
                    this.tonePlayers[slot].prefetch();
                    // Tone sequences loop through `setLoopCount` (-1 means forever). Wave and MIDI
                    // loops instead depend on `updatePlayers` restarting them.
                    this.tonePlayers[slot].setLoopCount(this.toneLoop[slot] ? -1 : 1);
                    this.tonePlayers[slot].start();
                    this.pendingSound = -1;
                }
                catch (MediaException e2) {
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
                }
            }
            return;
        }
    }

    /**
     * Returns true after stopping, freeing and clearing the current player of the id's family, and
     * false when the id is not that family's current slot.
     */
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
            }
            this.currentMidi = -1;
            return true;
        }
        return false;
    }

    public final void pointerPressed(final int x, final int y) {
    }

    public final void pointerDragged(final int x, final int y) {
    }

    public final void pointerReleased(final int x, final int y) {
    }

    /**
     * A 1000 by 1000 rectangle covers the whole screen of any device this targets. The flush shows
     * it at once.
     */
    public final void fillScreen(final int colour) {
        final Graphics graphics = this.getGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, 1000, 1000);
        flushGraphics();
    }

    /**
     * Takes each byte as one char and stops at CR, LF, NUL or the end of the stream. After a CR it
     * eats one more byte, so CRLF counts as a single break. For example, "a.png\r\nb.png" gives
     * "a.png", then "b.png", then null. A blank line gives "", not null.
     */
    private static String readLine(final InputStream inputStream) {
        try {
            int c = 0;
            String s = "";
            while ((c = inputStream.read()) != -1 && c != '\r' && c != '\n' && c != '\0') {
                s += (char)c;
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

    /**
     * Returns false when the resource is absent. Any later read then fails, because
     * `resourceStream` is null.
     */
    public final boolean open(final String name, final boolean includesSize) {
        this.inlineData = includesSize;
        this.resourceStream = this.getClass().getResourceAsStream(name);
        return this.resourceStream != null;
    }

    /**
     * Needs a stream from a successful `open`. It drops both the stream and the last buffer.
     */
    public final void close() {
        try {
            this.resourceStream.close();
        }
        catch (IOException ex) {}
        this.resourceStream = null;
        this.resourceBytes = null;
        System.gc();
    }

    /**
     * Decodes the next entry as an image, or returns null when `readResource` yields nothing.
     */
    public final Image loadImage() {
        final int length = this.readResource();
        if (length == 0) {
            return null;
        }
        return Image.createImage(this.resourceBytes, 0, length);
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
                    int value;
                    // Java bytes are signed, so (byte)0xF0 reads as -16 and becomes 240 here.
                    if ((value = array[j]) < 0) {
                        value += 256;
                    }
                    size += value << j * 8;
                }
                // A top byte of 0x80 or more makes the sum negative, which is rejected here along
                // with a size of zero.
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
        // Only a file opened for this entry is closed. The shared inline stream stays open for the
        // entries that follow.
        if (!this.inlineData) {
            try {
                resourceStream.close();
            }
            catch (IOException ex3) {}
        }
        if (size <= 0) {
            return 0;
        }
        // On failure the method has already returned, so `resourceBytes` keeps the previous entry.
        this.resourceBytes = null;
        this.resourceBytes = byteArrayOutputStream.toByteArray();
        return size;
    }

    /**
     * Like `readResource` but without a size prefix, so in inline mode it takes everything left in
     * the opened stream. `resourceBytes` is replaced even after a read error, and the method then
     * returns 0.
     */
    public final int readAll() {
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

    /**
     * The store takes its name from the `MIDlet-Name` property and is created if absent. This
     * needs `midlet`, so `run` calls it only after the wait. On failure `recordStore` stays null.
     */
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

    /**
     * Returns record 1, or null on any exception, such as a missing store or no record yet.
     */
    public final byte[] readSettings(final int length) {
        byte[] record = null;
        try {
            record = this.recordStore.getRecord(1);
        }
        catch (Exception ex) {
            return null;
        }
        return record;
    }

    /**
     * Tries to overwrite record 1 and, if that throws (for example because no record exists yet),
     * appends a record instead. It returns false only when both attempts fail.
     */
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

    /**
     * Flushes under the same every-second-frame rule as the loop.
     */
    public final void finishLoading() {
        if (!this.skipFrames || this.drawThisFrame) {
            flushGraphics();
        }
    }

    /**
     * Codes -7, 10 and 12 give 6, and -6, 9 and 11 give 5, without asking the device. Other keys
     * go by game action: UP 1, DOWN 2, LEFT 3, RIGHT 4, FIRE, GAME_A or GAME_C 5, and GAME_B or
     * GAME_D 6. A key with none of these actions is passed on as its raw code.
     */
    private int mapKey(final int keyCode) {
        switch (keyCode) {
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
                switch (getGameAction(keyCode)) {
                    case -7:
                    case GAME_B:
                    case GAME_D: {
                        return 6;
                    }
                    case -6:
                    case GAME_A:
                    case GAME_C: {
                        return 5;
                    }
                    case UP: {
                        return 1;
                    }
                    case LEFT: {
                        return 3;
                    }
                    case RIGHT: {
                        return 4;
                    }
                    case DOWN: {
                        return 2;
                    }
                    case FIRE: {
                        return 5;
                    }
                    default: {
                        return keyCode;
                    }
                }
            }
        }
    }

    /**
     * Runs on the event thread. Keys that arrive before `run` builds the scene are dropped.
     */
    public final void keyPressed(final int keyCode) {
        if (this.scene != null) {
            this.scene.setInput(this.mapKey(keyCode), true);
        }
    }

    public final void keyReleased(final int keyCode) {
        if (this.scene != null) {
            this.scene.setInput(this.mapKey(keyCode), false);
        }
    }

    /**
     * The loop checks `running` only at the top of each frame. The current frame finishes first,
     * then `run` closes the records and destroys the MIDlet.
     */
    public final void exit() {
        this.running = false;
    }

    public final void run() {
        setFullScreenMode(true);
        // Wait until the MIDlet has been attached
        do {
            try {
                Thread.sleep(250L);
            }
            catch (InterruptedException ex) {}
        } while (this.midlet == null);
        // This order needs the MIDlet: clear the screen, open the record store, then build the
        // scene that key and visibility events reach.
        this.fillScreen(0);
        this.openRecords();
        final Graphics graphics = this.getGraphics();
        this.scene = new MenuScreen(this);
        int frameCount = 0;
        // A 50 ms target is about 20 frames a second, so the sound check every 18 frames runs
        // about every 0.9 s when frames keep time.
        final long targetFrameMillis = 50L;
        while (this.running) {
            final long frameStart = System.currentTimeMillis();
            this.scene.update();
            if (!this.skipFrames || this.drawThisFrame) {
                this.scene.draw(graphics);
                if (this.fullScreenFlush) {
                    // In this mode only the 176 by 220 area at the top left is pushed to the
                    // screen.
                    flushGraphics(0, 0, 176, 220);
                }
                else {
                    flushGraphics();
                }
            }
            // Flips every frame whether or not `skipFrames` is set.
            this.drawThisFrame = !this.drawThisFrame;
            if (++frameCount == 18) {
                frameCount = 0;
                this.updatePlayers();
                this.startPendingSound();
            }
            // For example, a 12 ms frame sleeps 38 ms. A 60 ms frame gives -10, so the loop only
            // yields and records a sleep of 0.
            this.frameMillis = System.currentTimeMillis() - frameStart;
            this.sleepMillis = targetFrameMillis - this.frameMillis;
            if (this.throttle && this.sleepMillis > 0L) {
                try {
                    Thread.sleep(this.sleepMillis);
                }
                catch (InterruptedException ex2) {}
            }
            else {
                Thread.yield();
                this.frameMillis = System.currentTimeMillis() - frameStart;
                this.sleepMillis = 0L;
            }
        }
        this.closeRecords();
        this.midlet.notifyDestroyed();
    }

    public static void drawImage(final Graphics graphics, final Image image, final int x, final int y) {
        // Every drawing helper below anchors at the top-left corner.
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void setColor(final Graphics graphics, final int colour) {
        graphics.setColor(colour);
    }

    public static Font createFont(final int face, final int style, final int size) {
        return Font.getFont(face, style, size);
    }

    public static int lineHeight(final Font font) {
        return font.getHeight();
    }

    public static int textWidth(final Font font, final String text) {
        return font.stringWidth(text);
    }

    /**
     * The outline is four black copies, each shifted one pixel left, right, up or down, with the
     * coloured text drawn over them. The graphics colour is left set to `colour`.
     */
    public static void drawString(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int colour, final boolean outline) {
        if (outline) {
            graphics.setColor(0);
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(colour);
        graphics.drawString(text, x, y, anchor);
    }

    public static String systemLocale() {
        // A `Locale` property in the application descriptor takes precedence over the device's
        // `microedition.locale`. Either value is lower-cased.
        final String locale = Entry.instance.getAppProperty("Locale");
        if (locale != null) {
            return locale.toLowerCase();
        }
        return System.getProperty("microedition.locale").toLowerCase();
    }

    public final void showNotify() {
        // Paints the screen black when the canvas is shown again after the scene exists.
        if (this.scene != null) {
            this.fillScreen(0);
        }
    }

    public final void hideNotify() {
        // On hiding, blanks the screen before handing control to the scene's `checkBackPressed`.
        if (this.scene != null) {
            this.fillScreen(0);
            this.scene.checkBackPressed();
        }
    }
}

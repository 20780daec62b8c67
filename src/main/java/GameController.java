/*
 * Runs the game's front end as a state machine: update() and paint(g) both switch on the state
 * field, using the codes listed below, and setState is the one place that changes it, resetting
 * the cursor, timers and music on the way. setKey stores button presses as flags, and the update
 * routines clear a flag when they act on it, so each press triggers one action. State 0 loads one
 * step per update: steps 0-6 go through GameLevel.loadStep, then the music lump, then the text
 * table, from which menu arrays for every language are built once and swapped on a language
 * change. High scores and the sound, music, effects and language settings come from a 24-byte
 * record at construction and are written back when the player quits from the main menu. Menus use
 * a sprite font whose highlighted line ripples through waveOffsets, or a system font when
 * compactMenu is false.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

// States: 0=loading, 1=title image, 2=back to main menu, 3=main menu,
//   4=pause menu, 5=quit confirmation, 6=options, 7=info screen,
//   8=high scores, 9=gameplay, 10=help page

public final class GameController {

    // --- Language codes ---
    public static final String[] languages = { "en", "de", "es", "fr", "it", "nl", "pt" };

    // --- Digit widths for score rendering ---
    public static final int[] digitWidths = { 13, 8, 13, 11, 11, 11, 11, 10, 13, 13 };

    // --- Sound ids, one picked at random when the main menu opens ---
    private static final int[] menuSounds = { 264, 8 };

    // --- Menu text wave offsets [14] ---
    private static final int[] waveOffsets = { 0, 1, 2, 3, 3, 2, 1, 0, -1, -2, -3, -3, -2, -1 };

    // --- Per-letter pixel widths (A-Z) ---
    private final int[] letterWidths = { 12, 12, 12, 12, 11, 11, 12, 12, 7, 11, 12, 8, 16, 13, 13, 11, 13, 11, 11, 10, 12, 11, 16, 13, 11, 13, 6, 8 };

    // --- Core references ---
    private GameCanvas host;
    private GameLevel stageLoader;  // manages the actual stage data

    // --- State ---
    private Random random;
    /**
     * Runs from 0 to 10; paintProgress turns it into the bar width, and updateOptions sets it back
     * to 9 to swap languages without reloading.
     */
    private int loadStage          = 0;     // current loading step
    private int languageIndex      = 0;     // active language ordinal
    private int pendingLanguage    = 0;     // option menu selection
    private int waveIndex          = 0;     // wave position of highlighted text
    /**
     * It is reset as soon as it reaches 1, so waveIndex advances on every highlighted draw call
     * rather than on a slower timer.
     */
    private int blinkCounter       = 0;     // frames until the wave advances
    private int state              = 0;     // main loop state
    /**
     * Set to 3 or 4 before options or help opens, so leaving them returns to the main menu or the
     * pause menu.
     */
    private int nextState          = 0;     // state to return to from a sub menu
    /**
     * Starts at 2, so the first load ends in tickLogo and then the main menu; a language change
     * sets it to nextState so the reload returns to the menu that opened options.
     */
    private int menuReturnState    = 2;     // state entered after loading
    private int stateTimer         = 0;     // per-state timer
    private int cursor             = 0;     // menu cursor position

    // --- Input flags (set by setKey) ---
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    /**
     * Cleared by the routine that acts on it, so one press of select or back triggers one action
     * only.
     */
    public boolean selectPressed;
    public boolean backPressed;

    // --- Settings flags ---
    private boolean musicEnabled   = false;
    private boolean sfxEnabled     = false;
    private boolean compactMenu    = true;   // menus drawn with the sprite font
    private boolean imageHelp      = true;   // help page shown as image instead of text
    private boolean imageInfo      = true;   // info screen shown as image instead of text
    /**
     * Gates playSfx, playLoopingSfx and stopSfx; it is the first settings byte in the saved
     * record.
     */
    public  boolean soundEnabled   = false;

    // --- Fonts ---
    private Font smallFont;
    /**
     * Created with the same parameters as smallFont; it must stay the font that wrapText measures
     * with, or wrapped help lines will not fit when drawn.
     */
    private Font textFont;

    // --- Sprites ---
    public AnimatedSprite digitSprites;
    /**
     * The frame index is the character minus 'A', the same index used in letterWidths;
     * digitSprites uses the digit value as its frame.
     */
    public AnimatedSprite letterSprites;
    /**
     * Frame 0 is drawn at the bottom-left corner (0,199) and frames 1 to 3 at the bottom-right
     * corner (157,199), depending on the screen.
     */
    public AnimatedSprite arrowSprite;

    // --- Images ---
    public Image splashImage;
    public Image frameImage;
    public Image titleImage;
    public Image helpImage;
    /**
     * Indexed by state - 10, so its single slot serves help state 10.
     */
    public Image[] stageImages = new Image[1];

    // --- Music IDs ---
    public int titleMusicId = 0;
    public int gameMusicId  = 0;
    /**
     * -1 means the last score missed the table, so paintHighScores highlights no row.
     */
    public int highlightIndex = -1; // rank of the newest high score

    // --- Translation data ---
    private String[][] textsByLanguage;
    /**
     * The English slot stays null, because English shows the help image instead of wrapped text.
     */
    private String[][][] wrappedHelpByLanguage;  // [lang][page][lines] - wrapped help text cache
    private String[][] mainMenuByLanguage;
    private String[][] stageMenuByLanguage;
    private String[][] confirmMenuByLanguage;
    private String[][] optionsMenuByLanguage;
    private String[][] helpLinesByLanguage;

    // --- Active menu lines (swapped on language change) ---
    private String[] texts;
    /**
     * Filled from wrappedHelpByLanguage only while imageHelp is false; paintHelp reads it by state
     * - 10.
     */
    private String[][] wrappedHelp;
    private String[] mainMenu;
    private String[] stageMenu;
    private String[] confirmMenu;
    private String[] optionsMenu;
    private String[] helpLines;

    // --- Save data ---
    public int[] highScores = new int[5];
    /**
     * Indexed by (audioId & 0xFF) - 1, so low bytes 1 to 33 are valid.
     */
    private int[] soundIds = new int[33]; // sound asset IDs

    // =================================================================================
    // CONSTRUCTOR
    // =================================================================================

    public GameController(GameCanvas gameCanvas) {
        this.host = gameCanvas;
        gameCanvas.configure(2, 0, 0, 0);
        // Seeded with the current time, so menu sound picks differ between runs.
        this.random = new Random(System.currentTimeMillis());
        this.smallFont = GameCanvas.createFont(64, 1, 0);
        this.textFont = GameCanvas.createFont(64, 1, 0);

        // readScores fills the scores, sound flags and languageIndex from the saved record; locale
        // detection and default scores run only when no record exists.
        if (!readScores()) {
            // First run, no save: detect locale
            String locale = GameCanvas.getLocale();
            for (int i = 0; i < GameController.languages.length; i++) {
                // Prefix match, so any locale string beginning with "de" picks index 1; if none
                // matches, languageIndex keeps 0.
                if (locale.startsWith(GameController.languages[i])) {
                    this.languageIndex = i;
                    break;
                }
            }
            for (int i = 0; i < 5; i++) {
                // Defaults 5000, 4000, 3000, 2000, 1000, in the descending order that addHighScore
                // relies on.
                this.highScores[i] = 1000 * (5 - i);
            }
        }

        // Every language uses the sprite font; English shows help and info as images, the others as text
        if (this.languageIndex == 0) {
            this.compactMenu = true;
            this.imageHelp = true;
            this.imageInfo = true;
        } else {
            this.compactMenu = true;
            this.imageHelp = false;
            this.imageInfo = false;
        }

        // Built last, after languageIndex is settled; paintBackground and pollBack check it for
        // null.
        this.stageLoader = new GameLevel(gameCanvas, this);
    }

    // =================================================================================
    // UTILITY
    // =================================================================================

    public final int randomInt(int max) {
        // Guards against a division by zero in the remainder below.
        if (max == 0) return 0;
        int r = this.random.nextInt();
        // -(r + 1) maps negatives into 0..Integer.MAX_VALUE without overflow: Integer.MIN_VALUE
        // becomes MAX_VALUE, where plain negation would stay negative.
        if (r < 0) r = -(r + 1);
        // For a positive max the result lies in 0..max-1; with max 2 it picks one of the two
        // menuSounds entries.
        return r % max;
    }

    /**
     * Inserts score into the descending five-entry table and records its rank in highlightIndex.
     * Example with 5000, 4000, 3000, 2000, 1000 and score 3500: rank stops at 2, entries 3 and 2
     * move down one place, and the table becomes 5000, 4000, 3500, 3000, 2000 with highlightIndex
     * 2. Returns false and clears the highlight when the score does not beat the lowest entry.
     */
    public final boolean addHighScore(int score) {
        int rank;
        // Uses <=, so a score equal to an existing entry ranks below it.
        for (rank = 0; rank < 5 && score <= this.highScores[rank]; rank++) {
            // walk down until we find where to insert
        }
        int insertAt = rank;
        int shift = 1;
        int i = rank;
        // Runs 4 - rank times, copying from the bottom up (4 from 3, then 3 from 2, and so on) so
        // no entry is overwritten before it is moved; the old last entry drops out.
        while (i < 4) {
            this.highScores[5 - shift] = this.highScores[5 - shift - 1];
            i++;
            shift++;
        }
        // rank 5 means the score was not above any entry, and the table is left unchanged.
        if (insertAt < 5) {
            this.highScores[insertAt] = score;
            this.highlightIndex = insertAt;
            return true;
        }
        this.highlightIndex = -1;
        return false;
    }

    public final boolean setState(int newState) {
        // This test runs before state is replaced, so it sees the state being left: leaving
        // gameplay or loading with music on switches to the title tune.
        if ((this.state == 9 || this.state == 0) && this.musicEnabled) {
            if (this.gameMusicId != 0) {
                this.host.stopSound(this.gameMusicId);
            }
            this.host.playSound(this.titleMusicId, true);
        }

        this.state = newState;

        switch (newState) {
            case 1: // title image
                this.stateTimer = 0;
                break;
            case 2:
                this.stateTimer = 0;
                break;
            case 3: // main menu - play random sfx
                playSfx(menuSounds[randomInt(menuSounds.length)]);
                // Drops a back press carried over from the previous screen, which would otherwise
                // make updateMainMenu quit on its next update.
                this.backPressed = false;
                break;
            case 6: // options menu
                // Options edit a copy of the language; only the BACK item commits it, in
                // updateOptions.
                this.pendingLanguage = this.languageIndex;
                break;
            case 7: case 8: // info / high scores wait
                this.stateTimer = 0;
                break;
            case 9: // gameplay start
                if (this.musicEnabled && this.gameMusicId != 0) {
                    this.host.stopSound(this.titleMusicId);
                    this.host.playSound(this.gameMusicId, true);
                }
                // state is already 9 here, so update() runs one gameplay step straight away
                // through updateGameplay.
                this.stageLoader.resetTimers();
                update();
                break;
        }

        // Every state change puts the cursor on the first item, including a return to a menu.
        this.cursor = 0;
        return true;
    }

    // =================================================================================
    // STATE-SPECIFIC UPDATES
    // =================================================================================

    private void tickIntro() {
        // Counts updates while the title image shows, then starts gameplay on the hundredth.
        this.stateTimer++;
        if (this.stateTimer == 100) {
            this.stateTimer = 0;
            setState(9);
        }
    }

    /**
     * Clears a leftover select before opening the main menu, so its first update does not choose
     * an item at once.
     */
    private void tickLogo() {
        this.selectPressed = false;
        setState(3);
    }

    /**
     * Serves state 7: leaves on a select press or after 160 updates, always to the main menu.
     */
    private void tickHelpWait() {
        this.stateTimer++;
        if (this.selectPressed || this.stateTimer == 160) {
            this.stateTimer = 0;
            this.selectPressed = false;
            setState(3);
        }
    }

    /**
     * Serves state 8, the high score screen, with the same rule: select or 160 updates return to
     * the main menu.
     */
    private void tickInfoWait() {
        this.stateTimer++;
        if (this.selectPressed || this.stateTimer == 160) {
            this.stateTimer = 0;
            this.selectPressed = false;
            setState(3);
        }
    }

    /**
     * Items are matched by reference (==) against entries of texts; this works because loadTexts
     * builds mainMenu from the same String objects, and copies of those strings would match
     * nothing.
     */
    private void updateMainMenu() {
        // Left and right move the cursor, wrapping at both ends.
        this.cursor = cycleIndex(this.mainMenu.length, this.cursor);

        if (this.selectPressed) {
            String selected = this.mainMenu[this.cursor];
            this.selectPressed = false;
            this.cursor = 0;

            if (selected == this.texts[5]) {           // start game
                setState(9);
            } else if (selected == this.texts[6]) {    // options
                this.nextState = 3;
                setState(6);
            } else if (selected == this.texts[7]) {    // help page
                this.nextState = 3;
                setState(10);
            } else if (selected == this.texts[13]) {   // high scores
                this.nextState = 3;
                setState(8);
            } else if (selected == this.texts[8]) {    // info screen
                this.nextState = 3;
                setState(7);
            } else {                                   // exit
                if (this.musicEnabled) {
                    this.host.stopSound(this.titleMusicId);  // title music stop
                }
                writeScores();
                this.host.quit();
            }
        } else if (this.backPressed) {
            if (this.musicEnabled) {
                this.host.stopSound(this.titleMusicId);
            }
            writeScores();
            this.host.quit();
        }
    }

    /**
     * Handles the three option items: language cycles the pending choice, music toggles at once,
     * and the last item leaves, reloading texts if the language changed.
     */
    private void updateOptions() {
        // Kept so the music change can be applied after the choice is handled below.
        boolean prevMusic = this.musicEnabled;
        this.cursor = cycleIndex(this.optionsMenu.length, this.cursor);

        if (this.selectPressed) {
            String selected = this.optionsMenu[this.cursor];
            this.selectPressed = false;

            if (selected == this.texts[14]) {           // LANGUAGE
                // Wraps after the last language: pendingLanguage 6 goes to 0.
                if (this.pendingLanguage < GameController.languages.length - 1) {
                    this.pendingLanguage++;
                } else {
                    this.pendingLanguage = 0;
                }
            } else if (selected == this.texts[15]) {    // MUSIC toggle
                this.musicEnabled = !this.musicEnabled;
            } else {                                     // BACK
                // Commits the new language and copies the same image-or-text flags that the
                // constructor chooses for it.
                if (this.pendingLanguage != this.languageIndex) {
                    this.languageIndex = this.pendingLanguage;
                    this.menuReturnState = this.nextState;
                    // With loadStage 9, processLoading goes straight to loadTexts, which finds
                    // texts already loaded and only swaps the active arrays, then ends the load in
                    // menuReturnState.
                    this.loadStage = 9;

                    if (this.languageIndex == 0) {
                        this.compactMenu = true;
                        this.imageHelp = true;
                        this.imageInfo = true;
                    } else {
                        this.compactMenu = true;
                        this.imageInfo = false;
                        this.imageHelp = false;
                    }

                    setState(0); // reload the texts
                } else {
                    setState(this.nextState);
                }
            }

            // Compares against the snapshot, so the title tune starts or stops only when the music
            // item actually flipped.
            if (prevMusic && !this.musicEnabled) {
                this.host.stopSound(this.titleMusicId);
            } else if (!prevMusic && this.musicEnabled) {
                this.host.playSound(this.titleMusicId, true);
            }
        } else if (this.backPressed) {
            this.backPressed = false;
            setState(this.nextState);
        }
    }

    /**
     * Pause menu during gameplay: resume, options or help (both returning here through nextState
     * 4), or the quit item, which goes to the confirmation screen.
     */
    private void updateStageMenu() {
        this.cursor = cycleIndex(this.stageMenu.length, this.cursor);

        if (this.selectPressed) {
            String selected = this.stageMenu[this.cursor];
            this.selectPressed = false;
            this.cursor = 0;

            if (selected == this.texts[4]) {           // continue/resume
                setState(9);
            } else if (selected == this.texts[6]) {    // options
                this.nextState = 4;
                setState(6);
            } else if (selected == this.texts[7]) {    // help page
                this.nextState = 4;
                setState(10);
            } else {                                   // quit to main menu (asks first)
                setState(5);
            }
        } else if (this.backPressed) {
            // Back resumes the game, the same as the continue item.
            this.backPressed = false;
            setState(9);
        }
    }

    /**
     * Confirmation for leaving a game: cursor 0 is texts[0], the yes item, as built in loadTexts.
     */
    private void updateConfirm() {
        this.cursor = cycleIndex(this.confirmMenu.length, this.cursor);

        if (this.selectPressed) {
            this.selectPressed = false;
            if (this.cursor == 0) {
                // Yes - abandon the game and return to the main menu
                this.stageLoader.restart();
                setState(2);
            } else {
                // No - go back
                this.cursor = 0;
                setState(4);
            }
        } else if (this.backPressed) {
            this.backPressed = false;
            this.cursor = 0;
            setState(4);
        }
    }

    /**
     * For states 10 and 11, a select press asks the host to refresh and returns to nextState,
     * which is 3 or 4 depending on which menu opened help.
     */
    private void updateHelpPages() {
        if (this.state >= 10 && this.state <= 11) {
            if (this.selectPressed) {
                this.selectPressed = false;
                this.host.refresh(0);
                if (this.state < 10) {
                    setState(this.state + 1);
                } else {
                    setState(this.nextState);
                }
            }
        }
    }

    /**
     * Back opens the pause menu and also drops a pending select, so the pause menu does not act on
     * it at once; otherwise the level advances one step.
     */
    private void updateGameplay() {
        if (this.backPressed) {
            this.backPressed = false;
            this.selectPressed = false;
            setState(4);
        } else {
            this.stageLoader.tick();
        }
    }

    /**
     * Runs one update step for the current state; codes 10 and up all go to updateHelpPages.
     */
    public final void update() {
        switch (this.state) {
            case 0: processLoading();         break;
            case 1: tickIntro();              break;
            case 2: tickLogo();               break;
            case 3: updateMainMenu();         break;
            case 4: updateStageMenu();        break;
            case 5: updateConfirm();          break;
            case 6: updateOptions();          break;
            case 7: tickHelpWait();           break;
            case 8: tickInfoWait();           break;
            case 9: updateGameplay();         break;
            default: updateHelpPages();       break;
        }
    }

    // =================================================================================
    // PAINT
    // =================================================================================

    private void paintGame(Graphics g) {
        // Draws the level, then arrow frame 2 in the bottom-right corner over it.
        this.stageLoader.paint(g);
        this.arrowSprite.setFrame(2);
        this.arrowSprite.setPosition(157, 199);
        this.arrowSprite.paint(g);
    }

    /**
     * Uses the level's background image once it exists; before that, for example early in loading,
     * it fills the 176x220 screen with colour 0.
     */
    private void paintBackground(Graphics g) {
        if (this.stageLoader != null && this.stageLoader.background != null) {
            GameCanvas.drawImage(g, this.stageLoader.background, 0, 0);
        } else {
            GameCanvas.setColor(g, 0);
            g.fillRect(0, 0, 176, 220);
        }
    }

    private void paintProgress(Graphics g) {
        paintBackground(g);
        GameCanvas.setColor(g, 52224);
        g.drawRect(20, 188, 136, 12);
        // Multiplying before dividing keeps precision: loadStage 3 gives 136*3/10 = 40 px, where
        // dividing first would give 39; loadStage 10 fills all 136 px.
        g.fillRect(20, 188, 136 * this.loadStage / 10, 12); // progress bar
    }

    private void paintTitle(Graphics g) {
        GameCanvas.drawImage(g, this.titleImage, 0, 0);
    }

    /**
     * Header at y 10 and five scores from y 100; the sprite font steps 18 px and waves the new
     * entry, while the system font steps one line plus 2 px and wraps the new entry in ">>" and
     * "<<".
     */
    private void paintHighScores(Graphics g) {
        int y = 100;
        int fontHeight = GameCanvas.getFontHeight(this.smallFont);
        paintBackground(g);

        if (this.compactMenu) {
            drawMenuItem(g, this.texts[13], 88, 10, 17, false);
            for (int i = 0; i < this.highScores.length; i++) {
                boolean isNew = (i == this.highlightIndex);
                // Scores are drawn through drawNumberItem, so they must consist only of digits; a
                // negative score's '-' would have no digitWidths entry.
                drawNumberItem(g, new StringBuffer().append(this.highScores[i]).toString(), 88, y, 17, isNew);
                y += 18;
            }
        } else {
            GameCanvas.drawString(g, this.texts[13], 88, 10, 17, 15790320, true);
            for (int i = 0; i < this.highScores.length; i++) {
                if (i == this.highlightIndex) {
                    GameCanvas.drawString(g, new StringBuffer(">> ").append(this.highScores[i]).append(" <<").toString(), 88, y, 17, 16777215, true);
                } else {
                    GameCanvas.drawString(g, new StringBuffer().append(this.highScores[i]).toString(), 88, y, 17, 15790320, true);
                }
                y += fontHeight + 2;
            }
        }

        this.arrowSprite.setFrame(0);
        this.arrowSprite.setPosition(0, 199);
        this.arrowSprite.paint(g);
    }

    // =================================================================================
    // MENU HELPERS
    // =================================================================================

    private int cycleIndex(int count, int index) {
        // Example with 6 items: left from index 0 gives 5, right from index 5 gives 0; both flags
        // are cleared, so one press moves one place.
        if (this.leftPressed || this.rightPressed) {
            index += this.leftPressed ? -1 : 1;
            if (index < 0) index = count - 1;
            else if (index >= count) index = 0;
            this.rightPressed = false;
            this.leftPressed = false;
        }
        return index;
    }

    /**
     * The first two items show their current value: the language name at texts[22 +
     * pendingLanguage], so names must sit at indices 22 to 28, and texts[18] or texts[19] for
     * music.
     */
    private void paintOptions(Graphics g) {
        // [0] = language name, [1] = ON / OFF
        String[] displayValues = {
            this.texts[22 + this.pendingLanguage],
            this.musicEnabled ? this.texts[18] : this.texts[19]
        };

        paintBackground(g);
        int y = 100;

        if (this.compactMenu) {
            drawMenuItem(g, this.texts[6], 88, 10, 17, false);
            for (int i = 0; i < 3; i++) {
                String label = this.optionsMenu[i];
                // Items 0 and 1 get a space and their value appended; item 2, the leave item, is
                // drawn plain.
                if (i < 2) label = new StringBuffer(String.valueOf(label)).append(" ").append(displayValues[i]).toString();
                drawMenuItem(g, label, 88, y, 17, i == this.cursor);
                y += 18;
            }
        } else {
            int fontHeight = GameCanvas.getFontHeight(this.smallFont);
            g.setFont(this.smallFont);
            GameCanvas.drawString(g, this.texts[6], 88, 10, 17, 16777215, true);
            for (int i = 0; i < 3; i++) {
                String label = this.optionsMenu[i];
                if (i < 2) label = new StringBuffer(String.valueOf(label)).append(" ").append(displayValues[i]).toString();
                GameCanvas.drawString(g, label, 88, y, 17, i == this.cursor ? 15728880 : 16777215, true);
                y += fontHeight + 2;
            }
        }

        this.arrowSprite.setFrame(0);
        this.arrowSprite.setPosition(0, 199);
        this.arrowSprite.paint(g);
        this.arrowSprite.setFrame(1);
        this.arrowSprite.setPosition(157, 199);
        this.arrowSprite.paint(g);
    }

    /**
     * Draws text in the sprite font, upper-cased first, since only capitals have frames.
     */
    private void drawMenuItem(Graphics g, String text, int x, int y, int anchor, boolean highlighted) {
        String displayText = text.toUpperCase();

        // The anchor bits are the MIDP Graphics constants; with 17 (HCENTER | TOP) only the
        // horizontal shift applies and y is left as given.
        if ((anchor & 32) != 0) y += 16;      // BOTTOM
        else if ((anchor & 2) != 0) y += 8;    // VCENTER

        // Centering moves the start left by half the width: 100 px of text at x 88 starts at 38.
        if ((anchor & 1) != 0) x -= measureText(displayText) >> 1;        // HCENTER
        else if ((anchor & 8) != 0) x -= measureText(displayText);         // RIGHT

        if (highlighted) {
            this.blinkCounter++;
            if (this.blinkCounter == 1) {
                this.blinkCounter = 0;
                this.waveIndex++;
                if (this.waveIndex == GameController.waveOffsets.length) this.waveIndex = 0;
            }
            // Outline (4 directions)
            drawLetters(g, displayText, x - 1, y, true);
            drawLetters(g, displayText, x + 1, y, true);
            drawLetters(g, displayText, x, y - 1, true);
            drawLetters(g, displayText, x, y + 1, true);
        }

        drawLetters(g, displayText, x, y, highlighted);
    }

    /**
     * Same layout, wave and outline as drawMenuItem, but drawn with digit sprites; text must
     * contain only '0' to '9'.
     */
    private void drawNumberItem(Graphics g, String text, int x, int y, int anchor, boolean highlighted) {
        if ((anchor & 32) != 0) y += 16;
        else if ((anchor & 2) != 0) y += 8;

        if ((anchor & 1) != 0) x -= measureDigits(text) >> 1;
        else if ((anchor & 8) != 0) x -= measureDigits(text);

        if (highlighted) {
            this.blinkCounter++;
            if (this.blinkCounter == 1) {
                this.blinkCounter = 0;
                this.waveIndex++;
                if (this.waveIndex == GameController.waveOffsets.length) this.waveIndex = 0;
            }
            drawDigits(g, text, x - 1, y, true);
            drawDigits(g, text, x + 1, y, true);
            drawDigits(g, text, x, y - 1, true);
            drawDigits(g, text, x, y + 1, true);
        }

        drawDigits(g, text, x, y, highlighted);
    }

    /**
     * Characters below 'A', such as spaces and digits, count 8 px; any character whose index is
     * above 27 has no letterWidths entry and would throw.
     */
    private int measureText(String text) {
        int width = 0;
        for (int len = text.length(), i = 0; i < len; i++) {
            int letterIdx = text.charAt(i) - 65; // 'A' = 0
            width += (letterIdx < 0 ? 8 : this.letterWidths[letterIdx]);
        }
        return width;
    }

    /**
     * Example: "5000" measures 11 + 13 + 13 + 13 = 50 px, so centred at 88 it starts at x 63.
     */
    private static int measureDigits(String text) {
        int width = 0;
        for (int len = text.length(), i = 0; i < len; i++) {
            int digit = text.charAt(i) - 48; // '0' = 0
            width += GameController.digitWidths[digit];
        }
        return width;
    }

    /**
     * Spaces and other characters below 'A' only advance x by 8 and draw nothing; they also leave
     * the wave position where it is.
     */
    private void drawLetters(Graphics g, String text, int x, int y, boolean wave) {
        int wavePos = this.waveIndex;
        for (int len = text.length(), i = 0; i < len; i++) {
            int letterIdx = text.charAt(i) - 65; // 'A' = 0
            if (letterIdx < 0) {
                x += 8; // space
            } else {
                if (wave) {
                    // The wave position is advanced before it is read, so with waveIndex 0 the
                    // first three letters sit 1, 2 and 3 px lower, giving a ripple along the word.
                    wavePos++;
                    if (wavePos == waveOffsets.length) wavePos = 0;
                    this.letterSprites.setPosition(x, y + waveOffsets[wavePos]);
                } else {
                    this.letterSprites.setPosition(x, y);
                }
                this.letterSprites.setFrame(letterIdx);
                this.letterSprites.paint(g);
                x += this.letterWidths[letterIdx];
            }
        }
    }

    /**
     * Unlike drawLetters, each character is drawn, so a non-digit gives an out-of-range frame and
     * width index.
     */
    private void drawDigits(Graphics g, String text, int x, int y, boolean wave) {
        int wavePos = this.waveIndex;
        for (int len = text.length(), i = 0; i < len; i++) {
            int digit = text.charAt(i) - 48; // '0' = 0
            if (wave) {
                wavePos++;
                if (wavePos == GameController.waveOffsets.length) wavePos = 0;
                this.digitSprites.setPosition(x, y + GameController.waveOffsets[wavePos]);
            } else {
                this.digitSprites.setPosition(x, y);
            }
            this.digitSprites.setFrame(digit);
            this.digitSprites.paint(g);
            x += GameController.digitWidths[digit];
        }
    }

    /**
     * Draws a header at y 10 when one is given, and the items from y 100 in the sprite or system
     * font, highlighting the cursor item.
     */
    private void drawMenu(Graphics g, String header, String[] items) {
        paintBackground(g);

        if (this.compactMenu) {
            int y = 100;
            if (header != null) drawMenuItem(g, header, 88, 10, 17, false);
            for (int i = 0; i < items.length; i++) {
                drawMenuItem(g, items[i], 88, y, 17, i == this.cursor);
                y += 18;
            }
        } else {
            int y = 100;
            int fontHeight = GameCanvas.getFontHeight(this.smallFont);
            g.setFont(this.smallFont);
            if (header != null) GameCanvas.drawString(g, header, 88, 10, 17, 16777215, true);
            for (int i = 0; i < items.length; i++) {
                GameCanvas.drawString(g, items[i], 88, y, 17, i == this.cursor ? 15728880 : 16777215, true);
                y += fontHeight + 2;
            }
        }

        this.arrowSprite.setFrame(0);
        this.arrowSprite.setPosition(0, 199);
        this.arrowSprite.paint(g);
        // Compared by reference to tell the pause menu apart, which gets frame 3 instead of 1 in
        // the right corner.
        this.arrowSprite.setFrame(items == this.stageMenu ? 3 : 1);
        this.arrowSprite.setPosition(157, 199);
        this.arrowSprite.paint(g);
    }

    /**
     * Only state 10 is drawn; English shows stageImages[0], other languages the wrapped help text
     * centred vertically.
     */
    private void paintHelp(Graphics g) {
        if (this.state < 10 || this.state >= 11) return;

        if (!this.imageHelp) {
            String[] lines = this.wrappedHelp[this.state - 10];
            g.setFont(this.textFont);
            paintBackground(g);
            int lineHeight = GameCanvas.getFontHeight(this.textFont) + 1;
            // Shift binds looser than minus, so this is (220 - total height) / 2: 5 lines of 14 px
            // start at y 75.
            int y = (220 - lineHeight * lines.length >> 1) + 0;
            for (int i = 0; i < lines.length; i++) {
                GameCanvas.drawString(g, lines[i], 88, y + lineHeight * i, 17, 16777215, true);
            }
        } else {
            GameCanvas.drawImage(g, this.stageImages[this.state - 10], 0, 0);
        }

        this.arrowSprite.setFrame(0);
        this.arrowSprite.setPosition(0, 199);
        this.arrowSprite.paint(g);
    }

    /**
     * Draws the info screen for state 7, either as helpImage or as helpLines (texts[21] wrapped)
     * centred on the screen like paintHelp.
     */
    private void paintHelpImage(Graphics g) {
        if (!this.imageInfo) {
            String[] lines = this.helpLines;
            g.setFont(this.textFont);
            paintBackground(g);
            int lineHeight = GameCanvas.getFontHeight(this.textFont) + 1;
            int y = (220 - lineHeight * lines.length >> 1) + 0;
            for (int i = 0; i < lines.length; i++) {
                GameCanvas.drawString(g, lines[i], 88, y + lineHeight * i, 17, 16777215, true);
            }
        } else {
            GameCanvas.drawImage(g, this.helpImage, 0, 0);
        }

        this.arrowSprite.setFrame(0);
        this.arrowSprite.setPosition(0, 199);
        this.arrowSprite.paint(g);
    }

    // =================================================================================
    // PUBLIC RENDER
    // =================================================================================

    public final void paint(Graphics g) {
        // Draws the current state; code 2 draws nothing because tickLogo leaves it on the next
        // update.
        switch (this.state) {
            case 0:
                if (this.loadStage > 1) {
                    paintProgress(g);
                } else {
                    // For the first two loading steps, only a host refresh is requested instead of
                    // the progress bar.
                    this.host.refresh(0);
                }
                break;
            case 1: paintTitle(g);             break;
            case 2:                            break;
            case 3: drawMenu(g, null, this.mainMenu);   break;
            case 4: drawMenu(g, this.texts[3], this.stageMenu); break;
            case 5: drawMenu(g, this.texts[2], this.confirmMenu); break;
            case 6: paintOptions(g);           break;
            case 7: paintHelpImage(g);         break;
            case 8: paintHighScores(g);        break;
            case 9: paintGame(g);              break;
            default: paintHelp(g);             break;
        }
    }

    // =================================================================================
    // INPUT
    // =================================================================================

    public final void setKey(int keyCode, boolean pressed) {
        // Pressing one direction clears its opposite, and select or back clears all four
        // directions; a release sets just that key's flag to false.
        switch (keyCode) {
            case 1: // LEFT
                this.leftPressed = pressed;
                this.rightPressed = false;
                break;
            case 2: // RIGHT
                this.rightPressed = pressed;
                this.leftPressed = false;
                break;
            case 3: // UP
                this.upPressed = pressed;
                this.downPressed = false;
                break;
            case 4: // DOWN
                this.downPressed = pressed;
                this.upPressed = false;
                break;
            case 5: // SELECT / FIRE
                this.selectPressed = pressed;
                this.upPressed = false;
                this.downPressed = false;
                this.leftPressed = false;
                this.rightPressed = false;
                break;
            case 6: // BACK
                this.backPressed = pressed;
                this.upPressed = false;
                this.downPressed = false;
                this.leftPressed = false;
                this.rightPressed = false;
                break;
        }
    }

    /**
     * Sets backPressed from GameLevel.canStart(), overwriting any press recorded by setKey.
     */
    public final void pollBack() {
        if (this.stageLoader != null) {
            this.backPressed = GameLevel.canStart();
        }
    }

    // =================================================================================
    // SOUND
    // =================================================================================

    public final void playSfx(int audioId) {
        // the low byte of audioId is a 1-based index into soundIds
        if (this.soundEnabled && audioId != -1) {
            // Example: both menuSounds values 264 and 8 have low byte 8 and play soundIds[7]; a
            // low byte of 0 would index -1 and throw.
            this.host.playSound(this.soundIds[(audioId & 0xFF) - 1], false);
        }
    }

    /**
     * Same slot mapping as playSfx, but the sound loops.
     */
    public final void playLoopingSfx(int audioId) {
        if (this.soundEnabled && audioId != -1) {
            this.host.playSound(this.soundIds[(audioId & 0xFF) - 1], true);
        }
    }

    /**
     * Stops the sound in the same slot that playSfx or playLoopingSfx started.
     */
    public final void stopSfx(int audioId) {
        if (this.soundEnabled && audioId != -1) {
            this.host.stopSound(this.soundIds[(audioId & 0xFF) - 1]);
        }
    }

    // =================================================================================
    // LOADING - called from update() when state == 0
    // =================================================================================

    private void processLoading() {

        // Runs one loading step per update; after step 10 it calls finishLoading and enters
        // menuReturnState in the same update.
        try {
            if (this.loadStage < 7) {
                // Stages 0-6 are loaded by the level, one step per frame
                this.loadStage = this.stageLoader.loadStep();
                // loadStep reports failure as -1, which ends the application.
                if (this.loadStage == -1) {
                    this.host.quit();
                }
            } else {
                switch (this.loadStage) {
                    case 7:
                        // Two loadSound calls in order give the title tune id and then the game
                        // tune id from the open lump.
                        this.host.openLump("music.lump", true);
                        this.titleMusicId = this.host.loadSound(0);
                        this.gameMusicId = this.host.loadSound(0);
                        this.host.closeLump();
                        // Collects garbage once the lump is closed, before the text table is
                        // loaded.
                        System.gc();
                        this.loadStage++;
                        break;
                    case 8:
                        this.loadStage++;
                        break;
                    case 9:
                        System.gc();
                        loadTexts();
                        System.gc();
                        this.loadStage++;
                        break;
                }
            }

            // Checked in the same update, so reaching 10 enters the next state without an extra
            // frame.
            if (this.loadStage == 10) {
                this.host.finishLoading();
                setState(this.menuReturnState);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            this.host.quit();
        } catch (IllegalArgumentException e) {
            this.host.quit();
        } catch (NullPointerException e) {
            this.host.quit();
        }
    }

    // =================================================================================
    // LOAD TEXTS (stage 9)
    // =================================================================================

    private void loadTexts() {
        // The first call reads every language from txt.bin; later calls, after a language change,
        // only swap the active arrays.
        if (this.texts == null) {
            int numLanguages = GameController.languages.length;
            this.textsByLanguage = new String[numLanguages][];
            this.wrappedHelpByLanguage = new String[numLanguages][][];
            this.mainMenuByLanguage = new String[numLanguages][];
            this.stageMenuByLanguage = new String[numLanguages][];
            this.confirmMenuByLanguage = new String[numLanguages][];
            this.optionsMenuByLanguage = new String[numLanguages][];
            this.helpLinesByLanguage = new String[numLanguages][];

            // If the lump cannot be opened, this returns before any active array is set.
            if (!this.host.openLump("txt.bin", true)) return;

            for (int lang = 0; lang < numLanguages; lang++) {
                // Entries are read in the order of the languages array, one per language.
                this.textsByLanguage[lang] = readTextLines();
                // texts points at each language in turn while its menus are built; after the loop
                // it is set to the chosen language.
                this.texts = this.textsByLanguage[lang];

                // Build per-language menus referencing string table indices
                this.mainMenuByLanguage[lang] = new String[] {
                    this.texts[5],   // new game
                    this.texts[6],   // options
                    this.texts[7],   // help page
                    this.texts[8],   // info screen
                    this.texts[13],  // high scores
                    this.texts[9]    // exit
                };
                this.stageMenuByLanguage[lang] = new String[] {
                    this.texts[4],   // continue
                    this.texts[6],   // options
                    this.texts[7],   // help page
                    this.texts[2]    // quit to main menu
                };
                this.confirmMenuByLanguage[lang] = new String[] {
                    this.texts[0],   // yes
                    this.texts[1]    // no
                };
                this.optionsMenuByLanguage[lang] = new String[3];
                this.optionsMenuByLanguage[lang][0] = this.texts[14]; // LANGUAGE
                this.optionsMenuByLanguage[lang][1] = this.texts[15]; // MUSIC
                this.optionsMenuByLanguage[lang][2] = this.texts[9];  // leave options

                // Wrapped help is built for every language but English, which shows the help image.
                if (lang != 0) {
                    // One page, wrapped to 172 px with the same textFont that paintHelp draws
                    // with.
                    this.wrappedHelpByLanguage[lang] = new String[1][];
                    for (int page = 0; page < 1; page++) {
                        this.wrappedHelpByLanguage[lang][page] = wrapText(
                            this.textFont, this.texts[20 + page], 172, ' '
                        );
                    }
                    this.helpLinesByLanguage[lang] = wrapText(
                        this.textFont, this.texts[21], 172, ' '
                    );
                }
            }
            this.host.closeLump();
        }

        // Swap active language data
        this.texts = this.textsByLanguage[this.languageIndex];
        this.mainMenu = this.mainMenuByLanguage[this.languageIndex];
        this.stageMenu = this.stageMenuByLanguage[this.languageIndex];
        this.confirmMenu = this.confirmMenuByLanguage[this.languageIndex];
        this.optionsMenu = this.optionsMenuByLanguage[this.languageIndex];
        this.helpLines = this.helpLinesByLanguage[this.languageIndex];

        // wrappedHelp is built only for text help; English keeps the image, so this is skipped for
        // it.
        if (!this.imageHelp) {
            this.wrappedHelp = new String[1][];
            for (int i = 0; i < 1; i++) {
                this.wrappedHelp[i] = this.wrappedHelpByLanguage[this.languageIndex][i];
            }
        }
    }

    // =================================================================================
    // TEXT FILE READING
    // =================================================================================

    private String[] readTextLines() {
        // Reads the next lump entry as lines; returns null when no entry is left or reading fails.
        try {
            if (this.host.readNextEntry() == 0) return null;

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(this.host.entryData));
            Vector lines = new Vector();
            int index = 0;

            String line;
            // readLine returns null only at the end of the data, and empty lines are kept, so
            // every text index stays in place.
            while ((line = readLine(dis)) != null) {
                if (line != null) {
                    lines.addElement(line);
                }
                index++;
            }

            // Copy to array
            String[] result = new String[lines.size()];
            int destIdx = 0;
            // Copies the Vector into an array in order, so result[i] is line i of the entry.
            for (int i = 0; i < result.length; i++) {
                result[i] = (String) lines.elementAt(destIdx++);
            }
            dis.close();
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A line ends at CR, LF or a zero byte; if the data ends inside a line, the EOFException makes
     * this return null and that last line is dropped.
     */
    private static String readLine(DataInputStream dis) {
        try {
            String line = "";
            char ch;
            // Each byte becomes the char with the same value, 0 to 255.
            while ((ch = (char) dis.readUnsignedByte()) != '\r' && ch != '\n' && ch != 0) {
                line = new StringBuffer(String.valueOf(line)).append(ch).toString();
            }
            // After a CR one more byte is consumed, the LF of a CRLF pair.
            if (ch == '\r') dis.readUnsignedByte();
            // Leading and trailing spaces are trimmed from every line.
            return line.trim();
        } catch (IOException e) {
            return null;
        }
    }

    // =================================================================================
    // TEXT WRAPPING - first split into words, then wrap by width
    // =================================================================================

    private String[] wrapText(Font font, String text, int maxWidth, char delimiter) {
        // Breaks text into lines no wider than maxWidth in the given font; a fragment starting
        // with "@" forces a break and is not shown.
        Vector result = new Vector(10, 10);

        // Pass 1: split on the delimiter
        Vector fragments = new Vector();
        StringBuffer current = new StringBuffer();
        int len = text.length();

        if (len != 0) {
            // Consecutive delimiters give empty fragments, which later join as extra delimiters.
            for (int i = 0; i < len; i++) {
                if (text.charAt(i) != delimiter) {
                    current.append(text.charAt(i));
                }
                // The last character also ends a fragment, so text without a trailing delimiter
                // keeps its final word; with "AB CD" the fragments are "AB" and "CD".
                if (text.charAt(i) == delimiter || i == len - 1) {
                    fragments.addElement(current.toString());
                    current = new StringBuffer();
                }
            }
        } else {
            // Empty text gives one empty line rather than none.
            fragments.addElement("");
        }

        // Pass 2: join words into lines that fit maxWidth
        String[] paragraphs = new String[fragments.size()];
        for (int i = 0; i < paragraphs.length; i++) {
            paragraphs[i] = (String) fragments.elementAt(i);
        }

        int paraIdx = 0;
        while (paraIdx < paragraphs.length) {
            String line = "";
            for (int i = paraIdx; i < paragraphs.length; i++) {
                // Emits the line built so far, which may be empty, and continues after the marker.
                if (paragraphs[i].startsWith("@")) {
                    // Force line break
                    result.addElement(line);
                    paraIdx = i + 1;
                    break;
                }

                String candidate = line;
                // Example: if "AB" measures 100 px and "AB CD" 180 px, the width test below emits
                // "AB" and the next line starts with "CD".
                if (line.length() > 0) candidate = new StringBuffer(String.valueOf(candidate)).append(delimiter).toString();
                candidate = new StringBuffer(String.valueOf(candidate)).append(paragraphs[i]).toString();

                // The word that would overflow starts the next line, and the current line is
                // emitted without it. With maxWidth 172 on the 176 px screen, centred at 88, lines
                // keep 2 px clear on each side. A word wider than a whole line takes a line of its own.
                if (GameCanvas.stringWidth(font, candidate) > maxWidth && line.length() > 0) {
                    result.addElement(line);
                    paraIdx = i;
                    break;
                }

                line = candidate;
                // The last fragment flushes the line and ends the outer loop.
                if (i == paragraphs.length - 1) {
                    result.addElement(line);
                    paraIdx = paragraphs.length;
                    break;
                }
            }
        }

        // Returns the lines in order; the Vector grows in steps of 10.
        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    // =================================================================================
    // SAVE DATA
    // =================================================================================

    private boolean readScores() {
        // Layout: five 4-byte big-endian scores, then bytes for sound, music, effects and
        // language, 24 bytes in all.
        int offset = 0;
        int dataSize = 0;

        dataSize += this.highScores.length * 4;
        dataSize += 4; // sound on, music on, sfx on, language

        // null means no saved record, and the caller then uses defaults.
        byte[] data = this.host.loadRecord(dataSize);
        if (data == null) return false;

        for (int i = 0; i < this.highScores.length; i++) {
            int score = 0;
            for (int b = 0; b < 4; b++) {
                byte by = data[offset + b];
                // Each byte is made unsigned and shifted by (3 - b) * 8: bytes 00 00 13 88 give
                // 5000.
                score |= (by < 0 ? (256 + by) : (int) by) << (3 - b << 3);
            }
            this.highScores[i] = score;
            offset += 4;
        }

        this.soundEnabled = data[offset++] == 1;
        this.musicEnabled = data[offset++] == 1;
        this.sfxEnabled   = data[offset++] == 1;
        // Read as a signed byte and used directly as the language index, so it must be 0 to 6.
        this.languageIndex = data[offset];

        return true;
    }

    /**
     * Writes the same 24-byte layout that readScores expects, scores first.
     */
    private boolean writeScores() {
        int offset = 0;
        int dataSize = 0;

        dataSize += this.highScores.length * 4;
        dataSize += 4;

        byte[] data = new byte[dataSize];

        for (int i = 0; i < this.highScores.length; i++) {
            // Each mask keeps the byte that its shift then moves to the low end, most significant
            // first.
            data[offset++] = (byte) ((this.highScores[i] & 4278190080L) >> 24);
            data[offset++] = (byte) ((this.highScores[i] & 16711680) >> 16);
            data[offset++] = (byte) ((this.highScores[i] & 65280) >> 8);
            data[offset++] = (byte) (this.highScores[i] & 255);
        }

        data[offset++] = (byte) (this.soundEnabled ? 1 : 0);
        data[offset++] = (byte) (this.musicEnabled ? 1 : 0);
        data[offset++] = (byte) (this.sfxEnabled ? 1 : 0);
        data[offset]   = (byte) this.languageIndex;

        // Returns the host's result of storing the record.
        return this.host.saveRecord(data);
    }
}

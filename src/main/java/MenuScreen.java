/*
 * Runs the front end of a small 128x160 game: a state machine that loads resources step by step,
 * shows menus, settings, help, info and high-score screens, and hands each frame to GameStage
 * while playing. The host canvas calls setInput for key events, then update and draw once per
 * frame; update dispatches on the current state and draw paints the matching screen. Menu texts
 * come from a per-language text resource, high scores and options persist through the host's
 * settings store, and music and sound effects go through the host by id. State changes all pass
 * through setState, which resets the menu cursor and swaps title and game music.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
  {
    static final int STATE_LOADING      = 0;
    static final int STATE_INTRO        = 1;
    static final int STATE_TITLE        = 2;
    static final int STATE_MAIN_MENU    = 3;
    static final int STATE_PAUSE_MENU   = 4;
    static final int STATE_SETTINGS     = 6;
    static final int STATE_INFO         = 7;
    static final int STATE_HIGH_SCORES  = 8;
    static final int STATE_PLAYING      = 9;

    /**
     * Both entries are set to -1 in the static initializer below; -1 is the id that playSound,
     * loopSound and stopSound skip.
     */
    private static final int[] unsetPair = new int[2];
    
    // vertical offsets for the wave animation of highlighted text
    private static final int[] waveOffsets = {0, 1, 2, 3, 3, 2, 1, 0, -1, -2, -3, -3, -2, -1};

    // pixel widths of the bitmap font digits '0' to '9'
    public static final int[] digitWidths = {10, 7, 10, 10, 10, 9, 10, 9, 10, 10};

    static
    {
	unsetPair[0] = -1;
	unsetPair[1] = -1;
    }

    // pixel widths of the bitmap font letters, starting at 'A'
    private final int[] letterWidths = {9, 9, 9, 9, 8, 8, 10, 9, 5, 8, 9, 7, 12, 10, 10, 9, 10, 9, 9, 8, 9, 8, 12, 10, 8, 10, 5, 6};

    private GameCanvas host;
    private GameStage stage; 

    public static final String[] languageCodes = 
    {
	"en",
	"de",
	"es",
	"fr",
	"it",
	"nl",
	"pt"
    };

    /**
     * Loading step from 0 to 10; values below 7 come from the stage loader, 7 to 9 are handled by
     * loadStage itself, and 10 ends loading. Setting it to 9 makes the next load reload only the
     * texts.
     */
    private int progress = 0;
    private int languageIndex = 0;
    /**
     * Language shown in the settings screen while it is being cycled; it becomes languageIndex
     * only when the settings screen is left with a different value.
     */
    private int pendingLanguage = 0;

    /**
     * Incremented and reset to 0 in the same call, so currentWave moves on by one entry on every
     * animated text draw.
     */
    private int labelPitch = 0;
    private int currentWave = 0;

    private int state = 0;
    /**
     * Screen that settings and help pages return to, set by the menu that opened them (main or
     * pause menu).
     */
    private int backState = 0;
    /**
     * State entered once loading reaches step 10; a language change sets it to backState so the
     * reload returns to the menu that opened settings.
     */
    private int initialState = STATE_TITLE;
    private int stateTimer = 0;

    private int cursor = 0;

    /**
     * Key flags set by setInput and cleared by the update methods once acted on, so one press
     * triggers one action.
     */
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean selectPressed;
    public boolean backPressed;

    private boolean musicEnabled = false;
    private boolean savedOption = false;
    private boolean useBitmapFont = true;
    private boolean usePageImages = true;
    private boolean useInfoImage = true;
    public boolean sfxEnabled = false;

    private Font smallFont;
    private Font labelFont;

    private Random random;

    public FrameSprite digitSprite;
    public FrameSprite letterSprite;
    public FrameSprite arrowSprite;
    public Image arrowImage;
    public Image letterImage;
    public Image splashImage;
    public Image infoImage;
    public Image[] helpPageImages = new Image[1];
    public int titleMusicId = 0;
    public int gameMusicId = 0;
    /**
     * Slot of the score just inserted by insertHighScore, or -1; drawScores animates or brackets
     * that row.
     */
    public int highlightIndex = -1;

    private String[] labels;
    private String[][] helpPages;
    private String[] mainMenu;
    private String[] pauseMenu;
    private String[] quitMenu;
    private String[] settingsMenu;
    private String[] infoText;

    public int[] highScores = new int[5];

    /**
     * Effect ids looked up by playSound, loopSound and stopSound with the low byte of the
     * requested id minus one, so valid low bytes run from 1 to 33.
     */
    private int[] soundIds = new int[33];

    public MenuScreen(GameCanvas host)
    	{
	    this.host = host;
	    // Saved settings win over the device locale; without them the language is the first code
	    // the locale starts with (English if none matches) and the score table is filled with
	    // 5000, 4000, 3000, 2000, 1000.
	    host.configure(2, 0, 0, 0);
	    
	    random = new Random(System.currentTimeMillis());
	    smallFont = GameCanvas.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	    labelFont = GameCanvas.createFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	    if (!loadSettings())
		{
		    String locale = GameCanvas.systemLocale();
		    for (int i = 0; i < languageCodes.length; i++)
			{
			    if (locale.startsWith(languageCodes[i]))
				{
				    languageIndex = i;
				    break;
				}
			}
		    
		    for (int i = 0; i < 5; i++)
			{
			    highScores[i] = 1000*(5 - i);
			}

		}
	    // Only the first language uses the prepared help and info images; other languages wrap
	    // their text at run time from the text resource.
	    if (languageIndex == 0)
		{
		    useBitmapFont = true;
		    usePageImages = true;
		    useInfoImage = true;
		}
	    else
		{
		    useBitmapFont = true;
		    useInfoImage = false;
		    usePageImages = false;
		}
	    
	    // Created last because GameStage receives this object; the screen starts in the loading
	    // state with progress 0 and moves to the title state when loading finishes.
	    stage = new GameStage(host, this);
	}

    /**
     * Returns a value from 0 up to i - 1 for a positive i, and 0 for i of 0. A negative draw maps
     * to -(n + 1), so Integer.MIN_VALUE becomes Integer.MAX_VALUE and no overflow occurs.
     */
    public final int randomInt(int i) 
    {
	if (i == 0)
	    {
		return 0;
	    }
	int i2;
	if ((i2 = this.random.nextInt()) < 0)
	    {
		i2 = -(i2 + 1);
	    }
	return i2 % i;
    }

    /**
     * Inserts score into the descending five-slot table and reports whether it placed. A score
     * equal to an entry goes below it. Example: table 5000, 4000, 3000, 2000, 1000 and score 3500
     * stop the scan at slot 2; the shift loop runs twice, copying slot 3 to 4 and slot 2 to 3, and
     * slot 2 takes 3500. A score not above 1000 gives stop 5, no shift, and highlightIndex -1.
     */
    public final boolean insertHighScore(int score)
    {
	int index;
	for(index = 0; index < 5 && score <= highScores[index]; index++);

	int stop = index;
	int shift = 1;
	for(index = stop; index < 4; index++)
	    {
		highScores[5 - shift] = highScores[(5 - shift) - 1];
		shift++;
	    }
	
	if(stop < 5)
	    {
		highScores[stop] = score;
		this.highlightIndex = stop;
		return true;
	    }
	this.highlightIndex = -1;
	return false;
    }

    /**
     * Central transition used by every screen. Leaving play or loading with music on stops the
     * game tune and starts the title tune, so the pause menu and other menus play title music.
     * Entering play reverses that, resynchronises the stage timers and runs one update at once.
     * Every call resets the menu cursor to 0 and returns true.
     */
    public final boolean setState(int state)
    {
	// leaving the game or the loading screen switches back to the title music
	if ((this.state == STATE_PLAYING || this.state == STATE_LOADING) && this.musicEnabled)
	    {
		if (this.gameMusicId != 0)
		    {
			this.host.stopSound(this.gameMusicId);
		    }
		this.host.startSound(this.titleMusicId, true);
	    }
    
	this.state = state;
	switch (state)
	    {
	    case STATE_TITLE:
	    case STATE_INTRO:
		this.stateTimer = 0;
		break;
	    case STATE_MAIN_MENU:
		this.playSound(unsetPair[this.randomInt(unsetPair.length)]);
		backPressed = false;
		break;
	    case STATE_SETTINGS:
		// The settings screen starts from the active language so cycling shows the current choice
		// first.
		pendingLanguage = languageIndex;
		break;
	    case STATE_INFO:
	    case STATE_HIGH_SCORES:
		this.stateTimer = 0;
		break;
	    case STATE_PLAYING:
		if ((this.musicEnabled) && (this.gameMusicId != 0))
		    {
			this.host.stopSound(this.titleMusicId);
			this.host.startSound(this.gameMusicId, true);
		    }
		stage.syncTimers();
		this.update();
		break;
	    }
    
	this.cursor = 0;
	return true;
    }

    /**
     * The intro splash stays for 75 updates and then starts play.
     */
    private void updateIntro()
    {
	this.stateTimer++;
	if (this.stateTimer == 75)
	    {
		this.stateTimer = 0;
		this.setState(STATE_PLAYING);
	    }
    }

    /**
     * The title state draws nothing and moves to the main menu on its first update, dropping any
     * select press so it does not pick the first menu entry.
     */
    private void enterMainMenu()
    {
	selectPressed = false;
	this.setState(STATE_MAIN_MENU);
    }

    /**
     * Leaves after 120 updates or on a select press; updateScoreTimer below does the same for the
     * high-score screen.
     */
    private void updateInfoTimer()
    {
	stateTimer++;
	if ((selectPressed) || (stateTimer == 120))
	    {
		stateTimer = 0;
		selectPressed = false;
		setState(STATE_MAIN_MENU);
	    }
    }

    private void updateScoreTimer()
    {
	stateTimer++;
	if ((selectPressed) || (stateTimer == 120))
	    {
		stateTimer = 0;
		selectPressed = false;
		setState(STATE_MAIN_MENU);
	    }
    }

    /**
     * Menu entries are compared by reference against labels because loadTextData builds the menu
     * arrays from those same String objects. Any entry not matched, which is labels[9] as built,
     * stores the settings and exits, as a back press does.
     */
    private void updateMainMenu()
    {
	cursor = this.wrapIndex(mainMenu.length, cursor);
	if (selectPressed)
	    {
		String sel = mainMenu[cursor];
		selectPressed = false;
		cursor = 0;
		if (sel == labels[5])
		    {
			this.setState(STATE_PLAYING);
		    }
		else if (sel == labels[6])
		    {
			backState = STATE_MAIN_MENU;
			this.setState(STATE_SETTINGS);
		    }
		else if (sel == labels[7])
		    {
			backState = STATE_MAIN_MENU;
			// State 10 is the help page screen, drawn by drawImageScreen and left by
			// updateImageScreen.
			this.setState(10);
		    }
		else if (sel == labels[13])
		    {
			backState = STATE_MAIN_MENU;
			this.setState(STATE_HIGH_SCORES);
		    }
		else if (sel == labels[8])
		    {
			backState = STATE_MAIN_MENU;
			this.setState(STATE_INFO);
		    }
		else
		    {
			if (this.musicEnabled)
			    {
				this.host.stopSound(this.titleMusicId);
			    }
			this.saveSettings();
			this.host.exit();
		    }
	    }
	else if (this.backPressed)
	    {
		if (this.musicEnabled)
		    {
			this.host.stopSound(this.titleMusicId);
		    }
		this.saveSettings();
		this.host.exit();
	    }
    }

    /**
     * Settings entries: entry 0 cycles the pending language through the seven codes, entry 1
     * toggles music, and any other entry leaves the screen, applying a changed language first. The
     * music state before the press is compared with the state after it so a toggle starts or stops
     * the title tune at once.
     */
    private void updateSettings()
    {
	boolean wasSound = this.musicEnabled;
	this.cursor = this.wrapIndex(this.settingsMenu.length, this.cursor);
	if (selectPressed)
	    {
		String sel = settingsMenu[cursor];
		selectPressed = false;
		if (sel == labels[14])
		    {
			if (pendingLanguage < (languageCodes.length - 1))
			    {
				pendingLanguage++;
			    }
			else
			    {
				pendingLanguage = 0;
			    }
		    }
		else if (sel == labels[15])
		    {
			this.musicEnabled = !this.musicEnabled;
		    }
		else if (pendingLanguage != languageIndex)
		    {
			// a new language reloads the texts through the loading screen
			languageIndex = pendingLanguage;
			// Loading resumes at step 9 so only the texts load again before returning to the menu
			// that opened settings.
			initialState = backState;
			progress = 9;
			if (languageIndex == 0)
			    {
				useBitmapFont = true;
				usePageImages = true;
				useInfoImage = true;
			    }
			else
			    {
				useBitmapFont = true;
				useInfoImage = false;
				usePageImages = false;
			    }
			setState(STATE_LOADING);
		    }
		else
		    {
			setState(backState);
		    }

		if (wasSound && !musicEnabled)
		    {
			this.host.stopSound(this.titleMusicId);
		    }
		else
		    {
			if (!wasSound && this.musicEnabled)
			    {
				this.host.startSound(this.titleMusicId, true);
			    }
		    }
    
	    }
	else if (this.backPressed)
	    {
		this.backPressed = false;
		this.setState(this.backState);
	    }
    }

    /**
     * Resume or back returns to play; labels[2] as the last entry opens the quit confirmation in
     * state 5.
     */
    private void updatePauseMenu()
    {
	this.cursor = this.wrapIndex(this.pauseMenu.length, this.cursor);
	if (selectPressed)
	    {
		String sel = this.pauseMenu[this.cursor];
		selectPressed = false;
		this.cursor = 0;
		if (sel == labels[4])
		    {
			this.setState(STATE_PLAYING);
		    }
		else if (sel == labels[6])
		    {
			this.backState = STATE_PAUSE_MENU;
			this.setState(STATE_SETTINGS);
		    }
		else if (sel == labels[7])
		    {
			this.backState = STATE_PAUSE_MENU;
			this.setState(10);
		    }
		else
		    {
			this.setState(5);
		    }
	    }
	else if (this.backPressed)
	    {
		this.backPressed = false;
		this.setState(STATE_PLAYING);
	    }
    }

    /**
     * Confirm entry 0 restarts the stage and goes to the title state, which moves on to the main
     * menu; the other entry or back returns to the pause menu.
     */
    private void updateQuitMenu()
    {
	cursor = this.wrapIndex(this.quitMenu.length, this.cursor);
	if (selectPressed)
	    {
		selectPressed = false;
		if (this.cursor == 0)
		    {
			stage.restart();
			this.setState(STATE_TITLE);
		    }
		else
		    {
			this.cursor = 0;
			this.setState(STATE_PAUSE_MENU);
		    }
	    }
	else if (backPressed)
	    {
		this.backPressed = false;
		this.cursor = 0;
		this.setState(STATE_PAUSE_MENU);
	    }
    }

    /**
     * Handles the help page state: a select press clears the screen and returns to backState.
     */
    private void updateImageScreen()
    {
	if (this.state >= 10 && this.state <= 11)
	    {
		if (this.selectPressed)
		    {
			this.selectPressed = false;
			this.host.fillScreen(0);
			if (this.state < 10)
			    {
				this.setState(this.state + 1);
			    }
			else
			    {
				this.setState(this.backState);
			    }
		    }
	    }
    }

    /**
     * A back press during play opens the pause menu, clearing select too so the menu does not act
     * on it; otherwise the stage advances one step.
     */
    private void updatePlay()
    {
	if (this.backPressed)
	    {
		this.backPressed = false;
		this.selectPressed = false;
		this.setState(STATE_PAUSE_MENU);
	    }
	else
	    {
		this.stage.update();
	    }
    }


    /**
     * Called once per frame by the host; each state handler reads and clears the key flags set by
     * setInput since the last frame.
     */
    public final void update()
    {
	switch (this.state)
	    {
	    case STATE_LOADING:
		this.loadStage();
		return;
	    case STATE_INTRO:
		this.updateIntro();
		return;
	    case STATE_TITLE:
		this.enterMainMenu();
		return;
	    case STATE_MAIN_MENU:
		this.updateMainMenu();
		return;
	    case STATE_PAUSE_MENU:
		this.updatePauseMenu();
		return;
	    case 5:
		this.updateQuitMenu();
		return;
	    case STATE_SETTINGS:
		this.updateSettings();
		return;
	    case STATE_INFO:
		this.updateInfoTimer();
		return;
	    case STATE_HIGH_SCORES:
		this.updateScoreTimer();
		return;
	    case STATE_PLAYING:
		this.updatePlay();
		return;
	    default:
		this.updateImageScreen();
		return;
	    }
    }

    private void drawGame(Graphics g)
    {
	stage.paint(g);

	// Frame 2 of the arrow sprite is painted in the bottom-right corner over the game.
	this.arrowSprite.setFrame(2);
	this.arrowSprite.setPosition(117, 152);
	this.arrowSprite.paint(g);
    }

    private void drawBackground(Graphics g)
    {
	// The stage background is used once the stage has it; before that the 128x160 screen is filled
	// with black.
	if (stage != null && stage.background != null)
	    {
		GameCanvas.drawImage(g, stage.background, 0, 0);
		return;
	    }
	GameCanvas.setColor(g, 0);
	g.fillRect(0, 0, 128, 160);
    }

    private void drawProgress(Graphics g)
    {
	this.drawBackground(g);
	GameCanvas.setColor(g, 52224);
	g.drawRect(16, 136, 96, 8);
	// The bar fills by tenths of 96 pixels; progress 5 gives 96 * 5 / 10 = 48 pixels.
	g.fillRect(16, 136, 96 * this.progress / 10, 8);
    }

    private void drawSplash(Graphics g)
    {
	GameCanvas.drawImage(g, splashImage, 0, 0);
    }

    private void drawScores(Graphics g)
    {
	int y = 64;
	int pitch = GameCanvas.lineHeight(this.smallFont);
	this.drawBackground(g);
	if (this.useBitmapFont)
	    {
		// The title sits at the top and the five scores from y 64 in 14-pixel steps; the
		// highlighted row ripples with the wave animation.
		this.drawText(g, labels[13], 64, 1, Graphics.TOP | Graphics.HCENTER, false);
		for (int i = 0; i < this.highScores.length; i++)
		    {
			this.drawNumberText(g, String.valueOf(this.highScores[i]), 64, y, Graphics.TOP | Graphics.HCENTER, i == this.highlightIndex);
			y += 14;
		    }
	    }
	else
	    {
		GameCanvas.drawString(g, labels[13], 64, 1, Graphics.TOP | Graphics.HCENTER, 15790320, true);
		for (int i = 0; i < this.highScores.length; i++)
		    {
			if (i == this.highlightIndex)
			    {
				// Without the bitmap font the new score is marked with arrows and a different
				// colour.
				GameCanvas.drawString(g, ">> " + this.highScores[i] + " <<", 64, y, Graphics.TOP | Graphics.HCENTER, 16777215, true);
			    }
			else
			    {
				GameCanvas.drawString(g, String.valueOf(this.highScores[i]), 64, y, Graphics.TOP | Graphics.HCENTER, 15790320, true);
			    }
			y += pitch + 2;
		    }
	    }

	this.arrowSprite.setFrame(0);
	this.arrowSprite.setPosition(0, 152);
	this.arrowSprite.paint(g);
    }

    /**
     * Moves value one step up or down and wraps around: with max 6, value 0 and up pressed it
     * becomes 5; value 5 with down becomes 0. The up and down flags are cleared so a held key
     * moves only one step.
     */
    private int wrapIndex(int max, int value)
    {
	if (upPressed || downPressed)
	    {
		if ((value += (upPressed) ? -1 : 1) < 0)
		    {
			value = max - 1;
		    }
		else if (value >= max)
		    {
			value = 0;
		    }
		this.downPressed = false;
		this.upPressed = false;
	    }
	return value;
    }

    private void drawSettings(Graphics g)
    {
	// Language names are labels 22 to 28 in language order; the music entry shows labels[18] when
	// on and labels[19] when off.
	String[] inserts = new String[]
	    {
		labels[22 + this.pendingLanguage], 
		this.musicEnabled ? labels[18] : labels[19]
	    };
	this.drawBackground(g);
	int y = 64;
	if (this.useBitmapFont)
	    {
		this.drawText(g, labels[6], 64, 1, Graphics.TOP | Graphics.HCENTER, false);
		// Only the first two entries get a value appended; the third is the exit entry.
		for (int i = 0; i < 3; i++)
		    {
			String label = this.settingsMenu[i];
			if (i < 2)
			    {
				label = label + " " + inserts[i];
			    }
			this.drawText(g, label, 64, y, Graphics.TOP | Graphics.HCENTER, i == this.cursor);
			y += 14;
		    }
	    }
	else
	    {
		int pitch = GameCanvas.lineHeight(this.smallFont);
		g.setFont(this.smallFont);
		GameCanvas.drawString(g, labels[6], 64, 1, Graphics.TOP | Graphics.HCENTER, 16777215, true);
		for (int i = 0; i < 3; i++)
		    {
			String label = this.settingsMenu[i];
			if (i < 2)
			    {
				label = label + " " + inserts[i];
			    }
			GameCanvas.drawString(g, label, 64, y, Graphics.TOP | Graphics.HCENTER, (i == this.cursor) ? 15728880 : 16777215, true);
			y += pitch + 2;
		    }
	    }

	this.arrowSprite.setFrame(0);
	this.arrowSprite.setPosition(0, 152);
	this.arrowSprite.paint(g);

	this.arrowSprite.setFrame(1);
	this.arrowSprite.setPosition(117, 152);
	this.arrowSprite.paint(g);
    }

    /**
     * Draws upper-cased text with the bitmap font. BOTTOM and VCENTER move y by 12 or 6, HCENTER
     * and RIGHT move x left by half or all of the measured width. An animated call advances the
     * shared wave one step and paints four copies offset by one pixel around the text before the
     * text itself.
     */
    private void drawText(Graphics g, String text, int anchorX, int anchorY, int anchor, boolean animate)
    {
	text = text.toUpperCase();
	if ((anchor & Graphics.BOTTOM) != 0)
	    {
		anchorY += 12;
	    }
	else
	    {
		if ((anchor & Graphics.VCENTER) != 0)
		    {
			anchorY += 6;
		    }
	    }
	if ((anchor & Graphics.HCENTER) != 0)
	    {
		// Example: a measured width of 41 pixels at x 64 starts the text at 64 - 20 = 44.
		anchorX -= measureText(text) >> 1;
	    }
	else
	    {
		if ((anchor & Graphics.RIGHT) != 0)
		    {
			anchorX -= measureText(text);
		    }
	    }

	if (animate)
	    {
		this.labelPitch = this.labelPitch + 1;
		if (this.labelPitch == 1)
		    {
			this.labelPitch = 0;
			currentWave += 1;
			if (this.currentWave == waveOffsets.length)
			    {
				this.currentWave = 0;
			    }
		    }

		this.drawLetters(g, text, anchorX - 1, anchorY, true);
		this.drawLetters(g, text, anchorX + 1, anchorY, true);
		this.drawLetters(g, text, anchorX, anchorY - 1, true);
		this.drawLetters(g, text, anchorX, anchorY + 1, true);
	    }

	this.drawLetters(g, text, anchorX, anchorY, animate);
    }

    /**
     * Same anchoring and outline scheme as drawText, but for strings made only of '0' to '9',
     * measured and painted with the digit widths and sprite.
     */
    private void drawNumberText(Graphics g, String text, int anchorX, int anchorY, int anchor, boolean animate)
    {
	if ((anchor & Graphics.BOTTOM) != 0)
	    {
		anchorY += 12;
	    }
	else
	    {
		if ((anchor & Graphics.VCENTER) != 0)
		    {
			anchorY += 6;
		    }
	    }
	if ((anchor & Graphics.HCENTER) != 0)
	    {
		anchorX -= measureDigits(text) >> 1;
	    }
	else
	    {
		if ((anchor & Graphics.RIGHT) != 0)
		    {
			anchorX -= measureDigits(text);
		    }
	    }

	if (animate)
	    {
		this.labelPitch = this.labelPitch + 1;
		if (this.labelPitch == 1)
		    {
			this.labelPitch = 0;
			currentWave += 1;
			if (this.currentWave == waveOffsets.length)
			    {
				this.currentWave = 0;
			    }
		    }

		this.drawDigits(g, text, anchorX - 1, anchorY, true);

		this.drawDigits(g, text, anchorX + 1, anchorY, true);

		this.drawDigits(g, text, anchorX, anchorY - 1, true);

		this.drawDigits(g, text, anchorX, anchorY + 1, true);
    	    }

	this.drawDigits(g,text,anchorX,anchorY,animate);
    }

    private final int measureText(String str)
    {
	int width = 0;
	int len = str.length();
	for (int i = 0; i < len; i++)
	    {
		int code = str.charAt(i) - 'A';
		width += code < 0 ? 5 : this.letterWidths[code];
	    }
	return width;
    }

    /**
     * Example: "1000" measures 7 + 10 + 10 + 10 = 37 pixels, so drawNumberText centred at 64
     * starts it at 64 - 18 = 46.
     */
    private final static int measureDigits(String str)
    {
	int width = 0;
	int len = str.length();
	for (int i = 0; i < len; i++)
	    {
		int digit = str.charAt(i) - '0';
		width += digitWidths[digit];
	    }
	return width;
    }

    /**
     * Characters below 'A' only advance x by 5 and paint nothing. With animate each painted letter
     * takes the next wave offset starting after currentWave, wrapping at the table end; otherwise
     * all sit at y.
     */
    private void drawLetters(Graphics g, String str, int x, int y, boolean animate)
    {
	int len = str.length();
	int wave = currentWave;
	for (int i = 0; i < len; i++)
	    {
		int code = str.charAt(i) - 'A';
		if (code < 0)
		    {
			x += 5;
		    }
		else
		    {
			if (animate)
			    {
				wave++;
				if(wave == waveOffsets.length)
				    {
					wave = 0;
				    }
				this.letterSprite.setPosition(x, y + waveOffsets[wave]);
			    }
			else
			    {
				this.letterSprite.setPosition(x, y);
			    }
			this.letterSprite.setFrame(code);
			this.letterSprite.paint(g);
			x += this.letterWidths[code];
		    }
	    }
    }

    /**
     * Each character is taken as a digit frame of the digit sprite; the wave offsets advance per
     * digit as in drawLetters.
     */
    private void drawDigits(Graphics g, String str, int x, int y, boolean animate)
    {
	int len = str.length();
	int wave = currentWave;
	for (int i = 0; i < len; i++)
	    {
		int digit = (str.charAt(i) - '0');
		if (animate)
		    {
			wave++;
			if(wave == waveOffsets.length)
			    {
				wave = 0;
			    }
			this.digitSprite.setPosition(x, y + waveOffsets[wave]);
		    }
		else
		    {
			this.digitSprite.setPosition(x,y);
		    }
		this.digitSprite.setFrame(digit);
		this.digitSprite.paint(g);
    		x += digitWidths[digit];
	    }
    }

    /**
     * Options start at y 64, spaced 14 pixels with the bitmap font or one line of the small font
     * plus 2 otherwise, and the entry at the cursor is animated or coloured. A null title draws no
     * title.
     */
    private void drawMenu(Graphics g, String title, String[] options)
    {
	this.drawBackground(g);
	if (this.useBitmapFont)
	    {
		int y = 64;
		if (title != null)
		    {
			this.drawText(g, title, 64, 1, Graphics.TOP | Graphics.HCENTER, false);
		    }
		for (int i = 0; i < options.length; i++)
		    {
			this.drawText(g, options[i], 64, y, Graphics.TOP | Graphics.HCENTER, i == this.cursor);
			y += 14;
		    }
	    }
	else
	    {
		int y = 64;
		int pitch = GameCanvas.lineHeight(this.smallFont);
		g.setFont(this.smallFont);
		if (title != null)
		    {
			GameCanvas.drawString(g, title, 64, 1, Graphics.TOP | Graphics.HCENTER, 16777215, true);
		    }
		for (int i = 0; i < options.length; i++)
		    {
			GameCanvas.drawString(g, options[i], 64, y, Graphics.TOP | Graphics.HCENTER, (i == this.cursor) ? 15728880 : 16777215, true);
			y += pitch + 2;
		    }
    	    }

	this.arrowSprite.setFrame(0);
	this.arrowSprite.setPosition(0, 152);
	this.arrowSprite.paint(g);

	// Compared by reference, so only the pause menu array gets arrow frame 3 on the right; other
	// menus get frame 1.
	this.arrowSprite.setFrame((options == this.pauseMenu) ? 3 : 1);
	this.arrowSprite.setPosition(117, 152);
	this.arrowSprite.paint(g);
    }

    /**
     * Only state 10 is drawn, as help page 0: either its prepared image or the wrapped text lines.
     */
    private void drawImageScreen(Graphics g)
    {
	if (this.state >= 10 && this.state < 11)
	    {
		if (!this.usePageImages)
		    {
			String[] lines = this.helpPages[this.state - 10];
			g.setFont(this.labelFont);
			this.drawBackground(g);
			int lineHeight = GameCanvas.lineHeight(this.labelFont) + 2;
			// Shift binds after subtraction, so the block is centred on the 160-pixel height: a
			// 14-pixel line height and 4 lines give (160 - 56) >> 1 = 52.
			int y = 160 - lineHeight * lines.length >> 1;
			for (int i = 0;i < lines.length; i++)
			    {
				GameCanvas.drawString(g, lines[i], 64, y + lineHeight * i, Graphics.TOP | Graphics.HCENTER, 16777215, true);
			    }
		    }
		else
		    {
			GameCanvas.drawImage(g, this.helpPageImages[this.state - 10], 0, 0);
		    }
		this.arrowSprite.setFrame(0);
		this.arrowSprite.setPosition(0, 152);
		this.arrowSprite.paint(g);
	    }
    }

    private void drawInfoScreen(Graphics g)
    {
	if (!this.useInfoImage)
	    {
		String[] lines = this.infoText;
		g.setFont(this.labelFont);
		this.drawBackground(g);
		int lineHeight = GameCanvas.lineHeight(this.labelFont) + 2;
		// Same vertical centring as the help text: (160 - lineHeight * lineCount) / 2.
		int y = 160 - lineHeight * lines.length >> 1;
		for (int i = 0; i < lines.length; i++)
		    {
			GameCanvas.drawString(g, lines[i], 64, y + lineHeight * i, Graphics.TOP | Graphics.HCENTER, 16777215, true);
		    }
	    }
	else
	    {
		GameCanvas.drawImage(g, infoImage, 0, 0);
	    }
	this.arrowSprite.setFrame(0);
	this.arrowSprite.setPosition(0, 152);
	this.arrowSprite.paint(g);
    }

    /**
     * Called by the host after update; the title state paints nothing because it lasts only until
     * the next update.
     */
    public final void draw(Graphics graphics)
    {
	switch (this.state)
	    {
	    case STATE_LOADING:
		// Early loading frames clear the screen instead of drawing the bar.
		if (this.progress > 1)
		    {
			this.drawProgress(graphics);
		    }
		else
		    {
			this.host.fillScreen(0);
		    }
		return;
	    case STATE_INTRO:
		this.drawSplash(graphics);
		return;
	    case STATE_TITLE:
		return;
	    case STATE_MAIN_MENU:
		this.drawMenu(graphics, null, this.mainMenu);
		return;
	    case STATE_PAUSE_MENU:
		this.drawMenu(graphics, this.labels[3], this.pauseMenu);
		return;
	    case 5:
		this.drawMenu(graphics, this.labels[2], this.quitMenu);
		return;
	    case STATE_SETTINGS:
		this.drawSettings(graphics);
		return;
	    case STATE_INFO:
		this.drawInfoScreen(graphics);
		return;
	    case STATE_HIGH_SCORES:
		this.drawScores(graphics);
		return;
	    case STATE_PLAYING:
		this.drawGame(graphics);
		return;
	    default:
		this.drawImageScreen(graphics);
		return;
	    }
    }

    /**
     * Input codes 1 to 6 are up, down, left, right, select and back. A direction clears its
     * opposite, and select or back clear all directions so a frame never acts on both. Other codes
     * are ignored.
     */
    public final void setInput(int input, boolean pressed)
    {
	switch (input)
	    {
	    case 1:
		this.upPressed = pressed;
		this.downPressed = false;
		return;
	    case 2:
		this.downPressed = pressed;
		this.upPressed = false;
		return;
	    case 3:
		this.leftPressed = pressed;
		this.rightPressed = false;
		return;
	    case 4:
		this.rightPressed = pressed;
		this.leftPressed = false;
		return;
	    case 5:
		this.selectPressed = pressed;
		this.leftPressed = this.rightPressed = this.upPressed = this.downPressed = false;
		return;
	    case 6:
		this.backPressed = pressed;
		this.leftPressed = this.rightPressed = this.upPressed = this.downPressed = false;
		return;
	    default: 
		return;
	    }
    }

    /**
     * Replaces the back flag with the stage's own flag, so a back press is lost if the stage does
     * not report it.
     */
    public final void checkBackPressed()
    {
	if (this.stage != null)
	    {
		this.backPressed = stage.isBackPressed();
	    }
    }

    /**
     * The effect to start is soundIds[(id & 255) - 1]; id 1 plays the first entry.
     */
    public final void playSound(int id)
    {
	if (this.sfxEnabled && id != -1)
	    {
		this.host.startSound(this.soundIds[(id & 255) - 1], false);
	    }
    }

    public final void loopSound(int soundId)
    {
	if (this.sfxEnabled && soundId != -1)
	    {
		this.host.startSound(this.soundIds[(soundId & 255) - 1], true);
	    }
    }

    public final void stopSound(int soundId)
    {
	if (this.sfxEnabled && soundId != -1)
	    {
		this.host.stopSound(this.soundIds[(soundId & 255) - 1]);
	    }
    }

    /**
     * Each call does one loading step so draw can show the progress bar between steps. Steps below
     * 7 are the stage's own loader, which returns the next step or -1 to quit. Step 7 loads the
     * two music tracks, 8 only advances, 9 loads the texts, and reaching 10 finishes loading and
     * enters initialState. Index, argument or null faults during loading exit the program.
     */
    private void loadStage()
    {
    
	try
	    {
		if (this.progress < 7)
		    {
			this.progress = this.stage.load();
			if (this.progress == -1)
			    {
				this.host.exit();
			    }
		    }
		else
		    {
			switch (this.progress)
			    {
			    case 7:
				this.host.open("music.lump", true);
    
				// The title tune and the game tune are the first and second entries of the music
				// file, with ids 1000 and 1001.
				this.titleMusicId = this.host.loadSound(0);
				this.gameMusicId = this.host.loadSound(0);
				this.host.close();
				// The garbage collector runs between heavy steps to free memory before the next
				// resource loads.
				System.gc();
				this.progress++;
				break;
			    case 8:
				this.progress += 1;
				break;
			    case 9:
				System.gc();
				this.loadTextData();
				System.gc();
				this.progress += 1;
				break;
			    }
		    }
    
		if (this.progress == 10)
		    {
			this.host.finishLoading();
			this.setState(this.initialState);
		    }
	    }
	catch (ArrayIndexOutOfBoundsException err)
	    {
		this.host.exit();
	    }
	catch (IllegalArgumentException err)
	    {
		this.host.exit();
	    }
	catch (NullPointerException err)
	    {
		this.host.exit();
	    }
    }

    /**
     * The old text arrays are dropped before the new file loads so they can be collected first.
     * The menu arrays hold the same String objects as labels, which the update methods rely on for
     * their reference comparisons.
     */
    private void loadTextData()
    {
	quitMenu = null;
	pauseMenu = null;
	mainMenu = null;
	labels = null;
	infoText = null;
	settingsMenu = null;
	helpPages = null;

	labels = loadTextFile(languageIndex);
	this.mainMenu = new String[]
	    {
		this.labels[5], 
		this.labels[6], 
		this.labels[7], 
		this.labels[8], 
		this.labels[13], 
		this.labels[9]
	    };
	this.pauseMenu = new String[]
	    {
		this.labels[4], 
		this.labels[6], 
		this.labels[7], 
		this.labels[2]
	    };
	this.quitMenu = new String[]
	    {
		this.labels[0], 
		this.labels[1]
	    };
	this.settingsMenu = new String[3];
	this.settingsMenu[0] = labels[14];
	this.settingsMenu[1] = labels[15];
	this.settingsMenu[2] = labels[9];
	if (!this.usePageImages)
	    {
		// Help and info text are wrapped to 124 pixels, leaving a 2-pixel margin each side on the
		// 128-pixel screen.
		this.helpPages = new String[1][];
		for (int i = 0; i < this.helpPages.length; i++)
		    {
			this.helpPages[i] = this.wrapText(this.labelFont, this.labels[20 + i], 124, ' ');
		    }
		this.infoText = this.wrapText(this.labelFont, this.labels[21], 124, ' ');
	    }
    }

    /**
     * Skips to the entry for the given language in the text resource, then splits it into trimmed
     * lines in order, blank lines included. Returns null if the file cannot be opened, the entry
     * is empty or a read fails.
     */
    private String[] loadTextFile(int index)
    {
	try
	    {
		if (!this.host.open("txt.bin", true))
		    {
			return null;
		    }
		// each language is a separate entry of the file
		for (int i = 0; i < index; i++)
		    {
			this.host.readResource();
		    }
		
		if (this.host.readResource() == 0)
		    {
			return null;
		    }
    
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.host.resourceBytes));
    
		Vector vector = new Vector();
		int line = 0;
		int pos = 0;
    		String str;
		while ((str = readLine(stream)) != null)
		    {
			if (str != null)
			    {
				vector.addElement(str);
			    }
			line++;
		    }
    
		String[] data = new String[vector.size()];
    
		line = 0;
		while (pos < data.length)
		    {
			data[pos] = (String)vector.elementAt(line);
			pos++;
			line++;
		    }
    
		stream.close();
		stream = null;
	
		this.host.close();
		return data;
	    }
	catch (IOException catchVar)
	    {
		return null;
	    }
    }

    
    /**
     * Reads bytes up to a carriage return, line feed or zero byte, each byte becoming one
     * character from 0 to 255. After a carriage return one more byte is taken as its line feed.
     * The result is trimmed, and a blank line yields an empty string, not null.
     */
    private static String readLine(DataInputStream stream)
    {
	String str = "";
	try
	    {
		char c = '\000';
		while((c = (char)stream.readUnsignedByte()) != '\r' 
		      && c != '\n' && c != '\000')
		    {
			str += c;
		    }
		if(c == '\r')
		    {
			stream.readUnsignedByte();
		    }
		return str.trim();
	    }
	catch (IOException catchVar)
	    {
		// The end of the entry ends the last line too; past it there is none.
		return str.length() > 0 ? str.trim() : null;
	    }
    }

    /**
     * Splits str at separator into words, keeping empty words between repeated separators, then
     * fills lines greedily while the joined width fits wrapWidth. A word starting with '@' ends
     * the current line and is itself dropped, so "@" at the start of a line gives an empty line.
     * An empty string yields one empty line.
     */
    private String[] wrapText(Font font, String str, int wrapWidth, char separator)
    {
	Vector lines = new Vector(10, 10);
	int want = 0;
	 
	String combined = "";
    
	Vector words = new Vector();
    
	StringBuffer strb = new StringBuffer();
	int len;
	if ((len = str.length()) != 0)
	    {
    		for (int i = 0; i < len; i++)
		    {
			if (str.charAt(i) != separator)
			    {
				strb.append(str.charAt(i));
			    }
    
			// The last character also closes a word, so text without a trailing separator keeps
			// its final word.
			if (str.charAt(i) == separator || i == (len - 1))
			    {
				words.addElement(strb.toString());
				strb = new StringBuffer();
			    }
		    }
	    }
	else
	    {
		words.addElement("");
	    }
    
	String[] data = new String[words.size()];
    
	for (int i = 0; i < data.length; i++)
	    {
		data[i] = (String)words.elementAt(i);
	    }
    
	while (want < data.length)
	    {
		combined = "";
		for (int i = want; i < data.length; i++)
		    {
			// a word starting with '@' forces a line break
			if (data[i].startsWith("@"))
			    {
				lines.addElement(combined);
				want = i + 1;
				break;
			    }
    			String aux = combined;
			if (combined.length() > 0)
			    {
				aux += separator;
			    }
    			aux += data[i];
    
			// a word wider than a whole line still takes a line of its own
			if (GameCanvas.textWidth(font, aux) > wrapWidth && combined.length() > 0)
			    {
				lines.addElement(combined);
				want = i;
				break;
			    }
    			else
			    {
				combined = aux;
				if(i == (data.length - 1))
				    {
					lines.addElement(combined);
					want = data.length;
					break;
				    }
			    }
		    }
	    }
    
	String[] lineData = new String[lines.size()];
	lines.copyInto(lineData);
	return lineData;
	}

    /**
     * Reads the 24-byte record written by saveSettings: five 4-byte scores, then sound effects,
     * music and saved-option flags (1 means on) and the language index. Returns false when the
     * store gives no data, leaving defaults to the constructor.
     */
    private boolean loadSettings()
    {
	int cursor = 0;
	int len = this.highScores.length * 4;
	len += 4;
	byte[] data;
	if ((data = host.readSettings(len)) == null)
	    {
		return false;
	    }
    
	// scores are stored as big-endian 32-bit values
	for (int i = 0; i < this.highScores.length; i++)
	    {
		int highScore = 0;
		for (int j = 0; j < 4; j++)
		    {
			byte b = data[cursor + j];
			// Negative bytes are lifted to 0..255 and shifted by (3 - j) * 8. Example: bytes 0, 0,
			// 19, 136 give 19 << 8 | 136 = 5000.
			highScore |= (b < 0 ? (256 + b) : (int)b) << (3 - j << 3);
		    }
		this.highScores[i] = highScore;
		cursor += 4;
	    }
	
	this.sfxEnabled = data[cursor++] == 1;
	this.musicEnabled = data[cursor++] == 1;
	this.savedOption = data[cursor++] == 1;
	this.languageIndex = data[cursor];
    
	return true;
    }

    /**
     * Writes the same layout loadSettings reads, each score split high byte first; 5000 becomes 0,
     * 0, 19, 136. The host's write result is returned.
     */
    private boolean saveSettings()
    {
	int cursor = 0;
	int len = this.highScores.length * 4;
	len += 4;
	byte[] data = new byte[len];
    
	for (int i = 0; i < this.highScores.length; i++)
	    {
		data[cursor++] = (byte)((this.highScores[i] & -16777216) >> 24);
		data[cursor++] = (byte)((this.highScores[i] & 16711680) >> 16);
		data[cursor++] = (byte)((this.highScores[i] & 65280) >> 8);
		data[cursor++] = (byte)(this.highScores[i] & 255);
	    }
    	data[cursor++] = (byte)(sfxEnabled ? 1 : 0);
	data[cursor++] = (byte)(musicEnabled ? 1 : 0);
	data[cursor++] = (byte)(savedOption ? 1 : 0);
	data[cursor]   = (byte)languageIndex;
    
	return host.writeSettings(data);
    }
}

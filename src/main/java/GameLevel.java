/*
 * Runs one play session of a tile-map arcade game: staged asset loading, the per-tick update, the
 * life-loss sequence and drawing. tick dispatches on mode: 1 starts a new game, 0 runs updateGame
 * and 2 runs loseLife, while paint4 draws only in modes 0 and 2. loadStep has to run its seven
 * steps before the first tick or paint4, because startLevel and every draw method use the images
 * it fills. Monsters, hazards, projectiles and pickups are singly linked chains whose heads live
 * here. Times are kept as millisecond stamps whose differences are shifted right by 10, so one
 * round "second" is 1024 ms.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;

public final class GameLevel
{
	/**
	 * Loading step: loadStep runs the case matching this value and then increments it.
	 */
	private int step;
	private GameCanvas loader;
	private Counters counters = new Counters();
	private GameController context;
	/**
	 * 13 rows of 11 tile indices, one byte per tile, filled by loadStep and read by drawMap.
	 */
	private byte[] mapData = new byte[143];
	public Image backdropImage;
	public Image tileSheet;
	public Image monsterSheet;
	public Image timerSheet;
	public Image pointSheet;
	public Image pickupSheet;
	public Image hazardSheet;
	public Image projectileSheet;
	public Image hazardAltSheet;
	public Image monsterAltSheet;
	public Image fxSheet;
	public Image fxAltSheet;
	public Image spriteAltA;
	public Image spriteAltB;
	public Image spriteAltC;
	public Image spriteAltD;
	public Image lifeFrames;
	public Image digitSheet;
	public Image digitAltSheet;
	public Image digitAltSheet2;
	public Image timerFramesSheet;
	public Image sparkSheet;
	/**
	 * Images for plain pickups, indexed by position within a round; levelStep never exceeds 5, so
	 * the index stays in range.
	 */
	private Image[] pickupFrames = new Image[5];
	private Image sparkImage;
	private Player player;							// Player sprite
	private PatrolSprite monsters;								// Monsters list
	private Enemy hazards;								// Hazards list
	private OrbitingSprite projectiles;							// Projectiles list
	private Pickup pickups;								// Pickups list
	private Pickup cursorPickup;
	private AnimatedSprite timerSprite;
	private AnimatedSprite pointSprite;
	private AnimatedSprite lifeSprite;
	private static final int[] SOUND_IDS_HIT = {262, 274, 18};
	private static final int[] SOUND_IDS_BONUS = {276, 20, 20, 20};
	private static final int[] SOUND_IDS_IDLE = {-1, -1};
	private static final int[] SOUND_IDS_ALERT = {-1, -1, -1, -1, -1, -1, -1};
	/**
	 * 0 while playing, 1 when the next tick must start a new game, 2 while the life-loss sequence
	 * runs.
	 */
	private int mode;
	private int subState;
	/**
	 * Round seconds left out of 30, recomputed by updateGame from phaseStart; the value 30 means
	 * the round has just begun.
	 */
	private int timeLeft;
	private static final int[] BASE_SPEEDS = {4, 6, 8, 8};	// Speeds each new game starts from
	private final int[] speeds = new int[4];	// Speed of various sprites
	private boolean scoreDirty = false;
	private boolean timeDirty = false;
	/**
	 * Cleared when a pickup other than the cursor one is taken in phase 1, which cancels that
	 * round's 5000 bonus; set again when a round ends.
	 */
	private boolean canCollect = true;
	private boolean[] spawnedMonsters = new boolean[4];// True if sprite of type #n is present
	private boolean[] spawnedHazards = new boolean[5];	// True if sprite of type #n is present
	/**
	 * Start of the 30-second round clock; resetTimers and the countdown shift it so elapsed time
	 * excludes pauses.
	 */
	private long phaseStart = 0L;
	private long timerStart = 0L;
	private long lastHitTime = 0L;
	private int score = 0;
	/**
	 * First number the countdown shows; updateGame consumes it as it splits it into
	 * countdownDigits.
	 */
	private int pendingBonus;
	private int highScore = 0;
	private int lives = 3;
	private int levelStep = 0;		// Number of pickups in the current round
	private int stage = 0;		// Current stage #
	private int row = 0;			// Number of patrolling monsters
	private int wave = 0;		// Current monster #
	private int loops = 0;	// Number of completed cycles through all waves
	private int phase = 0;		// Bonus mode: 0 none, 1-2 point cursor, 3-4 timed cursor
	private int speedStep = 0;	// Index into speeds, advanced each completed round
	private int scoreDigitCount = 0;
	private int highDigitCount = 0;
	private int timeDigitCount = 0;
	private int timeWidth = 0;
	private int timerFrame = 0;	// Frame of the timer cursor
	private int frameCount = 0;
	private byte[] scoreDigits = new byte[6];
	private byte[] highDigits = new byte[6];
	private byte[] timeDigits = new byte[2];
	/**
	 * Enemy kind for waves 1 to 3, indexed by wave - 1; kind 4 picks the alternate hazard images.
	 */
	private static final int[] monsterKinds = {2, 3, 4};
	private int timeBarX;
	private int animStep;
	private int animState = 0;
	/**
	 * Time bonus waiting to be shown as a second countdown number once the first one finishes.
	 */
	private int pendingScore;
	private int countdownLen;
	private int countdownFrames;
	/**
	 * Four digits are enough: the largest shown value is 5000, and the time bonus is at most 30 *
	 * 100 = 3000.
	 */
	private byte[] countdownDigits = new byte[4];
	private boolean countdownActive = false;
	
	public GameLevel(GameCanvas context1, GameController mainapp1)
	{
		this.loader = context1;
		this.context = mainapp1;
		this.step = 0;
		this.mode = 1;
	}
	
	/**
	 * Each call does one slice of loading and returns the next step number, so a caller can spread
	 * loading across frames. Steps 0 to 6 read images from one stream in a fixed order, so the
	 * order of the nextImage calls must match the order in which the images are stored.
	 */
	public final int loadStep()
	{
		switch (this.step)
		{
		case 0:
			// The map is read whole and copied into mapData; the byte count it returns must not
			// exceed 143.
			this.loader.load("grassy.map", true);
			int i = this.loader.readAll();
			System.arraycopy(this.loader.buffer, 0, this.mapData, 0, i);
			
			this.loader.close();
			// This stream stays open across steps 0 to 6 and is closed only in step 6.
			this.loader.load("gfx.lump", true);
			
			this.backdropImage = this.loader.nextImage();
			this.context.splashImage = this.loader.nextImage();
			this.context.arrowSprite = new AnimatedSprite(this.context.splashImage, 19, 15);
			this.context.frameImage = this.loader.nextImage();
			this.context.letterSprites = new AnimatedSprite(this.context.frameImage, 16, 16);
			
			for (int j = 0; j < 1; j++)
			{
				this.context.stageImages[j] = this.loader.nextImage();
			}
			this.context.helpImage = this.loader.nextImage();
			break;
		case 1:
			this.tileSheet = this.loader.nextImage();
			this.pointSheet = this.loader.nextImage();
			this.timerSheet = this.loader.nextImage();
			this.monsterSheet = this.loader.nextImage();
			this.pickupSheet = this.loader.nextImage();
			break;
		case 2:
			this.sparkImage = this.loader.nextImage();
			for (int j = 0; j < 5; j++)
			{
				this.pickupFrames[j] = this.loader.nextImage();
			}
			break;
		case 3:
			this.digitSheet = this.loader.nextImage();
			this.digitAltSheet = this.loader.nextImage();
			this.digitAltSheet2 = this.loader.nextImage();
			this.lifeFrames = this.loader.nextImage();
			this.timerFramesSheet = this.loader.nextImage();
			break;
		case 4:
			this.spriteAltD = this.loader.nextImage();
			this.spriteAltA = this.loader.nextImage();
			this.spriteAltB = this.loader.nextImage();
			this.spriteAltC = this.loader.nextImage();
			break;
		case 5:
			this.hazardSheet = this.loader.nextImage();
			this.projectileSheet = this.loader.nextImage();
			this.hazardAltSheet = this.loader.nextImage();
			break;
		case 6:
			this.monsterAltSheet = this.loader.nextImage();
			this.fxSheet = this.loader.nextImage();
			this.fxAltSheet = this.loader.nextImage();
			this.sparkSheet = this.loader.nextImage();
			
			// Sprites are built only after every sheet is read; each one gets its own frame width
			// and height.
			this.loader.close();
			this.context.digitSprites = new AnimatedSprite(this.monsterSheet, 13, 16);
			this.timerSprite = new AnimatedSprite(this.timerSheet, 6, 8);
			this.pointSprite = new AnimatedSprite(this.pointSheet, 10, 10);
			this.lifeSprite = new AnimatedSprite(this.digitSheet, 24, 28);
		}
		// The counter keeps growing past 7, and later calls load nothing.
		this.step += 1;
		return this.step;
	}
	
	/**
	 * Puts every counter back to its new-game value and builds the first round: a player, three
	 * plain pickups plus the goal pickup, and one patrolling monster.
	 */
	private void startLevel()
	{
		this.lives = 3;
		this.highDigitCount = 0;
		this.scoreDigitCount = 0;
		this.score = 0;
		this.scoreDirty = true;
		this.timeDirty = true;
		this.subState = 0;
		this.phase = 0;
		this.pendingScore = 0;
		this.countdownActive = false;
		this.animState = 0;
		this.phaseStart = this.timerStart = System.currentTimeMillis();
		this.lastHitTime = 0L;
		this.frameCount = 0;
		// The shown best score starts from the first entry of the controller's high-score table.
		this.highScore = this.context.highScores[0];
		this.stage = 1;
		this.row = 1;
		this.wave = 0;
		this.loops = 0;
		this.speedStep = 0;
		// The speeds are copied, so the growth applied after two loops leaves BASE_SPEEDS
		// unchanged for the next game.
		System.arraycopy(BASE_SPEEDS, 0, this.speeds, 0, this.speeds.length);
		this.timeLeft = 30;
		this.timerFrame = 5;
		
		// Digits are stored least significant first; the do-while stores a single 0 when the value
		// is 0.
		int i = this.highScore;
		do
		{
			this.highDigits[this.highDigitCount] = (byte)(i % 10);
			i /= 10;
			this.highDigitCount += 1;
		} while (i > 0);
		
		for (int j = 0; j < 4; j++)
		{
			this.spawnedMonsters[j] = false;
		}
		for (int j = 0; j < 5; j++)
		{
			this.spawnedHazards[j] = false;
		}
		this.player = new Player(this.loader, this.context, this, this.digitSheet, this.timerFramesSheet);
		this.player.invincible = true;
		
		this.monsters = null;
		this.hazards = null;
		this.projectiles = null;
		this.levelStep = 3;
		
		this.pickups = null;
		// cursorPickup is left on the last plain pickup built, and then the goal pickup, created
		// with true, becomes the head that updateGame handles separately.
		for (int j = 0; j < 3; j++)
		{
			this.pickups = new Pickup(this.loader, this.context, this.pickupFrames[j], this.pickups, this.player, false);
		}
		this.cursorPickup = this.pickups;
		this.pickups = new Pickup(this.loader, this.context, this.pickupSheet, this.pickups, this.player, true);
		
		spawnMonster();
		
		// After the initial monster spawn, stage counts on from 2.
		this.stage += 1;
	}
	
	public static boolean canStart()
	{
		return true;
	}
	
	/**
	 * Rebuilds the clock stamps from the current timeLeft and timerFrame, so elapsed time resumes
	 * where it stopped. For example, with timeLeft 20 the new phaseStart is now - 10240, and (now
	 * - phaseStart) >> 10 gives 10 = 30 - 20. The same reset of lastHitTime also mutes near-miss
	 * alerts for 1200 ms.
	 */
	public final void resetTimers()
	{
		this.lastHitTime = System.currentTimeMillis();
		this.phaseStart = (this.lastHitTime - ((30 - this.timeLeft) << 10));
		this.timerStart = (this.lastHitTime - ((5 - this.timerFrame) << 10));
	}
	
	public final void restart()
	{
		startLevel();
	}
	
	/**
	 * Picks the side from a coin flip for the first monster; after that, left is chosen when the
	 * newest monster's orientation is 0. The slot the new sprite reports is then marked in
	 * spawnedMonsters or spawnedHazards, depending on the side.
	 */
	private void spawnMonster() //spawn monster
	{
		boolean left;
		if (this.monsters == null)
		{
			left = this.context.randomInt(100) < 50;
		}
		else
		{
			left = this.monsters.orientation == 0;
		}
		this.monsters = new PatrolSprite(this.loader, this.context, this.player, left ? this.spriteAltA : this.spriteAltC, left ? this.spriteAltB : this.spriteAltD, this.monsters, this.spawnedMonsters, this.spawnedHazards, left ? 1 : 0, this.speeds[0]);
		if (!left) {
			this.spawnedMonsters[this.monsters.slot] = true;
		} else {
			this.spawnedHazards[this.monsters.slot] = true;
		}
	}
	
	/**
	 * Called only while wave is 1 to 3, so monsterKinds[wave - 1] stays in range. Hazards move at
	 * half the current speed.
	 */
	private void spawnHazard()
	{
		int i = monsterKinds[(this.wave - 1)];
		this.hazards = new Enemy(this.loader, this.context, this.player, this.projectileSheet, i == 4 ? this.hazardAltSheet : this.hazardSheet, this.fxSheet, i == 4 ? this.fxAltSheet : this.monsterAltSheet, this.hazards, this.spawnedMonsters, this.spawnedHazards, i, this.speeds[this.speedStep] >> 1);
		if (i == 2) {
			this.spawnedMonsters[this.hazards.lane] = true;
		} else
		{
			this.spawnedHazards[this.hazards.lane] = true;
		}
	}
	
	/**
	 * Pushes the speed for speedStep into every live sprite: full speed for monsters, half for
	 * hazards, and 25 + 12 * speedStep for projectiles, so speedStep 2 gives 49.
	 */
	private void updateSpeeds()
	{
		for (PatrolSprite localPatrolSprite = this.monsters; localPatrolSprite != null; localPatrolSprite = localPatrolSprite.neighbor) {
			localPatrolSprite.speed = this.speeds[this.speedStep];
		}
		for (Enemy localEnemy = this.hazards; localEnemy != null; localEnemy = localEnemy.partner) {
			localEnemy.speed = (this.speeds[this.speedStep] >> 1);
		}
		for (OrbitingSprite localProjectile = this.projectiles; localProjectile != null; localProjectile = localProjectile.next) {
			localProjectile.speed = (25 + this.speedStep * 12);
		}
	}
	
	/**
	 * One play tick. It runs the countdown state machine, updates the player, checks the pickups,
	 * moves and tests the monsters, hazards and projectiles, and then advances the clocks. Setting
	 * mode to 2 and returning ends the tick right away when the player is caught or time runs out.
	 */
	private void updateGame()
	{
		long l = System.currentTimeMillis();
		if (this.countdownActive) {
			switch (this.animState)
			{
			// Splits pendingBonus into digits and sums their widths so the number can be centred
			// on x 88, half of the 176-pixel screen; returning skips the rest of this tick.
			case 0: 
				this.animStep = 1;
				this.countdownLen = 0;
				this.countdownFrames = 0;
				int i = 0;
				do
				{
					this.countdownDigits[this.countdownLen] = (byte)(this.pendingBonus % 10);
					i += GameController.digitWidths[this.countdownDigits[this.countdownLen]];
					this.pendingBonus /= 10;
					this.countdownLen += 1;
				} while (this.pendingBonus > 0);
				this.timeBarX = (88 - (i >> 1));
				this.animState = 1;
				return;
			// While the digits are on show, both clocks are pinned to now, so the round timer does
			// not run during the display.
			case 1: 
				this.timerStart = l;
				this.phaseStart = l;
				this.timerFrame = 5;
				return;
			// When the first number has finished, a waiting time bonus is moved in and the display
			// starts again from state 0.
			case 2: 
				if (this.pendingScore > 0)
				{
					this.pendingBonus = this.pendingScore;
					this.pendingScore = 0;
					this.animState = 0;
					return;
				}
				break;
			case 3: 
				this.countdownActive = false;
				this.animState = 0;
			}
		}
		// The player is invincible while timeLeft is 30 and becomes vulnerable once two seconds
		// have passed.
		if (this.timeLeft == 30) {
			this.player.invincible = true;
		} else if (30 - this.timeLeft == 2) {
			this.player.invincible = false;
		}
		this.player.update();
		
		// Player centre used in every distance test below.
		int j = this.player.posX + 12;
		int k = this.player.posY + 14;
		Pickup localPickup2 = this.pickups;
		Pickup localPickup1 = null;
		while (localPickup2 != null)
		{
			if (!localPickup2.collected)
			{
				// Plain pickups are any node after the head; a hit means both axis distances to
				// the pickup centre are under 17.
				if ((localPickup1 != null) && (Math.abs(j - (localPickup2.x + 8)) < 17) && (Math.abs(k - (localPickup2.y + 8)) < 17))
				{
					
					if ((this.phase != 0) && (this.canCollect))
					{
						// Taking a pickup other than the cursor one is refused in phases 2 and 4,
						// drops phase 3 to 2, and in phase 1 removes the cursor and cancels the
						// bonus.
						if (localPickup2 != this.cursorPickup)
						{
							if ((this.phase == 2) || (this.phase == 4)) {
								break;
							}
							if (this.phase == 3)
							{
								this.phase = 2;
								this.timerStart = l;
							}
							else
							{
								this.cursorPickup = null;
								this.canCollect = false;
							}
						}
						else
						{
							// Taking the cursor pickup moves the cursor to the next node and
							// restarts the cursor timer.
							this.cursorPickup = localPickup2.next;
							this.timerStart = l;
						}
					}
					this.context.playSfx(SOUND_IDS_HIT[this.context.randomInt(SOUND_IDS_HIT.length)]);
					
					localPickup2.collect(this.sparkImage);
					
					this.score += 100;
					this.scoreDirty = true;
					
					break;
				}
				// The head is the goal pickup. Reaching it while any plain pickup is still linked
				// does nothing, so the round ends only after paint4 has unlinked the last
				// collected pickup.
				if ((localPickup1 == null) && (Math.abs(j - (localPickup2.x + 15)) < 17) && (Math.abs(k - (localPickup2.y + 17)) < 17))
				{
					if (localPickup2.next != null) {
						break;
					}
					// Following the cursor through a whole phase-1 round earns 5000. Each
					// remaining second adds 100, so 12 seconds left adds 1200.
					if ((this.canCollect) && (this.phase == 1))
					{
						this.pendingBonus = 5000;
						this.score += 5000;
						this.scoreDirty = true;
					}
					else
					{
						this.pendingBonus = 0;
					}
					if (this.timeLeft > 0)
					{
						this.pendingScore = (this.timeLeft * 100);
						this.score += this.pendingScore;
						this.scoreDirty = true;
					}
					else
					{
						this.pendingScore = 0;
						this.countdownDigits[0] = 0;
						this.countdownLen = 1;
					}
					// With no 5000 bonus, the time bonus becomes the first and only number shown.
					if ((this.pendingBonus == 0) && (this.pendingScore > 0))
					{
						this.pendingBonus = this.pendingScore;
						this.pendingScore = 0;
					}
					if (this.phase == 1) {
						this.phase = 0;
					} else if (this.phase == 3) {
						this.phase = 2;
					}
					// speedStep climbs by one per round. With levelStep at 3, 4 and 5, the third
					// round takes speedStep to 3, then levelStep reaches 6 and both reset, so
					// speedStep stays within 0 to 3.
					this.speedStep += 1;
					updateSpeeds();
					this.levelStep += 1;
					if (this.levelStep > 5)
					{
						this.levelStep = 3;
						this.speedStep = 0;
						updateSpeeds();
						this.stage += 1;
						
						// After three sets of rounds the wave advances and the cursor phase is
						// armed: 0 becomes 1 and 2 becomes 3.
						if (this.stage > 3)
						{
							if (this.wave < 3) {
								this.stage = 1;
							}
							if (this.phase == 0) {
								this.phase = 1;
							} else if (this.phase == 2) {
								this.phase = 3;
							}
							this.wave += 1;
							if (this.wave > 3)
							{
								this.stage = 3;
								this.loops += 1;
								// On the second pass beyond wave 3 the board is cleared back to
								// one monster, and every speed grows by speeds[0], which is
								// updated first. For example, {4, 6, 8, 8} becomes {8, 14, 16,
								// 16}.
								if (this.loops > 1)
								{
									if (this.phase != 4) {
										this.phase = 2;
									}
									this.stage = 1;
									this.row = 1;
									this.monsters = null;
									this.wave = 0;
									this.hazards = null;
									this.loops = 0;
									this.projectiles = null;
									this.levelStep = 3;
									for (int m = 0; m < this.speeds.length; m++) {
										this.speeds[m] += this.speeds[0];
									}
									for (int m = 0; m < 4; m++) {
										this.spawnedMonsters[m] = false;
									}
									for (int m = 0; m < 5; m++) {
										this.spawnedHazards[m] = false;
									}
									spawnMonster();
								}
								else
								{
									// On the first pass beyond wave 3, a projectile is added
									// instead of a hazard.
									this.projectiles = new OrbitingSprite(this.loader, this.counters, this.context, this.player, this.sparkSheet, this.projectiles, 25);
								}
							}
							else
							{
								spawnHazard();
							}
						}
						else if (this.row < 6)
						{
							this.row += 1;
							spawnMonster();
						}
					}
					// Building the new pickups and starting the countdown both happen before the
					// break, so the next tick begins with the digit display.
					respawnPickups();
					this.countdownActive = true;
					this.canCollect = true;
					break;
				}
			}
			localPickup1 = localPickup2;
			localPickup2 = localPickup2.next;
		}
		// Near-miss alerts are spaced at least 1200 ms apart, and flag stops more than one alert
		// per tick across all three lists.
		boolean flag = l - this.lastHitTime < 1200L;
		boolean bool = this.player.invincible;
		for (PatrolSprite localPatrolSprite = this.monsters; localPatrolSprite != null; localPatrolSprite = localPatrolSprite.neighbor)
		{
			localPatrolSprite.update();
			int i = Math.abs(j - (localPatrolSprite.x + 16));
			int i1 = Math.abs(k - (localPatrolSprite.y + 18));
			// Closer than 17 on both axes catches the player; closer than 24 only sounds an alert.
			if ((!bool) && (i < 17) && (i1 < 17))
			{
				this.mode = 2;
				return;
			}
			if ((!flag) && (i < 24) && (i1 < 24))
			{
				flag = true;
				this.lastHitTime = l;
				this.context.playSfx(SOUND_IDS_ALERT[this.context.randomInt(SOUND_IDS_ALERT.length)]);
			}
		}
		for (Enemy localEnemy = this.hazards; localEnemy != null; localEnemy = localEnemy.partner)
		{
			localEnemy.update();
			int i = Math.abs(j - (localEnemy.x + 10));
			int n = Math.abs(k - (localEnemy.y + 10));
			// Hazards whose phase is 0 never catch the player, but they can still trigger the
			// alert.
			if ((!bool) && (localEnemy.phase != 0) && (i < 17) && (n < 17))
			{
				this.mode = 2;
				return;
			}
			if ((!flag) && (i < 24) && (n < 24))
			{
				flag = true;
				this.lastHitTime = l;
				this.context.playSfx(SOUND_IDS_ALERT[this.context.randomInt(SOUND_IDS_ALERT.length)]);
			}
		}
		for (OrbitingSprite localProjectile = this.projectiles; localProjectile != null; localProjectile = localProjectile.next)
		{
			localProjectile.update();
			int i = Math.abs(j - (localProjectile.x + 16));
			int i2 = Math.abs(k - (localProjectile.y + 18));
			if ((!bool) && (i < 17) && (i2 < 17))
			{
				this.mode = 2;
				return;
			}
			if ((!flag) && (i < 24) && (i2 < 24))
			{
				flag = true;
				this.lastHitTime = l;
				this.context.playSfx(SOUND_IDS_ALERT[this.context.randomInt(SOUND_IDS_ALERT.length)]);
			}
		}
		
		// Clocks advance only when the countdown is not holding them. Elapsed seconds are (now -
		// phaseStart) >> 10, so at 15360 ms elapsed timeLeft becomes 15.
		if (this.animState != 1)
		{
			int i3;
			if ((i3 = (int)(l - this.phaseStart >> 10)) != 30 - this.timeLeft)
			{
				this.timeLeft = (30 - i3);
				this.timeDirty = true;
				if (this.timeLeft < 5) {
					this.context.playSfx(-1);
				}
			}
			// In phases 3 and 4 the cursor timer counts timerFrame down from 5. Passing 5 seconds
			// ends the game round in phase 4, or falls back to phase 2 in phase 3.
			if ((this.phase == 3) || (this.phase == 4))
			{
				int i4;
				if ((i4 = (int)(l - this.timerStart >> 10)) != 5 - this.timerFrame) {
					this.timerFrame = (5 - i4);
				}
				if (i4 > 5) {
					if (this.phase == 4) {
						this.mode = 2;
					} else {
						this.phase = 2;
					}
				}
			}
			// More than 30 elapsed seconds counts as being caught.
			if (i3 > 30) {
				this.mode = 2;
			}
		}
	}
	
	/**
	 * Builds levelStep plain pickups and the goal head in the same layout as startLevel. timeLeft
	 * is zeroed here, and the next updateGame tick outside the countdown recomputes it from
	 * phaseStart.
	 */
	private void respawnPickups()
	{
		this.pickups = null;
		for (int j = 0; j < this.levelStep; j++) {
			this.pickups = new Pickup(this.loader, this.context, this.pickupFrames[j], this.pickups, this.player, false);
		}
		this.cursorPickup = this.pickups;
		this.pickups = new Pickup(this.loader, this.context, this.pickupSheet, this.pickups, this.player, true);
		
		this.timeLeft = 0;
		this.timerFrame = 5;
	}
	
	/**
	 * Life-loss sequence, advanced once per tick: 0 starts the player's dying state and sound, 1
	 * steps the player every second tick until update returns false, and 2 waits 20 ticks before
	 * taking a life. On the last life, the score goes to the high-score table and the controller
	 * state changes; otherwise the round restarts with fresh clocks and pickups.
	 */
	private void loseLife()
	{
		switch (this.subState)
		{
		case 0: 
			this.frameCount = 0;
			this.player.setState(5);
			this.context.stopSfx(-1);
			this.context.playSfx(SOUND_IDS_BONUS[this.context.randomInt(SOUND_IDS_BONUS.length)]);
			this.subState = 1;
			break;
		case 1: 
			this.frameCount += 1;
			if (this.frameCount == 2)
			{
				this.frameCount = 0;
				if (!this.player.update()) {
					this.subState = 2;
				}
			}
			break;
		case 2: 
			this.frameCount += 1;
			if (this.frameCount == 20)
			{
				this.frameCount = 0;
				this.subState = 0;
				this.lives -= 1;
				if (this.lives == 0)
				{
					this.context.addHighScore(this.score);
					this.mode = 1;
					this.context.setState(2);
				}
				else
				{
					this.player.reset();
					this.player.invincible = true;
					this.phaseStart = (this.timerStart = System.currentTimeMillis());
					this.lastHitTime = 0L;
					this.frameCount = 0;
					this.timeLeft = 30;
					this.timerFrame = 5;
					this.timeDirty = true;
					respawnPickups();
					// The new round's cursor can be followed again.
					this.canCollect = true;
					this.mode = 0;
				}
			}
			break;
		}
	}
	
	/**
	 * Draws 13 rows of 11 16-pixel tiles from y 6, filling 176 by 208 pixels. The tile index
	 * selects a 16-pixel row of the sheet.
	 */
	private void drawMap(Graphics paramGraphics)
	{
		int i = 0;
		int j = 6;
		for (int k = 0; k < 13; k++)
		{
			int m = 0;
			for (int n = 0; n < 11; n++)
			{
				int i1;
				// Negative bytes are mapped above 128; for example, -3 becomes 131.
				if ((i1 = this.mapData[(i++)]) < 0) {
					i1 = 128 - i1;
				}
				GameCanvas.drawRegion(paramGraphics, this.tileSheet, 0, i1 << 4, 16, 16, 0, m, j);
				m += 16;
			}
			j += 16;
		}
	}
	
	/**
	 * Paints the 6-pixel bands above and below the map area of the 176 by 220 screen.
	 */
	private void drawFrame(Graphics paramGraphics)
	{
		GameCanvas.fill(paramGraphics, 0);
		paramGraphics.fillRect(0, 0, 176, 6);
		paramGraphics.fillRect(0, 6, 0, 214);
		paramGraphics.fillRect(176, 6, 0, 214);
		paramGraphics.fillRect(0, 214, 176, 6);
	}
	
	/**
	 * Called only when phase is not 0. Points mode animates a 10-pixel sprite centred above the
	 * cursor pickup; timed mode shows the timer frame, 5 down to 0, over the pickup.
	 */
	private void drawCursor(Graphics paramGraphics)
	{
		if (this.cursorPickup == null) {
			return;
		}
		int j = 0;
		int k = 0;
		Object localObject = null;
		switch (this.phase)
		{
		case 1: 
		case 2: 
			localObject = this.pointSprite;
			j = this.cursorPickup.x + 8 - 5;
			k = this.cursorPickup.y - 10;
			((AnimatedSprite)localObject).nextFrame();
			break;
		case 3: 
		case 4: 
			localObject = this.timerSprite;
			j = this.cursorPickup.x + 8 - 3;
			k = this.cursorPickup.y - 8;
			((AnimatedSprite)localObject).setFrame(this.timerFrame);
			break;
		}
		((Layer)localObject).setPosition(j, k);
		((AnimatedSprite)localObject).paint(paramGraphics);
	}
	
	/**
	 * Rebuilds digit arrays only when marked dirty and then draws the lives, the time centred on x
	 * 101, and the score from x 8, all at y 198. Digits are stored least significant first, so
	 * they are drawn in reverse.
	 */
	private void drawScore(Graphics paramGraphics)
	{
		int i = this.score;
		int m = this.timeLeft;
		if (this.scoreDirty)
		{
			this.scoreDirty = false;
			this.scoreDigitCount = 0;
			do
			{
				this.scoreDigits[this.scoreDigitCount] = (byte)(i % 10);
				i /= 10;
				this.scoreDigitCount += 1;
			} while (i > 0);
			// The best score shown follows the current score once it passes it.
			if (this.score > this.highScore) {
				this.highScore = this.score;
			}
		}
		// Time digits are not rebuilt during the life-loss sequence, where timeLeft can drop below
		// 0.
		if ((this.timeDirty) && (this.mode != 2))
		{
			int j = 0;
			this.timeDirty = false;
			this.timeDigitCount = 0;
			do
			{
				this.timeDigits[this.timeDigitCount] = (byte)(m % 10);
				j += GameController.digitWidths[this.timeDigits[this.timeDigitCount]];
				m /= 10;
				this.timeDigitCount += 1;
			} while (m > 0);
			this.timeWidth = j;
		}
		// One life icon every 6 pixels from x 120.
		int k = 120;
		for (int n = 0; n < this.lives; n++)
		{
			this.lifeSprite.setPosition(k, 198);
			this.lifeSprite.paint(paramGraphics);
			k += 6;
		}
		k = 101 - (this.timeWidth >> 1);
		for (int n = this.timeDigitCount - 1; n >= 0; n--)
		{
			this.context.digitSprites.setFrame(this.timeDigits[n]);
			this.context.digitSprites.setPosition(k, 198);
			this.context.digitSprites.paint(paramGraphics);
			k += GameController.digitWidths[this.timeDigits[n]];
		}
		k = 8;
		for (int n = this.scoreDigitCount - 1; n >= 0; n--)
		{
			this.context.digitSprites.setFrame(this.scoreDigits[n]);
			this.context.digitSprites.setPosition(k, 198);
			this.context.digitSprites.paint(paramGraphics);
			k += GameController.digitWidths[this.scoreDigits[n]];
		}
	}
	
	/**
	 * Draws the countdown states. State 1 shows the number for 21 frames, then plays a sound and
	 * moves to state 2. State 2 bursts each digit into one-pixel rows that spread apart until
	 * animStep passes 27, then moves to state 3, which updateGame ends.
	 */
	private void drawCountdown(Graphics paramGraphics)
	{
		int i = this.timeBarX;
		switch (this.animState)
		{
		case 0: 
			this.context.playSfx(SOUND_IDS_IDLE[this.context.randomInt(SOUND_IDS_IDLE.length)]);
			break;
		case 1: 
			i = this.timeBarX;
			for (int j = this.countdownLen - 1; j >= 0; j--)
			{
				this.context.digitSprites.setFrame(this.countdownDigits[j]);
				this.context.digitSprites.setPosition(i, 102);
				this.context.digitSprites.paint(paramGraphics);
				i += GameController.digitWidths[this.countdownDigits[j]];
			}
			this.countdownFrames += 1;
			if (this.countdownFrames > 20)
			{
				this.context.playSfx(-1);
				this.animState = 2;
				break;
			}
			break;
		case 2: 
			if (this.animStep > 27)
			{
				this.animState = 3;
			}
			else
			{
				// Each digit is split into rows that spread apart vertically
				for (int k = this.countdownLen - 1; k >= 0; k--)
				{
					int m = GameController.digitWidths[this.countdownDigits[k]];
					int n = this.countdownDigits[k] << 4;
					int i1 = 2;
					int i2;
					// Rows 2 to 7 above and below the glyph's middle are drawn at 110 minus or
					// plus row * animStep, and stop once the offset passes 110. For example, with
					// animStep 5, row 2 lands at y 100 and 119.
					while ((i1 < 8) && ((i2 = i1 * this.animStep) <= 110))
					{
						GameCanvas.drawRegion(paramGraphics, this.monsterSheet, 0, n + 8 - i1, m, 1, 0, i, 110 - i2);
						GameCanvas.drawRegion(paramGraphics, this.monsterSheet, 0, n + 8 + i1 - 1, m, 1, 0, i, 110 + i2 - 1);
						i1++;
					}
					i += m;
				}
				// animStep runs 1, 3, ..., 27, which gives 14 burst frames.
				this.animStep += 2;
			}
			break;
		}
	}
	
	/**
	 * Draws in modes 0 and 2, back to front: map, pickups, cursor, hazards, player, monsters,
	 * projectiles, countdown, HUD and screen bands.
	 */
	public final void paint4(Graphics paramGraphics)
	{
		Object localObject1;
		switch (this.mode)
		{
		case 0: 
		case 2: 
			drawMap(paramGraphics);
			Pickup localPickup2 = this.pickups;
			Pickup localPickup1 = null;
			// A pickup whose paint returns false is unlinked by pointing the previous node past
			// it, so only the nodes after the head are removed.
			while (localPickup2 != null) {
				if (!localPickup2.paint(paramGraphics))
				{
					localPickup2 = localPickup2.next;
					localPickup1.next = localPickup2;
				}
				else
				{
					localPickup1 = localPickup2;
					localPickup2 = localPickup2.next;
				}
			}
			if (this.phase != 0) {
				drawCursor(paramGraphics);
			}
			Object localObject2 = this.hazards;
			while (localObject2 != null)
			{
				localObject1 = (Enemy)localObject2;
				
				((Enemy)localObject1).paint3(paramGraphics);
				
				
				localObject2 = ((Enemy)localObject1).partner;
			}
			this.player.paint2(paramGraphics);
			
			localObject2 = this.monsters;
			while (localObject2 != null)
			{
				localObject1 = (PatrolSprite)localObject2;
				
				((PatrolSprite)localObject1).paint6(paramGraphics);
				
				
				localObject2 = ((PatrolSprite)localObject1).neighbor;
			}
			localObject2 = this.projectiles;
			while (localObject2 != null)
			{
				localObject1 = (OrbitingSprite)localObject2;
				
				((OrbitingSprite)localObject1).paint5(paramGraphics);
				
				
				localObject2 = ((OrbitingSprite)localObject1).next;
			}
			if (this.countdownActive) {
				drawCountdown(paramGraphics);
			}
			drawScore(paramGraphics);
			drawFrame(paramGraphics);
			break;
		case 1: 
			break;
		}
	}
	
	/**
	 * Called once per frame; mode 1 builds a new game and switches straight to play.
	 */
	public final void tick()
	{
		switch (this.mode)
		{
		case 0: 
			updateGame();
			break;
		case 1: 
			startLevel();
			this.mode = 0;
			break;
		case 2: 
			loseLife();
		}
	}
}

/*
 * Runs one level of a maze game. load() pulls in the map and images a batch at a time, update()
 * advances a three-mode state machine, and paint() draws the current frame. Mode 0 plays, mode 1
 * rebuilds a new game, and mode 2 runs the death animation before restarting the round or ending
 * the game. During play the player pops a chain of bubbles in order while walkers, patrollers and
 * orbiters move about. Each cleared chain adds score, a time bonus and harder enemies. Timing uses
 * System.currentTimeMillis() in 1024 ms seconds, and the draw methods also advance shared bonus
 * state, so updateGame and drawBonus depend on each other.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameStage {

	// level phase
	private int phase = 0;
	private static final int PHASE_WARMUP = 0;
	private static final int PHASE_CHASE_CHARLIE = 1;
	private static final int PHASE_FRENZY = 2;
	private static final int PHASE_STUNNED_CHARLIE = 3;
	private static final int PHASE_STUNNED_BLOB = 4;

	// sound ids, one picked at random per event
	private static final int[] SND_HIT = {-1, -1, -1};
	private static final int[] SND_MISS = {-1, -1, -1, -1};
	private static final int[] SND_IDLE = {-1, -1};
	private static final int[] SND_BUMP = {-1, -1, -1, -1, -1, -1, -1};

	// enemy speed per step; each new game starts from the base speeds
	private static final int[] BASE_SPEEDS = {4, 6, 8, 8};
	/**
	 * Working copy of BASE_SPEEDS. resetLevel resets it and the end of each full cycle raises it
	 * in place, so the constant table keeps its base values.
	 */
	private final int[] speeds = new int[4];

	// core references
	private GameCanvas loader;
	private SineTable sineTable = new SineTable();
	private MenuScreen menu;
	private Player player;
	private Slider walkers;
	private Enemy patrollers;
	private Orbiter flyers;
	private Blob blobs;
	/**
	 * The next bubble the player must touch. It is set to null when a wrong bubble is popped while
	 * chasing, which also clears canHit until a new chain is built.
	 */
	private Blob targetBlob;
	private FrameSprite stunSprite;
	private FrameSprite runSprite;
	private FrameSprite lifeIcon;

	// tile map data
	private byte[] mapData = new byte[80];

	// spawn slot tracking
	private boolean[] columnUsed = new boolean[4];
	/**
	 * columnUsed and rowUsed are handed to each new Slider and Enemy and then marked with its slot
	 * or lane. Only resetLevel and the end of a full cycle clear them.
	 */
	private boolean[] rowUsed = new boolean[5];

	// level config
	private int loadStep;
	/**
	 * 0 plays, 1 makes the next update() call resetLevel, and 2 runs updateDeath. paint draws only
	 * in modes 0 and 2.
	 */
	private int mode;
	private int deathStep;
	private int timeLeft;
	private boolean scoreDirty = false;
	private boolean timeDirty = false;
	private boolean canHit = true;

	// timers (ms, from System.currentTimeMillis())
	private long levelStartMs = 0;
	private long phaseStartMs = 0;
	/**
	 * Time of the last bump sound. Further bumps within 1200 ms of it stay silent.
	 */
	private long hitFlashMs = 0;

	// scoring
	private int score = 0;
	private int pendingScore;
	private int highScore = 0;
	private int lives = 3;
	private int blobCount = 0;

	// difficulty rotation
	private int wave = 0;
	private int stage = 0; // 1-6
	private int subWave = 0; // selects enemy kind
	private int cycle = 0;
	private int stepIndex = 0; // index into speed table

	// HUD render state
	private int scoreDigitCount = 0;
	private int highDigitCount = 0;
	private int timeDigitCount = 0;
	private int timeWidth = 0;
	private int stunSecondsLeft = 0;
	private int frameCounter = 0;
	private byte[] scoreDigits = new byte[6];
	private byte[] highDigits = new byte[6];
	private byte[] timeDigits = new byte[2];

	// sprite sheets and images
	public Image background;
	public Image tileSheet;
	public Image digitImage;
	public Image dizzySheet;
	public Image runSheet;
	public Image endBubble;
	public Image enemyShadow2;
	public Image enemyShadow1;
	public Image enemyShadow2Alt;
	public Image enemyBody2;
	public Image enemyBody1;
	public Image enemyBody2Alt;
	public Image walkerLeft;
	public Image walkerRight;
	public Image walkerUp;
	public Image walkerDown;
	public Image playerUp;
	public Image playerDown;
	public Image playerLeft;
	public Image playerRight;
	public Image playerExplosion;
	public Image orbiterImage;
	private Image[] bubbleFrames = new Image[5];
	private Image popImage;
	/**
	 * Indexed by subWave - 1, so subWave 1 to 3 gives kinds 2, 3 and 4. Kind 2 takes a column slot
	 * and the others take a row slot, and kind 4 uses the Alt images.
	 */
	private static final int[] enemyKinds = {2, 3, 4};
	private int scoreDrawX;
	/**
	 * Vertical spread of the split animation. It starts at 1 and grows by 2 each frame until it
	 * passes 20.
	 */
	private int fadeStep;

	// level bonus display
	private int bonusPhase = 0;
	private static final int BONUS_START = 0;
	private static final int BONUS_SHOW = 1;
	private static final int BONUS_SPLIT = 2;
	private static final int BONUS_DONE = 3;
	/**
	 * Time bonus waiting to be shown as a second pop-up after pendingScore's.
	 */
	private int pendingBonus;
	private int digitCount;
	private int animTicks;
	private byte[] bonusDigits = new byte[4];
	private boolean showingBonus = false;

	/**
	 * Starts in mode 1 so the first update() builds a fresh level. resetLevel uses the loaded
	 * images, so load() must have run all its steps before that.
	 */
	public GameStage(GameCanvas loader, MenuScreen menu) {
		this.loader = loader;
		this.menu = menu;
		loadStep = 0;
		mode = 1;
	}

	/**
	 * Loads one batch per call and returns how many batches are done, seven in all. The gfx.lump
	 * stream opened in step 0 stays open until step 6, so the steps must run in sequence and the
	 * images are read in the exact order they are stored. Calls after step 6 only raise the count.
	 */
	public final int load() {
		switch (loadStep) {
		case 0:
			loader.open("grassy.map", true);
			int mapBytes = loader.readAll();
			// Copies the bytes read into the tile map, which drawMap reads as ten rows of eight
			// tiles.
			System.arraycopy(loader.resourceBytes, 0, mapData, 0, mapBytes);
			loader.close();
			loader.open("gfx.lump", true);
			background = loader.loadImage();
			menu.arrowImage = loader.loadImage();
			menu.arrowSprite = new FrameSprite(menu.arrowImage, 11, 8);
			menu.letterImage = loader.loadImage();
			menu.letterSprite = new FrameSprite(menu.letterImage, 12, 12);
			for (int i = 0; i < 1; i++) {
				menu.helpPageImages[i] = loader.loadImage();
			}
			menu.infoImage = loader.loadImage();
			break;
		case 1:
			tileSheet = loader.loadImage();
			runSheet = loader.loadImage();
			dizzySheet = loader.loadImage();
			digitImage = loader.loadImage();
			endBubble = loader.loadImage();
			break;
		case 2:
			popImage = loader.loadImage();
			for (int i = 0; i < 5; i++) {
				bubbleFrames[i] = loader.loadImage();
			}
			break;
		case 3:
			playerDown = loader.loadImage();
			playerLeft = loader.loadImage();
			playerRight = loader.loadImage();
			playerUp = loader.loadImage();
			playerExplosion = loader.loadImage();
			break;
		case 4:
			walkerDown = loader.loadImage();
			walkerLeft = loader.loadImage();
			walkerRight = loader.loadImage();
			walkerUp = loader.loadImage();
			break;
		case 5:
			enemyShadow2 = loader.loadImage();
			enemyShadow1 = loader.loadImage();
			enemyShadow2Alt = loader.loadImage();
			break;
		case 6:
			enemyBody2 = loader.loadImage();
			enemyBody1 = loader.loadImage();
			enemyBody2Alt = loader.loadImage();
			orbiterImage = loader.loadImage();
			loader.close();
			// These sprites are built only here, after every sheet they cut from has been read.
			menu.digitSprite = new FrameSprite(digitImage, 10, 12);
			stunSprite = new FrameSprite(dizzySheet, 6, 8);
			runSprite = new FrameSprite(runSheet, 8, 8);
			lifeIcon = new FrameSprite(playerDown, 16, 19);
		}
		return ++loadStep;
	}

	/**
	 * Restores a whole new game: lives, score, timers, difficulty counters and speeds. It then
	 * builds the player, a chain of three bubbles headed by the end bubble, and one walker. wave
	 * ends at 2 after that first walker.
	 */
	private void resetLevel() {
		lives = 3;
		highDigitCount = 0;
		scoreDigitCount = 0;
		scoreDirty = true;
		timeDirty = true;
		score = 0;
		deathStep = 0;
		phase = PHASE_WARMUP;
		pendingBonus = 0;
		showingBonus = false;
		bonusPhase = BONUS_START;
		levelStartMs = System.currentTimeMillis();
		phaseStartMs = levelStartMs;
		hitFlashMs = 0;
		frameCounter = 0;
		highScore = menu.highScores[0];
		wave = 1;
		stage = 1;
		subWave = 0;
		cycle = 0;
		stepIndex = 0;
		System.arraycopy(BASE_SPEEDS, 0, speeds, 0, speeds.length);
		timeLeft = 30;
		stunSecondsLeft = 5;
		// Stores the digits least significant first. The do-while still stores one 0 digit for a
		// high score of 0.
		int hs = highScore;
		do {
			highDigits[highDigitCount] = (byte) (hs % 10);
			hs /= 10;
			highDigitCount++;
		} while (hs > 0);
		for (int i = 0; i < 4; i++) {
			columnUsed[i] = false;
		}
		for (int i = 0; i < 5; i++) {
			rowUsed[i] = false;
		}
		player = new Player(loader, menu, this, playerDown, playerExplosion);
		player.flickering = true;
		walkers = null;
		patrollers = null;
		flyers = null;
		blobCount = 3;
		blobs = null;
		// Each new Blob is passed the chain built so far. The last plain bubble made becomes
		// targetBlob, and the end bubble is added last as the head of blobs.
		for (int i = 0; i < 3; i++) {
			blobs = new Blob(loader, menu, bubbleFrames[i], blobs, player, false);
		}
		targetBlob = blobs;
		blobs = new Blob(loader, menu, endBubble, blobs, player, true);
		spawnWalker();
		wave++;
	}

	public static boolean isBackPressed() {
		return true;
	}

	/**
	 * Seconds here are 1024 ms (shift by 10). The start times are set back so the elapsed seconds
	 * match the current timeLeft and stunSecondsLeft. For example, timeLeft 25 puts levelStartMs 5120
	 * ms before now. Setting hitFlashMs to now also silences bump sounds for 1200 ms.
	 */
	public final void syncTimers() {
		hitFlashMs = System.currentTimeMillis();
		levelStartMs = hitFlashMs - ((30 - timeLeft) << 10);
		phaseStartMs = hitFlashMs - ((5 - stunSecondsLeft) << 10);
	}

	public final void restart() {
		resetLevel();
	}

	/**
	 * The first walker takes a random axis and each later one takes the opposite axis of the
	 * newest walker, so column and row walkers alternate.
	 */
	private void spawnWalker() {
		int axis;
		if (walkers == null) {
			axis = menu.randomInt(100) < 50 ? 1 : 0;
		} else {
			axis = walkers.axis == 0 ? 1 : 0;
		}
		walkers = new Slider(loader, menu, player,
				axis == 0 ? walkerUp : walkerLeft,
				axis == 0 ? walkerDown : walkerRight,
				walkers, columnUsed, rowUsed,
				axis, speeds[0]);
		// The slot is marked in columnUsed for axis 0 and in rowUsed otherwise. Slots must stay
		// below 4 and below 5 respectively.
		if (axis == 0) {
			columnUsed[walkers.slot] = true;
		} else {
			rowUsed[walkers.slot] = true;
		}
	}

	/**
	 * Needs subWave between 1 and 3. Patrollers move at half the current step speed, so a speed of
	 * 8 gives 8 >> 1 = 4.
	 */
	private void spawnPatroller() {
		int kind = enemyKinds[subWave - 1];
		patrollers = new Enemy(loader, menu, player,
				enemyShadow1,
				kind == 4 ? enemyShadow2Alt : enemyShadow2,
				enemyBody1,
				kind == 4 ? enemyBody2Alt : enemyBody2,
				patrollers, columnUsed, rowUsed,
				kind, speeds[stepIndex] >> 1);
		if (kind == 2) {
			columnUsed[patrollers.lane] = true;
		} else {
			rowUsed[patrollers.lane] = true;
		}
	}
	/**
	 * Applies stepIndex to every live enemy. Walkers take speeds[stepIndex], patrollers half of
	 * it, and orbiters 25 plus 12 per step, so step 3 gives orbiters 61.
	 */
	private void updateLevelSpeed() {
		for (Slider w = this.walkers; w != null; w = w.partner) {
			w.speed = speeds[stepIndex];
		}
		for (Enemy e = this.patrollers; e != null; e = e.other) {
			e.speed = speeds[stepIndex] >> 1;
		}
		for (Orbiter o = this.flyers; o != null; o = o.previous) {
			o.speed = 25 + stepIndex * 12;
		}
	}

	/**
	 * One play tick: the bonus pop-up state, then the player, bubble touches, enemy moves and
	 * collisions, and finally the clocks. It returns early while a pop-up is set up or shown, and
	 * as soon as a collision switches to mode 2.
	 */
	private void updateGame() {
		long now = System.currentTimeMillis();
		if (showingBonus) {
			switch (bonusPhase) {
			// Splits pendingScore into digits for the centred score pop-up, with 64 as the centre.
			// bonusDigits holds 4 digits, which is enough because bonuses are at most 5000 and
			// 3000.
			case BONUS_START:
				fadeStep = 1;
				digitCount = 0;
				animTicks = 0;
				int w = 0;
				do {
					bonusDigits[digitCount] = (byte) (pendingScore % 10);
					w += MenuScreen.digitWidths[bonusDigits[digitCount]];
					pendingScore /= 10;
					digitCount++;
				} while (pendingScore > 0);
				scoreDrawX = 64 - (w >> 1);
				bonusPhase = BONUS_SHOW;
				return;
			case BONUS_SHOW:
				// Play and the clock stay frozen at now until drawBonus() moves on after 15
				// frames.
				phaseStartMs = now;
				levelStartMs = now;
				stunSecondsLeft = 5;
				return;
			case BONUS_SPLIT:
				if (pendingBonus > 0) {
					pendingScore = pendingBonus;
					pendingBonus = 0;
					bonusPhase = BONUS_START;
					return;
				}
				break;
			case BONUS_DONE:
				showingBonus = false;
				bonusPhase = BONUS_START;
				break;
			}
		}
		// The player flickers for the first two seconds of each round. While flickering, enemy
		// contact does not kill.
		if (timeLeft == 30) {
			this.player.flickering = true;
		} else if (30 - timeLeft == 2) {
			this.player.flickering = false;
		}
		this.player.update();
		// Player centre used in every touch test below. Plain bubbles are tested against their x +
		// 6, y + 6 centre with a 10 pixel box on each axis.
		int px = this.player.posX + 8;
		int py = this.player.posY + 9;
		Blob prev = this.blobs;
		Blob cur = null;
		// The head of blobs, which is the end bubble, is checked while cur is still null. Every
		// later bubble is checked with cur set.
		for (; prev != null; prev = prev.next) {
			if (!prev.dying) {
				// For a plain bubble at x 40, y 30 the centre is 46, 36, so a player centre of 50,
				// 40 touches it.
				if (cur != null && Math.abs(px - (prev.x + 6)) < 10 && Math.abs(py - (prev.y + 6)) < 10) {
					if (phase != PHASE_WARMUP && canHit) {
						// Touching the target moves it to the next bubble and restarts the phase
						// clock. Touching any other bubble drops the target and canHit while
						// chasing, is ignored without a pop in frenzy or the blob stun, and
						// switches the Charlie stun to frenzy.
						if (prev != targetBlob) {
							if (phase == PHASE_FRENZY || phase == PHASE_STUNNED_BLOB) {
								break;
							}
							if (phase == PHASE_STUNNED_CHARLIE) {
								phase = PHASE_FRENZY;
								phaseStartMs = now;
							} else {
								targetBlob = null;
								canHit = false;
							}
						} else {
							targetBlob = prev.next;
							phaseStartMs = now;
						}
					}
					// Every touch that gets here pops its bubble for 100 points, warmup included.
					menu.playSound(SND_HIT[menu.randomInt(SND_HIT.length)]);
					prev.pop(popImage);
					score += 100;
					scoreDirty = true;
					break;
				}
				if (cur == null && Math.abs(px - (prev.x + 11)) < 10 && Math.abs(py - (prev.y + 12)) < 10) {
					// The end bubble counts only after paint() has unlinked every other bubble.
					if (prev.next != null) {
						break;
					}
					// The 5000 bonus is given only while chasing with canHit intact. The time
					// bonus is 100 per second left, so 12 seconds left gives 1200.
					if (canHit && phase == PHASE_CHASE_CHARLIE) {
						pendingScore = 5000;
						score += 5000;
						scoreDirty = true;
					} else {
						pendingScore = 0;
					}
					if (timeLeft > 0) {
						pendingBonus = timeLeft * 100;
						score += pendingBonus;
						scoreDirty = true;
					} else {
						pendingBonus = 0;
						bonusDigits[0] = 0;
						digitCount = 1;
					}
					// Without the 5000 bonus, the time bonus becomes the only pop-up.
					if (pendingScore == 0 && pendingBonus > 0) {
						pendingScore = pendingBonus;
						pendingBonus = 0;
					}
					if (phase == PHASE_CHASE_CHARLIE) {
						phase = PHASE_WARMUP;
					} else if (phase == PHASE_STUNNED_CHARLIE) {
						phase = PHASE_FRENZY;
					}
					// Each clear adds a bubble, 3 then 4 then 5. The step index reaches at most 3
					// before it resets, so speeds needs 4 entries.
					stepIndex++;
					updateLevelSpeed();
					blobCount++;
					// After a 5-bubble chain the chain goes back to 3 and speeds drop to step 0.
					// wave counts these full rounds.
					if (blobCount > 5) {
						blobCount = 3;
						stepIndex = 0;
						updateLevelSpeed();
						wave++;
						// After three rounds, subWave adds a patroller for values 1 to 3, and past
						// 3 it adds one orbiter. wave is then held at 3, so the next round comes
						// straight back here and the second pass clears every enemy and restarts
						// faster.
						if (wave > 3) {
							if (stage < 3) {
								wave = 1;
							}
							if (phase == PHASE_WARMUP) {
								phase = PHASE_CHASE_CHARLIE;
							} else if (phase == PHASE_FRENZY) {
								phase = PHASE_STUNNED_CHARLIE;
							}
							subWave++;
							if (subWave > 3) {
								wave = 3;
								cycle++;
								if (cycle > 1) {
									if (phase != PHASE_STUNNED_BLOB) {
										phase = PHASE_FRENZY;
									}
									wave = 1;
									stage = 1;
									this.walkers = null;
									subWave = 0;
									this.patrollers = null;
									cycle = 0;
									this.flyers = null;
									blobCount = 3;
									// speeds[0] is doubled before the others read it, so
									// {4,6,8,8} becomes {8,14,16,16}.
									for (int j = 0; j < speeds.length; j++) {
										speeds[j] += speeds[0];
									}
									for (int j = 0; j < 4; j++) {
										columnUsed[j] = false;
									}
									for (int j = 0; j < 5; j++) {
										rowUsed[j] = false;
									}
									// The enemy set starts again from a single walker at the
									// raised speed.
									spawnWalker();
								} else {
									this.flyers = new Orbiter(loader, sineTable, menu, this.player, orbiterImage, this.flyers, 25);
								}
							} else {
								spawnPatroller();
							}
						} else if (stage < 6) {
							stage++;
							spawnWalker();
						}
					}
					// A new chain of blobCount bubbles replaces the old one, the pop-up starts,
					// and canHit returns for the new chain.
					rebuildBlobs();
					showingBonus = true;
					canHit = true;
					break;
				}
			}
			cur = prev;
		}
		// Bump sounds play at most once per 1200 ms across all enemies. skipBump also stops a
		// second sound in the same tick.
		int skipBump = now - hitFlashMs < 1200 ? 1 : 0;
		boolean blink = this.player.flickering;
		for (Slider w = this.walkers; w != null; w = w.partner) {
			w.move();
			int dx = Math.abs(px - (w.x + 11));
			int dy = Math.abs(py - (w.y + 12));
			// Contact within 10 pixels kills unless the player flickers. The wider 14 pixel box
			// only makes a sound.
			if (!blink && dx < 10 && dy < 10) {
				mode = 2;
				return;
			}
			if (skipBump == 0 && dx < 14 && dy < 14) {
				skipBump = 1;
				hitFlashMs = now;
				menu.playSound(SND_BUMP[menu.randomInt(SND_BUMP.length)]);
			}
		}
		for (Enemy e = this.patrollers; e != null; e = e.other) {
			e.update();
			int dx = Math.abs(px - (e.posX + 8));
			int dy = Math.abs(py - (e.posY + 8));
			// A patroller in state 0 can bump but never kills.
			if (!blink && e.state != 0 && dx < 10 && dy < 10) {
				mode = 2;
				return;
			}
			if (skipBump == 0 && dx < 14 && dy < 14) {
				skipBump = 1;
				hitFlashMs = now;
				menu.playSound(SND_BUMP[menu.randomInt(SND_BUMP.length)]);
			}
		}
		for (Orbiter o = this.flyers; o != null; o = o.previous) {
			o.update();
			int dx = Math.abs(px - (o.x + 11));
			int dy = Math.abs(py - (o.y + 12));
			if (!blink && dx < 10 && dy < 10) {
				mode = 2;
				return;
			}
			if (skipBump == 0 && dx < 14 && dy < 14) {
				skipBump = 1;
				hitFlashMs = now;
				menu.playSound(SND_BUMP[menu.randomInt(SND_BUMP.length)]);
			}
		}
		// Clocks are skipped while BONUS_SHOW keeps resetting both start times, so the pop-up
		// costs no time.
		if (bonusPhase != BONUS_SHOW) {
			int sec;
			// When the elapsed second changes, timeLeft is recomputed. For example, 7200 ms
			// elapsed gives sec 7 and timeLeft 23, and below 5 seconds left each new second plays
			// a sound.
			if ((sec = (int) (now - levelStartMs >> 10)) != 30 - timeLeft) {
				timeLeft = 30 - sec;
				timeDirty = true;
				if (timeLeft < 5) {
					menu.playSound(-1);
				}
			}
			if (phase == PHASE_STUNNED_CHARLIE || phase == PHASE_STUNNED_BLOB) {
				int phaseSec;
				// stunSecondsLeft counts down from 5 and is used as the stun sprite frame. Once
				// more than 5 seconds have passed, the stun ends.
				if ((phaseSec = (int) (now - phaseStartMs >> 10)) != 5 - stunSecondsLeft) {
					stunSecondsLeft = 5 - phaseSec;
				}
				if (phaseSec > 5) {
					if (phase == PHASE_STUNNED_BLOB) {
						mode = 2;
					} else {
						phase = PHASE_FRENZY;
					}
				}
			}
			// sec first exceeds 30 at 31744 ms, which kills the player.
			if (sec > 30) {
				mode = 2;
			}
		}
	}

	/**
	 * Builds a fresh chain of blobCount plain bubbles under a new end bubble and points targetBlob
	 * at the first plain bubble. blobCount must stay within the 5 bubbleFrames. Setting timeLeft
	 * to 0 makes the next clock check recompute it from levelStartMs.
	 */
	private void rebuildBlobs() {
		blobs = null;
		for (int i = 0; i < blobCount; i++) {
			blobs = new Blob(loader, menu, bubbleFrames[i], blobs, player, false);
		}
		targetBlob = blobs;
		blobs = new Blob(loader, menu, endBubble, blobs, player, true);
		timeLeft = 0;
		stunSecondsLeft = 5;
	}

	/**
	 * Runs one step per update(). It starts the death animation and miss sound, plays the
	 * animation to its end, then waits 15 frames before taking a life. The last life saves the
	 * score and returns to the title with mode 1, and any other life restarts the round.
	 */
	private void updateDeath() {
		switch (deathStep) {
		case 0:
			frameCounter = 0;
			player.setState(5);
			menu.stopSound(-1);
			menu.playSound(SND_MISS[menu.randomInt(SND_MISS.length)]);
			deathStep = 1;
			return;
		case 1:
			frameCounter++;
			// The player animation advances every frame until update() reports it has finished.
			if (frameCounter == 1) {
				frameCounter = 0;
				if (!player.update()) {
					deathStep = 2;
					return;
				}
			}
			break;
		case 2:
			frameCounter++;
			if (frameCounter == 15) {
				frameCounter = 0;
				deathStep = 0;
				lives--;
				if (lives == 0) {
					menu.insertHighScore(score);
					mode = 1;
					menu.setState(MenuScreen.STATE_TITLE);
					return;
				}
				player.reset();
				player.flickering = true;
				levelStartMs = System.currentTimeMillis();
				phaseStartMs = levelStartMs;
				hitFlashMs = 0;
				frameCounter = 0;
				timeLeft = 30;
				stunSecondsLeft = 5;
				timeDirty = true;
				// Only the player, clocks and chain are rebuilt. Enemies, speeds and chain size
				// carry over.
				rebuildBlobs();
				// The new round's cursor can be followed again.
				canHit = true;
				mode = 0;
				break;
			}
			break;
		}
	}

	/**
	 * Draws the 8 by 10 grid of 16 pixel tiles from mapData, row by row. Each id picks a 16 pixel
	 * high cell in a single-column sheet, so id 3 starts at y 48. A negative byte b maps to 128 -
	 * b, so -1 gives 129.
	 */
	private void drawMap(Graphics g) {
		int idx = 0, y = 0;
		for (int r = 0; r < 10; r++) {
			int x = 0;
			for (int c = 0; c < 8; c++) {
				int tileId;
				if ((tileId = mapData[idx++]) < 0) {
					tileId = 128 - tileId;
				}
				GameCanvas.drawRegion(g, tileSheet, 0, tileId * 16, 16, 16, Sprite.TRANS_NONE, x, y);
				x += 16;
			}
			y += 16;
		}
	}

	/**
	 * Marks targetBlob. In chase and frenzy the running sprite steps one frame per paint, and in
	 * the stunned phases the stun sprite shows stunSecondsLeft as its frame. paint skips this in
	 * warmup, the one phase where no sprite is chosen.
	 */
	private void drawCursor(Graphics g) {
		if (targetBlob != null) {
			int x = 0, y = 0;
			Sprite s = null;
			switch (phase) {
			case PHASE_CHASE_CHARLIE:
			case PHASE_FRENZY:
				s = runSprite;
				x = targetBlob.x + 6 - 4;
				y = targetBlob.y - 8;
				s.nextFrame();
				break;
			case PHASE_STUNNED_CHARLIE:
			case PHASE_STUNNED_BLOB:
				s = stunSprite;
				x = targetBlob.x + 6 - 3;
				y = targetBlob.y - 8;
				s.setFrame(stunSecondsLeft);
				break;
			}
			s.setPosition(x, y);
			s.paint(g);
		}
	}

	/**
	 * Rebuilds the score digits only when scoreDirty, and the time digits only when timeDirty
	 * outside mode 2. It then draws life icons 4 pixels apart from x 89, the time centred on x 74
	 * and the score from x 2. Digits are stored least significant first and drawn from the last
	 * index.
	 */
	private void drawHud(Graphics g) {
		Sprite digit;
		int val = this.score;
		int sec = this.timeLeft;
		if (scoreDirty) {
			scoreDirty = false;
			scoreDigitCount = 0;
			do {
				scoreDigits[scoreDigitCount] = (byte) (val % 10);
				val /= 10;
				scoreDigitCount++;
			} while (val > 0);
			if (this.score > highScore) {
				highScore = this.score;
			}
		}
		if (timeDirty && mode != 2) {
			int tw = 0;
			timeDirty = false;
			timeDigitCount = 0;
			do {
				timeDigits[timeDigitCount] = (byte) (sec % 10);
				tw += MenuScreen.digitWidths[timeDigits[timeDigitCount]];
				sec /= 10;
				timeDigitCount++;
			} while (sec > 0);
			timeWidth = tw;
		}

		int lx = 89;
		for (int i = 0; i < lives; i++) {
			lifeIcon.setPosition(lx, 149);
			lifeIcon.paint(g);
			lx += 4;
		}

		// Centres on the summed digit widths, so a total width of 14 starts at x 67.
		int dx = 74 - (timeWidth >> 1);
		for (int i = timeDigitCount - 1; i >= 0; i--) {
			digit = menu.digitSprite;
			digit.setFrame(timeDigits[i]);
			digit.setPosition(dx, 148);
			digit.paint(g);
			dx += MenuScreen.digitWidths[timeDigits[i]];
		}
		int sx = 2;
		for (int i = scoreDigitCount - 1; i >= 0; i--) {
			digit = menu.digitSprite;
			digit.setFrame(scoreDigits[i]);
			digit.setPosition(sx, 148);
			digit.paint(g);
			sx += MenuScreen.digitWidths[scoreDigits[i]];
		}
	}

	/**
	 * Draws the pop-up that updateGame sets up. BONUS_START only plays a sound, BONUS_SHOW paints
	 * the digits at y 74 for 16 frames, and BONUS_SPLIT tears each digit into single pixel rows
	 * that drift apart. The moves to BONUS_SPLIT and BONUS_DONE happen here, so the pop-up
	 * advances only while paint runs.
	 */
	private void drawBonus(Graphics g) {
		int dx = scoreDrawX;
		switch (bonusPhase) {
		case BONUS_START:
			menu.playSound(SND_IDLE[menu.randomInt(SND_IDLE.length)]);
			return;
		case BONUS_SHOW:
			int x = this.scoreDrawX;
			for (int i = digitCount - 1; i >= 0; i--) {
				Sprite digit = menu.digitSprite;
				digit.setFrame(bonusDigits[i]);
				digit.setPosition(x, 74);
				digit.paint(g);
				x += MenuScreen.digitWidths[bonusDigits[i]];
			}
			if (++animTicks > 15) {
				menu.playSound(-1);
				bonusPhase = BONUS_SPLIT;
				return;
			}
			break;
		case BONUS_SPLIT:
			// fadeStep runs 1, 3, up to 19, giving ten split frames before BONUS_DONE.
			if (fadeStep > 20) {
				bonusPhase = BONUS_DONE;
				return;
			}
			// split each digit into rows drifting apart vertically
			for (int i = digitCount - 1; i >= 0; i--) {
				int w = MenuScreen.digitWidths[bonusDigits[i]];
				int off = bonusDigits[i] * 12;
				// Rows 6 - j and 5 + j of the 12 pixel digit cell move away from y 80 by j *
				// fadeStep. With fadeStep 3 and j 2, row 4 goes to y 74 and row 7 to y 85. A row
				// that would move more than 80 pixels is not drawn.
				for (int j = 2; j < 6; j++) {
					int step = j * fadeStep;
					if (step > 80)
						break;
					GameCanvas.drawRegion(g, digitImage, 0, off + (6 - j), w, 1, Sprite.TRANS_NONE, dx, 80 - step);
					GameCanvas.drawRegion(g, digitImage, 0, off + (6 + j - 1), w, 1, Sprite.TRANS_NONE, dx, 80 + step - 1);
				}
				dx += w;
			}
			fadeStep += 2;
			break;
		}
	}

	/**
	 * Draws in layers: map, bubbles, cursor, patrollers, player, walkers, orbiters, then the
	 * pop-up and HUD. Nothing is drawn in mode 1.
	 */
	public final void paint(Graphics g) {
		switch (mode) {
		case 0:
		case 2:
			drawMap(g);
			Blob prev = this.blobs;
			Blob cur = null;
			// unlink blobs that are done drawing
			while (prev != null) {
				// This unlinking is what lets the end bubble become the last one left for
				// updateGame's end check.
				if (!prev.paint(g)) {
					prev = prev.next;
					cur.next = prev;
					continue;
				}
				cur = prev;
				prev = prev.next;
			}
			if (phase != PHASE_WARMUP) {
				drawCursor(g);
			}
			for (Enemy e = this.patrollers; e != null; e = e.other) {
				e.draw(g);
			}
			player.draw(g);
			for (Slider w = this.walkers; w != null; w = w.partner) {
				w.draw(g);
			}
			for (Orbiter o = this.flyers; o != null; o = o.previous) {
				o.draw(g);
			}
			if (showingBonus) {
				drawBonus(g);
			}
			drawHud(g);
			break;
		}
	}
	/**
	 * Mode 1 always passes through resetLevel before play resumes, both on the first call and
	 * after a game over.
	 */
	public final void update() {
		switch (mode) {
		case 0:
			updateGame();
			break;
		case 1:
			resetLevel();
			mode = 0;
			break;
		case 2:
			updateDeath();
			break;
		}
	}
}

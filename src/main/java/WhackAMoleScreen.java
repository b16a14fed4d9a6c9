/*
 * Runs a whack-a-mole game on a nine-hole board, built on BallBoard. countFrame drives a
 * three-state flow held in BallBoard.bannerStart: 1 waits for the start, 2 plays, and 3 shows the
 * result. While playing, pressKey records which holes were struck and how fast, and updateGame
 * closes each timed round, rates and scores it, then opens the next. Each hole carries a level
 * from 0 to slotMax: misses and the hammer raise it and hits lower it, and the level is won once
 * remaining, the sum of all levels, reaches zero. drawBoard and drawFooter render from the same
 * shared state, and drawBoard can also end a round early.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WhackAMoleScreen extends BallBoard {

	/**
	 * Vertical centre of the board, 66 pixels above the bottom edge; offsets are added to it for
	 * each hole's y.
	 */
	private static final int panelOffset = Screen.screenHeight - 66 + 0;

	/**
	 * Colour behind a struck mole, indexed by its speed rating 0 to 3 from speedRating.
	 */
	private static final int[] palette = { 0xdeff83, 0xfffe8d, 0xffd58d, 0xff8d8d };

	/**
	 * Selection weight for pickSlot, indexed by a hole's level, so slotMax must not exceed 5;
	 * fuller holes are picked far more often.
	 */
	private static final int[] holeWeights = { 1, 5, 8, 12, 20, 30 };

	/**
	 * Per-level reaction-time limits; speedRating reads only entries 1 to 3.
	 */
	private short[] thresholds;

	private int timeLimit;

	private int doubleChance;

	private int delayMs;

	private int scoreStep;

	private int spawnChance;

	private int spawnCount;

	private int slotMax;

	private int totalCap;

	private int timeTarget;

	private int mutateChance;

	private int startChance;

	private int maxHits;

	private int penaltyMs;

	private int score;

	private int levelStart;

	/**
	 * Bits 0 to 8 mark holes pressed since the last round closed; updateGame folds them into
	 * hitMask every frame.
	 */
	private int pressedMask;

	private Sprite iconSprite;

	private Sprite holeSprite;

	private Sprite boardSprite;

	private Sprite[] slotSprites = new Sprite[9];

	private int centerX;

	private int centerY;

	/**
	 * Pairs of x, y offsets per hole, relative to centerX and centerY.
	 */
	private short[] offsets;

	private int frames;

	/**
	 * Sum of all slotLevel values; adjustSlot keeps it in step, and zero wins the level.
	 */
	private int remaining;

	private int lastTick;

	private int moleStart;

	private int hitMask;

	private int waitTime;

	private static int[] holeIndex = new int[9];

	// per-slot flags: 1 hit, 2 missed, 4 extra mole, 8 target, 0x10 extra mole already scored
	private static int[] slotState = new int[9];

	private static int[] slotLevel = new int[9];

	private static byte[] slotSpeed = new byte[9];

	/**
	 * Reaction-time scale out of 256; pickHoles drops it to 200 for two-mole rounds, so the same
	 * delay rates faster.
	 */
	private int power;

	private int lastSlot;

	private int labelY;

	private static short maxCombo;

	private Sprite moleSprite;

	private Sprite hammerSprite;

	private int phase;

	/**
	 * Used as the roaming mole's x coordinate when drawn, despite the name.
	 */
	private int sprY;

	private int sprBaseY;

	private int startY;

	private int minY;

	private int maxY;

	private int stepSize;

	/**
	 * Hammer flight progress out of 256; 256 means no hammer is in flight.
	 */
	private int hammerProgress;

	private int hammerX;

	private int hammerY;

	private int targetSlot;

	private int hitX;

	private int hitY;

	private int targetX;

	private int targetY;

	private int sprOffset;

	private int hitCount;

	private Sprite timerSprite;

	private int hudX;

	private int hudY;

	private int lastSeconds = -1;

	private int lastLevel = -1;

	private int lastPercent = -1;

	private int bonusValue;

	private int bonusTimer;

	private static short combo;

	private static int totalHits;

	public void resume() {
		// Plays sound event 1 whenever the screen is resumed.
		super.resume();
		SoundPlayer.playEvent(1);
	}

	public void reset() {
		// Layout values are set before super.reset(), which may read them.
		BallBoard.messageTop = Screen.screenHeight - GMIDlet.images[2].getHeight() - 2 - BallBoard.messageHeight;
		BallBoard.dialogAreaWidth = Screen.screenHeight;
		BallBoard.bannerY = Screen.screenHeight - 4 - BitmapFont.getLineHeight(3);
		labelY = BallBoard.bannerY - 2 - BitmapFont.getLineHeight(4);
		BallBoard.effectMode = 1;
		super.reset();
		initLevel();
	}

	public void onStop() {
		super.onStop();
		// Releases the board image that now() retained for this level.
		Sprite.releaseImage(7 + BallBoard.ballKinds[BallBoard.currentLevel]);
	}

	public void onStart() {
		drawBoard();
	}

	public void countFrame() {
		// In state 3, checkResult runs updateGame as well, so animations keep moving after the
		// round ends.
		switch(BallBoard.bannerStart) {
		case 1:
			checkStart();
			break;
		case 2:
			updateGame();
			break;
		case 3:
			checkResult();
		}
		super.countFrame();
	}

	public void pressKey(int keyState) {
		super.pressKey(keyState);
		if(BallBoard.bannerStart == 2) {
			// Reaction time in ms since the current moles appeared, scaled by power/256; for
			// example, 500 ms at power 200 gives 500*200 >>> 8 = 390.
			int p = (int)System.currentTimeMillis() - moleStart;
			p *= power;
			p >>>= 8;
			// Key codes 49 to 57 are the characters '1' to '9', mapped to holes 0 to 8.
			if(keyState >= 49 && keyState <= 57) {
				int slot = keyState - 49;
				pressedMask |= 1 << slot;
				slotSpeed[slot] = (byte)speedRating(p);
			}
			int before = pressedMask;
			// Direction keys map onto the 3x3 grid: 1 is hole 4, 2 is hole 3, 3 is hole 5, 4 is
			// hole 1 and 5 is hole 7. The keyState bits add the corner holes beside them, for
			// example case 2 with 0x10 adds hole 0.
			switch(GameTimer.keyIndex) {
			case 1:
				pressedMask |= 0x10;
				break;
			case 2:
				pressedMask |= 4 << 1;
				if((GameTimer.keyState & 0x10) != 0)
					pressedMask |= 1;
				if((GameTimer.keyState & 0x20) != 0)
					pressedMask |= 0x40;
				break;
			case 3:
				pressedMask |= 0x20;
				if((GameTimer.keyState & 0x10) != 0)
					pressedMask |= 4;
				if((GameTimer.keyState & 0x20) != 0)
					pressedMask |= 0x100;
				break;
			case 4:
				pressedMask |= 1 << 1;
				if((GameTimer.keyState & 4) != 0)
					pressedMask |= 1;
				if((GameTimer.keyState & 8) != 0)
					pressedMask |= 4;
				break;
			case 5:
				pressedMask |= 0x80;
				if((GameTimer.keyState & 4) != 0)
					pressedMask |= 0x40;
				if((GameTimer.keyState & 8) != 0)
					pressedMask |= 0x100;
			}
			// Holes first pressed through the direction keys are rated by the same reaction time.
			for(int h = 0; h < 9; h++)
				if(((pressedMask & ~before) >> h & 1) != 0)
					slotSpeed[h] = (byte)speedRating(p);
		}
	}

	private void initLevel() {
		// Sets up a fresh level: state 1, elapsed counter at zero, HUD and slot sprites, and the
		// roaming mole's path. now() then loads the level's tables.
		BallBoard.showLevelDialog(0);
		BallBoard.bannerStart = 1;
		score = 0;
		levelStart = GameTimer.elapsed;
		timerSprite = BallBoard.createSprite(2);
		timerSprite.selectVariant(0, 0);
		hudX = Screen.screenWidth - timerSprite.getBoundsRight();
		hudY = 0 - timerSprite.getBoundsTop();
		iconSprite = BallBoard.createSprite(6);
		holeSprite = BallBoard.createSprite(4);
		Sprite template = BallBoard.createSprite(10);
		for(int i = 0; i < 9; i++) {
			Sprite s = new Sprite(template);
			s.scriptFinished = true;
			s.setActive(true);
			s.playing = true;
			// Each slot sprite starts finished, so drawBoard shows it only after updateGame
			// restarts its script.
			slotSprites[i] = s;
		}
		stepSize = 4;
		moleSprite = BallBoard.createSprite(33);
		hammerSprite = BallBoard.createSprite(13);
		sprOffset = hammerSprite.getBoundsLeft();
		int shift = moleSprite.getWidth() >> 1;
		// The roaming mole enters from just off the left edge and stops when its x reaches half
		// its width.
		startY = -moleSprite.getBoundsRight();
		minY = startY;
		maxY = 1 * shift;
		maxCombo = 0;
		BallBoard.pendingLevel = 2;
		totalHits = 0;
		for(int i = 0; i < 6; i++)
			BallBoard.effectY[i] = 0;
		if(OptionsScreen.screenState == 4) {
			// In mode 4 the time limit is set only here, and score is not cleared by now(), so one
			// clock runs across successive levels.
			timeTarget = 2 * BallBoard.ballSizes[0] * 1000;
		}
		now();
	}

	private void now() {
		// Copies the current level's parameters from BallBoard's tables and resets every hole to
		// full. checkResult calls this again to replay or advance without going through initLevel.
		BallBoard.onCommand(BallBoard.ballTypes[BallBoard.currentLevel]);
		thresholds = BallBoard.ballPaths[BallBoard.currentLevel];
		timeLimit = BallBoard.ballWeights[BallBoard.currentLevel];
		doubleChance = BallBoard.ballParamF[BallBoard.currentLevel];
		delayMs = BallBoard.ballParamB[BallBoard.currentLevel] * 1000;
		scoreStep = BallBoard.ballParamC[BallBoard.currentLevel] * 1000;
		spawnChance = BallBoard.ballParamD[BallBoard.currentLevel];
		spawnCount = BallBoard.ballParamE[BallBoard.currentLevel];
		slotMax = BallBoard.ballParamA[BallBoard.currentLevel];
		mutateChance = BallBoard.ballColorA[BallBoard.currentLevel];
		startChance = BallBoard.ballColorB[BallBoard.currentLevel];
		maxHits = BallBoard.ballColorC[BallBoard.currentLevel];
		penaltyMs = BallBoard.ballColorD[BallBoard.currentLevel] * 1000;
		if(OptionsScreen.screenState != 4) {
			timeTarget = BallBoard.ballSizes[BallBoard.currentLevel] * 1000;
			if(OptionsScreen.screenState == 1)
				timeTarget = 1073741823;
		}
		byte b;
		// b picks the board layout, which decides both the board image and the hole offsets.
		Sprite.retainImage(7 + (b = BallBoard.ballKinds[BallBoard.currentLevel]));
		Sprite.refreshImages();
		boardSprite = BallBoard.createSprite(7 + b);
		offsets = BallBoard.startPoints[b];
		centerX = Screen.screenWidth / 2;
		centerY = panelOffset;
		pressedMask = 0;
		hitMask = 0;
		lastTick = GameTimer.elapsed;
		for(int i = 0; i < slotLevel.length; i++) {
			holeIndex[i] = -1;
			slotState[i] = 0;
			slotLevel[i] = slotMax;
		}
		// Every hole starts at slotMax, so remaining and the 100% reference totalCap both start at
		// 9*slotMax.
		remaining = 9 * slotMax;
		totalCap = 9 * slotMax;
		combo = -1;
		BallBoard.bannerActive = false;
		timerSprite.startScript(0, false);
		phase = 0;
		hammerProgress = 1 << 8;		// 256
		if(OptionsScreen.screenState == 1)
			BallBoard.effectCount = 0;
	}

	private void checkStart() {
		// levelStart is reset on leaving the start state, so spawnExtra's delayMs counts from the
		// start of play.
		if(canContinue(levelStart)) {
			levelStart = GameTimer.elapsed;
			startPlaying();
		}
	}

	private void startPlaying() {
		GameTimer.keyIndex = 0;
		BallBoard.bannerStart = 2;
	}

	private void updateGame() {
		boolean running = BallBoard.bannerStart == 2;
		if(running)
			score += GameTimer.delta;
		if(running && remaining <= 0) {
			endRound(3, 1, Screen.texts[34]);
			return;
		}
		int elapsed = score;
		if(running && elapsed > timeTarget && OptionsScreen.screenState != 1) {
			endRound(3, 2, Screen.texts[35]);
			return;
		}
		// Within the round window, only hits on extra moles are handled. Once waitTime has passed
		// (or drawBoard set it to 0), the else branch rates the round, clears the holes and spawns
		// the next.
		hitMask |= pressedMask;
		if(GameTimer.elapsed - lastTick < waitTime) {
			// extra moles hit while the round is still open give a time bonus
			for(int i = 0; i < 9; i++) {
				// An empty slot holds -1, and 1 << -1 shifts by 31, a bit the key handling never
				// sets, so it never counts as hit.
				int hole = holeIndex[i];
				int state = slotState[i];
				boolean allHit = (hitMask & 1 << hole) != 0;
				if(allHit && (state & 4) != 0 && (state & 0x10) == 0) {
					// Adds scoreStep ms to the elapsed counter at once; the 0x10 flag keeps each
					// extra mole from adding it again.
					score += scoreStep;
					slotSprites[i].startScript(0, true);
					slotState[i] |= 0x10;
				}
			}
		} else if(running) {
			// direct ends as the round's rating: the lowest rating among hit targets, or at least
			// 4 once any target is missed or any extra mole is hit. -1 means there were no targets
			// and no wrong hits.
			int direct = -1;
			boolean missed = false;
			int first = 0;
			int usedMask = 0;
			int hits = 0;
			int misses = 0;
			for(int i = 0; i < 9; i++) {
				int hole = holeIndex[i];
				int state = slotState[i];
				usedMask |= 1 << hole;
				boolean allHit = (hitMask & 1 << hole) != 0;
				// Slots are cleared before the new round is picked; -1 marks an empty slot, as at
				// the start of the level.
				holeIndex[i] = -1;
				slotState[i] = 0;
				// A target's hole may differ from its slot when pickHoles mutated it, so the hit
				// check uses hole and the level change uses slot i.
				if((state & 8) != 0) {
					if(allHit) {
						hits++;
						adjustSlot(i, -1);
						slotState[i] |= 1;
						byte rating = slotSpeed[hole];
						// first records the slot whose rating set direct, so point effects appear
						// at that mole; once direct is 4 it never drops back.
						if(direct == -1 || rating < direct && direct < 4) {
							first = i;
							direct = rating;
						}
					} else {
						missed = true;
						misses++;
						adjustSlot(i, 1);
						slotState[i] |= 2;
						direct = Math.max(direct, 4);
					}
				}
				// The miss counter effectY[4] is raised once, through direct, below.
				if((state & 4) != 0 && allHit) {
					missed = true;
					totalHits++;
					direct = Math.max(direct, 4);
				}
			}
			if(direct > -1) {
				BallBoard.showBanner(direct, 1000);
				BallBoard.effectY[direct]++;
				// first stays 0 when a miss set direct, but the effect is drawn only for ratings 0
				// to 2, which only a hit can set.
				int ex = centerX + offsets[2 * first + 0];
				int ey = centerY + offsets[2 * first + 1];
				int pts = 0;
				switch(direct) {
				case 0:
					pts = 20;
					break;
				case 1:
					pts = 10;
					break;
				case 2:
					pts = 5;
				}
				if(pts > 0)
					BallBoard.addEffect(ex, ey, pts);
			}
			// Presses on holes with no mole in this round count as a wrong hit.
			if((hitMask & ~usedMask) != 0) {
				missed = true;
				totalHits++;
				BallBoard.effectY[4]++;
			}
			if(hits > 0)
				BallBoard.playSound(22, 23);
			if(missed)
				BallBoard.playSound(22, 24);
			// combo starts at -1, so the first perfect round makes it 0 and the second perfect
			// round in a row shows the combo message; any rating of 1 or more ends the run.
			if(direct >= 1) {
				maxCombo = (short)Math.max(maxCombo, combo);
				combo = -1;
			} else if(direct > -1 && direct < 1) {
				combo++;
				maxCombo = (short)Math.max(maxCombo, combo);
				if(combo > 0)
					BallBoard.onMessage(OptionsScreen.mainTexts[42], 1073741824);
			}
			if(OptionsScreen.screenState == 4 && direct == 0) {
				// In mode 4 a perfect round gives back penaltyMs of play time, never going below
				// zero elapsed.
				score = Math.max(0, score - penaltyMs);
				addBonus(penaltyMs);
			}
			pressedMask = 0;
			hitMask = 0;
			if(remaining > 0) {
				lastTick = GameTimer.elapsed;
				moleStart = (int)System.currentTimeMillis();
				waitTime = timeLimit;
				// pickHoles returns the target holes so spawnExtra places extras elsewhere.
				spawnExtra(pickHoles());
			}
			int roll = MathUtil.random(0, 100 - 1);
			// The roaming mole appears only after a round with a miss or wrong hit, only if it is
			// not already out, and with startChance percent odds.
			if(missed && phase == 0 && roll < startChance) {
				phase = 1;
				sprY = startY;
				sprBaseY = Screen.screenHeight;
				moleSprite.forcedOrientation = 3;
				moleSprite.startScript(1, false);
			}
		}
		switch(phase) {
		case 1:
			// Phase 1 walks the mole in stepSize pixels a frame up to maxY, then phase 3 loops its
			// throw script. At script tick 6 it launches a hammer at a weighted random hole. After
			// maxHits throws, or once play stops, phase 2 walks it back off screen and phase 0
			// means gone.
			sprY = Math.min(sprY + stepSize, maxY);
			if(sprY == maxY) {
				phase = 3;
				moleSprite.forcedOrientation = 3;
				moleSprite.startScript(2, false);
			}
			hitCount = 0;
			break;
		case 2:
			sprY -= stepSize;
			if(sprY < minY) {
				phase = 0;
			}
			break;
		case 3:
			if(moleSprite.scriptTicks == 6) {
				targetSlot = pickSlot();
				hammerProgress = 0;
				hitX = sprY + moleSprite.getBoundsLeft() - sprOffset;
				hitY = sprBaseY + moleSprite.getBoundsTop();
				targetX = centerX + offsets[2 * targetSlot + 0];
				targetY = centerY + offsets[2 * targetSlot + 1];
				hammerSprite.startScript(0, false);
				hitCount++;
			}
			if(moleSprite.scriptFinished) {
				if(running && hitCount < maxHits) {
					moleSprite.startScript(2, false);
				} else {
					phase = 2;
					moleSprite.forcedOrientation = 1;
					moleSprite.startScript(3, false);
				}
			}
		}
		if(hammerProgress != 256) {
			// 22 per frame means 12 frames to land: 11 steps reach 242, and the 12th is clamped to
			// 256.
			hammerProgress = Math.min(256, hammerProgress + 22);
			hammerX = Screen.lerp(hitX, targetX, hammerProgress);
			hammerY = Screen.lerp(hitY, targetY, hammerProgress);
			if(running && hammerProgress == 256) {
				hammerSprite.startScript(2, false);
				// A landed hammer refills its target hole by one level.
				adjustSlot(targetSlot, 1);
			}
		}
	}

	/**
	 * Moves a hole's level by delta within 0 to slotMax and applies only the real change to
	 * remaining. For example, with slotMax 5 a missed full hole stays at 5 and remaining is
	 * unchanged.
	 */
	private void adjustSlot(int index, int delta) {
		int before = slotLevel[index];
		int after = before + delta;
		after = MathUtil.clamp(after, 0, slotMax);
		slotLevel[index] = after;
		remaining += after - before;
	}

	private int pickHoles() {
		// Never reuses the last round's centre slot; every weight is at least 1, so another slot
		// can always be drawn.
		int center = pickSlot();
		while(center == lastSlot)
			center = pickSlot();
		lastSlot = center;
		power = 1 << 8;		// 256
		int mask = center;
		// With mutateChance percent odds, the target slot shows a random hole's mole and takes
		// that hole's key.
		if(MathUtil.random(0, 100 - 1) < mutateChance)
			mask = MathUtil.random(0, 8);
		holeIndex[center] = mask;
		slotState[center] |= 8;
		int allMask = 1 << center | 1 << mask;
		if(MathUtil.random(0, 100 - 1) < doubleChance) {
			int second = center;
			// Starting at center forces at least one draw, and the second target avoids both holes
			// already in use.
			while(((1 << second) & allMask) != 0)
				second = MathUtil.random(0, 8);
			holeIndex[second] = second;
			slotState[second] |= 8;
			allMask |= 1 << second;
			power = 200;
		}
		BallBoard.playSound(22, 22);
		return allMask;
	}

	private void spawnExtra(int mask) {
		// No extra moles until delayMs after play starts, and then only with spawnChance percent
		// odds per round.
		if(GameTimer.elapsed - levelStart < delayMs)
			return;
		if(MathUtil.random(0, 100 - 1) >= spawnChance)
			return;
		int count = MathUtil.random(1, spawnCount);
		int index = 0;
		while(count > 0) {
			index = pickSlot();
			// Re-draws until it misses every target hole. Picked extras are not added to mask, so
			// the same slot can be drawn twice and fewer than count extras may appear.
			while(((1 << index) & mask) != 0) {
				index = pickSlot();
			}
			holeIndex[index] = index;
			slotState[index] |= 4;
			count--;
		}
	}

	/**
	 * Weighted draw by hole level: a running sum of holeWeights is compared with r. For example,
	 * with every level at 5 the total is 270 and r = 65 passes 30 and 60 and stops below 90 at
	 * slot 2. An r past the first eight sums falls to slot 8.
	 */
	private int pickSlot() {
		int total = 0;
		for(int i = 0; i < 9; i++) {
			int idx = slotLevel[i];
			total += holeWeights[idx];
		}
		int r = MathUtil.random(0, total);
		int sum = 0;
		for(int i = 0; i < 9 - 1; i++) {
			int idx = slotLevel[i];
			sum += holeWeights[idx];
			if(r < sum)
				return i;
		}
		return 9 - 1;
	}

	/**
	 * r is 1 for a cleared board and 2 for time up. In mode 4 a win advances to the next level in
	 * table order, wrapping round, with no text.
	 */
	public void endRound(int type, int r, String text) {
		BallBoard.resetMessages();
		updateStats(r);
		Sprite.releaseImage(7 + BallBoard.ballKinds[BallBoard.currentLevel]);
		if((OptionsScreen.screenState == 4 || OptionsScreen.screenState == 1) && r == 1) {
			if(OptionsScreen.screenState == 4) {
				int n = BallBoard.ballTypes.length;
				BallBoard.currentLevel = (BallBoard.currentLevel + 1) % n;
				text = null;
			}
		}
		// A mole still on screen is sent off, so checkResult waits for phase 0 before showing the
		// dialog.
		if(phase != 0) {
			phase = 2;
			moleSprite.forcedOrientation = 1;
			moleSprite.startScript(3, false);
			BallBoard.dialogSprite.active = false;
		}
		super.enterLevel(type, r, text);
	}

	private static void computeScore() {
		// Points are 20, 10 and 5 for rounds rated 0, 1 and 2, plus 10 per step of the best combo.
		// For example, 3, 2 and 1 such rounds with maxCombo 2 give 60+20+5+20 = 105.
		BallBoard.pendingStage = 20 * BallBoard.effectY[0] + 10 * BallBoard.effectY[1] + 5 * BallBoard.effectY[2] + 10 * maxCombo;
	}

	private static void updateStats(int r) {
		computeScore();
		int hitCount = BallBoard.effectY[0];
		int missCount = BallBoard.effectY[1];
		int bombsHit = BallBoard.effectY[2];
		int bombsMissed = BallBoard.effectY[3];
		int totalMisses = BallBoard.effectY[4];
		// Pairs six labels with effectY 0 to 5; effectY 5 becomes maxCombo.
		BallBoard.stageCursor = 6;
		BallBoard.effectTexts[0] = OptionsScreen.mainTexts[8];
		BallBoard.effectY[0] = hitCount;
		BallBoard.effectTexts[1] = OptionsScreen.mainTexts[9];
		BallBoard.effectY[1] = missCount;
		BallBoard.effectTexts[2] = OptionsScreen.mainTexts[10];
		BallBoard.effectY[2] = bombsHit;
		BallBoard.effectTexts[3] = OptionsScreen.mainTexts[11];
		BallBoard.effectY[3] = bombsMissed;
		BallBoard.effectTexts[4] = OptionsScreen.mainTexts[12];
		BallBoard.effectY[4] = totalMisses;
		BallBoard.effectTexts[5] = OptionsScreen.mainTexts[14];
		BallBoard.effectY[5] = maxCombo;
		// Grade 3 by default. A win with no rating-4 rounds and no wrong hits gives 2; with also
		// no rating-2 or rating-3 rounds, 1; with also no rating-1 rounds, 0.
		BallBoard.pendingLevel = 3;
		if(r == 1 && totalMisses == 0 && totalHits == 0) {
			BallBoard.pendingLevel = 2;
			if(bombsMissed == 0 && bombsHit == 0) {
				BallBoard.pendingLevel = 1;
				if(missCount == 0)
					BallBoard.pendingLevel = 0;
			}
		}
	}

	private void checkResult() {
		updateGame();
		if(phase != 0)
			return;
		BallBoard.dialogSprite.active = true;
		if(!canExit(BallBoard.bannerTime))
			return;
		// In modes 4 and 1 a win goes straight into the next level, or the same level again,
		// without leaving the screen.
		boolean replay = (OptionsScreen.screenState == 4 || OptionsScreen.screenState == 1) && BallBoard.bannerSlot == 1;
		if(replay) {
			now();
			startPlaying();
		} else {
			setPending(BallBoard.bannerSlot);
			updateStats(BallBoard.bannerSlot);
		}
	}

	private void drawBoard() {
		int i;
		BallBoard.drawBackground();
		Graphics g = GMIDlet.graphics;
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		boardSprite.selectVariant(0, 0);
		boardSprite.draw(centerX, centerY);
		for(i = 0; i < 9; i++) {
			int level;
			if((level = slotLevel[i]) > 0) {
				boardSprite.selectVariant(1, i * 5 + (level - 1));
				boardSprite.draw(centerX, centerY);
			}
		}
		// Mole animation runs from lastTick: frames 0 to 2 over the first 150 ms, frame 2 held,
		// and frames 3 to 5 over the last 150 ms of timeLimit; frame 6 or more hides it. For
		// example, with timeLimit 1000, elapsed 80 gives frame 1 and elapsed 920 gives 3 + 70/50 =
		// 4.
		int elapsed = GameTimer.elapsed - lastTick;
		int frameMs = 50;
		int earlyEnd = frameMs * 3;
		int lateStart = timeLimit - frameMs * 3;
		int cells = 0;
		for(i = 0; i < 9; i++) {
			int x = centerX + offsets[2 * i + 0];
			int y = centerY + offsets[2 * i + 1];
			int idx = holeIndex[i];
			int state = slotState[i];
			int s = slotLevel[i];
			boolean hit = (hitMask & 1 << idx) != 0;
			int frame;
			if((state & 8) != 0) {
				cells |= 1 << idx;
				frame = 2;
				if(elapsed < earlyEnd)
					frame = elapsed / frameMs;
				else if(elapsed > lateStart)
					frame = 3 + (elapsed - lateStart) / frameMs;
				if(frame < 6) {
					boolean hasMole = hit;
					int variant = idx;
					if(hasMole) {
						// A struck target uses the variant 18 places on, frame 0, with a rectangle
						// in its rating's colour drawn between two passes of the sprite.
						variant += 9 * 2;
						frame = 0;
					}
					byte k;
					if(hasMole) {
						k = slotSpeed[idx];
						holeSprite.selectVariant(variant, frame);
						g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
						g.setColor(palette[k]);
						holeSprite.selectedFragment = -1;
						holeSprite.draw(x, y);
						g.fillRect(x + holeSprite.getBoundsLeft(), y + holeSprite.getBoundsTop(), x + holeSprite.getBoundsRight() - (x + holeSprite.getBoundsLeft()), y + holeSprite.getBoundsBottom() - (y + holeSprite.getBoundsTop()));
						holeSprite.selectedFragment = 1;
						holeSprite.draw(x, y);
					} else {
						holeSprite.selectVariant(variant, frame);
						holeSprite.draw(x, y);
					}
				}
			}
			if(!hit && (state & 4) != 0) {
				frame = 2;
				if(elapsed < earlyEnd)
					frame = elapsed / frameMs;
				else if(elapsed > lateStart)
					frame = 3 + (elapsed - lateStart) / frameMs;
				if(frame < 6) {
					holeSprite.selectVariant(9 + idx, frame);
					holeSprite.draw(x, y);
				}
			}
			Sprite sp = slotSprites[i];
			if(!sp.scriptFinished) {
				sp.update();
				sp.draw(x, y);
			}
			// The hit and miss icons play once after a round is rated, since state flags 1 and 2
			// are set only then; they are skipped when the level change was clamped away.
			if((s > 0) & ((state & 1) != 0)) {
				frames = iconSprite.getVariantCount(0);
				frame = elapsed / 50;
				if(frame < frames) {
					iconSprite.selectVariant(0, frame);
					iconSprite.draw(x, y);
				}
			}
			if((s < slotMax) & ((state & 2) != 0)) {
				frames = iconSprite.getVariantCount(1);
				frame = elapsed / 50;
				if(frame < frames) {
					iconSprite.selectVariant(1, frame);
					iconSprite.draw(x, y);
				}
			}
		}
		// Once every target hole has been hit, the round window closes and the next updateGame
		// rates it at once.
		if(cells != 0 && (cells & hitMask) == cells) {
			waitTime = 0;
		}
		if(BallBoard.bannerStart == 2 && BallBoard.bannerActive && combo > 0) {
			int zeroW = BitmapFont.measureChar(4, '0');
			int labelW = BitmapFont.measureText(4, OptionsScreen.mainTexts[13]);
			int xComboLabel = (Screen.screenWidth - labelW - 2 * zeroW) / 2;
			BitmapFont.drawText(4, OptionsScreen.mainTexts[13], xComboLabel, labelY - 8, 0);
			BitmapFont.drawNumber(4, combo, xComboLabel + (labelW + zeroW) + 5, labelY - 8, 0);
		}
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		BallBoard.drawEffects();
		if(phase != 0) {
			g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
			moleSprite.update();
			moleSprite.draw(sprY, sprBaseY);
			if((hammerProgress < 256) | (hammerSprite.scriptIndex == 2 && !hammerSprite.scriptFinished)) {
				hammerSprite.update();
				hammerSprite.draw(hammerX, hammerY);
			}
		}
	}

	public void drawFooter() {
		if(BallBoard.dialogState != 0)
			return;
		int x = 0;
		int y = 0;
		int panelW = Screen.screenWidth;
		int panelH = Screen.screenHeight;
		boolean full = true;
		Graphics g = GMIDlet.graphics;
		g.setClip(x, y, panelW, panelH);
		Image font = GMIDlet.images[8];
		int textY = y + BallBoard.sceneHeight - BallBoard.digitHeight - 2;
		if(OptionsScreen.screenState != 1) {
			// Whole seconds left, shown as m:ss with a single minute digit; for example, 75 s
			// shows 1:15. Under 10 s the timer sprite switches to script 1.
			int time = Math.max(0, (timeTarget - score) / 1000);
			if(BallBoard.bannerStart == 2) {
				if(time < 10) {
					if(timerSprite.scriptIndex != 1)
						timerSprite.startScript(1, false);
				} else if(timerSprite.scriptIndex != 0) {
					timerSprite.startScript(0, false);
				}
				timerSprite.update();
			}
			int percent = 100 - 100 * remaining / totalCap;
			drawFrame(x);
			if(full || lastSeconds != time) {
				lastSeconds = time;
				int minutes = time / 60 % 10;
				BallBoard.charBuffer[0] = (char)(48 + minutes);
				BallBoard.charBuffer[1] = ':';
				int seconds = time % 60;
				BallBoard.charBuffer[2] = (char)(48 + seconds / 10);
				BallBoard.charBuffer[3] = (char)(48 + seconds % 10);
				int drawX = hudX - 4;
				BallBoard.drawNumber(font, "0123456789/%:+", BallBoard.charBuffer, 4, drawX, textY, 0x8);
			}
		}
		g.setClip(x, y, panelW, panelH);
		timerSprite.draw(hudX, hudY);
		// Share of the board cleared; for example, with totalCap 45 and remaining 30 it is 100 -
		// 3000/45 = 34.
		int percent = 100 - 100 * remaining / totalCap;
		if(full || lastPercent != percent) {
			lastPercent = percent;
			int len = MathUtil.formatInt(percent, 10, BallBoard.charBuffer, 0);
			BallBoard.charBuffer[len++] = '%';
			font = GMIDlet.images[7];
			int drawX = panelW / 2 + BallBoard.digitWidth;
			BallBoard.drawNumber(font, "0123456789/%:+", BallBoard.charBuffer, len, drawX, textY, 8);
		}
		computeScore();
		if(full || lastLevel != BallBoard.pendingStage) {
			lastLevel = BallBoard.pendingStage;
			int len = MathUtil.formatInt(BallBoard.pendingStage, 10, BallBoard.charBuffer, 0);
			BallBoard.drawNumber(GMIDlet.images[6], "0123456789/%:+", BallBoard.charBuffer, len, 2, textY, 4);
		}
		// The +N bonus from addBonus stays on screen for 10 footer draws.
		if(bonusTimer > 0) {
			bonusTimer--;
			font = GMIDlet.images[6];
			int drawX = x + panelW;
			int drawY = y + BallBoard.sceneHeight;
			BallBoard.charBuffer[0] = '+';
			int len = 1;
			if(bonusValue >= 10)
				BallBoard.charBuffer[len++] = (char)(48 + bonusValue / 10);
			BallBoard.charBuffer[len++] = (char)(48 + bonusValue % 10);
			BallBoard.drawNumber(font, "0123456789/%:+", BallBoard.charBuffer, len, drawX, drawY, 8);
		}
		super.drawFooter();
	}

	private void addBonus(int ms) {
		// Stored in whole seconds for the +N display.
		bonusValue = ms / 1000;
		bonusTimer = 10;
	}

	/**
	 * Lower is faster: a scaled delay below thresholds[1] rates 0, and one at or above
	 * thresholds[3] rates 3. For example, if thresholds 1 to 3 were 300, 600 and 900, a delay of
	 * 450 would rate 1.
	 */
	private int speedRating(int delay) {
		if(delay < thresholds[1])
			return 0;
		else if(delay < thresholds[2])
			return 1;
		else if(delay < thresholds[3])
			return 2;
		return 3;
	}

}

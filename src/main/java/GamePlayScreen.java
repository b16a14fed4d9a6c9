/*
 * Runs one round of a tower-stacking play mode. A carrier swings a block between two side targets
 * at random heights, and a tap releases the block. The block falls with a linear speed plus a
 * quadratic gravity term and lands against one of the recorded tower lines, checked from the top
 * down. countFrame dispatches on bannerStart: state 4 waits and then calls startRound, state 5
 * runs updateRunning every frame, and state 6 runs updateEnd until the carrier is parked. After
 * that it replays or records results. Lines live in the parallel arrays lineX, lineScreenX and
 * lineScreenY, counted by lineNumber, while static hit, miss and chain counters feed computeScore,
 * saveResults and the HUD drawn by drawFooter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GamePlayScreen extends BallBoard {
    // ============================================
    // FIELD VARIABLES
    // ============================================

    private static int perfectHits;
    private static int goodHits;
    private static int okHits;
    private static int missHits;
    private static int lostBlocks;
    private static int launchCount;
    private static int crashCount;
    /**
     * Quadratic fall term in pixels per second squared: a flight of t ms adds gravity*t*t/1000000
     * pixels, so after 1000 ms a block has fallen 80 extra pixels.
     */
    private static int gravity = 80;
    /**
     * Percent chance, compared with a 0..99 roll, that a freshly loaded block is flagged as left-
     * or right-hanging.
     */
    private int specialChance;
    private int baseSpeed;
    private int swingSpeed;
    private int speedUp;
    private int swingWidth;
    private int driftSpeed;
    private int dropSpeed;
    /**
     * Always odd (1 + 2*n); the number of sway positions the hanging block cycles through. A value
     * of 1 turns sway and horizontal drift off.
     */
    private int stepCount;
    /**
     * Scales swayPhase into sway positions, per hundred frames.
     */
    private int swayRate;
    /**
     * Initial downward speed of a split-off piece, 1.5 times dropSpeed; for example dropSpeed 60
     * gives 90.
     */
    private int splitDropSpeed;
    private int timeLimit;
    private int maxLines;
    /**
     * Limits that scoreForOffset checks in order; the index of the first limit above the landing
     * ratio is the landing grade.
     */
    private short[] thresholds;
    /**
     * How many lines below the active top line the camera keeps at the bottom edge of the screen.
     */
    private int lineLookback;
    private int depthLinesFrom;
    private int depthLinesTo;
    private int slideChance;
    private int aeroBaseSpeed;
    private int aeroChance;
    private int hazardChance;
    private int splitChance;
    private int strayChance;
    private int slipChance;
    /**
     * Milliseconds played this round, accumulated only in the running state; hazard hits and
     * perfect landings can subtract from it.
     */
    private int playTime;
    private int stateTimer;
    private int hudLeft;
    private int hudTop;
    private Sprite timerHud;
    private Sprite blockSprite;
    private int blockLeft;
    private int blockBottom;
    private int blockTop;
    private Sprite hazardSprite;
    /**
     * Time a slide or hazard last started or ended. A new hazard needs 10 seconds to pass since
     * then.
     */
    private int lastActionTime;
    /**
     * 0 absent, 1 flying across, 2 playing its hit animation, 3 leaving upward.
     */
    private int hazardState;
    private int hazardX;
    private int hazardY;
    private int lastHazardX;
    private int hazardStep;
    private Sprite playerSprite;
    private Sprite dropSprite;
    private Sprite swingSprite;
    private Sprite backdropSprite;
    private Sprite ropeSprite;
    private int dropDrawX;
    private int dropDrawY;
    /**
     * Horizontal speed of the split-off piece, set to minus half the main block's drift.
     */
    private int dropAccelX;
    private int dropAccelY = 5;
    private int dropStartX;
    private int dropStartY;
    /**
     * Set when the loaded block will shed a second piece from its own position on release; it also
     * makes swayPhase advance twice per frame.
     */
    private boolean leftHanging;
    /**
     * Set when the carrier will shed a second piece from its offset on release; it also makes the
     * carrier swing at speedUp.
     */
    private boolean rightHanging;
    private Sprite aeroSprite;
    private int aeroX;
    private int aeroY;
    private int aeroSpeed;
    private int aeroRange;
    private int aeroMargin;
    /**
     * While set, the aero sprite carries the block across the screen instead of the swinging
     * carrier, and the swing interpolation is frozen.
     */
    private boolean aeroActive;
    private Sprite slideSprite;
    private int slideX;
    private int slideY;
    private int slideStep = 4;
    /**
     * 0 absent, 1 sliding in, 4 parked, 2 leaving up and right, 3 falling after being hit.
     */
    private int slideState;
    private int slideStartTime;
    private int slideHeight;
    private int slideOffset;
    private int swingFromX;
    private int swingFromY;
    private int swingStep;
    private int swingOffset;
    private int swingLeft;
    private int swingRight;
    private int swingPivotOffset;
    private int hookOffset;
    private int swingLeftTarget;
    private int swingRightTarget;
    /**
     * Interpolation parameter from 0 to 256; the carrier counts as arrived at 256, which drives
     * most of the state changes.
     */
    private int swingProgress;
    private int swingX;
    private int swingY;
    private int swingToX;
    private int swingToY;
    private int swingDirection;
    private boolean roundActive;
    private int dropX;
    private int dropY;
    private int dropStartTime;
    private int dropSpeedX;
    private int dropSpeedY;
    private int dropBaseX;
    private int dropBaseY;
    private int swayPhase;
    private int swayFrames;
    /**
     * True while the carrier still holds a block that can be launched. It goes false on launch and
     * back to true when the carrier returns to its parked spot above the screen.
     */
    private boolean waitingLaunch;
    /**
     * True while the released block is falling, and also while its landing, miss or hit script
     * plays; it is cleared when that script finishes.
     */
    private boolean droppingBlock;
    /**
     * True while a split-off piece is falling; it also blocks new launches and new hanging flags.
     */
    private boolean dropInProgress;
    /**
     * Start of the current collapse. Marked lines are removed one second later, and drawLines
     * times their break-up animation from here.
     */
    private int collapseStart;
    private int collapseCount;
    private boolean collapsing;
    private Sprite lampSprite;
    /**
     * Signed landing grade of each line, with 100 marking a line that is collapsing; holds up to
     * 100 lines.
     */
    private int[] lineX = new int[100];
    /**
     * World X of each line's landing point.
     */
    private int[] lineScreenX = new int[100];
    /**
     * World Y of each line, growing upward; drawing uses screenHeight - (worldY - scrollY).
     */
    private int[] lineScreenY = new int[100];
    private int baseX;
    private int baseY;
    private int towerX;
    private int towerY;
    /**
     * Half the block size; two landed blocks touch when their centres are 2*blockHalf apart, and a
     * line's height is 2*blockHalf.
     */
    private int blockHalf;
    private int towerBlockTop;
    /**
     * Camera position, eased each frame toward offsetX and offsetY by at most 1 pixel horizontally
     * and 4 pixels vertically.
     */
    private int scrollX;
    private int scrollY;
    private int offsetX;
    private int offsetY;
    private int scrollOffset;
    /**
     * Running sum of signed landing grades; collapsed lines have their grades taken back out.
     */
    private int totalOffset;
    private int lastLandTime;
    private int lineNumber;
    private boolean lastWasHit;
    private static int captionY;
    /**
     * Longest run of consecutive clean landings this round; it feeds the score at 10 points per
     * step.
     */
    private static short bestChain;
    /**
     * Starts at -1, so the first clean landing makes it 0 and the "chain" caption only appears
     * from the second one on.
     */
    private static short chainCount;
    private int lastShownSeconds = -1;
    private int lastScore = -1;
    private int lastShownLines = -1;
    /**
     * Bonus seconds shown in the "+N" popup.
     */
    private int scorePopX;
    /**
     * Frames the popup stays visible; drawFooter counts it down.
     */
    private int scorePopUp;

    // ============================================
    // METHODS
    // ============================================

    public void onStop() {
        super.onStop();
        // Releases sprite image slot 2 after the base class has stopped.
        Sprite.releaseImage(2);
    }

    public void reset() {
        // Layout values for the base class are set before super.reset and initState run.
        messageTop = 4;
        dialogAreaWidth = Screen.screenHeight;
        bannerY = Screen.screenHeight / 2;
        // Places the chain caption two pixels plus one font-4 line above the banner.
        captionY = bannerY - 2 - BitmapFont.getLineHeight(4);
        effectMode = 1;
        super.reset();
        initState();
    }

    public void onStart() {
        drawFrame();
    }

    public void countFrame() {
        // bannerStart 4 waits for the start delay, 5 is live play and 6 is the wind-down after
        // endRound.
        switch (bannerStart) {
            case 4:
                updateWaitStart();
                break;
            case 5:
                updateRunning();
                break;
            case 6:
                updateEnd();
                break;
            default:
                break;
        }
        super.countFrame();
    }

    private void initState() {
        // Counters are static, so they are zeroed here at the start of every round.
        showLevelDialog(1);
        bannerStart = 4;
        playTime = 0;
        stateTimer = GameTimer.elapsed;
        bestChain = 0;
        // -1 so that the first clean landing starts the chain at 0.
        chainCount = -1;
        launchCount = 0;
        perfectHits = 0;
        goodHits = 0;
        okHits = 0;
        missHits = 0;
        lostBlocks = 0;
        crashCount = 0;
        playerSprite = createSprite(12);
        swingSprite = createSprite(11);
        backdropSprite = createSprite(16);
        ropeSprite = createSprite(13);
        dropSprite = createSprite(14);
        timerHud = createSprite(2);
        slideSprite = createSprite(15);
        slideSprite.selectVariant(0, 0);
        // The slide's horizontal bound is kept for computing where the slide parks.
        slideHeight = slideSprite.getBoundsLeft();
        slideOffset = slideSprite.getBoundsTop();
        blockSprite = createSprite(17);
        int left = 0;
        int bottom = 0;
        blockLeft = left - blockSprite.getBoundsLeft();
        blockBottom = bottom + blockSprite.getBoundsBottom();
        blockTop = blockBottom - blockSprite.getBoundsTop();
        hazardSprite = createSprite(35);
        lampSprite = createSprite(41);
        lampSprite.setActive(true);
        lampSprite.playing = true;
        lampSprite.selectVariant(0, 0);
        timerHud.selectVariant(0, 0);
        // Anchors the timer HUD to the bottom-right corner of the screen.
        hudLeft = Screen.screenWidth - timerHud.getBoundsRight();
        hudTop = Screen.screenHeight - timerHud.getBoundsBottom();
        timerHud.startScript(0, false);
        swayPhase = 0;
        // Number of frames in the hanging block's sway animation; updateSwing centres its choice
        // on the middle frame.
        swayFrames = playerSprite.getVariantCount(0);
        swingSprite.selectVariant(0, 0);
        swingLeft = -swingSprite.getBoundsLeft();
        swingRight = swingSprite.getBoundsRight();
        swingPivotOffset = -swingSprite.getBoundsTop() / 2;
        // The block hangs hookOffset pixels below the carrier's position.
        hookOffset = swingSprite.getBoundsBottom();
        // Parking distance above the screen top; a carrier at Y = -swingOffset is fully out of
        // view together with its block.
        swingOffset = hookOffset + 2 * playerSprite.getBoundsBottom();
        aeroSprite = createSprite(36);
        aeroSprite.selectVariant(0, 0);
        // Distance the aero must move past either edge before its pass counts as finished.
        aeroRange = -aeroSprite.getBoundsLeft();
        aeroMargin = aeroSprite.getBoundsRight();
        aeroY = -aeroSprite.getBoundsTop();
        aeroSprite.startScript(0, false);
        loadLevel();
    }

    private void loadLevel() {
        // Every per-level parameter below is read from the base class tables indexed by
        // currentLevel.
        onCommand(shooterIds[currentLevel]);
        maxLines = shooterTimeouts[currentLevel] + 1;
        // Seconds to milliseconds.
        timeLimit = shooterLimits[currentLevel] * 1000;
        swingSpeed = shooterMinA[currentLevel];
        baseSpeed = shooterMinB[currentLevel];
        // Faster swing used while a right-hanging block is carried, 1.5 times the level's swing
        // speed.
        speedUp = 3 * shooterMinA[currentLevel] / 2;
        swingWidth = shooterMaxA[currentLevel];
        specialChance = shooterMaxB[currentLevel];
        slideChance = shooterSpeeds[currentLevel];
        driftSpeed = shooterCounts[currentLevel];
        dropSpeed = shooterColors[currentLevel];
        swayRate = shooterTypes[currentLevel];
        splitDropSpeed = dropSpeed * 3 / 2;
        thresholds = shooterAngles[currentLevel];
        lineLookback = shooterVisible[currentLevel];
        depthLinesFrom = shooterMaxDelay[currentLevel];
        depthLinesTo = shooterMinDelay[currentLevel];
        aeroBaseSpeed = shooterBalloonLimit[currentLevel];
        aeroChance = shooterExtraA[currentLevel];
        hazardChance = shooterExtraB[currentLevel];
        splitChance = shooterExtraC[currentLevel];
        strayChance = shooterExtraD[currentLevel];
        slipChance = shooterExtraE[currentLevel];
        // Forces an odd count, so a sway always has a middle position.
        stepCount = 1 + 2 * shooterExtraF[currentLevel];
        if (OptionsScreen.screenState == 1) {
            // Mode 1 has no real time limit; updateRunning also skips the timeout in this mode.
            timeLimit = 1073741823;
        }
        if (OptionsScreen.screenState == 4) {
            // Mode 4 always uses twice the first level's limit.
            timeLimit = 2 * shooterLimits[0] * 1000;
        }
        short[] levelShape = shooterStarts[currentLevel];
        roundActive = false;
        droppingBlock = false;
        dropInProgress = false;
        baseX = Screen.screenWidth / 2;
        baseY = -10;
        towerX = baseX;
        // The tower base sits 20 pixels plus the lamp sprite's bottom bound above baseY.
        towerY = baseY + 20 + lampSprite.getBoundsBottom();
        blockHalf = lampSprite.getBoundsBottom();
        towerBlockTop = lampSprite.getHeight() - 1;
        lineX[0] = 0;
        lineScreenX[0] = towerX;
        lineScreenY[0] = towerY;
        lineNumber = 1;
        collapseCount = 0;
        collapsing = false;
        scrollX = 0;
        scrollY = 0;
        slideState = 0;
        lastActionTime = GameTimer.elapsed;
        int center = Screen.screenWidth / 2;
        // swingWidth is a percentage of the distance from the centre toward each side. For
        // example, centre 120, swingLeft 20 and swingWidth 50 give a left target of 120 -
        // 50*100/100 = 70.
        swingLeftTarget = center - swingWidth * (center - swingLeft) / 100;
        swingRightTarget = center + swingWidth * (center - swingRight) / 100;
        if (OptionsScreen.screenState == 1) {
            effectCount = 0;
        }
    }

    private void updateWaitStart() {
        // Waits until the base class allows play to continue, measured from the time the state was
        // entered.
        if (canContinue(stateTimer)) {
            stateTimer = GameTimer.elapsed;
            startRound();
        }
    }

    private void startRound() {
        // Clears any key press from the wait so that it cannot launch a block right away.
        GameTimer.keyIndex = 0;
        bannerStart = 5;
        waitingLaunch = true;
        roundActive = true;
        dropInProgress = false;
        droppingBlock = false;
        swingSprite.startScript(0, false);
        ropeSprite.startScript(0, false);
        swingProgress = 0;
        swingStep = baseSpeed;
        swingFromX = Screen.screenWidth / 2;
        // The carrier starts parked above the screen at the centre and swings down toward a random
        // side.
        swingFromY = -swingOffset;
        // Picks -1 or +1.
        swingDirection = MathUtil.random(0, 1) * 2 - 1;
        swingToY = randomDropHeight();
        if (swingDirection > 0) {
            swingToX = swingRightTarget;
        } else {
            swingToX = swingLeftTarget;
        }
        swingX = swingFromX;
        swingY = swingFromY;
        leftHanging = false;
        rightHanging = false;
        playerSprite.paletteIndex = 0;
        swingSprite.paletteIndex = 0;
        lineNumber = 1;
        if (stepCount > 1) {
        }
    }

    // Random swing depth between the level's two depth limits, measured above the current top line
    private int randomDropHeight() {
        int margin = 4 * blockHalf + hookOffset;
        // Screen Y of the current top line. Each line is 2*blockHalf tall, so with blockHalf 10,
        // hookOffset 6, depth limits 5 and 2 and topLineY 300, the height comes from random(154,
        // 214).
        int topLineY = Screen.screenHeight - (lineScreenY[lineNumber - 1] - scrollY);
        return MathUtil.random(topLineY - depthLinesFrom * 2 * blockHalf - margin,
                topLineY - depthLinesTo * 2 * blockHalf - margin);
    }

    private void updateRunning() {
        int screenWidth = Screen.screenWidth;
        int screenHeight = Screen.screenHeight;
        // In state 6 this is 0: the timer stops, the end checks and the tap input are skipped, and
        // no new swing legs start, but the carrier, aero, slide and hazard keep moving.
        int running = (bannerStart == 5) ? 1 : 0;

        // ── Timer and line count checks ──
        if (running != 0) {
            this.playTime += GameTimer.delta;
        }
        // Lines still waiting to collapse do not count toward the goal.
        if (running != 0 && (lineNumber - collapseCount >= maxLines)) {
            endRound(6, 1, Screen.texts[34]);
            return;
        }
        int elapsed = this.playTime;
        // In mode 1 the timeout never fires.
        if (running != 0 && (elapsed > timeLimit && OptionsScreen.screenState != 1)) {
            endRound(6, 2, Screen.texts[35]);
            return;
        }

        // ── Aero projectile movement and state ──
        if (aeroActive) {
            aeroX += aeroSpeed;
            // The pass ends once the aero is aeroRange beyond the edge it is heading to.
            if ((((aeroSpeed > 0 && aeroX > screenWidth + aeroRange) || (aeroSpeed < 0 && aeroX < -aeroRange)) ? 1 : 0) != 0) {
                System.out.println("Game2.evolveGame2Play: AERO FINISHED");
                aeroActive = false;
                if (running != 0) {
                    // If the block was never launched, the aero turns around and crosses again
                    // from the opposite edge. For example, speed -6 becomes +6, with a start at
                    // -2*aeroMargin.
                    if (waitingLaunch) {
                        aeroActive = true;
                        playSound(25, 28);
                        if (aeroSpeed < 0) {
                            aeroSpeed = -aeroSpeed;
                            aeroX = -2 * aeroMargin;
                            aeroSprite.forcedOrientation = 1;
                        } else {
                            aeroSpeed = -aeroSpeed;
                            aeroX = screenWidth + 2 * aeroMargin;
                            aeroSprite.forcedOrientation = 3;
                        }
                    } else {
                        // The block was launched during the pass, so a new block is loaded and the
                        // swing restarts from the parked spot.
                        waitingLaunch = true;
                        swingProgress = 0;
                        swingStep = baseSpeed;
                        swingDirection = MathUtil.random(0, 1) * 2 - 1;
                        swingFromX = screenWidth / 2;
                        swingFromY = -swingOffset;
                        swingToX = (swingDirection > 0) ? swingRightTarget : swingLeftTarget;
                        swingToY = randomDropHeight();
                    }
                }
            }
        } else {
            // ── Swing pendulum animation ──
            swingProgress = Math.min(256, swingProgress + swingStep);
            this.swingX = Screen.lerp(swingFromX, swingToX, swingProgress);
            swingY = Screen.lerp(swingFromY, swingToY, swingProgress);
        }

        // ── Swing cycle completed, direction reversal ──
        if (running != 0 && swingProgress == 256) {
            playSound(25, 25);
            if (waitingLaunch) {
                // Still holding: the carrier reverses toward the other side target at a new random
                // height, faster while a right-hanging block is carried.
                swingProgress = 0;
                swingStep = (rightHanging) ? speedUp : swingSpeed;
                swingDirection = -swingDirection;
                swingFromX = swingToX;
                swingFromY = swingToY;
                swingToX = (swingDirection > 0) ? swingRightTarget : swingLeftTarget;
                swingToY = randomDropHeight();
            } else {
                // The carrier has returned to its parked spot after a launch, so a new block is
                // loaded and the random events are rolled.
                waitingLaunch = true;
                GameTimer.keyIndex = 0;
                swingProgress = 0;
                swingStep = baseSpeed;
                swingDirection = MathUtil.random(0, 1) * 2 - 1;
                swingFromX = screenWidth / 2;
                swingFromY = -swingOffset;
                swingToX = (swingDirection > 0) ? swingRightTarget : swingLeftTarget;
                swingToY = randomDropHeight();

                // ── Slide in (construction rail) ──
                if (slideState == 0 && hazardState == 0 && lineNumber >= 5) {
                    int slideRoll = MathUtil.random(0, 99);
                    if (GameTimer.elapsed - slideStartTime > 10000 && slideRoll < slideChance) {
                        playSound(25, 32);
                        slideState = 1;
                        slideSprite.selectVariant(0, 0);
                        // Enters from beyond the right edge, near the bottom of the screen.
                        slideX = screenWidth - slideSprite.getBoundsLeft();
                        slideY = screenHeight - (3 * blockHalf) - slideOffset;
                        slideSprite.forcedOrientation = 1;
                        slideSprite.startScript(0, false);
                        lastActionTime = GameTimer.elapsed;
                    }
                }

                // ── Airplane / blimp hazard ──
                if (slideState == 0 && hazardState == 0 && lineNumber >= 5 && GameTimer.elapsed - lastActionTime > 10000) {
                    int randomValue = MathUtil.random(0, 99);
                    if (randomValue < hazardChance) {
                        playSound(25, 31);
                        hazardState = 1;
                        hazardSprite.forcedOrientation = 3;
                        hazardSprite.selectVariant(0, 0);
                        hazardX = hazardSprite.getBoundsLeft();
                        hazardY = (screenHeight / 2) - hazardSprite.getBoundsTop();
                        lastActionTime = GameTimer.elapsed;
                        hazardSprite.startScript(0, false);
                        hazardStep = 6;
                        // Airplane comes from the right
                        if ((randomValue & 1) != 0) {
                            hazardX = screenWidth - hazardSprite.getBoundsLeft();
                            hazardStep = -6;
                            hazardSprite.forcedOrientation = 1;
                        }
                    }
                }

                // ── Aero swap event ──
                int aeroRoll = MathUtil.random(0, 99);
                // Forced whenever a slide is sliding in or a hazard is flying; otherwise a roll
                // below aeroChance starts it.
                aeroActive = (slideState == 1 || hazardState == 1 || aeroRoll < aeroChance);
                if (aeroActive) {
                    playSound(25, 28);
                    aeroSpeed = aeroBaseSpeed;
                    // While the hazard flies, the aero always comes from the left
                    if (hazardState != 1 && (aeroSpeed & 1) != 0) {
                        aeroSpeed = -aeroSpeed;
                        aeroX = screenWidth + 2 * aeroMargin;
                        aeroSprite.forcedOrientation = 3;
                    } else {
                        aeroX = -2 * aeroMargin;
                        aeroSprite.forcedOrientation = 1;
                    }
                } else {
                    swingSprite.startScript(lastWasHit ? 2 : 1, false);
                }

                // ── Split/merge hanging blocks ──
                leftHanging = false;
                rightHanging = false;
                int specialRoll = MathUtil.random(0, 99);
                if (!dropInProgress && specialRoll < specialChance) {
                    // An even roll under specialChance gives a right-hanging block when no aero
                    // flies. Otherwise the block is left-hanging, but only when sway is enabled.
                    // With specialChance 30, a roll of 12 gives right, a roll of 13 gives left,
                    // and 40 gives neither.
                    if (!aeroActive && (specialRoll & 1) == 0) {
                        rightHanging = true;
                        swingStep = speedUp;
                        playSound(25, 30);
                    } else if (stepCount != 1) {
                        leftHanging = true;
                        playSound(25, 30);
                    }
                }
                playerSprite.paletteIndex = (leftHanging) ? 1 : 0;
                swingSprite.paletteIndex = (rightHanging) ? 1 : 0;
            }
        }

        // ── Collapse (crash) animation timer ──
        if (collapsing && GameTimer.elapsed - collapseStart > 1000) {
            collapsing = false;
            for (int index = lineNumber - 1; index >= 0 && lineX[index] == 100; index--) {
                lineNumber--;
            }
            collapseCount = 0;
        }

        // ── Touch input and projectile launch ──
        boolean busy = droppingBlock | dropInProgress | collapsing;
        if (waitingLaunch && !busy) {
            int pointer = GameTimer.keyIndex;
            // The stored key is consumed whatever it was; only the value 1 launches.
            GameTimer.keyIndex = 0;
            if (pointer == 1) {
                int blockX = this.swingX;
                // The block hangs hookOffset below the carrier, or sits at the aero's position
                // while the aero carries it.
                int blockY = swingY + hookOffset;
                if (aeroActive) {
                    blockX = aeroX;
                    blockY = aeroY;
                }
                // Converts the sprite origin to the block centre using the player sprite's bounds.
                int launchX = blockX + playerSprite.getBoundsLeft() + blockHalf;
                int launchY = blockY + playerSprite.getBoundsTop() + blockHalf;
                // A block whose centre is off screen cannot be released; the tap is simply used
                // up.
                if (launchX >= 0 && launchX <= screenWidth && launchY >= 0 && launchY <= screenHeight) {
                    // Player launches block
                    launchCount++;
                    waitingLaunch = false;
                    int launched = 1;
                    dropInProgress = false;
                    droppingBlock = true;
                    ropeSprite.startScript(0, false);
                    dropStartTime = GameTimer.elapsed;
                    dropSpeedY = dropSpeed;
                    dropBaseX = launchX;
                    dropBaseY = launchY;
                    dropSpeedX = 0;
                    // Drift sign follows the sway parity used in updateSwing. With swayRate 50,
                    // swayPhase 30 and stepCount 3: 1500/100 = 15, 15/3 = 5, which is odd, so the
                    // drift is negative.
                    if (stepCount != 1) {
                        dropSpeedX = driftSpeed;
                        if ((((swayRate * swayPhase) / 100 / stepCount & 1) != 0 ? 1 : 0) != 0) {
                            dropSpeedX = -dropSpeedX;
                        }
                    }
                    // After a launch the carrier heads back to its parked spot at base speed.
                    swingProgress = 0;
                    swingStep = baseSpeed;
                    swingFromX = this.swingX;
                    swingFromY = swingY;
                    swingToX = screenWidth / 2;
                    swingToY = -swingOffset;
                    // A hanging flag sheds a second piece that falls on its own path. It drifts
                    // opposite the block at half its speed and starts at splitDropSpeed.
                    if (leftHanging || rightHanging) {
                        dropInProgress = true;
                        if (leftHanging) {
                            leftHanging = false;
                            playerSprite.paletteIndex = 0;
                            dropStartX = blockX;
                            dropStartY = blockY;
                        } else {
                            rightHanging = false;
                            swingSprite.paletteIndex = 0;
                            // A right-hanging piece leaves from a fixed 19-pixel offset down and
                            // right of the carrier.
                            dropStartX = this.swingX + 19;
                            dropStartY = swingY + 19;
                        }
                        dropSprite.startScript(0, false);
                        dropAccelX = -dropSpeedX / 2;
                        dropAccelY = splitDropSpeed;
                    }
                }
            }
        }

        // ── Camera scroll toward current line ──
        int lineIndex = lineNumber - collapseCount - 1;
        int lineIndexBack = lineNumber - collapseCount - 1 - lineLookback;
        if (lineIndexBack < 0) {
            offsetX = lineScreenX[lineIndex] - screenWidth / 2;
            offsetY = 0;
        } else {
            offsetX = lineScreenX[lineIndex] - screenWidth / 2;
            offsetY = lineScreenY[lineIndexBack];
        }
        // Moves at most 1 pixel horizontally and 4 pixels vertically per frame, easing the view.
        int stepX = MathUtil.clamp(offsetX - scrollX, -1, 1);
        int stepY = MathUtil.clamp(offsetY - scrollY, -4, 4);
        scrollX += stepX;
        scrollY += stepY;
        // Runs after the scroll update, so landing tests use this frame's camera.
        updateSwing();

        // ── Drop/construction collision ──
        // A slide that is already falling (3) is not hit again.
        if (droppingBlock && slideState != 0 && slideState != 3 && Sprite.collides(slideSprite, slideX, slideY, ropeSprite, dropX, dropY)) {
            // The slide starts falling, and the block plays its hit script, which ends the drop
            // once it finishes.
            slideSprite.forcedOrientation = 1;
            slideSprite.startScript(2, false);
            slideState = 3;
            ropeSprite.startScript(2, false);
            if (slideState != 2) {
                showBanner(0, 1000);
            }
        }

        // ── Slide state machine ──
        switch (slideState) {
            case 1: {
                // Slide in
                int stopX = screenWidth / 2 + blockHalf - slideHeight;
                slideX = Math.max(slideX - slideStep, stopX);
                if (slideX == stopX) {
                    slideState = 4;
                    slideSprite.forcedOrientation = 1;
                    slideSprite.startScript(1, false);
                    // The parked time counts from here.
                    slideStartTime = GameTimer.elapsed;
                }
                break;
            }
            case 2: {
                // Slide out
                slideY -= slideStep;
                slideX += slideStep;
                if (slideX > screenWidth) {
                    slideState = 0;
                    slideStartTime = GameTimer.elapsed;
                }
                break;
            }
            case 3: {
                // Slide fall
                slideY += slideStep;
                if (slideY > screenHeight) {
                    slideState = 0;
                    slideStartTime = GameTimer.elapsed;
                }
                break;
            }
            case 4: {
                // Slide active
                int activeTime = GameTimer.elapsed - slideStartTime;
                // Leaves after 10 seconds parked, or at once if the tower has dropped below 5
                // lines.
                if (activeTime > 10000 || lineNumber < 5) {
                    slideState = 2;
                    slideSprite.forcedOrientation = 1;
                    slideSprite.startScript(0, false);
                    if (activeTime > 10000) {
                        dropRange(Math.max(lineNumber - 3, 1), lineNumber - 1);
                    }
                }
                break;
            }
            default:
                break;
        }

        // ── Hazard state machine ──
        switch (hazardState) {
            case 1: {
                // Hazard flying
                if (((droppingBlock && Sprite.collides(hazardSprite, hazardX, hazardY, ropeSprite, dropX, dropY)) ? 1 : 0) != 0) {
                    lastHazardX = hazardY;
                    lastActionTime = GameTimer.elapsed;
                    hazardState = 2;
                    hazardSprite.startScript(1, false);
                    ropeSprite.startScript(2, false);
                    this.playTime = Math.max(0, this.playTime - 20000);
                    showBonus(20000);
                    break;
                }
                // Once the hazard is this far past the edge it is heading to, it is gone.
                int edge = -hazardSprite.getBoundsLeft();
                hazardX += hazardStep;
                if ((((hazardStep > 0 && hazardX > screenWidth + edge) || (hazardStep < 0 && hazardX < -edge)) ? 1 : 0) != 0) {
                    hazardState = 0;
                    lastActionTime = GameTimer.elapsed;
                }
                break;
            }
            case 2: {
                // Hazard hit animation
                if (hazardSprite.scriptFinished) {
                    hazardState = 3;
                    hazardSprite.startScript(2, false);
                }
                break;
            }
            case 3: {
                // Hazard leaving upwards
                int edge = -hazardSprite.getBoundsLeft();
                hazardX += hazardStep;
                // Climbs by the same amount it moves sideways, so it leaves at 45 degrees.
                hazardY -= Math.abs(hazardStep);
                if ((((hazardStep > 0 && hazardX > screenWidth + edge) || (hazardStep < 0 && hazardX < -edge)) ? 1 : 0) != 0) {
                    hazardState = 0;
                    lastActionTime = GameTimer.elapsed;
                }
                break;
            }
            default:
                break;
        }
    }

    private void updateSwing() {
        // Sway advances one step per frame, or two while a left-hanging block is carried.
        this.swayPhase++;
        if (leftHanging) {
            this.swayPhase++;
        }

        // With sway turned off the middle frame is always shown.
        int frame = swayFrames / 2;
        if (stepCount != 1) {
            // Triangle wave over stepCount positions. With stepCount 5 and swayRate 100: phase 6
            // gives cycle 1 and step 1, reversed to 3, so frame is middle + 1; phase 7 gives step
            // 2, reversed to 2, so frame is the middle. Frames span from middle - stepCount/2 to
            // middle + stepCount/2.
            int position = (swayRate * this.swayPhase) / 100;
            int cycle = position / stepCount;
            int step = position % stepCount;
            if (((cycle & 1) != 0 ? 1 : 0) != 0) {
                step = stepCount - step - 1;
            }
            frame = step - stepCount / 2 + swayFrames / 2;
        }

        // Variant 1 is shown once the block has been released.
        int variant = (waitingLaunch) ? 0 : 1;
        playerSprite.selectVariant(variant, frame);

        // ── Update falling split block ──
        if (dropInProgress) {
            // Same fall law as the main block: horizontal speed per 3 seconds, vertical speed per
            // second, plus gravity. For example, speed 90 and t = 500 give 45 + 20 = 65 pixels.
            // gravity*t*t stays within int range for flights up to about 5180 ms.
            int flightTime = GameTimer.elapsed - dropStartTime;
            // Once the first script of the piece finishes, it switches to its second script.
            if (dropSprite.scriptIndex == 0 && dropSprite.scriptFinished) {
                dropSprite.startScript(1, false);
            }
            this.dropDrawX = dropStartX + (dropAccelX * flightTime) / 3000;
            this.dropDrawY = dropStartY + (dropAccelY * flightTime) / 1000
                    + (gravity * flightTime * flightTime) / 1000000;
            // The piece is dropped once it is below the screen; it never lands.
            if (this.dropDrawY > Screen.screenHeight) {
                dropInProgress = false;
            }
        }

        // ── Update dropped block position and collision ──
        if (droppingBlock) {
            int flightTime = GameTimer.elapsed - dropStartTime;
            // A non-zero rope script means a landing, miss or hit animation is playing. The block
            // stays put until it finishes, and then the drop ends.
            if (ropeSprite.scriptIndex != 0) {
                if (ropeSprite.scriptFinished) {
                    droppingBlock = false;
                }
                return;
            }
            dropX = dropBaseX + (dropSpeedX * flightTime) / 3000;
            dropY = dropBaseY + (dropSpeedY * flightTime) / 1000
                    + (gravity * flightTime * flightTime) / 1000000;

            // The block fell past the bottom: it is pinned to the screen bottom for the miss
            // animation, counted as lost, and the chain breaks.
            if (dropY > Screen.screenHeight) {
                // ── Miss: block falls off screen ──
                playSound(25, 27);
                ropeSprite.startScript(1, false);
                dropY = Screen.screenHeight - ropeSprite.getBoundsBottom();
                lostBlocks++;
                showBanner(4, 1000);
                bestChain = (short) Math.max(bestChain, chainCount);
                chainCount = -1;
                return;
            }

            // ── Landing: check each line from top ──
            int screenHeight = Screen.screenHeight;
            // Lines are tested from the top down. The first line whose top, less blockHalf, is at
            // or below the screen bottom ends the test without a landing this frame.
            for (int index = lineNumber - 1; index >= 0; index--) {
                int lineLeft = lineScreenX[index] - (scrollX + scrollOffset);
                int lineTop = screenHeight - (lineScreenY[index] - scrollY);
                if ((lineTop - blockHalf) >= Screen.screenHeight) {
                    return;
                }
                // A hit means the block centre is within 2*blockHalf of the line's landing point.
                if (isInRange(lineLeft, lineTop, dropX, dropY, blockHalf)) {
                    lastLandTime = GameTimer.elapsed;
                    int offset = scoreForOffset(lineLeft, lineTop, dropX, dropY, blockHalf);
                    int quality = Math.abs(offset);
                    totalOffset += offset;
                    // The new line goes into slot lineNumber, resting against line index, and
                    // becomes the new top.
                    placeLine(lineNumber, offset, lineLeft, lineTop, dropX, dropY, blockHalf);
                    lineNumber++;
                    ropeSprite.startScript(2, false);
                    // Landing on a line that is already collapsing always counts as a miss.
                    if (lineX[index] == 100) {
                        quality = 3;
                    }
                    if (quality <= 2) {
                        playSound(25, 26);
                    }
                    switch (quality) {
                        case 0:
                            // Perfect
                            if (OptionsScreen.screenState == 4) {
                                this.playTime = Math.max(0, this.playTime - 10000);
                                showBonus(10000);
                            }
                            perfectHits++;
                            showBanner(0, 1000);
                            addEffect(dropX, dropY, 20);
                            break;
                        case 1:
                            // Good
                            goodHits++;
                            showBanner(1, 1000);
                            addEffect(dropX, dropY, 10);
                            break;
                        case 2:
                            // OK
                            okHits++;
                            showBanner(2, 1000);
                            addEffect(dropX, dropY, 5);
                            break;
                        default:
                            // Miss
                            missHits++;
                            showBanner(3, 1000);
                            break;
                    }

                    // ── Crash/split rolls ──
                    int roll = MathUtil.random(0, 99);
                    if (index < lineNumber - 2) {
                        lastWasHit = true;
                        if (roll < splitChance) {
                            playSound(25, 29);
                            dropRange(Math.max(index, 1), lineNumber - 1);
                        } else {
                            dropRange(lineNumber - 1, lineNumber - 1);
                        }
                    } else if (quality == 3) {
                        lastWasHit = true;
                        collapseStart = GameTimer.elapsed;
                        collapsing = true;
                        crashCount++;
                        if (roll < slipChance && index != 0) {
                            playSound(25, 29);
                            totalOffset -= lineX[index];
                            lineX[index] = 100;
                            collapseCount++;
                        }
                        totalOffset -= lineX[index + 1];
                        lineX[index + 1] = 100;
                        collapseCount++;
                    } else if (roll < strayChance && quality == 2) {
                        lastWasHit = true;
                        int scan = Math.max(1, index - 3);
                        while (scan <= index) {
                            if (Math.abs(lineX[scan]) == 2) {
                                playSound(25, 29);
                                collapseStart = GameTimer.elapsed;
                                collapsing = true;
                                crashCount++;
                                totalOffset -= lineX[index + 1];
                                lineX[index + 1] = 100;
                                collapseCount++;
                                while (scan <= index) {
                                    totalOffset -= lineX[scan];
                                    lineX[scan] = 100;
                                    scan++;
                                    collapseCount++;
                                }
                                break;
                            }
                            scan++;
                        }
                    }
                    // A collapse ends the chain, and nothing more happens this frame.
                    if (collapsing) {
                        bestChain = (short) Math.max(bestChain, chainCount);
                        chainCount = -1;
                        return;
                    }
                    // Only landings with no collapse extend the chain.
                    chainCount++;
                    bestChain = (short) Math.max(bestChain, chainCount);
                    if (chainCount > 0) {
                        onMessage(OptionsScreen.mainTexts[42], 1073741824);
                    }
                    return;
                }
                int lineBlockTop = lineTop - towerBlockTop;
            }
            return;
        }
    }

    private void dropRange(int from, int to) {
        // Marks lines from and to inclusive as collapsing; each call counts as one crash, however
        // many lines it marks.
        collapseStart = GameTimer.elapsed;
        collapsing = true;
        crashCount++;
        for (int index = from; index <= to; index++) {
            lineX[index] = 100;
            collapseCount++;
        }
    }

    public void endRound(int phase, int result, String message) {
        resetMessages();
        saveResults(result);
        // If the aero holds the block, the carrier is set as already parked, so updateEnd need not
        // wait for a swing; otherwise it swings home from where it is.
        if (aeroActive) {
            swingProgress = 256;
            swingX = Screen.screenWidth / 2;
            swingY = -swingOffset;
        } else {
            swingProgress = 0;
        }
        swingStep = baseSpeed;
        swingFromX = swingX;
        swingFromY = swingY;
        swingToX = Screen.screenWidth / 2;
        swingToY = -swingOffset;
        // Only a win in mode 4 matches this. The level advances cyclically through the level
        // table, and the end message is dropped.
        if ((OptionsScreen.screenState == 4 || OptionsScreen.screenState == 1) && result == 1 && OptionsScreen.screenState == 4) {
            int length = shooterIds.length;
            currentLevel = (currentLevel + 1) % length;
            message = null;
        }
        // A slide that is present is sent off, because updateEnd waits for slideState 0.
        if (slideState != 0) {
            slideState = 2;
            slideSprite.forcedOrientation = 1;
            slideSprite.startScript(0, false);
        }
        dialogSprite.active = false;
        super.enterLevel(phase, result, message);
    }

    private static void computeScore() {
        // For example, 3 perfect, 2 good, 1 OK and a best chain of 4 give 60 + 20 + 5 + 40 = 125.
        pendingStage = 20 * perfectHits + 10 * goodHits + 5 * okHits + 10 * bestChain;
    }

    private static void saveResults(int result) {
        computeScore();
        // Six result rows follow, each pairing a label with its count.
        stageCursor = 6;
        effectTexts[0] = OptionsScreen.mainTexts[8];
        effectY[0] = perfectHits;
        effectTexts[1] = OptionsScreen.mainTexts[9];
        effectY[1] = goodHits;
        effectTexts[2] = OptionsScreen.mainTexts[10];
        effectY[2] = okHits;
        effectTexts[3] = OptionsScreen.mainTexts[11];
        effectY[3] = missHits;
        effectTexts[4] = OptionsScreen.mainTexts[12];
        effectY[4] = lostBlocks;
        effectTexts[5] = OptionsScreen.mainTexts[14];
        effectY[5] = bestChain;
        // Rating from 3 down to 0, where lower is better. A win with no lost blocks gives 2, no
        // crashes as well gives 1, and no OK or miss landings as well gives 0.
        pendingLevel = 3;
        if (result == 1 && lostBlocks == 0) {
            pendingLevel = 2;
            if (crashCount == 0) {
                pendingLevel = 1;
                if (okHits == 0 && missHits == 0) {
                    pendingLevel = 0;
                }
            }
        }
    }

    private void updateEnd() {
        // Keeps the running update going, so the carrier, aero and slide can finish leaving after
        // the round ends.
        updateRunning();
        // The end dialog waits until no aero is active, the carrier is parked and no slide is
        // left.
        if (!aeroActive && swingProgress == 256 && slideState == 0) {
            dialogSprite.active = true;
            if (!canExit(bannerTime)) {
                return;
            }
            boolean replay;
            // Modes 4 and 1 replay at once when bannerSlot is 1; in mode 4 endRound has already
            // moved currentLevel to the next level.
            if ((OptionsScreen.screenState == 4 || OptionsScreen.screenState == 1) && bannerSlot == 1) {
                replay = true;
            } else {
                replay = false;
            }
            if (replay) {
                loadLevel();
                startRound();
            } else {
                setPending(bannerSlot);
                saveResults(bannerSlot);
            }
            return;
        }
    }

    private boolean isInRange(int lineLeft, int lineTop, int blockX, int blockY, int half) {
        // Compares squared distances to avoid a square root. With half 10, dx 12 and dy 16, 144 +
        // 256 = 400 is exactly at the limit and counts as a hit.
        int distX = Math.abs(blockX - lineLeft);
        int distY = Math.abs(blockY - lineTop);
        return distX * distX + distY * distY <= 4 * half * half;
    }

    private int scoreForOffset(int lineLeft, int lineTop, int blockX, int blockY, int half) {
        int deltaX = blockX - lineLeft;
        int deltaY = blockY - lineTop;
        // Ratio of horizontal to total squared distance, scaled to 0..256: 0 means the block
        // landed straight above the line, 256 fully beside it. For example deltaX=3 and deltaY=4
        // give 256*9/25 = 92. A landing exactly on the line centre counts as straight above.
        int ratio = 256 * deltaX * deltaX / Math.max(1, deltaX * deltaX + deltaY * deltaY);
        // The first limit above the ratio gives the grade, negative when the block landed left of
        // the line centre. With limits {20, 80, 160}, a ratio of 92 gives ±2.
        for (int level = 0; level < thresholds.length; level++) {
            if (ratio < thresholds[level]) {
                return deltaX >= 0 ? level : -level;
            }
        }
        // A ratio past every limit returns the unsigned number of limits.
        return thresholds.length;
    }

    private void placeLine(int slot, int offset, int lineLeft, int lineTop, int blockX, int blockY, int half) {
        int deltaX = blockX - lineLeft;
        int deltaY = blockY - lineTop;
        int contact = 2 * half;
        int distance = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY);
        // Distance by which the block must move away from the line centre, so their centres end up
        // 2*half - 2 apart and the blocks overlap slightly.
        int push = contact - distance;
        push -= 2;
        // A block landing exactly on the line centre is pushed straight up.
        if (distance == 0) {
            deltaY = -1;
            distance = 1;
        }
        // Moves the block outward along the line-to-block direction. For example, half 10, dx 6
        // and dy -8 (distance 10) give push 8, so X moves by +4 and Y by -6 after integer
        // truncation.
        int placedX = blockX + deltaX * push / distance;
        int placedY = blockY + deltaY * push / distance;
        // Inverse of the drawing transform, storing the result in world coordinates with Y growing
        // upward.
        int worldX = placedX + (scrollX + scrollOffset);
        int worldY = Screen.screenHeight + scrollY - placedY;
        lineX[slot] = offset;
        lineScreenX[slot] = worldX;
        lineScreenY[slot] = worldY;
    }

    private void drawFrame() {
        Graphics graphics = GMIDlet.graphics;
        int screenWidth = Screen.screenWidth;
        int screenHeight = Screen.screenHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Drawing order sets the layering: background, tower, hazard, slide, split piece, falling
        // block, carrier, caption, then effects.
        drawBackground();
        drawLines();

        // Draw dynamic sprites
        if (hazardState != 0) {
            hazardSprite.update();
            hazardSprite.draw(hazardX, hazardY);
        }
        if (slideState != 0) {
            slideSprite.update();
            slideSprite.draw(slideX, slideY);
        }
        if (dropInProgress) {
            dropSprite.update();
            dropSprite.draw(dropDrawX, dropDrawY);
        }
        if (droppingBlock) {
            ropeSprite.update();
            ropeSprite.draw(dropX, dropY);
        }

        // Draw crane, block and rope or airplane
        if (roundActive) {
            // Palette 1 marks a block that will shed a piece on release.
            playerSprite.paletteIndex = (leftHanging) ? 1 : 0;
            if (aeroActive) {
                aeroSprite.update();
                aeroSprite.draw(this.aeroX, this.aeroY);
                int blockX = this.aeroX;
                int blockY = this.aeroY;
                playerSprite.draw(blockX, blockY);
            } else {
                swingSprite.paletteIndex = (rightHanging) ? 1 : 0;
                swingSprite.update();
                swingSprite.draw(this.swingX, swingY);
                int blockX = this.swingX;
                int blockY = swingY + hookOffset;
                playerSprite.draw(blockX, blockY);
            }
        }

        // Chain caption
        if (bannerActive && chainCount > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int digitWidth = BitmapFont.measureChar(4, '0');
            int labelWidth = BitmapFont.measureText(4, OptionsScreen.mainTexts[13]);
            // Centres the label together with room for two digits. For example, width 240, label
            // 80 and digit 8 give x = 72.
            int labelX = (screenWidth - labelWidth - 2 * digitWidth) / 2;
            BitmapFont.drawText(4, OptionsScreen.mainTexts[13], labelX, captionY - 8, 0);
            BitmapFont.drawNumber(4, chainCount, labelX + (labelWidth + digitWidth) + 5, captionY - 8, 0);
        }

        // Score effects
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawEffects();
    }

    private void drawLines() {
        Graphics graphics = GMIDlet.graphics;
        int screenWidth = Screen.screenWidth;
        int screenHeight = Screen.screenHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The backdrop is anchored to the tower base and scrolls with the camera.
        int backdropX = baseX - (scrollX + scrollOffset);
        int backdropY = screenHeight - (baseY - scrollY);
        this.backdropSprite.selectVariant(0, 0);
        this.backdropSprite.draw(backdropX, backdropY);
        int sinceLanding = GameTimer.elapsed - lastLandTime;
        int sinceCollapse = GameTimer.elapsed - collapseStart;
        for (int index = lineNumber - 1; index >= 0; index--) {
            int lineLeft = lineScreenX[index] - (scrollX + scrollOffset);
            int lineTop = screenHeight - (lineScreenY[index] - scrollY);
            // Lines are walked from the top down, and drawing stops at the first line whose top is
            // below the screen.
            if ((lineTop - blockHalf) >= Screen.screenHeight) {
                break;
            }
            if (lineX[index] == 100) {
                // A collapsing line plays lamp variant 3 at 100 ms per frame from collapseStart
                // and disappears after its last frame.
                int frameCount = this.lampSprite.getVariantCount(3);
                int frame = sinceCollapse / 100;
                if (frame < frameCount) {
                    this.lampSprite.selectVariant(3, frame);
                    this.lampSprite.draw(lineLeft, lineTop);
                }
            } else {
                // When the goal has been reached, the top line uses variant 6.
                if ((maxLines - lineNumber == 0) && index == lineNumber - 1) {
                    this.lampSprite.selectVariant(6, 0);
                } else {
                    this.lampSprite.selectVariant(5, 0);
                }
                this.lampSprite.draw(lineLeft, lineTop);
            }
        }
    }

    public void drawFooter() {
        // Nothing is drawn in the footer while a dialog is open.
        if (dialogState != 0) {
            return;
        }
        int screenWidth = Screen.screenWidth;
        int screenHeight = Screen.screenHeight;
        int footerTop = screenHeight - sceneHeight;
        drawFrame(footerTop);
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Image image = GMIDlet.images[8];
        int textY = footerTop + sceneHeight - digitHeight - 2;
        if (OptionsScreen.screenState != 1) {
            // Remaining whole seconds, never negative.
            int secondsLeft = Math.max(0, (timeLimit - playTime) / 1000);
            if (bannerStart == 5) {
                // Under 10 seconds the timer HUD switches to script 1, and back to script 0
                // otherwise, while play is live.
                if (((secondsLeft < 10) ? 1 : 0) != 0) {
                    if (timerHud.scriptIndex != 1) {
                        timerHud.startScript(1, false);
                    }
                } else if (timerHud.scriptIndex != 0) {
                    timerHud.startScript(0, false);
                }
                timerHud.update();
            }
            lastShownSeconds = secondsLeft;
            // One minute digit only, so 125 seconds shows as 2:05, while 610 seconds shows as
            // 0:10.
            int minutes = secondsLeft / 60 % 10;
            // Adding 48 turns a digit into its ASCII character.
            charBuffer[0] = (char) (minutes + 48);
            charBuffer[1] = ':';
            int seconds = secondsLeft % 60;
            charBuffer[2] = (char) (seconds / 10 + 48);
            charBuffer[3] = (char) (seconds % 10 + 48);
            int timerX = hudLeft - 4;
            drawNumber(image, "0123456789/%:+", charBuffer, 4, timerX, textY, 8);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        timerHud.draw(hudLeft, hudTop);

        // Lines remaining
        int linesLength = MathUtil.formatInt(maxLines - lineNumber, 10, charBuffer, 0);
        Image image2 = GMIDlet.images[7];
        int linesX = screenWidth / 2;
        drawNumber(image2, "0123456789/%:+", charBuffer, linesLength, linesX, textY, 1);

        // Score
        computeScore();
        this.lastScore = pendingStage;
        int scoreLength = MathUtil.formatInt(pendingStage, 10, charBuffer, 0);
        Image image3 = GMIDlet.images[6];
        int scoreX = 2;
        // Shifts the score right by that image's width when the two key codes are equal.
        if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[0]) {
            scoreX += GMIDlet.images[2].getWidth();
        }
        drawNumber(image3, "0123456789/%:+", charBuffer, scoreLength, scoreX, textY, 4);

        // Score pop
        if (scorePopUp > 0) {
            scorePopUp--;
            Image image4 = GMIDlet.images[6];
            int popX = screenWidth;
            int popY = screenHeight - sceneHeight - image4.getHeight();
            charBuffer[0] = '+';
            int length = 1;
            // Shows up to two digits after the plus sign; the bonuses passed in here are 10 or 20
            // seconds, so the popup reads "+10" or "+20".
            if (scorePopX >= 10) {
                charBuffer[length++] = (char) (scorePopX / 10 + 48);
            }
            charBuffer[length++] = (char) (scorePopX % 10 + 48);
            drawNumber(image4, "0123456789/%:+", charBuffer, length, popX, popY, 8);
        }
        super.drawFooter();
    }

    private void showBonus(int bonusMillis) {
        // Milliseconds to whole seconds for the popup; it stays up for 10 frames.
        scorePopX = bonusMillis / 1000;
        scorePopUp = 10;
    }
}

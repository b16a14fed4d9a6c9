/*
 * Holds one level's data in parallel static arrays read from a binary stream, and draws the
 * in-game overlays: rising score numbers, a scrolling message ticker, a shrinking banner, a
 * gradient background, a stretched frame and a timed dialog box. loadLevelData reads five
 * count-prefixed sections in a fixed order (origins, start points, balls, shooters, stages), and
 * every array in a section is indexed by the same entry number. showDialog, showLevelDialog and
 * enterLevel set up a dialog. updateTransition then moves it through numbered states until it
 * reaches 0, while onRender draws it. queueMessage feeds a 16-slot ring buffer that drawMessages
 * scrolls left and empties. reset must run before any dialog is shown, because startScene sizes
 * the dialog box.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BallBoard extends GameTimer {
    private static final int[] gaugeColors = {0x7F0000, 0x7F7F00, 0x007F00};
    private static final int[] alertColors = {0xFF0000, 0xFFFF00, 0x00FF00};
    public static BallBoard instance;
    public static final char[] charBuffer = new char[32];
    /**
     * Used by showLevelDialog as an index into shooterFlags or ballModes, and shown to the player
     * as currentLevel + 1, so it must be below the length of whichever array is used.
     */
    public static int currentLevel;
    public static int selectedIndex;
    /**
     * Origin arrays are parallel: all three are sized by the first count in the stream and filled
     * together.
     */
    public static int[] originIds;
    public static int[] originTypes;
    public static int[] originFlags;
    /**
     * Each originPoints entry holds two shorts. Each startPoints entry holds nine x,y pairs (18
     * shorts) after the rescale and horizontal spread done in loadLevelData.
     */
    public static short[][] originPoints;
    public static short[][] startPoints;
    /**
     * Ball arrays are parallel and indexed by ball entry; readBallData fills one index of each.
     * ballModes is also used by showLevelDialog as a text index, where -1 means no message.
     */
    public static int[] ballTypes;
    public static byte[] ballParamA;
    public static byte[] ballParamB;
    public static byte[] ballParamC;
    public static byte[] ballParamD;
    public static byte[] ballParamE;
    public static byte[] ballParamF;
    public static byte[] ballParamG;
    public static short[] ballWeights;
    public static short[][] ballPaths;
    public static byte[] ballKinds;
    public static short[] ballSizes;
    public static byte[] ballColorA;
    public static byte[] ballColorB;
    public static byte[] ballColorC;
    public static byte[] ballColorD;
    public static byte[] ballModes;
    /**
     * Shooter arrays are parallel and indexed by shooter entry. Several of them hold values
     * already scaled down by readShooterData, not the raw stream values. shooterFlags doubles as a
     * help-text index for showLevelDialog.
     */
    public static int[] shooterIds;
    public static short[][] shooterPaths;
    public static short[][] shooterStarts;
    public static short[] shooterTimeouts;
    public static short[] shooterLimits;
    public static int[] shooterMinA;
    public static int[] shooterMinB;
    public static int[] shooterMaxA;
    public static int[] shooterMaxB;
    public static int[] shooterSpeeds;
    public static int[] shooterCounts;
    public static int[] shooterColors;
    public static int[] shooterTypes;
    public static short[][] shooterAngles;
    public static int[] shooterVisible;
    public static int[] shooterMaxDelay;
    public static int[] shooterMinDelay;
    public static int[] shooterBalloonLimit;
    public static int[] shooterExtraA;
    public static int[] shooterExtraB;
    public static int[] shooterExtraC;
    public static int[] shooterExtraD;
    public static int[] shooterExtraE;
    public static int[] shooterExtraF;
    public static byte[] shooterFlags;
    /**
     * Stage arrays are indexed by stage. The stagePoints arrays are jagged, each holding the
     * stage's point records, and stageNameIdx, stageTimesA and stageTimesB each hold that stage's
     * rows.
     */
    public static int[] stageIds;
    public static byte[] stageParamA;
    public static byte[] stageParamB;
    public static byte[] stageParamC;
    public static byte[] stageParamD;
    public static byte[] stageParamE;
    public static byte[] stageParamF;
    public static byte[] stageParamG;
    public static byte[] stageParamH;
    public static byte[] stageParamI;
    public static byte[] stageParamJ;
    public static byte[] stageParamK;
    public static byte[] stageParamL;
    public static byte[] stageParamM;
    public static byte[] stageCounts;
    public static byte[][] stagePointsA;
    public static byte[][] stagePointsB;
    public static byte[][] stagePointsC;
    public static byte[][] stagePointsD;
    public static byte[][] stagePointsE;
    public static byte[][] stagePointsF;
    public static byte[][] stagePointsG;
    public static byte[] stageRows;
    public static byte[][] stageNameIdx;
    public static short[][] stageTimesA;
    public static short[][] stageTimesB;
    public static int pendingLevel;
    public static int pendingStage;
    public static int stageCursor;
    public static int[] effectX = new int[10];
    public static int[] effectY = new int[10];
    public static String[] effectTexts = new String[10];
    /**
     * Filled by enterLevel: bannerTime keeps the elapsed value at entry, while start and slot are
     * stored as given.
     */
    public static int bannerStart;
    public static int bannerTime;
    public static int bannerSlot;
    public static int resetFlag;
    /**
     * Banner state: it stays active until elapsed - bannerBegin exceeds bannerDuration. While
     * active, updateBanner draws bannerText each frame with font bannerIndex at bannerY.
     */
    public static boolean bannerActive;
    public static String bannerText;
    public static int bannerBegin;
    public static int bannerDuration;
    /**
     * Not a colour alpha: updateBanner writes it into BitmapFont.tracking, so it sets the letter
     * spacing. It starts at 50 and falls by 10 per frame to a floor of 1.
     */
    public static byte bannerAlpha;
    public static int bannerY = 250;
    /**
     * Font index for the banner, min(3 + level, 3). It is 3 for any level of 0 or more; level -1
     * gives 2.
     */
    public static int bannerIndex;
    /**
     * Pool of five floating numbers. A life of -1 marks a free slot, and 0 to 39 count the frames
     * shown. The arrays start at 0, not -1, so the slots count as live until clearEffects runs
     * (reset does this through resetMessages).
     */
    private static byte[] effectLife = new byte[5];
    private static short[] effectPosX = new short[5];
    private static short[] effectPosY = new short[5];
    private static int[] effectColor = new int[5];
    /**
     * When set to 1, updateEffects frees each effect at life 10 instead of 40.
     */
    public static byte effectMode = 0x00;
    public static int effectCount;
    public static boolean messagesEnabled = true;
    /**
     * Despite its name, this is the scroll step: drawMessages subtracts it from messageX on every
     * call, and resetMessages sets it to 6 pixels.
     */
    private static int messageBaseY;
    /**
     * Ring buffer of 16 ticker messages. messageHead is the oldest slot and messageCount the
     * number queued. Each width includes trailing padding and any gap added later by queueMessage.
     */
    private static int[] messageWidths = new int[16];
    private static String[] messageTexts = new String[16];
    private static int messageHead;
    private static int messageCount;
    /**
     * Screen x of the left edge of the oldest queued message. Every later message starts where the
     * one before it ends.
     */
    private static int messageX;
    /**
     * The ticker strip spans messageTop to messageTop + messageHeight - 1. resetMessages sets the
     * height to 20 but leaves messageTop unchanged.
     */
    public static int messageHeight;
    public static int messageTop;
    private static int pendingMessage = -1;
    /**
     * drawBackground paints these from the last entry at the top to the first entry at the bottom,
     * in eight horizontal bands.
     */
    private static final int[] fadeColors = {
        0x00C6E1F8, 0x00C9E3F8, 0x00D2E8FA, 0x00DCECFB,
        0x00E5F1FC, 0x00EEF6FD, 0x00F7FBFE, 0x00FFFFFF
    };
    public static Sprite sceneSprite;
    public static Image sceneImage;
    public static int sceneHeight;
    public static int digitWidth;
    public static int digitHeight;
    /**
     * -1 before any dialog has been shown, 0 once a dialog is finished or dismissed, 1 to 5 while
     * it runs. onRender draws the dialog whenever the state is not 0, and that includes -1.
     */
    public static int dialogState = -1;
    public static Sprite dialogSprite;
    public static int dialogAreaWidth;
    private static String[] dialogLines;
    private static int dialogX;
    private static int dialogSpeed;
    private static int dialogStartX;
    private static int dialogEndX;
    private static int dialogMinX;
    private static int dialogTime;
    private static int dialogBoxX;
    private static int dialogCenterY;
    private static int dialogBoxWidth;
    private static int dialogBoxHeight;
    private static int dialogDuration;
    /**
     * Every path shown sets this to 1. With 1, updateTransition skips the slide-in and slide-out
     * states, and drawDialog draws the text box without the sprite.
     */
    private static byte skipFlag = 1;

    /**
     * Each construction overwrites the static instance, so the most recently built board is the
     * one other code reaches.
     */
    public BallBoard() {
        instance = this;
        selectedIndex = -1;
    }

    /**
     * Empties the ticker and effect pool first, then startScene(40) takes sprite 40 as the dialog
     * sprite and computes the box width and position.
     */
    public void reset() {
        super.reset();
        resetMessages();
        startScene(40);
    }

    public void pressKey(int key) {
        super.pressKey(key);
    }

    /**
     * Must run before drawFrame, because drawFrame reads sceneImage and sceneSprite.
     */
    public static void loadAssets() {
        loadImages();
    }

    /**
     * Reads the sections strictly in stream order, each one starting with a signed short count,
     * and replaces every array wholesale. A negative count makes array creation throw
     * NegativeArraySizeException, and a short stream throws EOFException from DataInputStream
     * partway through, with some arrays already replaced.
     */
    public static void loadLevelData(DataInputStream stream) throws Exception {
        short count = stream.readShort();
        originIds = new int[count];
        originTypes = new int[count];
        originFlags = new int[count];
        for (int index = 0; index < count; index++) {
            originIds[index] = stream.readInt();
            originTypes[index] = stream.readUnsignedByte();
            originFlags[index] = stream.readUnsignedByte();
        }
        count = stream.readShort();
        originPoints = new short[count][];
        startPoints = new short[count][];
        for (int index = 0; index < count; index++) {
            // The expected lengths (2 and 18) are passed to DebugLog.logMessage. The code below
            // indexes points up to 17 whatever the outcome.
            short[] origin = MathUtil.readShortArray(stream);
            DebugLog.logMessage(origin.length == 2, "invalid origin");
            short[] points = MathUtil.readShortArray(stream);
            DebugLog.logMessage(points.length == 18, "invalid start points");
            // rescale the nine start points to the screen size
            for (int point = 0; point < 9; point++) {
                // Multiplication happens in int before the division, which truncates toward zero.
                // For example x 100 becomes 12800 / 240 = 53, and y 100 becomes 12700 / 320 = 39.
                points[2 * point + 0] = (short) ((int) points[2 * point + 0] * 128 / 240);
                points[2 * point + 1] = (short) ((int) points[2 * point + 1] * 127 / 320);
            }
            // spread the points around the fifth point by a percentage
            int scaleX = 135;
            // With a factor of 100 every y comes out unchanged, because pivotY + 100 * d / 100 is
            // exactly y, so only x is spread out.
            int scaleY = 100;
            // The pivot is the fifth point (indices 8 and 9), read after rescaling. It maps to
            // itself. For example, with pivotX 64, an x of 44 becomes 64 + 135 * (-20) / 100 = 64
            // - 27 = 37.
            short pivotX = points[8];
            short pivotY = points[9];
            for (int point = 0; point < 9; point++) {
                short x = points[2 * point + 0];
                short y = points[2 * point + 1];
                int newX = pivotX + scaleX * (x - pivotX) / 100;
                int newY = pivotY + scaleY * (y - pivotY) / 100;
                points[2 * point + 0] = (short) newX;
                points[2 * point + 1] = (short) newY;
            }
            originPoints[index] = origin;
            startPoints[index] = points;
        }
        // The ball section. readBallData consumes each record field by field, so every array must
        // be created here before the loop runs.
        count = stream.readShort();
        ballTypes = new int[count];
        ballParamA = new byte[count];
        ballParamB = new byte[count];
        ballParamC = new byte[count];
        ballParamD = new byte[count];
        ballParamE = new byte[count];
        ballParamF = new byte[count];
        ballParamG = new byte[count];
        ballWeights = new short[count];
        ballPaths = new short[count][];
        ballKinds = new byte[count];
        ballSizes = new short[count];
        ballColorA = new byte[count];
        ballColorB = new byte[count];
        ballColorC = new byte[count];
        ballColorD = new byte[count];
        ballModes = new byte[count];
        for (int index = 0; index < count; index++) {
            readBallData(stream, index);
        }
        count = stream.readShort();
        shooterIds = new int[count];
        shooterPaths = new short[count][];
        shooterStarts = new short[count][];
        shooterAngles = new short[count][];
        shooterTimeouts = new short[count];
        shooterLimits = new short[count];
        shooterMinA = new int[count];
        shooterMinB = new int[count];
        shooterMaxA = new int[count];
        shooterMaxB = new int[count];
        shooterSpeeds = new int[count];
        shooterCounts = new int[count];
        shooterColors = new int[count];
        shooterTypes = new int[count];
        shooterVisible = new int[count];
        shooterMaxDelay = new int[count];
        shooterMinDelay = new int[count];
        shooterBalloonLimit = new int[count];
        shooterExtraA = new int[count];
        shooterExtraB = new int[count];
        shooterExtraC = new int[count];
        shooterExtraD = new int[count];
        shooterExtraE = new int[count];
        shooterExtraF = new int[count];
        shooterFlags = new byte[count];
        for (int index = 0; index < count; index++) {
            readShooterData(stream, index);
        }
        count = stream.readShort();
        stageIds = new int[count];
        stageParamA = new byte[count];
        stageParamB = new byte[count];
        stageParamC = new byte[count];
        stageParamD = new byte[count];
        stageParamE = new byte[count];
        stageParamF = new byte[count];
        stageParamG = new byte[count];
        stageParamH = new byte[count];
        stageParamI = new byte[count];
        stageParamJ = new byte[count];
        stageParamK = new byte[count];
        stageParamL = new byte[count];
        stageParamM = new byte[count];
        stageCounts = new byte[count];
        stagePointsA = new byte[count][];
        stagePointsB = new byte[count][];
        stagePointsC = new byte[count][];
        stagePointsD = new byte[count][];
        stagePointsE = new byte[count][];
        stagePointsF = new byte[count][];
        stagePointsG = new byte[count][];
        stageRows = new byte[count];
        stageNameIdx = new byte[count][];
        stageTimesA = new short[count][];
        stageTimesB = new short[count][];
        for (int index = 0; index < count; index++) {
            readStageData(stream, index);            
        }
    }

    /**
     * The field order must match the stream byte for byte. Reading one field more or less shifts
     * every later ball, shooter and stage value.
     */
    private static void readBallData(DataInputStream stream, int index) throws Exception {
        int type = stream.readUnsignedByte();        
        // Two bytes after the type are read and discarded to stay aligned with the record layout.
        stream.readByte();        
        stream.readByte();
        byte paramA = stream.readByte();
        byte paramB = stream.readByte();
        byte paramC = stream.readByte();
        byte paramD = stream.readByte();
        byte paramE = stream.readByte();
        byte paramF = stream.readByte();
        byte paramG = stream.readByte();
        short weight = stream.readShort();

        // The path is read before kind, size and colours but scaled only after all of them are
        // read. The scale of 1200 / 1000 makes 100 into 120, and -7 into -8400 / 1000 = -8
        // (truncated toward zero).
        short[] path = MathUtil.readShortArray(stream);
        byte kind = stream.readByte();
        int size = stream.readUnsignedShort();
        // The colours are read as unsigned 0 to 255 but stored into byte arrays, so 200 is kept as
        // -56 and must be masked with 0xFF when read back. In the same way, a size above 32767
        // becomes negative in ballSizes.
        int colorA = stream.readUnsignedByte();
        int colorB = stream.readUnsignedByte();
        int colorC = stream.readUnsignedByte();
        int colorD = stream.readUnsignedByte();
        byte mode = stream.readByte();
        for(int i = 0; i < path.length; i++) {
            path[i] = (short) ((int) path[i] * 1200 / 1000);
        }
        ballTypes[index] = type;
        ballParamA[index] = paramA;
        ballParamB[index] = paramB;
        ballParamC[index] = paramC;
        ballParamD[index] = paramD;
        ballParamE[index] = paramE;
        ballParamF[index] = paramF;
        ballParamG[index] = paramG;
        ballWeights[index] = weight;
        ballPaths[index] = path;
        ballKinds[index] = kind;
        ballSizes[index] = (short) size;
        ballColorA[index] = (byte) colorA;
        ballColorB[index] = (byte) colorB;
        ballColorC[index] = (byte) colorC;
        ballColorD[index] = (byte) colorD;
        ballModes[index] = mode;
    }

    /**
     * Consumes one shooter record. speed and shotCount come after extraE in the stream, so the
     * read order here, not the array declaration order, defines the layout.
     */
    private static void readShooterData(DataInputStream stream, int index) throws Exception {
        int shooterId = stream.readUnsignedByte();
        short[] basePoints = MathUtil.readShortArray(stream);
        DebugLog.logMessage(basePoints.length == 2, "invalid base points");
        short[] rafanPoints = MathUtil.readShortArray(stream);
        DebugLog.logMessage(rafanPoints.length == 2, "invalid rafan points");
        int timeout = stream.readUnsignedShort();
        int limit = stream.readUnsignedShort();
        int minA = stream.readUnsignedByte();
        int minB = stream.readUnsignedByte();
        int maxA = stream.readUnsignedByte();
        int maxB = stream.readUnsignedByte();
        int color = stream.readUnsignedByte();
        int type = stream.readUnsignedByte();
        short[] angles = MathUtil.readShortArray(stream);
        DebugLog.logMessage(angles.length == 3, "invalid angles");
        int visibleBalls = stream.readUnsignedByte();
        DebugLog.logMessage(visibleBalls > 0, "invalid visibleBalls");
        int maxDelay = stream.readUnsignedShort();
        int minDelay = stream.readUnsignedShort();
        // Checked on the raw values, before the scaling below.
        DebugLog.logMessage(maxDelay >= minDelay, "invalid baloonDecline");
        int balloonLimit = stream.readUnsignedByte();
        int extraA = stream.readUnsignedByte();
        int extraB = stream.readUnsignedByte();
        int extraC = stream.readUnsignedByte();
        int extraD = stream.readUnsignedByte();
        int extraE = stream.readUnsignedByte();
        int speed = stream.readUnsignedByte();
        int shotCount = stream.readUnsignedByte();
        int extraF = stream.readUnsignedByte();
        byte flags = stream.readByte();
        
        // The minimums are cut to 90 percent, and the limit and maximums to 70 percent, with int
        // truncation. For example, minA 255 gives 229 and maxA 200 gives 140. The timeout and
        // limit above are unsigned shorts stored into shorts, so values above 32767 turn negative.
        minA = minA * 90 / 100;
        minB = minB * 90 / 100;
        balloonLimit = balloonLimit * 70 / 100;
        maxA = maxA * 70 / 100;
        maxB = maxB * 70 / 100;
        
        shooterIds[index] = shooterId;
        shooterPaths[index] = basePoints;
        shooterStarts[index] = rafanPoints;
        shooterAngles[index] = angles;
        shooterTimeouts[index] = (short) timeout;
        shooterLimits[index] = (short) limit;
        shooterMinA[index] = minA;
        shooterMinB[index] = minB;
        shooterMaxA[index] = maxA;
        shooterMaxB[index] = maxB;
        shooterColors[index] = color;
        shooterTypes[index] = type;
        shooterVisible[index] = visibleBalls;
        shooterMaxDelay[index] = maxDelay;
        shooterMinDelay[index] = minDelay;
        shooterBalloonLimit[index] = balloonLimit;
        shooterExtraA[index] = extraA;
        shooterExtraB[index] = extraB;
        shooterExtraC[index] = extraC;
        shooterExtraD[index] = extraD;
        shooterExtraE[index] = extraE;
        shooterSpeeds[index] = speed;
        shooterCounts[index] = shotCount;
        shooterExtraF[index] = extraF;
        shooterFlags[index] = flags;
    }

    /**
     * A stage record is an id, 13 signed bytes, a short count of 7-byte point records stored
     * interleaved, then a short count of 5-byte rows (a name index and two shorts).
     */
    private static void readStageData(DataInputStream stream, int index) throws Exception {
        int stageId = stream.readUnsignedByte();
        stageIds[index] = stageId;
        stageParamA[index] = stream.readByte();
        stageParamB[index] = stream.readByte();
        stageParamC[index] = stream.readByte();
        stageParamD[index] = stream.readByte();
        stageParamE[index] = stream.readByte();
        stageParamF[index] = stream.readByte();
        stageParamG[index] = stream.readByte();
        stageParamH[index] = stream.readByte();
        stageParamI[index] = stream.readByte();
        stageParamJ[index] = stream.readByte();
        stageParamK[index] = stream.readByte();
        stageParamL[index] = stream.readByte();
        stageParamM[index] = stream.readByte();
        short count = stream.readShort();
        // The count is kept as a byte, so a count of 200 is recorded as -56 here even though the
        // arrays below are 200 long; the array length is the reliable size.
        stageCounts[index] = (byte) count;
        stagePointsA[index] = new byte[count];
        stagePointsB[index] = new byte[count];
        stagePointsC[index] = new byte[count];
        stagePointsD[index] = new byte[count];
        stagePointsE[index] = new byte[count];
        stagePointsF[index] = new byte[count];
        stagePointsG[index] = new byte[count];
        for (int entry = 0; entry < count; entry++) {
            stagePointsA[index][entry] = stream.readByte();
            stagePointsB[index][entry] = stream.readByte();
            stagePointsC[index][entry] = stream.readByte();
            stagePointsD[index][entry] = stream.readByte();
            stagePointsE[index][entry] = stream.readByte();
            stagePointsF[index][entry] = stream.readByte();
            stagePointsG[index][entry] = stream.readByte();
        }
        count = stream.readShort();
        stageRows[index] = (byte) count;
        stageNameIdx[index] = new byte[count];
        stageTimesA[index] = new short[count];
        stageTimesB[index] = new short[count];
        for (int entry = 0; entry < count; entry++) {
            stageNameIdx[index][entry] = stream.readByte();
            stageTimesA[index][entry] = stream.readShort();
            stageTimesB[index][entry] = stream.readShort();
        }
    }

    public void resume() {
        super.resume();
        // -1 sets every bit. onRender then clears only bit 0 each frame.
        resetFlag = -1;
    }

    /**
     * The start time comes from elapsed. When a message is given, the sprite is hidden first and
     * the dialog opens with no title, so the message alone is split into lines.
     */
    public void enterLevel(int start, int slot, String message) {
        bannerTime = elapsed;
        bannerStart = start;
        bannerSlot = slot;
        if (message != null) {
            skipFlag = 1;
            dialogSprite.active = false;
            showDialog(null, message);
        }
    }

    /**
     * The key argument is ignored: the result is simply whether the dialog has reached state 0.
     */
    public boolean canExit(int key) {
        return updateTransition();
    }

    public void onKey() {
    }

    /**
     * Per-frame overlay: first expire or draw the banner, then the footer icon, then clear bit 0
     * of resetFlag, and draw the dialog last so it sits on top.
     */
    public void onRender() {
        if (bannerActive) {
            // Uses a strict comparison, so with bannerBegin 100 and duration 30 the banner still
            // draws at elapsed 130 and is cleared at 131.
            if (elapsed - bannerBegin > bannerDuration) {
                BallBoard.bannerActive = false;
            } else {
                updateBanner();
            }
        }
        drawFooter();
        // -2 has every bit set except bit 0, so this clears bit 0 only.
        resetFlag &= -2;
        if (dialogState != 0) {
            drawDialog();
        }
    }

    public void drawFooter() {
        Graphics graphics = GMIDlet.graphics;
        int width = Screen.screenWidth;
        int height = Screen.screenHeight;
        graphics.setClip(0, 0, width, height);
        if (true) {
            int iconX = 0;
            // The icon moves to the right edge when these two key codes match; otherwise it
            // sits at x = 0. Anchor 36 is BOTTOM|LEFT.
            if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                iconX = width - GMIDlet.getImageWidth(2);
            }
            // The icon's bottom edge sits 3 pixels above the screen bottom.
            GMIDlet.drawStoredImage(2, iconX, height - 3, 36);
        }
    }

    /**
     * If all five slots are busy, the number is silently dropped. A new effect starts at life 0 at
     * the given point and then rises.
     */
    public static void addEffect(int x, int y, int value) {
        byte slot = findFreeEffect();
        if (slot > -1) {
            effectPosX[slot] = (short) x;
            effectPosY[slot] = (short) y;
            effectColor[slot] = value;
            effectLife[slot] = 0;
        }
    }

    /**
     * Scans from slot 4 down to 0, so the highest free index is returned, or -1 when every slot is
     * live.
     */
    private static byte findFreeEffect() {
        byte slot = -1;
        int index = 5;
        while (--index >= 0) {
            if (effectLife[index] == -1) {
                slot = (byte) index;
                break;
            }
        }
        return slot;
    }

    /**
     * Each call is one frame. In normal mode a number rises 2 pixels on each of its first 19
     * frames (38 pixels), holds still, and is freed on frame 40. In mode 1 it rises on frames 1 to
     * 10 and is freed on frame 10, so it moves 20 pixels.
     */
    private static void updateEffects() {
        int index = 5;
        while (--index >= 0) {
            if (effectLife[index] >= 0) {
                if (++effectLife[index] < 20) {
                    BallBoard.effectPosY[index] -= 2;
                } else if (effectLife[index] >= 40) {
                    effectLife[index] = -1;
                }
                if (effectMode == 1 && effectLife[index] >= 10) {
                    effectLife[index] = -1;
                }
            }
        }
    }

    /**
     * Effects advance only when this is called, so their timing follows the draw rate, not the
     * wall clock. The effect value is drawn as a number with font 4 at anchor 17.
     */
    public static void drawEffects() {
        updateEffects();
        int index = 5;
        while (--index >= 0) {
            if (effectLife[index] >= 0) {
                BitmapFont.drawNumber(4, effectColor[index], BallBoard.effectPosX[index], BallBoard.effectPosY[index], 17);
            }
        }
    }

    private static void clearEffects() {
        int index = 5;
        while (--index >= 0) {
            effectLife[index] = -1;
        }
    }

    /**
     * Old texts stay in the array but are ignored once messageCount is 0. The next message enters
     * at the right screen edge.
     */
    public static void resetMessages() {
        messageHead = 0;
        messageCount = 0;
        messageX = Screen.screenWidth;
        messageBaseY = 6;
        messageHeight = 20;
        clearEffects();
    }

    public static void onTouch(int x, int y) {
    }

    public static void onMessage(String text, int value) {
    }

    // Sound effects are not played: SoundPlayer only plays its four looping events.
    public static void playSound(int bank, int sound) {
    }

    /**
     * Ignored when messages are disabled or all 16 slots are full.
     */
    public static void queueMessage(String text) {
        if (!messagesEnabled) {
            return;
        }
        if (messageCount == 16) {
            return;
        }
        // Adds up the widths from messageX to find the right end of the last message. If that end
        // is left of the screen edge, the last width is padded by the gap. For example, screen
        // 240, messageX 10 and one width of 100 give a gap of 130, so the new message starts at x
        // 240.
        if (messageCount > 0) {
            // stretch the last queued message so the new one starts off screen
            int totalX = messageX;
            int capacity = messageTexts.length;
            for (int n = 0; n < messageCount; n++) {
                int slot = (messageHead + n) % capacity;
                totalX += messageWidths[slot];
            }
            int gap = Math.max(0, Screen.screenWidth - totalX);
            int lastSlot = (messageHead + messageCount - 1) % 16;
            messageWidths[lastSlot] += gap;
        }
        int newSlot = (messageHead + messageCount) % 16;
        // The width is the text width plus four widths of 'A' in font 2, which leaves blank space
        // before the next message.
        messageWidths[newSlot] = BitmapFont.measureText(2, text) +  4 * BitmapFont.measureChar(2, 'A');
        messageTexts[newSlot] = text;
        messageCount++;
    }

    /**
     * Each call retires messages that have scrolled fully past the left edge, finds the last one
     * that reaches the right edge, draws the strip and visible texts, and then scrolls left by
     * messageBaseY.
     */
    public static void drawMessages() {
        if (messageCount == 0) {
            return;
        }
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        int fontId = 2;
        int margin = 0;
        int screenWidth = Screen.screenWidth;
        int x = messageX;
        // Centres font 2 vertically in the strip. For example, with height 20 and a line height of
        // 12, the text sits 4 pixels below messageTop.
        int textY = messageTop + (messageHeight - BitmapFont.getLineHeight(2)) / 2 + 0;
        int visibleEnd = messageCount;
        int head = messageHead;
        int capacity = messageTexts.length;
        int first = 0;
        // drop messages that have scrolled completely off the left edge
        for (int n = 0; n < visibleEnd; n++) {
            int slot = (head + n) % capacity;
            int width = messageWidths[slot];
            // A message is retired only when x + width is 0 or less. For example, with messageX
            // -50 and widths 40 and 100, the first ends at -10 and is retired, and the second ends
            // at 90 and is kept.
            if (x + width > 0) {
                first = n;
                break;
            }
            x += width;
            messageHead = (BallBoard.messageHead + 1) % capacity;
            messageCount -= 1;
            BallBoard.messageX = x;
            // Once the queue is empty, messageX goes back to the right edge so the next message
            // scrolls in from there.
            if (messageCount == 0) {
                BallBoard.messageX = screenWidth;
                return;
            }
        }
        // Stops at the first message whose right end reaches the screen edge, because later ones
        // would be fully off screen.
        int right = x;
        for (int n = first; n < visibleEnd; n++) {
            int slot = (head + n) % capacity;
            right += messageWidths[slot];
            if (right >= screenWidth) {
                visibleEnd = n + 1;
                break;
            }
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, messageTop, Screen.screenWidth, messageHeight);
        graphics.setColor(16711680);
        graphics.drawLine(0, messageTop, Screen.screenWidth, messageTop);
        graphics.drawLine(0, messageTop + messageHeight - 1, Screen.screenWidth, messageTop + messageHeight - 1);
        for (int n = first; n < visibleEnd; n++) {
            int slot = (head + n) % capacity;
            String text = messageTexts[slot];
            int width = messageWidths[slot];
            BitmapFont.drawText(2, text, x, textY, 20);
            x += width;
        }
        // The scroll is applied after drawing, so a new message first appears at its queued
        // position.
        messageX -= messageBaseY;
    }

    /**
     * bannerText comes from mainTexts[8 + level], so level must keep that index in range. duration
     * is measured in the same units as elapsed.
     */
    public static void showBanner(int level, int duration) {
        bannerIndex = Math.min(3 + level, 3);
        bannerText = OptionsScreen.mainTexts[8 + level];
        BallBoard.bannerActive = true;
        bannerBegin = elapsed;
        bannerDuration = duration;
        bannerAlpha = 50;
    }

    /**
     * Sets the font's tracking for this draw only and restores it afterwards, so other text in the
     * same font keeps its normal spacing. Successive frames use spacing 40, 30, 20, 10, then 1
     * from then on.
     */
    private void updateBanner() {
        GMIDlet.graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        // Saves the banner font's tracking and restores it after drawing.
        byte savedTracking = BitmapFont.tracking[bannerIndex];
        bannerAlpha -= 10;
        if (bannerAlpha < 1) {
            bannerAlpha = 1;
        }
        BitmapFont.tracking[bannerIndex] = bannerAlpha;
        BitmapFont.drawText(bannerIndex, bannerText, Screen.screenWidth >> 1, bannerY, 17);
        BitmapFont.tracking[bannerIndex] = savedTracking;
    }

    public static void onCommand(int command) {
    }

    public static void drawBackground() {
        Graphics graphics = GMIDlet.graphics;
        int width = Screen.screenWidth;
        int height = Screen.screenHeight;
        graphics.setClip(0, 0, width, height);
        // The band height is height / 8 (via a shift). The last band fills from its start to the
        // full height, which covers leftover pixels: a height of 321 gives bands of 40, and the
        // last band starts at 280.
        int bandHeight = height >> 3;
        int y = 0;
        int band = 8;
        while (--band >= 0) {
            graphics.setColor(fadeColors[band]);
            if (band > 0) {
                graphics.fillRect(0, y, width, bandHeight);
            } else {
                graphics.fillRect(0, y, width, height);
            }
            y += bandHeight;
        }
    }

    /**
     * Returns the shared instance from Sprite.sprites rather than a new object, so two calls with
     * the same index activate and return the same sprite.
     */
    public static Sprite createSprite(int index) {
        Sprite sprite = Sprite.sprites[index];
        sprite.setActive(true);
        sprite.playing = true;
        return sprite;
    }

    /**
     * kind 1 takes help text indexed by shooterFlags[currentLevel], kind 0 takes choice text
     * indexed by ballModes[currentLevel], and any other kind throws IllegalStateException.
     */
    public static void showLevelDialog(int kind) {
        keyIndex = 0;
        BallBoard.bannerActive = false;
        String[] names;
        byte[] nameIndices;
        switch (kind) {
            case 1:
                names = OptionsScreen.helpTexts;
                nameIndices = shooterFlags;
                break;
            case 0:
                names = OptionsScreen.choiceTexts;
                nameIndices = ballModes;
                break;
            default:
                throw new IllegalStateException();
        }
        byte nameIndex = nameIndices[currentLevel];
        skipFlag = 1;
        // With index -1 no message line is built, so the dialog shows the title alone.
        if (nameIndex == -1) {
            skipFlag = 1;
            names = OptionsScreen.dialogTexts;
        }
        // Screen state 4 replaces both choices: the message becomes dialogTexts[12] and the title
        // becomes empty.
        if (OptionsScreen.screenState == 4) {
            names = OptionsScreen.dialogTexts;
            nameIndex = 12;
        }
        // The title is texts[39], a space and the level number counted from 1, so level 0 is shown
        // as 1.
        StringBuffer buffer = new StringBuffer(Screen.texts[39]);
        buffer.append(' ');
        buffer.append(currentLevel + 1);
        String title = buffer.toString();
        if (OptionsScreen.screenState == 4) {
            title = "";
        }
        String message = null;
        if (nameIndex != -1) {
            buffer.setLength(0);
            buffer.append(' ');
            buffer.append(names[nameIndex]);
            message = buffer.toString();
        }
        showDialog(title, message);
    }

    /**
     * Identical to canExit: true once the dialog is finished or dismissed.
     */
    public boolean canContinue(int key) {
        return updateTransition();
    }

    /**
     * digitWidth splits image 6 into 14 equal cells, one per character of the charset string. For
     * example, a 140-pixel-wide image gives 10-pixel digits.
     */
    private static void loadImages() {
        sceneSprite = createSprite(38);
        sceneSprite.selectVariant(0, 0);
        sceneImage = sceneSprite.getFragmentImage(0);
        sceneHeight = sceneImage.getHeight();
        Image digits = GMIDlet.images[6];
        digitWidth = digits.getWidth() / "0123456789/%:+".length();
        digitHeight = digits.getHeight();
    }

    /**
     * A three-slice draw. The left part up to the sprite's left bound is drawn at x 0, the part
     * from the right bound onward is drawn flush with the right screen edge, and the middle slice
     * is tiled between them.
     */
    public void drawFrame(int y) {
        int imageWidth = sceneImage.getWidth();
        int imageHeight = sceneImage.getHeight();
        int left = sceneSprite.getBoundsLeft();
        int right = sceneSprite.getBoundsRight();
        Graphics graphics = GMIDlet.graphics;
        int screenWidth = Screen.screenWidth;
        graphics.setClip(0, 0, screenWidth, Screen.screenHeight);
        int x = 0;
        int leftWidth = left;
        int rightWidth = imageWidth - right;
        // draw both edges as they are and stretch the middle part in between
        Screen.drawClippedRegion(graphics, sceneImage, 0, 0, leftWidth, imageHeight, x, y);
        Screen.drawClippedRegion(graphics, sceneImage, right, 0, rightWidth, imageHeight, screenWidth - rightWidth, y);
        x += leftWidth;
        // Example: image 60 wide, bounds 20 and 40, screen 240. The 20-pixel edges go at 0 and at
        // 220, and the 20-pixel middle slice is repeated over the 200 pixels starting at x 20.
        Screen.fillTiled(x, y, x, y, screenWidth - (leftWidth + rightWidth), imageHeight, sceneImage, left, 0, right - left, imageHeight);
    }

    /**
     * Draws fixed-width glyphs from a strip image whose cells follow the charset order. Only the
     * first count chars are drawn, and the return value is the x just after the last glyph.
     */
    public static final int drawNumber(Image image, String charset, char[] digits, int count, int x, int y, int anchor) {
        int charsetLength = charset.length();
        int charWidth = image.getWidth() / charsetLength;
        int charHeight = image.getHeight();
        int totalWidth = count * charWidth;
        // Anchor 1 centres and 8 right-aligns; any other value draws from x. For example, 3 glyphs
        // 10 pixels wide with anchor 1 at x 100 start at 85 and return 115.
        switch (anchor) {
            case 1:
                x -= (totalWidth) / 2;
                break;
            case 8:
                x -= totalWidth;
        }
        Graphics graphics = GMIDlet.graphics;
        for (int n = 0; n < count; n++) {
            Screen.drawClippedRegion(graphics, image, charset.indexOf(digits[n]) * charWidth, 0, charWidth, charHeight, x, y);
            x += charWidth;
        }
        return x;
    }

    /**
     * The box takes 85 percent of the screen width and is centred: 240 gives 204 wide at x 18. The
     * vertical centre is copied from dialogAreaWidth at this point, so that field must be set
     * before this call.
     */
    public static void startScene(int spriteIndex) {
        dialogSprite = createSprite(spriteIndex);
        dialogBoxWidth = 85 * Screen.screenWidth / 100;
        dialogBoxX = (Screen.screenWidth - dialogBoxWidth) / 2;
        dialogCenterY = dialogAreaWidth / 2;
        skipFlag = 1;
    }

    /**
     * Clears both pending key values so the key that opened the dialog cannot dismiss it on the
     * next updateTransition.
     */
    public static void showDialog(String title, String message) {
        keyCode = 0;
        Screen.lastKey = 0;
        dialogState = 1;
        dialogX = dialogStartX;
        dialogTime = (int) System.currentTimeMillis();
        // Without a message the title alone is the only line. Otherwise the title, if any, becomes
        // the first element, and the message is wrapped to the box width in font 2.
        if (message == null) {
            dialogLines = new String[]{title};
        } else {
            Vector parts = new Vector();
            if (title != null) {
                parts.addElement(title);
            }
            dialogLines = ItemList.splitLines(parts, message, dialogBoxWidth, 2);
        }
        // The box shows for at least 5 seconds and 2 seconds per line: 2 lines give 5000 ms and 4
        // lines give 8000 ms.
        dialogDuration = Math.max(5000, 2000 * dialogLines.length);
        // Each line takes its font height plus 6, and 4 is added in total. For example, a line
        // height of 12 and 3 lines give 58.
        dialogBoxHeight = (BitmapFont.getLineHeight(2) + 6) * dialogLines.length + 4;
    }

    /**
     * Call once per frame. It returns true when the dialog is done. State -1 matches no case
     * below, so before any dialog the result stays false until a confirm key sets state 0.
     */
    public static boolean updateTransition() {
        if (dialogState == 0) {
            return true;
        }
        // The dialog is dismissed by the key in keyCodes[12] or keyCodes[3], or by code 53 (the
        // MIDP code for the 5 key), whether it is the last key or the current key code.
        boolean heldMatch = Screen.lastKey == GMIDlet.keyCodes[12]
                || Screen.lastKey == GMIDlet.keyCodes[3]
                || Screen.lastKey == 53;
        boolean keyMatch = keyCode == GMIDlet.keyCodes[12]
                || keyCode == GMIDlet.keyCodes[3]
                || keyCode == 53;
        if (heldMatch || keyMatch) {
            keyCode = 0;
            Screen.lastKey = 0;
            dialogState = 0;
            return true;
        }
        switch (BallBoard.dialogState) {
            case 1:
                // In skip mode the sprite stays hidden for one second, so drawDialog shows
                // nothing. Then the sprite is turned on and the dialog jumps straight to timed
                // display.
                if (skipFlag == 1) {
                    BallBoard.dialogSprite.active = false;
                    // The time is cut to int, but subtracting two such values still gives the
                    // right interval for spans shorter than about 24 days.
                    if ((int) System.currentTimeMillis() - dialogTime > 1000) {
                        BallBoard.dialogSprite.active = true;
                        dialogState = 5;
                        BallBoard.dialogTime = (int) System.currentTimeMillis();
                    }
                    return false;
                }
                // The slide-in moves 6 pixels per call and is clamped at dialogMinX, so the
                // equality test below is reached exactly.
                dialogX = Math.max(dialogMinX, dialogX - 6);
                if (dialogX == dialogMinX) {
                    BallBoard.dialogState = 3;
                }
                break;
            case 2:
                // The slide-out moves 6 pixels per call and finishes once x passes dialogEndX.
                BallBoard.dialogX -= 6;
                if (dialogX < dialogEndX) {
                    BallBoard.dialogState = 0;
                }
                break;
            case 3:
                // State 3 waits for the sprite script to finish, then starts the display timer.
                if (dialogSprite.scriptFinished) {
                    BallBoard.dialogState = 5;
                    BallBoard.dialogTime = (int) System.currentTimeMillis();
                }
                break;
            case 4:
                if (BallBoard.dialogSprite.scriptFinished) {
                    BallBoard.dialogState = 2;
                }
                break;
            case 5:
                if ((int) System.currentTimeMillis() - dialogTime > dialogDuration) {
                    dialogState = 4;
                    // In skip mode the timed display ends the dialog directly, bypassing the
                    // script wait in state 4 and the slide-out in state 2.
                    if (skipFlag == 1) {
                        BallBoard.dialogState = 0;
                    }
                }
                break;
        }
        // The sprite animation advances only while a dialog is running.
        if (BallBoard.dialogState != 0) {
            dialogSprite.update();
        }
        return BallBoard.dialogState == 0;
    }

    /**
     * Nothing is drawn unless the dialog sprite exists and is active, which hides the box during
     * the first skip-mode second.
     */
    public static void drawDialog() {
        if (dialogSprite != null && dialogSprite.active) {
            if (skipFlag == 0) {
                dialogSprite.draw(dialogX, dialogSpeed);
            }
            // The box appears when the sprite's script index is 3, or at once in skip mode.
            if (BallBoard.dialogSprite.scriptIndex == 3 || skipFlag == 1) {
                int boxX = dialogBoxX;
                int boxY = dialogCenterY - BallBoard.dialogBoxHeight / 2;
                int boxWidth = dialogBoxWidth;
                int boxHeight = BallBoard.dialogBoxHeight;
                Graphics graphics = GMIDlet.graphics;
                graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                // The round rectangle extends radius pixels past each side and pad / 2 above. For
                // example, a 204 by 58 box gives radius 14 and pad 18, so the rectangle is 232 by
                // 76 at boxX - 14 and boxY - 9.
                int radius = Math.min(boxWidth, boxHeight) / 4;
                int pad = radius + 4;
                graphics.setColor(16777215);
                graphics.fillRoundRect(boxX - radius, boxY - (pad >> 1), boxWidth + 2 * radius, boxHeight + pad, boxWidth, boxHeight);
                graphics.setColor(0);
                graphics.drawRoundRect(boxX - radius, boxY - (pad >> 1), boxWidth + 2 * radius, boxHeight + pad, boxWidth, boxHeight);
                int centerX = boxX + boxWidth / 2;
                int lineY = boxY + 2;
                int lineCount = dialogLines.length;
                // Uses the same line step as the box height in showDialog, so the lines fill the
                // box exactly.
                int lineStep = BitmapFont.getLineHeight(2) + 6;
                for (int line = 0; line < lineCount; line++) {
                    BitmapFont.drawText(2, dialogLines[line], centerX, lineY, 17);
                    lineY += lineStep;
                }
            }
            // The same footer icon placement as drawFooter, drawn only when an overlay image is
            // present.
            if (Screen.overlayImage != null) {
                int iconX = 0;
                if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                    iconX = Screen.screenWidth - GMIDlet.getImageWidth(2);
                }
                GMIDlet.drawStoredImage(2, iconX, Screen.screenHeight - 3, 36);
            }
            // This works out to screenHeight - 1.
            int hintY = Screen.screenHeight - -2 - 3;
            // The hint goes bottom-left (36) or bottom-right (40) depending on which key code
            // matches.
            if (GMIDlet.keyCodes[12] == GMIDlet.keyCodes[0]) {
                BitmapFont.drawText(0, Screen.texts[40], 0, hintY, 36);
            } else {
                int screenWidth = Screen.screenWidth;
                BitmapFont.drawText(0, Screen.texts[40], screenWidth, hintY, 40);
            }
        }
    }

}

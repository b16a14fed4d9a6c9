/*
 * Plays both mini-games, the slot modes, the pause menu and the host's life-cycle calls through
 * key presses on the one booted game, reading private fields and calling private methods by
 * reflection to find where a mole or block is and how a round was judged. The tests run in name
 * order because the last one destroys the MIDlet, after which no key can be handled. Each test
 * picks its level by writing counts, the game's own slot-count array, and the helpers poll game
 * state under the scene's lock and press keys only when that state allows.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play-side jobs, each driven by keys through the running game. The last one ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    final OptionsScreen s = Game.boot();
    /**
     * The game's own array, not a copy: a write here chooses the level a slot starts at.
     */
    static final int[] counts = OptionsScreen.slotCounts;

    @After
    public void backHome() {
        // After the last test the game loop has ended and no key could be handled, so the walk
        // home is skipped then.
        if (((Thread) Game.get(Screen.class, "thread")).isAlive()) Game.home();
    }

    static int num(Object o, String f) {
        return (Integer) Game.field(o, f);
    }

    static boolean is(Object o, String f) {
        return (Boolean) Game.field(o, f);
    }

    /** Calls a private method of the game with int arguments. */
    static Object call(Object o, String name, int... a) {
        for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            try {
                return m.invoke(o, java.util.Arrays.stream(a).boxed().toArray());
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(name, ex);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * A private field of the shared OptionsScreen, such as one of its lists or menu items.
     */
    Object my(String f) {
        return Game.field(s, f);
    }

    static Object value(ItemList l, int i) {
        return ((MenuItem) l.items.elementAt(i)).value;
    }

    /**
     * Results and progress rows hold a String pair: index 0 is the label, index 1 the value shown.
     */
    static String cell(ItemList l, int i) {
        return ((String[]) value(l, i))[1];
    }

    /** Main menu item m, then row r of the list it opens. */
    static BallBoard play(int m, int r) {
        Game.open(m);
        Game.select(r);
        return started();
    }

    static BallBoard started() {
        Game.press(-6);
        // Mode 6 is play, as Game.press treats it; the scene returned is the one the loop has just
        // set.
        Game.until("play", 5000, () -> Screen.mode == 6);
        return Screen.scene;
    }

    /** Draws one frame of the scene the game's way into an image; true if (x, y) came out dark. */
    boolean darkAt(int x, int y) {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(128, 160);
        // Holding the screen's lock keeps the game loop from drawing while the graphics target is
        // swapped to the image and one tick draws the scene into it.
        synchronized (s) {
            GMIDlet.graphics = BitmapFont.graphics = img.getGraphics();
            Screen.scene.tick();
        }
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        // Dark means the three colour channels sum to under 300, e.g. 0x404040 sums to 192 and
        // counts, 0x808080 sums to 384 and does not.
        return (p[0] >> 16 & 255) + (p[0] >> 8 & 255) + (p[0] & 255) < 300;
    }

    /** 5 closes the level dialog long before it closes by itself; then play runs (bannerStart). */
    static void closeDialog(int running) {
        // running is the bannerStart value while that game plays: callers pass 2 for game A and 5
        // for game B.
        assertTrue("level dialog showing", BallBoard.dialogState > 0);
        Game.press(53);
        Game.until("dialog closed by 5", 2000, () -> BallBoard.dialogState == 0 && BallBoard.bannerStart == running);
    }

    /** 5 closes the end-of-round dialog; then the results show. */
    ItemList results(int pending) {
        // pending is the GameTimer.pending value the results must leave: callers pass 1 after a
        // win and 2 after a loss.
        Game.press(53);
        Game.until("results", 5000, () -> s.currentScreen == my("statsList"));
        assertEquals(pending, GameTimer.pending);
        return s.currentScreen;
    }

    /**
     * Plays mini-game A to its end: reads which hole holds a target mole and presses it once,
     * arrows and fire for the cross, digits for the corners. Returns the presses.
     */
    static int hitMoles(BallBoard b) {
        // holeIndex gives the hole each of the nine slots shows in; bit 8 of slotState marks a
        // target mole.
        int[] hole = (int[]) Game.get(WhackAMoleScreen.class, "holeIndex");
        int[] state = (int[]) Game.get(WhackAMoleScreen.class, "slotState");
        // Key per hole: holes 1, 3, 5 and 7 take arrows and hole 4 fire (-5); a 0 sends the corner
        // holes 0, 2, 6 and 8 to digit keys 49 + h, e.g. hole 2 to 51.
        int[] arrow = {0, -1, 0, -3, -5, -4, 0, -2, 0};
        int[] presses = {0};
        Game.until("a cleared board", 40000, () -> {
            // Scans under the board's lock so moles do not change mid-scan; holes already pressed
            // or hit are skipped, so each target hole gets one press per pass.
            synchronized (b) {
                int done = num(b, "pressedMask") | num(b, "hitMask");
                for (int i = 0; i < 9 && BallBoard.bannerStart == 2; i++) {
                    int h = hole[i];
                    if ((state[i] & 8) != 0 && (done >> h & 1) == 0) {
                        Game.press(arrow[h] != 0 ? arrow[h] : 49 + h);
                        presses[0]++;
                        done |= 1 << h;
                    }
                }
                // The board counts as cleared once bannerStart leaves 2, its value while game A
                // plays.
                return BallBoard.bannerStart != 2;
            }
        });
        return presses[0];
    }

    /**
     * rated sums the first five, one per judged block, and leaves out bestChain.
     */
    static final String[] B = {"perfectHits", "goodHits", "okHits", "missHits", "lostBlocks", "bestChain"};

    static int rated() {
        int n = 0;
        for (int i = 0; i < 5; i++) n += (Integer) Game.get(GamePlayScreen.class, B[i]);
        return n;
    }

    /**
     * Drops the next block (5 and fire in turn) when the crane will hold it, on the next frame, on
     * screen and within 3 pixels of the top line (far: over 30 away); waits till it is rated.
     * Returns the line count at the drop, or -1 if the round ended first.
     */
    static int drop(GamePlayScreen g, boolean far) {
        Sprite block = (Sprite) Game.field(g, "playerSprite");
        int[] lines = (int[]) Game.field(g, "lineScreenX");
        int before = rated();
        int[] at = {-1};
        Game.until("the block over the tower", 20000, () -> {
            synchronized (g) {
                if (BallBoard.bannerStart != 5) return true;
                if (!is(g, "waitingLaunch") || is(g, "droppingBlock") || is(g, "collapsing")) return false;
                // Predicts the next frame: progress is swingProgress plus swingStep capped at 256,
                // and the block's left and top come from lerping between the swing's ends.
                int p = Math.min(256, num(g, "swingProgress") + num(g, "swingStep"));
                int x = Screen.lerp(num(g, "swingFromX"), num(g, "swingToX"), p) + block.getBoundsLeft();
                int y = Screen.lerp(num(g, "swingFromY"), num(g, "swingToY"), p) + block.getBoundsTop();
                // d is the horizontal gap between the block's centre and the top line, whose
                // screen x is offset by scrollX.
                int d = Math.abs(x + num(g, "blockHalf") - lines[num(g, "lineNumber") - 1] + num(g, "scrollX"));
                // Waits while the block is above the screen or the gap does not fit: far needs
                // more than 30 pixels, otherwise at most 3.
                if (y + num(g, "hookOffset") < 0 || (far ? d <= 30 : d > 3)) return false;
                // Alternates 5 and fire by the parity of the blocks rated so far, so both drop
                // keys get used.
                Game.press(before % 2 == 0 ? 53 : -5);
                at[0] = num(g, "lineNumber");
                return true;
            }
        });
        // The line count kept at the drop is returned only when a new rating arrived; a round that
        // ended first gives -1.
        Game.until("the block rated", 10000, () -> rated() > before || BallBoard.bannerStart != 5);
        return rated() > before ? at[0] : -1;
    }

    @Test
    public void a_gameAHitsMolesWithDigitsAndArrowsUntilTheBoardIsClear() {
        counts[0] = 0;
        BallBoard w = play(0, 0);
        assertTrue(w instanceof WhackAMoleScreen);
        // Row 0 of item 0 starts quick play (screenState 2) at level 0, since counts[0] was
        // zeroed.
        assertEquals("quick play", 2, OptionsScreen.screenState);
        assertEquals(0, BallBoard.currentLevel);
        closeDialog(2);
        int[] state = (int[]) Game.get(WhackAMoleScreen.class, "slotState");
        // Waits for play to show: a target mole up and the HUD at 0 percent, with no score yet.
        Game.until("a mole up, HUD at 0%", 3000, () -> num(w, "lastPercent") == 0
                && java.util.Arrays.stream(state).anyMatch(v -> (v & 8) != 0));
        assertEquals(0, BallBoard.pendingStage);
        // The point (40, 3) must come out dark where the HUD bar is drawn over the board.
        assertTrue("HUD bar drawn over the board", darkAt(40, 3));
        int presses = hitMoles(w);
        assertEquals("won", 1, BallBoard.bannerSlot);
        assertArrayEquals("holes emptied", new int[9], (int[]) Game.get(WhackAMoleScreen.class, "slotLevel"));
        assertEquals("HUD percentage", 100, num(w, "lastPercent"));
        // Each press must score at least 5, e.g. 6 presses need a score of 30 or more.
        assertTrue("HUD score " + BallBoard.pendingStage, BallBoard.pendingStage >= 5 * presses);
        results(1);
    }

    /**
     * Two rounds of mini-game A, set up under the game's lock once no mole sits in hole 0: round
     * 0 adds a target mole in a free slot and hits every target, the added one rated 0 (perfect)
     * and the others 2, and presses the empty hole 0; round 1 adds a grey mole and hits it.
     */
    @Test
    public void ab_gameARatesARoundByItsBestHitAndCountsEachMissOnce() {
        counts[0] = 0;
        BallBoard w = play(0, 0);
        closeDialog(2);
        int[] hole = (int[]) Game.get(WhackAMoleScreen.class, "holeIndex");
        int[] state = (int[]) Game.get(WhackAMoleScreen.class, "slotState");
        byte[] speed = (byte[]) Game.get(WhackAMoleScreen.class, "slotSpeed"), saved = speed.clone();
        int[] e = BallBoard.effectY, before = new int[10], tick = {0};
        // The hole ratings set here are put back for the later tests.
        try {
            for (int round = 0; round < 2; round++) {
                int r = round;
                // Waits for a running round with some mole up, none in hole 0, and a free slot
                // from 1 to 8 whose own hole is empty.
                Game.until("a round with hole 0 and a slot free", 10000, () -> {
                    synchronized (w) {
                        int used = 0, free = -1;
                        for (int i = 0; i < 9; i++) if ((state[i] & 12) != 0) used |= 1 << hole[i];
                        for (int i = 1; i < 9; i++) if ((state[i] & 12) == 0 && (used >> i & 1) == 0) free = i;
                        // A round with a target mole is one a judged round has set up.
                        if (BallBoard.bannerStart != 2 || used == 0 || (used & 1) != 0 || free < 0) return false;
                        // Shows the free slot in its own hole and raises a target there (bit 8) in
                        // round 0 or a grey mole (bit 4) in round 1.
                        hole[free] = free;
                        state[free] |= r == 0 ? 8 : 4;
                        // Presses the hole of every target and of the added mole; round 0 also
                        // presses the empty hole 0 with key 49.
                        for (int i = 0; i < 9; i++) if ((state[i] & 8) != 0 || i == free) Game.press(49 + hole[i]);
                        if (r == 0) {
                            Game.press(49);
                            // slotSpeed holds a rating per hole: 0 for the added target and 2 for
                            // the others, so the best hit alone can rate the round perfect.
                            for (int i = 0; i < 9; i++) if ((state[i] & 8) != 0) speed[hole[i]] = (byte) (i == free ? 0 : 2);
                        }
                        // Snapshots effectY and keeps lastTick, so the change made when the round
                        // is judged can be measured.
                        System.arraycopy(e, 0, before, 0, 10);
                        tick[0] = num(w, "lastTick");
                        return true;
                    }
                });
                Game.until("the round judged", 5000, () -> num(w, "lastTick") != tick[0]);
                // effectY[0] rises by one in round 0 and stays put in round 1, effectY[2] never
                // moves, and effectY[4] rises by exactly one per round.
                assertEquals("round " + r + ": rated by its best hit", r == 0 ? 1 : 0, e[0] - before[0]);
                assertEquals(before[2], e[2]);
                assertEquals("round " + r + ": one miss", 1, e[4] - before[4]);
            }
            // A round whose targets all sit on the cross: arrow and fire hits are rated by their
            // own reaction time, not by the hole's last digit press (set to 3 here).
            java.util.Arrays.fill(speed, (byte) 3);
            int[] arrow = {0, -1, 0, -3, -5, -4, 0, -2, 0};
            Game.until("a round with its targets on the cross", 10000, () -> {
                synchronized (w) {
                    int targets = 0;
                    for (int i = 0; i < 9; i++) if ((state[i] & 8) != 0) targets |= 1 << hole[i];
                    // 0x145 sets bits 0, 2, 6 and 8, the corner holes, so only rounds with every
                    // target on the cross are taken.
                    if (BallBoard.bannerStart != 2 || targets == 0 || (targets & 0x145) != 0) return false;
                    for (int h = 0; h < 9; h++) if ((targets >> h & 1) != 0) Game.press(arrow[h]);
                    System.arraycopy(e, 0, before, 0, 10);
                    tick[0] = num(w, "lastTick");
                    return true;
                }
            });
            Game.until("the round judged", 5000, () -> num(w, "lastTick") != tick[0]);
            // With every hole rated 3, a perfect rating can only come from the reaction time of
            // the arrow and fire hits.
            assertEquals("arrow hits rated perfect", 1, e[0] - before[0]);
        } finally {
            // Puts back the hole ratings so later tests play with the game's own.
            System.arraycopy(saved, 0, speed, 0, 9);
        }
    }

    @Test
    public void b_gameALosesWhenTimeRunsOutAndItsResultsRetry() {
        counts[0] = 0;
        BallBoard w = play(0, 0);
        closeDialog(2);
        // bannerStart 3 follows the time running out; the 75 s wait covers the 50 s round plus the
        // frames around it.
        Game.until("time up (50 s)", 75000, () -> BallBoard.bannerStart == 3);
        assertEquals("lost", 2, BallBoard.bannerSlot);
        ItemList st = results(2);
        // Moles left unhit are counted in effectY[4], more than one over a whole round.
        assertTrue("missed moles lost: " + BallBoard.effectY[4], BallBoard.effectY[4] > 1);
        assertSame("no rating page after a loss", my("retryItem"), st.leftCommand);
        assertSame(my("mainMenuItem"), st.rightCommand);
        // A loss puts retry on the left soft key, so this must start a new scene at level 0 with
        // its dialog up and the clock near zero.
        started();
        assertNotSame(w, Screen.scene);
        assertEquals(0, BallBoard.currentLevel);
        assertTrue("a new round", BallBoard.dialogState > 0 && GameTimer.elapsed < 2000);
    }

    @Test
    public void c_gameBStacksRatedLinesUpToTheGoal() {
        counts[1] = 0;
        GamePlayScreen g = (GamePlayScreen) play(1, 0);
        assertEquals(0, BallBoard.currentLevel);
        // The game clock runs under the dialog; the round's own clock and the drops must not.
        Game.until("1.5 s of dialog", 3000, () -> GameTimer.elapsed > 1500);
        closeDialog(5);
        // A block landing exactly on the line centre is perfect and sits straight on top of it.
        synchronized (g) {
            // Called under the scene's lock so the loop does not move lines meanwhile; placeLine
            // must set that slot's screen y to screenHeight + scrollY - 86.
            assertEquals(0, call(g, "scoreForOffset", 40, 100, 40, 100, 8));
            int slot = num(g, "lineNumber");
            call(g, "placeLine", slot, 0, 40, 100, 40, 100, 8);
            assertEquals(Screen.screenHeight + num(g, "scrollY") - 86, ((int[]) Game.field(g, "lineScreenY"))[slot]);
        }
        int[] x = {999, -999};
        // Tracks swingX until the crane has been seen left of 40 and right of 88, both ends of its
        // swing.
        Game.until("the crane swings both ways", 6000, () -> {
            x[0] = Math.min(x[0], num(g, "swingX"));
            x[1] = Math.max(x[1], num(g, "swingX"));
            return x[0] < 40 && x[1] > 88;
        });
        // A drop more than 30 pixels off the top line misses the tower: one lost block, and the
        // line count stays at 1.
        drop(g, true);
        assertEquals("a block beside the tower is lost", 1, Game.get(GamePlayScreen.class, "lostBlocks"));
        assertEquals(1, num(g, "lineNumber"));
        // Up to 13 close drops; each must add a line and one rating, and the loop stops when drop
        // returns -1 for an ended round.
        for (int n = 1, lines; n < 14 && (lines = drop(g, false)) > 0; n++) {
            assertEquals("stacked", lines + 1, num(g, "lineNumber"));
            assertEquals("each block rated once", n + 1, rated());
        }
        assertEquals("won", 1, BallBoard.bannerSlot);
        // lineNumber started at 1, so 7 less the collapsed lines means six lines stacked.
        assertEquals("6 lines", 7, num(g, "lineNumber") - num(g, "collapseCount"));
        ItemList st = results(1);
        // Eight rows: the score in row 1 equals pendingStage, and rows 2 to 7 show the six
        // statistics named in B, in that order.
        assertEquals(8, st.items.size());
        assertEquals(Integer.toString(BallBoard.pendingStage), cell(st, 1));
        for (int i = 0; i < 6; i++) assertEquals(B[i], Game.get(GamePlayScreen.class, B[i]).toString(), cell(st, 2 + i));
    }

    @Test
    public void ca_gameBLosesWhenItsTimeRunsOut() {
        counts[1] = 0;
        short limit = BallBoard.shooterLimits[0];
        // Shortens the first limit to 2 so the round runs out in about 2 s; the finally block puts
        // it back for later tests.
        BallBoard.shooterLimits[0] = 2;
        try {
            GamePlayScreen g = (GamePlayScreen) play(1, 0);
            closeDialog(5);
            // The timer HUD switches to script 1 under 10 s, which with a 2 s limit is at once.
            Game.until("HUD time under 10 s", 2000, () -> ((Sprite) Game.field(g, "timerHud")).scriptIndex == 1);
            Game.until("time up (2 s)", 6000, () -> BallBoard.bannerStart != 5);
        } finally {
            BallBoard.shooterLimits[0] = limit;
        }
        assertEquals("lost", 2, BallBoard.bannerSlot);
        ItemList st = results(2);
        assertSame(my("retryItem"), st.leftCommand);
        assertSame(my("mainMenuItem"), st.rightCommand);
    }

    @Test
    public void d_marathonSlotAlternatesTheGamesByLevel() {
        // Clears slot 3 so item 2 opens its slot list with only New game and Progress.
        OptionsScreen.slotDone[3] = counts[3] = 0;
        Game.open(2);
        ItemList slots = (ItemList) my("slotList");
        assertSame(slots, s.currentScreen);
        assertEquals(3, OptionsScreen.levelMode);
        assertEquals("new game, progress", 2, slots.items.size());
        // A new game in slot 3 runs with screenState 3 at level 0, game A; leaving it marks the
        // slot started.
        started();
        assertEquals(3, OptionsScreen.screenState);
        assertTrue("level 0 is game A", Screen.scene instanceof WhackAMoleScreen);
        assertEquals(0, BallBoard.currentLevel);
        Game.home();
        assertEquals("slot started", 1, OptionsScreen.slotDone[3]);
        // With one level counted, Continue leads the list and level 1 starts game B.
        counts[3] = 1;
        Game.open(2);
        assertSame(my("continueItem"), slots.items.elementAt(0));
        started();
        assertTrue("level 1 is game B", Screen.scene instanceof GamePlayScreen);
        assertEquals(1, BallBoard.currentLevel);
    }

    @Test
    public void e_careerSlotContinuesAtItsCountAndAWinRaisesIt() throws Exception {
        // Puts slot 0 one level short of its end, started, with a score of 7, so its list offers
        // Continue, New game and Progress.
        int last = OptionsScreen.slotCount(0) - 1;
        OptionsScreen.slotDone[0] = 1;
        counts[0] = last;
        OptionsScreen.slotScores[0] = 7;
        Game.open(0);
        Game.select(1);
        Game.press(-6);
        ItemList slots = (ItemList) my("slotList");
        assertSame(slots, s.currentScreen);
        assertEquals(3, slots.items.size());
        assertSame(my("continueItem"), slots.items.elementAt(0));
        started();
        assertEquals(last, BallBoard.currentLevel);
        closeDialog(2);
        hitMoles(Screen.scene);
        results(1);
        // A win adds pendingStage to the slot score and raises the count by one.
        int score = 7 + BallBoard.pendingStage;
        assertEquals(last + 1, counts[0]);
        assertEquals(score, OptionsScreen.slotScores[0]);
        byte[] saved = Game.record("WinterFun_le");
        // Bytes 6 and 7 of the progress record hold the count high byte first, e.g. 300 is stored
        // as 1 and 44.
        assertEquals("count saved", last + 1, (saved[6] & 255) << 8 | saved[7] & 255);
        assertSame("slot finished: rating page", my("rankItem"), s.currentScreen.leftCommand);
        Game.press(-6);
        // The slot is now finished, so the results lead to the rating page, whose first row is the
        // first line of levelLabels[1].
        assertEquals(OptionsScreen.levelLabels[1].split("\n")[0], value(s.currentScreen, 0));
        Game.press(-6);
        assertSame("back to the slot", slots, s.currentScreen);
        assertEquals("no Continue on a finished slot", 2, slots.items.size());
        Game.select(1);
        Game.press(-6);
        ItemList p = s.currentScreen;
        assertSame("progress", my("statsList"), p);
        // Row 1 of the slot list shows progress: levels won and the total score.
        assertEquals("levels won", Integer.toString(last + 1), cell(p, 1));
        assertEquals("total", Integer.toString(score), cell(p, 2));
        Game.press(-7);
        assertSame(slots, s.currentScreen);
        Game.select(0);
        // New game asks first: -7 keeps the progress, while -6 twice answers yes, clears count,
        // score and started flag, and shows the intro.
        Game.press(-6);
        assertNotSame("new game asks", slots, s.currentScreen);
        Game.press(-7);
        assertSame(slots, s.currentScreen);
        assertEquals("no keeps progress", last + 1, counts[0]);
        Game.select(0);
        Game.press(-6, -6);
        assertEquals(0, counts[0] + OptionsScreen.slotScores[0] + OptionsScreen.slotDone[0]);
        assertSame("the intro", my("continueItem"), s.currentScreen.leftCommand);
        started();
        assertEquals(0, BallBoard.currentLevel);
    }

    @Test
    public void f_resultsListTheCountsAndRateAWin() {
        counts[0] = 0;
        BallBoard w = play(0, 0);
        closeDialog(2);
        int presses = hitMoles(w);
        // lastLevel is the score the HUD showed last, which the results must repeat.
        int hud = num(w, "lastLevel");
        ItemList st = results(1);
        String[] m = OptionsScreen.mainTexts;
        // Row labels: level, score, then mainTexts 8 to 12 and 14.
        String[] labels = {Screen.texts[39], Screen.texts[36], m[8], m[9], m[10], m[11], m[12], m[14]};
        assertEquals(labels.length, st.items.size());
        int[] v = new int[labels.length];
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((String[]) value(st, i))[0]);
            v[i] = Integer.parseInt(cell(st, i));
        }
        assertEquals("level", 1, v[0]);
        assertEquals("score as the HUD showed it", hud, v[1]);
        assertEquals("fast hits are perfect", presses, v[2]);
        assertEquals("nothing else", 0, v[3] + v[4] + v[5] + v[6]);
        assertEquals("best combo", presses - 1, v[7]);
        // The score is 20 per perfect hit plus 10 per combo step, e.g. 6 presses give 6 perfect
        // and a combo of 5, so 170.
        assertEquals("score", 20 * v[2] + 10 * v[7], v[1]);
        // A win offers the rating page on the left and no right command; that page shows
        // levelLabels[8] and retry.
        assertSame(my("rankItem"), st.leftCommand);
        assertNull(st.rightCommand);
        Game.press(-6);
        ItemList d = (ItemList) my("detailList");
        assertSame(d, s.currentScreen);
        assertEquals(OptionsScreen.levelLabels[8], value(d, 0));
        assertSame(my("retryItem"), d.leftCommand);
        Game.press(-7);
        assertSame(s.mainMenu, s.currentScreen);
    }

    @Test
    public void g_pauseMenuResumesRetriesOpensOptionsAndLeaves() throws Exception {
        counts[0] = 0;
        BallBoard scene = play(0, 0);
        // Lets the clock pass a second so a stop at the pause can be seen.
        Game.until("a second of play", 5000, () -> GameTimer.elapsed > 1000);
        Game.press(GMIDlet.keyCodes[11]);
        assertSame(s.gameMenu, s.currentScreen);
        assertTrue(Screen.paused && GameTimer.paused);
        int at = GameTimer.elapsed;
        // 300 ms paused must not move GameTimer.elapsed.
        Thread.sleep(300);
        assertEquals("the clock stops while paused", at, GameTimer.elapsed);
        // Rows 2 and 3 of the pause menu open other pages, and -7 returns to it.
        for (int i : new int[] {2, 3}) {
            Game.select(i);
            Game.press(-6);
            assertNotSame("sound options, about", s.gameMenu, s.currentScreen);
            Game.press(-7);
            assertSame(s.gameMenu, s.currentScreen);
        }
        Game.select(0);
        Game.press(-6);
        assertSame(scene, Screen.scene);
        assertEquals(6, Screen.mode);
        assertFalse(Screen.paused || GameTimer.paused);
        int now = GameTimer.elapsed;
        // After resuming, the clock must go on from where it stopped, less than 500 ms on.
        assertTrue("the clock resumes where it stopped: " + at + ", " + now, now >= at && now - at < 500);

        // Calls the canvas hide and show notifications directly; the pause menu must appear after
        // the show.
        s.hideNotify();
        assertTrue("hiding pauses", Screen.paused && GameTimer.paused);
        s.showNotify();
        Game.until("pause menu after a hide", 3000, () -> s.currentScreen == s.gameMenu);
        // Row 1 retries: a new scene with its dialog up and the clock under a second.
        Game.select(1);
        started();
        assertNotSame(scene, Screen.scene);
        assertTrue("retry restarts the level", BallBoard.dialogState > 0 && GameTimer.elapsed < 1000);

        Game.press(GMIDlet.keyCodes[11]);
        // Row 4 leaves: -7 answers no, -6 twice answers yes and drops the scene.
        Game.select(4);
        Game.press(-6);
        assertNotSame("leaving asks", s.gameMenu, s.currentScreen);
        Game.press(-7);
        assertSame(s.gameMenu, s.currentScreen);
        Game.select(4);
        Game.press(-6, -6);
        assertSame(s.mainMenu, s.currentScreen);
        assertNull(Screen.scene);
    }

    /** MicroEmulator pauses the MIDlet when its window is minimised and starts it on restore. */
    @Test
    public void h_hostPauseAndResumeShowThePauseMenu() throws Exception {
        BallBoard scene = play(0, 0);
        // The emulator's MIDlet access calls the MIDlet's pauseApp and startApp as the host would.
        org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(GMIDlet.midlet);
        host.pauseApp();
        try {
            assertTrue("pausing pauses play", Screen.paused && GameTimer.paused);
            host.startApp();
            Game.until("pause menu after a resume", 3000, () -> s.currentScreen == s.gameMenu);
            assertSame(scene, Screen.scene);
        } finally {
            s.showNotify();
        }
    }

    @Test
    public void z_quickPlayOnAFinishedSlotPicksAnExistingLevel() {
        // slotCount(0) is the number of levels in slot 0; a count equal to it marks the slot
        // finished.
        int levels = OptionsScreen.slotCount(0);
        counts[0] = levels;
        java.util.Random r = Screen.random;
        // The highest draw MathUtil.random(0, levels) can make.
        Screen.random = new java.util.Random() {
            // MathUtil.random(0, levels) computes (levels & 0x7FFFFFFF) % (levels + 1), which is
            // levels itself, e.g. 20 for 20 levels, one past the last level 19.
            public int nextInt() { return levels; }
        };
        try {
            play(0, 0);
        } catch (AssertionError e) {
            // A failed wait inside play is reported with the level drawn.
            fail("quick play picked level " + BallBoard.currentLevel + " of " + levels + ": " + e.getMessage());
        } finally {
            // Restores the generator and the slot count even when play fails.
            Screen.random = r;
            counts[0] = 0;
        }
        assertTrue(BallBoard.currentLevel < levels);
    }

    @Test
    public void zz_closingTheAppEndsTheGameLoopAndTheMidlet() throws Exception {
        play(0, 0);
        Thread loop = (Thread) Game.get(Screen.class, "thread");
        // As MicroEmulator closes a MIDlet: GMIDlet.destroyApp(true), then the display's cleanup.
        org.microemu.MIDletBridge.getMIDletAccess(GMIDlet.midlet).destroyApp(true);
        // Waits up to 5 s for the game loop to end after destroyApp.
        loop.join(5000);
        assertFalse("game loop ended", loop.isAlive());
        // destroyed is a private flag of the MIDlet that the test reads to see it was notified.
        assertTrue("MIDlet notified destroyed", (Boolean) Game.field(GMIDlet.midlet, "destroyed"));
    }
}

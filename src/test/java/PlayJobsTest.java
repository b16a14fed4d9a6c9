import static org.junit.Assert.*;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Drafts of the play-side jobs. The last one can end the game loop, so it runs last here. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {
    final OptionsScreen s = Game.boot();

    @After
    public void backHome() {
        Game.home();
    }

    /** Main menu, first game, quick play (first row of the level list). */
    private void startQuickPlayA() {
        Game.open(0);
        Game.select(0);
        Game.press(-6);
        Game.until("play", 5000, () -> Screen.mode == 6);
    }

    @Test
    public void a_gameAStartsWithItsLevelDialog() {
        OptionsScreen.slotCounts[0] = 0;
        startQuickPlayA();
        assertTrue(Screen.scene instanceof WhackAMoleScreen);
        assertEquals("quick play", 2, OptionsScreen.screenState);
        assertEquals(0, BallBoard.currentLevel);
        assertTrue("level dialog showing", BallBoard.dialogState > 0);
        Game.press(53);
        Game.until("dialog closed by 5", 2000, () -> BallBoard.dialogState == 0);
    }

    @Test
    public void b_pauseKeyShowsPauseMenuWhoseFirstItemResumesTheSameGame() throws Exception {
        OptionsScreen.slotCounts[0] = 0;
        startQuickPlayA();
        BallBoard scene = Screen.scene;
        Game.until("a second of play", 5000, () -> GameTimer.elapsed > 1000);
        Game.press(GMIDlet.scratchBuffer[11]);
        assertSame(s.gameMenu, s.currentScreen);
        assertTrue(Screen.paused && GameTimer.paused);
        int at = GameTimer.elapsed;
        Thread.sleep(500);
        assertEquals("the clock stops while paused", at, GameTimer.elapsed);
        Game.select(0);
        Game.press(-6);
        assertSame(scene, Screen.scene);
        assertEquals(6, Screen.mode);
        assertFalse(Screen.paused || GameTimer.paused);
        int now = GameTimer.elapsed;
        assertTrue("the clock resumes where it stopped: " + at + ", " + now, now >= at && now - at < 500);
    }

    @Test
    public void z_quickPlayOnAFinishedSlotPicksAnExistingLevel() {
        int levels = OptionsScreen.slotCount(0);
        OptionsScreen.slotCounts[0] = levels;
        java.util.Random r = Screen.random;
        // The highest draw MathUtil.random(0, levels) can make.
        Screen.random = new java.util.Random() {
            public int nextInt() { return levels; }
        };
        try {
            startQuickPlayA();
        } catch (AssertionError e) {
            fail("quick play picked level " + BallBoard.currentLevel + " of " + levels + ": " + e.getMessage());
        } finally {
            Screen.random = r;
            OptionsScreen.slotCounts[0] = 0;
        }
        assertTrue(BallBoard.currentLevel < levels);
    }
}

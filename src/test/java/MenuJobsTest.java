/*
 * Drives the menu screens of the booted game by key presses and checks the lists, texts, sound and
 * RMS records they leave behind. Every test shares the one OptionsScreen that Game.boot starts
 * once per JVM, so tests read and set the game's statics directly, and the After hook walks back
 * to the main menu before the next test runs. Tests that change the language, slot progress or
 * stored records put them back or save zeros at the end, because later tests see the same statics
 * and the same stores.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The menu-side jobs, each driven by keys through the running game. */
public class MenuJobsTest {
    /**
     * Game.boot returns the same screen for every test instance, so this field never starts a
     * second emulator.
     */
    final OptionsScreen s = Game.boot();

    /**
     * Runs after each test, failing or not, so a test that stops on a stray page does not leave
     * the next one there.
     */
    @After
    public void backHome() {
        Game.home();
    }

    /**
     * The label a row shows is picked from its labels array by the index held in values[0].
     */
    private static String label(ItemList l, int i) {
        MenuItem m = (MenuItem) l.items.elementAt(i);
        return m.labels[m.values[0]];
    }

    private static Object value(ItemList l, int i) {
        return ((MenuItem) l.items.elementAt(i)).value;
    }

    @Test
    public void startUpEndsOnSoundPromptWhoseAnswerSetsSound() {
        // Game.first is the list start-up ended on, so this checks the prompt flag as it was at
        // boot, before any test pressed a key.
        assertEquals("start-up ends on the sound prompt", 0x2000, Game.first.flags & 0x2000);
        // Shows the prompt again, since an earlier test may have answered it; the left soft key
        // (-6) answers yes and the right one (-7) no.
        Game.prompt();
        Game.press(-6);
        assertSame(s.mainMenu, s.currentScreen);
        assertTrue("yes turns sound on", SoundPlayer.enabled);
        assertEquals(8, s.mainMenu.items.size());
        // Each of the eight main menu rows must be selectable and carry a non-empty label in the
        // current language.
        for (int i = 0; i < 8; i++) {
            assertTrue("item " + i + " selectable", ((MenuItem) s.mainMenu.items.elementAt(i)).isSelectable());
            assertTrue("item " + i + " labelled", label(s.mainMenu, i).length() > 0);
        }
        Game.prompt();
        Game.press(-7);
        assertSame(s.mainMenu, s.currentScreen);
        assertFalse("no leaves sound off", SoundPlayer.enabled);
    }

    @Test
    public void firstItemListsThreeLevelsAndDescribesTheSelectedOne() {
        Game.open(0);
        ItemList l = s.currentScreen;
        assertEquals(0, OptionsScreen.levelMode);
        assertEquals(3, l.items.size());
        // Descriptions by row: row 0 shows mainTexts[19], row 1 mainTexts[20] and row 2
        // mainTexts[18].
        String[] expected = {OptionsScreen.mainTexts[19], OptionsScreen.mainTexts[20], OptionsScreen.mainTexts[18]};
        // First the row selected on showing, then each row in turn.
        for (int i : new int[] {l.selectedIndex, 0, 1, 2}) {
            Game.select(i);
            // Reads BallBoard's message strip by reflection: the queued text sits at messageHead,
            // and a count of one shows that each selection replaces the description rather than
            // queuing another.
            String[] texts = (String[]) Game.get(BallBoard.class, "messageTexts");
            int head = (Integer) Game.get(BallBoard.class, "messageHead");
            assertEquals("one description queued", 1, Game.get(BallBoard.class, "messageCount"));
            assertEquals(expected[i], texts[head]);
        }
    }

    @Test
    public void chartTurnsThroughThreeSlotPages() {
        // counts is the game's own array, so these writes set the progress the chart shows; its
        // pages show slots 0, 1 and 3, as the slot table below maps them.
        int[] counts = OptionsScreen.slotCounts;
        counts[0] = 1; counts[1] = 2; counts[3] = 3;
        OptionsScreen.slotColors[1] = 0x030201;
        Game.open(3);
        ItemList c = s.currentScreen;
        assertEquals(3, c.itemGroups.length);
        int[] slot = {0, 1, 3};
        // Keys and the page each must leave: -3 on page 0 stays there, -4 walks to 1 and then 2, a
        // third -4 stays on 2, then -3 goes back to 1 and 0, so paging stops at both ends rather
        // than wrapping.
        int[] keys = {-3, -4, -4, -4, -3, -3};
        int[] pages = {0, 1, 2, 2, 1, 0};
        for (int i = 0; i < keys.length; i++) {
            Game.press(keys[i]);
            int p = pages[i];
            assertEquals("page after key " + i, p, c.lastIndex);
            assertSame(c.itemGroups[p], c.items);
            // Row 0 names the slot from mainTexts and row 2 shows its count, e.g. "3" on page 2
            // for slot 3.
            assertEquals(OptionsScreen.mainTexts[slot[p]], value(c, 0));
            assertEquals(Integer.toString(counts[slot[p]]), ((String[]) value(c, 2))[1]);
        }
        // From page 0 this turns to page 1, slot 1, whose rows 3 to 5 must read 1, 2 and 3 from
        // the slotColors[1] set at the start.
        Game.press(-4);
        for (int r = 3; r < 6; r++) assertEquals("ratings", "" + (r - 2), ((String[]) value(c, r))[1]);
        // Zeroes the statics changed here so later tests start from empty progress.
        java.util.Arrays.fill(counts, 0);
        OptionsScreen.slotColors[1] = 0;
        Game.press(-7);
        assertSame(s.mainMenu, s.currentScreen);
    }

    @Test
    public void soundOptionsSaveVolumeAndSwitchLanguage() throws Exception {
        Game.open(4);
        ItemList f = s.currentScreen;
        // The volume cycles over four levels: from level 3 the -4 press on the first row wraps to
        // 0, and level 0 turns sound off, as the next assertion checks.
        int level = (SoundPlayer.getVolumeLevel() + 1) % 4;
        Game.press(-4);
        assertEquals(level, SoundPlayer.getVolumeLevel());
        assertEquals(level > 0, SoundPlayer.enabled);

        // Keeps the old name text and menu label to prove that both change with the language.
        String name = Screen.texts[0], game = label(s.mainMenu, 0);
        int lang = Screen.langIndex;
        // Moves down to row 1, then -4 flips the language; 1 - lang expects index 0 or 1, so a
        // press takes 0 to 1 and 1 to 0.
        Game.press(-2, -4);
        assertEquals(1 - lang, Screen.langIndex);
        assertNotEquals("texts switch language", name, Screen.texts[0]);
        assertNotEquals("menu labels follow", game, label(s.mainMenu, 0));
        assertEquals(Screen.texts[0], label(f, 1));
        Game.press(-7);
        assertSame(s.mainMenu, s.currentScreen);
        // Leaving the options saves them: byte 1 of record 1 is the language index and byte 2 the
        // volume level.
        byte[] op = Game.record("WinterFun_op");
        assertEquals("language saved", 1 - lang, op[1]);
        assertEquals("volume saved", level, op[2]);

        // Flips the language back so later tests read the texts they started with, and checks that
        // the restore is saved too.
        Game.open(4);
        Game.press(-2, -4, -7);
        assertEquals(lang, Screen.langIndex);
        assertEquals(name, Screen.texts[0]);
        assertEquals(lang, Game.record("WinterFun_op")[1]);
    }

    @Test
    public void helpHasTwoPagesAndAboutOne() throws Exception {
        // Help is item 6 with two pages, each opening with the first line of text blocks 6 and 7
        // of the language file.
        Game.open(6);
        ItemList h = s.currentScreen;
        assertEquals(2, h.itemGroups.length);
        assertEquals(Game.textBlock(6)[0].split("\n")[0], value(h, 0));
        // The second -4 finds no page after 1 and leaves the list there.
        Game.press(-4, -4);
        assertEquals(1, h.lastIndex);
        assertSame(h.itemGroups[1], h.items);
        assertEquals(Game.textBlock(7)[0].split("\n")[0], value(h, 0));
        Game.press(-7);
        assertSame(s.mainMenu, s.currentScreen);

        // About is item 5 with a single page, so itemGroups stays null, and row 1 holds the first
        // line of block 8.
        Game.open(5);
        ItemList a = s.currentScreen;
        assertNull(a.itemGroups);
        assertEquals(Game.textBlock(8)[0].split("\n")[0], value(a, 1));
    }

    @Test
    public void resetAsksThenClearsEverySlot() throws Exception {
        // Gives every slot of the six progress arrays a nonzero value, slot i getting i + 1.
        for (int i = 0; i < 4; i++) {
            OptionsScreen.slotTimes[i] = OptionsScreen.slotCounts[i] = OptionsScreen.slotDone[i] = i + 1;
            OptionsScreen.slotScores[i] = OptionsScreen.slotColors[i] = OptionsScreen.slotBonuses[i] = i + 1;
        }
        Game.open(7);
        assertNotSame(s.mainMenu, s.currentScreen);
        // Row 0 of the question holds the opening part of texts[33].
        assertTrue("asks", Screen.texts[33].startsWith((String) value(s.currentScreen, 0)));
        // Answering no (-7) must leave slot 3's count at 4.
        Game.press(-7);
        assertSame(s.mainMenu, s.currentScreen);
        assertEquals("no keeps progress", 4, OptionsScreen.slotCounts[3]);

        Game.open(7);
        Game.press(-6);
        assertSame(s.mainMenu, s.currentScreen);
        int[][] all = {OptionsScreen.slotTimes, OptionsScreen.slotCounts, OptionsScreen.slotDone,
                OptionsScreen.slotScores, OptionsScreen.slotColors, OptionsScreen.slotBonuses};
        // Puts a 7 in memory before loading: only if the cleared arrays were saved does
        // loadProgress read zeros back over it.
        OptionsScreen.slotCounts[2] = 7;
        s.loadProgress();
        for (int[] a : all) assertArrayEquals("cleared and saved", new int[4], a);
    }

    @Test
    public void progressAndOptionsSurviveARestart() throws Exception {
        Game.open(4);
        // At most four presses, enough to reach level 2 from any of the four levels.
        for (int i = 0; i < 4 && SoundPlayer.getVolumeLevel() != 2; i++) Game.press(-4);
        Game.press(-7);
        byte settings = GMIDlet.settings;
        int lang = Screen.langIndex;
        int[][] all = {OptionsScreen.slotTimes, OptionsScreen.slotCounts, OptionsScreen.slotDone,
                OptionsScreen.slotScores, OptionsScreen.slotColors, OptionsScreen.slotBonuses};
        // A distinct value for each array j and slot i, e.g. slotCounts (j = 1) at slot 1 holds
        // 1011.
        for (int j = 0; j < all.length; j++)
            for (int i = 0; i < 4; i++) all[j][i] = 1000 * j + 10 * i + 1;
        // Writes the progress store; the wipe below then leaves only the two loads to bring the
        // values back.
        s.saveProgress();

        GMIDlet.settings = 0;
        Screen.langIndex = -1;
        SoundPlayer.setOption(0);
        for (int[] a : all) java.util.Arrays.fill(a, 0);
        s.loadOptions();
        s.loadProgress();
        assertEquals(settings, GMIDlet.settings);
        assertEquals(lang, Screen.langIndex);
        for (int j = 0; j < all.length; j++)
            for (int i = 0; i < 4; i++) assertEquals(1000 * j + 10 * i + 1, all[j][i]);
        // The volume is checked after the prompt, since answering yes there applies the level
        // loaded from the options record.
        Game.prompt();
        Game.press(-6);
        assertEquals("saved volume applied at the prompt", 2, SoundPlayer.getVolumeLevel());

        // Progress not tagged 14 is ignored; options too short are deleted.
        Game.putRecord("WinterFun_le", new byte[90]);
        // Ninety zero bytes lack the tag, so loading keeps the 1011 still in memory.
        s.loadProgress();
        assertEquals(1011, OptionsScreen.slotCounts[1]);
        // A one-byte options record is removed by loadOptions, leaving no store.
        Game.putRecord("WinterFun_op", new byte[] {settings});
        s.loadOptions();
        assertNull("damaged options deleted", Game.record("WinterFun_op"));
        // Writes the options and zeroed progress back, so later tests find the options record and
        // none of the test values saved.
        s.saveSettings();
        for (int[] a : all) java.util.Arrays.fill(a, 0);
        s.saveProgress();
    }
}

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Boots GMIDlet in MicroEmulator once per JVM and presses keys the way the host does. */
final class Game {
    static OptionsScreen screen;
    /** The screen start-up ended on. */
    static ItemList first;

    static synchronized OptionsScreen boot() {
        // Only the first call boots, so every test class shares one running MIDlet and all of its
        // static state.
        if (screen == null) {
            // Without --quit MicroEmulator does not System.exit when the MIDlet is destroyed.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "160", "GMIDlet"});
            // Start-up counts as done once mode is 4 and a screen is showing.
            until("start-up", 30000, () -> Screen.mode == 4 && Screen.instance != null
                    && Screen.instance.currentScreen != null);
            screen = (OptionsScreen) Screen.instance;
            // This is read before any test presses a key, so it is the screen start-up left.
            first = screen.currentScreen;
        }
        return screen;
    }

    static void until(String what, long ms, BooleanSupplier c) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            // The loop thread comes from Screen's private field and is not looked at before boot
            // has set the screen.
            Thread loop = screen == null ? null : (Thread) get(Screen.class, "thread");
            // Screen.run swallows any exception from the game loop and ends the MIDlet: every
            // later test fails here too, so look at the first failure.
            if (loop != null && !loop.isAlive()) fail("the game loop has ended, waiting for " + what);
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Presses and releases a key as the host does. Outside play, and for the pause key in play, it
     * returns once the game loop has handled the key. Other keys in play go straight to the scene.
     */
    static void press(int... keys) {
        for (int k : keys) {
            // Mode is read before the press, because the pause key itself takes the game out of
            // play.
            boolean play = Screen.mode == 6;
            screen.keyPressed(k);
            screen.keyReleased(k);
            if (!play || k == GMIDlet.keyCodes[11]) {
                // The loop has taken the key once lastKey falls back to 0.
                until("key " + k, 5000, () -> Screen.lastKey == 0);
                // A key both loops drop: once taken, the key before is handled.
                Screen.lastKey = 49;
                until("key " + k + " handled", 5000, () -> Screen.lastKey == 0);
            }
        }
    }

    /** Moves the selection of the showing list to row i. */
    static void select(int i) {
        ItemList l = screen.currentScreen;
        // At most 9 steps each way (-1 up, -2 down), so a row the list cannot reach fails the
        // assert rather than looping forever.
        for (int n = 0; n < 9 && l.selectedIndex > i; n++) press(-1);
        for (int n = 0; n < 9 && l.selectedIndex < i; n++) press(-2);
        assertTrue("row " + i + " selected", l.selectedIndex == i);
    }

    static boolean onPrompt() {
        ItemList l = screen.currentScreen;
        // Flag 0x2000 marks the sound prompt, the screen start-up ends on.
        return l != null && (l.flags & 0x2000) != 0;
    }

    /** Shows the sound prompt the way start-up does, unless it is showing. */
    static void prompt() {
        if (!onPrompt()) {
            synchronized (screen) {
                screen.show(screen.getRootScreen());
            }
        }
    }

    /**
     * Leaves any game (pause, end game, yes), then backs out (right soft key) to the main menu; a
     * page without a right command (results behind their rating page, a new game's intro) goes on.
     */
    static void home() {
        boot();
        // At most 8 rounds, so a screen that never leads home fails the assert below rather than
        // looping.
        for (int i = 0; i < 8 && screen.currentScreen != screen.mainMenu; i++) {
            if (Screen.mode == 6) {
                press(GMIDlet.keyCodes[11]);
            } else if (screen.currentScreen == screen.gameMenu) {
                // Row 4 of the game menu leaves the game; the first -6 opens its question and the
                // second answers yes.
                select(4);
                press(-6, -6);
            } else {
                // -6 is the left soft key and -7 the right one.
                press(screen.currentScreen.rightCommand == null ? -6 : -7);
            }
        }
        assertTrue("back on the main menu", screen.currentScreen == screen.mainMenu);
    }

    /** Activates main menu item i. */
    static void open(int i) {
        home();
        select(i);
        press(-6);
    }

    /** A private static of the game, e.g. BallBoard's message strip. */
    static Object get(Class<?> c, String name) {
        return read(c, null, name);
    }

    /** A field of an object of the game (or of a class it extends), e.g. a scene's private state. */
    static Object field(Object o, String name) {
        return read(o.getClass(), o, name);
    }

    private static Object read(Class<?> type, Object o, String name) {
        // getDeclaredField sees only a class's own fields, so the search walks up the
        // superclasses. The first match wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Record 1 of an RMS store, or null when the store does not exist. */
    static byte[] record(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists; checking the name first keeps
        // openRecordStore(store, false) from throwing for a missing store.
        if (names == null || !java.util.Arrays.asList(names).contains(store)) return null;
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // RMS record ids start at 1. The store is closed even when getRecord throws.
        try { return rs.getRecord(1); } finally { rs.closeRecordStore(); }
    }

    static void putRecord(String store, byte[] b) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            // In an empty store, addRecord creates record 1; otherwise record 1 is overwritten.
            if (rs.getNumRecords() == 0) rs.addRecord(b, 0, b.length);
            else rs.setRecord(1, b, 0, b.length);
        } finally { rs.closeRecordStore(); }
    }

    /** Block n of the current language's text file. */
    static String[] textBlock(int n) throws Exception {
        DataInputStream in = new DataInputStream(Game.class.getResourceAsStream(
                "/text__" + Screen.langCodes[Screen.langIndex] + ".txt"));
        // Earlier blocks are read and dropped, so the next read returns block n.
        for (int i = 0; i < n; i++) GMIDlet.readStrings(in);
        return GMIDlet.readStrings(in);
    }
}

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, called through the game's own methods. */
public class RulesTest {
	final OptionsScreen s = Game.boot();
	/**
	 * Written after every record so each test can check that the reader stopped exactly at the
	 * record's end.
	 */
	static final int END = 0x7A7A;

	/** A 1x1 palette PNG: two colours differ only in the PLTE bytes and their CRC. */
	static byte[] png(int rgb) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeLong(0x89504E470D0A1A0AL);
		// Each row is a chunk: four type bytes, then data. IHDR gives 1x1, depth 8, colour type 3
		// (palette).
		for (int[] c : new int[][] {{'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0},
				{'P', 'L', 'T', 'E', rgb >> 16, rgb >> 8, rgb},
				{'I', 'D', 'A', 'T', 0x78, 0x9c, 0x63, 0x60, 0, 0, 0, 2, 0, 1}, {'I', 'E', 'N', 'D'}}) {
			CRC32 crc = new CRC32();
			// The chunk length counts only the data, so the four type bytes are subtracted.
			o.writeInt(c.length - 4);
			for (int x : c) { o.write(x); crc.update(x); }
			// The CRC covers type and data, as PNG requires, so a colour change also changes these
			// four bytes.
			o.writeInt((int) crc.getValue());
		}
		return b.toByteArray();
	}

	/** Patch turning a into b; a count byte of 0 is followed by the count as a short. */
	static void patch(DataOutputStream o, byte[] a, byte[] b, boolean longCount) throws IOException {
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		int n = 0;
		for (int i = 0; i < a.length; i++)
			if (a[i] != b[i]) { n++; e.write(i >> 8); e.write(i); e.write(b[i]); }
		// writeByte keeps only the low 8 bits, so more than 255 changes need the short form.
		o.writeByte(longCount ? 0 : n);
		if (longCount) o.writeShort(n);
		e.writeTo(o);
	}

	static int rgb(Image i) {
		int[] p = new int[1];
		i.getRGB(p, 0, 1, 0, 0, 1, 1);
		return p[0] & 0xFFFFFF;
	}

	@Test
	public void frameSetRecordsDecodePatchedFramesAndStayAligned() throws Exception {
		int[] rgb = {0xFF0000, 0x0000FF, 0x00FF00};
		byte[] base = png(rgb[0]);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Type 6 records set 0x80 in the flag byte; type 2 records do not (fl[0] is 3 below).
		for (int type : new int[] {6, 2, 2, 2}) {
			o.writeByte(type); o.writeShort(base.length); o.write(base); o.writeShort(3);
			patch(o, base, png(rgb[1]), true);
			patch(o, base, png(rgb[2]), false);   // valid only on a fresh copy of the base
			o.writeShort(END);
		}
		o.writeByte(4); o.writeShort(base.length); o.write(base); o.writeShort(END);   // one frame
		o.writeByte(2); o.writeShort(0); o.writeShort(END);                            // empty
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
		Image[] im = new Image[5];
		byte[] fl = new byte[5];
		// A slot that is already filled keeps its image, but its patch must still be read to stay
		// aligned.
		Image kept = im[2] = Image.createImage(base, 0, base.length);
		// Variant -1 loads every frame, from slot 1 on.
		GMIDlet.loadFrameSet(in, im, fl, 1, -1);
		assertTrue("slots 1-3; a filled one kept", im[0] == null && im[4] == null && im[2] == kept);
		assertEquals(rgb[0], rgb(im[1]));
		assertEquals(rgb[2], rgb(im[3]));
		assertEquals("count | 0x80", (byte) 0x83, fl[1]);
		assertEquals(END, in.readShort());
		for (int v = 0; v < 3; v++) {
			// Variant v loads only frame v, into slot v; the others stay null.
			GMIDlet.loadFrameSet(in, im = new Image[5], fl = new byte[5], 0, v);
			for (int j = 0; j < 5; j++) assertEquals("variant " + v + " slot " + j, j == v, im[j] != null);
			assertEquals(rgb[v], rgb(im[v]));
			assertEquals(3, fl[0]);
			assertEquals("aligned after variant " + v, END, in.readShort());
		}
		// Without type bit 1: one frame, no frame count, variant 0.
		GMIDlet.loadFrameSet(in, im = new Image[5], fl = new byte[5], 1, 2);
		assertTrue(im[1] != null && im[3] == null);
		// The type 4 record still ignores the requested variant and fills the first slot.
		assertEquals((byte) 0x81, fl[1]);
		assertEquals(END, in.readShort());
		// Empty: no frame count read, slot and flags left.
		GMIDlet.loadFrameSet(in, im = new Image[5], fl = new byte[] {0, 5}, 1, -1);
		assertTrue(im[1] == null && fl[1] == 5);
		assertEquals(END, in.readShort());
	}

	@Test
	public void settingsFlagsAreSingleBitsExceptTheTwoBitField() {
		byte saved = GMIDlet.settings;
		try {
			// 39 is 0x27: bits 1, 2, 4 and 32. Mask 3 reads both low bits at once.
			GMIDlet.settings = 39;
			assertEquals("two bits", 3, GMIDlet.getFlag(3));
			GMIDlet.setFlag(4, 0);
			GMIDlet.setFlag(32, 0);
			GMIDlet.setFlag(64, -2);
			GMIDlet.setFlag(32, 5);
			assertEquals("nonzero sets one bit, zero clears it", 0x63, GMIDlet.settings);
			GMIDlet.setFlag(3, 2);
			assertEquals(2, GMIDlet.getFlag(3));
			GMIDlet.setFlag(128, 1);
			GMIDlet.setFlag(3, 1);
			assertEquals((byte) 0xE1, GMIDlet.settings);
			assertEquals("sign bit", 1, GMIDlet.getFlag(128));
			assertEquals(1, GMIDlet.getFlag(3));
			assertEquals(0, GMIDlet.getFlag(4));
		} finally {
			GMIDlet.settings = saved;
		}
	}

	/** A copy of a loaded sprite with its own scripts, shown and playing as the game sets copies. */
	static Sprite copy(int n) {
		Sprite t = Sprite.sprites[n];
		int c = t.instanceCount;
		// The count is raised to at least 1 only while the copy is made, then restored on the
		// shared template.
		t.instanceCount = Math.max(c, 1);
		Sprite s = new Sprite(t);
		t.instanceCount = c;
		s.setActive(true);
		s.playing = true;
		return s;
	}

	@Test
	public void spriteScriptsLoopOrFinishAndPickVariants() throws IOException {
		Sprite once = copy(6);   // hit/miss icon: 6 steps (time 1, variant), played once
		assertEquals(6, once.getVariantCount(1));
		once.startScript(1, false);
		for (int v : new int[] {3, 4, 5, 5, 4, 3}) {
			// The variants run 3, 4, 5, 5, 4, 3.
			once.update();
			assertEquals(v, once.variant);
			assertFalse(once.scriptFinished);
		}
		// The seventh update finishes the script, but with no end flags the sprite stays shown and
		// playing.
		once.update();
		assertTrue(once.scriptFinished && once.playing && once.active);
		once.selectVariant(1, 1);
		once.update();
		assertEquals("picked; a finished script no longer steps", 4, once.variant);

		// Two loops, then end flags 2 (hide), 4 (stop), 0x10 (stop the endless effect script).
		once.scripts[1][3] = 2;
		// 0x16 is 2 | 4 | 0x10.
		once.scripts[1][5] = 0x16;
		once.scripts[0][3] = 0;
		once.startScript(1, false);
		once.startScript(0, true);
		assertTrue("effect runs beside", once.scriptIndex == 1 && once.currentScript == once.scripts[1]);
		// Two passes of 6 steps take 12 updates, and the 13th ends the script.
		for (int i = 0; i < 12; i++) once.update();
		assertTrue(!once.scriptFinished && once.playing && once.active);
		once.update();
		assertTrue(once.scriptFinished && !once.active && !once.playing);
		assertEquals(-1, once.effectScript[0]);
		int ticks = once.scriptTicks;
		once.update();
		assertEquals("stopped: no update", ticks, once.scriptTicks);

		Sprite loop = copy(2);   // clock: script 1 blinks 1, 0 for ever
		loop.startScript(1, false);
		for (int i = 0; i < 12; i++) {
			loop.update();
			assertEquals("update " + i, 1 - i % 2, loop.variant);
		}
		assertTrue(!loop.scriptFinished && loop.playing && loop.active);

		// A loaded sprite: the menu marker's frame turned to orientation mode 4, a mode-0 script
		// (3 shorts a step: time, dx, dy) played once, and a mode-2 script looped twice.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		byte[] frame = Sprite.sprites[0].frameData[0].clone();
		frame[0] = 4;
		// The part count is derived from the copied frame's length as (length - 5) / 4.
		o.writeInt(0); o.writeLong(0); o.writeShort(1); o.writeShort((frame.length - 5) / 4); o.write(frame);
		o.writeShort(2);
		// There are 2 steps of 3 shorts each, so 6 shorts follow.
		o.writeShort(2); o.write(new byte[] {0, 1, 0});
		for (int v : new int[] {1, 3, 4, 1, 5, 6}) o.writeShort(v);
		o.writeShort(1); o.write(new byte[] {2, 2, 0});
		for (int v : new int[] {1, 7, 7}) o.writeShort(v);
		Sprite t = new Sprite();
		t.load(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		t.playing = true;
		t.startScript(0, false);
		// Each step's dx and dy become the velocity.
		for (int[] v : new int[][] {{3, 4}, {5, 6}}) {
			t.update();
			assertArrayEquals(v, new int[] {t.velocityX, t.velocityY});
		}
		t.update();
		assertTrue(t.scriptFinished);
		t.startScript(1, false);
		for (int i = 0; i < 3; i++) {
			assertFalse("mode 2 loop " + i, t.scriptFinished);
			t.update();
		}
		assertTrue("the mode-2 script wraps once, then ends", t.scriptFinished);
		// The shared static graphics are swapped while holding the screen's monitor and put back
		// in finally.
		synchronized (s) {
			Graphics g = GMIDlet.graphics;
			GMIDlet.graphics = Image.createImage(16, 16).getGraphics();
			try {
				for (int facing = 0; facing < 4; facing++) {
					t.forcedOrientation = facing;
					t.draw(8, 8);
				}
			} finally {
				GMIDlet.graphics = g;
			}
		}
	}

	static ItemList list(boolean... selectable) {
		ItemList l = new ItemList(128, 160, -1, -1);
		for (boolean b : selectable) l.add(b ? new MenuItem(0, null, "s") : new MenuItem(1, null, "t"));
		return l;
	}

	static void keys(ItemList l, int[] keys, int... rows) {
		for (int i = 0; i < keys.length; i++) {
			l.handleKey(keys[i]);
			assertEquals("key " + i, rows[i], l.selectedIndex);
			assertSame(l.items.elementAt(rows[i]), l.selectedItem);
		}
	}

	@Test
	public void selectionSkipsUnselectableRowsWithinBoundsAndPagesTurn() {
		int dn = GMIDlet.keyCodes[8], up = GMIDlet.keyCodes[7];
		ItemList l = list(false, true, false, false, true, false);
		l.updateSelection();
		assertEquals(1, l.selectedIndex);
		// The selection moves past the last selectable row to the end row and stops there; it
		// never wraps.
		keys(l, new int[] {dn, dn, dn, up, up, up, up}, 4, 5, 5, 4, 1, 0, 0);
		// Two rows fit: the search runs at most one row past them unless flag 0x20 is set.
		l = list(true, false, false, true);
		// Height for the line plus 2 and for exactly the first two rows.
		l.fixedHeight = BitmapFont.getLineHeight(0) + 2;
		for (int i = 0; i < 2; i++) l.fixedHeight += ((MenuItem) l.items.elementAt(i)).getHeight();
		l.updateSelection();
		keys(l, new int[] {dn, dn, up}, 2, 3, 1);
		l.flags |= 0x20;
		l.updateSelection();
		assertFalse(l.hasPrevious());
		keys(l, new int[] {dn, up}, 3, 0);
		// Nothing selectable in view: the last row in view; no row in view: -1, item kept.
		l.items = list(false, false, true).items;
		l.updateSelection();
		assertEquals(1, l.selectedIndex);
		Object kept = l.selectedItem;
		l.fixedHeight = 1;
		l.updateSelection();
		assertEquals(-1, l.selectedIndex);
		assertSame(kept, l.selectedItem);

		// Pages turn on 6 and 4; other keys move the selection on the page shown.
		ItemList p = list();
		// Page 0 starts selectable, page 1 does not, and page 2 has one row.
		p.itemGroups = new Vector[] {list(true, true).items, list(false, true).items, list(true).items};
		p.items = p.itemGroups[0];
		p.wrapAround = true;
		p.updateSelection();
		s.handleKey(p, 56);
		assertEquals(0, p.lastIndex);
		assertEquals(1, p.selectedIndex);
		// Three presses of 6 reach page 2 and stay there; two presses of 4 go back to page 0.
		int[] pages = {1, 2, 2, 1, 0};
		for (int i = 0; i < 5; i++) {
			s.handleKey(p, i < 3 ? 54 : 52);
			int at = pages[i];
			assertSame("key " + i, p.itemGroups[at], p.items);
			assertEquals(at, p.lastIndex);
			assertEquals("next page exists", at < 2, p.wrapAround);
			assertEquals("previous page exists", at > 0, p.scrollable);
			assertEquals("reselected", at % 2, p.selectedIndex);
		}
	}

	@Test
	public void textLinesAddRowsAndItemLinesNeedADigit() {
		ItemList l = list();
		for (String line : new String[] {"plain", "@I", "@Ix text"}) s.addTextLine(l, line);
		assertEquals("no digit: dropped", 1, l.items.size());
		assertEquals("plain", ((MenuItem) l.items.elementAt(0)).value);
		// Lines with a digit reach item creation, throw there, and add nothing.
		for (String line : new String[] {"@I3 abc", "@I12", "@I7"}) {
			try {
				s.addTextLine(l, line);
				fail(line + ": OptionsScreen has no createItem");
			} catch (IllegalArgumentException expected) {
				assertEquals(1, l.items.size());
			}
		}
		// The text splits on newlines, so only A and B are added.
		l.addItem(2, "\nA\n\nB\n");
		assertEquals("empty segments skipped", 3, l.items.size());
		assertEquals("B", ((MenuItem) l.items.elementAt(2)).value);
	}

	@Test
	public void itemsPaintTheirLabelReferencesAndMeasureAsTheyPaint() {
		MenuItem lines = new MenuItem(MenuItem.TYPE_STRING_2L, new int[] {0, 1}, null);
		synchronized (s) {
			Graphics g = GMIDlet.graphics, f = BitmapFont.graphics;
			GMIDlet.graphics = BitmapFont.graphics = Image.createImage(128, 40).getGraphics();
			try {
				lines.paint(GMIDlet.graphics, 0);
			} finally {
				GMIDlet.graphics = g;
				BitmapFont.graphics = f;
			}
		}
		// A tile of a text and an image is as tall as the image, as getWidth reads the pair.
		Image[] images = GMIDlet.images;
		byte i = 0;
		while (images[i] == null) i++;
		MenuItem tile = new MenuItem(MenuItem.TYPE_TILE, -1, new Object[] {"x", new byte[] {i, 20}});
		assertEquals(images[i].getHeight(), tile.getHeight());
		// A row whose value goes on a second line is two lines tall wherever it sits.
		MenuItem row = new MenuItem(MenuItem.TYPE_STRINGS_SPRITED, "Perfect hits", "12345", 20);
		int h = row.getHeight();
		row.y = 30;
		assertEquals(h, row.getHeight());
		assertEquals(2 * BitmapFont.getLineHeight(0) - 2, h);
	}

	@Test
	public void slotProgressPacksRatingsAndBlocksAndIsSaved() throws Exception {
		int[] counts = OptionsScreen.slotCounts, bonus = OptionsScreen.slotBonuses;
		int[][] all = {OptionsScreen.slotTimes, counts, OptionsScreen.slotDone, OptionsScreen.slotScores,
				OptionsScreen.slotColors, bonus}, saved = new int[6][];
		for (int j = 0; j < 6; j++) saved[j] = all[j].clone();
		int mode = OptionsScreen.levelMode, state = OptionsScreen.screenState, pending = GameTimer.pending;
		int level = BallBoard.pendingLevel;
		try {
			for (int[] a : all) Arrays.fill(a, 0);
			OptionsScreen.slotDone[0] = 1;
			counts[0] = 2;
			// These counts lie above the signed short range, to check they survive saving as
			// unsigned shorts.
			counts[2] = 40000;
			counts[3] = 65535;
			// The bytes are 7, 3 and 5. A rating of 1 raises byte 1, giving 0x050407.
			OptionsScreen.slotColors[0] = 0x050307;
			bonus[0] = 1 | 2 << 8 | 3 << 16 | 4 << 24;
			// Continue slot 0 of the first game and clear the level with rating 1.
			Game.open(0);
			Game.select(1);
			Game.press(-6, -6);
			Game.until("play", 5000, () -> Screen.mode == 6);
			BallBoard.pendingLevel = 1;
			GameTimer.pending = 1;
			Game.until("level end", 5000, () -> Screen.scene == null);
			Game.press(-6, -7);
			assertEquals(3, counts[0]);
			assertEquals("rating 1 counted in byte 1", 0x050407, OptionsScreen.slotColors[0]);
			assertEquals("level 1, block sum 3 + 1", 1 | 2 << 8 | 4 << 16 | 4 << 24, bonus[0]);
			// Saved on the clear: tag 14, counts as unsigned shorts.
			assertEquals(14, Game.record("WinterFun_le")[0]);
			int[][] cleared = new int[6][];
			// Every field is filled with -1 so that loading has to overwrite all of them.
			for (int j = 0; j < 6; j++) { cleared[j] = all[j].clone(); Arrays.fill(all[j], -1); }
			s.loadProgress();
			for (int j = 0; j < 6; j++) assertArrayEquals("field " + j, cleared[j], all[j]);

			// The fifth level closes a block: the old average joins the total and the new one is
			// the rounded block sum. Slots have 4 levels, so no run gets there: called directly.
			OptionsScreen.levelMode = 1;
			counts[1] = 5;
			bonus[1] = 1 | 2 << 8 | 6 << 16 | 4 << 24;
			BallBoard.pendingLevel = 2;
			Method energy = OptionsScreen.class.getDeclaredMethod("updateEnergy");
			energy.setAccessible(true);
			energy.invoke(s);
			// The bytes (1, 2, 6, 4) become (2, 2, 0, 6).
			assertEquals(2 | 2 << 8 | 6 << 24, bonus[1]);
		} finally {
			// Only the first four entries of each field are restored.
			for (int j = 0; j < 6; j++) System.arraycopy(saved[j], 0, all[j], 0, 4);
			OptionsScreen.levelMode = mode;
			OptionsScreen.screenState = state;
			BallBoard.pendingLevel = level;
			GameTimer.pending = pending;
			s.saveProgress();
			Game.home();
		}
	}

	@Test
	public void keysMapToStateBits() {
		int state = GameTimer.keyState, code = GameTimer.keyCode, index = GameTimer.keyIndex;
		GameTimer t = new GameTimer();
		try {
			int held = GameTimer.keyState = 0;
			// digit, game-action key, bit
			for (int[] m : new int[][] {{'2', -1, 4}, {'4', -3, 2}, {'5', -5, 1}, {'6', -4, 3}, {'8', -2, 5}}) {
				t.pressKey(m[0]);
				assertEquals(m[2], GameTimer.keyIndex);
				// Releasing the game-action code clears the bit that the digit set, so both share
				// one bit.
				t.releaseKey(m[1]);
				assertEquals("shared bit " + m[2], held, GameTimer.keyState);
				t.pressKey(m[1]);
				assertEquals(held |= 1 << m[2], GameTimer.keyState);
			}
			// Unmapped keys set bit 0. Bits 1 to 5 make 62, and adding bit 0 gives 63.
			for (int k : new int[] {'1', '0', -6, -7}) t.pressKey(k);
			assertEquals("unmapped: bit 0", 63, GameTimer.keyState);
		} finally {
			GameTimer.keyState = state;
			GameTimer.keyCode = code;
			GameTimer.keyIndex = index;
		}
	}
}

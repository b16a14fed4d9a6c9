/*
 * Loads a set of bitmap fonts from a data stream and measures text against them, while the actual
 * drawing goes through the platform's system fonts. switchFontLanguage picks the font resource
 * path and the upper- and lower-case letter ranges for the current language. loadFont then fills
 * parallel static arrays (glyph widths, heights, glyph maps, tracking, labels) that share one font
 * index. measureChar maps a character to a glyph slot ordered as upper letters, lower letters,
 * then label characters, and reads its width from either a fixed width or a per-glyph map. The
 * ranges in force during loadFont set the fixed widths and the ranges in force during measureChar
 * set the slot lookup, so both should match the loaded font.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Target used by drawStyledText; it must be set before any text is drawn.
     */
    public static Graphics graphics;

    /**
     * Number of image entries, read first by loadFont; every per-font array is sized to it.
     */
    public static int count;

    public static Image[] images;

    /**
     * Per-entry byte written by GMIDlet.loadFrameSet, whose low bits hold the frame count;
     * loadFont steps its load loop by it and copies the first frame's settings to the rest.
     */
    public static byte[] advances;

    // Unicode character range bounds

    private static int upperStart = 'A';

    private static int upperEnd = 'Z';

    private static int lowerStart = 'a';

    private static int lowerEnd = 'z';

    /**
     * Spans are last minus first, so a range holds span + 1 letters; for A..Z upperSpan is 25, and
     * with a..z totalSpan is 50.
     */
    private static int upperSpan = upperEnd - upperStart;

    private static int lowerSpan = lowerEnd - lowerStart;

    private static int totalSpan = upperSpan + lowerSpan;

    /**
     * Parallel strings: a character above lowerEnd found at position j of substitutesFrom is
     * measured as the character at position j of substitutesTo.
     */
    private static String substitutesFrom;

    private static String substitutesTo;

    private static byte[] extraBytes;

    /**
     * Per-font extra characters whose glyphs follow the letters in the image strip, in string
     * order.
     */
    private static String[] labels;

    /**
     * Fixed glyph width per font, or -1 when a glyph map gives each glyph its own width.
     */
    private static byte[] charWidths;

    /**
     * Line height returned by getLineHeight: the image height plus a quarter, unless property key
     * 4 sets it.
     */
    private static byte[] heights;

    /**
     * Raw image height, kept before the quarter is added to heights.
     */
    private static byte[] baseHeights;

    private static byte[] leftBearings;

    private static byte[] rightBearings;

    private static byte[] spacings;

    /**
     * Per-glyph widths indexed by glyph slot (upper letters, lower letters, labels); null for
     * fixed-width fonts.
     */
    private static byte[][] glyphMaps;

    /**
     * When set, lower-case letters are measured with their upper-case glyphs and the strip holds
     * no lower-case glyphs.
     */
    private static boolean[] uppercased;

    private static boolean[] wideFlags;

    /**
     * Width returned for a space; with a glyph map, a value of zero or less falls back to the
     * first map entry.
     */
    private static byte[] spaceWidths;

    /**
     * Added to each glyph-map width by measureChar; measureText takes it off once per string.
     */
    public static byte[] tracking;

    /**
     * Resource path of the last chosen font, compared by switchFontLanguage to report a change.
     */
    public static String currentFontPath;

    /**
     * Scratch buffer grown by copyToBuffer and reused across calls.
     */
    private static char[] charBuffer = new char[256];

    /**
     * Chooses the font path and letter ranges from the current language code: Greek and Russian
     * use their Unicode letter blocks, and any other code falls back to Latin A..Z and a..z.
     */
    public static boolean switchFontLanguage() {
        String currentLang = Screen.langCodes[Screen.langIndex].toLowerCase();

        String fontPath;
        if(currentLang.equals("el")) {
            fontPath = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if(currentLang.equals("ru")) {
            fontPath = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            fontPath = "/font";
            upperStart = 'A';
            upperEnd = 'Z';
            lowerStart = 'a';
            lowerEnd = 'z';
        }

        // Spans are recomputed here because every glyph-slot calculation depends on them.
        upperSpan = upperEnd - upperStart;
        lowerSpan = lowerEnd - lowerStart;
        totalSpan = upperSpan + lowerSpan;

        // Loaded glyph images are released only when the path differs; the return value reports
        // that change.
        boolean changed = !fontPath.equals(currentFontPath);
        if(changed && images != null && images.length > 0) {
            for(int i = images.length - 1; i > -1; i--)
                images[i] = null;
        }
        currentFontPath = fontPath;

        return changed;
    }

    /**
     * Reads the font resource in a fixed order: glyph images, substitution strings, extra bytes,
     * then one property block per frame set; each read relies on the stream position left by the
     * one before.
     */
    public static void loadFont(DataInputStream dis) throws IOException {
        count = dis.readShort();
        images = new Image[count];
        advances = new byte[count];

        // Each call loads every frame of one set (variant -1) into consecutive slots, so the index
        // jumps by that set's frame count.
        for(int index = 0; index < count; index += advances[index])
            GMIDlet.loadFrameSet(dis, images, advances, index, -1);

        substitutesFrom = dis.readUTF();
        substitutesTo = dis.readUTF();
        extraBytes = new byte[dis.readShort()];
        if(extraBytes.length > 0)
            dis.readFully(extraBytes, 0, extraBytes.length);

        // This short is read only to keep the stream aligned; its value is not used, as with the
        // one read after the arrays are allocated.
        dis.readShort();

        labels = new String[count];
        heights = new byte[count];
        charWidths = new byte[count];
        baseHeights = new byte[count];
        leftBearings = new byte[count];
        rightBearings = new byte[count];
        spacings = new byte[count];
        uppercased = new boolean[count];
        wideFlags = new boolean[count];
        glyphMaps = new byte[count][];
        tracking = new byte[count];
        spaceWidths = new byte[count];

        dis.readShort();
        // Properties are read once per frame set; the loop at the end copies them to the set's
        // further frames and advances fontIndex past them, so the outer loop resumes at the next
        // set.
        for(int fontIndex = 0; fontIndex < count; fontIndex++) {
            int imageIndex = fontIndex;
            int frameCount = advances[imageIndex];
            labels[fontIndex] = dis.readUTF();
            int labelLength = labels[fontIndex].length();
            // Example: a 16-pixel-high image gives baseHeights 16 and heights 16 + 4 = 20.
            baseHeights[fontIndex] = heights[fontIndex] = (byte) images[imageIndex].getHeight();
            heights[fontIndex] += (byte) (heights[fontIndex] >> 2);
            uppercased[fontIndex] = false;
            glyphMaps[fontIndex] = null;
            tracking[fontIndex] = 0;
            // Properties are key and value pairs; a key outside 0..8 consumes no value bytes.
            int propertyCount = dis.readShort();
            while(--propertyCount >= 0) {
                int key = dis.readByte();
                switch(key) {
                    case 0:
                        uppercased[fontIndex] = dis.readBoolean();
                        break;
                    case 1:
                        // Key 1 is a length-prefixed table of glyph widths.
                        glyphMaps[fontIndex] = new byte[dis.readShort()];
                        if(glyphMaps[fontIndex].length > 0)
                            dis.readFully(glyphMaps[fontIndex]);
                        break;
                    case 2:
                        tracking[fontIndex] = dis.readByte();
                        break;
                    case 3:
                        spacings[fontIndex] = dis.readByte();
                        break;
                    case 4:
                        heights[fontIndex] = dis.readByte();
                        break;
                    case 5:
                        leftBearings[fontIndex] = dis.readByte();
                        break;
                    case 6:
                        rightBearings[fontIndex] = dis.readByte();
                        break;
                    case 7:
                        wideFlags[fontIndex] = dis.readByte() != 0;
                        break;
                    case 8:
                        spaceWidths[fontIndex] = dis.readByte();
                        break;
                }
            }

            // A glyph map switches the font to variable widths, flagged by -1; otherwise the strip
            // is split evenly, e.g. Latin, not uppercased, with labels "0123456789" divides by 52
            // + 10 = 62, so a 620-pixel-wide image gives width 10.
            if(glyphMaps[fontIndex] != null) {
                charWidths[fontIndex] = -1;
                if(spaceWidths[fontIndex] <= 0)
                    spaceWidths[fontIndex] = glyphMaps[fontIndex][0];
            } else if(uppercased[fontIndex])
                // One glyph per letter of the upper range (upperSpan + 1), then the labels.
                charWidths[fontIndex] = (byte) (images[imageIndex].getWidth() / (totalSpan - lowerSpan + 1 + labelLength));
            else
                // Both letter ranges (totalSpan + 2 glyphs), then the labels.
                charWidths[fontIndex] = (byte) (images[imageIndex].getWidth() / (totalSpan + 2 + labelLength));

            // Further frames of the same font share its settings
            for(; frameCount > 1; frameCount--) {
                fontIndex++;
                labels[fontIndex] = labels[fontIndex - 1];
                heights[fontIndex] = heights[fontIndex - 1];
                charWidths[fontIndex] = charWidths[fontIndex - 1];
                baseHeights[fontIndex] = baseHeights[fontIndex - 1];
                uppercased[fontIndex] = uppercased[fontIndex - 1];
                glyphMaps[fontIndex] = glyphMaps[fontIndex - 1];
                tracking[fontIndex] = tracking[fontIndex - 1];
                spaceWidths[fontIndex] = spaceWidths[fontIndex - 1];
                leftBearings[fontIndex] = leftBearings[fontIndex - 1];
                rightBearings[fontIndex] = rightBearings[fontIndex - 1];
                spacings[fontIndex] = spacings[fontIndex - 1];
                wideFlags[fontIndex] = wideFlags[fontIndex - 1];
            }
        }

    }

    /**
     * Copies s into charBuffer, replacing the buffer with a larger one when s is longer, and
     * returns the character count.
     */
    private static int copyToBuffer(String s) {
        int length = s.length();

        if(charBuffer.length < length)
            charBuffer = new char[length];

        s.getChars(0, length, charBuffer, 0);

        return length;
    }

    /**
     * Draws text in the given style, passing the length from copyToBuffer along as the count.
     */
    public static void drawText(int id, String text, int x, int y, int anchor) {
        drawStyledText(id, text, copyToBuffer(text), x, y, anchor);
    }

    /**
     * Draws with the platform font, not the bitmap images: styles 0 to 4 set a color and a small
     * (8) or large (16) system font size, and any other style keeps the current color and font.
     * The string itself is drawn; charCount plays no part in what appears.
     */
    public static void drawStyledText(int style, String text, int charCount, int x, int y, int anchor) {
        switch(style) {
            case 0:
                graphics.setColor(255, 21, 26);
                graphics.setFont(Font.getFont(0, Font.STYLE_PLAIN, 8));
                break;
            case 1:
                graphics.setColor(150, 0, 3);
                graphics.setFont(Font.getFont(0, Font.STYLE_PLAIN, 8));
                break;
            case 2:
                graphics.setColor(204, 0, 0);
                graphics.setFont(Font.getFont(0, Font.STYLE_PLAIN, 8));
                break;
            case 3:
                graphics.setColor(0, 187, 0);
                graphics.setFont(Font.getFont(0, Font.STYLE_PLAIN, 16));
                break;
            case 4:
                graphics.setColor(255, 0, 0);
                graphics.setFont(Font.getFont(0, Font.STYLE_PLAIN, 16));
                break;
        }
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Sums measureChar over every character.
     */
    public static int measureText(int fontIndex, String text) {
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            width += measureChar(fontIndex, text.charAt(i));
        }
        // With a glyph map each character width includes tracking, so one tracking is taken off
        // for the last character; fixed widths and empty text have none to take off.
        return (length == 0 || charWidths[fontIndex] != -1) ? width : width - tracking[fontIndex];
    }

    /**
     * Returns -1 when no font is loaded or the index is past the loaded fonts, the fixed width for
     * fixed-width fonts, and otherwise the glyph-map width plus tracking.
     */
    public static int measureChar(int fontIndex, char c) {

        if(glyphMaps == null || fontIndex >= glyphMaps.length)
            return -1;

        boolean uppercase = uppercased[fontIndex];
        int charWidth = charWidths[fontIndex];
        char baseChar = 0;

        if(charWidth == -1) {
            // Substitution is tried only above lowerEnd, and stops at the first match.
            if(c > lowerEnd) {
                int length = substitutesFrom.length();
                for (int j = 0; j < length; j++) {
                    if(substitutesFrom.charAt(j) == c) {
                        c = substitutesTo.charAt(j);
                        break;
                    }
                }
            }

            // For an uppercased font, letters are folded to the upper range first.
            if(uppercased[fontIndex]
                    && ((c >= upperStart && c <= upperEnd) || (c >= lowerStart && c <= lowerEnd)))
                c = normalizeChar(c);

            if(c >= upperStart && c <= upperEnd)
                baseChar = (char) (c - upperStart);
            else if(c >= lowerStart && c <= lowerEnd) {
                // Example, Latin 'c': 99 - 97 + 25 + 1 = 28, the slot after the 26 upper-case
                // glyphs.
                baseChar = (char) (c - lowerStart + upperSpan + 1);
                if(uppercase)
                    baseChar -= upperSpan + 1;
            } else if(c == ' ')
                return spaceWidths[fontIndex];
            else {
                // Label characters sit after the letters: slot j + upperSpan + 1 when uppercased,
                // else j + totalSpan + 2 (for Latin the first label lands at 52). A character
                // found nowhere keeps slot 0, the first upper-case glyph.
                int length = labels[fontIndex].length();
                for (int j = 0; j < length; j++) {
                    if(labels[fontIndex].charAt(j) == c) {
                        if(uppercase)
                            baseChar = (char) (j + totalSpan - lowerSpan + 1);
                        else
                            baseChar = (char) (j + totalSpan + 2);
                        break;
                    }
                }
            }

            charWidth = glyphMaps[fontIndex][baseChar] + tracking[fontIndex];
        }

        return charWidth;

    }

    /**
     * Shifts a lower-case letter by the distance between the ranges; upper-case letters pass
     * through, and Greek final sigma maps directly to capital sigma because the shift would not
     * reach it. Example: Latin 'c' (99) + 65 - 97 = 'C' (67).
     */
    public static char normalizeChar(char c) {
        if(c >= upperStart && c <= upperEnd)
            return c;
        else if(c == '\u03c2')
            return '\u03a3';
        else
            return (char) (c + upperStart - lowerStart);
    }

    /**
     * Returns -1 before loadFont has run or for an index past the loaded fonts.
     */
    public static int getLineHeight(int fontIndex) {
        if(heights == null || fontIndex >= heights.length)
            return -1;
        else
            return heights[fontIndex];
    }

    /**
     * MathUtil.formatInt fills charBuffer and supplies the count passed along; the drawn text is
     * the number's decimal string, 5 pixels right of x.
     */
    public static void drawNumber(int style, int number, int x, int y, int anchor) {

        int len = MathUtil.formatInt(number, 10, charBuffer, 0);

        drawStyledText(style, "" + number, len, x + 5, y, anchor);
    }
}

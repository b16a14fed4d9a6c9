import java.io.DataInputStream;
import java.io.IOException;

/**
 * Integer helpers shared by the screens and the boards.
 */
public class MathUtil {

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Both ends are inclusive.
     */
    public static int random(int min, int max) {
        // The mask clears the sign bit, so the remainder is never negative. For example, random(2,
        // 4) takes a value in 0..2 and returns 2..4.
        return min + (Screen.random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    /**
     * Writes the digits of value in the given radix into buffer from offset and returns their count.
     */
    public static int formatInt(int value, int radix, char[] buffer, int offset) {
        int length = 0;
        if (value < 0) {
            buffer[offset + length++] = '-';
            value = -value;
        }
        int start = offset + length;
        do {
            buffer[offset + length++] = Character.forDigit(value % radix, radix);
            value /= radix;
        } while (value > 0);
        // Digits come out least significant first, so they are reversed after any sign. For
        // example, 120 in radix 10 is written "021" and reversed to "120".
        for (int i = start, j = offset + length - 1; i < j; i++, j--) {
            char c = buffer[i];
            buffer[i] = buffer[j];
            buffer[j] = c;
        }
        return length;
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 65000 gives "1:05".
     */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        int rest = seconds % 60;
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }

    /**
     * A short count, then that many shorts.
     */
    public static short[] readShortArray(DataInputStream dis) throws IOException {
        // The count is read as a signed short, so a negative count makes the allocation throw
        // NegativeArraySizeException.
        short[] values = new short[dis.readShort()];
        for (int i = 0; i < values.length; i++)
            values[i] = dis.readShort();
        return values;
    }

    public static int sqrt(int value) {
        int root = 0;
        // Gives the largest root whose square is at most value, and 0 for values below 1. For
        // example, sqrt(10) is 3. The steps grow with the root.
        while ((root + 1) * (root + 1) <= value)
            root++;
        return root;
    }
}

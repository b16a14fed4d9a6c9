public class DebugLog {

    private static final char[] charBuffer = new char[33];

    /**
     * Refreshing and logging both do nothing here, so calls have no effect.
     */
    public static void refresh(boolean clear) {
    }

    public static void setInverse(boolean inverse) {
        refresh(!inverse);
    }

    public static void logMessage(boolean prefix, String message) {
    }
}

public class DebugLog {

    private static final char[] charBuffer = new char[33];

    /**
     * Checks and logging both do nothing here, so calls have no effect.
     */
    public static void check(boolean condition) {
    }

    public static void checkNot(boolean condition) {
        check(!condition);
    }

    public static void logMessage(boolean condition, String message) {
    }
}

/*
 * Routes app logging to Android's log under one tag through the shared Tree in INSTANCE. The
 * static helpers forward to it, and several are aliases: d and debug, and error(Throwable) and e.
 * Each Tree level method runs its message through format before writing, and exception writes the
 * throwable with its stack trace.
 */
package unnamed;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The app's one logger. The static helpers and the {@link Tree} behind {@code INSTANCE} all write to
 * Android's log.
 */
public final class Logger {
    private static final String TAG = "Dorvetia";

    public static final Tree INSTANCE = new Tree();

    private Logger() {
    }

    public static void d(String message, Object... args) {
        INSTANCE.debug(message, args);
    }

    public static void debug(String message, Object... args) {
        INSTANCE.debug(message, args);
    }

    public static void info(String message, Object... args) {
        INSTANCE.info(message, args);
    }

    public static void warning(String message, Object... args) {
        INSTANCE.warn(message, args);
    }

    public static void error(String message, Object... args) {
        INSTANCE.error(message, args);
    }

    public static void error(Throwable throwable) {
        INSTANCE.exception(throwable);
    }

    public static void e(Throwable throwable) {
        INSTANCE.exception(throwable);
    }

    /**
     * Formats only when there are arguments, so a message containing a stray % but no args is
     * logged unchanged, and a null message becomes "null". A bad pattern or a missing argument
     * throws an IllegalFormatException subtype, which falls back to the raw message. For example,
     * ("%d items", 3) gives "3 items".
     */
    private static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return String.valueOf(message);
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message;
        }
    }

    public static class Tree {
        public void debug(String message, Object... args) {
            Log.d(TAG, format(message, args));
        }

        public void info(String message, Object... args) {
            Log.i(TAG, format(message, args));
        }

        public void warn(String message, Object... args) {
            Log.w(TAG, format(message, args));
        }

        public void error(String message, Object... args) {
            Log.e(TAG, format(message, args));
        }

        public void exception(Throwable throwable) {
            Log.e(TAG, String.valueOf(throwable), throwable);
        }

        /**
         * Logs at debug level with no arguments, so the text is never passed through
         * String.format.
         */
        public void log(String message) {
            debug(message);
        }
    }
}

/*
 * Static helpers for null-tolerant equality and hashing through java.util.Objects, plus two null
 * checks.
 */
package unnamed;

import java.util.Objects;

public abstract class ObjectChecks {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hash(Object... values) {
        return Objects.hash(values);
    }

    public static Object requireNonNull(Object obj) {
        // getClass throws NullPointerException on null, so this line works as a bare null check.
        obj.getClass();
        return obj;
    }

    public static Object requireNonNullWithMessage(Object obj, String message) {
        if (obj != null) {
            return obj;
        }
        throw new NullPointerException(message);
    }
}

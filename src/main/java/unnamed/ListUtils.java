/*
 * Wraps an array as a fixed-size list backed by that array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

abstract class ListUtils {
    static List asList(Object[] array) {
        return Arrays.asList(array);
    }
}

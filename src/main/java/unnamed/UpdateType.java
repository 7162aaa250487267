/*
 * Two update modes; toString gives the lowercase name, locale-independent.
 */
package unnamed;

import java.util.Locale;

public enum UpdateType {
    IMMEDIATE,
    FLEXIBLE;

    @Override
    public String toString() {
        return super.toString().toLowerCase(Locale.ROOT);
    }
}

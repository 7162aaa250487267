/*
 * Base for random sources built on three primitives: bits of a given count, an int below a bound,
 * and a raw 32-bit int. nextIntRange builds a uniform int in [from, until) from these primitives.
 * DefaultRandom, exposed as Companion, forwards each call to the platform random chosen once when
 * the class loads.
 */
package unnamed;

import java.io.Serializable;

public abstract class AbstractRandom {
    /**
     * Companion is the shared instance callers use, and its methods forward to DEFAULT_RANDOM.
     */
    public static final DefaultRandom Companion = new DefaultRandom(null);
    private static final AbstractRandom DEFAULT_RANDOM = PlatformSupport.INSTANCE.defaultPlatformRandom();

    public static final AbstractRandom getDefaultRandom() {
        return DEFAULT_RANDOM;
    }

    public abstract int nextBits(int bitCount);

    public abstract int nextIntBelow(int until);

    public abstract int nextRawBits();

    public int nextIntRange(int from, int until) {
        int nextInt;
        RandomMath.checkRange(from, until);
        int range = until - from;
        // A non-positive range other than MIN_VALUE means until - from overflowed, which is handled
        // by the raw-int loop below.
        if (range > 0 || range == Integer.MIN_VALUE) {
            // a power-of-two range takes the needed bits directly
            if (((-range) & range) == range) {
                // For range 8, (-8) & 8 equals 8, so this asks for log2(8) = 3 bits, giving values
                // 0 to 7.
                nextInt = nextBits(RandomMath.log2(range));
            } else {
                while (true) {
                    // The unsigned shift drops the sign bit, leaving a uniform value from 0 to
                    // 2147483647.
                    int bits = nextRawBits() >>> 1;
                    nextInt = bits % range;
                    // The sum overflows to negative when bits falls in the last incomplete block,
                    // which is redrawn to avoid bias; for range = 10 and bits = 2147483647 it gives
                    // 2147483649, which wraps.
                    if (bits - nextInt + (range - 1) >= 0) {
                        break;
                    }
                }
            }
            return from + nextInt;
        }
        // An overflowed range spans more than half of all int values, so each raw draw lands
        // inside it with probability above one half.
        while (true) {
            int n = nextRawBits();
            if (from <= n && n < until) {
                return n;
            }
        }
    }
    public static final class DefaultRandom extends AbstractRandom implements Serializable {
        public DefaultRandom(ConstructorMarker marker) {
            this();
        }

        private DefaultRandom() {
        }

        @Override
        public int nextBits(int bitCount) {
            return getDefaultRandom().nextBits(bitCount);
        }

        @Override
        public int nextIntBelow(int until) {
            return getDefaultRandom().nextIntBelow(until);
        }

        @Override
        public int nextRawBits() {
            return getDefaultRandom().nextRawBits();
        }

        @Override
        public int nextIntRange(int from, int until) {
            return getDefaultRandom().nextIntRange(from, until);
        }

        /**
         * Serialization writes a marker instead of this object, and readResolve maps the marker
         * back to Companion, so a deserialized copy is the same single instance.
         */
        private final Object writeReplace() {
            return SerializedDefaultRandom.INSTANCE;
        }
        private static final class SerializedDefaultRandom implements Serializable {
            public static final SerializedDefaultRandom INSTANCE = new SerializedDefaultRandom();

            private final Object readResolve() {
                return AbstractRandom.Companion;
            }
        }
    }
}

/*
 * Validates a parallelism level, rejecting zero and negatives with an IllegalArgumentException
 * that names the value.
 */
package unnamed;

public abstract class Parallelism {
    public static final void checkPositive(int $this$checkPositive) {
        if ($this$checkPositive < 1) {
            String message = "Expected positive parallelism level, but got " + $this$checkPositive;
            throw new IllegalArgumentException(message.toString());
        }
    }
}

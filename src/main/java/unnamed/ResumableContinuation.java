package unnamed;

public interface ResumableContinuation extends Continuation {
    boolean cancel(Throwable th);

    void completeResume(Object value, CancellationCallback callback);

    void initCancellability(CancellationCallback callback);

    void resume(Object value);

    Object tryResume(Object value, Object token, CancellationCallback callback);

    abstract class CancellableDefaults {
        /**
         * Helper for calls using default arguments; a non-null marker means an unsupported super
         * call.
         */
        public static boolean cancelDefault(ResumableContinuation continuation, Throwable th, int mask, Object marker) {
            Throwable cause;
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: cancel");
            }
            // bit 0 of the mask means the cause was left out
            if ((mask & 1) != 0) {
                cause = null;
            } else {
                cause = th;
            }
            // When bit 0 of mask is set, cancel receives null as the cause.
            return continuation.cancel(cause);
        }
    }
}

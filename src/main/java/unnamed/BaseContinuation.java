/*
 * Base for a suspend function's state machine: subclasses put the body in invokeSuspend, and
 * resumeWith drives it. When the body returns or throws, the outcome is wrapped as a result and
 * handed to the completion, which is the caller's continuation. When the body returns the
 * suspended marker, resuming stops until resumeWith is called again.
 */
package unnamed;

import java.io.Serializable;

public abstract class BaseContinuation implements Continuation, CoroutineStackFrame, Serializable {
    private final Continuation completion;

    protected abstract Object invokeSuspend(Object result);

    public BaseContinuation(Continuation completion) {
        this.completion = completion;
    }

    /**
     * Subclasses that can be recreated with a new value override this; the base version always
     * throws.
     */
    public Continuation create(Object value, Continuation completion) {
        Intrinsics.e(completion, "completion");
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    // The calling frame, when the completion is one.
    @Override
    public CoroutineStackFrame f() {
        Continuation continuation = this.completion;
        if (!(continuation instanceof CoroutineStackFrame)) {
            continuation = null;
        }
        return (CoroutineStackFrame) continuation;
    }

    public final Continuation getCompletion() {
        return this.completion;
    }

    public StackTraceElement getStackTraceElement() {
        return DebugMetadataKt.d(this);
    }

    protected void releaseIntercepted() {
    }

    @Override
    public final void resumeWith(Object result) {
        Object input = result;
        Continuation current = this;
        while (true) {
            DebugProbesKt.b(current);
            // Every frame that reaches this cast is a BaseContinuation: the first is this object,
            // and later ones have passed the instanceof check below.
            BaseContinuation frame = (BaseContinuation) current;
            Continuation continuation = frame.completion;
            // A frame must have a completion; a null one fails here before its body runs.
            Intrinsics.checkNotNull(continuation);
            try {
                Object outcome = frame.invokeSuspend(input);
                if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return;
                }
                result = Result.a(outcome);
            } catch (Throwable exception) {
                result = Result.a(ResultKt.createFailure(exception));
            }
            // Runs once the frame has finished, whether it returned or threw, before its result
            // moves up to the caller.
            frame.releaseIntercepted();
            // unwinds completions iteratively instead of recursing
            if (!(continuation instanceof BaseContinuation)) {
                continuation.resumeWith(result);
                return;
            } else {
                current = continuation;
                input = result;
            }
        }
    }

    @Override
    public String toString() {
        Object element = getStackTraceElement();
        // Without debug metadata, the class name is shown instead.
        return "Continuation at " + (element == null ? getClass().getName() : element);
    }
}

/*
 * Builds and starts coroutine tasks. create and createJob merge the scope with the given context
 * and pick a lazy task class when the start mode is lazy, an eager one otherwise. They then start
 * the task with the block and return it as its own handle. The Default variants fill in
 * EmptyContext and StartMode.DEFAULT according to mask bits and delegate to CoroutineBuilders.
 * runWithContext runs a block under a merged context and chooses among three task types by how
 * that context differs from the continuation's.
 */
package unnamed;

abstract class CoroutineFactoryKt {
   public static final JobHandle create(Scope scope, CoroutineContext context, StartMode start, Disposable block) {
      CoroutineContext newContext = ContextCombiner.newContext(scope, context);
      StandaloneTask coroutine;
      if (start.isLazy()) {
         coroutine = new LazyStandaloneTask(newContext, block);
      } else {
         coroutine = new StandaloneTask(newContext, true);
      }

      coroutine.start(start, coroutine, block);
      return coroutine;
   }

   public static JobHandle createDefault(Scope scope, CoroutineContext context, StartMode start, Disposable block, int mask, Object marker) {
      // Bit 1 replaces context and bit 2 replaces start, so mask 3 resets both and mask 0 keeps
      // the caller's values.
      if ((mask & 1) != 0) {
         context = EmptyContext.INSTANCE;
      }

      if ((mask & 2) != 0) {
         start = StartMode.DEFAULT;
      }

      return CoroutineBuilders.create(scope, context, start, block);
   }

   public static final DeferredHandle createJob(Scope scope, CoroutineContext context, StartMode start, Disposable block) {
      CoroutineContext newContext = ContextCombiner.newContext(scope, context);
      BaseTask coroutine;
      if (start.isLazy()) {
         coroutine = new LazyDeferredTask(newContext, block);
      } else {
         coroutine = new DeferredTask(newContext, true);
      }

      coroutine.start(start, coroutine, block);
      return coroutine;
   }

   public static DeferredHandle createJobDefault(Scope scope, CoroutineContext context, StartMode start, Disposable block, int mask, Object marker) {
      if ((mask & 1) != 0) {
         context = EmptyContext.INSTANCE;
      }

      if ((mask & 2) != 0) {
         start = StartMode.DEFAULT;
      }

      return CoroutineBuilders.createJob(scope, context, start, block);
   }

   public static final Object runWithContext(CoroutineContext context, Disposable block, Continuation continuation) {
      CoroutineContext oldContext = continuation.b();
      CoroutineContext newContext = ContextCombiner.mergeContext(oldContext, context);
      // The merged context is checked through JobChecks.ensureActive before any task is created.
      JobChecks.ensureActive(newContext);
      Object result;
      // When the merge returns the very same object, the block starts directly in a ScopedTask
      // with no thread or dispatcher change.
      if (newContext == oldContext) {
         ScopedTask coroutine = new ScopedTask(newContext, continuation);
         result = UndispatchedStart.startOrReturn(coroutine, coroutine, block);
      } else {
         Interceptor.Key key = Interceptor.KEY;
         // When Intrinsics.a holds for the elements under Interceptor.KEY, the block runs
         // undispatched, with thread context values swapped in and restored in finally even if it
         // throws.
         if (Intrinsics.a(newContext.c(key), oldContext.c(key))) {
            UndispatchedTask coroutine = new UndispatchedTask(newContext, continuation);
            CoroutineContext taskContext = coroutine.b();
            Object oldValue = ThreadContexts.update(taskContext, null);

            try {
               result = UndispatchedStart.startOrReturn(coroutine, coroutine, block);
            } finally {
               ThreadContexts.restore(taskContext, oldValue);
            }
         } else {
            // Otherwise the block is started through CancellableStart.startDefault on a
            // DispatchedTask, and the outcome is read back with getResult.
            DispatchedTask coroutine = new DispatchedTask(newContext, continuation);
            CancellableStart.startDefault(block, coroutine, coroutine, null, 4, null);
            result = coroutine.getResult();
         }
      }

      // Only a suspended result is passed to DebugProbesKt.c; finished results return untouched.
      if (result == CoroutineSuspendedKt.getSuspendedMarker()) {
         DebugProbesKt.c(continuation);
      }

      return result;
   }
}

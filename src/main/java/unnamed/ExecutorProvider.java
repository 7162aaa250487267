/*
 * Holds the process-wide ExecutorFactory, which by default builds single-thread executors from a
 * caller's thread factory.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorProvider {
    private static final ExecutorFactory DEFAULT_FACTORY = new DefaultExecutorFactory();
    /**
     * Volatile, so each read sees the latest value written by any thread.
     */
    private static volatile ExecutorFactory factory = DEFAULT_FACTORY;

    public static ExecutorFactory getFactory() {
        return factory;
    }

    private static class DefaultExecutorFactory implements ExecutorFactory {
        @Override
        public ExecutorService create(ThreadFactory threadFactory, ExecutorOptions options) {
            // The default factory always uses one thread, so tasks run one at a time in the order
            // they were submitted.
            return createExecutor(1, threadFactory, options);
        }

        public ExecutorService createExecutor(int threadCount, ThreadFactory threadFactory, ExecutorOptions options) {
            // Core and maximum sizes are both threadCount over an unbounded queue, so at most
            // threadCount threads run and extra tasks wait in the queue.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
            // Lets even the core thread exit after 60 idle seconds, so an idle executor holds no
            // threads.
            executor.allowCoreThreadTimeOut(true);
            // The wrapper hides the ThreadPoolExecutor, so callers cannot cast back to it and
            // resize the pool.
            return Executors.unconfigurableExecutorService(executor);
        }
    }
}

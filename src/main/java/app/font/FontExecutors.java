/*
 * Runs font work off the calling thread, on single-thread executors that stop when idle. Work is
 * either handed back asynchronously on the caller's looper or awaited with a timeout.
 */
package app.font;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The threads FontLoader runs its loads on.
 */
final class FontExecutors {
    private FontExecutors() {
    }

    /**
     * A single worker thread named threadName, running at the given android.os.Process thread
     * priority. It is started on demand and ends after keepAliveMillis without work.
     */
    static ExecutorService createExecutor(String threadName, int priority, int keepAliveMillis) {
        // Core size 0 and an unbounded queue give at most one thread, so tasks run one at a time
        // in order. keepAliveMillis must be above 0, or allowCoreThreadTimeOut(true) throws
        // IllegalArgumentException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(), runnable -> new Thread(() -> {
                    // setThreadPriority acts on the calling thread, so it is done inside the new
                    // thread, before its work.
                    Process.setThreadPriority(priority);
                    runnable.run();
                }, threadName));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Runs callable on executor and hands its result (null if it threw) to consumer on the
     * looper of the calling thread, or on the main looper when the caller has none.
     */
    static <T> void executeAsync(Executor executor, Callable<T> callable, Consumer<T> consumer) {
        Looper looper = Looper.myLooper();
        // The handler is made here, on the calling thread, so that the looper it captures is the
        // caller's and not the worker's.
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        executor.execute(() -> {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                // A failure reaches the consumer as null, the same as a callable that returned
                // null.
                result = null;
            }
            // A final copy for the lambda, since result is assigned twice.
            T delivered = result;
            handler.post(() -> consumer.accept(delivered));
        });
    }

    /**
     * Runs callable on executor and waits at most timeoutMillis for its result. Running out of
     * time is reported as an InterruptedException, like an interrupted wait.
     */
    static <T> T executeSync(ExecutorService executor, Callable<T> callable, int timeoutMillis)
            throws InterruptedException {
        // On timeout the task is not cancelled, so it may still run to its end on the worker.
        Future<T> future = executor.submit(callable);
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // The task's own exception is passed on unchecked, unwrapped from the
            // ExecutionException.
            throw new RuntimeException(e.getCause());
        } catch (TimeoutException e) {
            throw new InterruptedException("timed out after " + timeoutMillis + " ms");
        }
    }
}

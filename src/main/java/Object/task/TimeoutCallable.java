/*
 * Wraps a Computation so that it runs on a new thread of its own while the caller waits at most
 * timeoutMillis on a FutureResult. If the wait is interrupted, the helper thread is interrupted
 * too and the exception is rethrown.
 */
package Object.task;

import app.super_.futures.Computation;
import app.super_.futures.FutureResult;

public class TimeoutCallable implements Computation {

    private final Computation delegate;
    private final long timeoutMillis;

    public TimeoutCallable(Computation delegate, long timeoutMillis) {
        this.delegate = delegate;
        this.timeoutMillis = timeoutMillis;
    }

    public Object compute() throws Exception {
        FutureResult future = new FutureResult();
        Thread thread = new Thread(future.toRunnable(delegate));
        thread.start();
        try {
            return future.awaitTimeout(timeoutMillis);
        } catch(InterruptedException x) {
            thread.interrupt();
            throw x;
        }
    }
}

package app.super_.futures;

import java.lang.reflect.InvocationTargetException;

/**
 * A variable for asynchronously obtaining the result of a computation. A
 * FutureResult serves as a handler for the result of a computation which may be
 * pending at the time that the owner of the FutureResult needs access to its
 * value. When the result is available, the computing thread can set the value
 * of the result via the method {@link #setResult(Object)}.
 * Other threads may wait for this value by executing {@link #await()} or {@link #awaitTimeout(long)}.
 *
 * *Usage:*
 * {@code
 * FutureResult result = new FutureResult();
 * (new Thread(result.toRunnable(
 *      new Computation() {
 *          public Object compute() {
 *              // do something that generates a result of type Object;
 *              return obj;
 *          }}))).start();
 * Object value = result.await();
 * }
 */
public class FutureResult {

  protected Object result = null;

  protected boolean done = false;

  protected InvocationTargetException failure = null;

  /** Create a new instance of the FutureResult. */
  public FutureResult() {}

  /** Resets the {@link #result} of the future to the initial state. */
  public synchronized void reset() {
    // Clearing done makes later await calls block until a new result or failure is set.
    this.result = null;
    this.failure = null;
    this.done = false;
  }

  /**
   * A stored failure takes precedence over any result value.
   */
  protected Object resultOrThrow() throws InvocationTargetException {
    if (failure != null) { throw failure; }
    return result;
  }

  /**
   * Blocks until the result is available (then returns it).
   * If {@link #setFailure(Throwable)} was executed by the computation thread
   * an {@link InvocationTargetException} is thrown.
   *
   * @return the result.
   */
  public synchronized Object await() throws InterruptedException, InvocationTargetException {
    // The loop re-checks done after each wakeup, so spurious wakeups or notifies from reset are
    // harmless.
    while (!done) { wait(); }
    return resultOrThrow();
  }

  /**
   * Checks for successfully computed result.
   *
   * @return a failure exceptions or {@code null} if computation was successful
   */
  public synchronized InvocationTargetException getFailure() { return failure; }

  /**
   * Checks for result availability (without waiting for it).
   *
   * @return true: result can be retrieved via getResult()
   *         false: computation is pending
   */
  public synchronized boolean isDone() { return done; }

  /**
   * Gets the result value (without waiting for it).
   * @return result value if computation is concluded
   *          or {@code null} if it is pending
   */
  public synchronized Object getResult() { return result; }

  /**
   * Sets the result value and notifies waiting threads.
   *
   * @param result of the computation managed by the {@link FutureResult}.
   */
  public synchronized void setResult(Object result) {
    this.result = result;
    this.done = true;
    notifyAll();
  }

  /**
   * Sets an exception for the result and notifies waiting threads.
   *
   * @param failure an exception that stopped the computation
   *                  managed by the {@link FutureResult}.
   */
  public synchronized void setFailure(Throwable failure) {
    // The cause is wrapped so callers of await receive one checked exception type whatever the
    // computation threw.
    this.failure = new InvocationTargetException(failure);
    this.done = true;
    notifyAll();
  }


  /**
   * Creates a Runnable object responsible for
   * + invoking the given computation
   * + setting the result.
   * As an example, {@link FutureResult#toRunnable(Computation)}
   * could be used in combination with an anonymous Computation class
   * to simplify the spawning of computations.
   *
   * @param c an instance of the {@link Computation} that is managed by the {@link FutureResult}.
   * @return A runnable which executes this computation.
   */
  public Runnable toRunnable(final Computation c) {
    return new Runnable() {
      public void run() {
        try {
          // Catching Throwable means Errors are also stored as failures, so waiters are always
          // released.
          FutureResult.this.setResult(c.compute());
        } catch (Throwable ex) { FutureResult.this.setFailure(ex); }
      }
    };
  }

  /**
   * Blocks until the result is available (then returns it), but times out
   * after a given maximum time. If the timeout triggers, an AwaitTimeoutException is thrown.
   *
   * @param maxWaitTime The maximum time, in milliseconds, to wait for the value to be filled.
   *                    If {@code maxWaitTime <= 0} then this value will time out immediately if it is not already filled.
   * @return the result.
   */
  public synchronized Object awaitTimeout(long maxWaitTime)
      throws AwaitTimeoutException, InterruptedException, InvocationTargetException {
    // start is read only when the wait has a positive limit; a non-positive limit returns or
    // throws before the loop.
    long start = maxWaitTime <= 0 ? 0 : System.currentTimeMillis();
    long timeLeft = maxWaitTime;

    if (done) { return resultOrThrow(); } else if (timeLeft <= 0) {
      throw new AwaitTimeoutException(maxWaitTime);
    }


    do {
      // wait can return early, so the remaining time is recomputed from the elapsed clock: with
      // 100 ms and a wakeup at 30 ms, the next wait is 70 ms.
      wait(timeLeft);
      if (done) return resultOrThrow();
      else {
        long now = System.currentTimeMillis();
        timeLeft = maxWaitTime - (now - start);
      }
    } while (timeLeft > 0);
    // Reached only after the full maxWaitTime has passed without done being set.
    throw new AwaitTimeoutException(maxWaitTime);

  }
}

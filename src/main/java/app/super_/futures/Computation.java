package app.super_.futures;

/**
 * Represents a computation that yields a result. To use this with a
 * <code>FutureResult</code>, pass the computation to
 * <code>FutureResult.toRunnable()</code> and run the returned
 * <code>Runnable</code>; the result or failure is then stored in the
 * <code>FutureResult</code>.
 */
public interface Computation {

  /**
   * Computes a result, or throws an exception if unable to do so.
   *
   * @return the computed result
   * @throws Exception if unable to compute a result
   */
  Object compute() throws Exception;
}

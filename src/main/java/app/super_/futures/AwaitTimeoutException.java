package app.super_.futures;

/**
 * Thrown when the timeout value of {@link FutureResult#awaitTimeout(long)} expires
 * before the value can be retrieved
 */
public class AwaitTimeoutException extends InterruptedException {

  /**
   * The timeout, in milliseconds, that expired.
   */
  public final long timeoutMillis;

  /**
   * Subclassing InterruptedException lets callers that catch interruption also catch a timeout.
   */
  public AwaitTimeoutException(long duration) { this.timeoutMillis = duration; }

  public AwaitTimeoutException(long duration, String reason) {
    super(reason);
    this.timeoutMillis = duration;
  }
}

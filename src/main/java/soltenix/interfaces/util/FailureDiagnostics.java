/*
 * Small helpers for reporting failures: a one-line description for log records and a way to
 * attach a cause to a freshly built exception in one expression.
 */
package soltenix.interfaces.util;

/** Failure descriptions and cause chaining. */
public final class FailureDiagnostics {

  private FailureDiagnostics() {}

  /**
   * Describes a failure on one line: its class name and message, then those of its causes.
   *
   * @param failure failure to describe
   * @return one-line description
   */
  public static String describe(Throwable failure) {
    StringBuilder text = new StringBuilder();
    for (Throwable current = failure; current != null; current = current.getCause()) {
      if (text.length() > 0) {
        text.append(" <- ");
      }
      text.append(current.getClass().getSimpleName());
      if (current.getMessage() != null) {
        text.append(": ").append(current.getMessage().replaceAll("\\s+", " "));
      }
    }
    return text.toString();
  }

  /**
   * Sets the cause of an error that has none yet.
   *
   * @param error error to return
   * @param cause its cause
   * @param <T> type of the error
   * @return the error
   */
  public static <T extends Throwable> T caused(T error, Throwable cause) {
    error.initCause(cause);
    return error;
  }
}

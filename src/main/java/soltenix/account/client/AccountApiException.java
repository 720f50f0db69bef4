/*
 * The one checked failure of the account client: either a transport or validation failure with a
 * message, or an answer of the account service with its HTTP status, error code and type, the
 * Retry-After hint and a few scalar details.
 */
package soltenix.account.client;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

/** A failed account-service call. */
public final class AccountApiException extends IOException {

  private static final long serialVersionUID = 1L;

  /** HTTP status of the answer, or 0 when no answer arrived. */
  private final int status;
  private final String code;
  private final String type;
  private final OptionalLong retryAfterSeconds;
  private final Map<String, String> details;

  /**
   * Creates a failure that has no server answer behind it.
   *
   * @param message what failed
   * @param cause underlying failure, or {@code null}; a null cause is left unset so that
   *     {@link #initCause} can still set one
   */
  public AccountApiException(String message, Throwable cause) {
    super(message);
    if (cause != null) {
      initCause(cause);
    }
    this.status = 0;
    this.code = null;
    this.type = null;
    this.retryAfterSeconds = OptionalLong.empty();
    this.details = Map.of();
  }

  /**
   * Creates a failure from a server answer without details.
   *
   * @param status HTTP status
   * @param code error code, or {@code null}
   * @param type error type, or {@code null}
   * @param retryAfterSeconds the Retry-After hint
   */
  public AccountApiException(int status, String code, String type, OptionalLong retryAfterSeconds) {
    this(status, code, type, retryAfterSeconds, Map.of());
  }

  /**
   * Creates a failure from a server answer.
   *
   * @param status HTTP status
   * @param code error code, or {@code null}
   * @param type error type, or {@code null}
   * @param retryAfter the Retry-After hint
   * @param details scalar error details
   */
  public AccountApiException(int status, String code, String type, OptionalLong retryAfter,
      Map<String, String> details) {
    super("Account service answered " + status + (code == null ? "" : " (" + code + ")"));
    this.status = status;
    this.code = code;
    this.type = type;
    this.retryAfterSeconds = retryAfter;
    this.details = Map.copyOf(details);
  }

  /**
   * Returns the HTTP status.
   *
   * @return status, or 0 when the service gave no answer
   */
  public int status() {
    return status;
  }

  /**
   * Returns the service's error code.
   *
   * @return error code, if the answer named one
   */
  public Optional<String> code() {
    return Optional.ofNullable(code);
  }

  /**
   * Returns the service's error type.
   *
   * @return error type, if the answer named one
   */
  public Optional<String> type() {
    return Optional.ofNullable(type);
  }

  /**
   * Returns how long the service asked the caller to wait.
   *
   * @return seconds to wait, if the answer said
   */
  public OptionalLong retryAfterSeconds() {
    return retryAfterSeconds;
  }

  /**
   * Returns one error detail.
   *
   * @param key detail name
   * @return detail value, if the answer carried it
   */
  public Optional<String> detail(String key) {
    return Optional.ofNullable(details.get(key));
  }
}

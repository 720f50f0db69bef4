/*
 * Reads a Retry-After value, given either as delta-seconds or as an HTTP date, as a number of
 * seconds to wait from a given instant.
 */
package soltenix.account.client;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.OptionalLong;

/** Retry-After parsing. */
public final class RetryAfter {

  private RetryAfter() {}

  /**
   * Returns the seconds a Retry-After value asks to wait.
   *
   * @param header header value, or {@code null}
   * @param now the instant an HTTP date is measured from
   * @return seconds to wait, 0 for a date already past, or empty when the value is absent or
   *     unreadable
   */
  public static OptionalLong seconds(String header, Instant now) {
    if (header == null || header.isBlank()) {
      return OptionalLong.empty();
    }
    String value = header.trim();
    if (value.matches("\\d{1,18}")) {
      return OptionalLong.of(Long.parseLong(value));
    }
    try {
      Instant until = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
      return OptionalLong.of(Math.max(0, Duration.between(now, until).toSeconds()));
    } catch (DateTimeParseException unreadable) {
      return OptionalLong.empty();
    }
  }
}

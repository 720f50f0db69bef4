/*
 * The public feature flags: each flag key names a feature and its value names the state the
 * feature is in. valid holds the rule for both, which the client applies to every flag it reads.
 */
package soltenix.account.client;

import java.time.Instant;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Feature flags read from the account service.
 *
 * @param flags valid flags, key to state
 * @param updatedAt when the flags last changed, or {@code null}
 */
public record FeatureFlags(Map<String, String> flags, Instant updatedAt) {

  /** Lower-case dotted or dashed names of 1 to 64 characters. */
  private static final Pattern KEY = Pattern.compile("[a-z][a-z0-9._-]{0,63}");

  /** Lower-case state names of 1 to 32 characters. */
  private static final Pattern STATE = Pattern.compile("[a-z][a-z0-9_-]{0,31}");

  /**
   * Keeps an unmodifiable copy of the flags.
   *
   * @param flags valid flags, key to state
   * @param updatedAt when the flags last changed, or {@code null}
   */
  public FeatureFlags {
    flags = Map.copyOf(flags);
  }

  /**
   * Tests whether a flag key and its state are well formed.
   *
   * @param key flag key
   * @param state flag state
   * @return whether the flag may be kept
   */
  public static boolean valid(String key, String state) {
    return key != null && state != null && KEY.matcher(key).matches()
        && STATE.matcher(state).matches();
  }
}

/*
 * The outcome of one device-token poll: tokens once the user has approved the device, or the
 * state the authorization is still in together with the service's code for it.
 */
package soltenix.account.client;

/**
 * One device-token poll.
 *
 * @param state where the authorization stands
 * @param code the service's code for a non-authorized state, or {@code null}
 * @param tokens session tokens when authorized, else {@code null}
 */
public record DeviceTokenPoll(State state, String code, SessionTokens tokens) {

  /** Where a device authorization stands. */
  public enum State {
    /** The user approved the device and tokens were issued. */
    AUTHORIZED,
    /** The user has not decided yet; poll again after the interval. */
    PENDING,
    /** The user refused the device. */
    DENIED,
    /** The device code expired or is no longer valid. */
    EXPIRED
  }

  /**
   * Returns an authorized poll.
   *
   * @param tokens issued session tokens
   * @return authorized poll
   */
  public static DeviceTokenPoll authorized(SessionTokens tokens) {
    return new DeviceTokenPoll(State.AUTHORIZED, null, tokens);
  }

  /**
   * Returns a poll that carries no tokens.
   *
   * @param state where the authorization stands
   * @param code the service's code for it
   * @return poll without tokens
   */
  public static DeviceTokenPoll state(State state, String code) {
    return new DeviceTokenPoll(state, code, null);
  }
}

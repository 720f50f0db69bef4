/*
 * The account's subscription as the billing read returns it. The fields are read with org.json's
 * throwing getters, so a malformed entitlement fails with a JSONException.
 */
package soltenix.account.client;

import org.json.JSONObject;

/**
 * Account subscription.
 *
 * @param status subscription state as the service names it
 * @param active whether the subscription entitles the account now
 */
public record AccountSubscription(String status, boolean active) {

  /**
   * Reads a subscription from the billing answer.
   *
   * @param data the answer's data object
   */
  public AccountSubscription(JSONObject data) {
    this(data.getString("status"), data.getBoolean("active"));
  }
}

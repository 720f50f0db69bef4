/*
 * The answer to a registration or recovery start: how long the e-mailed link lasts and what to tell the user.
 */
package soltenix.account.client;

import java.time.Duration;

/**
 * Started e-mail flow.
 *
 * @param expiresIn lifetime of the e-mailed link
 * @param message text for the user
 */
public record AccountEmailStart(Duration expiresIn, String message) {}

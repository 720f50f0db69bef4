/*
 * The ticket that a completed support or feedback upload became.
 */
package soltenix.account.client;

import java.time.Instant;

/**
 * Support ticket.
 *
 * @param uploadId canonical upload UUID
 * @param ticketNumber ticket number
 * @param bundleBytes stored bundle size
 * @param bundleSha256 stored bundle digest
 * @param retainedUntil end of retention
 * @param deletionToken token that deletes the ticket, or {@code null}
 * @param accountBound whether deletion goes through the account
 */
public record SupportTicket(
    String uploadId,
    String ticketNumber,
    long bundleBytes,
    String bundleSha256,
    Instant retainedUntil,
    String deletionToken,
    boolean accountBound) {}

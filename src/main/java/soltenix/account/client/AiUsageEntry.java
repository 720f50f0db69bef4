/*
 * One hosted-AI request in the account's usage history.
 */
package soltenix.account.client;

import java.time.Instant;

/**
 * Hosted-AI usage record.
 *
 * @param requestId request id
 * @param taskId task id
 * @param state request state
 * @param reservedUnits units reserved
 * @param chargedUnits units charged
 * @param createdAt when the request started
 * @param updatedAt when it last changed
 */
public record AiUsageEntry(
    String requestId,
    String taskId,
    String state,
    long reservedUnits,
    long chargedUnits,
    Instant createdAt,
    Instant updatedAt) {}

/*
 * A hosted-AI task: the id that inference calls carry, its expiry and what it accepts.
 */
package soltenix.account.client;

import java.time.Instant;

/**
 * Hosted-AI task.
 *
 * @param taskId canonical task UUID
 * @param expiresAt when the task ends
 * @param capabilities validated capability contract
 */
public record AiTask(String taskId, Instant expiresAt, AiTaskCapabilities capabilities) {}

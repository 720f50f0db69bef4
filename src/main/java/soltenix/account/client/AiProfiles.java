/*
 * The hosted-AI profiles offered to the account and whether hosted AI is enabled.
 */
package soltenix.account.client;

import java.util.List;

/**
 * Hosted-AI profiles.
 *
 * @param enabled whether hosted AI is enabled
 * @param profiles offered profiles
 */
public record AiProfiles(boolean enabled, List<AiProfile> profiles) {}

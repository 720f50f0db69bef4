/*
 * One page of hosted-AI usage and the cursor of the next page.
 */
package soltenix.account.client;

import java.util.List;

/**
 * Page of hosted-AI usage.
 *
 * @param entries usage records
 * @param nextCursor cursor of the next page, or {@code null} on the last
 */
public record AiUsagePage(List<AiUsageEntry> entries, String nextCursor) {}

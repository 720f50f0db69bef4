/*
 * A streamed hosted-inference answer: status, the allowlisted headers and the open body, which the caller must close.
 */
package soltenix.account.client;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Streamed account-service response.
 *
 * @param status HTTP status
 * @param headers allowlisted response headers
 * @param body open, size-bounded body
 */
public record AccountHttpResponse(
    int status,
    Map<String, List<String>> headers,
    InputStream body) {}

/*
 * The tokens of one signed-in desktop session, as the token exchanges return them.
 */
package soltenix.account.client;

import java.time.Duration;

/**
 * Session tokens.
 *
 * @param accessToken bearer token for account calls
 * @param refreshToken token that renews the session
 * @param expiresIn lifetime of the access token
 * @param scope granted scope, empty when none
 * @param sessionId canonical session UUID
 */
public record SessionTokens(
    String accessToken,
    String refreshToken,
    Duration expiresIn,
    String scope,
    String sessionId) {}

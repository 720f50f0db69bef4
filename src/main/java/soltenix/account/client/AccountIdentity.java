/*
 * The signed-in account as the account service describes it.
 */
package soltenix.account.client;

/**
 * Account identity.
 *
 * @param userId account id
 * @param tenantId tenant id, or {@code null}
 * @param email e-mail address, or {@code null}
 * @param displayName display name, or {@code null}
 * @param role role, or {@code null}
 * @param emailVerified whether the address is verified
 * @param saasEnabled whether hosted services are enabled
 */
public record AccountIdentity(
    String userId,
    String tenantId,
    String email,
    String displayName,
    String role,
    boolean emailVerified,
    boolean saasEnabled) {}

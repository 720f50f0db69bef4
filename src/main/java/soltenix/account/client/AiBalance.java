/*
 * The account's hosted-AI unit balance at one instant.
 */
package soltenix.account.client;

import java.time.Instant;

/**
 * Hosted-AI balance.
 *
 * @param available units that can be spent
 * @param held units reserved by running requests
 * @param consumed units spent
 * @param expired units that expired
 * @param debt units owed
 * @param frozen whether spending is frozen
 * @param asOf when the balance was read
 */
public record AiBalance(
    long available,
    long held,
    long consumed,
    long expired,
    long debt,
    boolean frozen,
    Instant asOf) {}

/*
 * One hosted-AI profile that tasks can be created for.
 */
package soltenix.account.client;

/**
 * Hosted-AI profile.
 *
 * @param id profile id
 * @param name display name
 */
public record AiProfile(String id, String name) {}

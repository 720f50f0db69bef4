/*
 * A started device authorization: the codes and pages that the user needs to approve this device.
 */
package soltenix.account.client;

import java.net.URI;
import java.time.Duration;

/**
 * Device authorization started by the account service.
 *
 * @param deviceCode code this device polls with
 * @param userCode code the user enters
 * @param verificationUri page where the user approves
 * @param verificationUriComplete page with the user code filled in, or {@code null}
 * @param expiresIn lifetime of the codes
 * @param interval least wait between polls
 */
public record DeviceAuthorization(
    String deviceCode,
    String userCode,
    URI verificationUri,
    URI verificationUriComplete,
    Duration expiresIn,
    Duration interval) {}

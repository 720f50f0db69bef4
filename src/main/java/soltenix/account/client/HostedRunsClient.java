/*
 * The hosted-runs sub-client that SoltenixAccountClient.hostedRuns hands out, bound to the same
 * account service, HTTP client and request timeout.
 */
package soltenix.account.client;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;

/** Client for hosted runs on the account service. */
public final class HostedRunsClient {

  private final URI baseUri;
  private final HttpClient httpClient;
  private final Duration requestTimeout;

  /**
   * Binds the sub-client to the account service.
   *
   * @param baseUri slash-terminated service base
   * @param httpClient shared HTTP client
   * @param requestTimeout per-request timeout
   */
  public HostedRunsClient(URI baseUri, HttpClient httpClient, Duration requestTimeout) {
    this.baseUri = baseUri;
    this.httpClient = httpClient;
    this.requestTimeout = requestTimeout;
  }
}

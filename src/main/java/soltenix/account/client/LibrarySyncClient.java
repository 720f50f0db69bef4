/*
 * The library-sync sub-client that SoltenixAccountClient.librarySync hands out, bound to the same
 * account service and HTTP client, with an optional dispatcher chosen by the caller.
 */
package soltenix.account.client;

import java.net.URI;
import java.net.http.HttpClient;

/** Client for library sync on the account service. */
public final class LibrarySyncClient {

  /** Where the caller wants library-sync work to run. */
  public interface Dispatcher {}

  private final URI baseUri;
  private final HttpClient httpClient;
  private final Dispatcher dispatcher;

  /**
   * Binds the sub-client to the account service without a dispatcher.
   *
   * @param baseUri slash-terminated service base
   * @param httpClient shared HTTP client
   */
  public LibrarySyncClient(URI baseUri, HttpClient httpClient) {
    this(baseUri, httpClient, null);
  }

  /**
   * Binds the sub-client to the account service.
   *
   * @param baseUri slash-terminated service base
   * @param httpClient shared HTTP client
   * @param dispatcher the caller's dispatcher, or {@code null}
   */
  public LibrarySyncClient(URI baseUri, HttpClient httpClient, Dispatcher dispatcher) {
    this.baseUri = baseUri;
    this.httpClient = httpClient;
    this.dispatcher = dispatcher;
  }
}

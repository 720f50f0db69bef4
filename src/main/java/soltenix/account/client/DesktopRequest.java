/*
 * The request builder that every account-service call starts from.
 */
package soltenix.account.client;

import java.net.URI;
import java.net.http.HttpRequest;

/** Common start of the desktop's account-service requests. */
public final class DesktopRequest {

  private DesktopRequest() {}

  /**
   * Starts a request to an account-service address.
   *
   * @param uri request address
   * @return request builder
   */
  public static HttpRequest.Builder newBuilder(URI uri) {
    return HttpRequest.newBuilder(uri);
  }
}

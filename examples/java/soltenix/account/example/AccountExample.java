/*
 * Short example of the account client against a running account service (such as the stand-in in
 * stubs/): registers an account, signs this device in through the device flow, reads the identity
 * and AI balance, sends a small support bundle, and shows the errors of a wrong password and of a
 * bundle whose bytes do not match its declared checksum.
 */
package soltenix.account.example;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import soltenix.account.client.AccountApiException;
import soltenix.account.client.DeviceAuthorization;
import soltenix.account.client.DeviceTokenPoll;
import soltenix.account.client.SessionTokens;
import soltenix.account.client.SoltenixAccountClient;
import soltenix.account.client.SupportTicket;
import soltenix.account.client.SupportUpload;
import soltenix.account.client.SupportUploadRequest;

/** Runs the example; the argument is the service's base URL. */
public final class AccountExample {

  private AccountExample() {}

  /**
   * Runs the example.
   *
   * @param args the account service's base URL
   * @throws Exception when a call fails unexpectedly
   */
  public static void main(String[] args) throws Exception {
    SoltenixAccountClient client = new SoltenixAccountClient(URI.create(args[0]));
    String email = "user" + System.currentTimeMillis() + "@example.com";
    String password = "correct horse battery";
    System.out.println("Registration: " + client.startRegistration(email, password).message());

    DeviceAuthorization device = client.startDeviceAuthorization("Example desktop");
    System.out.println("Enter " + device.userCode() + " at " + device.verificationUri());
    System.out.println("First poll: " + client.pollDeviceToken(device.deviceCode()).state());
    approveInBrowser(device, email, password);
    DeviceTokenPoll poll = client.pollDeviceToken(device.deviceCode());
    SessionTokens tokens = poll.tokens();
    System.out.println("Second poll: " + poll.state() + ", session " + tokens.sessionId());

    System.out.println("Identity: " + client.me(tokens.accessToken()));
    System.out.println("AI balance: " + client.balance(tokens.accessToken()));

    byte[] bundle = zip("app.log", "Example log line\n");
    SupportUploadRequest request = new SupportUploadRequest(UUID.randomUUID().toString(),
        sha256(bundle), bundle.length, null, "Example support request", "en", "1.0", "Linux", "6");
    SupportUpload upload = client.createSupportUpload(tokens.accessToken(), request);
    System.out.println("Received chunks: "
        + client.putSupportChunk(upload.uploadId(), upload.uploadToken(), 0, bundle));
    SupportTicket ticket = client.completeSupportUpload(upload.uploadId(), upload.uploadToken());
    System.out.println("Support ticket: " + ticket.ticketNumber());

    try {
      client.loginWithPassword(email, "wrong password", "Example desktop");
    } catch (AccountApiException refused) {
      System.out.println("Wrong password: " + refused.getMessage());
    }
    byte[] other = zip("app.log", "Another log line\n");
    SupportUpload mismatched = client.createSupportUpload(tokens.accessToken(),
        new SupportUploadRequest(UUID.randomUUID().toString(), sha256(other), other.length,
            null, "Bytes that do not match", "en", "1.0", "Linux", "6"));
    client.putSupportChunk(mismatched.uploadId(), mismatched.uploadToken(), 0,
        zip("app.log", "Changed log line\n"));
    try {
      client.completeSupportUpload(mismatched.uploadId(), mismatched.uploadToken());
    } catch (AccountApiException refused) {
      System.out.println("Bad checksum: " + refused.getMessage() + " " + refused.detail("reason").orElse(""));
    }
  }

  /** Does what the user does in a browser: signs in on the verification page and approves. */
  private static void approveInBrowser(DeviceAuthorization device, String email, String password)
      throws Exception {
    String form = "user_code=" + device.userCode() + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
        + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&action=approve";
    HttpResponse<String> page = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(device.verificationUri())
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString());
    System.out.println("Verification page answered " + page.statusCode());
  }

  private static byte[] zip(String name, String text) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  private static String sha256(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }
}

/*
 * One test per job of the account client, each through SoltenixAccountClient against the
 * account-service stand-in started in-process on a free 127.0.0.1 port.
 */
package soltenix.account.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import soltenix.account.stub.AccountServiceStub;

/**
 * Every test goes through one stub and one client, both built once for the class, and each test
 * registers its own fresh account, so no test depends on another's account or on the order the
 * tests run in.
 */
class AccountJobsTest {

  /**
   * Every registration uses this password, and deviceSignIn and nativePkceSignIn post it again in
   * form-encoded shape with plus signs for spaces, so changing it means changing those forms too.
   */
  static final String PASSWORD = "correct horse battery";
  static AccountServiceStub stub;
  static SoltenixAccountClient client;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the stub take a free port, and the client is built from the stub's own URI, so
    // the two always agree on where the service is.
    stub = AccountServiceStub.start(0);
    client = new SoltenixAccountClient(stub.uri());
  }

  @AfterAll
  static void stop() {
    stub.stop();
  }

  /** Registers a fresh account and returns its e-mail. */
  static String register() throws Exception {
    // A random UUID keeps every address distinct inside the one stub that all tests share.
    String email = UUID.randomUUID() + "@example.com";
    client.startRegistration(email, PASSWORD);
    return email;
  }

  /**
   * Registers a new account and signs it in by password, so each caller gets tokens for an account
   * of its own.
   */
  static SessionTokens signIn() throws Exception {
    return client.loginWithPassword(register(), PASSWORD, "Test desktop");
  }

  /** Posts a browser form and returns the answer. */
  static HttpResponse<String> postForm(URI uri, String form) throws Exception {
    // A fresh HttpClient sends the form the way a browser would, outside SoltenixAccountClient.
    // The test can then read the raw status and headers such as Location, and the default client
    // does not follow a 302.
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri)
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Uses the client's own sha256Hex, so the digest a test declares is computed exactly as the
   * client computes it.
   */
  static String hex(byte[] bytes) throws Exception {
    return SoltenixAccountClient.sha256Hex(bytes);
  }

  static byte[] zip(String name, byte[] content) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the ZipOutputStream in try-with-resources finishes the archive before toByteArray
    // reads it; reading the bytes inside the block would give an incomplete zip.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry(name));
      zip.write(content);
    }
    return bytes.toByteArray();
  }

  /**
   * The declared digest and size must describe exactly the bytes later put as chunks. The
   * description holds a line break, so multi-line text goes through the request too.
   */
  static SupportUploadRequest request(byte[] bundle, String contactEmail) throws Exception {
    return new SupportUploadRequest(UUID.randomUUID().toString(), hex(bundle), bundle.length,
        contactEmail, "It crashed\nafter saving", "en", "1.0", "Linux", "6.1");
  }

  @Test
  void deviceSignIn() throws Exception {
    String email = register();
    DeviceAuthorization device = client.startDeviceAuthorization("Test desktop");
    // Before anyone approves, the poll is expected to read PENDING with the code
    // authorization_pending.
    DeviceTokenPoll pending = client.pollDeviceToken(device.deviceCode());
    assertEquals(DeviceTokenPoll.State.PENDING, pending.state());
    assertEquals("authorization_pending", pending.code());
    // Unlike the example, this form carries no action field, and the test still expects 200 from
    // the verification page.
    assertEquals(200, postForm(device.verificationUri(), "user_code=" + device.userCode() + "&email="
        + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password=correct+horse+battery").statusCode());
    DeviceTokenPoll poll = client.pollDeviceToken(device.deviceCode());
    assertEquals(DeviceTokenPoll.State.AUTHORIZED, poll.state());
    assertEquals(email, client.me(poll.tokens().accessToken()).email());
    // A third poll with a device code that has already yielded tokens is expected to read EXPIRED,
    // so one device code gives tokens only once.
    assertEquals(DeviceTokenPoll.State.EXPIRED, client.pollDeviceToken(device.deviceCode()).state());
  }

  @Test
  void passwordSignIn() throws Exception {
    SessionTokens tokens = client.loginWithPassword(register(), PASSWORD, "Test desktop");
    // Parsing the id as a UUID and printing it again must give the same text, so the session id
    // has to be in canonical lower-case form.
    assertEquals(tokens.sessionId(), UUID.fromString(tokens.sessionId()).toString());
    assertTrue(tokens.expiresIn().getSeconds() > 0);
  }

  @Test
  void registrationAndRecoveryStart() throws Exception {
    AccountEmailStart registration = client.startRegistration("new-" + UUID.randomUUID() + "@example.com", PASSWORD);
    assertTrue(registration.message().contains("new-"));
    // Recovery is started for an address that was never registered, and the test still expects a
    // link lifetime above zero.
    assertTrue(client.startRecovery("someone@example.com").expiresIn().toSeconds() > 0);
  }

  @Test
  void nativePkceSignIn() throws Exception {
    String email = register();
    assertTrue(client.nativeAuthorizationAvailable());
    String verifier = "verifier-" + UUID.randomUUID();
    // PKCE S256: the challenge is the unpadded base64url of SHA-256 over the ASCII verifier.
    // redeemNativeAuthorization later sends the verifier itself, which has to hash back to this
    // challenge.
    String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    // Nothing ever connects to port 9, because the test reads the Location of the 302 and does not
    // follow it.
    String redirect = "http://127.0.0.1:9/callback";
    URI page = client.nativeAuthorizationPage(redirect, challenge, "state-1", "Test desktop", null);
    HttpResponse<String> answer = postForm(page, "email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
        + "&password=correct+horse+battery");
    assertEquals(302, answer.statusCode());
    String location = answer.headers().firstValue("Location").orElseThrow();
    assertTrue(location.startsWith(redirect + "?code=") && location.endsWith("&state=state-1"));
    String code = location.substring(location.indexOf("code=") + 5, location.indexOf("&state"));
    SessionTokens tokens = client.redeemNativeAuthorization(code, verifier, redirect);
    assertEquals(email, client.me(tokens.accessToken()).email());
    assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(client.nativeSignedInPage()).build(),
        HttpResponse.BodyHandlers.ofString()).statusCode());
  }

  @Test
  void refreshSessionStatusAndRevoke() throws Exception {
    SessionTokens first = signIn();
    SessionTokens renewed = client.refresh(first.refreshToken());
    assertEquals(first.sessionId(), renewed.sessionId());
    // Refreshing keeps the session id, but the earlier access token is then expected to be refused
    // with 401.
    assertEquals(401, assertThrows(AccountApiException.class, () -> client.me(first.accessToken())).status());
    assertTrue(client.sessionStatus(renewed.refreshToken()).getBoolean("active"));
    // After revocation the status reads inactive and the renewed refresh token is refused as well.
    client.revokeSession(renewed.accessToken(), renewed.sessionId());
    assertFalse(client.sessionStatus(renewed.refreshToken()).getBoolean("active"));
    assertThrows(AccountApiException.class, () -> client.refresh(renewed.refreshToken()));
  }

  @Test
  void accountIdentity() throws Exception {
    String email = register();
    AccountIdentity identity = client.me(client.loginWithPassword(email, PASSWORD, "Test desktop").accessToken());
    assertEquals(email, identity.email());
    assertNotNull(identity.userId());
  }

  @Test
  void desktopPresence() throws Exception {
    String token = signIn().accessToken();
    String installation = UUID.randomUUID().toString();
    client.desktopPresence(token, installation, "Office PC", true);
    // Announcing the same installation a second time is expected to raise bindingGeneration to 2.
    // A check against the older generation 1 then reads not current, and a check against 2 reads
    // current.
    JSONObject second = client.desktopPresence(token, installation, "Office PC", false);
    assertEquals(2, second.getLong("bindingGeneration"));
    assertEquals(2, client.desktopPresenceTicket(token, installation).getLong("bindingGeneration"));
    assertFalse(client.desktopPresenceCheck(token, installation, 1).getBoolean("current"));
    assertTrue(client.desktopPresenceCheck(token, installation, 2).getBoolean("current"));
  }

  @Test
  void orgConnectionsAndGoogleGrantTransfer() throws Exception {
    String token = signIn().accessToken();
    // The transfer goes prepare, status, complete. Cancelling after complete is expected to give
    // 409.
    JSONObject prepared = client.googleGrantTransfer(token, "prepare", null,
        new JSONObject().put("organizationId", "org_1").put("spreadsheets", new JSONArray().put("sheet-a")));
    String transferId = prepared.getString("transferId");
    assertEquals("prepared", client.googleGrantTransfer(token, "status", transferId, null).getString("status"));
    String connection = client.googleGrantTransfer(token, "complete", transferId, null).getString("connectionId");
    assertEquals(1, client.orgConnections(token, "org_1").getJSONArray("connections").length());
    // The transfer only listed sheet-a, so the check expects sheet-a accessible and sheet-b not.
    JSONArray results = client.checkOrgConnection(token, connection, "org_1",
        new JSONArray().put("sheet-a").put("sheet-b")).getJSONArray("results");
    assertTrue(results.getJSONObject(0).getBoolean("accessible"));
    assertFalse(results.getJSONObject(1).getBoolean("accessible"));
    assertEquals(409, assertThrows(AccountApiException.class,
        () -> client.googleGrantTransfer(token, "cancel", transferId, null)).status());
  }

  @Test
  void referral() throws Exception {
    assertTrue(client.referralEnabled());
    String referrer = signIn().accessToken();
    String code = client.referral(referrer, "GET", false, null).getString("code");
    // A second fresh account redeems the referrer's code, which should raise the referrer's
    // referred count to 1.
    client.referral(signIn().accessToken(), "POST", false, new JSONObject().put("code", code));
    assertEquals(1, client.referral(referrer, "GET", false, null).getInt("referred"));
    assertEquals(1, client.referral(referrer, "POST", true, new JSONObject()).getInt("runs"));
  }

  @Test
  void tutorialStateReadAndWrite() throws Exception {
    String token = signIn().accessToken();
    // A null body reads the tutorial progress and a JSON object writes it. A new account starts
    // with an empty object.
    assertTrue(client.tutorialProgress(token, null).isEmpty());
    client.tutorialProgress(token, new JSONObject().put("intro", "done"));
    assertEquals("done", client.tutorialProgress(token, null).getString("intro"));
  }

  @Test
  void aiBalanceAndUsagePages() throws Exception {
    String token = signIn().accessToken();
    AiTask task = client.createTask(token, "general");
    for (String text : List.of("first request", "second")) {
      // Each body is read to the end and closed, because the response holds an open stream that
      // the caller must close.
      try (var body = client.openInference(token, task.taskId(), UUID.randomUUID().toString(), true,
          new JSONObject().put("input", text).toString().getBytes(StandardCharsets.UTF_8)).body()) {
        body.readAllBytes();
      }
    }
    AiBalance balance = client.balance(token);
    // The two requests together are expected to consume 6 units and leave 994 available, which
    // means the stub starts the account at 1000 (1000 - 6 = 994).
    assertEquals(6, balance.consumed());
    assertEquals(994, balance.available());
    assertEquals(2, client.usage(token).size());
    // With a page size of 1, the first page is expected to hold the request charged 2 units and
    // the next the one charged 4. Its null cursor ends the paging.
    AiUsagePage first = client.usagePage(token, 1, null);
    assertEquals(2, first.entries().get(0).chargedUnits());
    AiUsagePage second = client.usagePage(token, 1, first.nextCursor());
    assertEquals(4, second.entries().get(0).chargedUnits());
    assertNull(second.nextCursor());
  }

  @Test
  void purchasesSubscriptionAndCatalogAreUnpaid() throws Exception {
    String token = signIn().accessToken();
    assertFalse(client.purchasesAvailable(token));
    assertFalse(client.subscription(token).active());
    assertFalse(client.publicCatalog().getBoolean("purchasesAvailable"));
  }

  @Test
  void runtimeEnrollment() throws Exception {
    String token = signIn().accessToken();
    JSONObject installation = new JSONObject().put("installationId", UUID.randomUUID().toString());
    String enrollment = client.runtimeEnrollment(token, installation).getString("enrollmentId");
    // Enrolling the same installation again is expected to return the same enrollment id instead
    // of a new one.
    assertEquals(enrollment, client.runtimeEnrollment(token, installation).getString("enrollmentId"));
  }

  @Test
  void featureFlags() throws Exception {
    stub.flag("desktop.sync", "enabled");
    // "Bad Key" fails FeatureFlags.valid because of its capital letter and its space, so the
    // client leaves it out of the flags it returns.
    stub.flag("Bad Key", "enabled");
    FeatureFlags flags = client.featureFlags();
    assertEquals("enabled", flags.flags().get("desktop.sync"));
    assertFalse(flags.flags().containsKey("Bad Key"));
    assertNotNull(flags.updatedAt());
  }

  @Test
  void webHandoffAndAccountPage() throws Exception {
    URI handoff = client.webHandoff(signIn().accessToken(), "/billing?tab=plans", null, null);
    assertEquals(stub.uri().resolve("auth/handoff").getPath(), handoff.getPath());
    // The next path goes percent-encoded as the last query parameter, so "/billing?tab=plans"
    // becomes "%2Fbilling%3Ftab%3Dplans".
    assertTrue(handoff.getRawQuery().endsWith("&next=%2Fbilling%3Ftab%3Dplans"));
    assertEquals(stub.uri().resolve("account"), client.accountPage());
  }

  @Test
  void hostedProfilesTaskAndStreamedInference() throws Exception {
    String token = signIn().accessToken();
    AiProfiles profiles = client.profiles(token);
    assertTrue(profiles.enabled());
    AiTask task = client.createTask(token, profiles.profiles().get(0).id());
    assertEquals(List.of("text"), task.capabilities().inputModalities());
    AccountHttpResponse response = client.openInference(token, task.taskId(), UUID.randomUUID().toString(),
        false, "{\"input\":\"hello there\"}".getBytes(StandardCharsets.UTF_8));
    String events;
    try (var body = response.body()) {
      events = new String(body.readAllBytes(), StandardCharsets.UTF_8);
    }
    assertTrue(response.headers().keySet().stream().anyMatch("content-type"::equalsIgnoreCase));
    assertTrue(events.contains("\"delta\":\"there\"") && events.contains("\"output_text\":\"echo: hello there\""));
  }

  @Test
  void supportBundleThroughTicketAndDeletion() throws Exception {
    // The seeded Random makes the bundle the same on every run. At 64 KiB plus 100 bytes it is
    // expected to split into exactly two chunks.
    byte[] bundle = new byte[64 * 1024 + 100];
    new java.util.Random(1).nextBytes(bundle);
    JSONObject challenge = client.createSupportChallenge();
    String nonce = solve(challenge.getString("challenge"), challenge.getInt("bits"));
    // The upload is created with a null access token, so it goes through only with the solved
    // proof of work attached.
    SupportUpload upload = client.createSupportUpload(null, request(bundle, "me@example.com")
        .withProofOfWork(challenge.getString("challenge"), nonce));
    assertEquals(2, upload.chunkCount());
    // Chunk 1 is sent before chunk 0, so the status lists only [1]. Putting chunk 0 afterwards
    // returns the sorted list [0, 1].
    client.putSupportChunk(upload.uploadId(), upload.uploadToken(), 1,
        java.util.Arrays.copyOfRange(bundle, upload.chunkBytes(), bundle.length));
    assertEquals(List.of(1), client.supportUploadStatus(upload.uploadId(), upload.uploadToken()).received());
    assertEquals(List.of(0, 1), client.putSupportChunk(upload.uploadId(), upload.uploadToken(), 0,
        java.util.Arrays.copyOf(bundle, upload.chunkBytes())));
    SupportTicket ticket = client.completeSupportUpload(upload.uploadId(), upload.uploadToken());
    assertTrue(ticket.ticketNumber().startsWith("AV-"));
    assertFalse(ticket.accountBound());
    // A ticket without an account is deleted at once through its deletion token.
    assertEquals("deleted", client.deleteSupportTicket(ticket.ticketNumber(), ticket.deletionToken(), null));
  }

  /**
   * Tries nonces 0, 1, 2 and so on until SHA-256 of the challenge followed by the nonce has its
   * top bits bits zero, which is the same as bitLength at most 256 - bits. With bits 8 the digest
   * must be below 2^248, so it starts with "00". The loop has no bound and takes about 2^bits
   * tries on average.
   */
  static String solve(String challenge, int bits) throws Exception {
    for (int nonce = 0; ; nonce++) {
      String digest = hex((challenge + nonce).getBytes(StandardCharsets.UTF_8));
      if (new java.math.BigInteger(digest, 16).bitLength() <= 256 - bits) {
        return String.valueOf(nonce);
      }
    }
  }

  @Test
  void feedbackUploadWithScreenshots() throws Exception {
    // The eight PNG signature bytes followed by two zeros are enough for the magic check, though
    // they are not a whole image.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0};
    String path = FeedbackImages.path(1, "image/png");
    assertTrue(FeedbackImages.validPath(path));
    assertTrue(FeedbackImages.magicMatches(FeedbackImages.contentTypeOf(path), png));
    byte[] bundle = zip(path, png);
    String token = signIn().accessToken();
    SupportUpload upload = client.createSupportUpload(token, request(bundle, null).asFeedback("bug"));
    client.putSupportChunk(upload.uploadId(), upload.uploadToken(), 0, bundle);
    SupportTicket ticket = client.completeSupportUpload(upload.uploadId(), upload.uploadToken());
    // Feedback sent with an access token is expected to be bound to the account. Deleting it
    // through that token yields deletion_requested, not deleted.
    assertTrue(ticket.ticketNumber().startsWith("FB-") && ticket.accountBound());
    assertEquals("deletion_requested", client.deleteSupportTicket(ticket.ticketNumber(), null, token));
  }

  @Test
  void diagnosticUploadAndDuplicateReport() throws Exception {
    String token = signIn().accessToken();
    byte[] bundle = zip("diagnostics.json", "{\"crash\":1}".getBytes(StandardCharsets.UTF_8));
    JSONObject fields = new JSONObject().put("appVersion", "1.0");
    SupportUpload upload = client.createDiagnosticUpload(token, UUID.randomUUID().toString(),
        hex(bundle), bundle.length, fields).upload();
    client.putSupportChunk(upload.uploadId(), upload.uploadToken(), 0, bundle);
    String report = client.completeDiagnosticUpload(upload.uploadId(), upload.uploadToken());
    assertTrue(report.startsWith("DG-"));
    // The same bundle digest sent again without a token is expected to return no upload, only the
    // earlier report number.
    DiagnosticUpload again = client.createDiagnosticUpload(null, UUID.randomUUID().toString(),
        hex(bundle), bundle.length, fields);
    assertNull(again.upload());
    assertEquals(report, again.duplicateReportNumber());
    String install = UUID.randomUUID().toString();
    assertEquals(client.me(token).userId(), client.linkDiagnosticInstall(token, install, "proof-" + install));
  }

  @Test
  void bundleLimitsForEachKind() {
    for (String kind : List.of("support", "feedback", "diagnostic")) {
      BundleLimits limits = BundleLimits.forKind(kind);
      // For each kind, the target must not exceed the compressed limit and the entry count must be
      // positive. The feedback entry limit also has to hold the largest image, and any other kind
      // throws.
      assertTrue(limits.targetBytes() <= limits.compressedBytes() && limits.entries() > 0);
    }
    assertTrue(BundleLimits.forKind("feedback").entryBytes() >= FeedbackImages.MAX_IMAGE_BYTES);
    assertThrows(IllegalArgumentException.class, () -> BundleLimits.forKind("other"));
  }

  @Test
  void subClients() {
    assertNotNull(client.hostedRuns());
    // An anonymous empty Dispatcher is enough here, because the interface declares no methods.
    assertNotNull(client.librarySync(new LibrarySyncClient.Dispatcher() {}));
  }
}

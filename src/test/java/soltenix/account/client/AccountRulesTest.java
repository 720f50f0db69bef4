/*
 * Tests of the rules the jobs rest on: how the client maps error answers and malformed envelopes,
 * Retry-After, feature-flag names, upload-request and feedback-image rules, bundle-limit
 * consistency, a bundle whose bytes miss its checksum, and a caller mistake caught before sending.
 */
package soltenix.account.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static soltenix.account.client.AccountJobsTest.PASSWORD;
import static soltenix.account.client.AccountJobsTest.client;
import static soltenix.account.client.AccountJobsTest.hex;
import static soltenix.account.client.AccountJobsTest.postForm;
import static soltenix.account.client.AccountJobsTest.register;
import static soltenix.account.client.AccountJobsTest.request;
import static soltenix.account.client.AccountJobsTest.signIn;
import static soltenix.account.client.AccountJobsTest.zip;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.OptionalLong;
import java.util.UUID;
import org.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Shares the client, password and helper methods imported statically from AccountJobsTest, so the
 * start and stop below must run around every test in this class.
 */
class AccountRulesTest {

  @BeforeAll
  static void start() throws Exception {
    // Delegates to AccountJobsTest.start so the static client and helpers imported from that class
    // are ready before any test here runs.
    AccountJobsTest.start();
  }

  @AfterAll
  static void stop() {
    // Mirrors the start above so whatever AccountJobsTest.start opened is shut down once this
    // class is done.
    AccountJobsTest.stop();
  }

  /** Runs a call against a server that gives one fixed answer, as a faulty service would. */
  static AccountApiException answered(int status, String body, String retryAfter,
      ThrowingCall call) throws Exception {
    // Port 0 lets the system pick a free port, and the client is built from the port actually
    // bound, so each call gets its own server without clashing.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // One context on the root path answers every path and method the same way, so the status,
    // header and body given to answered are all the client sees, whichever client method is
    // called.
    server.createContext("/", exchange -> {
      if (retryAfter != null) {
        exchange.getResponseHeaders().set("Retry-After", retryAfter);
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // The length sent is the UTF-8 byte count rather than the string length, so a body with
      // non-ASCII text is still framed correctly.
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    try {
      // assertThrows fails the test if the call succeeds and otherwise hands back the
      // AccountApiException, so callers can assert on its status, code and details.
      return assertThrows(AccountApiException.class, () -> call.run(new SoltenixAccountClient(
          URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/"))));
    } finally {
      // Stopping in finally releases the server and its port even when the assertion inside the
      // try fails.
      server.stop(0);
    }
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, because the client calls passed in
   * declare them.
   */
  interface ThrowingCall {
    void run(SoltenixAccountClient client) throws Exception;
  }

  @Test
  void serviceErrorsMapToStatusCodeAndRetryHint() throws Exception {
    // An unknown access token gives 401, read straight from status() without a code being
    // asserted.
    assertEquals(401, assertThrows(AccountApiException.class, () -> client.me("not-a-token")).status());
    String token = signIn().accessToken();
    // Revoking a random session id that belongs to no one must give 404 with the code
    // SESSION_NOT_FOUND.
    AccountApiException missing = assertThrows(AccountApiException.class,
        () -> client.revokeSession(token, UUID.randomUUID().toString()));
    assertEquals(404, missing.status());
    assertEquals("SESSION_NOT_FOUND", missing.code().orElseThrow());
    // register returns an e-mail that already has an account, so starting registration with it
    // again must give EMAIL_IN_USE.
    String email = register();
    assertEquals("EMAIL_IN_USE", assertThrows(AccountApiException.class,
        () -> client.startRegistration(email, PASSWORD)).code().orElseThrow());
    AccountApiException last = null;
    // Six wrong passwords in a row; only the last exception is kept, and it must already be the
    // 429 lock, so the lock has to take effect within those six attempts.
    for (int attempt = 0; attempt < 6; attempt++) {
      last = assertThrows(AccountApiException.class, () -> client.loginWithPassword(email, "wrong", "Desk"));
    }
    assertEquals(429, last.status());
    assertEquals("TOO_MANY_ATTEMPTS", last.code().orElseThrow());
    // The right password just after the lock still gets 429, so the lock holds for the e-mail
    // whatever password is tried.
    assertEquals(429, assertThrows(AccountApiException.class,
        () -> client.loginWithPassword(email, PASSWORD, "Desk")).status());
    DeviceAuthorization device = client.startDeviceAuthorization("Desk");
    String other = register();
    // A second account fills in the verification form and chooses deny; the poll then reports the
    // DENIED state instead of throwing, so a denial is part of the poll result.
    postForm(device.verificationUri(), "user_code=" + device.userCode() + "&email="
        + java.net.URLEncoder.encode(other, StandardCharsets.UTF_8) + "&password=correct+horse+battery&action=deny");
    assertEquals(DeviceTokenPoll.State.DENIED, client.pollDeviceToken(device.deviceCode()).state());
  }

  @Test
  void faultyAnswersAreMalformedOrKeepWhatIsReadable() throws Exception {
    // A 200 whose JSON says success false but has no error object is treated as malformed: status
    // 0 and a message mentioning the envelope.
    AccountApiException envelope = answered(200, "{\"success\":false}", null, c -> c.publicCatalog());
    assertEquals(0, envelope.status());
    assertTrue(envelope.getMessage().contains("envelope"));
    // A body that is not JSON keeps the parser's JSONException as the cause.
    assertInstanceOf(org.json.JSONException.class,
        answered(200, "<html>", null, c -> c.publicCatalog()).getCause());
    // The error fields sit at the top level here, with no nested error object, and the type is
    // still read from them.
    AccountApiException flat = answered(503, "{\"code\":\"MAINTENANCE\",\"type\":\"outage\"}", null,
        c -> c.publicCatalog());
    assertEquals("outage", flat.type().orElseThrow());
    // Only allowed detail keys survive: minimum is readable while secret is dropped.
    AccountApiException upgrade = answered(426, "{\"error\":{\"code\":\"UPGRADE\",\"details\":"
        + "{\"minimum\":\"2.0\",\"secret\":\"x\"}}}", null, c -> c.publicCatalog());
    assertEquals("2.0", upgrade.detail("minimum").orElseThrow());
    assertTrue(upgrade.detail("secret").isEmpty());
    // An error body that is not JSON keeps its HTTP status but yields no code.
    AccountApiException unreadable = answered(500, "oops", null, c -> c.publicCatalog());
    assertEquals(500, unreadable.status());
    assertTrue(unreadable.code().isEmpty());
    String id = UUID.randomUUID().toString();
    // The inference call's body is just an empty JSON object; the Retry-After header of 7 still
    // reaches retryAfterSeconds.
    assertEquals(OptionalLong.of(7), answered(429, "{}", "7",
        c -> c.openInference("token", id, id, false, new byte[] {'{', '}'})).retryAfterSeconds());
  }

  @Test
  void supportErrorsKeepAllowlistedDetailsAndRetryHint() throws Exception {
    // retryAfterSeconds arrives as a string detail and reason as a nested object, so one body
    // tests both the detail fallback and the dropping of a non-scalar detail.
    String body = "{\"error\":{\"code\":\"SUPPORT_RATE\",\"details\":{\"retryAfterSeconds\":\"30\","
        + "\"reason\":{\"nested\":1}}}}";
    // With no Retry-After header, the retryAfterSeconds detail supplies the 30.
    AccountApiException fromDetail = answered(429, body, null, c -> c.createSupportChallenge());
    assertEquals(OptionalLong.of(30), fromDetail.retryAfterSeconds());
    assertTrue(fromDetail.detail("reason").isEmpty());
    // With both present, the header's 5 wins over the detail's 30.
    assertEquals(OptionalLong.of(5), answered(429, body, "5", c -> c.createSupportChallenge()).retryAfterSeconds());
    // Even a success envelope is refused when its status is not the one the call expects, and the
    // message says so.
    assertTrue(answered(201, "{\"success\":true,\"data\":{}}", null, c -> c.createSupportChallenge())
        .getMessage().contains("status is unexpected"));
    byte[] bundle = {1, 2, 3};
    // The assertion is exact, so a 409 duplicate on the diagnostic call gets a fixed message that
    // does not carry the ticket number from the details.
    assertEquals("Duplicate report number is invalid", answered(409,
        "{\"error\":{\"code\":\"SUPPORT_DUPLICATE\",\"details\":{\"ticketNumber\":\"AV-2026-0001\"}}}", null,
        c -> c.createDiagnosticUpload(null, UUID.randomUUID().toString(), hex(bundle), 3, new JSONObject()))
        .getMessage());
  }

  @Test
  void retryAfterReadsSecondsAndHttpDates() {
    // A fixed instant is passed as now so answers from dates come out exact; the formatter writes
    // HTTP dates in UTC.
    Instant now = Instant.parse("2026-01-01T00:00:00Z");
    DateTimeFormatter http = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    // Spaces around the number are trimmed before the seconds are read.
    assertEquals(OptionalLong.of(120), RetryAfter.seconds(" 120 ", now));
    // A date 90 seconds ahead gives 90, and one 90 seconds in the past is clamped to 0 rather than
    // going negative.
    assertEquals(OptionalLong.of(90), RetryAfter.seconds(http.format(now.plusSeconds(90)), now));
    assertEquals(OptionalLong.of(0), RetryAfter.seconds(http.format(now.minusSeconds(90)), now));
    // A negative number, plain text and null each give empty rather than an exception.
    assertEquals(OptionalLong.empty(), RetryAfter.seconds("-5", now));
    assertEquals(OptionalLong.empty(), RetryAfter.seconds("soon", now));
    assertEquals(OptionalLong.empty(), RetryAfter.seconds(null, now));
  }

  @Test
  void featureFlagNamesAndStates() {
    // The accepted key mixes a dot and a hyphen; an upper-case key, a space in the state, a
    // 65-character key and a null key are each rejected.
    assertTrue(FeatureFlags.valid("desktop.sync-v2", "enabled"));
    assertFalse(FeatureFlags.valid("Desktop", "enabled"));
    assertFalse(FeatureFlags.valid("desktop", "on off"));
    assertFalse(FeatureFlags.valid("x".repeat(65), "on"));
    assertFalse(FeatureFlags.valid(null, "on"));
  }

  @Test
  void supportUploadRequestRules() throws Exception {
    // With null as the second argument, request builds a plain support request: kind support and
    // no category.
    SupportUploadRequest plain = request(new byte[] {1}, null);
    assertEquals("support", plain.kind());
    assertNull(plain.category());
    // withProofOfWork and asFeedback keep each other's values in either order: the challenge
    // survives asFeedback, and the category survives withProofOfWork.
    SupportUploadRequest feedback = plain.withProofOfWork("c", "n").asFeedback("suggestion");
    assertEquals("feedback", feedback.kind());
    assertEquals("c", feedback.powChallenge);
    assertEquals("bug", plain.asFeedback("bug").withProofOfWork("c", "n").category());
    // Categories are case-sensitive: Bug is rejected where bug is accepted.
    assertThrows(IllegalArgumentException.class, () -> plain.asFeedback("Bug"));
    assertThrows(NullPointerException.class, () -> plain.withProofOfWork(null, "n"));
    // A null first constructor argument is refused as soon as the request is constructed.
    assertThrows(NullPointerException.class, () -> new SupportUploadRequest(null, "x", 1, null, null,
        null, null, null, null));
    // With a null access token, createSupportUpload must refuse the plain request with
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> client.createSupportUpload(null, plain));
    // The declared size is one byte over the feedback compressed limit, so once asFeedback turns
    // it into feedback the client must refuse it.
    SupportUploadRequest tooLarge = new SupportUploadRequest(UUID.randomUUID().toString(), hex(new byte[1]),
        BundleLimits.forKind("feedback").compressedBytes() + 1, "a@b.c", null, null, null, null, null);
    assertThrows(IllegalArgumentException.class, () -> client.createSupportUpload(null, tooLarge.asFeedback("bug")));
  }

  @Test
  void inconsistentBundleLimitsFailToLoad(@TempDir Path dir) throws Exception {
    // The file goes to the path BundleLimits loads it from, without the leading slash, inside a
    // temp directory; its numbers are chosen so the consistency check fails at class load.
    Path resource = dir.resolve(BundleLimits.RESOURCE.substring(1));
    Files.createDirectories(resource.getParent());
    Files.writeString(resource, "{\"kinds\":{\"support\":{\"compressedBytes\":100,\"entryBytes\":10,"
        + "\"expandedBytes\":10,\"targetBytes\":120,\"entries\":1}}}");
    // With a null parent, this loader sees only the temp directory, the code location of
    // BundleLimits and that of the JSON library. It therefore defines a fresh BundleLimits whose
    // static initialiser reads the file written above, and listing the directory first makes that
    // file the one found.
    try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL(),
        BundleLimits.class.getProtectionDomain().getCodeSource().getLocation(),
        JSONObject.class.getProtectionDomain().getCodeSource().getLocation()}, null)) {
      // Class.forName with initialize set to true runs the static initialiser, whose exception
      // comes back wrapped in ExceptionInInitializerError with the message on its cause.
      ExceptionInInitializerError failure = assertThrows(ExceptionInInitializerError.class,
          () -> Class.forName(BundleLimits.class.getName(), true, loader));
      assertEquals("Bundle limits are inconsistent", failure.getCause().getMessage());
    }
  }

  @Test
  void feedbackImageNameRules() {
    // The index and content type build the path; 0 and 6 fall outside the accepted indexes, and
    // image/gif is not an accepted type.
    assertEquals("feedback/screenshots/2.jpg", FeedbackImages.path(2, "image/jpeg"));
    assertThrows(IllegalArgumentException.class, () -> FeedbackImages.path(0, "image/png"));
    assertThrows(IllegalArgumentException.class, () -> FeedbackImages.path(6, "image/png"));
    assertThrows(IllegalArgumentException.class, () -> FeedbackImages.path(1, "image/gif"));
    // validPath wants the path to start at feedback/ and applies the same index bound, so a
    // leading folder or index 6 both fail.
    assertFalse(FeedbackImages.validPath("x/feedback/screenshots/1.png"));
    assertFalse(FeedbackImages.validPath("feedback/screenshots/6.png"));
    // contentTypeOf maps the extension back to its type and gives null for an extension that is
    // not accepted.
    assertEquals("image/webp", FeedbackImages.contentTypeOf("feedback/screenshots/5.webp"));
    assertNull(FeedbackImages.contentTypeOf("feedback/screenshots/1.gif"));
    // The same three bytes pass for image/jpeg and fail for image/png, so the bytes checked depend
    // on the declared type.
    assertTrue(FeedbackImages.magicMatches("image/jpeg", new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}));
    assertFalse(FeedbackImages.magicMatches("image/png", new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}));
    assertTrue(FeedbackImages.magicMatches("image/webp", "RIFF\0\0\0\0WEBP".getBytes(StandardCharsets.US_ASCII)));
    // Both classes must expose the same set of feedback categories, so a change to one needs the
    // same change in the other.
    assertEquals(SupportUploadRequest.FEEDBACK_CATEGORIES, FeedbackImages.categories());
  }

  @Test
  void bundleBytesThatMissTheirChecksumAreRefused() throws Exception {
    // Two archives hold the same entry name with different contents; the upload declares the first
    // archive's checksum and size, and the second archive is sent as chunk 0.
    byte[] declared = zip("app.log", "declared".getBytes(StandardCharsets.UTF_8));
    byte[] sent = zip("app.log", "replaced".getBytes(StandardCharsets.UTF_8));
    SupportUpload upload = client.createSupportUpload(signIn().accessToken(), request(declared, null));
    // Sending the chunk must succeed, so the mismatch is caught only when the upload is completed.
    client.putSupportChunk(upload.uploadId(), upload.uploadToken(), 0, sent);
    AccountApiException refused = assertThrows(AccountApiException.class,
        () -> client.completeSupportUpload(upload.uploadId(), upload.uploadToken()));
    assertEquals("SUPPORT_CHECKSUM_MISMATCH", refused.code().orElseThrow());
    // The reason detail says bundle, which marks the whole-bundle checksum as the check that
    // failed.
    assertEquals("bundle", refused.detail("reason").orElseThrow());
  }

  @Test
  void callerMistakesFailBeforeSending() {
    // A blank device name, a page size of 101 and an id written in upper case are each refused
    // with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> client.startDeviceAuthorization("  "));
    assertThrows(IllegalArgumentException.class, () -> client.usagePage("token", 101, null));
    assertThrows(IllegalArgumentException.class, () -> client.googleGrantTransfer("token", "status",
        UUID.randomUUID().toString().toUpperCase(), null));
  }
}

/*
 * Stand-in for the account service, not the real one: a small HTTP server on 127.0.0.1 that keeps
 * accounts, sessions, uploads and tickets in memory and computes every answer from the requests
 * it has seen, in the envelope and field names that SoltenixAccountClient reads. Billing is a
 * stand-in too and always answers unpaid. Start it with a port (0 picks a free one) and, after it,
 * any feature flags as key=state.
 */
package soltenix.account.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import soltenix.account.client.BundleLimits;

/** In-memory stand-in for the account service. */
public final class AccountServiceStub {

  /** Units every new account starts with. */
  static final long STARTING_UNITS = 1000;
  /** Failed sign-ins in a row after which an e-mail is locked for LOCK_SECONDS. */
  static final int MAX_FAILURES = 5;
  static final long LOCK_SECONDS = 60;
  /** Chunk size of support uploads. */
  static final int CHUNK_BYTES = 64 * 1024;
  /** Leading zero bits a support proof of work must reach. */
  static final int POW_BITS = 8;

  private final SecureRandom random = new SecureRandom();
  private final HttpServer server;
  private final String base;
  private final List<Route> routes = new ArrayList<>();
  private final Map<String, User> users = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private final Map<String, Device> devices = new HashMap<>();
  private final Map<String, JSONObject> nativeCodes = new HashMap<>();
  private final Map<String, JSONObject> transfers = new HashMap<>();
  private final Map<String, JSONObject> connections = new LinkedHashMap<>();
  private final Map<String, JSONObject> tasks = new HashMap<>();
  private final Map<String, Upload> uploads = new HashMap<>();
  private final Map<String, JSONObject> tickets = new HashMap<>();
  private final Map<String, String> bundles = new HashMap<>();
  private final Map<String, Instant> challenges = new HashMap<>();
  private final Map<String, String[]> installs = new HashMap<>();
  private final Map<String, String> enrollments = new HashMap<>();
  private final Map<String, String> flags = new LinkedHashMap<>();
  private Instant flagsUpdatedAt = Instant.now();
  private int ticketSequence;

  private static final class User {
    final String userId = UUID.randomUUID().toString();
    final String tenantId = UUID.randomUUID().toString();
    String email;
    String password;
    String referralCode;
    String redeemedCode;
    int failures;
    Instant lockedUntil = Instant.EPOCH;
    long available = STARTING_UNITS;
    long consumed;
    JSONObject tutorials = new JSONObject();
    final List<JSONObject> referralRuns = new ArrayList<>();
    final List<JSONObject> usage = new ArrayList<>();
    final Map<String, JSONObject> presence = new HashMap<>();
  }

  private static final class Session {
    final String id = UUID.randomUUID().toString();
    User user;
    String deviceName;
    String accessToken;
    String refreshToken;
    boolean revoked;
    final Instant createdAt = Instant.now();
  }

  private static final class Device {
    String userCode;
    String deviceName;
    Instant expiresAt;
    User approvedBy;
    boolean denied;
  }

  private static final class Upload {
    String id;
    String kind;
    User user;
    String sha256;
    long bytes;
    String token;
    byte[][] chunks;
    Instant expiresAt;
    JSONObject completion;
  }

  /** One request as the routes see it. */
  private record Call(HttpExchange exchange, String method, byte[] body, Matcher path) {
    String header(String name) {
      return exchange.getRequestHeaders().getFirst(name);
    }

    JSONObject json() {
      return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    Map<String, String> query() {
      return form(exchange.getRequestURI().getRawQuery());
    }
  }

  /** A reply other than a plain 200 envelope. */
  private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {}

  private interface Handler {
    Object answer(Call call) throws IOException;
  }

  private record Route(String method, Pattern path, Handler handler) {}

  /** An error answer in the service's error envelope. */
  private static final class Failure extends RuntimeException {
    final int status;
    final String code;
    final String type;
    final JSONObject details = new JSONObject();
    long retryAfter = -1;

    Failure(int status, String code, String type) {
      super(code);
      this.status = status;
      this.code = code;
      this.type = type;
    }

    Failure with(String key, Object value) {
      details.put(key, value);
      return this;
    }
  }

  private AccountServiceStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    route("GET", "device", this::devicePage);
    route("POST", "device", this::deviceApprove);
    route("GET", "account/native/authorize", call -> html(200, "<form method=post><input name=email>"
        + "<input name=password type=password><button>Sign in</button></form>"));
    route("POST", "account/native/authorize", this::nativeAuthorize);
    route("GET", "account/native/done", call -> html(200, "<p>Signed in. You can close this page.</p>"));
    route("POST", "api/auth/device/start", this::deviceStart);
    route("POST", "api/auth/device/token", this::deviceToken);
    route("POST", "api/auth/device/password", call -> {
      JSONObject body = call.json();
      return tokens(authenticate(body.getString("email"), body.getString("password")),
          body.getString("device_name"));
    });
    route("POST", "api/auth/device/register/start", this::register);
    route("POST", "api/auth/device/recover/start", call -> new JSONObject().put("expiresIn", 3600)
        .put("message", "If an account exists for " + call.json().getString("email")
            + ", a recovery link was sent to it."));
    route("GET", "api/auth/bootstrap", call -> new JSONObject()
        .put("referral", new JSONObject().put("enabled", true)).put("nativeAuthorization", true));
    route("POST", "api/auth/native/token", this::nativeToken);
    route("POST", "api/auth/device/refresh", this::refresh);
    route("POST", "api/auth/device/session-status", call -> {
      Session session = byRefreshToken(call.json().getString("refresh_token"));
      return new JSONObject().put("sessionId", session.id).put("active", !session.revoked)
          .put("deviceName", session.deviceName).put("createdAt", session.createdAt.toString());
    });
    route("GET", "api/account/me", call -> {
      User user = user(call);
      return new JSONObject().put("userId", user.userId).put("tenantId", user.tenantId)
          .put("email", user.email).put("displayName", user.email.substring(0, user.email.indexOf('@')))
          .put("role", "owner").put("emailVerified", false).put("saasEnabled", false);
    });
    route("PUT", "api/account/desktops/presence", this::presence);
    route("POST", "api/account/desktops/presence-ticket", call -> {
      JSONObject presence = installation(call);
      return new JSONObject().put("installationId", presence.getString("installationId"))
          .put("ticket", token()).put("bindingGeneration", presence.getLong("bindingGeneration"))
          .put("expiresAt", Instant.now().plusSeconds(300).toString());
    });
    route("POST", "api/account/desktops/presence-check", call -> {
      JSONObject presence = installation(call);
      long generation = presence.getLong("bindingGeneration");
      return new JSONObject().put("installationId", presence.getString("installationId"))
          .put("current", call.json().getLong("bindingGeneration") == generation)
          .put("bindingGeneration", generation).put("enabled", presence.getBoolean("enabled"));
    });
    route("GET", "api/org-connections", this::orgConnections);
    route("POST", "api/org-connections/transfers", this::prepareTransfer);
    route("GET", "api/org-connections/transfers/([0-9a-f-]{36})", this::transfer);
    route("POST", "api/org-connections/transfers/([0-9a-f-]{36})/(complete|cancel)", this::endTransfer);
    route("POST", "api/org-connections/([0-9a-f-]{36})/check", this::checkConnection);
    route("GET", "api/me/referral", call -> referral(user(call)));
    route("POST", "api/me/referral", this::redeemReferral);
    route("POST", "api/me/referral/runs", call -> {
      User user = user(call);
      user.referralRuns.add(new JSONObject().put("runId", UUID.randomUUID().toString())
          .put("request", call.json()).put("createdAt", Instant.now().toString()));
      return user.referralRuns.get(user.referralRuns.size() - 1).put("runs", user.referralRuns.size());
    });
    route("GET", "api/account/tutorials", call -> user(call).tutorials);
    route("POST", "api/account/tutorials", call -> {
      User user = user(call);
      JSONObject progress = call.json();
      progress.keySet().forEach(key -> user.tutorials.put(key, progress.get(key)));
      return user.tutorials;
    });
    route("GET", "api/ai/balance", call -> {
      User user = user(call);
      return new JSONObject().put("availableUnits", user.available).put("heldUnits", 0)
          .put("consumedUnits", user.consumed).put("expiredUnits", 0).put("debtUnits", 0)
          .put("frozen", false).put("asOf", Instant.now().toString());
    });
    route("GET", "api/ai/usage", this::usage);
    route("GET", "api/billing/products", call -> {
      user(call);
      return new JSONObject().put("available", false).put("products", new JSONArray());
    });
    route("GET", "api/billing/subscription", call -> {
      user(call);
      return new JSONObject().put("status", "none").put("active", false);
    });
    route("GET", "api/catalog/public", call -> new JSONObject().put("purchasesAvailable", false)
        .put("products", new JSONArray()));
    route("POST", "api/account/runtime-enrollment", call -> {
      user(call);
      String installationId = UUID.fromString(call.json().getString("installationId")).toString();
      return new JSONObject().put("installationId", installationId).put("enrollmentId",
          enrollments.computeIfAbsent(installationId, id -> UUID.randomUUID().toString()))
          .put("enrolledAt", Instant.now().toString());
    });
    route("GET", "api/public/feature-flags", call -> new JSONObject().put("schemaVersion", 1)
        .put("flags", new JSONObject(flags)).put("updatedAt", flagsUpdatedAt.toString()));
    route("GET", "api/ai/profiles", call -> {
      user(call);
      return new JSONObject().put("enabled", true).put("profiles", new JSONArray()
          .put(new JSONObject().put("id", "general").put("name", "General assistant")));
    });
    route("POST", "api/ai/tasks", this::createTask);
    route("POST", "api/ai/v1/responses", call -> inference(call, false));
    route("POST", "api/ai/v1/responses/compact", call -> inference(call, true));
    route("POST", "api/account/web-handoff", this::webHandoff);
    route("POST", "api/account/sessions/([0-9a-f-]{36})/revoke", call -> {
      User user = user(call);
      Session session = sessions.get(call.path().group(1));
      if (session == null || session.user != user) {
        throw new Failure(404, "SESSION_NOT_FOUND", "not_found");
      }
      session.revoked = true;
      return new JSONObject().put("sessionId", session.id).put("revoked", true);
    });
    route("POST", "api/support/challenges", call -> {
      String challenge = token();
      challenges.put(challenge, Instant.now().plusSeconds(600));
      return new JSONObject().put("challenge", challenge).put("bits", POW_BITS)
          .put("expiresAt", challenges.get(challenge).toString());
    });
    route("POST", "api/support/uploads", this::createUpload);
    route("PUT", "api/support/uploads/([0-9a-f-]{36})/chunks/(\\d{1,4})", this::putChunk);
    route("GET", "api/support/uploads/([0-9a-f-]{36})", call -> {
      Upload upload = upload(call);
      return describe(upload).put("status", upload.completion == null ? "open" : "complete")
          .put("ticketNumber", upload.completion == null ? null : upload.completion.get("ticketNumber"));
    });
    route("POST", "api/support/uploads/([0-9a-f-]{36})/complete", this::completeUpload);
    route("DELETE", "api/support/tickets/([A-Z]{2}-\\d{4}-\\d{4,})", this::deleteTicket);
    route("POST", "api/support/installs/link", this::linkInstall);
    server.createContext("/", this::handle);
  }

  /**
   * Starts a stand-in on 127.0.0.1.
   *
   * @param port port to listen on, or 0 for a free one
   * @return the running stand-in
   * @throws IOException when the port cannot be bound
   */
  public static AccountServiceStub start(int port) throws IOException {
    AccountServiceStub stub = new AccountServiceStub(port);
    stub.server.start();
    return stub;
  }

  /**
   * Returns the base address that clients use.
   *
   * @return slash-terminated base URI
   */
  public URI uri() {
    return URI.create(base);
  }

  /**
   * Sets a public feature flag.
   *
   * @param key flag key
   * @param state flag state
   */
  public synchronized void flag(String key, String state) {
    flags.put(key, state);
    flagsUpdatedAt = Instant.now();
  }

  /** Stops the server. */
  public void stop() {
    server.stop(0);
  }

  /**
   * Runs the stand-in until the process ends.
   *
   * @param args the port, then any flags as key=state
   * @throws Exception when it cannot start
   */
  public static void main(String[] args) throws Exception {
    AccountServiceStub stub = start(Integer.parseInt(args[0]));
    for (int index = 1; index < args.length; index++) {
      String[] flag = args[index].split("=", 2);
      stub.flag(flag[0], flag[1]);
    }
    System.out.println("Account service stand-in listening on " + stub.uri());
    Thread.currentThread().join();
  }

  private void route(String method, String path, Handler handler) {
    routes.add(new Route(method, Pattern.compile(path), handler));
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath().substring(1);
      byte[] body = exchange.getRequestBody().readAllBytes();
      Object answer = null;
      boolean known = false;
      try {
        for (Route route : routes) {
          Matcher matcher = route.path().matcher(path);
          if (matcher.matches()) {
            known = true;
            if (route.method().equals(exchange.getRequestMethod())) {
              answer = route.handler().answer(new Call(exchange, route.method(), body, matcher));
              break;
            }
          }
        }
        if (answer == null) {
          throw known ? new Failure(405, "METHOD_NOT_ALLOWED", "request")
              : new Failure(404, "NOT_FOUND", "not_found");
        }
      } catch (JSONException | IllegalArgumentException | NullPointerException invalid) {
        answer = failed(new Failure(400, "VALIDATION", "validation")
            .with("reason", String.valueOf(invalid.getMessage())));
      } catch (Failure failure) {
        answer = failed(failure);
      }
      Reply reply = answer instanceof Reply custom ? custom : envelope(200, answer);
      if (reply.body() == null) {
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", reply.contentType());
      reply.headers().forEach(exchange.getResponseHeaders()::set);
      exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
      exchange.getResponseBody().write(reply.body());
    } finally {
      exchange.close();
    }
  }

  private static Reply failed(Failure failure) {
    JSONObject error = new JSONObject().put("code", failure.code).put("type", failure.type)
        .put("details", failure.details);
    return new Reply(failure.status, "application/json",
        bytes(new JSONObject().put("success", false).put("error", error)),
        failure.retryAfter < 0 ? Map.of() : Map.of("Retry-After", String.valueOf(failure.retryAfter)));
  }

  /** A success envelope under the given status. */
  private static Reply envelope(int status, Object data) {
    return new Reply(status, "application/json",
        bytes(new JSONObject().put("success", true).put("data", data)), Map.of());
  }

  private static Reply html(int status, String body) {
    return new Reply(status, "text/html; charset=utf-8",
        ("<!doctype html><title>Account</title>" + body).getBytes(StandardCharsets.UTF_8), Map.of());
  }

  private static Map<String, String> form(String raw) {
    Map<String, String> values = new LinkedHashMap<>();
    if (raw != null && !raw.isEmpty()) {
      for (String pair : raw.split("&")) {
        String[] parts = pair.split("=", 2);
        values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  private static byte[] bytes(JSONObject value) {
    return value.toString().getBytes(StandardCharsets.UTF_8);
  }

  private String token() {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static byte[] digest(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static String sha256(byte[] bytes) {
    return HexFormat.of().formatHex(digest(bytes));
  }

  // Sign-in and sessions.

  /** Checks a password, counting failures and locking the e-mail after MAX_FAILURES of them. */
  private User authenticate(String email, String password) {
    User user = users.get(email.trim().toLowerCase());
    Instant now = Instant.now();
    if (user != null && user.lockedUntil.isAfter(now)) {
      Failure locked = new Failure(429, "TOO_MANY_ATTEMPTS", "rate_limit");
      locked.retryAfter = Duration.between(now, user.lockedUntil).toSeconds() + 1;
      throw locked;
    }
    if (user == null || !user.password.equals(password)) {
      if (user != null && ++user.failures >= MAX_FAILURES) {
        user.failures = 0;
        user.lockedUntil = now.plusSeconds(LOCK_SECONDS);
      }
      throw new Failure(401, "invalid_credentials", "authentication");
    }
    user.failures = 0;
    return user;
  }

  private JSONObject tokens(User user, String deviceName) {
    Session session = new Session();
    session.user = user;
    session.deviceName = deviceName;
    sessions.put(session.id, session);
    return renew(session);
  }

  private JSONObject renew(Session session) {
    session.accessToken = token();
    session.refreshToken = token();
    return new JSONObject().put("token_type", "Bearer").put("access_token", session.accessToken)
        .put("refresh_token", session.refreshToken).put("expires_in", 3600)
        .put("scope", "account ai support").put("session_id", session.id);
  }

  private Session byRefreshToken(String refreshToken) {
    return sessions.values().stream().filter(s -> refreshToken.equals(s.refreshToken)).findFirst()
        .orElseThrow(() -> new Failure(401, "invalid_grant", "authentication"));
  }

  /** The session behind the Authorization header; any other token is refused. */
  private Session session(Call call) {
    String header = call.header("Authorization");
    String token = header == null || !header.startsWith("Bearer ") ? "" : header.substring(7);
    return sessions.values().stream().filter(s -> !s.revoked && token.equals(s.accessToken))
        .findFirst().orElseThrow(() -> new Failure(401, "UNAUTHORIZED", "authentication"));
  }

  private User user(Call call) {
    return session(call).user;
  }

  private Object register(Call call) {
    JSONObject body = call.json();
    String email = body.getString("email").trim().toLowerCase();
    if (!email.matches("[^@\\s]+@[^@\\s]+")) {
      throw new Failure(400, "VALIDATION", "validation").with("field", "email");
    }
    if (users.containsKey(email)) {
      throw new Failure(409, "EMAIL_IN_USE", "conflict").with("field", "email");
    }
    User user = new User();
    user.email = email;
    user.password = body.getString("password");
    user.referralCode = token().substring(0, 8).toUpperCase().replace('-', 'X').replace('_', 'Y');
    users.put(email, user);
    return new JSONObject().put("expiresIn", 86400)
        .put("message", "A confirmation link was sent to " + email + ".");
  }

  private Object deviceStart(Call call) {
    Device device = new Device();
    device.deviceName = call.json().getString("deviceName");
    device.expiresAt = Instant.now().plusSeconds(600);
    String letters = "BCDFGHJKLMNPQRSTVWXZ";
    StringBuilder userCode = new StringBuilder();
    for (int index = 0; index < 8; index++) {
      userCode.append(index == 4 ? "-" : "").append(letters.charAt(random.nextInt(letters.length())));
    }
    device.userCode = userCode.toString();
    String deviceCode = token();
    devices.put(deviceCode, device);
    return new JSONObject().put("device_code", deviceCode).put("user_code", device.userCode)
        .put("verification_uri", base + "device")
        .put("verification_uri_complete", base + "device?user_code=" + device.userCode)
        .put("expires_in", 600).put("interval", 5);
  }

  private Object devicePage(Call call) {
    String userCode = call.query().getOrDefault("user_code", "");
    return html(200, "<form method=post><input name=user_code value=\""
        + userCode.replaceAll("[^A-Z-]", "") + "\"><input name=email>"
        + "<input name=password type=password><button name=action value=approve>Approve</button>"
        + "<button name=action value=deny>Deny</button></form>");
  }

  /** The verification page's form: the user signs in and approves or denies the device. */
  private Object deviceApprove(Call call) {
    Map<String, String> form = form(new String(call.body(), StandardCharsets.UTF_8));
    Device device = devices.values().stream()
        .filter(d -> d.userCode.equals(form.getOrDefault("user_code", "").trim().toUpperCase()))
        .findFirst().orElse(null);
    if (device == null || device.expiresAt.isBefore(Instant.now())) {
      return html(404, "<p>Unknown or expired code.</p>");
    }
    device.approvedBy = authenticate(form.getOrDefault("email", ""), form.getOrDefault("password", ""));
    device.denied = "deny".equals(form.get("action"));
    return html(200, device.denied ? "<p>Device denied.</p>" : "<p>Device approved.</p>");
  }

  private Object deviceToken(Call call) {
    String deviceCode = call.json().getString("device_code");
    Device device = devices.get(deviceCode);
    if (device == null) {
      throw new Failure(400, "invalid_grant", "authentication");
    }
    if (device.expiresAt.isBefore(Instant.now())) {
      throw new Failure(400, "expired_token", "authentication");
    }
    if (device.approvedBy == null) {
      throw new Failure(400, "authorization_pending", "authentication");
    }
    devices.remove(deviceCode);
    if (device.denied) {
      throw new Failure(400, "access_denied", "authentication");
    }
    return tokens(device.approvedBy, device.deviceName);
  }

  /** The browser form of native sign-in: redirects to the app with a code bound to the PKCE challenge. */
  private Object nativeAuthorize(Call call) {
    Map<String, String> query = call.query();
    Map<String, String> form = form(new String(call.body(), StandardCharsets.UTF_8));
    if (!"soltenix-desktop".equals(query.get("client_id"))
        || !"S256".equals(query.get("code_challenge_method"))) {
      return html(400, "<p>Unsupported client.</p>");
    }
    User user = authenticate(form.getOrDefault("email", ""), form.getOrDefault("password", ""));
    String code = token();
    nativeCodes.put(code, new JSONObject(query).put("userId", user.userId)
        .put("expiresAt", Instant.now().plusSeconds(300).toString()));
    String location = query.get("redirect_uri") + "?code=" + code + "&state="
        + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
    return new Reply(302, "text/plain", new byte[0], Map.of("Location", location));
  }

  private Object nativeToken(Call call) throws IOException {
    JSONObject body = call.json();
    JSONObject grant = nativeCodes.remove(body.getString("code"));
    if (!"authorization_code".equals(body.optString("grant_type"))) {
      throw new Failure(400, "unsupported_grant_type", "authentication");
    }
    String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(
        digest(body.getString("code_verifier").getBytes(StandardCharsets.US_ASCII)));
    if (grant == null || Instant.parse(grant.getString("expiresAt")).isBefore(Instant.now())
        || !grant.getString("redirect_uri").equals(body.getString("redirect_uri"))
        || !grant.getString("code_challenge").equals(verifier)) {
      throw new Failure(400, "invalid_grant", "authentication");
    }
    User user = users.values().stream().filter(u -> u.userId.equals(grant.getString("userId")))
        .findFirst().orElseThrow();
    return tokens(user, grant.getString("device_name"));
  }

  private Object refresh(Call call) {
    Session session = byRefreshToken(call.json().getString("refresh_token"));
    if (session.revoked) {
      throw new Failure(401, "invalid_grant", "authentication");
    }
    return renew(session);
  }

  // Account.

  private Object presence(Call call) {
    User user = user(call);
    JSONObject body = call.json();
    String installationId = UUID.fromString(body.getString("installationId")).toString();
    JSONObject previous = user.presence.get(installationId);
    JSONObject presence = new JSONObject().put("installationId", installationId)
        .put("displayName", body.getString("displayName")).put("enabled", body.getBoolean("enabled"))
        .put("bindingGeneration", previous == null ? 1 : previous.getLong("bindingGeneration") + 1)
        .put("updatedAt", Instant.now().toString());
    user.presence.put(installationId, presence);
    return presence;
  }

  private JSONObject installation(Call call) {
    JSONObject presence = user(call).presence.get(
        UUID.fromString(call.json().getString("installationId")).toString());
    if (presence == null) {
      throw new Failure(404, "INSTALLATION_NOT_FOUND", "not_found");
    }
    return presence;
  }

  private Object orgConnections(Call call) {
    User user = user(call);
    String organizationId = call.query().get("organizationId");
    JSONArray list = new JSONArray();
    connections.values().stream().filter(c -> c.getString("userId").equals(user.userId)
        && c.getString("organizationId").equals(organizationId)).forEach(list::put);
    return new JSONObject().put("organizationId", organizationId).put("connections", list);
  }

  private Object prepareTransfer(Call call) {
    User user = user(call);
    JSONObject body = call.json();
    JSONObject transfer = new JSONObject().put("transferId", UUID.randomUUID().toString())
        .put("organizationId", body.getString("organizationId"))
        .put("spreadsheets", body.optJSONArray("spreadsheets", new JSONArray()))
        .put("status", "prepared").put("expiresAt", Instant.now().plusSeconds(900).toString());
    transfers.put(transfer.getString("transferId"), transfer.put("userId", user.userId));
    return transfer;
  }

  private JSONObject transfer(Call call) {
    User user = user(call);
    JSONObject transfer = transfers.get(call.path().group(1));
    if (transfer == null || !transfer.getString("userId").equals(user.userId)) {
      throw new Failure(404, "TRANSFER_NOT_FOUND", "not_found");
    }
    return transfer;
  }

  private Object endTransfer(Call call) {
    JSONObject transfer = transfer(call);
    if (!"prepared".equals(transfer.getString("status"))) {
      throw new Failure(409, "TRANSFER_STATE", "conflict").with("reason", transfer.getString("status"));
    }
    if ("cancel".equals(call.path().group(2))) {
      return transfer.put("status", "cancelled");
    }
    JSONObject connection = new JSONObject().put("connectionId", UUID.randomUUID().toString())
        .put("provider", "google").put("userId", transfer.getString("userId"))
        .put("organizationId", transfer.getString("organizationId"))
        .put("spreadsheets", transfer.getJSONArray("spreadsheets"))
        .put("createdAt", Instant.now().toString());
    connections.put(connection.getString("connectionId"), connection);
    return transfer.put("status", "completed").put("connectionId", connection.getString("connectionId"));
  }

  private Object checkConnection(Call call) {
    User user = user(call);
    JSONObject body = call.json();
    JSONObject connection = connections.get(call.path().group(1));
    if (connection == null || !connection.getString("userId").equals(user.userId)
        || !connection.getString("organizationId").equals(body.getString("organizationId"))) {
      throw new Failure(404, "CONNECTION_NOT_FOUND", "not_found");
    }
    List<Object> granted = connection.getJSONArray("spreadsheets").toList();
    JSONArray results = new JSONArray();
    for (Object spreadsheet : body.getJSONArray("spreadsheets")) {
      results.put(new JSONObject().put("spreadsheet", spreadsheet)
          .put("accessible", granted.contains(spreadsheet)));
    }
    return new JSONObject().put("connectionId", connection.getString("connectionId"))
        .put("results", results);
  }

  private JSONObject referral(User user) {
    long referred = users.values().stream().filter(u -> user.referralCode.equals(u.redeemedCode)).count();
    return new JSONObject().put("enabled", true).put("code", user.referralCode)
        .put("referred", referred).put("redeemedCode", user.redeemedCode == null ? JSONObject.NULL : user.redeemedCode)
        .put("runs", user.referralRuns.size());
  }

  private Object redeemReferral(Call call) {
    User user = user(call);
    String code = call.json().getString("code").trim().toUpperCase();
    if (users.values().stream().noneMatch(u -> u.referralCode.equals(code))) {
      throw new Failure(404, "REFERRAL_NOT_FOUND", "not_found");
    }
    if (code.equals(user.referralCode) || user.redeemedCode != null) {
      throw new Failure(409, "REFERRAL_NOT_ALLOWED", "conflict")
          .with("reason", user.redeemedCode != null ? "already_redeemed" : "own_code");
    }
    user.redeemedCode = code;
    return referral(user);
  }

  /** Usage newest first; without limit the whole list as an array, with limit a page and cursor. */
  private Object usage(Call call) {
    User user = user(call);
    List<JSONObject> entries = new ArrayList<>(user.usage);
    java.util.Collections.reverse(entries);
    Map<String, String> query = call.query();
    if (!query.containsKey("limit")) {
      return new JSONArray(entries);
    }
    int limit = Integer.parseInt(query.get("limit"));
    String cursor = query.getOrDefault("cursor", "o0");
    if (limit < 1 || limit > 100 || !cursor.matches("o\\d{1,9}")) {
      throw new Failure(400, "VALIDATION", "validation").with("field", limit < 1 || limit > 100 ? "limit" : "cursor");
    }
    int offset = Math.min(Integer.parseInt(cursor.substring(1)), entries.size());
    int end = Math.min(offset + limit, entries.size());
    return new JSONObject().put("items", new JSONArray(entries.subList(offset, end)))
        .put("nextCursor", end < entries.size() ? "o" + end : JSONObject.NULL);
  }

  private Object webHandoff(Call call) {
    user(call);
    String next = call.json().getString("next");
    if (!next.startsWith("/") || next.startsWith("//")) {
      throw new Failure(400, "VALIDATION", "validation").with("field", "next");
    }
    String encoded = URLEncoder.encode(next, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A");
    return new JSONObject().put("url", base + "auth/handoff?code=" + token() + "&next=" + encoded);
  }

  // Hosted AI.

  private Object createTask(Call call) {
    User user = user(call);
    String profile = call.json().getString("profile");
    if (!"general".equals(profile)) {
      throw new Failure(404, "PROFILE_NOT_FOUND", "not_found");
    }
    if (user.available < 1) {
      throw new Failure(402, "AI_BALANCE_EXHAUSTED", "billing");
    }
    JSONObject capabilities = new JSONObject().put("schemaVersion", 1).put("profile", profile)
        .put("maxOutputTokens", 4096).put("maxRequestBytes", 65536)
        .put("maxNormalizedInputBytes", 131072).put("inputModalities", new JSONArray().put("text"))
        .put("inlineImageMediaTypes", new JSONArray()).put("maxInlineImageBytes", 0)
        .put("maxInlineImagesPerRequest", 0).put("contextWindowTokens", 32768);
    JSONObject task = new JSONObject().put("taskId", UUID.randomUUID().toString())
        .put("expiresAt", Instant.now().plusSeconds(3600).toString()).put("capabilities", capabilities);
    tasks.put(task.getString("taskId"), new JSONObject(task.toString()).put("userId", user.userId));
    return task;
  }

  /**
   * Answers with the request's text prefixed by "echo: ", charging one unit per four input
   * characters; the plain variant streams it as server-sent events, the compact one as JSON.
   */
  private Object inference(Call call, boolean compact) throws IOException {
    User user = user(call);
    JSONObject task = tasks.get(String.valueOf(call.header("X-SolteNix-Task-Id")));
    String callId = call.header("X-SolteNix-Call-Id");
    if (task == null || !task.getString("userId").equals(user.userId)
        || Instant.parse(task.getString("expiresAt")).isBefore(Instant.now())) {
      throw new Failure(404, "TASK_NOT_FOUND", "not_found");
    }
    if (call.body().length > task.getJSONObject("capabilities").getInt("maxRequestBytes")) {
      throw new Failure(413, "REQUEST_TOO_LARGE", "validation").with("maxBytes", 65536);
    }
    if (user.usage.stream().anyMatch(u -> u.getString("requestId").equals(callId))) {
      throw new Failure(409, "CALL_DUPLICATE", "conflict");
    }
    Object input = call.json().get("input");
    String text = input instanceof String plain ? plain : input.toString();
    long units = Math.max(1, (text.length() + 3) / 4);
    if (units > user.available) {
      throw new Failure(402, "AI_BALANCE_EXHAUSTED", "billing");
    }
    user.available -= units;
    user.consumed += units;
    String now = Instant.now().toString();
    user.usage.add(new JSONObject().put("requestId", UUID.fromString(callId).toString())
        .put("taskId", task.getString("taskId")).put("state", "settled").put("reservedUnits", units)
        .put("chargedUnits", units).put("createdAt", now).put("updatedAt", now));
    String output = "echo: " + text;
    JSONObject response = new JSONObject().put("id", callId).put("status", "completed")
        .put("output_text", output).put("usage", new JSONObject().put("units", units));
    if (compact) {
      return new Reply(200, "application/json", bytes(response), Map.of());
    }
    HttpExchange exchange = call.exchange();
    exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
    exchange.getResponseHeaders().set("X-SolteNix-Call-Id", callId);
    exchange.sendResponseHeaders(200, 0);
    OutputStream stream = exchange.getResponseBody();
    for (String word : output.split("(?<= )")) {
      event(stream, new JSONObject().put("type", "response.output_text.delta").put("delta", word));
    }
    event(stream, new JSONObject().put("type", "response.completed").put("response", response));
    return new Reply(200, null, null, Map.of());
  }

  private static void event(OutputStream stream, JSONObject event) throws IOException {
    stream.write(("event: " + event.getString("type") + "\ndata: " + event + "\n\n")
        .getBytes(StandardCharsets.UTF_8));
    stream.flush();
  }

  // Support uploads.

  private Object createUpload(Call call) {
    User user = call.header("Authorization") == null ? null : user(call);
    JSONObject body = call.json();
    String kind = body.optString("kind", "support");
    long bytes = body.getLong("bundleBytes");
    String sha = body.getString("bundleSha256");
    if (user == null && !"diagnostic".equals(kind) && body.optString("contactEmail").isBlank()) {
      throw new Failure(400, "VALIDATION", "validation").with("field", "contactEmail");
    }
    long limit = BundleLimits.forKind(kind).compressedBytes();
    if (bytes < 1 || bytes > limit || !sha.matches("[0-9a-f]{64}")) {
      throw new Failure(413, "SUPPORT_TOO_LARGE", "validation").with("maxBytes", limit);
    }
    JSONObject pow = body.optJSONObject("pow");
    if (pow != null) {
      Instant expiry = challenges.remove(pow.getString("challenge"));
      String digest = sha256((pow.getString("challenge") + pow.getString("nonce")).getBytes(StandardCharsets.UTF_8));
      if (expiry == null || expiry.isBefore(Instant.now())
          || new java.math.BigInteger(digest, 16).bitLength() > 256 - POW_BITS) {
        throw new Failure(400, "SUPPORT_POW_INVALID", "validation").with("bits", POW_BITS);
      }
    }
    String earlier = bundles.get(kind + ":" + sha);
    if (earlier != null) {
      throw new Failure(409, "SUPPORT_DUPLICATE", "conflict").with("ticketNumber", earlier);
    }
    Upload upload = new Upload();
    upload.id = UUID.randomUUID().toString();
    upload.kind = kind;
    upload.user = user;
    upload.sha256 = sha;
    upload.bytes = bytes;
    upload.token = token();
    upload.chunks = new byte[(int) ((bytes + CHUNK_BYTES - 1) / CHUNK_BYTES)][];
    upload.expiresAt = Instant.now().plusSeconds(86400);
    uploads.put(upload.id, upload);
    return envelope(201, describe(upload).put("uploadToken", upload.token));
  }

  private JSONObject describe(Upload upload) {
    JSONArray received = new JSONArray();
    for (int index = 0; index < upload.chunks.length; index++) {
      if (upload.chunks[index] != null) {
        received.put(index);
      }
    }
    return new JSONObject().put("uploadId", upload.id).put("chunkBytes", CHUNK_BYTES)
        .put("chunkCount", upload.chunks.length).put("received", received)
        .put("expiresAt", upload.expiresAt.toString());
  }

  /** The upload named in the path, once its X-SolteNix-Upload-Token matches. */
  private Upload upload(Call call) {
    Upload upload = uploads.get(call.path().group(1));
    if (upload == null || upload.expiresAt.isBefore(Instant.now())) {
      throw new Failure(404, "SUPPORT_UPLOAD_NOT_FOUND", "not_found");
    }
    if (!upload.token.equals(call.header("X-SolteNix-Upload-Token"))) {
      throw new Failure(403, "SUPPORT_TOKEN_INVALID", "authentication");
    }
    return upload;
  }

  private Object putChunk(Call call) {
    Upload upload = upload(call);
    int index = Integer.parseInt(call.path().group(2));
    if (upload.completion != null) {
      throw new Failure(409, "SUPPORT_UPLOAD_COMPLETE", "conflict");
    }
    if (index >= upload.chunks.length) {
      throw new Failure(400, "VALIDATION", "validation").with("field", "index");
    }
    if (!sha256(call.body()).equals(call.header("X-Content-SHA256"))) {
      throw new Failure(400, "SUPPORT_CHECKSUM_MISMATCH", "validation").with("reason", "chunk");
    }
    long expected = index < upload.chunks.length - 1 ? CHUNK_BYTES
        : upload.bytes - (long) CHUNK_BYTES * (upload.chunks.length - 1);
    if (call.body().length != expected) {
      throw new Failure(400, "SUPPORT_CHUNK_SIZE", "validation").with("limit", expected);
    }
    upload.chunks[index] = call.body();
    return new JSONObject().put("uploadId", upload.id).put("received", describe(upload).get("received"));
  }

  /** Joins the chunks, checks the bundle digest and files the ticket; a repeat returns the same ticket. */
  private Object completeUpload(Call call) throws IOException {
    Upload upload = upload(call);
    if (upload.completion != null) {
      return upload.completion;
    }
    java.io.ByteArrayOutputStream bundle = new java.io.ByteArrayOutputStream();
    for (byte[] chunk : upload.chunks) {
      if (chunk == null) {
        throw new Failure(409, "SUPPORT_INCOMPLETE", "conflict").with("reason", "missing_chunks");
      }
      bundle.write(chunk);
    }
    if (!sha256(bundle.toByteArray()).equals(upload.sha256)) {
      throw new Failure(422, "SUPPORT_CHECKSUM_MISMATCH", "validation").with("reason", "bundle");
    }
    String prefix = Map.of("support", "AV", "feedback", "FB", "diagnostic", "DG").get(upload.kind);
    String number = String.format("%s-%d-%04d", prefix, Instant.now().atZone(ZoneOffset.UTC).getYear(),
        ++ticketSequence);
    upload.completion = new JSONObject().put("uploadId", upload.id).put("ticketNumber", number)
        .put("bundleBytes", upload.bytes).put("bundleSha256", upload.sha256)
        .put("retainedUntil", Instant.now().plus(Duration.ofDays(90)).toString());
    if (upload.user == null) {
      upload.completion.put("deletionToken", token());
    } else {
      upload.completion.put("deletionTokenIssued", true);
    }
    bundles.put(upload.kind + ":" + upload.sha256, number);
    tickets.put(number, new JSONObject(upload.completion.toString())
        .put("userId", upload.user == null ? "" : upload.user.userId).put("key", upload.kind + ":" + upload.sha256));
    return upload.completion;
  }

  /** A deletion token deletes at once; the owning account's token only requests deletion. */
  private Object deleteTicket(Call call) {
    JSONObject ticket = tickets.get(call.path().group(1));
    if (ticket == null) {
      throw new Failure(404, "SUPPORT_TICKET_NOT_FOUND", "not_found");
    }
    String deletionToken = call.header("X-SolteNix-Deletion-Token");
    String status;
    if (deletionToken != null && deletionToken.equals(ticket.optString("deletionToken", null))) {
      status = "deleted";
      tickets.remove(call.path().group(1));
      bundles.remove(ticket.getString("key"));
    } else if (deletionToken == null && user(call).userId.equals(ticket.getString("userId"))) {
      status = "deletion_requested";
    } else {
      throw new Failure(403, "SUPPORT_TOKEN_INVALID", "authentication");
    }
    return envelope(202, new JSONObject().put("ticketNumber", call.path().group(1)).put("status", status));
  }

  /** Binds an install to the account; the first proof seen for an install is the one it keeps. */
  private Object linkInstall(Call call) {
    User user = user(call);
    JSONObject body = call.json();
    String installId = UUID.fromString(body.getString("installId")).toString();
    String[] link = installs.computeIfAbsent(installId,
        id -> new String[] {body.getString("installProof"), user.userId});
    if (!link[0].equals(body.getString("installProof"))) {
      throw new Failure(403, "SUPPORT_INSTALL_PROOF", "authentication");
    }
    link[1] = user.userId;
    return new JSONObject().put("installId", installId).put("userId", user.userId);
  }
}

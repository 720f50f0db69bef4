/*
 * Wraps the account service's HTTP API for a desktop client: sign-in and token flows, account and
 * billing reads, hosted inference, feature flags, and chunked support and diagnostic uploads. Most
 * JSON calls go through sendJson and sendEnvelope. These validate the request, send it with the
 * shared HttpClient under a short per-call timeout, read a size-bounded body and unwrap a
 * {success, data} envelope, and error turns a non-2xx answer into AccountApiException. Support
 * calls use the separate support path with a caller-declared success status, and openInference
 * hands a streaming body back to the caller. Account, feature-flag and inference bodies are read
 * under a deadline task on the shared BODY_DEADLINES scheduler, which closes the stream when time
 * runs out. Response fields are checked by small static validators that reject malformed data
 * rather than pass it on.
 */
package soltenix.account.client;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All instance fields are final and set in the constructor, and each call builds its own request
 * and reads its own response.
 */
public final class SoltenixAccountClient {
    /**
     * Lower-case names of the response headers that openInference passes back to its caller;
     * safeHeaders lowercases each incoming name before the lookup, so the casing used on the wire
     * does not matter.
     */
    private static final Set<String> SAFE_RESPONSE_HEADERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "content-type",
        "cache-control",
        "x-soltenix-call-id",
        "x-request-id",
        "request-id",
        "traceparent"
    )));
    /**
     * A single daemon thread shared by every instance runs the body-deadline tasks, each of which
     * closes a response stream once its read time has run out. Because it is a daemon it does not
     * keep the JVM alive, and each scheduling site cancels its task once the body has been read or
     * closed.
     */
    private static final java.util.concurrent.ScheduledExecutorService BODY_DEADLINES =
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "soltenix-account-http-deadline");
            thread.setDaemon(true);
            return thread;
        });
    // Hard ceiling on a synchronous account API call so that a silent peer cannot hang the caller
    // indefinitely. Hosted inference streams are governed by the request timeout.
    static final Duration ACCOUNT_CALL_TIMEOUT = Duration.ofSeconds(6);

    /**
     * This URI always ends with a slash (see validateBaseUri), so every relative path resolved
     * against it is appended below the base path.
     */
    private final URI baseUri;
    private final HttpClient httpClient;
    private final Duration requestTimeout;
    /**
     * This limit caps response bodies read into memory and also the size of outgoing request
     * bodies; the constructor requires at least 1024.
     */
    private final int maxResponseBytes;

    /**
     * The defaults are a non-redirecting HTTP/1.1 client, a five-minute request timeout and a 32
     * MiB (33,554,432 byte) size limit.
     */
    public SoltenixAccountClient(URI baseUri) {
        this(baseUri, defaultClient(), Duration.ofMinutes(5), 32 * 1024 * 1024);
    }

    /**
     * A null client or timeout, a zero or negative timeout, or a size limit under 1024 bytes fails
     * with an exception, so no instance is created.
     */
    public SoltenixAccountClient(URI baseUri, HttpClient httpClient, Duration requestTimeout, int maxResponseBytes) {
        this.baseUri = validateBaseUri(baseUri);
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.requestTimeout = Objects.requireNonNull(requestTimeout, "requestTimeout");
        if (requestTimeout.isZero() || requestTimeout.isNegative()) {
            throw new IllegalArgumentException("requestTimeout must be positive");
        }
        if (maxResponseBytes < 1024) {
            throw new IllegalArgumentException("maxResponseBytes must be at least 1024");
        }
        this.maxResponseBytes = maxResponseBytes;
    }

    public URI origin() {
        int port = baseUri.getPort();
        boolean defaultHttps = "https".equalsIgnoreCase(baseUri.getScheme()) && port == 443;
        boolean defaultHttp = "http".equalsIgnoreCase(baseUri.getScheme()) && port == 80;
        if (defaultHttps || defaultHttp) {
            port = -1;
        }
        String authority = baseUri.getHost() + (port < 0 ? "" : ":" + port);
        return URI.create(baseUri.getScheme().toLowerCase(Locale.ROOT) + "://" + authority);
    }
    /**
     * Each call returns a new sub-client bound to the same base URI and HttpClient; the
     * hosted-runs client also receives this instance's request timeout, and the library-sync
     * clients are built without it.
     */
    public HostedRunsClient hostedRuns() { return new HostedRunsClient(baseUri, httpClient, requestTimeout); }
    public LibrarySyncClient librarySync() { return new LibrarySyncClient(baseUri, httpClient); }
    public LibrarySyncClient librarySync(LibrarySyncClient.Dispatcher dispatch) {
        return new LibrarySyncClient(baseUri, httpClient, dispatch);
    }

    /**
     * Sends the desktop's presence record. The display name must be non-blank, at most 120 chars
     * and free of ISO control characters, and it is sent untrimmed.
     */
    public JSONObject desktopPresence(String accessToken, String installationId, String displayName, boolean enabled) throws IOException {
        // This serves only as a check: UUID.fromString throws IllegalArgumentException for text
        // that is not UUID-shaped, which aborts the call before any request, and the caller's
        // original string is what gets sent.
        UUID.fromString(installationId);
        if (displayName == null || displayName.isBlank() || displayName.length() > 120 || displayName.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid desktop display name");
        }
        return sendJson("PUT", "api/account/desktops/presence", bearer(accessToken),
            new JSONObject().put("installationId", installationId).put("displayName", displayName).put("enabled", enabled));
    }

    /**
     * POSTs the installation id to the presence-ticket route after checking only that it is
     * UUID-shaped.
     */
    public JSONObject desktopPresenceTicket(String accessToken, String installationId) throws IOException {
        UUID.fromString(installationId);
        return sendJson("POST", "api/account/desktops/presence-ticket", bearer(accessToken),
            new JSONObject().put("installationId", installationId));
    }

    public JSONObject desktopPresenceCheck(
        String accessToken, String installationId, long bindingGeneration)
        throws IOException {
        UUID.fromString(installationId);
        // bindingGeneration must lie in 1..9,007,199,254,740,991, which is 2^53 − 1, the largest
        // integer a double holds exactly, so the value stays exact in any JSON reader that stores
        // numbers as doubles.
        if (bindingGeneration < 1 || bindingGeneration > 9_007_199_254_740_991L) {
            throw new IllegalArgumentException("Invalid presence generation");
        }
        return sendJson("POST", "api/account/desktops/presence-check", bearer(accessToken),
            new JSONObject()
                .put("installationId", installationId)
                .put("bindingGeneration", bindingGeneration));
    }

    /**
     * The organization id is placed in the query string without encoding, and organizationId
     * limits it to characters that need none.
     */
    public JSONObject orgConnections(String accessToken, String organizationId)
        throws IOException {
        return sendJson(
            "GET",
            "api/org-connections?organizationId=" + organizationId(organizationId),
            bearer(accessToken), null);
    }

    // Only GET and POST are accepted, and the runs endpoint only with POST; the body is forwarded
    // as given.
    public JSONObject referral(String accessToken, String method, boolean run, JSONObject body)
        throws IOException {
        // Set.of(...).contains(null) throws NullPointerException, so a null method fails here
        // rather than with the IllegalArgumentException. The allowed pairs are GET or POST on the
        // base referral path and POST only on /runs.
        if (!Set.of("GET", "POST").contains(method)
            || (run && !"POST".equals(method))) {
            throw new IllegalArgumentException("Invalid referral method");
        }
        // For GET, sendEnvelope sends no body, so a body passed with GET is dropped; a POST with a
        // null body sends {}.
        return sendJson(
            method,
            "api/me/referral" + (run ? "/runs" : ""),
            bearer(accessToken),
            body);
    }

    // GET with a null body fetches, POST with a body stores the progress.
    public JSONObject tutorialProgress(String accessToken, JSONObject progress) throws IOException {
        return progress == null
            ? sendJson("GET", "api/account/tutorials", bearer(accessToken), null)
            : sendJson("POST", "api/account/tutorials", bearer(accessToken), progress);
    }

    /**
     * Maps an action to a route. prepare is a POST to transfers, status is a GET of
     * transfers/{id}, and complete and cancel are POSTs to transfers/{id}/{action}. Any other
     * action, null included, fails once the transfer id has been checked.
     */
    public JSONObject googleGrantTransfer(
        String accessToken, String action, String transferId, JSONObject request)
        throws IOException {
        String path = "api/org-connections/transfers";
        String method = "POST";
        if (!"prepare".equals(action)) {
            // The round trip through UUID.toString demands the exact lower-case canonical form. An
            // upper-case id, or a short form such as 1-2-3-4-5 that fromString still parses, fails
            // the equality; canonicalUuid, by contrast, ignores case.
            if (transferId == null || !UUID.fromString(transferId).toString().equals(transferId)) {
                throw new IllegalArgumentException("Invalid Google transfer identity");
            }
            path = path + "/" + transferId;
            if ("status".equals(action)) {
                method = "GET";
            } else if ("complete".equals(action) || "cancel".equals(action)) {
                path = path + "/" + action;
            } else {
                throw new IllegalArgumentException("Invalid Google transfer action");
            }
        }
        // A status GET never carries the request object; the other actions send it, and a null
        // request becomes {} in sendEnvelope.
        return sendJson(method, path, bearer(accessToken), "GET".equals(method) ? null : request);
    }

    // Validates the inputs, then POSTs with the organizationId in the body (unlike the list, which
    // carries it in the query string).
    public JSONObject checkOrgConnection(
        String accessToken, String connectionId, String organizationId, JSONArray spreadsheets)
        throws IOException {
        // Only lower-case hexadecimal in the 8-4-4-4-12 layout passes, and the id is then spliced
        // into the path as it is.
        if (connectionId == null
            || !connectionId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new IllegalArgumentException("connectionId is invalid");
        }
        // A null array or one with more than 20 entries is rejected, while an empty array passes.
        if (spreadsheets == null || spreadsheets.length() > 20) {
            throw new IllegalArgumentException("spreadsheets is invalid");
        }
        // Each entry must be a non-blank String of at most 2048 chars; a number or a nested value
        // fails the instanceof test.
        for (Object candidate : spreadsheets) {
            if (!(candidate instanceof String value) || value.isBlank() || value.length() > 2048) {
                throw new IllegalArgumentException("spreadsheets is invalid");
            }
        }
        // The array is re-parsed from its text, so the request body holds its own copy instead of
        // the caller's instance.
        return sendJson(
            "POST", "api/org-connections/" + connectionId + "/check", bearer(accessToken),
            new JSONObject()
                .put("organizationId", organizationId(organizationId))
                .put("spreadsheets", new JSONArray(spreadsheets.toString())));
    }

    /**
     * Shared check for organization ids: 1 to 128 chars of letters, digits, underscore or hyphen,
     * returned unchanged, with null failing.
     */
    private static String organizationId(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException("organizationId is invalid");
        }
        return value;
    }

    /**
     * Returns the normalised base URI, trailing slash included.
     */
    public URI credentialEndpoint() { return baseUri; }

    /**
     * Starts a device authorization and validates the reply before returning it. The verification
     * URLs must be HTTPS or loopback HTTP and must carry no credential-looking query parameter,
     * and neither may contain the device code as a substring.
     */
    public DeviceAuthorization startDeviceAuthorization(String deviceName) throws IOException {
        String safeName = requireText(deviceName, "deviceName", 120);
        JSONObject data = sendJson("POST", "api/auth/device/start", null, new JSONObject().put("deviceName", safeName));
        String deviceCode = requiredText(data, "device_code");
        URI verification = requiredUri(data, "verification_uri");
        URI complete = optionalUri(data, "verification_uri_complete");
        rejectCredentialQuery(verification);
        if (complete != null) rejectCredentialQuery(complete);
        if (verification.toString().contains(deviceCode)
            || (complete != null && complete.toString().contains(deviceCode))) {
            throw malformed("Verification URL must not contain the device credential");
        }
        // expires_in and interval must each be whole seconds from 1 to 365 days, and user_code is
        // required text.
        return new DeviceAuthorization(deviceCode, requiredText(data, "user_code"), verification,
            complete, positiveDuration(data, "expires_in"), positiveDuration(data, "interval"));
    }

    /**
     * Polls once for tokens. A successful reply becomes an authorized result, and server
     * rejections with the known codes become state results instead of exceptions. Failures that
     * are not AccountApiException, and AccountApiException with any other code, propagate.
     */
    public DeviceTokenPoll pollDeviceToken(String deviceCode) throws IOException {
        try {
            JSONObject data = sendJson("POST", "api/auth/device/token", null,
                new JSONObject().put("device_code", requireText(deviceCode, "deviceCode", 512)));
            return DeviceTokenPoll.authorized(parseTokens(data));
        } catch (AccountApiException error) {
            // A failure without a code maps to the empty string, which matches none of the known
            // codes and ends up rethrown below.
            String code = error.code().orElse("");
            // Both codes become PENDING, and the code itself is kept in the result so the caller
            // can tell slow_down apart from authorization_pending.
            if ("authorization_pending".equals(code) || "slow_down".equals(code)) {
                return DeviceTokenPoll.state(DeviceTokenPoll.State.PENDING, code);
            }
            // Only non-pending outcomes reach this log line, so routine polling produces no
            // warnings.
            Logger.getLogger("SoltenixAccountClient").log(
                Level.WARNING, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(error));
            if ("access_denied".equals(code)) return DeviceTokenPoll.state(DeviceTokenPoll.State.DENIED, code);
            if ("expired_token".equals(code) || "invalid_grant".equals(code)) {
                return DeviceTokenPoll.state(DeviceTokenPoll.State.EXPIRED, code);
            }
            // Every other server rejection propagates to the caller.
            throw error;
        }
    }

    /**
     * Exchanges email and password for session tokens. The password goes through requirePassword,
     * which neither trims it nor restricts its characters and needs only one character here; the
     * email and device name are trimmed and must be free of CR and LF.
     */
    public SessionTokens loginWithPassword(String email, String password, String deviceName) throws IOException {
        JSONObject data = sendJson("POST", "api/auth/device/password", null, new JSONObject()
            .put("email", requireText(email, "email", 320))
            .put("password", requirePassword(password, "password", 1))
            .put("device_name", requireText(deviceName, "deviceName", 120)));
        return parseTokens(data);
    }

    /**
     * Registration demands a password of 8 to 1024 chars, and the reply, parsed by
     * parseEmailStart, carries only an expiry and a message.
     */
    public AccountEmailStart startRegistration(String email, String password) throws IOException {
        JSONObject data = sendJson("POST", "api/auth/device/register/start", null, new JSONObject()
            .put("email", requireText(email, "email", 320))
            .put("password", requirePassword(password, "password", 8)));
        return parseEmailStart(data);
    }

    /**
     * Recovery sends just the trimmed email, and the reply has the same shape as the registration
     * reply.
     */
    public AccountEmailStart startRecovery(String email) throws IOException {
        JSONObject data = sendJson("POST", "api/auth/device/recover/start", null,
            new JSONObject().put("email", requireText(email, "email", 320)));
        return parseEmailStart(data);
    }

    // Whether the server currently honours referral codes.
    public boolean referralEnabled() throws IOException {
        // Fetches the bootstrap object without credentials; a missing referral object or a missing
        // enabled flag reads as false.
        JSONObject data = sendJson("GET", "api/auth/bootstrap", null, null);
        JSONObject referral = data.optJSONObject("referral");
        return referral != null && referral.optBoolean("enabled");
    }

    // Whether this server publishes the native authorization capability.
    public boolean nativeAuthorizationAvailable() throws IOException {
        // Each call performs its own bootstrap GET, and nothing is cached between this method and
        // referralEnabled.
        return sendJson("GET", "api/auth/bootstrap", null, null)
            .optBoolean("nativeAuthorization", false);
    }

    // Build the account-origin authorization page URL carrying the PKCE challenge.
    public URI nativeAuthorizationPage(String redirectUri, String codeChallenge, String state,
            String deviceName, String provider) {
        // client_id and code_challenge_method are fixed. Every caller value is checked by
        // requireText and then form-encoded, so characters such as & or = cannot break the query.
        // codeChallenge is capped at 43 chars, the length of a base64url SHA-256 digest in S256
        // PKCE.
        StringBuilder query = new StringBuilder()
            .append("client_id=soltenix-desktop")
            .append("&code_challenge_method=S256")
            .append("&redirect_uri=").append(encode(requireText(redirectUri, "redirectUri", 200)))
            .append("&code_challenge=").append(encode(requireText(codeChallenge, "codeChallenge", 43)))
            .append("&state=").append(encode(requireText(state, "state", 128)))
            .append("&device_name=").append(encode(requireText(deviceName, "deviceName", 120)));
        // provider is optional; when present it must be 1 to 20 chars after trimming.
        if (provider != null) query.append("&provider=").append(encode(requireText(provider, "provider", 20)));
        // The relative path lands under the base path; for example, a base ending in /v1/ gives
        // /v1/account/native/authorize?...
        return baseUri.resolve("account/native/authorize?" + query);
    }

    // The account page shown once native sign-in has completed.
    public URI nativeSignedInPage() { return baseUri.resolve("account/native/done"); }

    /**
     * Redeems a native authorization code with its PKCE verifier and redirect URI, and the reply
     * is validated by parseTokens like the other token exchanges.
     */
    public SessionTokens redeemNativeAuthorization(String code, String codeVerifier,
            String redirectUri) throws IOException {
        JSONObject data = sendJson("POST", "api/auth/native/token", null, new JSONObject()
            .put("grant_type", "authorization_code")
            .put("code", requireText(code, "code", 512))
            .put("code_verifier", requireText(codeVerifier, "codeVerifier", 128))
            .put("redirect_uri", requireText(redirectUri, "redirectUri", 200)));
        return parseTokens(data);
    }

    /**
     * Uses form-style UTF-8 encoding, in which a space becomes +.
     */
    private static String encode(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public SessionTokens refresh(String refreshToken) throws IOException {
        JSONObject body = new JSONObject()
            .put("refresh_token", requireText(refreshToken, "refreshToken", 2048));
        // The refresh runs on a fresh client. A transport failure without a server answer retries
        // once, provided the first attempt stayed inside the refresh budget.
        long refreshBudget = Duration.ofSeconds(24).toNanos();
        long refreshStart = System.nanoTime();
        Object envelope;
        try {
            envelope = sendEnvelope(freshClient(), "POST", "api/auth/device/refresh", null, body);
        } catch (IOException first) {
            // Three cases rethrow the first failure: the thread was interrupted, the failure is an
            // AccountApiException with a nonzero status, or 24 seconds have already passed. For
            // example, a transport error after 5 s retries, while one after 25 s does not.
            if (Thread.currentThread().isInterrupted()
                || (first instanceof AccountApiException answered && answered.status() != 0)
                || System.nanoTime() - refreshStart >= refreshBudget) {
                throw first;
            }
            // The retry builds yet another fresh client, so neither attempt uses the shared
            // client's connections, and a second failure propagates as it is.
            envelope = sendEnvelope(freshClient(), "POST", "api/auth/device/refresh", null, body);
        }
        // refresh calls the envelope variant directly, so it must repeat the object check that
        // sendJson would otherwise make.
        if (!(envelope instanceof JSONObject data)) {
            throw malformed("Account response data must be an object");
        }
        return parseTokens(data);
    }

    /**
     * userId is required. The other text fields become null when absent, JSON null or blank, and
     * both flags default to false.
     */
    public AccountIdentity me(String accessToken) throws IOException {
        JSONObject data = sendJson("GET", "api/account/me", bearer(accessToken), null);
        return new AccountIdentity(requiredText(data, "userId"), optionalText(data, "tenantId"),
            optionalText(data, "email"), optionalText(data, "displayName"), optionalText(data, "role"),
            data.optBoolean("emailVerified", false),
            data.optBoolean("saasEnabled", false));
    }

    /**
     * All counters must be non-negative whole numbers given as JSON numbers or numeric strings.
     * debtUnits is optional and defaults to 0, frozen is read with getBoolean and so must be
     * present, and asOf must parse as an Instant.
     */
    public AiBalance balance(String accessToken) throws IOException {
        JSONObject data = sendJson("GET", "api/ai/balance", bearer(accessToken), null);
        return new AiBalance(nonNegativeLong(data, "availableUnits"), nonNegativeLong(data, "heldUnits"),
            nonNegativeLong(data, "consumedUnits"), nonNegativeLong(data, "expiredUnits"),
            data.has("debtUnits") ? nonNegativeLong(data, "debtUnits") : 0L, data.getBoolean("frozen"),
            requiredInstant(data, "asOf"));
    }

    /**
     * Unlike usagePage, this method expects the envelope's data to be a bare array and rejects an
     * object.
     */
    public List<AiUsageEntry> usage(String accessToken) throws IOException {
        Object data = sendEnvelope("GET", "api/ai/usage", bearer(accessToken), null);
        if (!(data instanceof JSONArray array)) {
            throw malformed("Usage response data must be an array");
        }
        return usageEntries(array);
    }

    /**
     * usagePage's range check uses this constant, and its error message spells out the same 100.
     */
    public static final int USAGE_PAGE_MAX = 100;

    /**
     * Fetches one page of usage. limit must be 1..USAGE_PAGE_MAX, and an optional cursor is
     * restricted to letters, digits, underscore and hyphen, so both can go into the query string
     * without encoding.
     */
    public AiUsagePage usagePage(String accessToken, int limit, String cursor)
        throws IOException {
        if (limit < 1 || limit > USAGE_PAGE_MAX) {
            throw new IllegalArgumentException("limit must be between 1 and 100");
        }
        if (cursor != null && !cursor.matches("[A-Za-z0-9_-]{1,200}")) {
            throw new IllegalArgumentException("Invalid usage cursor");
        }
        Object data = sendEnvelope(
            "GET", "api/ai/usage?limit=" + limit
                + (cursor == null ? "" : "&cursor=" + cursor),
            bearer(accessToken), null);
        // A bare array is accepted as a single page without a next cursor.
        if (data instanceof JSONArray array) {
            return new AiUsagePage(usageEntries(array), null);
        }
        // Any other data must be an object whose items field is an array.
        if (!(data instanceof JSONObject page) || !(page.opt("items") instanceof JSONArray items)) {
            throw malformed("Usage page must contain items");
        }
        // An absent or JSON-null nextCursor ends the paging. A string must match the same pattern
        // as outgoing cursors so it can be sent back unencoded, and any other type is malformed.
        Object nextCursor = page.opt("nextCursor");
        if (nextCursor != null && nextCursor != JSONObject.NULL
            && (!(nextCursor instanceof String token)
                || !token.matches("[A-Za-z0-9_-]{1,200}"))) {
            throw malformed("Usage page cursor is invalid");
        }
        return new AiUsagePage(
            usageEntries(items),
            nextCursor instanceof String token ? token : null);
    }

    /**
     * Converts an array of usage records into an unmodifiable list and rejects the whole response
     * on the first bad entry.
     */
    private List<AiUsageEntry> usageEntries(JSONArray array) throws IOException {
        // More than 10,000 entries fails before any entry is parsed.
        if (array.length() > 10_000) {
            throw malformed("Usage response contains too many entries");
        }
        List<AiUsageEntry> result = new ArrayList<>(array.length());
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null) {
                throw malformed("Usage response contains a non-object entry");
            }
            // Every field is required: the ids and the state as text, both unit counts as
            // non-negative integers, and both timestamps as instants.
            result.add(new AiUsageEntry(requiredText(item, "requestId"), requiredText(item, "taskId"),
                requiredText(item, "state"), nonNegativeLong(item, "reservedUnits"),
                nonNegativeLong(item, "chargedUnits"), requiredInstant(item, "createdAt"),
                requiredInstant(item, "updatedAt")));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Only the available flag is read, and a missing flag means false.
     */
    public boolean purchasesAvailable(String accessToken) throws IOException {
        return sendJson("GET", "api/billing/products", bearer(accessToken), null).optBoolean("available", false);
    }

    // A subscription payload that cannot be parsed surfaces as a malformed-response error.
    public AccountSubscription subscription(String accessToken) throws IOException {
        // Only RuntimeExceptions, such as those from the AccountSubscription constructor, are
        // converted; an invalid access token and IOExceptions from the call itself propagate
        // unchanged.
        String authorization = bearer(accessToken);
        try {
            return new AccountSubscription(
                sendJson("GET", "api/billing/subscription", authorization, null));
        } catch (RuntimeException invalid) {
            Logger.getLogger("SoltenixAccountClient").log(
                Level.WARNING, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(invalid));
            throw soltenix.interfaces.util.FailureDiagnostics.caused(
                malformed("Invalid catalog entitlement"), invalid);
        }
    }

    // Asks the server for the status of the session behind the given refresh token.
    public JSONObject sessionStatus(String refreshToken) throws IOException {
        return sendJson("POST", "api/auth/device/session-status", null,
            new JSONObject().put("refresh_token", requireText(refreshToken, "refreshToken", 2048)));
    }

    /**
     * This is an unauthenticated GET, and the data object is returned without further checks.
     */
    public JSONObject publicCatalog() throws IOException {
        return sendJson("GET", "api/catalog/public", null, null);
    }

    // The installation object is submitted verbatim.
    public JSONObject runtimeEnrollment(String accessToken, JSONObject installation) throws IOException {
        return sendJson("POST", "api/account/runtime-enrollment", bearer(accessToken), installation);
    }

    // Feature flags come from a bounded public read without credentials; flags that fail
    // validation are dropped rather than failing the whole response.
    static final int FEATURE_FLAGS_MAX_BYTES = 16 * 1024;

    /**
     * Fetches feature flags with one GET and no retry, keeping only valid string flags.
     */
    public FeatureFlags featureFlags() throws IOException {
        // The feature-flag request must not follow a redirect, so a client that follows redirects is
        // replaced by a no-redirect copy for this call.
        HttpClient noRedirect = httpClient.followRedirects() == HttpClient.Redirect.NEVER
            ? httpClient : noRedirectClient();
        // The timeout is min(requestTimeout, 6 s) from accountCallTimeout, and no Authorization
        // header is set.
        HttpRequest request = HttpRequest.newBuilder(resolve("api/public/feature-flags"))
            .timeout(accountCallTimeout())
            .header("Accept", "application/json")
            .GET().build();
        HttpResponse<InputStream> response;
        try {
            response = noRedirect.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException error) {
            // Restores the interrupt flag that send cleared, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new AccountApiException("Feature flag request was interrupted", error);
        } catch (RuntimeException error) {
            throw new AccountApiException("Feature flag request failed", error);
        }
        // The deadline task closes the body if reading is still going on after the account call
        // timeout, counted from when the headers arrived; the finally block cancels it on every
        // exit path.
        InputStream responseBody = response.body();
        java.util.concurrent.ScheduledFuture<?> bodyDeadline = BODY_DEADLINES.schedule(() -> {
            closeQuietly(responseBody);
        }, accountCallTimeout().toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        try (InputStream input = responseBody) {
            // A non-2xx status throws without reading the body, and try-with-resources still
            // closes it.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new AccountApiException(response.statusCode(), null, null, OptionalLong.empty());
            }
            byte[] bytes;
            try {
                bytes = readBounded(input, FEATURE_FLAGS_MAX_BYTES);
            } catch (IOException unreadable) {
                Logger.getLogger("SoltenixAccountClient").log(
                    Level.WARNING, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(unreadable));
                throw soltenix.interfaces.util.FailureDiagnostics.caused(
                    malformed("Feature flag response is too large or incomplete"), unreadable);
            }
            // Any JSONException from here up to the return, including one from getString, becomes
            // a malformed-response error in the catch below.
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            JSONObject data = envelope.optJSONObject("data");
            if (!envelope.optBoolean("success", false) || data == null) {
                throw malformed("Feature flag response envelope is malformed");
            }
            // Any numeric 1 passes, including 1.0, but a string "1" or a missing field does not.
            Object schemaVersion = data.opt("schemaVersion");
            if (!(schemaVersion instanceof Number number) || number.doubleValue() != 1) {
                throw malformed("Feature flag schema is unsupported");
            }
            JSONObject raw = data.optJSONObject("flags");
            if (raw == null) {
                throw malformed("Feature flag response is malformed");
            }
            // Insertion order follows the JSON object's key iteration. A non-string value, or one
            // that FeatureFlags.valid rejects, is silently dropped.
            Map<String, String> flags = new LinkedHashMap<>();
            for (String key : raw.keySet()) {
                Object value = raw.opt(key);
                if (value instanceof String state && FeatureFlags.valid(key, state)) {
                    flags.put(key, state);
                }
            }
            // updatedAt is optional and best-effort: an absent, JSON-null or unparseable value
            // yields null rather than failing the call.
            Instant updatedAt = null;
            try {
                if (data.has("updatedAt") && !data.isNull("updatedAt")) {
                    updatedAt = Instant.parse(data.getString("updatedAt"));
                }
            } catch (RuntimeException ignored) {
                Logger.getLogger("SoltenixAccountClient").log(Level.FINE, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(ignored));
                updatedAt = null;
            }
            return new FeatureFlags(flags, updatedAt);
        } catch (org.json.JSONException error) {
            Logger.getLogger("SoltenixAccountClient").log(Level.FINE, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(error));
            throw soltenix.interfaces.util.FailureDiagnostics.caused(
                malformed("Feature flag response is not valid JSON"), error);
        } finally {
            bodyDeadline.cancel(false);
        }
    }

    // A client sharing this one's connect timeout, proxy, TLS and version settings but refusing
    // redirects.
    private HttpClient noRedirectClient() {
        // A client with no connect timeout set falls back to 15 s, the same value defaultClient
        // uses.
        HttpClient.Builder builder = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .version(httpClient.version())
            .connectTimeout(httpClient.connectTimeout().orElse(Duration.ofSeconds(15)));
        httpClient.proxy().ifPresent(builder::proxy);
        builder.sslContext(httpClient.sslContext())
            .sslParameters(httpClient.sslParameters());
        return builder.build();
    }

    /**
     * Resolves the account page under the base path.
     */
    public URI accountPage() {
        return baseUri.resolve("account");
    }

    /**
     * Reads profile ids and names. The array is required and capped at 1,000 entries, and enabled
     * defaults to false.
     */
    public AiProfiles profiles(String accessToken) throws IOException {
        JSONObject data = sendJson("GET", "api/ai/profiles", bearer(accessToken), null);
        JSONArray profiles = data.optJSONArray("profiles");
        if (profiles == null || profiles.length() > 1_000) {
            throw malformed("Profiles response is malformed");
        }
        List<AiProfile> result = new ArrayList<>(profiles.length());
        for (int index = 0; index < profiles.length(); index++) {
            JSONObject item = profiles.optJSONObject(index);
            if (item == null) {
                throw malformed("Profiles response contains a non-object entry");
            }
            result.add(new AiProfile(requiredText(item, "id"), requiredText(item, "name")));
        }
        return new AiProfiles(data.optBoolean("enabled", false), result);
    }

    // Start an account web session from the current desktop session and return the handoff
    // address, accepted only when it is bound to this origin's auth/handoff path.
    public URI webHandoff(String accessToken, String next, String replaySessionId, String replayDistinctId) throws IOException {
        // next is required, and the two replay ids are optional and added only when non-null.
        JSONObject request = new JSONObject().put("next", requireText(next, "next", 200));
        if (replaySessionId != null) request.put("replaySessionId", requireText(replaySessionId, "replaySessionId", 64));
        if (replayDistinctId != null) request.put("replayDistinctId", requireText(replayDistinctId, "replayDistinctId", 128));
        JSONObject data = sendJson("POST", "api/account/web-handoff", bearer(accessToken), request);
        // A missing url becomes the empty string, whose URI has no scheme or authority, so it
        // fails the comparison below instead of failing to parse.
        String rawUrl = data.optString("url", "");
        URI url;
        try {
            url = URI.create(rawUrl);
        } catch (IllegalArgumentException invalid) {
            Logger.getLogger("SoltenixAccountClient").log(Level.WARNING, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(invalid));
            throw soltenix.interfaces.util.FailureDiagnostics.caused(
                malformed("Web handoff address is invalid"), invalid);
        }
        // The expected address is derived from the base, so scheme, authority and path must match
        // it exactly as raw strings.
        URI expected = resolve("auth/handoff");
        String query = url.getRawQuery();
        // The query must be exactly code and then next, in that order, with code being 43
        // characters from [A-Za-z0-9_-] and next 1 to 200 unreserved or percent-escaped
        // characters. next=...&code=... or any extra parameter is rejected.
        if (Objects.equals(url.getScheme(), expected.getScheme())
            && Objects.equals(url.getRawAuthority(), expected.getRawAuthority())
            && Objects.equals(url.getRawPath(), expected.getRawPath())
            && query != null
            && url.getRawFragment() == null
            && query.matches("code=[A-Za-z0-9_-]{43}&next=[A-Za-z0-9%._~-]{1,200}")) {
            return url;
        }
        throw malformed("Web handoff address is invalid");
    }

    /**
     * Creates a hosted task for a profile. After trimming and a length cap of 80, the profile id
     * must start with a lower-case letter followed by lower-case letters, digits, underscore or
     * hyphen.
     */
    public AiTask createTask(String accessToken, String profileId) throws IOException {
        String profile = requireText(profileId, "profileId", 80);
        if (!profile.matches("[a-z][a-z0-9_-]{0,79}")) throw new IllegalArgumentException("profileId is invalid");
        JSONObject data = sendJson("POST", "api/ai/tasks", bearer(accessToken), new JSONObject().put("profile", profile));
        // The reply's capabilities are validated against the requested profile before the task is
        // returned.
        return new AiTask(requiredUuid(data, "taskId"), requiredInstant(data, "expiresAt"),
            taskCapabilities(data.optJSONObject("capabilities"), profile));
    }

    /**
     * Validates the server's capability contract for a task. Every bound is read through
     * exactInteger, so a fractional, out-of-range or missing number fails the whole task. Optional
     * fields default to 0, except maxNonImageNormalizedBytes, which defaults to
     * maxNormalizedInputBytes.
     */
    private static AiTaskCapabilities taskCapabilities(JSONObject value, String expectedProfile) throws IOException {
        if (value == null || exactInteger(value, "schemaVersion", 1, 1) != 1) {
            throw malformed("Hosted task capabilities are missing or unsupported");
        }
        String profile = requiredText(value, "profile");
        if (!expectedProfile.equals(profile)) throw malformed("Hosted task profile changed");
        int maxOutputTokens = exactInteger(value, "maxOutputTokens", 1, 200_000);
        int maxRequestBytes = exactInteger(value, "maxRequestBytes", 1024, 16_777_216);
        // The lower bound is maxRequestBytes, so the normalised input budget can never be smaller
        // than the request budget; for example, maxRequestBytes 65,536 with
        // maxNormalizedInputBytes 32,768 is rejected.
        int maxNormalizedInputBytes = exactInteger(value, "maxNormalizedInputBytes", maxRequestBytes, 16_777_216);
        // Each list may hold only values from its allowed set, each at most once, and text is then
        // mandatory.
        List<String> inputModalities = taskStrings(value.optJSONArray("inputModalities"), "inputModalities", List.of("text", "image"));
        if (!inputModalities.contains("text")) throw malformed("Hosted task text capability is missing");
        List<String> mediaTypes = taskStrings(
            value.optJSONArray("inlineImageMediaTypes"), "inlineImageMediaTypes",
            List.of("image/png", "image/jpeg", "image/webp"));
        // 0 is allowed here because a task without image input must report no image capacity.
        int maxInlineImageBytes = exactInteger(value, "maxInlineImageBytes", 0, 16_777_216);
        int maxInlineImagesPerRequest = exactInteger(value, "maxInlineImagesPerRequest", 0, 100);
        int maxInlineImageDimension = value.has("maxInlineImageDimension")
            ? exactInteger(value, "maxInlineImageDimension", 0, 2048) : 0;
        // Image input is accepted only with the full image contract: media types, a per-image byte
        // ceiling, an image count bound, a resize ceiling and an explicit non-image budget.
        int maxNonImageNormalizedBytes = value.has("maxNonImageNormalizedBytes")
            ? exactInteger(value, "maxNonImageNormalizedBytes", 1024, Math.max(1024, maxNormalizedInputBytes))
            : maxNormalizedInputBytes;
        // Three rules are combined here. The image modality must appear exactly when media types,
        // a per-image byte limit and a per-request count are all present. Without image, all three
        // numeric image limits must be 0. With image, a dimension and an explicit non-image budget
        // are required. For example, image with png, 2,097,152 bytes, 4 images, dimension 1024 and
        // the budget passes, while the same with 5 images or with webp listed fails.
        if (inputModalities.contains("image") != (!mediaTypes.isEmpty() && maxInlineImageBytes > 0 && maxInlineImagesPerRequest > 0)
            || (!inputModalities.contains("image") && (maxInlineImageBytes != 0 || maxInlineImagesPerRequest != 0 || maxInlineImageDimension != 0))
            || (inputModalities.contains("image") && (
                maxInlineImageDimension == 0
                || !value.has("maxNonImageNormalizedBytes")
                // The client accepts at most 2 MiB per image, four images and no WebP.
                || maxInlineImageBytes > 2 * 1024 * 1024
                || maxInlineImagesPerRequest > 4
                || mediaTypes.contains("image/webp")))) {
            throw malformed("Hosted task image capability is inconsistent");
        }
        // This field is optional. 0 means the reply gave no window; otherwise the value must be
        // 1024..10,000,000 tokens.
        int contextWindowTokens =
            value.has("contextWindowTokens") ? exactInteger(value, "contextWindowTokens", 1024, 10_000_000) : 0;
        return new AiTaskCapabilities(profile, maxOutputTokens, maxRequestBytes,
            maxNormalizedInputBytes, inputModalities, mediaTypes, maxInlineImageBytes,
            maxInlineImagesPerRequest, maxInlineImageDimension, maxNonImageNormalizedBytes,
            contextWindowTokens);
    }

    /**
     * Reads an exact int in minimum..maximum. The value must be a JSON number. BigDecimal on its
     * text accepts 3.0 as 3 but throws ArithmeticException for 3.5 or for values beyond int range,
     * and NumberFormatException for non-decimal text, and all of these are reported as malformed.
     */
    private static int exactInteger(JSONObject value, String name, int minimum, int maximum) throws IOException {
        Object raw = value.opt(name);
        if (!(raw instanceof Number)) throw malformed(name + " is missing or invalid");
        try {
            int result = new BigDecimal(raw.toString()).intValueExact();
            if (result < minimum || result > maximum) throw malformed(name + " is outside the supported range");
            return result;
        } catch (ArithmeticException | NumberFormatException invalid) {
            Logger.getLogger("SoltenixAccountClient").log(Level.FINE, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(invalid));
            throw soltenix.interfaces.util.FailureDiagnostics.caused(
                malformed(name + " is missing or invalid"), invalid);
        }
    }

    /**
     * Returns an immutable list of allowed strings in the reply's order. A null array, more
     * entries than there are allowed values, an unknown value or a repeat fails; an empty array
     * passes here and is left for the caller to judge.
     */
    private static List<String> taskStrings(JSONArray values, String name, List<String> allowed) throws IOException {
        if (values == null || values.length() > allowed.size()) throw malformed(name + " is missing or invalid");
        List<String> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            if (!(value instanceof String text) || !allowed.contains(text) || result.contains(text)) {
                throw malformed(name + " contains an unsupported value");
            }
            result.add(text);
        }
        return List.copyOf(result);
    }

    /**
     * Revokes a session by canonical id. The body is an empty object, and the reply must confirm
     * with revoked true; anything else counts as malformed.
     */
    public void revokeSession(String accessToken, String sessionId) throws IOException {
        String id = canonicalUuid(sessionId, "sessionId");
        JSONObject data = sendJson("POST", "api/account/sessions/" + id + "/revoke", bearer(accessToken), new JSONObject());
        if (!data.optBoolean("revoked", false)) throw malformed("Session revocation was not confirmed");
    }

    /**
     * This convenience overload forwards no client headers.
     */
    public AccountHttpResponse openInference(String accessToken, String taskId, String callId,
                                             boolean compactContinuation, byte[] encodedRequest) throws IOException {
        return openInference(accessToken, taskId, callId, compactContinuation, encodedRequest, Map.of());
    }

    // Client-declared work identity. Unlike the trusted X-SolteNix-Task-Id / -Call-Id headers, these
    // values are caller-influenced input, so only this fixed set of headers is ever forwarded.
    public static final List<String> CLIENT_HEADERS = List.of(
        "X-SolteNix-Application-Id", "X-SolteNix-Job-Id", "X-SolteNix-Flow-Id",
        "X-SolteNix-Session-Id", "X-SolteNix-Client", "X-SolteNix-Client-Version");

    /**
     * Header values are limited to 1..200 chars from a fixed set that has no spaces or line
     * breaks.
     */
    private static final java.util.regex.Pattern CLIENT_HEADER_VALUE =
        java.util.regex.Pattern.compile("[A-Za-z0-9._:@/+=-]{1,200}");

    // Forwards only the fixed key set that carries a well-formed value; anything else in the caller's
    // map is dropped, and a null map yields no headers.
    public static Map<String, String> clientHeaders(Map<String, String> candidate) {
        Map<String, String> accepted = new LinkedHashMap<>();
        if (candidate == null) return accepted;
        // The lookup uses the exact header spelling from CLIENT_HEADERS, so a key that differs
        // only in case, such as x-soltenix-job-id, is not forwarded.
        for (String header : CLIENT_HEADERS) {
            String value = candidate.get(header);
            if (value != null && CLIENT_HEADER_VALUE.matcher(value).matches()) {
                accepted.put(header, value);
            }
        }
        return accepted;
    }

    /**
     * Starts a hosted inference call and, on success, returns the open body without reading it.
     * The returned stream counts bytes against maxResponseBytes and stays under the body deadline
     * until it reaches end of stream or is closed, so the caller must close it. Failure statuses
     * are read, closed and turned into AccountApiException here.
     */
    public AccountHttpResponse openInference(String accessToken, String taskId, String callId,
                                             boolean compactContinuation, byte[] encodedRequest,
                                             Map<String, String> clientHeaders) throws IOException {
        // Both ids are normalised to lower-case canonical UUID form before they go into headers.
        String normalizedTask = canonicalUuid(taskId, "taskId");
        String normalizedCall = canonicalUuid(callId, "callId");
        byte[] body = Objects.requireNonNull(encodedRequest, "requestBody");
        // The response size limit also caps the request body.
        if (body.length > maxResponseBytes) throw new IllegalArgumentException("Inference request exceeds the configured size limit");
        // The compact variant asks for plain JSON, while the regular one also accepts an event
        // stream.
        URI uri = resolve(compactContinuation ? "api/ai/v1/responses/compact" : "api/ai/v1/responses");
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
            .timeout(requestTimeout)
            .header("Authorization", bearer(accessToken))
            .header("Content-Type", "application/json")
            .header("Accept", compactContinuation ? "application/json" : "text/event-stream, application/json")
            .header("X-SolteNix-Task-Id", normalizedTask)
            .header("X-SolteNix-Call-Id", normalizedCall);
        // The fixed client header list cannot name the authorization, task or call headers.
        clientHeaders(clientHeaders).forEach(request::header);
        HttpRequest httpRequest = request.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        HttpResponse<InputStream> response;
        try {
            response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException error) {
            // The POST may already have reached the server, as the message says, and it is not
            // retried here.
            Thread.currentThread().interrupt();
            throw new AccountApiException("Hosted AI request was interrupted; delivery is unknown", error);
        } catch (RuntimeException error) {
            throw new AccountApiException(
                "Hosted AI request failed before a response was received; delivery is unknown", error);
        }
        // The deadline counts requestTimeout from the arrival of the headers and covers the whole
        // body, even a long stream; when it fires, the stream is closed under the reader.
        InputStream responseBody = response.body();
        java.util.concurrent.ScheduledFuture<?> bodyDeadline = BODY_DEADLINES.schedule(() -> {
            closeQuietly(responseBody);
        }, requestTimeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        // On success the deadline task is handed to LimitedInputStream, which cancels it at end of
        // stream or on close.
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            return new AccountHttpResponse(response.statusCode(), safeHeaders(response.headers().map()),
                new LimitedInputStream(responseBody, maxResponseBytes, bodyDeadline));
        }
        // On failure, at most min(maxResponseBytes, 64 KiB) of the error body is read, then the
        // stream is closed and the deadline cancelled; error parses the envelope, and the
        // Retry-After value is passed along.
        try (InputStream input = responseBody) {
            throw error(response.statusCode(), readBounded(input, Math.min(maxResponseBytes, 64 * 1024)),
                RetryAfter.seconds(response.headers().firstValue("Retry-After").orElse(null), Instant.now()));
        } finally {
            bodyDeadline.cancel(false);
        }
    }

    // Timeout for synchronous support calls.
    static final Duration SUPPORT_CALL_TIMEOUT = Duration.ofSeconds(30);

    // Upper bound for support transfers; a shorter request timeout takes precedence.
    static final Duration SUPPORT_TRANSFER_TIMEOUT = Duration.ofSeconds(180);

    /**
     * Support ticket numbers are AV or FB, a hyphen, four digits, a hyphen, then at least four
     * digits.
     */
    private static final java.util.regex.Pattern TICKET_NUMBER =
        java.util.regex.Pattern.compile("(AV|FB)-\\d{4}-\\d{4,}");
    /**
     * Diagnostic report numbers are the DG counterpart of TICKET_NUMBER.
     */
    private static final java.util.regex.Pattern DIAGNOSTIC_NUMBER =
        java.util.regex.Pattern.compile("DG-\\d{4}-\\d{4,}");
    /**
     * Upload, deletion and install tokens are 16 to 256 characters from [A-Za-z0-9_-].
     */
    private static final java.util.regex.Pattern SUPPORT_TOKEN =
        java.util.regex.Pattern.compile("[A-Za-z0-9_-]{16,256}");
    /**
     * Lower-case hex only, 64 characters, which is the form sha256Hex produces.
     */
    private static final java.util.regex.Pattern SHA256 =
        java.util.regex.Pattern.compile("[0-9a-f]{64}");

    // Registers a support bundle upload and checks that the server's chunking covers the bundle.
    public SupportUpload createSupportUpload(String accessToken, SupportUploadRequest request)
        throws IOException {
        // Registers a support bundle upload. The bundle size limit comes from BundleLimits for the
        // request's kind, the digest must be lower-case hex, and the size must be 1..limit bytes.
        Objects.requireNonNull(request, "request");
        long limit = BundleLimits
            .forKind(request.kind())
            .compressedBytes();
        if (!SHA256.matcher(request.bundleSha256).matches()
            || request.bundleBytes < 1
            || request.bundleBytes > limit) {
            throw new IllegalArgumentException("Support bundle size or digest is invalid");
        }
        // A null access token makes the request anonymous, which decides both whether contactEmail
        // is mandatory and whether an Authorization header is sent.
        boolean anonymous = accessToken == null;
        JSONObject body = new JSONObject()
            .put("bundleId", canonicalUuid(request.bundleId, "bundleId"))
            .put("bundleSha256", request.bundleSha256)
            .put("bundleBytes", request.bundleBytes);
        // kind and category are sent together, and only when a kind is given.
        if (request.kind != null) {
            body.put("kind", request.kind).put("category", request.category);
        }
        // Anonymous uploads need a contact address.
        putText(body, "contactEmail", request.contactEmail, 254, false);
        if (anonymous && !body.has("contactEmail")) {
            throw new IllegalArgumentException("contactEmail is required");
        }
        putText(body, "description", request.description, 4000, true);
        putText(body, "locale", request.locale, 16, false);
        putText(body, "appVersion", request.appVersion, 40, false);
        putText(body, "osName", request.osName, 80, false);
        putText(body, "osRelease", request.osRelease, 40, false);
        // The proof-of-work block is attached only when a challenge is set, and the nonce goes in
        // as given.
        if (request.powChallenge != null) {
            body.put("pow", new JSONObject()
                .put("challenge", request.powChallenge)
                .put("nonce", request.powNonce));
        }
        Map<String, String> headers = new LinkedHashMap<>();
        if (!anonymous) {
            headers.put("Authorization", bearer(accessToken));
        }
        JSONObject data = support(
            "POST",
            "api/support/uploads",
            headers,
            json(body),
            "application/json", SUPPORT_CALL_TIMEOUT, 201);
        SupportUpload upload = parseSupportUpload(data, true);
        // Ceiling division whose result must equal the server's count. Example: 5,000,000 bytes in
        // 1,048,576-byte chunks gives (5,000,000 + 1,048,575) / 1,048,576 = 5, so chunkCount 5
        // passes and 6 is rejected.
        long expectedChunks =
            (request.bundleBytes + upload.chunkBytes() - 1) / upload.chunkBytes();
        if (upload.chunkCount() != expectedChunks) {
            throw malformed("Support upload chunking is inconsistent");
        }
        return upload;
    }

    // Returns the sorted, deduplicated list of chunk indexes the server has received.
    public List<Integer> putSupportChunk(String uploadId, String uploadToken, int index, byte[] bytes)
        throws IOException {
        // Uploads one chunk. The index must be 0..1000 and the data 1 byte to 16 MiB; the SHA-256
        // header is computed from exactly the bytes sent, and the transfer timeout applies.
        String upload = canonicalUuid(uploadId, "uploadId");
        if (index < 0 || index > 1000 || bytes == null || bytes.length == 0
            || bytes.length > 16 * 1024 * 1024) {
            throw new IllegalArgumentException("Support chunk is invalid");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-SolteNix-Upload-Token", supportToken(uploadToken, "uploadToken"));
        headers.put("X-Content-SHA256", sha256Hex(bytes));
        JSONObject data = support(
            "PUT",
            "api/support/uploads/" + upload + "/chunks/" + index,
            headers,
            HttpRequest.BodyPublishers.ofByteArray(bytes),
            "application/octet-stream", transferTimeout(), 200);
        // The reply's received list is checked and normalised by indexes.
        return indexes(data.optJSONArray("received"));
    }

    /**
     * Reads an upload's status. With fresh set to false, parseSupportUpload expects no upload
     * token but accepts a status and a ticket number.
     */
    public SupportUpload supportUploadStatus(String uploadId, String uploadToken) throws IOException {
        String upload = canonicalUuid(uploadId, "uploadId");
        JSONObject data = support(
            "GET",
            "api/support/uploads/" + upload,
            Map.of("X-SolteNix-Upload-Token", supportToken(uploadToken, "uploadToken")),
            null, null, SUPPORT_CALL_TIMEOUT, 200);
        return parseSupportUpload(data, false);
    }

    /**
     * Finishes a support upload. The reply must carry a well-formed ticket number and digest,
     * either a deletion token or deletionTokenIssued, the same upload id, and a retention instant.
     */
    public SupportTicket completeSupportUpload(String uploadId, String uploadToken) throws IOException {
        String upload = canonicalUuid(uploadId, "uploadId");
        // Completion gets the transfer timeout, not the status one.
        JSONObject data = support(
            "POST",
            "api/support/uploads/" + upload + "/complete",
            Map.of("X-SolteNix-Upload-Token", supportToken(uploadToken, "uploadToken")),
            null, null, transferTimeout(), 200);
        String ticket = requiredText(data, "ticketNumber");
        if (!TICKET_NUMBER.matcher(ticket).matches()) {
            throw malformed("ticketNumber is invalid");
        }
        String sha = requiredText(data, "bundleSha256");
        if (!SHA256.matcher(sha).matches()) {
            throw malformed("bundleSha256 is invalid");
        }
        // The reply must carry a deletion token or state that one was issued to the account.
        String deletionToken = optionalText(data, "deletionToken");
        if (deletionToken != null && !SUPPORT_TOKEN.matcher(deletionToken).matches()) {
            throw malformed("deletionToken is invalid");
        }
        boolean accountBound = data.optBoolean("deletionTokenIssued", false);
        if (deletionToken == null && !accountBound) {
            throw malformed("Support ticket carries no deletion token");
        }
        // A reply naming another upload is not usable.
        if (!upload.equals(canonicalUuid(requiredText(data, "uploadId"), "uploadId"))) {
            throw malformed("Support ticket names another upload");
        }
        // bundleBytes and retainedUntil are required, and the upload id stored is the local
        // canonical one.
        return new SupportTicket(upload, ticket, nonNegativeLong(data, "bundleBytes"), sha,
            requiredInstant(data, "retainedUntil"), deletionToken, accountBound);
    }

    // Returns the resulting state, either "deletion_requested" or "deleted".
    public String deleteSupportTicket(String ticketNumber, String deletionToken, String accessToken)
        throws IOException {
        // The ticket number is checked first, so only a validated form is spliced into the path.
        if (ticketNumber == null || !TICKET_NUMBER.matcher(ticketNumber).matches()) {
            throw new IllegalArgumentException("ticketNumber is invalid");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        // A deletion token takes precedence over the access token.
        if (deletionToken != null) {
            headers.put("X-SolteNix-Deletion-Token", supportToken(deletionToken, "deletionToken"));
        } else if (accessToken != null) {
            headers.put("Authorization", bearer(accessToken));
        } else {
            throw new IllegalArgumentException("A deletion token or an access token is required");
        }
        // Only 202 counts as success; any other 2xx or a redirect is malformed.
        JSONObject data = support("DELETE", "api/support/tickets/" + ticketNumber, headers,
            null, null, SUPPORT_CALL_TIMEOUT, 202);
        String status = requiredText(data, "status");
        if (!List.of("deletion_requested", "deleted").contains(status)) {
            throw malformed("Deletion status is unsupported");
        }
        return status;
    }

    // Requests a proof-of-work challenge for support uploads; no credential is sent.
    public JSONObject createSupportChallenge() throws IOException {
        // Sends an empty JSON object with no credential headers and expects status 200.
        JSONObject data = support("POST", "api/support/challenges", Map.of(),
            json(new JSONObject()), "application/json", SUPPORT_CALL_TIMEOUT, 200);
        String challenge = requiredText(data, "challenge");
        int bits = exactInteger(data, "bits", 1, 32);
        // Returns a new object that holds only the three validated fields, with expiresAt
        // re-serialised from the parsed Instant; other reply fields are dropped.
        return new JSONObject()
            .put("challenge", challenge)
            .put("bits", bits)
            .put("expiresAt", requiredInstant(data, "expiresAt").toString());
    }

    // A 409 SUPPORT_DUPLICATE answer names the report number of an already-recorded bundle; it is
    // returned in place of a new upload.
    public DiagnosticUpload createDiagnosticUpload(String accessToken, String bundleId, String bundleSha256,
                                                   long bundleBytes, JSONObject metadata) throws IOException {
        // Diagnostic bundles always use the diagnostic size limit, whatever the metadata says.
        Objects.requireNonNull(metadata, "metadata");
        long limit = BundleLimits.forKind("diagnostic").compressedBytes();
        if (bundleSha256 == null || !SHA256.matcher(bundleSha256).matches()
            || bundleBytes < 1 || bundleBytes > limit) {
            throw new IllegalArgumentException("Diagnostic bundle size or digest is invalid");
        }
        // The metadata is copied from its text, and then kind, bundleId, bundleSha256 and
        // bundleBytes are written over it, so those four always come from the validated arguments.
        JSONObject body = new JSONObject(metadata.toString())
            .put("kind", "diagnostic")
            .put("bundleId", canonicalUuid(bundleId, "bundleId"))
            .put("bundleSha256", bundleSha256)
            .put("bundleBytes", bundleBytes);
        // The access token is optional; without it the upload is sent with no Authorization
        // header.
        Map<String, String> headers = new LinkedHashMap<>();
        if (accessToken != null) {
            headers.put("Authorization", bearer(accessToken));
        }
        try {
            JSONObject data = support("POST", "api/support/uploads", headers,
                json(body), "application/json", SUPPORT_CALL_TIMEOUT, 201);
            // The chunk arithmetic matches createSupportUpload: ceil(bundleBytes / chunkBytes)
            // must equal chunkCount.
            SupportUpload upload = parseSupportUpload(data, true);
            long expectedChunks =
                (bundleBytes + upload.chunkBytes() - 1) / upload.chunkBytes();
            if (upload.chunkCount() != expectedChunks) {
                throw malformed("Support upload chunking is inconsistent");
            }
            return new DiagnosticUpload(upload, null);
        } catch (AccountApiException error) {
            Logger.getLogger("SoltenixAccountClient").log(Level.WARNING, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(error));
            // Only a 409 whose code is exactly SUPPORT_DUPLICATE becomes a result, and its
            // ticketNumber detail, which supportError keeps from its allowlist, must be a DG
            // number. Every other failure is rethrown after logging.
            if (error.status() == 409 && error.code()
                .map("SUPPORT_DUPLICATE"::equals).orElse(false)) {
                String reported = error.detail("ticketNumber").orElse(null);
                if (reported == null || !DIAGNOSTIC_NUMBER.matcher(reported).matches()) {
                    throw soltenix.interfaces.util.FailureDiagnostics.caused(
                        malformed("Duplicate report number is invalid"), error);
                }
                return new DiagnosticUpload(null, reported);
            }
            throw error;
        }
    }

    /**
     * Completes a diagnostic upload and returns its DG report number; unlike
     * completeSupportUpload, no deletion token is required.
     */
    public String completeDiagnosticUpload(String uploadId, String uploadToken) throws IOException {
        String upload = canonicalUuid(uploadId, "uploadId");
        JSONObject data = support(
            "POST",
            "api/support/uploads/" + upload + "/complete",
            Map.of("X-SolteNix-Upload-Token", supportToken(uploadToken, "uploadToken")),
            null, null, transferTimeout(), 200);
        String ticket = requiredText(data, "ticketNumber");
        if (!DIAGNOSTIC_NUMBER.matcher(ticket).matches()) {
            throw malformed("ticketNumber is invalid");
        }
        if (!upload.equals(canonicalUuid(requiredText(data, "uploadId"), "uploadId"))) {
            throw malformed("Support ticket names another upload");
        }
        return ticket;
    }

    // Links a diagnostic install to the signed-in account; an access token is required.
    public String linkDiagnosticInstall(String accessToken, String installId, String installProof)
        throws IOException {
        // A null token fails at once with NullPointerException, and bearer then rejects a blank
        // one.
        Objects.requireNonNull(accessToken, "accessToken");
        JSONObject body = new JSONObject()
            .put("installId", canonicalUuid(installId, "installId"))
            .put("installProof", supportToken(installProof, "installProof"));
        JSONObject data = support("POST", "api/support/installs/link",
            Map.of("Authorization", bearer(accessToken)),
            json(body), "application/json", SUPPORT_CALL_TIMEOUT, 200);
        // The returned user id is normalised to canonical lower-case form.
        return canonicalUuid(requiredText(data, "userId"), "userId");
    }

    /**
     * Takes the smaller of requestTimeout and 180 s: with the five-minute default it is 180 s, and
     * with a 60 s request timeout it is 60 s.
     */
    private Duration transferTimeout() {
        return requestTimeout.compareTo(SUPPORT_TRANSFER_TIMEOUT) < 0
            ? requestTimeout : SUPPORT_TRANSFER_TIMEOUT;
    }

    /**
     * Serialises a JSON object to a UTF-8 byte body.
     */
    private static HttpRequest.BodyPublisher json(JSONObject body) {
        return HttpRequest.BodyPublishers.ofByteArray(body.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Sends a support request and hands back the data object of a successful envelope. Support
    // requests are never retried.
    private JSONObject support(
        String method, String path, Map<String, String> headers, HttpRequest.BodyPublisher body,
        String contentType, Duration timeout, int expectedStatus)
        throws IOException {
        // Sends a support request. The caller's headers are added in their map order before
        // Content-Type.
        HttpRequest.Builder request = HttpRequest.newBuilder(resolve(path))
            .timeout(timeout)
            .header("Accept", "application/json");
        headers.forEach(request::header);
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // request.method accepts any verb, including PUT and DELETE, and a null publisher is
        // replaced by an empty one for the status and completion calls.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : body);
        HttpResponse<InputStream> response;
        try {
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException error) {
            // Restores the interrupt flag that send cleared.
            Thread.currentThread().interrupt();
            throw new AccountApiException("Support request was interrupted", error);
        } catch (RuntimeException error) {
            throw new AccountApiException("Support request failed", error);
        }
        // The caller declares the one status that counts as success.
        try (InputStream input = response.body()) {
            // The body, up to min(maxResponseBytes, 256 KiB), is read before the status is checked
            // so that supportError has the error envelope; a larger body fails with an IOException
            // whatever the status.
            byte[] bytes = readBounded(input, Math.min(maxResponseBytes, 256 * 1024));
            if (response.statusCode() != expectedStatus) {
                if (response.statusCode() < 200 || response.statusCode() >= 400) {
                    throw supportError(response.statusCode(), bytes,
                        RetryAfter.seconds(response.headers().firstValue("Retry-After").orElse(null), Instant.now()));
                }
                // A redirect or another 2xx status is reported as a malformed response.
                throw malformed("Support response status is unexpected");
            }
            // A matching status still needs success true and an object under data.
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (!envelope.optBoolean("success", false) || !(envelope.opt("data") instanceof JSONObject data)) {
                throw malformed("Support response envelope is malformed");
            }
            return data;
        } catch (org.json.JSONException error) {
            Logger.getLogger("SoltenixAccountClient").log(Level.FINE, "Failure: {0}",
                soltenix.interfaces.util.FailureDiagnostics.describe(error));
            throw soltenix.interfaces.util.FailureDiagnostics.caused(
                malformed("Support response is not valid JSON"), error);
        }
    }

    // Only an allowlisted set of short scalar details is carried into the exception.
    private static AccountApiException supportError(int status, byte[] bytes, OptionalLong retryAfter) {
        // Builds the exception from the error envelope. Only the seven listed detail keys are
        // copied, each as a scalar string of at most 120 chars, and nested objects and arrays are
        // skipped.
        try {
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            JSONObject error = envelope.optJSONObject("error");
            JSONObject details = error == null ? null : error.optJSONObject("details");
            Map<String, String> safe = new LinkedHashMap<>();
            if (details != null) {
                for (String key : List.of(
                    "reason", "limit", "retryAfterSeconds", "bits", "maxBytes", "field", "ticketNumber")) {
                    String value = safeScalar(details.opt(key));
                    if (value != null && value.length() <= 120) {
                        safe.put(key, value);
                    }
                }
            }
            // A value from the Retry-After header wins, and the detail is used only when the
            // header gave nothing.
            OptionalLong header = retryAfter;
            if (header.isEmpty() && safe.containsKey("retryAfterSeconds")) {
                // A retryAfterSeconds detail stands in for a missing Retry-After header.
                header = RetryAfter.seconds(safe.get("retryAfterSeconds"), Instant.now());
            }
            return new AccountApiException(status, error == null ? null : safeScalar(error.opt("code")),
                null, header, safe);
        } catch (RuntimeException ignored) {
            Logger.getLogger("SoltenixAccountClient").log(Level.FINE, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(ignored));
        }
        // This point is reached only when the body is not a JSON object or parsing throws; the
        // exception then carries just the status and the header's retry hint.
        return new AccountApiException(status, null, null, retryAfter);
    }

    /**
     * Parses an upload description. fresh marks a creation reply, which needs an upload token and
     * ignores status and ticket; a status reply is the reverse. chunkBytes must be 1 KiB..16 MiB,
     * chunkCount 1..1000, and every received index below chunkCount.
     */
    private static SupportUpload parseSupportUpload(JSONObject data, boolean fresh) throws IOException {
        String upload = canonicalUuid(requiredText(data, "uploadId"), "uploadId");
        String token = fresh ? requiredText(data, "uploadToken") : null;
        if (token != null && !SUPPORT_TOKEN.matcher(token).matches()) {
            throw malformed("uploadToken is invalid");
        }
        int chunkBytes = exactInteger(data, "chunkBytes", 1024, 16 * 1024 * 1024);
        int chunkCount = exactInteger(data, "chunkCount", 1, 1000);
        List<Integer> received = indexes(data.optJSONArray("received"));
        for (int index : received) {
            if (index >= chunkCount) {
                throw malformed("received names an unknown chunk");
            }
        }
        String ticket = fresh ? null : optionalText(data, "ticketNumber");
        // A status reply may carry either a support ticket or a diagnostic report number.
        if (ticket != null && !TICKET_NUMBER.matcher(ticket).matches()
            && !DIAGNOSTIC_NUMBER.matcher(ticket).matches()) {
            throw malformed("ticketNumber is invalid");
        }
        return new SupportUpload(upload, token, chunkBytes, chunkCount, received,
            requiredInstant(data, "expiresAt"),
            fresh ? null : optionalText(data, "status"), ticket);
    }

    /**
     * Turns a received array into a sorted, duplicate-free, unmodifiable list. Each entry must be
     * an integral number 0..1000; for example, [3, 1, 3] gives [1, 3], and 2.5 fails because
     * intValue 2 differs from doubleValue 2.5. A missing array is malformed.
     */
    private static List<Integer> indexes(JSONArray values) throws IOException {
        if (values == null) {
            throw malformed("received is missing");
        }
        List<Integer> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            Object value = values.opt(index);
            if (!(value instanceof Number number)) {
                throw malformed("received contains a non-number");
            }
            int chunk = number.intValue();
            if (chunk < 0 || chunk > 1000 || number.doubleValue() != chunk) {
                throw malformed("received contains an invalid index");
            }
            if (!result.contains(chunk)) {
                result.add(chunk);
            }
        }
        Collections.sort(result);
        return Collections.unmodifiableList(result);
    }

    /**
     * Adds an optional text field, and null or blank input adds nothing. Single-line values are
     * trimmed before the length and control-character checks. Multiline values are kept as they
     * are and may contain newline, carriage return and tab, but no other control characters.
     */
    private static void putText(JSONObject body, String key, String raw, int maxLength, boolean multiline) {
        if (raw == null || raw.isBlank()) {
            return;
        }
        String value = multiline ? raw : raw.trim();
        if (value.length() > maxLength) {
            throw new IllegalArgumentException(key + " is too long");
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            boolean allowedBreak = multiline
                && (character == '\n' || character == '\r' || character == '\t');
            if (Character.isISOControl(character) && !allowedBreak) {
                throw new IllegalArgumentException(key + " is invalid");
            }
        }
        body.put(key, value);
    }

    /**
     * Returns the token unchanged when it matches SUPPORT_TOKEN, and null fails with
     * IllegalArgumentException.
     */
    private static String supportToken(String value, String name) {
        if (value == null || !SUPPORT_TOKEN.matcher(value).matches()) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return value;
    }

    /**
     * Computes the lower-case hex SHA-256 of the given bytes, the form that the X-Content-SHA256
     * header and the SHA256 pattern use.
     */
    static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest) {
                // value & 0xff turns the signed byte into 0..255, so byte -1 prints as ff rather
                // than a sign-extended value, and %02x pads 10 to 0a.
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Works like sendEnvelope but requires the envelope's data to be a JSON object; an array or a
     * scalar is malformed.
     */
    private JSONObject sendJson(String method, String path, String authorization, JSONObject body) throws IOException {
        Object data = sendEnvelope(method, path, authorization, body);
        if (!(data instanceof JSONObject object)) {
            throw malformed("Account response data must be an object");
        }
        return object;
    }

    /**
     * Routes a call to the shared client, and only GET gets a retry. An AccountApiException
     * propagates unchanged, while any other IOException, whether from sending or from reading the
     * body, triggers one more attempt on a fresh client, and that attempt's failure propagates.
     */
    private Object sendEnvelope(String method, String path, String authorization, JSONObject body) throws IOException {
        if (!"GET".equals(method)) return sendEnvelope(httpClient, method, path, authorization, body);
        try {
            return sendEnvelope(httpClient, method, path, authorization, body);
        } catch (AccountApiException answered) {
            throw answered;
        } catch (IOException transport) {
            Logger.getLogger("SoltenixAccountClient").log(
                Level.WARNING, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(transport));
            // GET requests are idempotent, so a transport failure retries once on a fresh client.
            return sendEnvelope(freshClient(), method, path, authorization, body);
        }
    }

    // An independent client with this one's redirect, version, connect timeout, proxy and TLS
    // settings, used to retry on a clean connection.
    HttpClient freshClient() {
        HttpClient.Builder builder = HttpClient.newBuilder()
            .followRedirects(httpClient.followRedirects())
            .version(httpClient.version())
            .connectTimeout(httpClient.connectTimeout().orElse(Duration.ofSeconds(15)));
        httpClient.proxy().ifPresent(builder::proxy);
        builder.sslContext(httpClient.sslContext())
            .sslParameters(httpClient.sslParameters());
        return builder.build();
    }

    /**
     * Takes the smaller of requestTimeout and ACCOUNT_CALL_TIMEOUT: 6 s by default, or the request
     * timeout when that is shorter.
     */
    private Duration accountCallTimeout() {
        return requestTimeout.compareTo(ACCOUNT_CALL_TIMEOUT) < 0 ? requestTimeout : ACCOUNT_CALL_TIMEOUT;
    }

    /**
     * Sends one account call and returns the envelope's data value. The request and the body read
     * share accountCallTimeout, the body is capped at maxResponseBytes, and a non-2xx status
     * becomes an AccountApiException built from the body.
     */
    private Object sendEnvelope(HttpClient client, String method, String path, String authorization, JSONObject body)
        throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(resolve(path))
            .timeout(accountCallTimeout())
            .header("Accept", "application/json");
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if ("GET".equals(method)) {
            request.GET();
        } else {
            // Every non-GET call carries a JSON body, {} when none is given, so each one sends
            // Content-Type application/json.
            byte[] bytes = (body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > maxResponseBytes) {
                throw new IllegalArgumentException("Account request exceeds the configured size limit");
            }
            request.header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofByteArray(bytes));
        }
        HttpResponse<InputStream> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException error) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new AccountApiException("Account request was interrupted", error);
        } catch (RuntimeException error) {
            throw new AccountApiException("Account request failed", error);
        }
        // The deadline task closes the body if it is still being read once the account call
        // timeout passes, counted from the arrival of the headers, and the finally block cancels
        // it.
        InputStream responseBody = response.body();
        java.util.concurrent.ScheduledFuture<?> bodyDeadline = BODY_DEADLINES.schedule(() -> {
            closeQuietly(responseBody);
        }, accountCallTimeout().toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        try (InputStream input = responseBody) {
            // The body is read in full before the status is looked at, so error has the server's
            // error envelope to parse.
            byte[] bytes = readBounded(input, maxResponseBytes);
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw error(response.statusCode(), bytes);
            }
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // success must be true and data present and not JSON null. data may be an object, an
            // array or a scalar here, and callers narrow it.
            if (!envelope.optBoolean("success", false) || !envelope.has("data") || envelope.isNull("data")) {
                throw malformed("Account response envelope is malformed");
            }
            return envelope.get("data");
        } catch (org.json.JSONException error) {
            Logger.getLogger("SoltenixAccountClient").log(Level.FINE, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(error));
            throw soltenix.interfaces.util.FailureDiagnostics.caused(
                malformed("Account response is not valid JSON"), error);
        } finally {
            bodyDeadline.cancel(false);
        }
    }

    /**
     * Validates a token reply. token_type must be Bearer in any case, both tokens are required
     * text, expires_in must be 1 s..365 days, scope defaults to empty, and session_id must be a
     * UUID, which is returned in canonical form.
     */
    private static SessionTokens parseTokens(JSONObject data) throws IOException {
        if (!"Bearer".equalsIgnoreCase(data.optString("token_type", ""))) {
            throw malformed("Device token type is unsupported");
        }
        return new SessionTokens(requiredText(data, "access_token"),
            requiredText(data, "refresh_token"),
            positiveDuration(data, "expires_in"), data.optString("scope", ""),
            requiredUuid(data, "session_id"));
    }

    /**
     * The field here is camel-case expiresIn, unlike expires_in in the token replies.
     */
    private static AccountEmailStart parseEmailStart(JSONObject data) throws IOException {
        return new AccountEmailStart(positiveDuration(data, "expiresIn"), requiredText(data, "message"));
    }

    private static AccountApiException error(int status, byte[] bytes) {
        return error(status, bytes, OptionalLong.empty());
    }

    /**
     * Builds an exception from an error body. The code and type come from an error object, or from
     * the envelope itself when it has a top-level code; a body that is not JSON yields an
     * exception with only the status and the retry hint.
     */
    private static AccountApiException error(int status, byte[] bytes, OptionalLong retryAfterSeconds) {
        try {
            JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            JSONObject error = envelope.optJSONObject("error");
            // A flat body such as {"code": ...} is treated as the error object itself.
            if (error == null && envelope.has("code")) error = envelope;
            return new AccountApiException(status, error == null ? null : safeScalar(error.opt("code")),
                error == null ? null : safeScalar(error.opt("type")), retryAfterSeconds,
                updateDetails(status, error));
        } catch (RuntimeException ignored) {
            Logger.getLogger("SoltenixAccountClient").log(Level.FINE, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(ignored));
            return new AccountApiException(status, null, null, retryAfterSeconds);
        }
    }

    // For a 426 answer, carries the minimum version and update URL forward as scalar strings.
    private static Map<String, String> updateDetails(int status, JSONObject error) {
        Map<String, String> details = new LinkedHashMap<>();
        // Only a 426 carries details: minimum and updateUrl are read from error.details, or from
        // the error object when details is absent, each as a scalar string.
        if (status == 426 && error != null) {
            JSONObject source = error.optJSONObject("details");
            if (source == null) source = error;
            for (String key : List.of("minimum", "updateUrl")) {
                String value = safeScalar(source.opt(key));
                if (value != null) details.put(key, value);
            }
        }
        return details;
    }

    /**
     * Reads the whole stream into memory and fails as soon as more than maxBytes have arrived. For
     * example, with maxBytes 16,384 and full 8 KiB reads, totals of 8,192 and 16,384 pass, and the
     * next read of a 20,000-byte body pushes the total past the limit.
     */
    private static byte[] readBounded(InputStream input, int maxBytes) throws IOException {
        // The initial capacity is capped at 8 KiB, so a large limit does not reserve memory up
        // front.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 8 * 1024));
        byte[] buffer = new byte[8 * 1024];
        int total = 0;
        while (true) {
            int read = input.read(buffer);
            if (read < 0) return output.toByteArray();
            // addExact throws ArithmeticException on int overflow rather than wrapping.
            total = Math.addExact(total, read);
            if (total > maxBytes) {
                throw new IOException("Account response exceeds the configured size limit");
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Keeps only allowlisted headers, preserving their original name spelling, and copies their
     * value lists into unmodifiable lists.
     */
    private static Map<String, List<String>> safeHeaders(Map<String, List<String>> headers) {
        LinkedHashMap<String, List<String>> safe = new LinkedHashMap<>();
        headers.forEach((name, values) -> {
            if (SAFE_RESPONSE_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                safe.put(name, Collections.unmodifiableList(new ArrayList<>(values)));
            }
        });
        return Collections.unmodifiableMap(safe);
    }

    /**
     * The default client has no redirects, a 15 s connect timeout and HTTP/1.1.
     */
    private static HttpClient defaultClient() {
        return HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(15))
            .version(HttpClient.Version.HTTP_1_1)
            .build();
    }

    /**
     * Accepts HTTPS, or plain HTTP only on a loopback host, with no user info, query or fragment,
     * and returns the URI with a trailing slash.
     */
    private static URI validateBaseUri(URI baseUri) {
        Objects.requireNonNull(baseUri, "baseUri");
        String scheme = baseUri.getScheme();
        String host = baseUri.getHost();
        boolean loopbackHttp = "http".equalsIgnoreCase(scheme)
            && ("127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host) || "::1".equals(host));
        if (!"https".equalsIgnoreCase(scheme) && !loopbackHttp) {
            throw new IllegalArgumentException("baseUri must use HTTPS, except for loopback tests");
        }
        if (!baseUri.isAbsolute() || baseUri.getUserInfo() != null || baseUri.getQuery() != null || baseUri.getFragment() != null) {
            throw new IllegalArgumentException("baseUri is invalid");
        }
        // The trailing slash matters for resolution: resolving api/x against .../v1 would replace
        // v1, while against .../v1/ it gives .../v1/api/x.
        String value = baseUri.toString();
        return URI.create(value.endsWith("/") ? value : value + "/");
    }

    /**
     * Paths are given without a leading slash, so against the slash-terminated base they stay
     * under the base path.
     */
    private URI resolve(String relativePath) { return baseUri.resolve(relativePath); }

    /**
     * Produces the Authorization header value. The token is trimmed, must be 1..4096 chars and
     * must be free of CR and LF, so it cannot split the header.
     */
    private static String bearer(String token) {
        return "Bearer " + requireText(token, "accessToken", 4096);
    }

    /**
     * Trims the value and rejects null, empty, over-long or CR/LF-containing text with an
     * IllegalArgumentException that names the field; it returns the trimmed form.
     */
    private static String requireText(String value, String name, int maxLength) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty() || normalized.length() > maxLength
            || normalized.indexOf('\r') >= 0 || normalized.indexOf('\n') >= 0) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return normalized;
    }

    /**
     * Passwords are neither trimmed nor filtered; only null and the length range minLength..1024
     * are checked.
     */
    private static String requirePassword(String value, String name, int minLength) {
        if (value == null || value.length() < minLength || value.length() > 1024) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return value;
    }

    /**
     * Reads a required response field as trimmed text of 1..4096 chars. optString also turns
     * non-string values such as numbers into text, and a missing or JSON-null field reads as empty
     * and so fails.
     */
    private static String requiredText(JSONObject object, String field) throws IOException {
        String value = object.optString(field, "").trim();
        if (value.isEmpty() || value.length() > 4096) {
            throw malformed(field + " is missing or invalid");
        }
        return value;
    }

    /**
     * Returns null for a missing, JSON-null or blank field, and longer values are cut to 4096
     * chars instead of failing.
     */
    private static String optionalText(JSONObject object, String field) {
        if (!object.has(field) || object.isNull(field)) return null;
        String value = object.optString(field, "").trim();
        return value.isEmpty() ? null : value.substring(0, Math.min(value.length(), 4096));
    }

    private static String requiredUuid(JSONObject object, String field) throws IOException {
        return canonicalUuid(requiredText(object, field), field);
    }

    /**
     * Parses a UUID and returns its lower-case canonical form. The case-insensitive round-trip
     * check rejects short forms that fromString accepts: 1-2-3-4-5 becomes
     * 00000001-0002-0003-0004-000000000005, which differs. Both kinds of failure end as an
     * IllegalArgumentException naming the field.
     */
    private static String canonicalUuid(String value, String field) {
        try {
            UUID parsed = UUID.fromString(requireText(value, field, 64));
            if (!parsed.toString().equalsIgnoreCase(value.trim())) {
                throw new IllegalArgumentException(field + " is invalid");
            }
            return parsed.toString();
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException(field + " is invalid", error);
        }
    }

    /**
     * Works like optionalUri, but the field must be present.
     */
    private static URI requiredUri(JSONObject object, String field) throws IOException {
        URI uri = optionalUri(object, field);
        if (uri == null || !uri.isAbsolute() || (!"https".equalsIgnoreCase(uri.getScheme()) && !isLoopbackHttp(uri))) {
            throw malformed(field + " is missing or invalid");
        }
        return uri;
    }

    /**
     * Parses an optional absolute URL, where an empty or missing field yields null. The URL must
     * be HTTPS or loopback HTTP, without user info or fragment, and a parse error from URI.create
     * becomes a malformed-response error.
     */
    private static URI optionalUri(JSONObject object, String field) throws IOException {
        String value = object.optString(field, "").trim();
        if (value.isEmpty()) return null;
        try {
            URI uri = URI.create(value);
            if (!uri.isAbsolute() || uri.getUserInfo() != null || uri.getFragment() != null
                || (!"https".equalsIgnoreCase(uri.getScheme()) && !isLoopbackHttp(uri))) {
                throw malformed(field + " is invalid");
            }
            return uri;
        } catch (IllegalArgumentException error) {
            Logger.getLogger("SoltenixAccountClient").log(Level.WARNING, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(error));
            throw soltenix.interfaces.util.FailureDiagnostics.caused(malformed(field + " is invalid"), error);
        }
    }

    private static boolean isLoopbackHttp(URI uri) {
        return "http".equalsIgnoreCase(uri.getScheme())
            && ("127.0.0.1".equals(uri.getHost()) || "localhost".equalsIgnoreCase(uri.getHost()) || "::1".equals(uri.getHost()));
    }

    /**
     * Does a case-insensitive substring check on the raw query for credential parameter names. For
     * example, ?Device_Code=x is rejected, while a URL with no query passes.
     */
    private static void rejectCredentialQuery(URI uri) throws IOException {
        String query = uri.getRawQuery();
        if (query == null) return;
        String lower = query.toLowerCase(Locale.ROOT);
        for (String marker : Arrays.asList("device_code=", "access_token=", "refresh_token=", "api_key=")) {
            if (lower.contains(marker)) {
                throw malformed("Verification URL contains credential material");
            }
        }
    }

    /**
     * Accepts whole seconds from 1 to 31,536,000 (365 days), so 0 or anything larger fails.
     */
    private static Duration positiveDuration(JSONObject object, String field) throws IOException {
        long seconds = nonNegativeLong(object, field);
        if (seconds < 1 || seconds > 365L * 24L * 60L * 60L) {
            throw malformed(field + " is outside the supported range");
        }
        return Duration.ofSeconds(seconds);
    }

    /**
     * Accepts a JSON number or a numeric string. getLong yields the long value, and the BigDecimal
     * of the original text must equal it, so 12.5 (read as 12) or a negative value fails; parse
     * errors become malformed-response errors.
     */
    private static long nonNegativeLong(JSONObject object, String field) throws IOException {
        Object value = object.opt(field);
        if (!(value instanceof Number) && !(value instanceof String)) {
            throw malformed(field + " must be numeric");
        }
        try {
            long result = object.getLong(field);
            BigDecimal exact = new BigDecimal(value.toString().trim());
            if (result < 0 || exact.compareTo(BigDecimal.valueOf(result)) != 0) {
                throw malformed(field + " must be a non-negative integer");
            }
            return result;
        } catch (org.json.JSONException | NumberFormatException error) {
            Logger.getLogger("SoltenixAccountClient").log(Level.FINE, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(error));
            throw soltenix.interfaces.util.FailureDiagnostics.caused(
                malformed(field + " must be a non-negative integer"), error);
        }
    }

    /**
     * Requires a text field in a form that Instant.parse accepts, and any parse failure is
     * reported as malformed.
     */
    private static Instant requiredInstant(JSONObject object, String field) throws IOException {
        try {
            return Instant.parse(requiredText(object, field));
        } catch (RuntimeException error) {
            Logger.getLogger("SoltenixAccountClient").log(Level.WARNING, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(error));
            throw soltenix.interfaces.util.FailureDiagnostics.caused(malformed(field + " is invalid"), error);
        }
    }

    /**
     * Turns a JSON scalar into text, returning null for absent values, JSON null, objects and
     * arrays, so nested structures never end up in exception details.
     */
    private static String safeScalar(Object value) {
        if (value == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof JSONArray) return null;
        return String.valueOf(value);
    }

    /**
     * Creates the exception used for each response that fails validation, with no cause attached;
     * callers add one through FailureDiagnostics.caused where there is one.
     */
    private static AccountApiException malformed(String message) {
        return new AccountApiException(message, null);
    }

    /**
     * Used by the deadline tasks; a close failure is logged at FINE and otherwise ignored.
     */
    private static void closeQuietly(InputStream input) {
        try {
            input.close();
        } catch (IOException ignored) {
            Logger.getLogger("SoltenixAccountClient").log(Level.FINE, "Failure: {0}", soltenix.interfaces.util.FailureDiagnostics.describe(ignored));
        }
    }

    /**
     * Wraps a successful inference body. It counts bytes as they are read and throws once the
     * total exceeds maximum, and it cancels the deadline task at end of stream or on close, so the
     * deadline keeps running only while the body is still in use.
     */
    private static final class LimitedInputStream extends FilterInputStream {
        private final long maximum;
        private final java.util.concurrent.ScheduledFuture<?> deadline;
        /**
         * Running total of the bytes returned to the caller so far.
         */
        private long count;

        private LimitedInputStream(InputStream input, long maximum, java.util.concurrent.ScheduledFuture<?> deadline) {
            super(input);
            this.maximum = maximum;
            this.deadline = deadline;
        }

        /**
         * A single byte counts as 1, and -1 marks end of stream and cancels the deadline.
         */
        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) add(1);
            else deadline.cancel(false);
            return value;
        }

        /**
         * FilterInputStream.read(byte[]) calls this method, so both array reads are counted. A
         * return of 0 changes nothing, and the bytes that cross the limit are already in the
         * buffer when the exception is thrown.
         */
        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0) add(read);
            else if (read < 0) deadline.cancel(false);
            return read;
        }

        /**
         * Cancelling first stops the deadline task from closing a stream that is already being
         * closed here.
         */
        @Override
        public void close() throws IOException {
            deadline.cancel(false);
            super.close();
        }

        /**
         * With maximum 1,000 and 600 bytes already read, a further 500-byte read makes count 1,100
         * and throws, while a total of exactly 1,000 is still allowed.
         */
        private void add(int read) throws IOException {
            count += read;
            if (count > maximum) {
                throw new IOException("Hosted AI response exceeds the configured size limit");
            }
        }
    }
}

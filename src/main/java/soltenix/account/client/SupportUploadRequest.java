/*
 * Holds the immutable metadata for one finalized bundle upload, checking only that the bundle
 * identifier and hash are present. The public constructor builds a plain support request with no
 * proof of work. withProofOfWork and asFeedback each return a new copy with extra fields set and
 * every other field carried over, so they can be chained in either order without losing the
 * other's values.
 */
package soltenix.account.client;

import java.util.List;
import java.util.Objects;

/** Metadata sent with a finalized bundle upload. */
public final class SupportUploadRequest {

  /** Accepted feedback categories. */
  public static final List<String> FEEDBACK_CATEGORIES =
      List.of("bug", "suggestion");

  /**
   * Package-private so code in this package can read the fields directly; the size is stored as
   * given, without a range check.
   */
  final String bundleId;
  final String bundleSha256;
  final long bundleBytes;

  /**
   * May be null when the user gives no reply address; the same holds for the description and
   * environment fields, none of which are checked.
   */
  final String contactEmail;

  final String description;
  final String locale;
  final String appVersion;
  final String osName;
  final String osRelease;
  /**
   * Both stay null until withProofOfWork supplies them.
   */
  final String powChallenge;
  final String powNonce;
  /**
   * Null means a support upload, which kind() reports as "support"; asFeedback sets it to
   * "feedback", the same text as FeedbackImages.CATEGORY.
   */
  final String kind;
  final String category;

  /**
   * Creates an upload request.
   *
   * @param bundleId finalized bundle identifier
   * @param bundleSha256 compressed bundle SHA-256
   * @param bundleBytes exact compressed bundle size
   * @param contactEmail optional reply address
   * @param description optional user explanation
   * @param locale language code
   * @param appVersion application version
   * @param osName operating system name
   * @param osRelease operating system release
   */
  public SupportUploadRequest(String bundleId, String bundleSha256, long bundleBytes,
      String contactEmail, String description, String locale, String appVersion, String osName,
      String osRelease) {
    // Leaves proof of work, kind and category null, so a fresh request reads as a support upload.
    this(bundleId, bundleSha256, bundleBytes, contactEmail, description, locale, appVersion,
        osName, osRelease, null, null, null, null);
  }

  private SupportUploadRequest(String bundleId, String bundleSha256, long bundleBytes,
      String contactEmail, String description, String locale, String appVersion, String osName,
      String osRelease, String powChallenge, String powNonce, String kind, String category) {
    this.bundleId = Objects.requireNonNull(bundleId, "bundleId");
    this.bundleSha256 = Objects.requireNonNull(bundleSha256, "bundleSha256");
    this.bundleBytes = bundleBytes;
    this.contactEmail = contactEmail;
    this.description = description;
    this.locale = locale;
    this.appVersion = appVersion;
    this.osName = osName;
    this.osRelease = osRelease;
    this.powChallenge = powChallenge;
    this.powNonce = powNonce;
    this.kind = kind;
    this.category = category;
  }

  /**
   * Returns this request with a proof of work.
   *
   * @param challenge prepared challenge
   * @param nonce accepted nonce
   * @return request carrying the proof of work
   */
  public SupportUploadRequest withProofOfWork(String challenge, String nonce) {
    // Unlike the bundle fields, challenge and nonce are checked without a name, so a null here
    // throws a NullPointerException with no message.
    return new SupportUploadRequest(bundleId, bundleSha256, bundleBytes, contactEmail,
        description, locale, appVersion, osName, osRelease,
        Objects.requireNonNull(challenge), Objects.requireNonNull(nonce), kind, category);
  }

  /**
   * Marks this upload as a feedback request.
   *
   * @param category accepted feedback category
   * @return feedback upload request
   */
  public SupportUploadRequest asFeedback(String category) {
    // Only "bug" or "suggestion" pass; anything else, including a different case such as "Bug",
    // throws before any copy is made.
    if (!FEEDBACK_CATEGORIES.contains(category)) {
      throw new IllegalArgumentException("Feedback category is invalid");
    }
    return new SupportUploadRequest(bundleId, bundleSha256, bundleBytes, contactEmail,
        description, locale, appVersion, osName, osRelease, powChallenge, powNonce,
        "feedback", category);
  }

  /**
   * Returns the finalized bundle identifier.
   *
   * @return uploaded bundle identifier
   */
  public String bundleId() {
    return bundleId;
  }

  /**
   * Returns the compressed bundle SHA-256.
   *
   * @return compressed SHA-256
   */
  public String bundleSha256() {
    return bundleSha256;
  }

  /**
   * Returns the exact compressed bundle size.
   *
   * @return finalized bundle bytes
   */
  public long bundleBytes() {
    return bundleBytes;
  }

  /**
   * Returns the optional reply address.
   *
   * @return contact e-mail, or {@code null} when not supplied
   */
  public String contactEmail() {
    return contactEmail;
  }

  /**
   * Returns the submission kind.
   *
   * @return upload kind
   */
  public String kind() {
    return kind == null ? "support" : kind;
  }

  /**
   * Returns the accepted feedback category.
   *
   * @return feedback category, or {@code null} for support uploads
   */
  public String category() {
    return category;
  }
}

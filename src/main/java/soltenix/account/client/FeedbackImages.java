/*
 * Defines where feedback screenshots may sit inside a bundle and what they may contain. path
 * builds the one allowed path for an image index and type, validPath and contentTypeOf recognize
 * such paths, and magicMatches checks a file's leading bytes against the declared type. The path
 * grammar, the extension map and MAX_IMAGES must stay in step, since the pattern hard-codes
 * indices 1 to 5 and the three extensions.
 */
package soltenix.account.client;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Path and content rules for feedback screenshots. */
public final class FeedbackImages {

  public static final String MANIFEST_KIND = "soltenix.feedback-bundle";

  /** Feedback upload category. */
  public static final String CATEGORY = "feedback";

  /** Maximum screenshots accepted per feedback message. */
  public static final int MAX_IMAGES = 5;

  /** Maximum size of one accepted screenshot (4 MiB). */
  public static final long MAX_IMAGE_BYTES = 4L * 1024 * 1024;

  /** Maximum total image bytes (16 MiB). */
  public static final long MAX_TOTAL_BYTES = 16L * 1024 * 1024;

  /** Accepted content type to extension. */
  public static final Map<String, String> EXTENSIONS =
      Map.of("image/png", "png", "image/jpeg", "jpg", "image/webp", "webp");

  /**
   * Group 1 is the index and group 2 the extension; matches() requires the whole path to fit, so
   * any prefix, suffix or index 0 or 6 is rejected.
   */
  private static final Pattern PATH =
      Pattern.compile("feedback/screenshots/([1-5])\\.(png|jpg|webp)");

  /**
   * The eight-byte PNG file signature, compared byte for byte in magicMatches.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

  private FeedbackImages() {}

  /**
   * Returns the single stored path an image index and type may use.
   *
   * @param index image index
   * @param contentType accepted image type
   * @return stored path
   */
  public static String path(int index, String contentType) {
    String extension = EXTENSIONS.get(contentType);
    // Index 0 or 6, or a type such as image/gif, throws; path(2, "image/jpeg") yields
    // feedback/screenshots/2.jpg, which validPath accepts.
    if (index < 1 || index > MAX_IMAGES || extension == null) {
      throw new IllegalArgumentException("Feedback image is invalid");
    }
    return "feedback/screenshots/" + index + "." + extension;
  }

  /**
   * Tests whether a path is one of the grammar's feedback image paths.
   *
   * @param path path to test
   * @return whether the path is accepted
   */
  public static boolean validPath(String path) {
    return path != null && PATH.matcher(path).matches();
  }

  /**
   * Returns the content type implied by a feedback image path without inspecting
   * the file itself.
   *
   * @param path path to test
   * @return content type, or {@code null} when the path is not feedback content
   */
  public static String contentTypeOf(String path) {
    Matcher matcher = path == null ? null : PATH.matcher(path);
    if (matcher == null || !matcher.matches()) {
      return null;
    }
    // Reverses the extension map by scanning its entries; the three extensions are distinct, so at
    // most one entry matches and "feedback/screenshots/3.jpg" gives image/jpeg.
    for (Map.Entry<String, String> type : EXTENSIONS.entrySet()) {
      if (type.getValue().equals(matcher.group(2))) {
        return type.getKey();
      }
    }
    return null;
  }

  /**
   * Tests whether the leading bytes match the declared accepted image type.
   *
   * @param contentType declared content type
   * @param bytes leading file bytes
   * @return whether the magic bytes match
   */
  public static boolean magicMatches(String contentType, byte[] bytes) {
    if (bytes == null || contentType == null) {
      return false;
    }
    switch (contentType) {
      case "image/png":
        if (bytes.length < PNG.length) {
          return false;
        }
        for (int index = 0; index < PNG.length; index++) {
          if (bytes[index] != PNG[index]) {
            return false;
          }
        }
        return true;
      case "image/jpeg":
        // Masking with 0xFF turns each signed byte into 0 to 255 so it can equal 0xFF or 0xD8;
        // without the mask these comparisons would always fail.
        return bytes.length >= 3
            && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 && (bytes[2] & 0xFF) == 0xFF;
      case "image/webp":
        // WebP files start with RIFF, then a four-byte length that this check skips, then WEBP, so
        // twelve bytes are needed.
        return bytes.length >= 12
            && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
            && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P';
      default:
        return false;
    }
  }

  /**
   * Returns the accepted feedback categories.
   *
   * @return feedback categories
   */
  public static List<String> categories() {
    return SupportUploadRequest.FEEDBACK_CATEGORIES;
  }
}

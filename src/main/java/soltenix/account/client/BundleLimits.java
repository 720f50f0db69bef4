/*
 * Reads a bundled JSON document once, when the class initializes, into an immutable map from
 * bundle kind to a set of size and count limits. Callers look up a kind through forKind and then
 * read the limits through the getters. Each kind's entry is validated on load, so a missing or
 * inconsistent value fails class initialization rather than surfacing later during an upload.
 */
package soltenix.account.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/** Loads the account bundle limits for each bundle kind. */
public final class BundleLimits {

  /** Bundled limit document. */
  public static final String RESOURCE = "/soltenix/account/client/bundle-limits.json";

  /**
   * Built during static initialization; a failure in load surfaces as an initialization error on
   * first use of the class, and the map is never replaced afterwards.
   */
  private static final Map<String, BundleLimits> KINDS = load();

  /** Maximum bytes in the compressed upload envelope. */
  private final long compressedBytes;
  /** Maximum declared bytes of one expanded archive entry. */
  private final long entryBytes;
  /** Maximum declared bytes of an expanded bundle. */
  private final long expandedBytes;
  /** Target compressed size, never above {@link #compressedBytes}. */
  private final long targetBytes;
  /** Maximum archive entries. */
  private final int entries;

  /**
   * Reads the five limits from one kind's JSON object; a missing or non-numeric key makes org.json
   * throw before the checks below run.
   */
  private BundleLimits(JSONObject value) {
    compressedBytes = value.getLong("compressedBytes");
    entryBytes = value.getLong("entryBytes");
    expandedBytes = value.getLong("expandedBytes");
    targetBytes = value.getLong("targetBytes");
    entries = value.getInt("entries");
    // Every limit must be positive, the expanded total must be at least one entry's size, and the
    // target must fit the envelope; for example compressedBytes 100 with targetBytes 120 is
    // rejected.
    if (compressedBytes < 1 || entryBytes < 1 || expandedBytes < entryBytes || targetBytes < 1
        || targetBytes > compressedBytes || entries < 1) {
      throw new IllegalStateException("Bundle limits are inconsistent");
    }
  }

  /**
   * Returns the limits for a bundle kind.
   *
   * @param kind bundle kind
   * @return shared bundle limits
   */
  public static BundleLimits forKind(String kind) {
    // One instance per kind is shared by all callers, which works because every field is final.
    BundleLimits limits = KINDS.get(kind);
    if (limits == null) {
      throw new IllegalArgumentException("Unknown bundle kind");
    }
    return limits;
  }

  /**
   * Returns the maximum bytes in the compressed upload envelope.
   *
   * @return maximum compressed bytes
   */
  public long compressedBytes() {
    return compressedBytes;
  }

  /**
   * Returns the maximum declared bytes of one expanded archive entry.
   *
   * @return maximum archive-entry bytes
   */
  public long entryBytes() {
    return entryBytes;
  }

  /**
   * Returns the maximum declared bytes of an expanded bundle.
   *
   * @return maximum expanded bundle bytes
   */
  public long expandedBytes() {
    return expandedBytes;
  }

  /**
   * Returns the maximum archive entries.
   *
   * @return maximum archive entries
   */
  public int entries() {
    return entries;
  }

  /**
   * Returns the target compressed size.
   *
   * @return upload target compressed bytes
   */
  public long targetBytes() {
    return targetBytes;
  }

  private static Map<String, BundleLimits> load() {
    try (InputStream input = BundleLimits.class.getResourceAsStream(RESOURCE)) {
      // getResourceAsStream returns null rather than throwing when the resource is absent from the
      // classpath.
      if (input == null) {
        throw new IllegalStateException("Bundle limits are missing");
      }
      JSONObject kinds = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8))
          .getJSONObject("kinds");
      Map<String, BundleLimits> result = new TreeMap<>();
      for (String kind : kinds.keySet()) {
        result.put(kind, new BundleLimits(kinds.getJSONObject(kind)));
      }
      // Map.copyOf yields an unmodifiable map whose iteration order is not the TreeMap's sorted
      // order.
      return Map.copyOf(result);
    } catch (IOException unreadable) {
      throw new IllegalStateException("Bundle limits are unreadable", unreadable);
    }
  }
}

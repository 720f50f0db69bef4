/*
 * A support, feedback or diagnostic upload as the service describes it: its chunking, received chunks and state.
 */
package soltenix.account.client;

import java.time.Instant;
import java.util.List;

/**
 * Chunked support upload.
 *
 * @param uploadId canonical upload UUID
 * @param uploadToken token for the chunk calls, {@code null} in a status reply
 * @param chunkBytes size of each chunk but the last
 * @param chunkCount number of chunks
 * @param received sorted indexes of the received chunks
 * @param expiresAt when the upload lapses
 * @param status upload state, {@code null} in a creation reply
 * @param ticketNumber ticket or report number, if any
 */
public record SupportUpload(
    String uploadId,
    String uploadToken,
    int chunkBytes,
    int chunkCount,
    List<Integer> received,
    Instant expiresAt,
    String status,
    String ticketNumber) {}

/*
 * The validated capability contract of a hosted-AI task: its size, token and image limits.
 */
package soltenix.account.client;

import java.util.List;

/**
 * Hosted-AI task capabilities.
 *
 * @param profile profile id
 * @param maxOutputTokens output token limit
 * @param maxRequestBytes request size limit
 * @param maxNormalizedInputBytes normalised input limit
 * @param inputModalities accepted input modalities
 * @param mediaTypes accepted inline image types
 * @param maxInlineImageBytes bytes per inline image, 0 without images
 * @param maxInlineImagesPerRequest images per request, 0 without images
 * @param maxInlineImageDimension image resize ceiling, 0 without images
 * @param maxNonImageNormalizedBytes normalised budget for non-image input
 * @param contextWindowTokens context window, 0 when not given
 */
public record AiTaskCapabilities(
    String profile,
    int maxOutputTokens,
    int maxRequestBytes,
    int maxNormalizedInputBytes,
    List<String> inputModalities,
    List<String> mediaTypes,
    int maxInlineImageBytes,
    int maxInlineImagesPerRequest,
    int maxInlineImageDimension,
    int maxNonImageNormalizedBytes,
    int contextWindowTokens) {}

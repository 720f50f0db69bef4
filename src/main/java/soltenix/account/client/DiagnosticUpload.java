/*
 * The result of registering a diagnostic upload: a new upload, or the report number of the same bundle sent before.
 */
package soltenix.account.client;

/**
 * Diagnostic upload or duplicate.
 *
 * @param upload new upload, or {@code null} for a duplicate
 * @param duplicateReportNumber earlier report number, or {@code null}
 */
public record DiagnosticUpload(SupportUpload upload, String duplicateReportNumber) {}

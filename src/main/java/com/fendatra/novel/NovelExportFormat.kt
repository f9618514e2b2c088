/*
 * Lists the export targets, each pairing a display label with the file extension and MIME type
 * used.
 */
package com.fendatra.novel

enum class NovelExportFormat(
    val label: String,
    val extension: String,
    val mimeType: String
) {
    TXT("TXT", "txt", "text/plain"),
    DOCX(
        "Word",
        "docx",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    ),
    PDF("PDF", "pdf", "application/pdf")
}

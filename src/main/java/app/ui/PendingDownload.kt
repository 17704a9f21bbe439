/*
 * Groups the four values describing one download request into a single immutable value.
 */
package app.ui

data class PendingDownload(
    val url: String,
    val userAgent: String,
    val contentDisposition: String,
    val mimeType: String
)

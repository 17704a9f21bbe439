/*
 * Starts WebView downloads for the main activity. It accepts only URLs that isAppPath approves,
 * and on API 28 and below it waits for storage permission before enqueueing.
 */
package app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.DownloadListener
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R

class WebDownloadListener(
    view: WebView,
    val activity: MainActivity
) : DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        // A URL that fails to parse, or that lies outside the app's paths, shows the
        // download-failed toast and stops here.
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        if (uri == null || !MainActivity.isAppPath(uri)) {
            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show()
            return
        }

        // url cannot be null at this point, because Uri.parse of null throws and runCatching turns
        // that into the early return. A blank MIME type becomes application/octet-stream.
        val pending = PendingDownload(
            url = url!!,
            userAgent = userAgent.orEmpty().ifBlank { activity.userAgent },
            contentDisposition = contentDisposition.orEmpty(),
            mimeType = mimeType.orEmpty()
                .ifBlank { "application/octet-stream" }
        )

        if (
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The download is parked on the activity until a permission answer arrives.
            // ActivityResultHandler kind 3 reads and clears pendingDownload when such an answer
            // comes, and enqueues it only on a grant.
            activity.pendingDownload = pending
            activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }

        activity.enqueueDownload(pending)
    }
}

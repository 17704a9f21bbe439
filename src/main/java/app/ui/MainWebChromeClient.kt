/*
 * Connects WebView browser events to MainActivity: page progress drives the progress bar, file
 * chooser and geolocation requests go through the activity's launchers, and permission requests
 * are posted to the UI thread. The file chooser and geolocation paths store their callbacks on the
 * activity (fileChooserCallback, geoOrigin, geoCallback), where they stay pending until something
 * answers them.
 */
package app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.tasks.PermissionGrantTask
import androidx.core.content.ContextCompat
import com.bririlix.minierp.MainActivity

class MainWebChromeClient(
    val activity: MainActivity
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        activity.binding.progressBar.progress = newProgress

        activity.binding.progressBar.visibility =
            if (newProgress in 1..99) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Any chooser still waiting is answered with null before it is replaced, so WebView is not
        // left holding an unanswered callback.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = filePathCallback

        return try {
            // When WebView supplies no parameters, this falls back to an ACTION_OPEN_DOCUMENT
            // picker for any openable type.
            val intent = fileChooserParams?.createIntent()
                ?: Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }

            // The chooser intent goes to the activity's locationPermissionLauncher, and returning
            // true tells WebView that its callback will be answered later.
            activity.locationPermissionLauncher.launch(intent)
            true
        } catch (e: ActivityNotFoundException) {
            // If no app can handle the intent, the stored callback is dropped and false is
            // returned, so WebView treats the chooser as not opened.
            activity.fileChooserCallback = null
            false
        }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // PermissionGrantTask runs on the UI thread with the request and the constant 1.
        activity.runOnUiThread(
            PermissionGrantTask(request, 1)
        )
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // A missing origin or callback is denied if a callback exists, and the decision is not
        // retained.
        if (origin == null || callback == null) {
            callback?.invoke(origin, false, false)
            return
        }

        // Origins rejected by MainActivity.isTrustedAppUri are refused.
        if (!MainActivity.isTrustedAppUri(
                Uri.parse(origin)
            )
        ) {
            callback.invoke(origin, false, false)
            return
        }

        // Either fine or coarse location is enough.
        val hasPermission =
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        if (hasPermission) {
            // The grant applies to this request only, because the final false keeps WebView from
            // remembering it.
            callback.invoke(origin, true, false)
        } else {
            // The origin and callback are parked on the activity while both location permissions
            // are requested through fileChooserLauncher.
            activity.geoOrigin = origin
            activity.geoCallback = callback
            activity.fileChooserLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }
}

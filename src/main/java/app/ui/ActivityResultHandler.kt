/*
 * Handles the main activity's launcher results, branching on kind. Each branch casts the result
 * unchecked, so kind must match the launcher: 0 and 2 take permission maps, 1 and 3 take booleans,
 * and the rest take ActivityResult. Request state parked on the activity is cleared once it has
 * been read, so a later result cannot answer the same request twice.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.speech.RecognizerIntent
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.bririlix.minierp.BackgroundLocationService
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import org.json.JSONObject

class ActivityResultHandler(
    val activity: MainActivity,
    val kind: Int
) : ActivityResultCallback<Any?> {
    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                val granted = result as Map<*, *>
                // Location is granted to the page if either fine or coarse access was allowed. A
                // permission missing from the map counts as denied, because only an exact true
                // passes.
                val fine = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true
                val coarse = granted[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                val origin = activity.geoOrigin
                val callback = activity.geoCallback
                // Both fields are cleared before the callback runs, so a repeated result finds
                // nothing to answer.
                activity.geoOrigin = null
                activity.geoCallback = null
                if (origin != null && callback != null) {
                    callback.invoke(origin, fine || coarse, false)
                }
            }
            1 -> {
                val r = result as Boolean
                if (r) {
                    // On a grant, the periodic and the immediate schedules are both set up before
                    // notification registration starts.
                    NotificationHelper.schedulePeriodic(activity)
                    NotificationHelper.scheduleNow(activity)
                    PushRegistry.registerAsync(activity)
                } else {
                    Toast.makeText(
                        activity,
                        "اجازه اعلان فعال نشد؛ از تنظیمات گوشی اعلان\u200cهای پورتال را روشن کنید.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Continue only when tracking was requested or location access is already allowed.
                if (!activity.notificationPermissionRequested && !BackgroundLocationService.hasLocationPermissions(activity)) {
                    return
                }
                // The flag is reset here, so a later notification result with no new tracking
                // request stops at the check above unless location is already allowed.
                activity.notificationPermissionRequested = false
                if (r) {
                    BackgroundLocationService.startIfAllowed(activity)
                    // A null message reports success to the page; on denial, tracking is stopped
                    // and the reason is sent instead.
                    activity.dispatchBackgroundLocationEvent(null)
                } else {
                    BackgroundLocationService.stopBackgroundLocation(activity)
                    activity.dispatchBackgroundLocationEvent(
                        "برای ثبت شفاف موقعیت شیفت، اعلان باید فعال باشد. ثبت موقعیت فعال نشد."
                    )
                }
            }
            2 -> {
                val grants = result as Map<*, *>
                // Only fine location counts here, so coarse access alone is treated as a refusal.
                if (grants[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                    activity.requestLocationAccess()
                } else {
                    activity.dispatchBackgroundLocationEvent(
                        "برای ثبت موقعیت شیفت، «موقعیت دقیق» باید مجاز باشد."
                    )
                }
            }
            3 -> {
                val granted = result as Boolean
                val pending = activity.pendingDownload
                // The pending download is cleared whatever the answer is, and with no pending
                // download the result is ignored without a message.
                activity.pendingDownload = null
                when {
                    granted && pending != null -> activity.enqueueDownload(pending)
                    pending != null -> Toast.makeText(
                        activity,
                        R.string.download_failed,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            4 -> {
                val activityResult = result as ActivityResult
                val callback = activity.fileChooserCallback
                if (callback != null) {
                    val uris = WebChromeClient.FileChooserParams
                        .parseResult(activityResult.resultCode, activityResult.data)
                    callback.onReceiveValue(uris)
                    // The callback is cleared after delivery, so the same chooser is answered only
                    // once.
                    activity.fileChooserCallback = null
                }
            }
            else -> {
                val activityResult = result as ActivityResult
                if (activityResult.resultCode != Activity.RESULT_OK) {
                    activity.dispatchVoiceError("مکالمه صوتی لغو شد.")
                } else {
                    val text = activityResult.data
                        ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                        ?.firstOrNull()?.trim().orEmpty()
                    if (text.isBlank()) {
                        activity.dispatchVoiceError("صدای قابل تشخیصی دریافت نشد.")
                    } else {
                        // Encoding through JSONObject escapes quotes and backslashes. Text such as
                        // say "hi" becomes {"text":"say \"hi\""} and sits in the script as a valid
                        // object literal.
                        val event = JSONObject().put("text", text).toString()
                        val script = "window.dispatchEvent(new CustomEvent('minilomezh:voice-result',{detail:$event}));"
                        val binding = activity.binding
                        if (binding != null && !activity.destroyed) {
                            binding.webView.evaluateJavascript(script, null)
                        }
                    }
                }
            }
        }
    }
}

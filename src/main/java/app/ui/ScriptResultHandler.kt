/*
 * Processes the result of a script evaluated in the WebView, expecting a JSON array of an account
 * name and a location flag. The result is acted on only while the page still shows the same URL
 * and biometrics are available. When the account differs from the saved one, it drops location
 * tracking, push registration and account-bound preferences. After that it either starts a fresh
 * notification registration by reading a CSRF value, or re-arms notifications, push and location.
 * Finally it schedules a PurchaseResultTask.
 */
package app.ui

import android.webkit.ValueCallback
import androidx.work.WorkManager
import app.tasks.PurchaseResultTask
import com.bririlix.minierp.BackgroundLocationService
import com.bririlix.minierp.MainActivity
import org.json.JSONArray

class ScriptResultHandler(
    private val activity: MainActivity,
    private val url: String
) : ValueCallback<Any?> {
    override fun onReceiveValue(value: Any?) {
        val json = value as String
        // Text that is not a JSON array ends processing silently.
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return
        val account = array.optString(0)
        // A result that arrives after the WebView has moved to another URL is discarded, so state
        // is never applied to the wrong page.
        if (account.isBlank() || activity.binding.webView.url != url || !activity.biometricAvailable) return
        // For example, ["anna", true] sets the flag, while a missing second element yields false.
        activity.locationPermissionRequested = array.optBoolean(1)
        // The default of "" counts as a change, because a blank account has already returned
        // above.
        val savedAccount = activity.prefs.getString("credential_account", "")
        // A different account signed in: drop everything tied to the previous one
        if (savedAccount != account) {
            BackgroundLocationService.stopBackgroundLocation(activity)
            PushRegistry.unregister(activity)
            WorkManager.getInstance(activity).cancelUniqueWork("minilomezh-event-notifications")
            WorkManager.getInstance(activity).cancelUniqueWork("minilomezh-event-notifications-now")
            activity.prefs.edit()
                .remove("biometric_token").remove("biometric_user")
                .remove("notification_token").remove("notification_app_version")
                .remove("biometric_offer_declined")
                .putString("credential_account", account).apply()
            activity.biometricPromptShown = false
        }
        // Location tracking is stopped whenever the page no longer reports the location flag, even
        // for the same account.
        if (!activity.locationPermissionRequested) BackgroundLocationService.stopBackgroundLocation(activity)
        val currentToken = activity.prefs.getString("notification_token", null) ?: ""
        val registeredVersion = activity.prefs.getString("notification_app_version", null) ?: ""
        // Registration is redone when no token is stored or the stored version differs from
        // "1.0.1".
        if (currentToken.isBlank() || registeredVersion != "1.0.1") {
            // A stale token is removed only if one exists, so the next check sees a blank token.
            if (!currentToken.isBlank()) activity.prefs.edit()
                .remove("notification_token").remove("notification_app_version").apply()
            // The script returns the body's csrf data attribute, or '' when the attribute is
            // absent.
            activity.binding.webView.evaluateJavascript("document.body?.dataset?.csrf || ''", ValueReceiver(activity, 2) as ValueCallback<String>)
        } else {
            PushRegistry.resetBinding(activity)
            NotificationHelper.schedulePeriodic(activity)
            NotificationHelper.scheduleNow(activity)
            PushRegistry.registerAsync(activity)
            BackgroundLocationService.startIfAllowed(activity)
        }
        // The follow-up for this URL and account runs 700 ms later on the main handler.
        activity.mainHandler.postDelayed(PurchaseResultTask(activity, url, account, 1), 700L)
    }
}

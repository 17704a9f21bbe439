/*
 * Exposes device, login, notification, location and print actions to page JavaScript. Every method
 * first checks biometricAvailable, which MiniWebViewClient sets on each page start to whether the
 * URL is an app path. When the flag is false, actions are dropped and queries return an empty JSON
 * object or false. Actions are posted to the main handler because JavaScript interface calls
 * arrive on a WebView background thread.
 */
package app.ui

import android.webkit.JavascriptInterface
import com.bririlix.minierp.BackgroundLocationService
import com.bririlix.minierp.MainActivity
import org.json.JSONObject

internal class DeviceBridge(private val activity: MainActivity) {
    /**
     * Copies selected fields from buildDeviceInfo under camelCase keys and adds a fixed platform
     * name and the store name. getString throws if any of those keys is missing.
     */
    @JavascriptInterface fun getInfo() = if (activity.biometricAvailable) activity.buildDeviceInfo().let { JSONObject().put("id", it.getString("id")).put("platform", "MINILOMEZH_ANDROID").put("osVersion", it.getString("os_version")).put("appVersion", it.getString("app_version")).put("manufacturer", it.getString("manufacturer")).put("model", it.getString("model")).put("storeProvider", activity.storeName).toString() } else "{}"
    @JavascriptInterface fun enableBiometricLogin() { if (activity.biometricAvailable) activity.mainHandler.post(ActivityActionTask(activity, 9)) }
    @JavascriptInterface fun authenticateForLogin() { if (activity.biometricAvailable) activity.mainHandler.post(ActivityActionTask(activity, 6)) }
    /**
     * ready needs both biometric enrollment and a non-blank stored biometric_token; userLabel
     * falls back to an empty string.
     */
    @JavascriptInterface fun biometricState() = if (activity.biometricAvailable) JSONObject().put("ready", activity.isBiometricEnrolled() && !activity.prefs.getString("biometric_token", null).isNullOrBlank()).put("userLabel", activity.prefs.getString("biometric_user", "") ?: "").toString() else "{}"
    @JavascriptInterface fun openOfficePortal() { if (activity.biometricAvailable) activity.mainHandler.post(ActivityActionTask(activity, 4)) }
    @JavascriptInterface fun requestNotificationPermission() { if (activity.biometricAvailable) activity.mainHandler.post(ActivityActionTask(activity, 5)) }
    /**
     * Short-circuits to false without notifying when the flag is off or eventId is zero or
     * negative. The target URL is sanitized before it is passed on.
     */
    @JavascriptInterface fun showEventNotification(eventId: Int, title: String, body: String, targetUrl: String): Boolean = activity.biometricAvailable && eventId > 0 && NotificationHelper.notifyIfNew(activity, eventId, title, body, NotificationHelper.sanitizeTargetUrl(targetUrl))
    @JavascriptInterface fun requestBackgroundLocation() { if (activity.biometricAvailable) activity.mainHandler.post(ActivityActionTask(activity, 7)) }
    @JavascriptInterface fun stopBackgroundLocation() { if (activity.biometricAvailable) activity.mainHandler.post(ActivityActionTask(activity, 3)) }
    @JavascriptInterface fun backgroundLocationState() = if (activity.biometricAvailable) { BackgroundLocationService.startIfAllowed(activity); BackgroundLocationService.statusJson(activity).toString() } else "{}"
    @JavascriptInterface fun releasePageTouch() { if (activity.biometricAvailable) activity.mainHandler.post(ActivityActionTask(activity, 8)) }
    @JavascriptInterface fun completeAuthenticatedLogin(homeUrl: String) { if (activity.biometricAvailable) activity.mainHandler.post(ActivityTask(activity, homeUrl, 12)) }
    @JavascriptInterface fun printCurrentPage(title: String) { if (activity.biometricAvailable) activity.mainHandler.post(ActivityTask(activity, title, 13)) }
}

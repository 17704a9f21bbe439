/*
 * Decides which URLs the WebView loads itself, which are rewritten to a normalized app URL, and
 * which go to an external app. On page start it stores in biometricAvailable whether the page is
 * an app path, and on a logout URL it clears stored login, notification and location state. On
 * page finish for app pages it patches the page script, marks secure access ready on non-public
 * pages and reads account data back.
 */
package app.ui

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.work.WorkManager
import com.bririlix.minierp.BackgroundLocationService
import com.bririlix.minierp.MainActivity
import java.util.Locale
import web.UrlGuard

internal class MiniWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A request without a URL is blocked by returning true.
        val uri = request?.url ?: return true
        // Only main-frame app URLs are normalized. If normalization changes the URL, the fixed one
        // is loaded and the original is cancelled; an unchanged URL continues below.
        if (request.isForMainFrame && MainActivity.isAppPath(uri)) {
            val fixed = UrlGuard.sanitize(uri.toString(), "https://erp.company.example/minilomezh/solar/dashboard.php")
            if (fixed != uri.toString()) { view?.loadUrl(fixed); return true }
        }
        // Returning false lets the WebView load app and team URLs itself. Everything else opens
        // externally and its WebView load is cancelled.
        if (MainActivity.isAppPath(uri) || activity.isTeamUri(uri)) return false
        activity.openExternalUri(uri)
        return true
    }
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = url?.let(Uri::parse)?.let { uri ->
        if (MainActivity.isAppPath(uri)) {
            val fixed = UrlGuard.sanitize(uri.toString(), "https://erp.company.example/minilomezh/solar/dashboard.php")
            if (fixed != uri.toString()) { view?.loadUrl(fixed); return true }
        }
        // Evaluates to false for app paths without checking the team rule. Otherwise it opens the
        // URL externally and returns true, unless it is a team URI, which returns false and loads
        // in place.
        !MainActivity.isAppPath(uri) && !activity.isTeamUri(uri).also { if (!it) activity.openExternalUri(uri) }
    } ?: true
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Set on every page start, so the bridges switch on or off as soon as navigation begins,
        // before the page finishes.
        activity.biometricAvailable = url?.let(Uri::parse)?.let { MainActivity.isAppPath(it) } == true
        activity.binding.errorView.visibility = View.GONE
        val leavingSession = listOf("/minilomezh/logout.php", "/minilomezh/solar/logout.php")
            .contains(url?.let { Uri.parse(it).path })
        // On either logout path, push registration, location tracking and stored biometric and
        // notification values are cleared, and both event-notification works are cancelled.
        if (leavingSession) {
            PushRegistry.unregister(activity)
            WorkManager.getInstance(activity).cancelUniqueWork("minilomezh-event-notifications")
            WorkManager.getInstance(activity).cancelUniqueWork("minilomezh-event-notifications-now")
            BackgroundLocationService.stopBackgroundLocation(activity)
            activity.getSharedPreferences("minilomezh_secure_access", android.content.Context.MODE_PRIVATE)
                .edit()
                .putBoolean("biometric_ready", false)
                .apply()
            activity.prefs.edit()
                .remove("biometric_token")
                .remove("biometric_user")
                .remove("notification_token")
                .remove("notification_app_version")
                .apply()
        }
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (url != null && activity.isTeamUri(Uri.parse(url))) activity.resetOverlays()
        if (url != null && MainActivity.isAppPath(Uri.parse(url))) {
            activity.resetOverlays()
            view?.evaluateJavascript("(()=>{document.documentElement.classList.remove('mini-ios-launch-active','mini-ios-launch-leaving');document.body?.classList.remove('nav-open','notification-open');document.getElementById('miniIosLaunch')?.remove();window.print=()=>{Promise.resolve(document.fonts?.ready).then(()=>window.MiniBririlixDevice.printCurrentPage(document.title));};})()", null)
            val appUri = Uri.parse(url)
            val path = appUri.path.orEmpty()
            val portalView = appUri.getQueryParameter("view").orEmpty().lowercase(Locale.ROOT)
            // For example, /minilomezh/index.php?view=Login lowercases to login and counts as
            // dashboard, while view=orders does not.
            val dashboard = path in listOf("/minilomezh/", "/minilomezh/index.php") &&
                    (portalView.isEmpty() || portalView in listOf("login", "register", "privacy"))
            val publicPage = path in listOf(
                "/minilomezh/login.php", "/minilomezh/register.php", "/minilomezh/privacy.php",
                "/minilomezh/logout.php",
                "/minilomezh/solar/login.php", "/minilomezh/solar/register.php", "/minilomezh/solar/privacy.php",
                "/minilomezh/solar/logout.php", "/minilomezh/solar/portal.php"
            )
            // Only non-public pages under /minilomezh/ set biometric_ready and read the body's
            // data-account and data-shift-location. The script returns the account string and
            // whether shiftLocation equals 1 to ScriptResultHandler.
            if (path.startsWith("/minilomezh/") && !dashboard && !publicPage) {
                activity.getSharedPreferences("minilomezh_secure_access", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("biometric_ready", true)
                    .apply()
                activity.binding.webView.evaluateJavascript("[document.body?.dataset?.account || '',document.body?.dataset?.shiftLocation === '1']", ScriptResultHandler(activity, url) as ValueCallback<String>)
            }
            activity.mainHandler.postDelayed(ActivityActionTask(activity, 10), 250)
        }
    }
    @Suppress("DEPRECATION")
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) { super.onReceivedError(view, request, error); if (request?.isForMainFrame == true) activity.showErrorView() }
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) { handler?.cancel(); activity.showErrorView() }
}

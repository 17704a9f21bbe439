/*
 * Runs the web application inside one WebView and links it to native device features: biometric
 * sign-in, in-app billing, background location with a disclosure dialog, text-to-speech, file
 * downloads and push notifications. Every address that gets loaded, posted to or redirected to
 * first passes through UrlGuard.sanitize, isAppPath or resolveRedirectPath, which limit it to
 * HTTPS paths on the app host. Native results go back to the page as window CustomEvents, built as
 * JavaScript and always run on the main thread through mainHandler. Billing state is shared by
 * connectBilling, scheduleRetry, handlePurchaseRequest and onDestroy through volatile flags, a
 * retry counter and a connection generation number.
 */
package com.bririlix.minierp

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.print.PrintJob
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.widget.Toast
import android.animation.ObjectAnimator

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.WindowCompat
import androidx.activity.result.contract.ActivityResultContracts

import billing.ConnectionListener

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import app.ui.ActivityStringCallback
import app.ui.ActivityCallback2
import app.ui.ActivityResultHandler
import app.ui.ActivityTask
import app.ui.ActivityActionTask
import app.ui.ValueReceiver
import app.ui.WebDownloadListener
import app.ui.MainWebChromeClient
import app.ui.MiniWebViewClient
import app.ui.BackPressHandler
import app.ui.PaymentManager
import app.ui.PurchaseBridge
import app.ui.PostRunnableAction
import app.ui.BiometricAuthCallback
import app.ui.PurchaseVerifyCallback
import app.ui.PurchaseDoneCallback
import app.ui.DeviceBridge
import app.ui.PermissionDialogClickListener
import app.ui.MainDialogDismissListener
import app.ui.PendingDownload
import app.ui.NotificationHelper
import app.ui.PurchaseQueryHandler
import app.ui.PushRegistry
import app.ui.ButtonClickListener
import app.ui.SubscriptionsCallback
import app.ui.PurchaseRequestTask
import app.ui.SubscribedProductsHandler
import app.ui.TtsInitListener
import app.ui.SpeechBridge
import app.ui.SafeBrowsingHelper

import databinding.ActivityMainBinding

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

import web.UrlGuard

/**
 * Most fields below are shared state that the helper callbacks receive through the `this`
 * argument. The `destroyed` flag guards work that may finish after the activity is gone.
 */
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    /**
     * Pending file-chooser result for the page. onDestroy completes it with null, so the page is
     * never left waiting on a dead activity.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    var geoOrigin: String? = null
    /**
     * Pending geolocation request. onDestroy answers it with a denial (not allowed, not retained)
     * before clearing both fields.
     */
    var geoCallback: GeolocationPermissions.Callback? = null
    var pendingDownload: PendingDownload? = null
    /**
     * These three flags are volatile because billing callbacks and executor tasks may read or
     * write them outside the main thread.
     */
    @JvmField
    @Volatile var billingReady = false
    @JvmField
    @Volatile var billingConnecting = false
    @JvmField
    @Volatile var purchaseBusy = false
    /**
     * Raw purchase JSON kept while billing connects. scheduleRetry drops it after three failed
     * attempts, and onDestroy also clears it.
     */
    @JvmField
    var pendingPurchasePayload: String? = null
    /**
     * Reset to 0 by each new purchase request. scheduleRetry stops once it reaches 3.
     */
    @JvmField
    var retryCount = 0
    /**
     * Incremented by every connectBilling call and by onDestroy. Each connection callback is built
     * with the value current at connect time.
     */
    @JvmField
    var connectionGeneration = 0
    /**
     * Prevents scheduleRetry from posting a second delayed retry while one is still queued.
     */
    @JvmField
    var retryScheduled = false
    @JvmField
    var destroyed = false
    /**
     * Target URL taken from the launching intent. loadHome uses it once and then clears it.
     */
    var pendingTargetUrl: String? = null
    /**
     * Timestamp of the latest load start, from elapsedRealtime. The spinner sets it only if it is
     * still zero.
     */
    var loadStartTime: Long = 0
    var spinnerAnimator: ObjectAnimator? = null
    var printJob: PrintJob? = null
    /**
     * Becomes true once resetOverlays removes the loading overlay from its parent. After that,
     * loadHome shows the WebView directly instead of the overlay.
     */
    var overlayDetached = false
    var notificationPermissionRequested = false
    var locationPermissionRequested = false
    @JvmField
    var textToSpeech: TextToSpeech? = null
    /**
     * While ttsReady is false, speak keeps only the most recent text in pendingSpeech, overwriting
     * any earlier one.
     */
    @JvmField
    var ttsReady = false
    @JvmField
    var pendingSpeech: String? = null
    @JvmField
    @Volatile var biometricAvailable = false
    /**
     * biometricPromptShown limits the enrollment offer to once per activity unless forced.
     * biometricAuthInProgress blocks a second prompt while one is open.
     */
    var biometricPromptShown = false
    var biometricAuthInProgress = false
    /**
     * Every evaluateJavascript call in this class is posted through this main-looper handler, so
     * background threads can dispatch page events. onDestroy removes all its pending callbacks.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single thread, so network tasks run one at a time in the order they were submitted.
     * onDestroy calls shutdownNow on it.
     */
    @JvmField
    val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Compared with the upper-cased "provider" field of each purchase request. Any other provider
     * is rejected.
     */
    val storeName = "CAFE_BAZAAR"
    val billingManager: PaymentManager by lazy(ActivityCallback2(this, 4) as () -> PaymentManager)
    /**
     * Default value until onCreate replaces it with the WebView's own user agent plus the same
     * suffix. postJson sends it, so native requests match the WebView's.
     */
    var userAgent = "MiniBririlixVertical/solar MiniBririlixAndroid/1.0.1 Bazaar"
    /**
     * lastDisclosureAccount stops the dialog from reappearing for the same account within this
     * activity. lastCheckedAccount makes the stored-consent check run once per account change.
     */
    var lastDisclosureAccount = ""
    var lastCheckedAccount = ""
    val prefs: SharedPreferences by lazy(ActivityCallback2(this, 5) as () -> SharedPreferences)

    val locationPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 4)::onActivityResult)

    val speechLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 5)::onActivityResult)

    val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ActivityResultHandler(this, 0)::onActivityResult)

    val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityResultHandler(this, 1)::onActivityResult)

    @JvmField
    val shiftLocationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ActivityResultHandler(this, 2)::onActivityResult)

    val storagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityResultHandler(this, 3)::onActivityResult)

    /**
     * Parses with java.net.URI and requires all of these: the https scheme (any case), exactly the
     * team host, no user-info part, and either no port or port 443. For example, an address with
     * "user@" before the host, or with port 8443, returns false. A string that cannot be parsed
     * also returns false.
     */
    fun isTeamUri(uri: Uri): Boolean {
        val parsed = runCatching { URI(uri.toString()) }.getOrNull()
        return parsed != null && parsed.scheme.equals("https", ignoreCase = true) &&
            parsed.host.equals("team.company.example", ignoreCase = true) &&
            parsed.rawUserInfo == null && setOf(-1, 443).contains(parsed.port)
    }

    fun openExternalUri(uri: Uri) {
        // Only https, mailto and tel links are handed to other apps; any other scheme is ignored
        // without feedback. The comparison is case-sensitive.
        if (setOf("https", "mailto", "tel").contains(uri.scheme)) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                // Shown when no installed app can handle the link, instead of letting the
                // exception crash the activity.
                Toast.makeText(this, R.string.no_app_to_open_link, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Stops the spinner and hides both the overlay and the WebView, leaving only the error view
     * with its retry button.
     */
    fun showErrorView() {
        spinnerAnimator?.cancel()
        binding.loadingOverlay.visibility = View.GONE
        binding.webView.visibility = View.INVISIBLE
        binding.errorView.visibility = View.VISIBLE
    }

    fun loadHome() {
        binding.errorView.visibility = View.GONE
        // Once the overlay is detached it can no longer cover the WebView. The WebView is then
        // made visible and interactive right away; otherwise the overlay covers it until loading
        // finishes.
        if (overlayDetached || binding.loadingOverlay.parent == null) {
            binding.webView.visibility = View.VISIBLE
            binding.webView.isClickable = true
            binding.webView.isFocusableInTouchMode = true
        } else {
            binding.loadingOverlay.alpha = 1f
            binding.loadingOverlay.visibility = View.VISIBLE
            binding.webView.visibility = View.INVISIBLE
        }

        loadStartTime = SystemClock.elapsedRealtime()
        spinnerAnimator_start()
        // The pending notification target wins over the login page. Either one goes through
        // UrlGuard.sanitize with the dashboard URL as its second argument.
        val target = UrlGuard.sanitize(
            pendingTargetUrl ?: "https://erp.company.example/minilomezh/solar/login.php",
            "https://erp.company.example/minilomezh/solar/dashboard.php"
        )
        // Cleared before loading, so a later retry or reload starts from the login page, not the
        // old target.
        pendingTargetUrl = null
        binding.webView.loadUrl(target)
    }

    fun spinnerAnimator_start() {
        // Keeps the start time from an earlier loadHome call if there was one, so the measured
        // load time covers the whole load.
        if (loadStartTime == 0L) loadStartTime = SystemClock.elapsedRealtime()
        // The earlier animator is cancelled first; otherwise repeated calls would stack endless
        // rotations on the same logo view.
        spinnerAnimator?.cancel()
        spinnerAnimator = ObjectAnimator.ofFloat(binding.loadingLogo, View.ROTATION, 0f, 360f).apply {
            duration = 1450L
            interpolator = LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    fun dispatchBackgroundLocationEvent(message: String?) {
        val payload = BackgroundLocationService.statusJson(this).apply {
            // The message key is added only when the message is not null or blank, so the page can
            // tell a plain status update from one with text.
            if (message.isNullOrBlank().not()) put("message", message)
        }
        // The JSON payload is placed directly as an object literal in the event detail, so the
        // page receives it as an object, not a string.
        val js = "window.dispatchEvent(new CustomEvent('minilomezh:background-location',{detail:$payload}));"
        mainHandler.post { binding.webView.evaluateJavascript(js, null) }
    }

    /**
     * Returns true only when the dialog is actually shown. It returns false when the activity is
     * destroyed, the biometricAvailable or locationPermissionRequested flag is false, or the
     * account is blank.
     */
    fun maybeShowLocationDisclosure(account: String, force: Boolean): Boolean {
        if (destroyed || !biometricAvailable || !locationPermissionRequested || account.isBlank()) return false
        // The first time an account is seen without force: if the stored disclosure account
        // matches and location permissions are already granted, tracking is re-enabled and the
        // service started without asking again.
        if (!force && lastCheckedAccount != account) {
            lastCheckedAccount = account
            if (prefs.getString("location_disclosure_account", "") == account &&
                BackgroundLocationService.hasLocationPermissions(this)) {
                BackgroundLocationService.setTrackingEnabled(true, this)
                BackgroundLocationService.startIfAllowed(this)
            }
        }
        // Without force, no dialog appears when tracking is already on or when this account was
        // already disclosed in this session or in preferences. With force, the dialog is always
        // shown.
        if (!force && (BackgroundLocationService.isTrackingEnabled(this) || lastDisclosureAccount == account ||
                prefs.getString("location_disclosure_account", "") == account)) return false
        lastDisclosureAccount = account
        // Overlays are cleared first so the dialog sits over a visible, interactive WebView, not
        // the loading screen.
        resetOverlays()
        // The accept button passes the account to PermissionDialogClickListener. Dismissing the
        // dialog in any way goes to MainDialogDismissListener.
        MaterialAlertDialogBuilder(this).setTitle("\u0645\u0648\u0642\u0639\u06cc\u062a \u062f\u0631 \u0633\u0627\u0639\u0627\u062a \u0634\u06cc\u0641\u062a")
            .setMessage(
                "\u062d\u0636\u0648\u0631 \u0648 \u062d\u0642\u0648\u0642 \u062f\u0631 \u0637\u0648\u0644 \u0634\u06cc\u0641\u062a \u062a\u062e\u0635\u06cc\u0635\u200c\u06cc\u0627\u0641\u062a\u0647\u060c \u0647\u0631 \u06f1\u06f0 \u062f\u0642\u06cc\u0642\u0647 \u0645\u0648\u0642\u0639\u06cc\u062a \u062f\u0642\u06cc\u0642 \u0634\u0645\u0627 \u0631\u0627 \u0628\u0631\u0627\u06cc \u0645\u062f\u06cc\u0631 \u0634\u0631\u06a9\u062a \u062b\u0628\u062a \u0645\u06cc\u200c\u06a9\u0646\u062f\u061b \u062d\u062a\u06cc \u0648\u0642\u062a\u06cc \u0635\u0641\u062d\u0647 \u062e\u0627\u0645\u0648\u0634 \u06cc\u0627 \u0627\u067e \u062f\u0631 \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0627\u0633\u062a. \u0642\u0628\u0644 \u0648 \u0628\u0639\u062f \u0627\u0632 \u0634\u06cc\u0641\u062a \u0645\u0648\u0642\u0639\u06cc\u062a \u062f\u0648\u0631\u0647\u200c\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0645\u06cc\u200c\u0634\u0648\u062f. \u067e\u0633 \u0627\u0632 \u062a\u0623\u06cc\u06cc\u062f \u0645\u062c\u0648\u0632 \u06af\u0648\u0634\u06cc\u060c \u062b\u0628\u062a \u062e\u0648\u062f\u06a9\u0627\u0631 \u0622\u063a\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u0627\u0639\u0644\u0627\u0646 \u0622\u0646 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0645\u06cc\u200c\u0645\u0627\u0646\u062f. \u0645\u062c\u0648\u0632 \u0631\u0627 \u0627\u0632 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u06af\u0648\u0634\u06cc \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0644\u063a\u0648 \u06a9\u0646\u06cc\u062f."
            ).setPositiveButton(
                "\u0627\u062f\u0627\u0645\u0647 \u0648 \u0628\u0631\u0631\u0633\u06cc \u0645\u062c\u0648\u0632",
                PermissionDialogClickListener(this, account, 0)
            ).setOnDismissListener(MainDialogDismissListener(this)).show()
        return true
    }

    fun startBiometricLogin() {
        // A missing preference is read as an empty string. A blank token sends a failure event to
        // the page and wipes stored biometric state and cookies instead of prompting.
        val token = prefs.getString("biometric_token", null).orEmpty()
        if (token.isBlank()) {
            dispatchBiometricEvent(getString(R.string.biometric_login_failed), false)
            clearBiometricCredentials()
            return
        }
        // The network exchange for the token runs on the single background thread, never on the
        // main thread.
        backgroundExecutor.execute(ActivityTask(this, token, 4))
    }

    fun dispatchBiometricEvent(message: String?, ok: Boolean) {
        // Page event detail has the shape {ok, error}; the message goes in the "error" field even
        // when the event reports success.
        val detail = JSONObject().put("ok", ok).put("error", message)
        val js = "window.dispatchEvent(new CustomEvent('minilomezh:biometric',{detail:${detail}}));"
        mainHandler.post { binding.webView.evaluateJavascript(js, null) }
    }

    fun maybeBiometricLogin(force: Boolean) {
        // The enrollment offer needs the biometricAvailable flag, an enrolled weak biometric, and
        // no stored token. Once a token exists, this method never offers again.
        if (!biometricAvailable || !isBiometricEnrolled()) return
        if (!prefs.getString("biometric_token", null).isNullOrBlank()) return
        if (!force && (biometricPromptShown || prefs.getBoolean("biometric_offer_declined", false))) return
        biometricPromptShown = true
        // Reads the CSRF token from the page body's data attribute, giving an empty string when it
        // is missing. ValueReceiver receives the JavaScript result.
        binding.webView.evaluateJavascript("document.body?.dataset?.csrf || ''", ValueReceiver(this, 1) as ValueCallback<String>)
    }

    @Throws(IOException::class, JSONException::class)
    fun postJson(path: String, payload: JSONObject, csrf: String): JSONObject {
        // The path is resolved against the login URL. For example, "api/x.php" lands in the same
        // directory as the login page, and "/platform/x.php" keeps the host. A full URL to another
        // host replaces the base and fails the next check with IllegalArgumentException.
        val endpoint = URL(URL("https://erp.company.example/minilomezh/solar/login.php"), path)
        require(isAppPath(Uri.parse(endpoint.toString()))) { "نشانی سرویس معتبر نیست." }
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 20000
            doOutput = true
            // Redirects are not followed. A 3xx response therefore reads from the error stream,
            // which may be empty, and ends in the blank-body check below.
            instanceFollowRedirects = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            // The CSRF header is sent only when a token was given; the WebView's cookies for the
            // endpoint go with it, so the request shares the page's session.
            if (csrf.isNotBlank()) setRequestProperty("X-CSRF-Token", csrf)
            setRequestProperty("User-Agent", userAgent)
            CookieManager.getInstance().getCookie(endpoint.toString())?.let {
                setRequestProperty("Cookie", it)
            }
        }
        connection.outputStream.use { stream ->
            stream.write(payload.toString().toByteArray(Charsets.UTF_8))
        }
        // Reading responseCode sends the request. A 2xx response is read from the input stream,
        // anything else from the error stream, and a missing stream becomes an empty body.
        val code = connection.responseCode
        val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // Set-Cookie headers are copied back into the WebView cookie store. The entry with a null
        // key is the HTTP status line and is skipped.
        connection.headerFields.entries.firstOrNull {
            it.key != null && it.key.equals("Set-Cookie", ignoreCase = true)
        }?.value?.forEach { cookie ->
            CookieManager.getInstance().setCookie(endpoint.toString(), cookie)
        }
        // Flushing writes the cookies to storage, so a relaunched activity or the WebView sees the
        // updated session.
        CookieManager.getInstance().flush()
        connection.disconnect()
        // A blank body throws IllegalStateException and a non-JSON body throws JSONException. The
        // HTTP status is added as "_httpStatus" so callers can tell that a parsed error reply is
        // not a success.
        check(body.isNotBlank()) { "پاسخ معتبری از سرور دریافت نشد." }
        return JSONObject(body).put("_httpStatus", code)
    }

    fun clearBiometricCredentials() {
        // Writes to the "minilomezh_secure_access" preferences file, not to prefs, and also
        // removes every WebView cookie, which ends the web session.
        getSharedPreferences("minilomezh_secure_access", MODE_PRIVATE).edit {
            putBoolean("biometric_ready", false)
        }
        CookieManager.getInstance().removeAllCookies(ValueReceiver(this, 0) as ValueCallback<Boolean>)
    }

    /**
     * Only BIOMETRIC_SUCCESS for weak biometrics counts; "none enrolled", "no hardware" and every
     * other status give false.
     */
    fun isBiometricEnrolled(): Boolean = BiometricManager.from(this)
        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    fun refreshSubscriptions() {
        // Does nothing until billing has reported ready. When the manager is disconnected, the
        // callback gets an empty list of product ids instead of a store query.
        if (!billingReady) return
        val inventoryCallback = SubscriptionsCallback(0, this)
        val manager = billingManager
        if (!manager.isConnected()) {
            inventoryCallback.invoke(emptyList<String>())
            return
        }
        manager.payment.getSubscribedProducts(SubscribedProductsHandler(inventoryCallback, 0))
    }

    fun onPurchaseSuccess(response: JSONObject) {
        // The busy flag is cleared first, so the page may start another purchase while the success
        // message is shown.
        purchaseBusy = false
        val message = response.optString("message", getString(R.string.billing_verified_wait_subscription))
        showBillingStatus(message, error = false, busy = false)
        // Consumable purchases default to the platform index page and subscriptions to the
        // personnel page. A "redirect_url" in the response takes priority when resolveRedirectPath
        // accepts it.
        val fallback = if (response.optBoolean("consume", false)) {
            "/platform/index.php"
        } else {
            "/minilomezh/hr/personnel.php"
        }
        val target = resolveRedirectPath(response.optString("redirect_url"), fallback)
        // The 900 ms delay keeps the status message visible before the activity restarts. If
        // resolveRedirectPath returned "", relaunchWithUrl resolves it to the login URL.
        mainHandler.postDelayed({ relaunchWithUrl(target) }, 900)
    }

    fun requestLocationAccess() {
        if (BackgroundLocationService.hasLocationPermissions(this) &&
            BackgroundLocationService.hasLocationPermissions(this)) {
            BackgroundLocationService.setTrackingEnabled(true, this)
            // On Android 13 and later, the notification permission is requested first and the
            // method returns without starting the service. Tracking is already enabled, so the
            // service can start later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionRequested = true
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                return
            }
            // Which status message the page gets depends on whether
            // BackgroundLocationService.startIfAllowed actually started the service.
            dispatchBackgroundLocationEvent(
                if (BackgroundLocationService.startIfAllowed(this)) {
                    "\u062b\u0628\u062a \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0641\u0639\u0627\u0644 \u0634\u062f\u061b \u062f\u0631 \u0633\u0627\u0639\u0627\u062a \u0634\u06cc\u0641\u062a \u0647\u0631 \u06f1\u06f0 \u062f\u0642\u06cc\u0642\u0647 \u0627\u062f\u0627\u0645\u0647 \u062f\u0627\u0631\u062f."
                } else {
                    "\u0627\u062c\u0627\u0632\u0647\u200c\u0647\u0627 \u062b\u0628\u062a \u0634\u062f\u061b \u067e\u0633 \u0627\u0632 \u062a\u06a9\u0645\u06cc\u0644 \u0648\u0631\u0648\u062f \u0627\u0645\u0646\u060c \u0633\u0631\u0648\u06cc\u0633 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0641\u0639\u0627\u0644 \u0645\u06cc\u200c\u0634\u0648\u062f."
                }
            )
            return
        }
        // Reached when location permissions are missing. Tracking is not enabled, and the page
        // only gets the incomplete-permission message.
        dispatchBackgroundLocationEvent("\u0627\u062c\u0627\u0632\u0647\u200c\u0647\u0627\u06cc \u0645\u0648\u0642\u0639\u06cc\u062a \u0628\u0631\u0627\u06cc \u062b\u0628\u062a \u0645\u0648\u0642\u0639\u06cc\u062a \u0634\u06cc\u0641\u062a \u06a9\u0627\u0645\u0644 \u0646\u06cc\u0633\u062a.")
    }

    /**
     * Puts the screen into the "page ready" state: no animations, overlay hidden and not
     * clickable, error view hidden, WebView fully opaque and focusable. Calling it again is
     * harmless.
     */
    fun resetOverlays() {
        spinnerAnimator?.cancel()
        binding.loadingOverlay.animate().cancel()
        binding.webView.animate().cancel()
        binding.loadingOverlay.apply {
            isClickable = false
            isFocusable = false
            alpha = 1f
            visibility = View.GONE
        }
        binding.errorView.visibility = View.GONE
        binding.webView.apply {
            alpha = 1f
            visibility = View.VISIBLE
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
        }

        // The first call removes the overlay from the view tree for good and posts ActivityTask to
        // the WebView. Later calls skip this block because overlayDetached stays true.
        if (!overlayDetached) {
            binding.webView.bringToFront()
            binding.webView.requestFocus()
            (binding.loadingOverlay.parent as? ViewGroup)?.removeView(binding.loadingOverlay)
            overlayDetached = true
            binding.webView.post(ActivityActionTask(this, 0))
        }
    }

    fun relaunchWithUrl(targetUrl: String) {
        // Resolves the target against the login URL, and a malformed target falls back to the
        // login URL. For example, "/platform/index.php" becomes that path on the app host, and ""
        // resolves to the login page itself.
        if (destroyed) return
        val absolute = runCatching {
            URL(URL("https://erp.company.example/minilomezh/solar/login.php"), targetUrl).toString()
        }.getOrDefault("https://erp.company.example/minilomezh/solar/login.php")
        val safeTarget = NotificationHelper.sanitizeTargetUrl(
            UrlGuard.sanitize(absolute, "https://erp.company.example/minilomezh/solar/dashboard.php")
        )
        // Cookies are flushed before the restart so the new activity instance starts with the
        // current session.
        CookieManager.getInstance().flush()
        // NEW_TASK with CLEAR_TASK replaces the whole task. The authenticated-surface extra makes
        // the new onCreate call loadHome directly, with no biometric prompt.
        startActivity(Intent(this, MainActivity::class.java).putExtra(EXTRA_TARGET_URL, safeTarget)
            .putExtra(EXTRA_AUTHENTICATED_SURFACE, RELAUNCH_NONCE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
        // A zero transition makes the restart look like a page change, not a new screen.
        overridePendingTransition(0, 0)
    }

    fun scheduleRetry() {
        // A retry is skipped when the activity is destroyed, billing is already ready, a connect
        // is in flight, or a retry is already queued.
        if (destroyed || billingReady || billingConnecting || retryScheduled) return
        // After three attempts, a queued purchase is dropped and the page is told billing is
        // unavailable. Without a queued purchase, it gives up without telling the page.
        if (retryCount >= 3) {
            if (pendingPurchasePayload != null) {
                pendingPurchasePayload = null
                showBillingStatus(getString(R.string.billing_unavailable), error = true, busy = false)
            }
            return
        }
        retryCount += 1
        retryScheduled = true
        // The delay grows linearly: 700 ms, then 1400 ms, then 2100 ms for attempts 1 to 3.
        mainHandler.postDelayed(ActivityActionTask(this, 1), retryCount * 700L)
    }

    fun authenticateBiometric(
        onSuccess: () -> Any?,
        onFailure: (String) -> Unit
    ) {
        // Only one prompt at a time, and none after destroy. The flag is set here, before the
        // prompt is shown.
        if (biometricAuthInProgress || destroyed) return
        biometricAuthInProgress = true
        val callback = BiometricAuthCallback(this, onSuccess, onFailure)
        // Callbacks run on the main executor and weak biometrics are accepted. The negative button
        // is required by BiometricPrompt when device credentials are not allowed.
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_login_title))
                .setSubtitle(getString(R.string.biometric_login_subtitle))
                .setNegativeButtonText(getString(R.string.biometric_cancel))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build()
        )
    }

    fun speak(text: String) {
        // Text is trimmed and capped at 12000 characters; blank input is ignored.
        val spoken = text.trim().take(12000)
        if (spoken.isBlank()) return
        if (!ttsReady) {
            pendingSpeech = spoken
            return
        }
        // QUEUE_FLUSH cuts off any speech in progress. The utterance id gets a timestamp so each
        // request has its own id.
        textToSpeech?.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, "bririlix-ai-${System.currentTimeMillis()}")
    }

    fun showBillingStatus(message: String, error: Boolean, busy: Boolean) {
        // The message is capped at 240 characters and JSON-quoted, so quotes and newlines become a
        // valid JavaScript string literal. The booleans appear in the script as true or false.
        val jsMessage = JSONObject.quote(message.take(240))
        // The script updates the status element and the purchase button only if they exist on the
        // current page, and always dispatches the billing event.
        val js = """
            (() => {
              const status = document.getElementById('purchaseBridgeStatus');
              const button = document.getElementById('startNativePurchase');
              if (status) {
                status.textContent = $jsMessage;
                status.classList.toggle('error', $error);
              }
              if (button) button.disabled = $busy;
              window.dispatchEvent(new CustomEvent('minilomezh:billing',{detail:{message:$jsMessage,error:$error,busy:$busy}}));
            })();
        """.trimIndent()
        mainHandler.post { binding.webView.evaluateJavascript(js, null) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        billingManager
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A target from a notification is normalized before it is kept for loadHome.
        pendingTargetUrl = intent.getStringExtra(EXTRA_TARGET_URL)?.let(NotificationHelper::sanitizeTargetUrl)
        // relaunchWithUrl sets it to this process's nonce. On a match, a fresh launch goes to loadHome
        // without a biometric prompt.
        val trustedAuthenticatedIntent = intent.getStringExtra(EXTRA_AUTHENTICATED_SURFACE) == RELAUNCH_NONCE
        NotificationHelper.createChannel(this)
        // Push registration, scheduled work and the location service start only when a
        // notification token is already stored.
        if (!prefs.getString("notification_token", null).isNullOrBlank()) {
            PushRegistry.registerAsync(this)
            NotificationHelper.schedulePeriodic(this)
            NotificationHelper.syncToken(this)
            BackgroundLocationService.startIfAllowed(this)
        }
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Inflated without a parent and then bound, so binding is set before any method that
        // touches views runs.
        val root = layoutInflater.inflate(R.layout.activity_main, null, false)
        binding = ActivityMainBinding.bind(root)
        setContentView(root)
        // The spinner starts before the WebView is set up, so the logo turns during the first
        // load.
        spinnerAnimator_start()
        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setGeolocationEnabled(true)
            // JavaScript and DOM storage are on. File and content access, automatic popups,
            // multiple windows and mixed content are all off.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            // The app suffix is added to the WebView's own default user agent. The same string is
            // stored for postJson.
            this@MainActivity.userAgent =
                settings.userAgentString + " MiniBririlixVertical/solar MiniBririlixAndroid/1.0.1 Bazaar"
            settings.userAgentString = this@MainActivity.userAgent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) SafeBrowsingHelper.enableSafeBrowsing(this@MainActivity)
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                // Cookies are accepted, but third-party cookies are refused for this WebView.
                setAcceptThirdPartyCookies(binding.webView, false)
            }
            // Three JavaScript interfaces are registered under these names; onDestroy removes them
            // before destroying the WebView.
            addJavascriptInterface(PurchaseBridge(this@MainActivity), "MiniBririlixBilling")
            addJavascriptInterface(DeviceBridge(this@MainActivity), "MiniBririlixDevice")
            addJavascriptInterface(SpeechBridge(this@MainActivity), "MiniBririlixVoice")
            webViewClient = MiniWebViewClient(this@MainActivity)
            webChromeClient = MainWebChromeClient(this@MainActivity)
            setDownloadListener(WebDownloadListener(this, this@MainActivity))
        }

        textToSpeech = TextToSpeech(this, TtsInitListener(this))
        // Billing starts connecting at creation, so it may be ready before the page asks for a
        // purchase.
        connectBilling()
        binding.retryButton.setOnClickListener(ButtonClickListener(this))
        onBackPressedDispatcher.addCallback(this, BackPressHandler(this))
        // On a fresh launch, loadHome runs at once for a trusted relaunch, when no biometric token
        // is stored, or when no biometric is enrolled. Only a stored token on an enrolled device
        // leads to the prompt.
        if (savedInstanceState == null) {
            if (trustedAuthenticatedIntent) loadHome()
            else if (prefs.getString("biometric_token", null).orEmpty().isBlank()) loadHome()
            else if (!isBiometricEnrolled()) loadHome()
            else authenticateBiometric(ActivityCallback2(this, 0), ActivityStringCallback(this, 0))
            return
        }
        // A null result means the saved WebView state could not be restored, so the app falls back
        // to a normal first load.
        if (binding.webView.restoreState(savedInstanceState) == null) {
            loadHome()
            return
        }
        val restored = binding.webView.url.orEmpty()
        // The restored URL is sanitized again and reloaded only if sanitizing changed it.
        // Otherwise the restored page stays and the overlay is dropped.
        val target = UrlGuard.sanitize(restored, "https://erp.company.example/minilomezh/solar/dashboard.php")
        if (restored != target) binding.webView.loadUrl(target)
        resetOverlays()
    }

    override fun onDestroy() {
        // The flag is set first so retries, relaunches and prompts that run during teardown stop
        // at their guards. Bumping the generation separates this instance from any connection
        // callback that arrives late.
        destroyed = true
        spinnerAnimator?.cancel()
        connectionGeneration += 1
        pendingPurchasePayload = null
        // Removes queued retries, delayed relaunches and pending page events before the WebView is
        // destroyed.
        mainHandler.removeCallbacksAndMessages(null)
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        geoCallback?.invoke(geoOrigin, false, false)
        geoCallback = null
        geoOrigin = null
        val manager = billingManager
        // The billing connection is closed and released because the manager belongs to this
        // activity instance.
        manager.connection?.disconnect()
        manager.connection = null
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
        binding.webView.apply {
            // The interfaces are removed and loading stopped before destroy, so no page script can
            // reach native code during teardown.
            removeJavascriptInterface("MiniBririlixBilling")
            removeJavascriptInterface("MiniBririlixDevice")
            removeJavascriptInterface("MiniBririlixVoice")
            stopLoading()
            destroy()
        }
        // shutdownNow interrupts a running network task and discards queued ones.
        backgroundExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of the intent see the new one.
        setIntent(intent)
        intent.getStringExtra(EXTRA_TARGET_URL)?.let(NotificationHelper::sanitizeTargetUrl)?.let {
            pendingTargetUrl = it
            // If the views exist, the target loads at once; otherwise it waits in pendingTargetUrl
            // for loadHome.
            if (::binding.isInitialized) {
                pendingTargetUrl = null
                binding.webView.loadUrl(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // When billing is ready and connected, subscriptions are refreshed; otherwise a reconnect
        // starts, which does nothing if one is already in flight.
        if (billingReady && billingManager.isConnected()) refreshSubscriptions() else connectBilling()
        if (!prefs.getString("notification_token", null).isNullOrBlank()) {
            NotificationHelper.syncToken(this)
            PushRegistry.refreshPushy(this)
            BackgroundLocationService.startIfAllowed(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView state is saved before super so the history is in the bundle that onCreate
        // later restores.
        binding.webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    @Throws(JSONException::class)
    fun buildDeviceInfo(): JSONObject {
        val androidId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )?.trim().orEmpty()
        // When ANDROID_ID is missing or blank, a random UUID is created once and stored, so later
        // calls return the same id.
        val deviceId = androidId.ifBlank {
            val preferences = getSharedPreferences("minilomezh_secure_access", MODE_PRIVATE)
            preferences.getString("fallback_device_id", null) ?: UUID.randomUUID().toString()
                .also { preferences.edit { putString("fallback_device_id", it) } }
        }
        // Produces, for example, {"id":"android:<id>", ...}. Version, manufacturer and model are
        // cut to 50 or 100 characters, and a null build field becomes an empty string.
        return JSONObject()
            .put("id", "android:$deviceId")
            .put("os_version", (Build.VERSION.RELEASE ?: "").take(50))
            .put("app_version", "1.0.1".take(50))
            .put("manufacturer", (Build.MANUFACTURER ?: "").take(100))
            .put("model", (Build.MODEL ?: "").take(100))
    }

    fun handlePurchaseRequest(payloadJson: String) {
        // While a purchase is busy, further requests are dropped without any reply to the page.
        if (purchaseBusy) return
        val payload = try { JSONObject(payloadJson) } catch (_: Exception) {
            showBillingStatus(getString(R.string.billing_invalid_request), error = true, busy = false)
            return
        }
        // The provider must equal the store name regardless of case. A missing purchase_type
        // counts as SUBSCRIPTION.
        val storeMatches = payload.optString("provider").uppercase(Locale.ROOT) == storeName
        val productId = payload.optString("sku").trim()
        val module = payload.optString("module").trim()
        val targetUserId = payload.optInt("target_user_id", 0)
        val csrf = payload.optString("csrf_token").trim()
        val requestType = payload.optString("purchase_type", "SUBSCRIPTION").uppercase(Locale.ROOT)
        val isConsumable = requestType == "CONSUMABLE"
        val challengeAction = payload.optString("challenge_action").trim()
        val verifyAction = payload.optString("verify_action").trim()
        // Both URLs are reduced to paths. A blank value gives the default endpoint, and a
        // disallowed one gives "", which matches none of the expected paths below.
        val challengePath = resolveRedirectPath(
            payload.optString("challenge_url"),
            "/minilomezh/api/purchase-challenge.php"
        )
        val verifyPath = resolveRedirectPath(
            payload.optString("verify_url"),
            "/minilomezh/api/purchase.php"
        )
        // A subscription is accepted only with the default challenge and verify paths and blank
        // actions.
        val isExpectedAction = !isConsumable &&
            challengePath == "/minilomezh/api/purchase-challenge.php" &&
            verifyPath == "/minilomezh/api/purchase.php" &&
            challengeAction.isBlank() &&
            verifyAction.isBlank()
        // A consumable for module "platform_ai_tokens" is also accepted with the default paths and
        // blank actions.
        val isExpectedAiAction = isConsumable &&
            module == "platform_ai_tokens" &&
            challengePath == "/minilomezh/api/purchase-challenge.php" &&
            verifyPath == "/minilomezh/api/purchase.php" &&
            challengeAction.isBlank() &&
            verifyAction.isBlank()
        // Challenge and verify must be the same organization endpoint. It is accepted only
        // together with the market_challenge and market_purchase actions.
        val isExpectedOrganizationAiAction = challengePath == verifyPath &&
            setOf(
                "/platform/organization-ai-api.php",
                "/minilomezh/organization-ai-wallet-api.php"
            ).contains(challengePath)
        val isExpectedMarketplacePurchase = isConsumable &&
            module == "platform_ai_tokens" &&
            isExpectedOrganizationAiAction &&
            challengeAction == "market_challenge" &&
            verifyAction == "market_purchase"
        val allowedTypes = setOf("SUBSCRIPTION", "CONSUMABLE")
        // Also rejected: sku or module not made of 1 to 100 letters, digits, dots, underscores or
        // hyphens; a "user_seat" request without a positive target_user_id; and a CSRF token
        // shorter than 20 or longer than 256 characters.
        if (!storeMatches ||
            !productId.matches(Regex("[A-Za-z0-9._-]{1,100}")) ||
            !module.matches(Regex("[A-Za-z0-9._-]{1,100}")) ||
            (module == "user_seat" && targetUserId <= 0) ||
            csrf.length !in 20..256 ||
            requestType !in allowedTypes ||
            !(isExpectedAction || isExpectedAiAction || isExpectedMarketplacePurchase)) {
            showBillingStatus(getString(R.string.billing_invalid_request), error = true, busy = false)
            return
        }
        // If billing is not connected, the raw payload is kept, the retry counter is reset, and
        // the page sees a busy waiting state while a connect starts.
        if (!billingReady || !billingManager.isConnected()) {
            pendingPurchasePayload = payloadJson
            retryCount = 0
            showBillingStatus(getString(R.string.billing_payment_waiting), error = false, busy = true)
            connectBilling()
            return
        }
        // purchaseBusy is set before any store call, so a double tap cannot start two purchases.
        purchaseBusy = true
        showBillingStatus(getString(R.string.billing_payment_waiting), error = false, busy = true)
        // Consumables check owned products first. A disconnected manager fails the callback with
        // "billing_not_connected" instead of querying.
        if (isConsumable) {
            val purchase = PurchaseDoneCallback(
                targetUserId, this, productId, module, csrf, challengePath,
                challengeAction, verifyPath, verifyAction, isConsumable
            )
            val manager = billingManager
            val inventoryCallback = PurchaseVerifyCallback(
                this, module, productId, targetUserId, csrf, verifyPath, verifyAction, purchase
            )
            if (!manager.isConnected()) {
                inventoryCallback.invoke(Result.failure<Any>(IllegalStateException("billing_not_connected")))
                return
            }
            manager.payment.getPurchasedProducts(PurchaseQueryHandler(inventoryCallback, 0))
        } else {
            // Subscription purchases run the challenge, payment and verify flow on the background
            // executor.
            backgroundExecutor.execute(
                PurchaseRequestTask(
                    targetUserId, this, module, productId, challengeAction, challengePath,
                    csrf, verifyPath, verifyAction, isConsumable
                )
            )
        }
    }

    fun connectBilling() {
        // Nothing happens when the activity is destroyed, a connect is already running, or billing
        // is already ready and connected.
        if (destroyed || billingConnecting || (billingReady && billingManager.isConnected())) return
        billingConnecting = true
        val generation = ++connectionGeneration
        val manager = billingManager
        // Three callbacks, indexed 0 to 2, all carry this connect's generation number.
        val onConnected = PostRunnableAction(generation, 0, this)
        val onConnectionFailed = PostRunnableAction(generation, 1, this)
        val onDisconnected = PostRunnableAction(generation, 2, this)
        // Any earlier connection is closed before the new one replaces it, so only one stays open.
        manager.connection?.disconnect()
        manager.connection = manager.payment.connect(ConnectionListener(onConnected, onConnectionFailed, onDisconnected))
    }

    fun dispatchVoiceError(message: String) {
        // The message is JSON-encoded, so any characters in it reach the page as a valid string
        // inside {message}.
        val detail = JSONObject().put("message", message).toString()
        val js = "window.dispatchEvent(new CustomEvent('minilomezh:voice-error',{detail:$detail}));"
        mainHandler.post { binding.webView.evaluateJavascript(js, null) }
    }

    fun enqueueDownload(download: PendingDownload) {
        try {
            val url = download.url
            val mime = download.mimeType
            // The file name is guessed from the URL, Content-Disposition and MIME type. The file
            // goes to the public Downloads folder, with a notification while running and after
            // completion.
            val name = URLUtil.guessFileName(url, download.contentDisposition, mime)
            val request = DownloadManager.Request(Uri.parse(url)).setMimeType(mime).setTitle(name)
                .setDescription(getString(R.string.downloading)).setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                ).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                .addRequestHeader("User-Agent", download.userAgent)
            // The WebView's cookies for the URL are attached so downloads that need the session
            // still work.
            CookieManager.getInstance().getCookie(url)?.let {
                request.addRequestHeader("Cookie", it)
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Intent extra that carries the page to open. Both onCreate and onNewIntent read it.
         */
        private const val EXTRA_TARGET_URL = "notification_target_url"
        const val EXTRA_AUTHENTICATED_SURFACE = "com.bririlix.minierp.AUTHENTICATED_SURFACE"
        private val RELAUNCH_NONCE = UUID.randomUUID().toString()

        /**
         * Requires the https scheme in any case, exactly the app host, no user info, and either no
         * port or port 443. For example, the app host with port 8443 returns false.
         */
        fun isTrustedAppUri(uri: Uri): Boolean =
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals("erp.company.example", ignoreCase = true) &&
                uri.userInfo == null &&
                setOf(-1, 443).contains(uri.port)

        fun isAppPath(uri: Uri): Boolean {
            if (!isTrustedAppUri(uri)) return false
            val path = uri.path.orEmpty()
            // Matches whole path segments only. "/platform" and "/platform/x" pass, but
            // "/platformx" and "/" do not.
            return path == "/minilomezh" || path.startsWith("/minilomezh/") ||
                path == "/platform" || path.startsWith("/platform/")
        }

        // Returns an empty path when the URL is neither blank nor an allowed app path.
        fun resolveRedirectPath(rawUrl: String, fallback: String): String {
            // A blank input returns the fallback, not "".
            if (rawUrl.isBlank()) return fallback
            val uri = Uri.parse(rawUrl)
            // An absolute URL must pass isAppPath. Only its path is returned, so the query and
            // fragment are dropped.
            if (uri.isAbsolute) {
                if (isAppPath(uri)) {
                    uri.path?.let { return it }
                }
            } else if (rawUrl.startsWith("/minilomezh/") || rawUrl.startsWith("/platform/")) {
                return rawUrl.substringBefore('?')
            }
            return ""
        }
    }
}

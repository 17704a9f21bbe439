/*
 * Runs the activity's biometric flows under Robolectric against the harness's ERP server: the
 * enrollment offer on an app page, sign-in with a stored token at launch, and the relaunch that
 * follows when the page finishes a login. setUp must run first; it gives the device an ID that
 * matches the "android:bio" device tokens are issued for, and lets the biometric manager report
 * that it can authenticate. The helpers load a page by calling the WebView client by hand, answer
 * the CSRF script the app evaluates, pass the system prompt, and wait for the background executor.
 * Each test then checks the requests and tokens the server recorded, the secure preferences, and
 * the JSON detail of the last biometric event sent to the page.
 */
package com.bririlix.minierp

import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import app.ui.DeviceBridge
import com.bririlix.minierp.Harness.app
import com.bririlix.minierp.Harness.await
import com.bririlix.minierp.Harness.boot
import com.bririlix.minierp.Harness.idle
import com.bririlix.minierp.Harness.launch
import com.bririlix.minierp.Harness.secure
import com.bririlix.minierp.Harness.server
import com.bririlix.minierp.Harness.web
import erp.ErpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Biometric enrollment, biometric sign-in, login completed by the page. */
@RunWith(RobolectricTestRunner::class)
class BiometricTest {
    /**
     * Failed or rejected sign-ins are expected to leave this URL as the last one loaded; calling
     * onPageStarted with it puts the activity on the login page before authenticateForLogin is
     * called.
     */
    private val login = "https://erp.company.example/minilomezh/solar/login.php"
    private val page = "https://erp.company.example/minilomezh/hr/personnel.php"
    /**
     * offer() asserts that this exact script was the last one evaluated, and its absence shows
     * that no offer was started.
     */
    private val csrfScript = "document.body?.dataset?.csrf || ''"
    /**
     * event() strips this prefix and the trailing "}));" so that only the JSON detail is left.
     */
    private val eventPrefix = "window.dispatchEvent(new CustomEvent('minilomezh:biometric',{detail:"

    @Before fun setUp() {
        boot()
        // The app reports its device ID as "android:" plus this value (DeviceTest shows "a1b2c3"
        // becoming "android:a1b2c3"), so here it matches the "android:bio" device that tokens are
        // issued for.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "bio")
        // This is set before any activity launches, so the activity sees a device that can
        // authenticate from the start.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    }

    /**
     * By default this issues a fresh server token for the test user on the "android:bio" device; a
     * test can pass an older token instead. The token is returned so that rotation can be compared
     * later.
     */
    private fun storeToken(token: String = server.issueBiometricToken("alice", "android:bio")) =
        token.also { secure().edit().putString("biometric_token", it).putString("biometric_user", "alice").apply() }

    /**
     * The bridge is looked up by its registered JavaScript name, so the test calls the same object
     * the page would call.
     */
    private fun bridge(a: MainActivity) = web(a).getJavascriptInterface("MiniBririlixDevice") as DeviceBridge

    /** An app page of a signed-in, notification-enrolled user loads; its account is read back. */
    private fun appPage(a: MainActivity, account: String = "alice") {
        val client = web(a).webViewClient
        a.binding.webView.loadUrl(page)
        client.onPageStarted(a.binding.webView, page, null)
        client.onPageFinished(a.binding.webView, page)
        // This answers the app's account query the way a page callback would, with a JSON array of
        // the account name and false.
        web(a).lastEvaluatedJavascriptCallback.onReceiveValue("[\"$account\",false]")
        // Advancing the main looper by 700 ms lets the app's delayed follow-up run; on a page that
        // gets the offer, the CSRF script then becomes the last evaluation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    private fun signedIn(): ErpServer.Session = server.signIn("alice").also {
        CookieManager.getInstance().setCookie("https://erp.company.example", it.cookie())
        // A stored credential account and a notification token issued for the same device make the
        // user count as signed in and enrolled for notifications, as appPage expects.
        secure().edit().putString("credential_account", "alice").putString("notification_app_version", "1.0.1")
            .putString("notification_token", server.issueNotificationToken("alice", "android:bio")).apply()
    }

    /** The detail of the last minilomezh:biometric event the page got. */
    private fun event(a: MainActivity): JSONObject = web(a).lastEvaluatedJavascript.let {
        // When the assertion fails, its message is the whole script, which shows what was
        // evaluated instead.
        assertTrue(it, it.startsWith(eventPrefix))
        // For example, "…{detail:{"ok":true}}));" becomes {"ok":true}.
        JSONObject(it.removePrefix(eventPrefix).removeSuffix("}));"))
    }

    /** Lets the app's background network task finish and the main looper run what it posted. */
    private fun drain(a: MainActivity) {
        // The first idle lets the main thread queue the network task before the marker task below
        // is submitted.
        idle()
        // This empty task is queued behind the app's task; if the executor runs tasks in
        // submission order, the app's task has finished once this one is done.
        val done = a.backgroundExecutor.submit {}
        await("background work") { done.isDone }
        // The second idle runs whatever the finished background task posted back to the main
        // looper.
        idle()
    }

    private fun offer(a: MainActivity, csrf: String): AlertDialog {
        assertEquals(csrfScript, web(a).lastEvaluatedJavascript)
        // The answer is a JSON string literal, which is why it is wrapped in quotes; the dialog
        // appears only after this value arrives.
        web(a).lastEvaluatedJavascriptCallback.onReceiveValue("\"$csrf\"")
        return (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }
    }

    /** The offer accepted with the page's CSRF token [csrf], the prompt passed, the enrollment finished. */
    private fun enroll(a: MainActivity, csrf: String) {
        // Accepting the offer starts the system prompt only after the main looper runs, so idle()
        // must come before the check for the prompt.
        offer(a, csrf).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The enrollment request runs in the background, so drain() is needed before anything
        // about the server or the event can be asserted.
        drain(a)
    }

    @Test
    fun appPageOffersBiometricThenPromptEnrollsWithCsrfStoresTokenAndTellsPage() {
        val session = signedIn()
        val a = launch().get()
        appPage(a)
        enroll(a, session.csrf())
        // single() fails unless exactly one enrollment request reached the server.
        val enroll = server.requests("/minilomezh/api/biometric-enroll.php").single()
        assertEquals(session.csrf(), enroll.header("X-CSRF-Token"))
        // The set of tokens the server holds for the user must be exactly the one token the app
        // stored.
        assertEquals(setOf(secure().getString("biometric_token", null)), server.biometricTokens("alice").keys)
        assertEquals("alice", secure().getString("biometric_user", null))
        assertTrue(event(a).getBoolean("ok"))
    }

    @Test
    fun rejectedEnrollmentTellsThePage() {
        signedIn()
        val a = launch().get()
        appPage(a)
        enroll(a, "stale-csrf-of-an-old-session")
        // A CSRF token that does not match is rejected with a 403, and the server's error code is
        // passed on in the event detail.
        assertEquals(403, server.requests("/minilomezh/api/biometric-enroll.php").single().status)
        assertEquals("{\"ok\":false,\"error\":\"csrf_mismatch\"}", event(a).toString())
        assertNull(secure().getString("biometric_token", null))
    }

    @Test
    fun declinedOfferStaysDeclinedUntilThePageAsksAndAcceptingClearsIt() {
        val session = signedIn()
        val first = launch().get()
        appPage(first)
        // The negative button records the decline in the secure preferences.
        offer(first, session.csrf()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(secure().getBoolean("biometric_offer_declined", false))
        // Next time the app page loads, no offer; only the page's own request brings it back.
        val a = launch().get()
        appPage(a)
        // No CSRF read means no offer was started on this load.
        assertNotEquals(csrfScript, web(a).lastEvaluatedJavascript)
        // The page's own request bypasses the stored decline and shows the offer again.
        bridge(a).enableBiometricLogin()
        idle()
        enroll(a, session.csrf())
        assertFalse(secure().getBoolean("biometric_offer_declined", false))
        assertNotNull(secure().getString("biometric_token", null))
    }

    @Test
    fun launchWithStoredTokenPromptsSignsInRotatesTokenAndRelaunchesOnHome() {
        // A stored token makes the launch prompt immediately.
        val old = storeToken()
        // Another app's intent that claims the authenticated surface gets the prompt all the same.
        val a = launch(Harness.launcherIntent().putExtra(MainActivity.EXTRA_AUTHENTICATED_SURFACE, true)).get()
        assertNull(web(a).lastLoadedUrl)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        drain(a)
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(ErpServer.HOME_URL, relaunch.getStringExtra("notification_target_url"))
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking the flags checks that both NEW_TASK and CLEAR_TASK are set, whatever other flags
        // the intent carries.
        assertEquals(newTask, relaunch.flags and newTask)
        assertTrue(a.isFinishing)
        assertTrue(event(a).getBoolean("ok"))
        // Rotated: the used token is gone on the server, the new one is stored; the session cookie is set.
        val now = secure().getString("biometric_token", null)
        assertNotEquals(old, now)
        assertEquals(setOf(now), server.biometricTokens("alice").keys)
        // The cookie must contain the newest session, which the biometric login created.
        assertTrue(CookieManager.getInstance().getCookie("https://erp.company.example")!!.contains(server.sessions("alice").last().cookie()))
        // The relaunched activity opens the home page without another prompt.
        val home = launch(relaunch).get()
        assertEquals(ErpServer.HOME_URL, web(home).lastLoadedUrl)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun pageSignInAfterCanceledLaunchPromptRelaunchesOnHome() {
        storeToken()
        val a = launch().get()
        val client = web(a).webViewClient
        // While the launch prompt is open, the page's request starts no second prompt.
        client.onPageStarted(a.binding.webView, login, null)
        bridge(a).authenticateForLogin()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "canceled")
        idle()
        assertEquals(login, web(a).lastLoadedUrl)
        // Canceling loads the login page and sends no login request.
        assertTrue(server.requests("/minilomezh/api/biometric-login.php").isEmpty())
        // After the cancel, a new page request opens a fresh prompt, and its success leads to the
        // relaunch on the home page.
        client.onPageStarted(a.binding.webView, login, null)
        bridge(a).authenticateForLogin()
        idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        drain(a)
        assertEquals(ErpServer.HOME_URL, shadowOf(app).nextStartedActivity.getStringExtra("notification_target_url"))
    }

    @Test
    fun promptFailuresAndMissingTokenTellThePageWithoutSigningIn() {
        val a = launch().get()
        web(a).webViewClient.onPageStarted(a.binding.webView, login, null)
        // With no stored token, no prompt opens and the page gets the generic failure message.
        bridge(a).authenticateForLogin()
        idle()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertEquals(JSONObject().put("ok", false).put("error", a.getString(R.string.biometric_login_failed)).toString(), event(a).toString())
        storeToken()
        bridge(a).authenticateForLogin()
        idle()
        // A single unrecognized attempt tells the page but leaves the prompt open, so the lockout
        // error below still arrives in the same session.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        assertEquals(a.getString(R.string.biometric_not_recognized), event(a).getString("error"))
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out")
        idle()
        // For prompt errors, the system's own message text is sent to the page.
        assertEquals("{\"ok\":false,\"error\":\"locked out\"}", event(a).toString())
        assertTrue(server.requests("/minilomezh/api/biometric-login.php").isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun rejectedTokenIsRemovedThePageToldAndTheLoginPageLoaded() {
        val stale = server.issueBiometricToken("alice", "android:bio")
        // A second token for the same user and device makes the first one stale, as the 401 below
        // confirms.
        server.issueBiometricToken("alice", "android:bio")
        storeToken(stale)
        val a = launch().get()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        drain(a)
        assertEquals(login, web(a).lastLoadedUrl)
        assertEquals(401, server.requests("/minilomezh/api/biometric-login.php").single().status)
        assertEquals("{\"ok\":false,\"error\":\"invalid_token\"}", event(a).toString())
        // After a rejection, both the token and the user are removed from secure storage.
        assertNull(secure().getString("biometric_token", null))
        assertNull(secure().getString("biometric_user", null))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun blankTokenAtPromptSuccessFailsAndEndsTheSession() {
        storeToken()
        val a = launch().get()
        CookieManager.getInstance().setCookie("https://erp.company.example", server.signIn("alice").cookie())
        // The session cookie and the ready flag are set up front so the test can show that a blank
        // token clears both.
        a.getSharedPreferences("minilomezh_secure_access", 0).edit().putBoolean("biometric_ready", true).apply()
        // A single space counts as a blank token.
        secure().edit().putString("biometric_token", " ").apply()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(false, event(a).getBoolean("ok"))
        // The session is ended before any request is made: the cookie is cleared, the ready flag
        // is reset, and the login page is loaded.
        assertNull(CookieManager.getInstance().getCookie("https://erp.company.example"))
        assertFalse(a.getSharedPreferences("minilomezh_secure_access", 0).getBoolean("biometric_ready", true))
        assertEquals(login, web(a).lastLoadedUrl)
        assertTrue(server.requests("/minilomezh/api/biometric-login.php").isEmpty())
    }

    @Test
    fun completedLoginRelaunchesOnItsHomeUrlAndForeignUrlsFallBack() {
        val a = launch().get()
        val client = web(a).webViewClient
        // On a page of another host, completeAuthenticatedLogin is ignored and nothing is started.
        client.onPageStarted(a.binding.webView, "https://team.company.example/handoff.php", null)
        bridge(a).completeAuthenticatedLogin(page)
        idle()
        assertNull(shadowOf(app).nextStartedActivity)
        client.onPageStarted(a.binding.webView, login, null)
        // An absolute app URL is kept as it is, a relative path is resolved against the app's
        // origin, and a URL on another host falls back to the home URL.
        for ((home, target) in listOf(page to page, "/minilomezh/hr/leave.php" to "https://erp.company.example/minilomezh/hr/leave.php",
                "https://evil.example/minilomezh/hr/personnel.php" to ErpServer.HOME_URL)) {
            bridge(a).completeAuthenticatedLogin(home)
            idle()
            val relaunch = shadowOf(app).nextStartedActivity
            assertEquals(home, target, relaunch.getStringExtra("notification_target_url"))
            // Each relaunch carries the authenticated-surface extra.
            assertNotNull(relaunch.getStringExtra(MainActivity.EXTRA_AUTHENTICATED_SURFACE))
        }
        assertTrue(a.isFinishing)
    }
}

/*
 * Drives MainActivity under Robolectric through launch, link handling, an app page finishing and
 * logout, with each test starting from boot(). The tests reach the WebView through its shadow and
 * call the installed WebViewClient directly, using hand-built requests and errors. They then check
 * the activity's views, the intents it started, the secure preferences and the requests the server
 * recorded. Enrollment and scheduling run on background threads, so the page-finish test polls
 * with await until the token, the unique work and the push binding appear.
 */
package com.bririlix.minierp

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.ui.PushRegistry
import com.bririlix.minierp.Harness.await
import com.bririlix.minierp.Harness.boot
import com.bririlix.minierp.Harness.idle
import com.bririlix.minierp.Harness.launch
import com.bririlix.minierp.Harness.secure
import com.bririlix.minierp.Harness.server
import com.bririlix.minierp.Harness.web
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Launch, links, an app page finishing, logout. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Resets server state, the keystore, the payment store and WorkManager before every test, so
     * single() and size checks on recorded requests see only this test's traffic.
     */
    @Before fun setUp() { boot() }

    /**
     * A minimal WebResourceRequest: GET, with a gesture, no headers and not a redirect; mainFrame
     * decides whether the client treats an error as the page's own or as a sub-resource's.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host-lookup failure, used as the error for both the sub-resource case and the main-frame
     * case.
     */
    private val offline = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    @Test
    fun launchShowsSpinnerAndLoadsLoginThenErrorViewRetriesAndBackGoesBack() {
        // launch() runs setup() and idles the main looper, so the first load of the login page has
        // already been issued when the URL is read.
        val activity = launch().get()
        assertEquals("https://erp.company.example/minilomezh/solar/login.php", web(activity).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.binding.loadingOverlay.visibility)
        // The spinner animator must animate the logo view; the !! fails the test if launch created
        // no animator.
        assertTrue(activity.spinnerAnimator!!.target === activity.binding.loadingLogo)

        val client = web(activity).webViewClient
        // An error on a sub-resource (mainFrame false) leaves the error view hidden; only the
        // main-frame error two lines down shows it.
        client.onReceivedError(activity.binding.webView, request("https://erp.company.example/minilomezh/x.js", false), offline)
        assertEquals(View.GONE, activity.binding.errorView.visibility)
        client.onReceivedError(activity.binding.webView, request("https://erp.company.example/minilomezh/solar/login.php"), offline)
        assertEquals(View.VISIBLE, activity.binding.errorView.visibility)
        // Loading about:blank first means the next URL check can pass only if the retry button
        // really reloaded the login page.
        activity.binding.webView.loadUrl("about:blank")
        activity.binding.retryButton.performClick()
        assertEquals("https://erp.company.example/minilomezh/solar/login.php", web(activity).lastLoadedUrl)
        assertEquals(View.GONE, activity.binding.errorView.visibility)

        // With history, back goes back once in the WebView and the activity stays; with none, the
        // same press finishes the activity.
        web(activity).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web(activity).goBackInvocations)
        assertFalse(activity.isFinishing)
        web(activity).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationTapOpensItsAppPageAndOtherHostsFallBackToEvents() {
        // An app-path target with a query; carried as the notification_target_url extra on the
        // launcher intent, it is loaded unchanged.
        val target = "https://erp.company.example/minilomezh/solar/workspace.php?view=events&id=7"
        val controller = launch(Harness.launcherIntent().putExtra("notification_target_url", target))
        val activity = controller.get()
        assertEquals(target, web(activity).lastLoadedUrl)
        // A new intent whose target is on another host makes the activity load the events page
        // without the id instead.
        controller.newIntent(Intent().putExtra("notification_target_url", "https://evil.example/minilomezh/x.php"))
        assertEquals("https://erp.company.example/minilomezh/solar/workspace.php?view=events", web(activity).lastLoadedUrl)
    }

    @Test
    fun appAndTeamLinksLoadInPlaceOtherLinksOpenElsewhereOrAreIgnored() {
        val activity = launch().get()
        val client = web(activity).webViewClient
        val view = activity.binding.webView
        // Returning false lets the WebView load the page itself; here that is an app path and the
        // team host.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://erp.company.example/minilomezh/hr/personnel.php")))
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://team.company.example/handoff.php")))
        // An app link in another form is cancelled and loaded in its normal form.
        assertTrue(client.shouldOverrideUrlLoading(view, request("HTTPS://ERP.Company.Example:443/minilomezh/hr/personnel.php?tab=2")))
        // The consumed link was reloaded in normal form: scheme and host lower-cased, the default
        // port 443 dropped, the path and query kept.
        assertEquals("https://erp.company.example/minilomezh/hr/personnel.php?tab=2", web(activity).lastLoadedUrl)
        // nextStartedActivity pops the queue; null here shows that none of the in-place links
        // started another activity.
        val app = shadowOf(activity.application)
        assertNull(app.nextStartedActivity)
        // Each web, mailto and tel link is consumed and handed to ACTION_VIEW with its data string
        // unchanged; because nextStartedActivity pops, each iteration reads the intent its own
        // link started.
        for (link in listOf("https://maps.example/x", "mailto:hr@company.example", "tel:+982100000")) {
            assertTrue(client.shouldOverrideUrlLoading(view, request(link)))
            val started = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(link, started.dataString)
        }
        // Look-alike hosts, ports and user info are neither app nor team pages.
        for (link in listOf("https://erp.company.example:8443/minilomezh/", "https://user@team.company.example/",
                "https://erp.company.example/platformx", "http://erp.company.example/minilomezh/")) {
            // The link is the assertion message, so a failure names the case: another port, user
            // info, a path that only starts with the app name, and plain http are each consumed
            // rather than loaded.
            assertTrue(link, client.shouldOverrideUrlLoading(view, request(link)))
        }
        // An intent: URL is consumed as well; the next two lines use the String overload, where
        // javascript: is consumed and an https /platform/ page loads in place.
        assertTrue(client.shouldOverrideUrlLoading(view, request("intent://scan#Intent;end")))
        assertTrue(client.shouldOverrideUrlLoading(view, "javascript:alert(1)"))
        assertFalse(client.shouldOverrideUrlLoading(view, "https://erp.company.example/platform/index.php"))
    }

    @Test
    fun appPageFinishedEnrollsNotificationsForTheNewAccountThenOffersLocationDisclosure() {
        // The session's cookie is set for the app host, so the page read and the enrollment belong
        // to the newly signed-in account.
        val session = server.signIn("alice")
        CookieManager.getInstance().setCookie("https://erp.company.example", session.cookie())
        // The stored token, account and biometric token all belong to a second account, so the
        // page's answer later reports an account change.
        val old = server.issueNotificationToken("bob", "android:old")
        secure().edit().putString("notification_token", old).putString("credential_account", "bob")
            .putString("biometric_token", "bob-bio").apply()
        val activity = launch().get()
        val page = "https://erp.company.example/minilomezh/hr/personnel.php"
        val client = web(activity).webViewClient
        // loadUrl, then onPageStarted, then onPageFinished follows the order WebView delivers
        // them; the finish hides the overlay and evaluates the account script.
        activity.binding.webView.loadUrl(page)
        client.onPageStarted(activity.binding.webView, page, null)
        client.onPageFinished(activity.binding.webView, page)
        assertEquals(View.GONE, activity.binding.loadingOverlay.visibility)
        assertTrue(web(activity).lastEvaluatedJavascript.startsWith("[document.body?.dataset?.account"))
        // The callback gets the JSON text that evaluateJavascript returns: the account name and a
        // true shift flag.
        web(activity).lastEvaluatedJavascriptCallback.onReceiveValue("[\"alice\",true]")

        // The account changed: bob's tokens are gone, and the page's CSRF token enrolls the device.
        assertNull(secure().getString("biometric_token", null))
        // After the account switch, credential_account holds the new account while the biometric
        // token above is already cleared.
        assertEquals("alice", secure().getString("credential_account", null))
        // A second script reads the CSRF token; its reply below is a quoted JSON string, as
        // evaluateJavascript returns strings.
        assertEquals("document.body?.dataset?.csrf || ''", web(activity).lastEvaluatedJavascript)
        web(activity).lastEvaluatedJavascriptCallback.onReceiveValue("\"${session.csrf()}\"")
        // Enrollment runs on a background thread, so await pumps the main looper until the token
        // is stored.
        await("notification token") { secure().getString("notification_token", null) != null }
        // single() also asserts that exactly one enroll request reached the server.
        val enroll = server.requests("/minilomezh/api/notification-enroll.php").single()
        assertEquals(session.csrf(), enroll.header("X-CSRF-Token"))
        assertEquals(200, enroll.status)
        // The server's token set for the new account equals exactly the one token now stored on
        // the device.
        assertEquals(setOf(secure().getString("notification_token", null)), server.notificationTokens("alice").keys)
        // Polling is queued under the unique name minilomezh-event-notifications once enrollment
        // succeeds.
        await("polling scheduled") {
            WorkManager.getInstance(activity).getWorkInfosForUniqueWork("minilomezh-event-notifications").get()
                .any { it.state == WorkInfo.State.ENQUEUED }
        }
        await("push binding") { PushRegistry.isActive(activity) }

        // 700 ms after the account read, the shift-location disclosure is offered.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // idleFor advanced the looper clock 700 ms, which releases the delayed disclosure dialog
        // read here.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun logoutPageClearsPushPollingTrackingAndTokens() {
        // Tokens and tracking are set beforehand so the logout can be seen clearing them.
        secure().edit().putString("notification_token", "t").putString("biometric_token", "b").apply()
        BackgroundLocationService.setTrackingEnabled(true, Harness.app)
        val activity = launch().get()
        // resetBinding makes the push registry active, so the later isActive check shows that
        // logout ended it.
        PushRegistry.resetBinding(activity)
        assertTrue(PushRegistry.isActive(activity))
        // Only onPageStarted is called for the logout URL: the clearing happens as the page
        // starts, and idle() runs the work it posts.
        web(activity).webViewClient.onPageStarted(activity.binding.webView, "https://erp.company.example/minilomezh/logout.php", null)
        idle()
        assertFalse(PushRegistry.isActive(activity))
        assertFalse(BackgroundLocationService.isTrackingEnabled(activity))
        assertNull(secure().getString("notification_token", null))
        assertNull(secure().getString("biometric_token", null))
        // all() is true on an empty list, so this check also holds when no poll work exists at
        // all.
        assertTrue(WorkManager.getInstance(activity).getWorkInfosForUniqueWork("minilomezh-event-notifications").get()
            .all { it.state == WorkInfo.State.CANCELLED })
    }
}

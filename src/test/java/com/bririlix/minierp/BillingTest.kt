/*
 * Robolectric tests that drive MainActivity's billing bridge end to end against a local ERP test
 * server and the store's owned-purchase list. Each test calls open() to launch the app on an app
 * page and fetch the bridge, sends a JSON request built by req(), then runs the app's background
 * executor and main looper with settle(). Results come from four places: the requests and
 * purchases the server recorded, Payment.store.owned, the scripts ScriptLog captured (billing
 * status events and subscription lists), and the next activity the app started. idleFor() advances
 * the main looper clock by exact milliseconds, so tests can check a delay by idling one
 * millisecond short and then one more.
 */
package com.bririlix.minierp

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import app.ui.PurchaseBridge
import com.bririlix.minierp.Harness.boot
import com.bririlix.minierp.Harness.idle
import com.bririlix.minierp.Harness.launch
import com.bririlix.minierp.Harness.server
import com.bririlix.minierp.Harness.web
import erp.ErpServer
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import java.util.concurrent.Callable

/** The store's checkout when the user pays: test code only. */
open class PayingStore : Payment.Store() {
    /**
     * Returning true reports the user as having paid; tests that keep the default store see the
     * purchase end as cancelled, with no verify request.
     */
    override fun checkout(request: PurchaseRequest, type: String) = true
}

/** ShadowWebView that keeps every script the app evaluates, not only the last one. */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    /**
     * Every evaluated script in evaluation order, so earlier billing events are still there after
     * later ones.
     */
    val all = mutableListOf<String>()
    @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        all += script
        super.evaluateJavascript(script, callback)
    }
}

/** Subscription and consumable purchases, owned subscriptions sent to the page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class BillingTest {
    private val challenge = "/minilomezh/api/purchase-challenge.php"
    private val verify = "/minilomezh/api/purchase.php"
    private val org = "/platform/organization-ai-api.php"
    private val app = "https://erp.company.example"
    /**
     * Overrides that turn the default subscription request into a consumable token purchase.
     */
    private val ai = arrayOf("sku" to "ai_tokens_100", "module" to "platform_ai_tokens", "purchase_type" to "consumable")
    /**
     * The consumable overrides plus both marketplace endpoints on the organization API path, each
     * with its own action.
     */
    private val market = arrayOf(*ai, "challenge_url" to org, "verify_url" to org,
        "challenge_action" to "market_challenge", "verify_action" to "market_purchase")
    private lateinit var s: ErpServer.Session
    private lateinit var c: ActivityController<MainActivity>
    private lateinit var a: MainActivity
    private lateinit var bridge: PurchaseBridge

    @Before fun setUp() { boot() }

    /** Signed in (or not), the app launched on an app page whose script may call the billing bridge. */
    private fun open(signedIn: Boolean = true) {
        // A session is created even when signedIn is false, so s.csrf() and s.cookie() exist for
        // tests that sign in part way through.
        s = server.signIn("alice")
        if (signedIn) CookieManager.getInstance().setCookie(app, s.cookie()) else CookieManager.getInstance().removeAllCookies(null)
        c = launch()
        a = c.get()
        // The client sees an app page start; that page is where a successful subscription later
        // relaunches the app.
        web(a).webViewClient.onPageStarted(a.binding.webView, "$app/minilomezh/hr/personnel.php", null)
        bridge = web(a).getJavascriptInterface("MiniBririlixBilling") as PurchaseBridge
    }

    /**
     * Builds a subscription request with defaults and applies the overrides last, so each pair
     * replaces one key; for example req("sku" to "solar pro") changes only the sku.
     */
    private fun req(vararg over: Pair<String, Any>) = JSONObject().put("provider", "cafe_bazaar")
        .put("sku", "bririlix_solar_pro").put("module", "solar_pro").put("csrf_token", s.csrf())
        .apply { over.forEach { put(it.first, it.second) } }.toString()

    /** Runs the app's background thread and main looper in turn until the flow rests (no time passes). */
    private fun settle() = repeat(12) { a.backgroundExecutor.submit(Callable { 0 }).get(); idle() }

    /**
     * Runs delayed posts only as their time comes, which lets a test stop one millisecond before a
     * delayed step.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun scripts() = Shadow.extract<ScriptLog>(a.binding.webView).all

    /** minilomezh:billing details as (message, error, busy). */
    private fun billing() = scripts().filter { "'minilomezh:billing'" in it }
        .map { JSONObject(it.substringAfter("{detail:").substringBefore("}}));") + "}") }
        .map { Triple(it.getString("message"), it.getBoolean("error"), it.getBoolean("busy")) }

    private fun status(message: String, error: Boolean, busy: Boolean) = Triple(message, error, busy)

    /**
     * Each subscriptions event becomes a list of the purchases' JSON strings, one list per event
     * in order.
     */
    private fun subscriptions() = scripts().filter { "'minilomezh:subscriptions'" in it }
        .map { JSONArray(it.substringAfter("{detail:").substringBeforeLast("}));")) }
        .map { arr -> (0 until arr.length()).map { arr.getJSONObject(it).toString() } }

    /** The target URL of the MainActivity the app started to relaunch itself, if any. */
    private fun relaunched() = shadowOf(a.application).nextStartedActivity
        ?.also { assertEquals(MainActivity::class.java.name, it.component?.className) }
        ?.getStringExtra("notification_target_url")

    /** Tokens of the store purchases sent to a verify endpoint, in order. */
    private fun verified(path: String = verify) = server.requests(path).filter { it.json("purchase_data") != null }
        .map { JSONObject(it.jsonString("purchase_data")).getString("purchaseToken") }

    /** A store purchase made earlier against a challenge the server issued, never verified. */
    private fun owned(sku: String, type: String = "inapp"): PurchaseInfo {
        val body = JSONObject().put("provider", "CAFE_BAZAAR").put("module_key", "platform_ai_tokens").put("product_sku", sku)
        val payload = a.postJson(challenge, body, s.csrf()).getString("developer_payload")
        return PurchaseInfo.of(a.packageName, PurchaseRequest(sku, payload), type).also { Payment.store.owned += it }
    }

    /**
     * With the default store checkout does not pay: the app shows the waiting status while busy,
     * then an error status that frees the button, and never verifies or relaunches.
     */
    @Test
    fun subscriptionWithTheUnpaidStoreFetchesChallengeAndShowsStatusWithoutVerifying() {
        open()
        bridge.purchase(req())
        settle()
        val sent = server.requests(challenge).single()
        assertEquals(200, sent.status)
        assertEquals(s.csrf(), sent.header("X-CSRF-Token"))
        assertEquals(listOf("CAFE_BAZAAR", "solar_pro", "bririlix_solar_pro"),
            listOf("provider", "module_key", "product_sku").map(sent::jsonString))
        assertEquals(status(a.getString(R.string.billing_payment_waiting), false, true), billing().first())
        val canceled = billing().last()
        assertTrue(canceled.second && !canceled.third) // an error status, the purchase button enabled again
        assertTrue(server.requests(verify).isEmpty())
        idleFor(900)
        assertNull(relaunched())
    }

    /**
     * After verification the server records the purchase as not consumed, and the relaunch to the
     * current page lands exactly 900 ms later, not at 899.
     */
    @Test
    fun paidSubscriptionIsVerifiedAndRelaunchesOnTheRedirectPage() {
        open()
        Payment.store = PayingStore()
        bridge.purchase(req())
        settle()
        val bought = Payment.store.owned.single()
        assertEquals(listOf(bought.purchaseToken), verified())
        val p = server.purchases("alice").single()
        assertEquals(listOf("solar_pro", "bririlix_solar_pro", false), listOf(p.moduleKey(), p.productSku(), p.consume()))
        assertEquals(200, server.requests(challenge).single().status)
        assertEquals(status("اشتراک با موفقیت فعال شد.", false, false), billing().last())
        idleFor(899)
        assertNull(relaunched())
        idleFor(1)
        assertEquals("$app/minilomezh/hr/personnel.php", relaunched())
    }

    /**
     * Two old purchases of the same SKU must be verified and consumed in turn before the new one
     * is bought; the one of another SKU stays owned.
     */
    @Test
    fun consumableVerifiesAndConsumesOldPurchasesInTurnWithRetryThenBuysAndRelaunchesOnPlatform() {
        open()
        Payment.store = PayingStore()
        val (old1, old2, other) = listOf(owned("ai_tokens_100"), owned("ai_tokens_100"), owned("ai_tokens_500"))
        bridge.purchase(req(*ai))
        // The main looper runs alone here, so the store change below lands before the background
        // work that settle() runs.
        idle()
        // The first consume of old1 fails, which schedules its retry 900 ms later.
        Payment.store.owned -= old1 // the store cannot consume the first old purchase at once...
        settle()
        assertEquals(listOf(old1.purchaseToken), verified())
        Payment.store.owned.add(0, old1) // ...and can when the app retries, 900 ms later
        idleFor(899)
        settle()
        // At 899 ms the retry has not run, so old2 has not been reached.
        assertEquals(1, verified().size)
        idleFor(1)
        settle()
        val tokens = verified()
        assertEquals(listOf(old1.purchaseToken, old2.purchaseToken), tokens.take(2))
        // Three verifications: old1, old2 and the new purchase, each consumed on the server and in
        // the store.
        assertEquals(3, tokens.size)
        assertTrue(server.purchases("alice").all { it.consume() })
        assertEquals(listOf(other), Payment.store.owned) // old ones and the new one consumed in the store
        assertEquals(status("خرید ثبت شد و اعتبار به کیف پول افزوده شد.", false, false), billing().last())
        idleFor(900) // the relaunched app opens the platform page
        // The next started activity is launched here, and its WebView loads the platform page.
        assertEquals("$app/platform/index.php", web(launch(shadowOf(a.application).nextStartedActivity).get()).lastLoadedUrl)
    }

    /**
     * Only subscription purchases (type subs) are sent to the page; the inapp one never appears,
     * and pausing then resuming sends the list again with the newly owned seat.
     */
    @Test
    fun ownedSubscriptionsAreSentWhenBillingIsReadyAndOnResume() {
        val sub = PurchaseInfo.of("com.bririlix.minierp", PurchaseRequest("bririlix_solar_pro", "p1"), "subs")
        Payment.store.owned += listOf(sub, PurchaseInfo.of("com.bririlix.minierp", PurchaseRequest("ai_tokens_100", "p2"), "inapp"))
        open()
        assertEquals(listOf(listOf(sub.originalJson)), subscriptions())
        val seat = PurchaseInfo.of(a.packageName, PurchaseRequest("bririlix_user_seat", "p3"), "subs")
        Payment.store.owned += seat
        c.pause().resume()
        idle()
        assertEquals(listOf(sub.originalJson, seat.originalJson), subscriptions().last())
    }

    /**
     * Each bad request produces exactly one invalid-request status, not busy, and reaches no
     * server endpoint; the accepted ones reach the endpoint their paths resolve to.
     */
    @Test
    fun purchaseRequestChecksRejectBadRequestsAndResolveAllowedPaths() {
        open()
        val bad = listOf("{", req("provider" to "GOOGLE_PLAY"), req("sku" to "solar pro"), req("sku" to "x".repeat(101)),
            req("module" to ""), req("module" to "a/b"), req("module" to "user_seat"), req("module" to "user_seat", "target_user_id" to 0),
            req("csrf_token" to "c".repeat(19)), req("csrf_token" to "c".repeat(257)), req("purchase_type" to "gift"),
            req("challenge_action" to "market_challenge"), req("verify_url" to "$app:8443$verify"),
            req("challenge_url" to "https://evil.example$challenge"), req("challenge_url" to challenge.drop(1)),
            req(*ai, "module" to "solar_pro"), req(*market, "purchase_type" to "subscription"),
            req(*market, "verify_url" to "/minilomezh/organization-ai-wallet-api.php"), req(*market, "verify_action" to "market_challenge"),
            req(*ai, "challenge_url" to org, "verify_url" to org))
        val invalid = status(a.getString(R.string.billing_invalid_request), true, false)
        for (json in bad) {
            val before = billing().size
            bridge.purchase(json)
            idle()
            // The JSON is the failure message, so a failing case shows which request got through.
            assertEquals(json, listOf(invalid), billing().drop(before))
        }
        assertTrue(server.requests(challenge).isEmpty() && server.requests(org).isEmpty())

        // Accepted: a seat for a user, app URLs reduced to their paths, consumables, both marketplace endpoints.
        val wallet = "/minilomezh/organization-ai-wallet-api.php"
        for (json in listOf(req("module" to "user_seat", "target_user_id" to 7),
                req("challenge_url" to "https://ERP.company.example$challenge?x=1", "verify_url" to "$verify?y=2"),
                req(*ai), req(*market), req(*market, "challenge_url" to "$app$wallet", "verify_url" to wallet))) {
            bridge.purchase(json)
            settle()
        }
        // Only the seat request carries target_user_id, sent as the string "7"; the URL variant
        // reaches the challenge path after its host case and query are set aside.
        assertEquals(listOf("7", null, null), server.requests(challenge).map { it.jsonString("target_user_id") })
        assertEquals(listOf("market_challenge", "market_challenge"), (server.requests(org) + server.requests(wallet)).map { it.jsonString("action") })
        assertTrue((server.requests(challenge) + server.requests(org) + server.requests(wallet)).all { it.status == 200 })
    }

    /**
     * No redirect leads back to the current page, consume leads to the platform page, allowed app
     * paths drop their query and fragment, and anything else falls back to the login page.
     */
    @Test
    fun purchaseSuccessRelaunchesOnlyOnAllowedRedirectPaths() {
        open()
        val login = "$app/minilomezh/solar/login.php"
        val cases = listOf(JSONObject() to "$app/minilomezh/hr/personnel.php",
            JSONObject().put("consume", true) to "$app/platform/index.php",
            JSONObject().put("redirect_url", "$app/minilomezh/x.php?tab=1#f") to "$app/minilomezh/x.php",
            JSONObject().put("redirect_url", "/minilomezh/y.php?z=1") to "$app/minilomezh/y.php",
            JSONObject().put("redirect_url", "https://evil.example/minilomezh/x.php") to login,
            JSONObject().put("redirect_url", "//evil.example/minilomezh/x.php") to login,
            JSONObject().put("redirect_url", "$app/platformx/x.php") to login,
            JSONObject().put("redirect_url", "javascript:alert(1)") to login)
        for ((response, target) in cases) {
            a.onPurchaseSuccess(response)
            idleFor(900)
            assertEquals(response.toString(), target, relaunched())
        }
        assertEquals(status(a.getString(R.string.billing_verified_wait_subscription), false, false), billing().first())
    }

    /**
     * The second request arrives while the first is busy and sends nothing; once the first has
     * ended, the same request starts a new challenge.
     */
    @Test
    fun secondRequestWhilePurchaseIsBusyIsDropped() {
        open()
        bridge.purchase(req())
        bridge.purchase(req("sku" to "bririlix_solar_max"))
        settle()
        assertEquals(listOf("bririlix_solar_pro"), server.requests(challenge).map { it.jsonString("product_sku") })
        assertEquals(1, billing().count { it.first == a.getString(R.string.billing_payment_waiting) })
        bridge.purchase(req("sku" to "bririlix_solar_max")) // the first one ended: the page may buy again
        settle()
        assertEquals("bririlix_solar_max", server.requests(challenge).last().jsonString("product_sku"))
    }

    /**
     * Three refusals in turn: no session at the challenge (403), a session ended during checkout
     * (403 at verify, no purchase recorded), and an old purchase whose payload the server never
     * issued (400).
     */
    @Test
    fun serverRefusalsShowTheirErrorAndFreeThePurchase() {
        open(signedIn = false)
        bridge.purchase(req()) // no session: the challenge is refused
        settle()
        assertEquals(403, server.requests(challenge).single().status)
        assertEquals(status("session_required", true, false), billing().last())

        CookieManager.getInstance().setCookie(app, s.cookie())
        Payment.store = object : PayingStore() { // the session ends while the user pays
            override fun checkout(request: PurchaseRequest, type: String) = true.also { CookieManager.getInstance().removeAllCookies(null) }
        }
        bridge.purchase(req())
        settle()
        assertEquals(403, server.requests(verify).single().status)
        assertEquals(status("session_required", true, false), billing().last())
        assertTrue(server.purchases("alice").isEmpty())

        CookieManager.getInstance().setCookie(app, s.cookie())
        val stranger = PurchaseInfo.of(a.packageName, PurchaseRequest("ai_tokens_100", "f".repeat(32)), "inapp")
        Payment.store.owned += stranger // an old purchase the server never issued a challenge for
        bridge.purchase(req(*ai))
        settle()
        assertEquals(400, server.requests(verify).last().status)
        assertEquals(status("unknown_challenge", true, false), billing().last())
        // Both challenges come from the first two phases; in the third the failed verify of the
        // old purchase stops the new purchase before its challenge.
        assertEquals(2, server.requests(challenge).size) // the new purchase did not start
        assertTrue(stranger in Payment.store.owned)
        assertFalse(a.purchaseBusy)
        idleFor(900)
        assertNull(relaunched())
    }

    /**
     * The server consumes the purchase but the store no longer owns it, so each consume fails:
     * retries run at 900 ms and 1800 ms after that, and the final error status appears at 2700 ms,
     * not at 2699.
     */
    @Test
    fun storeConsumeRetriesGiveUpAfterTwoRetriesWithFinalStatus() {
        open()
        Payment.store = object : PayingStore() { // the store loses the purchase before the app consumes it
            override fun checkout(request: PurchaseRequest, type: String) = true.also { Handler(Looper.getMainLooper()).post { owned.clear() } }
        }
        bridge.purchase(req(*market))
        settle()
        assertEquals(listOf("market_challenge", "market_purchase"), server.requests(org).map { it.jsonString("action") })
        assertTrue(server.purchases("alice").single().consume())
        assertEquals(status(a.getString(R.string.purchase_verifying), false, true), billing().last())
        idleFor(900 + 1799)
        assertTrue(billing().last().third)
        idleFor(1)
        val final = billing().last()
        assertTrue(final.second && !final.third && final.first != a.getString(R.string.purchase_verifying))
        assertFalse(a.purchaseBusy)
        assertNull(relaunched())
    }

    /**
     * A dropped connection reconnects after 700 ms and sends the subscriptions again; later every
     * reconnect drops at once.
     */
    @Test
    fun droppedStoreConnectionIsRetriedAndQueuedPurchaseGivenUpAfterThreeRetries() {
        Payment.store.owned += PurchaseInfo.of("com.bririlix.minierp", PurchaseRequest("bririlix_solar_pro", "p"), "subs")
        open()
        val drop = Runnable { a.billingManager.connection!!.disconnect() }
        drop.run()
        idle()
        idleFor(699)
        assertEquals(1, subscriptions().size)
        idleFor(1) // reconnected after 700 ms: subscriptions sent again
        assertEquals(2, subscriptions().size)

        // From now on every connect drops before it succeeds; the page's purchase waits for billing.
        drop.run()
        bridge.purchase(req())
        a.mainHandler.post(drop)
        idle()
        assertEquals(status(a.getString(R.string.billing_payment_waiting), false, true), billing().last())
        // Each drop is posted with the same delay as the pending reconnect and after it, so it
        // runs right after that connect; the reconnects come at 700, 1400, 2800 and 4900 ms in
        // total.
        for (delay in listOf(700L, 700, 1400, 2100)) {
            a.mainHandler.postDelayed(drop, delay) // runs right after the retry's connect
            idleFor(delay)
        }
        // The waiting purchase ends with the unavailable error without any challenge, and no
        // further subscriptions event is sent.
        assertEquals(status(a.getString(R.string.billing_unavailable), true, false), billing().last())
        assertTrue(server.requests(challenge).isEmpty())
        assertEquals(2, subscriptions().size)
    }
}

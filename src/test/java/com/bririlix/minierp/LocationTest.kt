/*
 * Tests the shift-location flow from the disclosure an app page triggers, through the permission
 * answers, to BackgroundLocationService's status check, sampling, queued uploads and notice, and
 * the page's DeviceBridge calls. signIn stores a server-issued token, shift sets a window relative
 * to now, and fix() builds a GPS location. service creates the service through a ServiceController
 * kept so tearDown can destroy it. Server answers come from server state, from offline, which
 * swaps the default SSL socket factory, and from advancing the main looper clock. The service's
 * buckets follow the real wall clock, so upload tests start in freshBucket.
 */
package com.bririlix.minierp

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.tasks.TaskRunnable
import app.ui.DeviceBridge
import com.bririlix.minierp.Harness.app
import com.bririlix.minierp.Harness.await
import com.bririlix.minierp.Harness.boot
import com.bririlix.minierp.Harness.idle
import com.bririlix.minierp.Harness.launch
import com.bririlix.minierp.Harness.secure
import com.bririlix.minierp.Harness.server
import com.bririlix.minierp.Harness.web
import components.LazyProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import providers.ValueHolder
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/** Shift location, from the page's disclosure to the service's check, sampling and upload. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    /**
     * One endpoint serves both the status check and the upload; requests differ by their "action"
     * JSON field, status or record.
     */
    private val api = "/minilomezh/api/background-location.php"
    private val page = "https://erp.company.example/minilomezh/hr/personnel.php"
    /**
     * The wake broadcast's action; wakeUp sends it restricted to the app's own package.
     */
    private val wake = "com.bririlix.minierp.solar.SAMPLE_WAKE"
    /**
     * Set by service() so tearDown can destroy what the test built; stays null in tests that build
     * no service.
     */
    private var controller: ServiceController<BackgroundLocationService>? = null

    @Before fun setUp() { boot() }
    /**
     * The safe call skips tests that never built a service.
     */
    @After fun tearDown() { controller?.destroy() }

    private fun signIn() = server.issueNotificationToken("alice", "android:1")
        .also { secure().edit().putString("notification_token", it).apply() }
    private fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)
    /**
     * Offsets are minutes from now, so shift(-60, 60) runs from an hour ago to an hour ahead;
     * standard = false sets up the non-standard shift case.
     */
    private fun shift(from: Long, until: Long, standard: Boolean = true) =
        server.setShift("alice", OffsetDateTime.now().plusMinutes(from), OffsetDateTime.now().plusMinutes(until), "صبح", standard)
    /**
     * By default, latitude 35.7 and longitude 51.4 with 8 m accuracy, taken now; lat = 200.0 is
     * outside valid range and accuracy = 500f is a low-accuracy sample.
     */
    private fun fix(lat: Double = 35.7, accuracy: Float = 8f) = Location(LocationManager.GPS_PROVIDER)
        .apply { latitude = lat; longitude = 51.4; this.accuracy = accuracy; time = System.currentTimeMillis() }
    /**
     * create() always runs, but onStartCommand only when start is true, so upload tests can feed
     * onLocationChanged without a status check running.
     */
    private fun service(start: Boolean = true) = Robolectric.buildService(BackgroundLocationService::class.java).create()
        .also { controller = it; if (start) it.startCommand(0, 1) }.get()
    /**
     * Reads the text of notification 7301, the id the service uses for its foreground notice
     * (asserted in the status test); null when nothing is posted.
     */
    private fun notice() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7301)
        ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun started() = shadowOf(app).allStartedServices.any { it.component?.className == BackgroundLocationService::class.java.name }
    /**
     * nextStoppedService pops, so each call consumes one stop record; a second stop needs a second
     * stopService.
     */
    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className == BackgroundLocationService::class.java.name
    private fun tracking() = BackgroundLocationService.isTrackingEnabled(app)
    /** The status check (and the upload drain after it) finished: no check or drain is left running. */
    private fun settled(s: BackgroundLocationService) = !s.sending.get() && !s.uploadScheduled.get() &&
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty()
    private fun wakeUp() = app.sendBroadcast(Intent(wake).setPackage(app.packageName))
    /**
     * The exact prefix is asserted first, with the script as the message, so any other script
     * fails clearly; the rest strips the wrapper and parses the detail object.
     */
    private fun pageEvent(js: String): JSONObject {
        assertTrue(js, js.startsWith("window.dispatchEvent(new CustomEvent('minilomezh:background-location',{detail:"))
        return JSONObject(js.substringAfter("{detail:").removeSuffix("}));"))
    }

    /** The app's bucket is the device's real 10-minute slot: start bucket-sensitive steps away from its end. */
    private fun freshBucket() = await("a fresh 10-minute bucket", 30000) { System.currentTimeMillis() % 600000 < 575000 }

    /** The ERP server unreachable: its certificate is not trusted, so every request fails before it arrives. */
    private fun offline(block: () -> Unit) {
        // The current default factory is saved, and the platform default that rejects the server's
        // certificate is installed; finally restores it even when assertions in block throw, so
        // later tests still reach the server.
        val trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLSocketFactory.getDefault() as SSLSocketFactory)
        try { block() } finally { HttpsURLConnection.setDefaultSSLSocketFactory(trusted) }
    }

    /** An app page reads the account with the shift flag; 700 ms later comes the location disclosure. */
    private fun readAccount(): MainActivity {
        // The stored account matches the page's answer below, so the read is for the same account,
        // not a switch.
        signIn()
        secure().edit().putString("credential_account", "alice").putString("notification_app_version", "1.0.1").apply()
        val a = launch().get()
        a.binding.webView.loadUrl(page)
        web(a).webViewClient.onPageStarted(a.binding.webView, page, null)
        web(a).webViewClient.onPageFinished(a.binding.webView, page)
        // The account reply with the shift flag true; the 700 ms advance then releases the
        // disclosure dialog.
        web(a).lastEvaluatedJavascriptCallback.onReceiveValue("[\"alice\",true]")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        return a
    }

    /**
     * Accepting records consent under location_disclosure_account for the account that was read.
     */
    private fun acceptDisclosure() = readAccount().also {
        accept()
        assertEquals("alice", secure().getString("location_disclosure_account", null))
    }

    /**
     * Clicks the positive button of the latest dialog, then idles so work posted by the click runs
     * before the caller asserts.
     */
    private fun accept() {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The system's answer to the activity's pending permission request, delivered as Android delivers it. */
    private fun answer(a: MainActivity, vararg results: Int): Array<String> {
        // The permissions the activity last asked for; they return through the result of the
        // permission activity with the framework's name and result extras, and results pair with
        // names by position.
        val asked = shadowOf(a).lastRequestedPermission.requestedPermissions
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        idle()
        // Returned so tests can check which permissions were asked for and in what order.
        return asked
    }

    @Test
    fun disclosureAcceptedAsksForPreciseLocationThenStartsTrackingAndTellsThePage() {
        // Notifications are granted first, so the service can start as soon as location is
        // answered.
        grant(POST_NOTIFICATIONS)
        val a = acceptDisclosure()
        // Accepting the disclosure alone starts nothing; tracking waits for the permission answer.
        assertFalse(tracking())
        assertFalse(started())
        // Granting before answering keeps the app's own permission checks consistent with the
        // delivered results.
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // Fine location is asked for first and coarse second, and both grants enable tracking and
        // start the service.
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), answer(a, PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertTrue(tracking())
        assertTrue(started())
        val event = pageEvent(web(a).lastEvaluatedJavascript)
        assertTrue(event.getBoolean("enabled"))
        assertTrue(event.getBoolean("permission"))
        // The page event reports the started state and a fixed message text.
        assertEquals("ثبت پس\u200cزمینه فعال شد؛ در ساعات شیفت هر ۱۰ دقیقه ادامه دارد.", event.getString("message"))
    }

    @Test
    fun deniedPreciseLocationTellsThePageThenARetryAsksForNotificationsBeforeStarting() {
        val a = acceptDisclosure()
        grant(ACCESS_COARSE_LOCATION)
        // Fine denied, coarse granted: tracking stays off, and the page gets the message that
        // precise location is required.
        answer(a, PERMISSION_DENIED, PERMISSION_GRANTED)
        assertFalse(tracking())
        assertEquals("برای ثبت موقعیت شیفت، «موقعیت دقیق» باید مجاز باشد.", pageEvent(web(a).lastEvaluatedJavascript).getString("message"))

        // The page asks again: permission dialog, then the disclosure once more.
        (web(a).getJavascriptInterface("MiniBririlixDevice") as DeviceBridge).requestBackgroundLocation()
        // The bridge call above asks again; idle() lets its permission dialog appear.
        idle()
        // The first accept answers the permission dialog, the second the disclosure shown again.
        accept()
        accept()
        grant(ACCESS_FINE_LOCATION)
        answer(a, PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertTrue(tracking())
        // Tracking is enabled but the service waits, since notifications are not granted yet.
        assertFalse(started())
        grant(POST_NOTIFICATIONS)
        // The follow-up request asks for notifications alone, and granting it starts the service.
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), answer(a, PERMISSION_GRANTED))
        assertTrue(started())
        assertTrue(pageEvent(web(a).lastEvaluatedJavascript).getBoolean("enabled"))
    }

    @Test
    fun storedConsentOfTheSameAccountRestartsTrackingWithoutTheDisclosure() {
        grant(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        // Consent already stored for the same account, with permissions held, means the page read
        // restarts tracking without any dialog.
        secure().edit().putString("location_disclosure_account", "alice").apply()
        readAccount()
        // getLatestDialog is null: no disclosure was shown after the 700 ms advance.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(tracking())
        assertTrue(started())
    }

    @Test
    fun statusCheckInsideTheShiftSamplesAFixUploadsItAndShowsTheNotice() {
        val token = signIn()
        grant(ACCESS_FINE_LOCATION)
        shift(-60, 60)
        // The allowed area is centered on fix()'s default coordinates with a 500 m radius, so the
        // default sample falls inside it.
        server.setAllowedArea("alice", 35.7, 51.4, 500.0)
        // Starting well inside the wall-clock 10-minute slot keeps the check and the upload in one
        // bucket.
        freshBucket()
        val s = service()
        // Waits until the service requests locations and the check has finished, with its next
        // alarm scheduled.
        await("sampling") { s.requesting && settled(s) }
        // single(): so far only the status check has been sent, carrying the stored token.
        val status = server.requests(api).single()
        assertEquals("status", status.json("action"))
        assertEquals(token, status.json("token"))
        assertEquals(7301, shadowOf(s).lastForegroundNotificationId)
        assertEquals("ثبت پس\u200cزمینه صبح هر ۱۰ دقیقه فعال است.", notice())

        // simulateLocation delivers the sample to the service's listener, which queues and uploads
        // it.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix())
        // Done when the server stored the location, the queue is empty and no drain is pending.
        await("upload") { server.locations("alice").isNotEmpty() && s.peekFirstQueued() == null && !s.uploadScheduled.get() }
        // Once a sample is taken, the service stops requesting locations.
        assertFalse(s.requesting)
        val record = server.requests(api).last()
        assertEquals("record", record.json("action"))
        assertEquals(token, record.json("token"))
        val stored = server.locations("alice").single()
        assertEquals(35.7, stored.latitude, 1e-9)
        assertTrue(stored.withinAllowedArea)
        await("notice") { notice() == "ثبت پس\u200cزمینه این بازه داخل محدوده انجام شد." }
        // statusJson reports the same message as the notice, together with running true.
        assertEquals(notice(), BackgroundLocationService.statusJson(app).getString("message"))
        assertTrue(BackgroundLocationService.statusJson(app).getBoolean("running"))
    }

    @Test
    fun uploadOutcomesDecideWhatLeavesTheQueueAndWhatCountsAsUploaded() {
        signIn()
        val s = service(start = false)
        // The preferences file that holds the upload queue and last_uploaded_bucket.
        val prefs = app.getSharedPreferences("minilomezh_background_location", 0)
        // Feeds one sample, waits for the drain to end, then idles so results posted to the main
        // thread are applied.
        fun upload(f: Location) { s.onLocationChanged(f); await("drain") { !s.uploadScheduled.get() }; idle() }
        // Every upload here must fall in one bucket, or the final already-uploaded check would not
        // hold.
        freshBucket()

        upload(fix()) // no shift: skipped as outside_assigned_shift, dropped, not counted
        upload(fix(lat = 200.0)) // refused as invalid (422): dropped, not counted
        shift(-60, 60)
        upload(fix(accuracy = 500f)) // low_accuracy: dropped, not counted
        // The three answers reached the server: a 200 skip with no shift, 422 for the invalid
        // latitude, and a 200 skip for low accuracy; none left anything queued or counted.
        assertEquals(listOf(200, 422, 200), server.requests(api).map { it.status })
        assertNull(s.peekFirstQueued())
        assertFalse(prefs.contains("last_uploaded_bucket"))

        // Two samples offline in one bucket keep a single record, the first one at 35.71; neither
        // reached the server, so the request count stays 3.
        offline { upload(fix(lat = 35.71)); upload(fix(lat = 35.72)) } // no answer: kept, one record per bucket
        assertEquals(1, JSONArray(prefs.getString("queue", null)).length())
        val queued = s.peekFirstQueued()!!
        assertEquals(35.71, queued.getDouble("latitude"), 1e-9)
        assertEquals(3, server.requests(api).size)

        // Back online, the 35.73 sample does not replace the kept record: 35.71 is stored, and its
        // bucket becomes last_uploaded_bucket.
        upload(fix(lat = 35.73)) // back online: the kept record is drained
        val stored = server.locations("alice").single()
        assertEquals(35.71, stored.latitude, 1e-9)
        assertEquals(queued.getLong("bucket"), stored.bucket)
        assertEquals(stored.bucket, prefs.getLong("last_uploaded_bucket", -1))
        assertNull(s.peekFirstQueued())
        // No allowed area is set in this test, so the notice reports an upload outside the area.
        assertEquals("ثبت پس\u200cزمینه خارج از محدوده انجام شد.", notice())

        // The bucket is already uploaded, so nothing is queued or sent and the count stays at 4.
        upload(fix()) // bucket already uploaded: nothing queued or sent
        assertEquals(4, server.requests(api).size)
    }

    @Test
    fun refusedDeviceCredentialStopsTheServiceAndTracking() {
        // The server does not know this token, so both the upload and the status check below are
        // refused with 401.
        secure().edit().putString("notification_token", "revoked").apply()
        BackgroundLocationService.setTrackingEnabled(true, app)
        val s = service(start = false)
        s.onLocationChanged(fix())
        await("upload refused") { !s.uploadScheduled.get() }
        idle()
        assertEquals(401, server.requests(api).single().status)
        // After the 401 the record stays queued, but tracking is turned off and the service is
        // stopped.
        assertNotNull(s.peekFirstQueued())
        assertFalse(tracking())
        assertTrue(stopped())

        BackgroundLocationService.setTrackingEnabled(true, app)
        // A second start, id 2, runs the status check; it is refused too, shows the credential
        // notice and stops again.
        controller!!.startCommand(0, 2)
        await("status refused") { notice() == "اعتبار دستگاه منقضی شده؛ اپ را باز کنید." }
        assertEquals("status", server.requests(api)[1].json("action"))
        assertFalse(tracking())
        assertTrue(stopped())
    }

    @Test
    fun wakeAlarmRerunsTheCheckAndTheShiftWindowEndStopsSampling() {
        signIn()
        grant(ACCESS_FINE_LOCATION)
        shift(-60, 60)
        val s = service()
        await("sampling") { s.requesting && settled(s) }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The check leaves exactly one RTC_WAKEUP alarm, due 590,000 to 600,000 ms ahead, about
        // one 10-minute bucket.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 590000..600000)

        // No fix within a minute: sampling stops. The alarm's check then fails to reach the server:
        // inside the window, sampling starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // With no location for 60 s of looper time, the service stops requesting.
        assertFalse(s.requesting)
        // The alarm's check fails offline, yet inside the shift window sampling starts again; only
        // the first check ever reached the server.
        offline { alarms.fireAlarm(alarm); await("failed check") { s.requesting && settled(s) } }
        assertEquals("ارتباط ثبت پس\u200cزمینه موقتاً برقرار نیست؛ نمونه\u200cها امن نگه\u200cداری می\u200cشوند.", notice())
        assertEquals(1, server.requests(api).size)

        // The window's end stops sampling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        // 61 minutes later the window that ended 60 minutes after now has closed, so tracking and
        // requesting are both off.
        assertFalse(s.tracking)
        assertFalse(s.requesting)
        assertEquals("شیفت پایان یافت؛ موقعیتی دریافت نمی\u200cشود.", notice())

        // The server's clock past the shift: the wake check waits for the next one.
        server.setClock(Clock.fixed(Instant.now().plus(Duration.ofHours(2)), ZoneOffset.UTC))
        // The server's clock is two hours ahead, past the shift, so the wake check finds no window
        // and windowEnd becomes 0.
        wakeUp()
        await("waiting notice") { notice() == "منتظر شروع ساعات شیفت تخصیص\u200cیافته" && settled(s) }
        assertEquals(0L, s.windowEnd)
        server.setClock(Clock.systemUTC())
        // With the clock back to real time, a non-standard shift over now is found, but sampling
        // does not start.
        shift(-60, 60, standard = false)
        wakeUp()
        await("non-standard notice") { notice() == "شیفت جاری برای ثبت موقعیت فعال نیست." && settled(s) }
        assertFalse(s.requesting)
        // Three status checks reached the server: the first one and the two wake checks; the
        // alarm's offline check did not.
        assertEquals(3, server.requests(api).size)

        // No window and no answer: the failed check does not restart sampling.
        offline { wakeUp(); await("window over") { notice() == "بازهٔ شیفت پایان یافت؛ منتظر بررسی بعدی" } }
        // With no window known, a failed check leaves sampling off.
        assertFalse(s.requesting)
    }

    @Test
    fun pageReadsTheStateAndStopsTracking() {
        signIn()
        grant(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        // Tracking is enabled and permissions are held, so launching the activity alone starts the
        // service.
        BackgroundLocationService.setTrackingEnabled(true, app)
        val a = launch().get()
        assertTrue(started())
        // A separately built service instance posts the notice; with no shift set, it shows the
        // waiting message.
        val s = service()
        await("waiting notice") { notice() == "منتظر شروع ساعات شیفت تخصیص\u200cیافته" && settled(s) }
        // onPageStarted for an app page comes before the bridge is used, and the state read below
        // mirrors the notice.
        web(a).webViewClient.onPageStarted(a.binding.webView, page, null)
        val bridge = web(a).getJavascriptInterface("MiniBririlixDevice") as DeviceBridge
        val state = JSONObject(bridge.backgroundLocationState())
        assertTrue(state.getBoolean("enabled"))
        assertTrue(state.getBoolean("running"))
        assertTrue(state.getBoolean("permission"))
        assertEquals(notice(), state.getString("message"))

        // The stop call disables tracking, stops the service and sends the page an event with
        // enabled false.
        bridge.stopBackgroundLocation()
        idle()
        assertFalse(tracking())
        assertTrue(stopped())
        val event = pageEvent(web(a).lastEvaluatedJavascript)
        assertFalse(event.getBoolean("enabled"))
        assertEquals("ثبت موقعیت شیفت متوقف شد.", event.getString("message"))
    }

    @Test
    fun startIfAllowedNeedsTrackingPreciseLocationATokenAndNotifications() {
        // startIfAllowed returns whether it started the service; each false case below has exactly
        // one missing requirement.
        fun start() = BackgroundLocationService.startIfAllowed(app)
        BackgroundLocationService.setTrackingEnabled(true, app)
        grant(POST_NOTIFICATIONS, ACCESS_COARSE_LOCATION)
        signIn()
        // Coarse location only: with fine location missing, nothing starts even with a token and
        // notifications.
        assertFalse("coarse location only", start())
        grant(ACCESS_FINE_LOCATION)
        secure().edit().remove("notification_token").apply()
        assertFalse("no notification token", start())
        signIn()
        BackgroundLocationService.setTrackingEnabled(false, app)
        assertFalse("tracking disabled", start())
        BackgroundLocationService.setTrackingEnabled(true, app)
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        // Notifications denied is the last missing requirement; none of the four cases started the
        // service.
        assertFalse("notifications not allowed", start())
        assertFalse(started())
        grant(POST_NOTIFICATIONS)
        // With all four requirements met, it returns true and the service is started.
        assertTrue(start())
        assertTrue(started())
    }

    @Test
    fun aProvidedValueReachesTheCallbackWaitingForIt() {
        val got = mutableListOf<Any>()
        val provider = LazyProvider().apply { callback = LazyProvider.Handler { got.add(it) } }
        val holder = ValueHolder { "value" }
        // Running the task delivers the holder object itself, not its "value", to the callback
        // once, and then clears the provider's callback.
        TaskRunnable(12, provider, holder).run()
        assertEquals(listOf(holder), got)
        assertNull(provider.callback)
    }
}

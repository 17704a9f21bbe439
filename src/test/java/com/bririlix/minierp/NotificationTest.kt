/*
 * Covers event notifications from EventNotificationWorker's polls, FCM and Pushy pushes, and the
 * page's DeviceBridge, and checks which events are shown and which are consumed. Each test boots
 * fresh, waits for any push registration left running to end, grants POST_NOTIFICATIONS and sets a
 * fixed ANDROID_ID. signIn stores a server-issued token and resets the push binding, and the
 * worker, FcmPushService and the Pushy broadcast all act only under an active binding. Progress
 * lives in the minilomezh_notification_state preferences as last_polled_event_id and
 * last_event_id, which tests read to show what was consumed.
 */
package com.bririlix.minierp

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo.State
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.ui.DeviceBridge
import app.ui.NotificationHelper
import app.ui.PushRegistry
import com.bririlix.minierp.Harness.app
import com.bririlix.minierp.Harness.await
import com.bririlix.minierp.Harness.boot
import com.bririlix.minierp.Harness.idle
import com.bririlix.minierp.Harness.launch
import com.bririlix.minierp.Harness.secure
import com.bririlix.minierp.Harness.server
import com.bririlix.minierp.Harness.web
import com.google.firebase.messaging.RemoteMessage
import me.pushy.sdk.Pushy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.management.ManagementFactory
import kotlin.concurrent.thread

/** Event polling, FCM and Pushy pushes, notifications posted by the page. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val poll = "/miniapp/api/event-notifications.php"
    private val events = "https://erp.company.example/minilomezh/solar/workspace.php?view=events"
    /**
     * The unique work name a push uses to schedule an immediate poll.
     */
    private val now = "minilomezh-event-notifications-now"
    /**
     * A getter, so each read fetches the preferences again after the worker has written them.
     */
    private val state get() = app.getSharedPreferences("minilomezh_notification_state", 0)

    @Before fun setUp() {
        boot()
        // Waits until no registration begun before this test is still running, so it cannot change
        // the binding mid-test.
        await("earlier push registration") { !PushRegistry.started.get() }
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c3b9d7f2468") // as on a device
    }

    /** alice's notification token stored as after enrollment, and an active push binding. */
    private fun signIn(): String {
        val token = server.issueNotificationToken("alice", "android:device")
        // commit() writes at once, so a worker on another thread sees the token.
        secure().edit().putString("notification_token", token).commit()
        // resetBinding activates the push binding that the shown-only-in-session checks depend on.
        PushRegistry.resetBinding(app)
        return token
    }

    /**
     * With the synchronous executor, the work has finished when enqueue's result returns, so the
     * state read here is final.
     */
    private fun runWorker(): State {
        val work = OneTimeWorkRequestBuilder<EventNotificationWorker>().build()
        WorkManager.getInstance(app).enqueue(work).result.get()
        return WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state
    }

    /**
     * Sorted by title, so list checks do not depend on the order of posting.
     */
    private fun shown() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .sortedBy { it.extras.getString(Notification.EXTRA_TITLE) }

    private fun titles() = shown().map { it.extras.getString(Notification.EXTRA_TITLE) }

    private fun pollWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(now).get()

    private fun fcm() = Robolectric.buildService(FcmPushService::class.java).create().get()

    /**
     * Only non-null fields are added, so push(null, null) is a message with no event id, title or
     * body.
     */
    private fun push(id: String?, title: String?, body: String? = null) = RemoteMessage.Builder("erp@fcm").apply {
        id?.let { addData("event_id", it) }; title?.let { addData("title", it) }; body?.let { addData("body", it) }
    }.build()

    @Test
    fun workerBaselinesThenPostsOneNotificationPerNewEventThatOpensTheEventsPage() {
        val token = signIn()
        server.addEvent("alice", "Old", "seen before install")
        // The first run sends initialize true with the token and only sets the baseline: the
        // earlier event is not shown.
        assertEquals(State.SUCCEEDED, runWorker())
        assertTrue(shown().isEmpty())
        val first = server.requests(poll).single()
        assertEquals(token, first.json("token"))
        assertEquals(true, first.json("initialize"))

        server.addEvent("alice", "Leave approved", "Your leave for 3 May is approved")
        server.addEvent("alice", "Shift changed", "Tomorrow 08:00-16:00")
        server.addEvent("bob", "Bob only", "not alice's")
        assertEquals(State.SUCCEEDED, runWorker())
        // The second run polls after id 1, the baseline event, with initialize false.
        assertEquals(1L, server.requests(poll).last().json("after_id"))
        assertEquals(false, server.requests(poll).last().json("initialize"))
        val posted = shown()
        // Only the two new events of the signed-in account are posted, one notification each; the
        // other account's event is not.
        assertEquals(listOf("Leave approved", "Shift changed"), titles())
        assertEquals("Your leave for 3 May is approved", posted[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Sending the content intent starts MainActivity with the events page as
        // notification_target_url.
        posted[0].contentIntent.send()
        idle()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(events, tap.getStringExtra("notification_target_url"))
        // Ids run 1 to 4 across both accounts; the cursor is 3, the highest id shown for this
        // account.
        assertEquals(3, state.getInt("last_polled_event_id", 0))
    }

    @Test
    fun rejectedTokenEndsThePushSessionAndFailsTheWork() {
        for (bare in listOf(false, true)) {   // a 401 with its JSON body, then one with no body
            server.setBareErrors(bare)
            secure().edit().putString("notification_token", "revoked").commit()
            PushRegistry.resetBinding(app)
            // In both cases the work ends FAILED, the binding is no longer active and the stored
            // token is removed.
            assertEquals(State.FAILED, runWorker())
            assertEquals(401, server.requests(poll).last().status)
            assertFalse(PushRegistry.isActive(app))
            assertNull(secure().getString("notification_token", null))
        }
    }

    @Test
    fun fcmMessageShownOnlyInAnActiveSessionAndTextlessMessagePolls() {
        val service = fcm()
        // With no token and no binding, the message is ignored and nothing is shown.
        service.onMessageReceived(push("9", "Ignored", "no session"))
        assertTrue(shown().isEmpty())

        signIn()
        service.onMessageReceived(push("9", "Overtime request", "Reza asks for 2 hours"))
        val n = shown().single()
        assertEquals("Overtime request", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Reza asks for 2 hours", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A message without text posts nothing and enqueues a poll under the immediate work name.
        service.onMessageReceived(push(null, null))
        assertEquals(1, shown().size)
        val work = pollWork().single()
        assertEquals(State.ENQUEUED, work.state)
        // The poll waits on constraints; marking them met runs it, and exactly one poll request is
        // sent.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        assertEquals(1, server.requests(poll).size)
    }

    @Test
    fun newFcmTokenIsStoredAndRegisteredAndResumeSendsAStoredOne() {
        // A token arriving before sign-in is stored, but it is never registered, as the last check
        // shows.
        fcm().onNewToken("fcm-before-login")
        assertEquals("fcm-before-login", secure().getString("fcm_registration_token", null))
        signIn()
        fcm().onNewToken("fcm-1")
        await("fcm-1 registered") { server.fcmRegistrations("alice")["fcm-1"] == true }

        val activity = launch()
        secure().edit().putString("fcm_registration_token", "fcm-2").commit()
        // pause then resume sends the stored token, so fcm-2 is registered on resume.
        activity.pause().resume()
        await("fcm-2 registered on resume") { server.fcmRegistrations("alice")["fcm-2"] == true }
        assertFalse("fcm-before-login" in server.fcmRegistrations("alice"))
    }

    @Test
    fun pushyRegistrationGoesThroughPushPhpAndUnregisterRemovesIt() {
        signIn()
        val binding = PushRegistry.getBinding(app)
        PushRegistry.registerAsync(app)
        await("registered") { app.getSharedPreferences("solar_push", 0).getBoolean("registered", false) }
        val pushy = app.getSharedPreferences("pushy_stand_in", 0)
        // The Pushy preferences hold the app id the server reports.
        assertEquals(server.appId(), pushy.getString("app_id", null))
        val registered = server.pushBindings("alice").single()
        assertEquals(binding, registered.binding())
        // The server records the app's binding and the token Pushy.register returns.
        assertEquals(Pushy.register(app), registered.pushToken())

        // unregister ends the active session at once; the server's removal happens later, hence
        // the await.
        PushRegistry.unregister(app)
        assertFalse(PushRegistry.isActive(app))
        await("binding removed") { server.pushBindings("alice").isEmpty() }
    }

    @Test
    fun pushyBroadcastOfTheCurrentBindingSchedulesAPoll() {
        signIn()
        // A broadcast carrying an old binding schedules nothing; only the current binding enqueues
        // a poll.
        app.sendBroadcast(Intent("pushy.me").setPackage(app.packageName).putExtra("kind", "solar_sync").putExtra("binding", "old-binding"))
        idle()
        assertTrue(pollWork().isEmpty())
        app.sendBroadcast(Intent("pushy.me").setPackage(app.packageName).putExtra("kind", "solar_sync")
            .putExtra("binding", PushRegistry.getBinding(app)))
        idle()
        assertEquals(State.ENQUEUED, pollWork().single().state)
    }

    @Test
    fun pageShowsAnEventNotificationOncePerEventId() {
        val activity = launch().get()
        val page = "https://erp.company.example/minilomezh/hr/personnel.php"
        web(activity).webViewClient.onPageStarted(activity.binding.webView, page, null)
        val device = web(activity).getJavascriptInterface("MiniBririlixDevice") as DeviceBridge
        val target = "https://erp.company.example/minilomezh/hr/leave.php?id=5"
        // The first event is shown; the same id again and the lower id 4 are both refused with
        // false.
        assertTrue(device.showEventNotification(5, "Leave", "Approved", target))
        assertFalse(device.showEventNotification(5, "Leave", "Again", target))
        assertFalse(device.showEventNotification(4, "Older", "Lower id", target))
        val n = shown().single()
        assertEquals("Approved", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification opens the target it was given, carried as notification_target_url.
        assertEquals(target, shadowOf(n.contentIntent).savedIntent.getStringExtra("notification_target_url"))
    }

    @Test
    fun cursorFallsBackToTheShownMarkerSkipsEventsAlreadyShownAndMovesForward() {
        signIn()
        // Events get ids 1 to 3, and the push for id 2 is shown before any poll.
        repeat(3) { server.addEvent("alice", "E${it + 1}", "b") }
        fcm().onMessageReceived(push("2", "E2 pushed", "b"))
        assertEquals(State.SUCCEEDED, runWorker())
        val request = server.requests(poll).last()
        // With no poll cursor, the poll starts after the shown marker 2 and posts only E3.
        assertEquals(2L, request.json("after_id"))
        assertEquals(false, request.json("initialize"))
        assertEquals(listOf("E2 pushed", "E3"), titles())
        assertEquals(3, state.getInt("last_polled_event_id", 0))

        repeat(3) { server.addEvent("alice", "E${it + 4}", "b") }
        fcm().onMessageReceived(push("4", "E4 pushed", "b"))
        assertEquals(State.SUCCEEDED, runWorker())
        // Cursor 3 is used; event 4 was shown by its push, so the poll posts only E5 and E6, and
        // both markers reach 6.
        assertEquals(3L, server.requests(poll).last().json("after_id"))
        assertEquals(listOf("E2 pushed", "E3", "E4 pushed", "E5", "E6"), titles())
        assertEquals(6, state.getInt("last_polled_event_id", 0))
        assertEquals(6, state.getInt("last_event_id", 0))
        // A third poll after 6 finds nothing new, and five notifications remain.
        runWorker()
        assertEquals(6L, server.requests(poll).last().json("after_id"))
        assertEquals(5, shown().size)
    }

    @Test
    fun withoutNotificationPermissionNothingIsConsumedUntilItIsGranted() {
        signIn()
        server.addEvent("alice", "E1", "b")
        // The first run sets the baseline at event 1.
        runWorker()
        server.addEvent("alice", "E2", "b")
        server.addEvent("alice", "E3", "b")
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        fcm().onMessageReceived(push("3", "E3 pushed", "b"))
        // With notifications denied, neither the push nor the poll shows anything, and both
        // markers stay at 1.
        assertEquals(State.SUCCEEDED, runWorker())
        assertTrue(shown().isEmpty())
        assertEquals(1, state.getInt("last_polled_event_id", 0))
        assertEquals(1, state.getInt("last_event_id", 0))

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        assertEquals(State.SUCCEEDED, runWorker())
        // Once notifications are granted, the poll restarts after 1 and posts E2 and E3 from the
        // poll, not the pushed title.
        assertEquals(1L, server.requests(poll).last().json("after_id"))
        assertEquals(listOf("E2", "E3"), titles())
    }

    @Test
    fun resultsOfAPollWhoseBindingChangedMeanwhileAreDropped() {
        signIn()
        server.addEvent("alice", "E1", "b")
        runWorker()
        server.addEvent("alice", "E2", "b")
        val worker: Thread
        // The test thread holds PushRegistry.lock while the worker runs, so the worker blocks
        // after its poll answer arrives.
        synchronized(PushRegistry.lock) {
            worker = thread { runWorker() }
            val me = Thread.currentThread().id
            await("worker with the answer waiting for the lock") {
                // The worker is known to be waiting when a thread dump shows a thread blocked on a
                // lock this thread owns, with the worker class in its stack.
                ManagementFactory.getThreadMXBean().dumpAllThreads(false, false).any { info ->
                    info.lockOwnerId == me && info.stackTrace.any { it.className == EventNotificationWorker::class.java.name }
                }
            }
            // The binding is changed under the lock, so when the worker gets the lock, the answer
            // belongs to an old binding.
            PushRegistry.unregister(app) // signed out and in again while the answer was on its way
            PushRegistry.resetBinding(app)
        }
        worker.join(10000)
        // The poll went out after id 1, but nothing was shown, the cursor was not written, and the
        // new binding stays active.
        assertEquals(1L, server.requests(poll).last().json("after_id"))
        assertTrue(shown().isEmpty())
        assertFalse(state.contains("last_polled_event_id"))
        assertTrue(PushRegistry.isActive(app))
    }

    @Test
    fun sanitizeTargetUrlKeepsOnlyHttpsPagesOfTheAppHostUnderTheAppPaths() {
        for (page in listOf("https://erp.company.example/minilomezh/hr/leave.php?id=5#top", "https://erp.company.example/platform/index.php")) {
            // Valid https app pages come back unchanged, including the fragment and the /platform/
            // path.
            assertEquals(page, NotificationHelper.sanitizeTargetUrl(page))
        }
        for (bad in listOf(null, "", "not a url", "http://erp.company.example/minilomezh/hr/leave.php",
                "https://erp.company.example.evil.example/minilomezh/", "https://evil.example/minilomezh/x.php",
                "https://erp.company.example/platformx/index.php", "https://erp.company.example/minilomezhx/a.php",
                "https://erp.company.example:8443/minilomezh/a.php", "https://u@erp.company.example/minilomezh/a.php",
                "javascript:alert(1)//erp.company.example/minilomezh/")) {
            // Each rejected input falls back to the events page; bad.toString() names the case,
            // and for null it reads "null".
            assertEquals(bad.toString(), events, NotificationHelper.sanitizeTargetUrl(bad))
        }
    }
}

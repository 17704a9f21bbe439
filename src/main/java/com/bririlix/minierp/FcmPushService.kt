/*
 * Shows Firebase pushes while a push session is active and forwards newly issued registration
 * tokens. onMessageReceived builds the id, title, body and target from the data fields, falls back
 * to the notification fields and then to defaults, and hands the result to notifyIfNew. Messages
 * with no content, and dropped messages, schedule an immediate poll instead. onNewToken saves the
 * token and registers it only when a notification token exists.
 */
package com.bririlix.minierp

import app.ui.DeviceInfo
import app.ui.FcmRegistrationTask
import app.ui.PushRegistry
import app.ui.NotificationHelper
import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.math.abs

class FcmPushService : FirebaseMessagingService() {
    override fun onDeletedMessages() {
        NotificationHelper.scheduleNow(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (!PushRegistry.isActive(this)) {
            return
        }

        // The hashed fallback is floored at 1: a hash of 0 gives 1, and abs of Int.MIN_VALUE,
        // which is still negative, also gives 1.
        val rawPayload = message.data
        // Without an event id in the payload, derive a stable positive id from the message id.
        val eventId = rawPayload["event_id"]?.toIntOrNull()
            ?: rawPayload["id"]?.toIntOrNull()
            ?: maxOf(1, abs((message.messageId ?: "").hashCode()))
        val title = rawPayload["title"]
            ?: message.notification?.title
            ?: ""
        val contactLine = rawPayload["body"]
            ?: message.notification?.body
            ?: ""
        val targetUrl = rawPayload["target_url"]
            ?: rawPayload["url"]
            ?: "https://erp.vendor.example/miniapp/solar/workspace.php?view=events"

        // Pushes with no text are treated as a signal to poll the server instead of being shown
        // empty.
        if (title.isBlank() && contactLine.isBlank()) {
            NotificationHelper.scheduleNow(this)
            return
        }

        NotificationHelper.notifyIfNew(
            this,
            eventId,
            title,
            contactLine,
            targetUrl,
        )
    }

    override fun onNewToken(token: String) {
        if (token.isBlank()) return

        val appContext = applicationContext
        val prefs = PushRegistry.getStateStore(appContext)
        prefs.edit()
            .putString("fcm_registration_token", token)
            .apply()

        val authToken = prefs
            .getString("notification_token", null)
            .orEmpty()

        // Without a notification token the new registration token is only stored and is not sent
        // anywhere yet.
        if (!authToken.isBlank()) {
            DeviceInfo.executor.execute(FcmRegistrationTask(authToken, token, appContext))
        }
    }
}

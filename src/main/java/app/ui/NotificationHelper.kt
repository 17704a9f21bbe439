/*
 * Posts event notifications on one high-importance channel and schedules a background worker
 * through WorkManager, both on demand and every 15 minutes. notifyIfNew filters events against a
 * stored last id. showEventNotification checks the permission and the user's settings before
 * posting, and sanitizeTargetUrl limits which page a tap opens.
 */
package app.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.bririlix.minierp.EventNotificationWorker
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import java.util.concurrent.TimeUnit
import web.UrlGuard

object NotificationHelper {
    /**
     * Re-creating an existing channel id doesn't duplicate the channel, so this is called before
     * every notification.
     */
    fun createChannel(context: Context) {
        val manager =
            context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                "minilomezh_events_v2", "رخدادهای تارونتو", NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "تأییدها، هشدارها و رخدادهای سازمان"
                enableVibration(true)
            })
    }

    /**
     * REPLACE drops any pending one-off run under this name. The expedited request falls back to
     * normal work when its quota runs out and waits for a connected network.
     */
    fun scheduleNow(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "minilomezh-event-notifications-now",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<EventNotificationWorker>().setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build()
        )
    }

    fun schedulePeriodic(context: Context) {
        // UPDATE keeps the existing periodic schedule while refreshing its definition; 15 minutes
        // is WorkManager's minimum interval.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "minilomezh-event-notifications", ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<EventNotificationWorker>(15, TimeUnit.MINUTES).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    // Android 13+ requires a runtime grant of POST_NOTIFICATIONS.
    // Returning false here must NOT consume an event baseline.
    @SuppressLint("MissingPermission")
    fun showEventNotification(context: Context,  id: Int,  title: String?,  body: String?,  url: String): Boolean {
        // Below Android 13 this permission check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        createChannel(context)
        // The user can still have turned off notifications for the app, so this also returns
        // false.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        // SINGLE_TOP with CLEAR_TOP brings a running MainActivity forward instead of stacking
        // another, and the target URL travels as an extra.
        val intent =
            Intent(context, MainActivity::class.java).putExtra("notification_target_url", sanitizeTargetUrl(url))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The event id is the request code and FLAG_UPDATE_CURRENT replaces the extras, so each
        // event id keeps its own PendingIntent.
        val pending = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // For positive ids the notification id stays in 10000..59999, so event 123 gives 10123.
        // The title is cut to 120 characters and falls back to a default when blank; the body is
        // cut to 220 characters and the expanded text to 1200.
        context.getSystemService(NotificationManager::class.java).notify(
            10000 + id % 50000, NotificationCompat.Builder(context, "minilomezh_events_v2").setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title.orEmpty().take(120).ifBlank { "رخداد جدید Tarvento" })
                .setContentText(body.orEmpty().take(220))
                .setStyle(NotificationCompat.BigTextStyle().bigText(body.orEmpty().take(1200)))
                .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(pending)
                .setCategory(NotificationCompat.CATEGORY_EVENT).build()
        )
        return true
    }

    // Only same-origin https links under the app path are kept; anything else falls back to events.
    fun sanitizeTargetUrl( raw: String?): String {
        // A parse failure becomes null and takes the fallback.
        val uri = runCatching { Uri.parse(raw.orEmpty()) }.getOrNull()
        val fallback = "https://erp.company.example/minilomezh/solar/workspace.php?view=events"
        // An http link, another host or a path outside the app paths all return the events view.
        // Links that pass go through UrlGuard.sanitize with the same fallback.
        return if (uri == null || uri.scheme != "https") fallback else UrlGuard.sanitize(uri.toString(), fallback)
    }

    /**
     * Sends a stored FCM registration token to the server once the device also holds a
     * notification token, on the same background thread that FcmPushService uses.
     */
    fun syncToken(context: Context) {
        val prefs = PushRegistry.getStateStore(context)
        val notificationToken = prefs.getString("notification_token", null).orEmpty()
        val fcmToken = prefs.getString("fcm_registration_token", null).orEmpty()
        if (notificationToken.isBlank() || fcmToken.isBlank()) return
        DeviceInfo.executor.execute(FcmRegistrationTask(notificationToken, fcmToken, context.applicationContext))
    }

    // Durable per-event baseline: prevents repeated notifications.
    @Synchronized
    fun notifyIfNew(context: Context,  id: Int,  title: String?,  body: String?,  url: String): Boolean {
        // Non-positive ids are never shown or stored.
        if (id <= 0) return false
        val prefs =
            context.getSharedPreferences("minilomezh_notification_state", Context.MODE_PRIVATE)
        val last = prefs.getInt("last_event_id", 0)
        // With a stored last id of 40, ids 40 and below are dropped and 41 is shown.
        if (id <= last) return false
        if (!showEventNotification(context, id, title, body, url)) return false
        // apply writes asynchronously; @Synchronized keeps the read, compare and write steps from
        // interleaving within this process.
        prefs.edit().putInt("last_event_id", id).putBoolean("notification_baselined", true).apply()
        return true
    }
}

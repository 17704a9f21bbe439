/*
 * Polls the server for new events with the stored notification token, posts a notification for
 * each unseen event and saves its progress in shared preferences. The token is read from
 * encrypted preferences from PushRegistry.getStateStore. The work ends as success without a
 * request when there is no token, push is inactive or the device has no ANDROID_ID. The binding
 * captured before the request is checked again, under PushRegistry.lock, before every write, so
 * results from a replaced session are dropped. The first successful poll only sets a baseline, and
 * later polls notify and move the "last_polled_event_id" cursor forward.
 */
package com.bririlix.minierp

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.ui.NotificationHelper
import app.ui.PushRegistry
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class EventNotificationWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        return try {
            val prefs = PushRegistry.getStateStore(applicationContext)
            val token = prefs.getString("notification_token", null).orEmpty()
            // A missing token and a blank one both end as success, so WorkManager does not retry
            // work that has no token.
            if (token.isBlank()) {
                return Result.success()
            }
            if (!PushRegistry.isActive(applicationContext)) {
                return Result.success()
            }

            // Captured before the network call so the later checks can see whether the binding
            // changed while the request ran.
            val scheduledBinding = PushRegistry.getBinding(applicationContext)
            PushRegistry.refreshPushy(applicationContext)
            PushRegistry.registerAsync(applicationContext)
            val state = applicationContext.getSharedPreferences("minilomezh_notification_state", Context.MODE_PRIVATE)
            val baselineState = state.getBoolean("notification_baselined", false)
            val storedEventId = applicationContext
                .getSharedPreferences("minilomezh_notification_state", Context.MODE_PRIVATE)
                .getInt("last_event_id", 0)
            // Polling resumes from last_polled_event_id; until one is stored it falls back to
            // last_event_id, and to 0 when neither exists.
            var afterId = state.getInt("last_polled_event_id", storedEventId)
            val androidId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            if (androidId.isBlank()) {
                return Result.success()
            }

            // The device id is formed as "android:" plus ANDROID_ID, which is why a blank
            // ANDROID_ID stops the work above.
            val device = JSONObject()
                .put("id", "android:$androidId")
                .put("os_version", Build.VERSION.RELEASE.orEmpty())
                .put("app_version", "1.0.1")
                .put("manufacturer", Build.MANUFACTURER.orEmpty())
                .put("model", Build.MODEL.orEmpty())
            // initialize stays true until notification_baselined is stored, so the server is told
            // each time that this is a first poll until a baseline succeeds.
            val payload = JSONObject()
                .put("token", token)
                .put("after_id", afterId)
                .put("initialize", !baselineState)
                .put("device", device)

            val charset = Charsets.UTF_8
            val connection = URL("https://erp.vendor.example/miniapp/api/event-notifications.php").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "MiniAppVertical/solar MiniAppAndroid/1.0.1 Bazaar")
            // use closes the output stream once the body is written; reading responseCode next
            // completes the request.
            connection.outputStream.use { it.write(payload.toString().toByteArray(charset)) }

            val responseCode = connection.responseCode
            // Non-2xx replies are read from errorStream so the stream is still drained, but only a
            // 2xx body is ever parsed.
            val body = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader(charset)?.use { it.readText() }.orEmpty()
            connection.disconnect()
            // The session may have changed while the request was running.
            if (!PushRegistry.isCurrentBinding(applicationContext, scheduledBinding) ||
                prefs.getString("notification_token", "" ) != token) {
                return Result.success()
            }

            if (responseCode in 200..299) {
                val json = JSONObject(body)
                // A 2xx reply whose ok is false or absent is retried rather than treated as done.
                if (!json.optBoolean("ok")) return Result.retry()
                // When max_event_id is absent it defaults to the current cursor, so the baseline
                // cannot move backward.
                val maxId = json.optInt("max_event_id", afterId)
                val events = json.optJSONArray("events")
                if (!baselineState) {
                    // First poll only records the newest event id, without showing anything.
                    synchronized(PushRegistry.lock) {
                        if (!PushRegistry.isCurrentBinding(applicationContext, scheduledBinding) ||
                            prefs.getString("notification_token", "" ) != token) {
                            return Result.success()
                        }
                        // last_event_id only moves up: with a stored marker of 40, a maxId of 35
                        // leaves it at 40, and a maxId of 0 is ignored.
                        if (maxId > 0) {
                            val currentMarker = applicationContext
                                .getSharedPreferences("minilomezh_notification_state", Context.MODE_PRIVATE)
                                .getInt("last_event_id", 0)
                            if (maxId > currentMarker) {
                                applicationContext
                                    .getSharedPreferences("minilomezh_notification_state", Context.MODE_PRIVATE)
                                    .edit()
                                    .putInt("last_event_id", maxId)
                                    .apply()
                            }
                        }
                        // The cursor keeps the larger value: afterId 50 with maxId 0 stores 50.
                        state.edit()
                            .putInt("last_polled_event_id", maxOf(afterId, maxId))
                            .putBoolean("notification_baselined", true)
                            .apply()
                    }
                    return Result.success()
                }
                if (events != null) {
                    for (index in 0 until events.length()) {
                        val event = events.getJSONObject(index)
                        val id = event.optInt("id", 0)
                        if (id > 0) {
                            // An id at or below last_event_id counts as already shown, so
                            // notifyIfNew is skipped but the cursor still moves past it.
                            val shown = id <= applicationContext
                                .getSharedPreferences("minilomezh_notification_state", Context.MODE_PRIVATE)
                                .getInt("last_event_id", 0)
                            // The check runs again for each event, so a session change in the
                            // middle of the loop stops further notifications; returning here
                            // leaves the synchronized block and releases the lock.
                            val processed = synchronized(PushRegistry.lock) {
                                if (!PushRegistry.isCurrentBinding(applicationContext, scheduledBinding) ||
                                    prefs.getString("notification_token", "" ) != token) {
                                    return Result.success()
                                }
                                // processed is true when the event was already shown or when
                                // notifyIfNew returned true.
                                shown || NotificationHelper.notifyIfNew(
                                    applicationContext,
                                    id,
                                    event.optString("title"),
                                    event.optString("body"),
                                    "https://erp.vendor.example/miniapp/solar/workspace.php?view=events",
                                )
                            }
                            // Stop at the first event that could not be shown so the next poll starts there.
                            if (!processed) {
                                break
                            }
                            // Example: afterId 10 and events 11, 12, 13 where 13 fails leaves
                            // afterId at 12, so the next poll asks again from 12.
                            afterId = maxOf(afterId, id)
                        }
                    }
                }
                // The cursor and baseline flag are saved together, and only if the same session is
                // still current.
                synchronized(PushRegistry.lock) {
                    if (!PushRegistry.isCurrentBinding(applicationContext, scheduledBinding) ||
                        prefs.getString("notification_token", "" ) != token) {
                        return Result.success()
                    }
                    state.edit()
                        .putInt("last_polled_event_id", afterId)
                        .putBoolean("notification_baselined", true)
                        .apply()
                }
                Result.success()
            } else if (responseCode in listOf(401, 403)) {
                // The server rejected the token: drop it and end the push session.
                synchronized(PushRegistry.lock) {
                    // The push registration is ended and the token removed only when the rejected
                    // token still belongs to the current session.
                    if (!PushRegistry.isCurrentBinding(applicationContext, scheduledBinding) ||
                        prefs.getString("notification_token", "" ) != token) {
                        return Result.success()
                    }
                    PushRegistry.unregister(applicationContext)
                    prefs.edit().remove("notification_token").apply()
                }
                // unregister above ended the push session, so FcmPushService ignores incoming
                // messages until a new binding starts one.
                applicationContext
                    .getSharedPreferences("minilomezh_push_state", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("session_active", false)
                    .apply()
                // failure stops WorkManager from retrying a request with a token the server
                // refused.
                Result.failure()
            } else {
                // Any other HTTP status is retried later.
                Result.retry()
            }
        } catch (error: Exception) {
            // Network errors, malformed JSON and any other exception all lead to a retry.
            Result.retry()
        }
    }
}

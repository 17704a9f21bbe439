/*
 * Runs one of three push-related network jobs, picked by the order of the constructor's arguments.
 * Mode 1 fetches a push config, sets up Pushy with its app id, registers the device and reports
 * the push token back. At each step it checks through PushRegistry that the binding is still
 * current, and it does the Pushy setup and final bookkeeping under PushRegistry.lock. Mode 2 posts
 * a removal for the binding. Mode 0 posts the token, the binding and device info to a registration
 * endpoint and drops the response.
 */
package app.ui

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import org.json.JSONObject

// FCM token registration POST + Pushy registration lifecycle task.
class FcmRegistrationTask : Runnable {
    /**
     * Is 0, 1 or 2 and set by the constructor: (context, token, binding) gives 2, (token, context,
     * binding) gives 1, and (token, binding, context) gives 0.
     */
    val mode: Int
    val token: String
    val context: Context
    val binding: String?

    constructor(context: Context, token: String, binding: String?) {
        this.mode = 2
        this.token = token
        this.context = context
        this.binding = binding
    }

    constructor(token: String, context: Context, binding: String?) {
        this.mode = 1
        this.token = token
        this.context = context
        this.binding = binding
    }

    constructor(token: String, binding: String?, context: Context) {
        this.mode = 0
        this.token = token
        this.context = context
        this.binding = binding
    }

    override fun run() {
        when (mode) {
            1 -> {
                try {
                    // Returning here still runs finally, so started is cleared.
                    if (token.isBlank() || !PushRegistry.isCurrentBinding(context, binding)) return
                    // Fetch the app ID only while this binding is still current.
                    var configured = PushRegistry.postBinding(
                        context,
                        token,
                        JSONObject().put("action", "config")
                    )
                    val appId = configured.optString("app_id")
                    // The app id must be exactly 24 lowercase hex characters; uppercase letters or
                    // another length stop registration before Pushy is touched.
                    if (!configured.optBoolean("enabled") || !Pattern.compile("[a-f0-9]{24}")
                            .matcher(appId).matches()
                    ) return
                    synchronized(PushRegistry.lock) {
                        // The binding may have changed during the config request, so it is checked
                        // again before Pushy state changes.
                        if (!PushRegistry.isCurrentBinding(context, binding)) return
                        me.pushy.sdk.Pushy.setAppId(appId, context)
                        me.pushy.sdk.Pushy.toggleFCM(false, context)
                        me.pushy.sdk.Pushy.toggleForegroundService(true, context)
                    }
                    // Registration is called outside the lock, so other lock holders don't wait on
                    // it.
                    val pushToken = me.pushy.sdk.Pushy.register(context)
                    if (!PushRegistry.isCurrentBinding(context, binding)) return
                    configured = PushRegistry.postBinding(
                        context, token, JSONObject().put("action", "register")
                            .put("push_token", pushToken).put("binding", binding)
                            .put("package", "com.bririlix.minierp.solar")
                    )
                    synchronized(PushRegistry.lock) {
                        // If the binding changed after the server accepted this push token, a
                        // remove is posted for this binding so the stale registration is
                        // withdrawn.
                        if (!PushRegistry.isCurrentBinding(context, binding)) {
                            PushRegistry.postBinding(
                                context,
                                token,
                                JSONObject().put("action", "remove").put("binding", binding)
                            )
                            return
                        }
                        // A response without ok leaves the prefs unset and does not turn
                        // notifications on.
                        if (!configured.optBoolean("ok")) return
                        context.getSharedPreferences("solar_push", Context.MODE_PRIVATE).edit()
                            .putBoolean("registered", true).putString("app_id", appId).apply()
                        me.pushy.sdk.Pushy.toggleNotifications(true, context)
                        me.pushy.sdk.Pushy.listen(context)
                    }
                } catch (e: Exception) {
                } finally {
                    // Runs on every exit, including swallowed exceptions, so a later registration
                    // can start.
                    PushRegistry.started.set(false)
                }
                return
            }
            2 -> {
                // Failures of the removal request are ignored.
                runCatching {
                    PushRegistry.postBinding(
                        context,
                        token,
                        JSONObject().put("action", "remove").put("binding", binding)
                    )
                }
                return
            }
            else -> {
                try {
                    val url = URL(
                        "https://erp.tarvento.example/tarvento/api/fcm-register.php"
                    )
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    // Connect and read each give up after 15 seconds, and any failure is swallowed
                    // by the catch below.
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty(
                        "User-Agent", "TarventoVertical/solar TarventoAndroid/1.0.1 Bazaar FCM"
                    )
                    // The binding is sent as fcm_token next to the account token.
                    val payload = JSONObject().put("token", token).put("fcm_token", binding)
                        .put("active", true).put("device", DeviceInfo.buildDeviceInfo(context))
                    connection.outputStream.use { output ->
                        output.write(
                            payload.toString().toByteArray(Charsets.UTF_8)
                        )
                    }
                    val status = connection.responseCode
                    // Non-2xx responses are read from errorStream, which can be null, hence the
                    // safe call below.
                    val stream =
                        if (status in 200..299) connection.inputStream else connection.errorStream
                    stream?.use { input ->
                        val buffer = ByteArrayOutputStream(Math.max(8192, input.available()))
                        // Input is read in 8192-byte chunks until read returns -1. The buffer
                        // starts at 8192 bytes or the amount already available, whichever is
                        // larger.
                        val chunk = ByteArray(8192)
                        var count: Int
                        while ((input.read(chunk).also { count = it }) >= 0) buffer.write(
                            chunk, 0, count
                        )
                        buffer.toByteArray()
                    }
                    connection.disconnect()
                } catch (ignored: Throwable) {
                }
                return
            }
        }
    }
}

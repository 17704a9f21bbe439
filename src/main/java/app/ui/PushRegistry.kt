/*
 * Keeps the push-notification binding state in the solar_push preferences and works with the
 * server and Pushy. resetBinding issues a new random binding whenever the stored token's SHA-256
 * changes or the binding is inactive. registerAsync and unregister queue FcmRegistrationTask runs
 * on one background thread, and postBinding performs the HTTP exchange. refreshPushy starts or
 * stops Pushy based on the registered flag and the stored app_id. The token is read from a
 * separate store built by getStateStore.
 */
package app.ui

import android.content.Context
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.prefs.PrefsReader
import app.security.KeyStoreHelper
import me.pushy.sdk.Pushy
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object PushRegistry {
    /**
     * A single thread, so queued registration tasks run one at a time in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by registerAsync and never cleared here, so registration is queued at most once per
     * process.
     */
    val started = AtomicBoolean(false)

    /**
     * Serializes resetBinding and unregister, so one cannot read the token and binding while the
     * other rewrites them.
     */
    val lock = Any()

    /**
     * True only when the binding is active and bindingKey is a non-blank exact match for the
     * stored binding. A key of "" is therefore rejected by the blank check, even when the stored
     * binding is also empty.
     */
    fun isCurrentBinding(
        context: Context,
        bindingKey: String?
    ): Boolean {
        return isActive(
            context
        ) && bindingKey != null && !bindingKey.isBlank() && bindingKey == getBinding(
            context
        )
    }

    fun resetBinding(context: Context) {
        synchronized(lock) {
            val token = getStateStore(context).getString(
                "notification_token",
                ""
            ) ?: ""

            // With no token there is nothing to bind, so the stored state is left unchanged.
            if (token.isBlank()) return

            // Hex-encodes the digest as two lowercase characters per byte, so byte 0x0a becomes
            // "0a" and the 32-byte hash becomes 64 characters.
            val digest = java.security.MessageDigest.getInstance("SHA-256")
                .digest(token.toByteArray(Charsets.UTF_8))
                .joinToString("") {
                    "%02x".format(it)
                }

            val current = context.getSharedPreferences("solar_push", Context.MODE_PRIVATE)

            val current_hash = current.getString("credential_hash", "") ?: ""

            // If the token is the same and the binding is still active, the existing binding is
            // kept.
            if (
                current_hash == digest &&
                isActive(context)
            ) {
                return
            }
            // A new token or an inactive state gets a fresh UUID binding and is marked
            // unregistered and active again.
            current.edit()
                .putString(
                    "binding",
                    java.util.UUID.randomUUID().toString()
                )
                .putString("credential_hash", digest)
                .putBoolean("registered", false)
                .putBoolean("active", true)
                .apply()
        }
    }

    /**
     * Builds the store afresh on every call, and every token read in this object goes through
     * here.
     */
    fun getStateStore(context: Context): PrefsReader {
        val store = KeyStoreHelper(context)

        store.prepare()
        return PrefsReader.create(
            context,
            store.build()
        )
    }

    fun registerAsync(context: Context) {
        val appContext = context.applicationContext

        // Nothing is queued while the binding is inactive or when the user has notifications
        // turned off.
        if (
            !isActive(appContext) ||
            !NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        ) return

        // Only the first caller passes, and the flag stays set even if the task later fails.
        if (!started.compareAndSet(false, true)) return

        val binding = getBinding(appContext)

        val tok = getStateStore(appContext)

        val token = tok.getString(
            "notification_token", ""
        ) ?: ""

        // The binding and token are read on the calling thread and handed to the task.
        executor.execute(
            FcmRegistrationTask(token, appContext, binding)
        )
    }

    /**
     * Adds token and a device object to the caller's payload in place, POSTs it as JSON and
     * returns the parsed response body. It throws IllegalArgumentException when ANDROID_ID is
     * missing or blank and IllegalStateException for any status outside 200-299. IOException or
     * JSONException come from the connection and parsing. The connection is always disconnected.
     */
    @Throws(IOException::class, JSONException::class)
    fun postBinding(
        context: Context,
        token: String,
        payload: JSONObject
    ): JSONObject {
        val android_id = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""

        require(!android_id.isBlank())

        payload.put("token", token).put("device", JSONObject().put("id", "android:$android_id").put("app_version", "1.0.1"))

        val connection = (URL("https://erp.example/miniexample/solar/push.php").openConnection() as HttpURLConnection)

        try {
            connection.apply {
                requestMethod = "POST"
                // Allows 15 seconds each for connecting and reading.
                connectTimeout = 15000
                readTimeout = 15000
                doOutput = true

                setRequestProperty(
                    "Content-Type", "application/json"
                )

                setRequestProperty(
                    "User-Agent", "MiniExampleVertical/solar MiniExampleAndroid/1.0.1"
                )

                // use closes the output stream once the body is written, before the status is
                // read.
                outputStream.use {
                    it.write(
                        payload.toString().toByteArray(
                            Charsets.UTF_8
                        )
                    )
                }
            }

            val responseCode: Int = connection.responseCode

            if (responseCode !in 200..299) {
                error(
                    "Push binding failed"
                )
            }

            return connection.inputStream.bufferedReader().use {
                JSONObject(it.readText())
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Requires exactly 24 lowercase hex characters across the whole string, so an uppercase or
     * 23-character id fails.
     */
    private val appIdPattern = "[a-f0-9]{24}".toRegex()

    fun refreshPushy(context: Context) {
        val appContext = context.applicationContext

        if (!isActive(appContext)) return

        val notificationsEnabled =
            NotificationManagerCompat.from(appContext).areNotificationsEnabled()

        // With notifications blocked, Pushy is told to stop showing them, and any error from that
        // is ignored.
        if (!notificationsEnabled) {
            runCatching {
                Pushy.toggleNotifications(
                    false,
                    appContext
                )
            }
            return
        }

        val appId = appContext.getSharedPreferences("solar_push", Context.MODE_PRIVATE).getString(
            "app_id",
            ""
        ) ?: ""

        // Pushy is configured only after a registration has stored a well-formed app_id.
        if (
            !appContext.getSharedPreferences(
                "solar_push",
                Context.MODE_PRIVATE
            ).getBoolean("registered", false) ||
            !appIdPattern.matches(appId)
        ) {
            return
        }

        // Errors are swallowed. If one call throws, the earlier calls stay applied and the rest
        // are skipped.
        runCatching {
            Pushy.setAppId(
                appId,
                appContext
            )

            Pushy.toggleFCM(
                false,
                appContext
            )
            Pushy.toggleForegroundService(
                true,
                appContext
            )

            Pushy.toggleNotifications(
                true,
                appContext
            )

            Pushy.listen(
                appContext
            )
        }
    }

    fun unregister(context: Context) {
        val appContext = context.applicationContext

        synchronized(lock) {
            // The binding and token are read before the preferences are cleared below, because
            // binding is removed there.
            val binding = getBinding(
                appContext
            )

            val token = getStateStore(appContext).getString(
                "notification_token",
                ""
            ) ?: ""

            // Marks the device inactive first, so isCurrentBinding, registerAsync and refreshPushy
            // stop acting on it.
            appContext.getSharedPreferences(
                "solar_push",
                Context.MODE_PRIVATE
            ).edit()
                .putBoolean(
                    "active",
                    false
                )
                .putBoolean(
                    "registered",
                    false
                )
                .remove("binding")
                .apply()

            runCatching {
                Pushy.toggleNotifications(
                    false,
                    appContext
                )
            }

            // Separately wipes all saved notification state and cancels every notification shown
            // by this app.
            appContext.getSharedPreferences(
                "minilomezh_notification_state",
                Context.MODE_PRIVATE
            ).edit().clear().apply()

            NotificationManagerCompat.from(appContext).cancelAll()

            // The server is contacted only when both a token and a binding existed; otherwise the
            // local reset is all that happens.
            if (
                !token.isBlank() &&
                !binding.isBlank()
            ) {
                executor.execute(
                    FcmRegistrationTask(
                        appContext,
                        token,
                        binding
                    )
                )
            }
        }
    }

    /**
     * Defaults to false when nothing was stored.
     */
    fun isActive(context: Context): Boolean {
        return context.getSharedPreferences(
            "solar_push",
            Context.MODE_PRIVATE
        ).getBoolean("active", false)
    }

    /**
     * Returns an empty string when no binding exists.
     */
    fun getBinding(context: Context): String {
        return context.getSharedPreferences(
            "solar_push",
            Context.MODE_PRIVATE
        ).getString("binding", "") ?: ""
    }
}

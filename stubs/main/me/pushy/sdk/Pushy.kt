/*
 * Stand-in for the Pushy SDK (me.pushy.sdk.Pushy), which no registry here serves. It keeps the
 * settings the app gives it in its own preferences and issues one device token per device, kept
 * across calls; it opens no connection of its own.
 */
package me.pushy.sdk

import android.content.Context
import java.security.SecureRandom

object Pushy {
    private fun settings(context: Context) = context.getSharedPreferences("pushy_stand_in", Context.MODE_PRIVATE)

    @JvmStatic
    fun setAppId(appId: String, context: Context) = settings(context).edit().putString("app_id", appId).apply()

    @JvmStatic
    fun toggleFCM(enabled: Boolean, context: Context) = settings(context).edit().putBoolean("fcm", enabled).apply()

    @JvmStatic
    fun toggleForegroundService(enabled: Boolean, context: Context) =
        settings(context).edit().putBoolean("foreground_service", enabled).apply()

    @JvmStatic
    fun toggleNotifications(enabled: Boolean, context: Context) =
        settings(context).edit().putBoolean("notifications", enabled).apply()

    /** Registers this device under the app id set before and returns its device token. */
    @JvmStatic
    fun register(context: Context): String {
        val prefs = settings(context)
        check(!prefs.getString("app_id", null).isNullOrBlank()) { "Pushy.setAppId was not called" }
        prefs.getString("device_token", null)?.let { return it }
        val bytes = ByteArray(11).also { SecureRandom().nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString("device_token", token).apply()
        return token
    }

    /** Starts listening for pushes: recorded, since this stand-in receives none itself. */
    @JvmStatic
    fun listen(context: Context) = settings(context).edit().putBoolean("listening", true).apply()
}

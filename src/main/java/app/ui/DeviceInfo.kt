/*
 * Builds a JSON description of the device. Its id comes from the system Android ID or, when that
 * is missing or blank, from a random UUID kept in private preferences.
 */
package app.ui

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object DeviceInfo {
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun buildDeviceInfo(context: Context): JSONObject {
        var androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim().orEmpty()

        // Without an Android ID, keep a generated ID stable across launches.
        if (androidId.isBlank()) {
            // The UUID is written only when no earlier one is stored, so the first call fixes the
            // value that every later call reads back.
            val preferences = context.getSharedPreferences("minilomezh_push_state", Context.MODE_PRIVATE)
            androidId = preferences.getString("fallback_device_id", null)
                ?: UUID.randomUUID().toString().also { value ->
                    preferences.edit().putString("fallback_device_id", value).apply()
                }
        }

        // Every id gets the "android:" prefix, and each text field is cut to 50 or 100 characters
        // after a null build value has become an empty string.
        return JSONObject()
            .put("id", "android:$androidId")
            .put("os_version", Build.VERSION.RELEASE.orEmpty().take(50))
            .put("app_version", "1.0.1".take(50))
            .put("manufacturer", Build.MANUFACTURER.orEmpty().take(100))
            .put("model", Build.MODEL.orEmpty().take(100))
    }
}

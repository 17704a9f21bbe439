/*
 * Runs one job for the main activity, chosen by kind, where data is a URL, script, token, title or
 * text depending on the branch. Kind 4 chains work through the activity's handler: a new task of
 * kind 7 on success, or ActivityAction kind 2 on failure. Script kinds 1 and 3 skip silently when
 * the view is gone, while 0, 5, 6, 10 and 13 throw if binding is null. The biometric and
 * notification enrollments share one pattern: post the device description, check ok, then store
 * the returned token and set up scheduling.
 */
package app.ui

import android.content.Context
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import com.bririlix.minierp.BackgroundLocationService
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import org.json.JSONObject
import java.net.URL
import java.util.regex.Pattern
import web.UrlGuard

class ActivityTask(
    val activity: MainActivity,
    val data: String,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val binding = activity.binding
                    ?: throw UninitializedPropertyAccessException("lateinit property binding has not been initialized")
                // Data is resolved against the login page URL, so a bare file name lands in that
                // page's directory and an absolute URL replaces the base entirely. The result then
                // goes through UrlGuard.sanitize together with the dashboard URL before it is
                // loaded.
                val url = UrlGuard.sanitize(
                    URL(URL("https://erp.company.example/minilomezh/solar/login.php"), data).toString(),
                    "https://erp.company.example/minilomezh/solar/dashboard.php"
                )
                binding.webView.loadUrl(url)
            }
            1 -> {
                val binding = activity.binding
                if (binding != null && !activity.destroyed) {
                    binding.webView.evaluateJavascript(data, null)
                }
            }
            2 -> {
                activity.handlePurchaseRequest(data)
            }
            3 -> {
                val binding = activity.binding
                if (binding != null && !activity.destroyed) {
                    binding.webView.evaluateJavascript(data, null)
                }
            }
            4 -> {
                try {
                    // The token goes out with the device description and an empty third argument
                    // to postJson. Any exception, including the one thrown for a non-ok reply, is
                    // caught below.
                    val body = JSONObject().put("token", data).put("device", activity.buildDeviceInfo())
                    val response = activity.postJson("/minilomezh/api/biometric-login.php", body, "")
                    if (!response.optBoolean("ok")) {
                        // A rejected token is dropped so it is not offered again.
                        if (listOf(400, 401, 403).contains(response.optInt("_httpStatus"))) {
                            activity.prefs.edit().remove("biometric_token").remove("biometric_user").apply()
                        }
                        throw IllegalStateException(response.optString("error"))
                    }
                    activity.prefs.edit().putString("biometric_token", response.getString("token"))
                        .putString("biometric_user", response.optString("user_label")).apply()
                    // A URL parked on the activity wins over the server's home_url, which itself
                    // falls back to the login page. The parked URL is cleared, so it is used only
                    // once.
                    val pendingUrl = activity.pendingTargetUrl
                    val target = pendingUrl
                        ?: response.optString("home_url", "https://erp.company.example/minilomezh/solar/login.php")
                    activity.pendingTargetUrl = null
                    // The relaunch runs as kind 7 on the handler, which first tells the page that
                    // biometrics are available.
                    activity.mainHandler.post(ActivityTask(activity, target, 7))
                } catch (e: Exception) {
                    val message = e.message ?: activity.getString(R.string.biometric_login_failed)
                    // On failure, the page gets the message with available set to false, and
                    // ActivityAction kind 2 is posted to the handler.
                    activity.dispatchBiometricEvent(message, ok = false)
                    activity.mainHandler.post(ActivityActionTask(activity, 2))
                }
            }
            5 -> {
                val binding = activity.binding
                    ?: throw UninitializedPropertyAccessException("lateinit property binding has not been initialized")
                binding.webView.evaluateJavascript(data, null)
            }
            6 -> {
                val binding = activity.binding
                    ?: throw UninitializedPropertyAccessException("lateinit property binding has not been initialized")
                binding.webView.evaluateJavascript(data, null)
            }
            7 -> {
                activity.dispatchBiometricEvent("", ok = true)
                activity.relaunchWithUrl(data)
            }
            8 -> {
                // Any failure, including a non-ok reply, ends in runCatching and is told to the
                // page. On success, the token and user label are stored, the page is told
                // biometrics are available, and both schedules are set up.
                runCatching {
                    val body = JSONObject().put("device", activity.buildDeviceInfo())
                    // Here data is passed as postJson's third argument, where the login branch
                    // passes an empty string.
                    val response = activity.postJson("/minilomezh/api/biometric-enroll.php", body, data)
                    if (!response.optBoolean("ok")) {
                        if (listOf(400, 401, 403).contains(response.optInt("_httpStatus"))) {
                            activity.prefs.edit().remove("biometric_token").remove("biometric_user").apply()
                        }
                        throw IllegalStateException(response.optString("error"))
                    }
                    activity.prefs.edit().putString("biometric_token", response.getString("token"))
                        .putString("biometric_user", response.optString("user_label")).apply()
                    activity.dispatchBiometricEvent("", ok = true)
                    NotificationHelper.schedulePeriodic(activity)
                    NotificationHelper.scheduleNow(activity)
                }.onFailure {
                    activity.dispatchBiometricEvent(it.message ?: activity.getString(R.string.biometric_login_failed), ok = false)
                }
            }
            9 -> {
                runCatching {
                    val body = JSONObject().put("device", activity.buildDeviceInfo())
                    // This branch does not clear stored tokens when the request is rejected. On
                    // success it stores the token with the fixed version string, then prepares
                    // notifications, schedules work, registers and starts tracking, in that order.
                    val response = activity.postJson("/minilomezh/api/notification-enroll.php", body, data)
                    if (!response.optBoolean("ok")) {
                        throw IllegalStateException(response.optString("error"))
                    }
                    activity.prefs.edit().putString("notification_token", response.getString("token"))
                        .putString("notification_app_version", "1.0.1").apply()
                    NotificationHelper.createChannel(activity)
                    NotificationHelper.schedulePeriodic(activity)
                    NotificationHelper.scheduleNow(activity)
                    PushRegistry.resetBinding(activity)
                    PushRegistry.registerAsync(activity)
                    BackgroundLocationService.startIfAllowed(activity)
                }
            }
            10 -> {
                val binding = activity.binding
                    ?: throw UninitializedPropertyAccessException("lateinit property binding has not been initialized")
                binding.webView.evaluateJavascript(data, null)
            }
            11 -> {
                activity.handlePurchaseRequest(data)
            }
            12 -> {
                activity.relaunchWithUrl(data)
            }
            13 -> {
                // Printing starts only while the activity is alive, not finishing and in the
                // foreground, and only for a page that isAppPath accepts.
                if (!activity.destroyed && !activity.isFinishing && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    val binding = activity.binding
                        ?: throw UninitializedPropertyAccessException("lateinit property binding has not been initialized")
                    val url = binding.webView.url
                    if (url != null) {
                        val uri = Uri.parse(url)
                        if (MainActivity.isAppPath(uri)) {
                            val job = activity.printJob
                            // A job that is not yet completed, cancelled or failed blocks a second
                            // one, and the user is asked to finish or cancel it first.
                            if (job != null && !job.isCompleted && !job.isCancelled && !job.isFailed) {
                                Toast.makeText(
                                    activity,
                                    "ابتدا چاپ قبلی را تکمیل یا لغو کنید.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                try {
                                    // Control characters are replaced before the text is used as the job title.
                                    val pattern = Pattern.compile("[\\p{Cntrl}]")
                                    val cleaned = pattern.matcher(data).replaceAll(" ")
                                    // For example, the tab and newline in "Invoice\t\n42" each
                                    // become a space, giving "Invoice  42". The title is then cut
                                    // to 120 characters, and a blank result uses the default title
                                    // string.
                                    var title = cleaned.take(120)
                                    if (title.isBlank()) {
                                        title = activity.getString(R.string.print_default_title)
                                    }
                                    val manager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                                    val printBinding = activity.binding
                                        ?: throw UninitializedPropertyAccessException("lateinit property binding has not been initialized")
                                    // The job is kept on the activity so the check above can see
                                    // it, and the page is printed on A4. Any exception shows a
                                    // toast instead.
                                    activity.printJob = manager.print(
                                        title,
                                        printBinding.webView.createPrintDocumentAdapter(title),
                                        PrintAttributes.Builder()
                                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
                                    )
                                } catch (e: Exception) {
                                    Toast.makeText(
                                        activity,
                                        "چاپ باز نشد؛ دوباره تلاش کنید.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                // Every kind not listed above, including negative ones, is treated as text to
                // speak.
                activity.speak(data)
            }
        }
    }
}

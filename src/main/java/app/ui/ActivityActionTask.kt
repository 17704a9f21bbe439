/*
 * Runs one of several MainActivity UI, billing, biometric, location, notification or speech steps,
 * chosen by the integer action code given at construction. Instances are Runnables, so the chosen
 * step runs only when the task is executed. All state it reads or changes lives on the activity.
 */
package app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.bririlix.minierp.BackgroundLocationService
import com.bririlix.minierp.MainActivity

class ActivityActionTask(
    private val activity: MainActivity,
    private val action: Int
) : Runnable {
    override fun run() {
        // Codes 0 to 11 each select one step, and any other value starts speech recognition.
        when (action) {
            0 -> {
                // The progress bar is raised after the WebView, so it ends up drawn above it.
                activity.binding.webView.bringToFront()
                activity.binding.progressBar.bringToFront()
                activity.binding.webView.isClickable = true
                activity.binding.webView.requestFocus()
                activity.binding.webView.invalidate()
            }
            1 -> {
                // The pending-retry flag is cleared before reconnecting billing, so the flag no
                // longer reports a retry while this reconnect runs.
                activity.retryScheduled = false
                activity.connectBilling()
            }
            2 -> activity.loadHome()
            3 -> {
                BackgroundLocationService.stopBackgroundLocation(activity)
                activity.dispatchBackgroundLocationEvent("ثبت موقعیت شیفت متوقف شد.")
            }
            4 -> {
                activity.resetOverlays()
                activity.binding.webView.loadUrl("https://team.company.example/handoff.php?stage=start")
            }
            5 -> {
                // From API 33 posting notifications needs a runtime permission, so when it is
                // missing the launcher asks for it and nothing is scheduled on this run.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // The periodic schedule is set first, then an immediate run is requested.
                    NotificationHelper.schedulePeriodic(activity)
                    NotificationHelper.scheduleNow(activity)
                }
            }
            6 -> {
                // Only prompt when a biometric token has been stored for this account
                if (activity.isBiometricEnrolled()) {
                    val token = activity.prefs.getString("biometric_token", null)
                    if (token != null && !token.isBlank()) {
                        // Kind 6 falls into ActivityCallback2's default branch, which calls
                        // startBiometricLogin, and kind 2 forwards the error string as a failed
                        // biometric event. The return skips the fallback event below.
                        activity.authenticateBiometric(ActivityCallback2(activity, 6), ActivityStringCallback(activity, 2))
                        return
                    }
                }
                // This is reached when biometrics cannot be used or no non-blank token is stored,
                // and it reports a failed biometric event.
                activity.dispatchBiometricEvent(activity.getString(2131755046), false)
            }
            7 -> {
                // The dialog appears only when the flag is true, and ScriptResultHandler sets that
                // flag from the second element of the page's result array.
                if (activity.locationPermissionRequested) {
                    val builder = MaterialAlertDialogBuilder(activity)
                    builder.setTitle("مجوز موقعیت شیفت")
                    // optString yields an empty string when the status JSON has no "message" key.
                    builder.setMessage(BackgroundLocationService.statusJson(activity).optString("message"))
                    builder.setPositiveButton("بررسی مجوز", SettingsDialogClickListener(activity, 1))
                    builder.setNeutralButton("تنظیمات گوشی", SettingsDialogClickListener(activity, 2))
                    builder.setNegativeButton("بستن", null)
                    builder.create().show()
                }
            }
            8 -> activity.resetOverlays()
            9 -> activity.maybeBiometricLogin(true)
            10 -> {
                // The destroyed check stops loading from starting after the activity has been
                // destroyed.
                if (!activity.destroyed) activity.resetOverlays()
            }
            // The safe call makes this do nothing when no TextToSpeech instance exists.
            11 -> activity.textToSpeech?.stop()
            else -> {
                // This builds a free-form recognition request for fa-IR that asks for at most one
                // result.
                val intent = Intent("android.speech.action.RECOGNIZE_SPEECH")
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                intent.putExtra("android.speech.extra.LANGUAGE", "fa-IR")
                intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", "fa-IR")
                intent.putExtra("android.speech.extra.PROMPT", "با ونداک صحبت کنید")
                intent.putExtra("android.speech.extra.MAX_RESULTS", 1)
                try {
                    activity.speechLauncher.launch(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "سرویس تشخیص گفتار روی این دستگاه فعال نیست.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}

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
            2 -> activity.continueWithoutBiometric()
            3 -> {
                BackgroundLocationService.stopBackgroundLocation(activity)
                activity.showNotice("ثبت موقعیت شیفت متوقف شد.")
            }
            4 -> {
                activity.startLoading()
                activity.binding.webView.loadUrl("https://team.example/handoff.php?stage=start")
            }
            5 -> {
                // From API 33 posting notifications needs a runtime permission, so when it is
                // missing the launcher asks for it and nothing is scheduled on this run.
                if (Build.VERSION.SDK_INT >= 33 && q.a_2.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    activity.notificationPermissionLauncher.a(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // The periodic schedule is set first, then an immediate run is requested.
                    NotificationHelper.schedulePeriodic(activity)
                    NotificationHelper.scheduleNow(activity)
                }
            }
            6 -> {
                // Only prompt when a biometric token has been stored for this account
                if (activity.canUseBiometrics()) {
                    val token = activity.getPrefs().getString("biometric_token", null)
                    if (token != null && !token.isBlank()) {
                        // Kind 6 falls into ActivityCallback2's default branch, which calls
                        // onBiometricSuccess, and kind 2 forwards the error string as a failed
                        // biometric event. The return skips the fallback event below.
                        activity.showBiometricPrompt(ActivityCallback2(activity, 6), ActivityStringCallback(activity, 2))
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
                    val builder = L0.y_2(activity)
                    val params = builder.b as f.c_2
                    params.d = "مجوز موقعیت شیفت"
                    // optString yields an empty string when the status JSON has no "message" key.
                    params.f = BackgroundLocationService.locationStatus(activity).optString("message")
                    val checkListener = ActivityDialogListener(activity, 1)
                    params.g = "بررسی مجوز"
                    params.h = checkListener
                    val settingsListener = ActivityDialogListener(activity, 2)
                    params.k = "تنظیمات گوشی"
                    params.l = settingsListener
                    params.i = "بستن"
                    params.j = null
                    builder.a().show()
                }
            }
            8 -> activity.startLoading()
            9 -> activity.refreshPage(true)
            10 -> {
                // The destroyed check stops loading from starting after the activity has been
                // destroyed.
                if (!activity.destroyed) activity.startLoading()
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
                    activity.speechLauncher.a(intent)
                } catch (e: ActivityNotFoundException) {
                    activity.showToast("سرویس تشخیص گفتار روی این دستگاه فعال نیست.")
                }
            }
        }
    }
}

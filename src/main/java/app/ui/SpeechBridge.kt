/*
 * Gives page JavaScript speak, stop and listen controls. Each request is posted to the main
 * handler only while biometricAvailable is set; otherwise the call does nothing.
 */
package app.ui

import android.webkit.JavascriptInterface
import com.bririlix.minierp.MainActivity

internal class SpeechBridge(private val activity: MainActivity) {
    @JavascriptInterface fun speak(text: String) { if (activity.biometricAvailable) activity.mainHandler.post(ActivityTask(activity, text, 14)) }
    @JavascriptInterface fun stop() { if (activity.biometricAvailable) activity.mainHandler.post(ActivityActionTask(activity, 11)) }
    @JavascriptInterface fun listen() { if (activity.biometricAvailable) activity.mainHandler.post(ActivityActionTask(activity, 12)) }
}

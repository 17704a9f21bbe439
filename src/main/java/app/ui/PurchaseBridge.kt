/*
 * Lets page JavaScript start a purchase, forwarding the raw JSON payload to the main thread only
 * while biometricAvailable is set.
 */
package app.ui

import android.webkit.JavascriptInterface
import com.bririlix.minierp.MainActivity

internal class PurchaseBridge(private val activity: MainActivity) {
    @JavascriptInterface fun purchase(payloadJson: String) {
        if (!activity.biometricAvailable) return
        activity.mainHandler.post(ActivityTask(activity, payloadJson, 11))
    }
}

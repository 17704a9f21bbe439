/*
 * Runs on the main handler after a page or purchase result. Kind 2 (purchase, verify response)
 * consumes the verified purchase in the store, then reports success, retrying the consumption on
 * failure. Kind 1 (url, account) follows an account read: while the page still shows url it offers
 * the location disclosure and, when that shows nothing, the biometric sign-in offer.
 */
package app.tasks

import app.ui.ActivityCallback
import app.ui.PurchaseRecord
import app.ui.RetryAction
import com.bririlix.minierp.MainActivity
import org.json.JSONObject

class PurchaseResultTask(
    private val activity: MainActivity,
    private val first: Any,
    private val second: Any,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                val purchase = first as PurchaseRecord
                val response = second as JSONObject
                activity.billingManager.consumeReceipt(
                    purchase, ActivityCallback(activity, response, 0), RetryAction(0, 0, purchase, activity, response)
                )
            }
            else -> {
                if (activity.binding.webView.url != first) return
                if (!activity.maybeShowLocationDisclosure(second as String, false)) activity.maybeBiometricLogin(false)
            }
        }
    }
}

/*
 * A delayed second try at consuming a purchase in the store, posted by RetryAction. Mode 2 retries
 * a verified purchase (payload: the verify response) and reports success once consumed; mode 1
 * retries an old purchase (payload: the SequentialActionInvoker) and moves on to the next one.
 * Each failure hands RetryAction the next attempt number.
 */
package app.tasks

import app.ui.ActivityCallback
import app.ui.PurchaseRecord
import app.ui.RetryAction
import com.bririlix.minierp.MainActivity
import org.json.JSONObject

class DelayedRetry(
    private val attempt: Int,
    private val mode: Int,
    private val receipt: PurchaseRecord,
    private val activity: MainActivity,
    private val payload: Any
) : Runnable {
    override fun run() {
        if (mode == 2) {
            activity.billingManager.consumeReceipt(
                receipt, ActivityCallback(activity, payload as JSONObject, 0),
                RetryAction(attempt + 1, 0, receipt, activity, payload)
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            activity.billingManager.consumeReceipt(
                receipt, payload as () -> Any?, RetryAction(attempt + 1, 1, receipt, activity, payload)
            )
        }
    }
}

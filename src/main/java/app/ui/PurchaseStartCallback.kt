/*
 * Receives a newly made purchase and switches the billing status to a busy verifying message. It
 * then hands verification to a ConsumePurchaseTask on the background executor, so the network call
 * runs off the calling thread.
 */
package app.ui

import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R

class PurchaseStartCallback(
    private val activity: MainActivity, private val moduleKey: String, private val productSku: String,
    private val targetUserId: Int, private val provider: String, private val endpoint: String,
    private val action: String
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        val purchase = value as PurchaseRecord
        activity.showBillingStatus(activity.getString(R.string.purchase_verifying), error = false, busy = true)
        activity.backgroundExecutor.execute(
            ConsumePurchaseTask(
                activity, moduleKey, productSku, purchase, action, targetUserId, endpoint, provider
            )
        )
        return Unit
    }
}

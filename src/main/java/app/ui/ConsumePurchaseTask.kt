/*
 * Sends one purchase with its signature to the server endpoint on a background thread and acts on
 * the reply. A reply asking for consumption goes to PurchaseResultTask on the main handler;
 * otherwise onPurchaseSuccess is called directly from this thread. Any exception, including a
 * not-ok reply, clears purchaseBusy and shows the message.
 */
package app.ui

import app.tasks.PurchaseResultTask
import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import org.json.JSONObject

internal class ConsumePurchaseTask(
    private val activity: MainActivity, private val moduleKey: String, private val productSku: String,
    private val purchase: PurchaseRecord, private val action: String, private val targetUserId: Int,
    private val endpoint: String, private val provider: String
) : Runnable {
    override fun run() {
        try {
            val response = activity.postJson(
                endpoint,
                JSONObject()
                    .put("provider", activity.storeName).put("module_key", moduleKey)
                    .put("product_sku", productSku).put("purchase_data", purchase.originalJson)
                    .put("signature", purchase.signature).apply {
                        if (action.isNotBlank()) put("action", action)
                        if (targetUserId > 0) put("target_user_id", targetUserId)
                    },
                provider
            )
            if (!response.optBoolean("ok")) {
                // error() throws IllegalStateException, which the catch below turns into the
                // status message, so a not-ok reply never reaches the consume check.
                error(response.optString("error", activity.getString(R.string.purchase_error)))
            }
            if (response.optBoolean("consume", false)) {
                activity.mainHandler.post(PurchaseResultTask(activity, purchase, response, 2))
            } else {
                activity.onPurchaseSuccess(response)
            }
        } catch (error: Exception) {
            activity.purchaseBusy = false
            activity.showBillingStatus(error.message ?: activity.getString(R.string.purchase_error), error = true, busy = false)
        }
    }
}

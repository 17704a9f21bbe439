/*
 * Runs in one of two stages, chosen by which constructor built the task. The first stage posts the
 * purchase to the server endpoint off the main thread. If the reply is ok and asks for
 * consumption, it posts a second-stage task to the main handler. The second stage asks the billing
 * client to consume the purchase and passes a SequentialActionInvoker that carries the list and
 * retryCount forward. Any failure in the server stage clears purchaseBusy and shows the error
 * message.
 */
package app.ui

import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import org.json.JSONObject

internal class ConsumeNextPurchaseTask : Runnable {
    // 0: verifies the purchase with the server in the background; 1: consumes it in the store on the main thread.
    private val mode: Int
    private val activity: MainActivity
    private val moduleKey: String
    private val productSku: String
    private val purchase: PurchaseRecord
    /**
     * The whole matching list, passed unchanged to the second stage and then to
     * SequentialActionInvoker.
     */
    private val purchases: ArrayList<PurchaseRecord>
    private val targetUserId: Int
    private val endpoint: String
    private val provider: String
    private val action: String
    /**
     * Carried unchanged into the second stage and the callback; neither stage modifies it.
     */
    private val retryCount: Int
    private val onDone: PurchaseDoneCallback

    constructor(
        activity: MainActivity, moduleKey: String, productSku: String, purchase: PurchaseRecord, action: String,
        targetUserId: Int, endpoint: String, provider: String, purchases: ArrayList<PurchaseRecord>,
        retryCount: Int, onDone: PurchaseDoneCallback
    ) {
        mode = 0
        this.activity = activity
        this.moduleKey = moduleKey
        this.productSku = productSku
        this.purchase = purchase
        this.action = action
        this.targetUserId = targetUserId
        this.endpoint = endpoint
        this.provider = provider
        this.purchases = purchases
        this.retryCount = retryCount
        this.onDone = onDone
    }

    /**
     * Second-stage constructor. Its parameter order differs from the first constructor's, and that
     * order is the only thing that tells the two overloads apart.
     */
    constructor(
        activity: MainActivity, purchase: PurchaseRecord, purchases: ArrayList<PurchaseRecord>, retryCount: Int,
        moduleKey: String, productSku: String, targetUserId: Int, provider: String, endpoint: String,
        action: String, onDone: PurchaseDoneCallback
    ) {
        mode = 1
        this.activity = activity
        this.purchase = purchase
        this.purchases = purchases
        this.retryCount = retryCount
        this.moduleKey = moduleKey
        this.productSku = productSku
        this.targetUserId = targetUserId
        this.provider = provider
        this.endpoint = endpoint
        this.action = action
        this.onDone = onDone
    }

    override fun run() {
        when (mode) {
            0 -> {
                try {
                    val response = activity.postJson(
                        endpoint,
                        JSONObject()
                            .put("provider", activity.storeName).put("module_key", moduleKey)
                            .put("product_sku", productSku).put("purchase_data", purchase.originalJson)
                            .put("signature", purchase.signature).apply {
                                if (action.isNotBlank()) put("action", action)
                                // target_user_id is sent only for a positive id and only when the
                                // SKU lacks the bririlix_solar_ prefix. ConsumePurchaseTask has no
                                // such prefix check.
                                if (targetUserId > 0 && !productSku.startsWith("bririlix_solar_")) put("target_user_id", targetUserId)
                            },
                        provider
                    )
                    // Both ok and consume must be true. An ok reply without consume is treated as
                    // a failure here, using the server's error text or the purchase_error string.
                    if (!response.optBoolean("ok") || !response.optBoolean("consume", false)) {
                        throw IllegalStateException(response.optString("error", activity.getString(R.string.purchase_error)))
                    }
                    activity.mainHandler.post(
                        ConsumeNextPurchaseTask(
                            activity, purchase, purchases, retryCount, moduleKey, productSku, targetUserId,
                            provider, endpoint, action, onDone
                        )
                    )
                } catch (error: Exception) {
                    activity.purchaseBusy = false
                    activity.showBillingStatus(error.message ?: activity.getString(R.string.purchase_error), error = true, busy = false)
                }
            }
            else -> {
                val next = SequentialActionInvoker(
                    activity, purchases, retryCount, moduleKey, productSku, targetUserId, provider, endpoint,
                    action, onDone
                )
                // The same SequentialActionInvoker is given both as the result callback and inside
                // the RetryAction.
                activity.billingManager.consumeReceipt(purchase, next as () -> Any?, RetryAction(0, 1, purchase, activity, next))
            }
        }
    }
}

/*
 * Checks the store's existing purchases before a new one. It keeps those whose JSON names the
 * requested SKU and hands them to a background ConsumeNextPurchaseTask, or calls onDone when none
 * match. A failed query clears purchaseBusy and shows an error status.
 */
package app.ui

import com.bririlix.minierp.MainActivity
import org.json.JSONObject

class PurchaseVerifyCallback(
    private val activity: MainActivity, private val moduleKey: String, private val productSku: String,
    private val targetUserId: Int, private val provider: String, private val endpoint: String,
    private val action: String, private val onDone: PurchaseDoneCallback
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The value must be a Result. A success yields the purchase list and a failure the
        // exception, so at most one of the two blocks below runs.
        val obtained = value as Result<*>
        obtained.getOrNull()?.let { found ->
            @Suppress("UNCHECKED_CAST")
            val purchases = found as List<PurchaseRecord>
            val matching = purchases.filterTo(ArrayList()) { purchase ->
                runCatching {
                    val payload = JSONObject(purchase.originalJson)
                    // Reads productId and falls back to sku when productId is absent. A record
                    // whose JSON fails to parse counts as not matching.
                    payload.optString("productId", payload.optString("sku")) == productSku
                }.getOrDefault(false)
            }
            if (matching.isNotEmpty()) {
                activity.backgroundExecutor.execute(
                    ConsumeNextPurchaseTask(
                        activity, moduleKey, productSku, matching.first(), action, targetUserId,
                        endpoint, provider, matching, 0, onDone
                    )
                )
            } else {
                onDone.invoke()
            }
        }
        obtained.exceptionOrNull()?.let {
            activity.purchaseBusy = false
            activity.showBillingStatus(
                "بررسی خرید قبلی در فروشگاه انجام نشد؛ اتصال فروشگاه را بررسی کنید.",
                error = true,
                busy = false
            )
        }
        return Unit
    }
}

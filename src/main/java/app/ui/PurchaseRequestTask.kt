/*
 * Requests a purchase challenge from the server and then starts the purchase. It builds a JSON
 * body from the provider, module, SKU and optional fields, and sends it through postJson with the
 * auth token. A response without ok or with a developer payload of unusual length counts as a
 * failure. On success, a PurchaseRunnable that carries the payload is posted to the main handler.
 * Any exception clears purchaseBusy and shows the error text as the billing status.
 */
package app.ui

import com.bririlix.minierp.MainActivity
import com.bririlix.minierp.R
import org.json.JSONObject

class PurchaseRequestTask(
    private val targetUserId: Int,
    private val activity: MainActivity,
    private val moduleKey: String,
    private val productSku: String,
    private val action: String,
    private val endpoint: String,
    private val authToken: String,
    private val itemTitle: String,
    private val itemDescription: String,
    private val notifyOnSuccess: Boolean
) : Runnable {
    override fun run() {
        try {
            val body = JSONObject()
                .put("provider", activity.storeName)
                .put("module_key", moduleKey)
                .put("product_sku", productSku)
            // The action field is sent only when it is not blank.
            if (!action.isBlank()) {
                body.put("action", action)
            }
            // Zero or negative ids leave target_user_id out of the body.
            if (targetUserId > 0) body.put("target_user_id", targetUserId)
            val response = activity.postJson(endpoint, body, authToken)
            val developerPayload = response.optString("developer_payload")
            // The payload length must be between 32 and 256 inclusive, so a 31-character payload
            // fails even when ok is true. The server's "error" text becomes the exception message,
            // with a built-in fallback.
            if (!response.optBoolean("ok") || developerPayload.length !in 32..256) {
                throw IllegalStateException(response.optString("error", "ساخت چالش خرید انجام نشد."))
            }
            activity.mainHandler.post(
                PurchaseRunnable(
                    activity,
                    productSku,
                    moduleKey,
                    targetUserId,
                    authToken,
                    itemTitle,
                    itemDescription,
                    developerPayload,
                    notifyOnSuccess
                )
            )
        } catch (exception: Exception) {
            // purchaseBusy is released here so another purchase can start. The string resource is
            // shown only when the exception has no message.
            activity.purchaseBusy = false
            activity.showBillingStatus(exception.message ?: activity.getString(R.string.payment_verify_failed), true, false)
        }
    }
}

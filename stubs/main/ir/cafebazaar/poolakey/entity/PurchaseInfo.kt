/*
 * Stand-in for Poolakey's PurchaseInfo (see Payment.kt): one purchase the store holds, with the
 * JSON the store issued and its signature.
 */
package ir.cafebazaar.poolakey.entity

import android.util.Base64
import ir.cafebazaar.poolakey.request.PurchaseRequest
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class PurchaseInfo(
    val purchaseToken: String,
    val originalJson: String,
    val dataSignature: String,
    internal val type: String
) {
    internal companion object {
        fun of(packageName: String, request: PurchaseRequest, type: String): PurchaseInfo {
            val token = UUID.randomUUID().toString().replace("-", "")
            val json = JSONObject()
                .put("orderId", "BZ-" + token.take(12))
                .put("purchaseToken", token)
                .put("developerPayload", request.payload.orEmpty())
                .put("packageName", packageName)
                .put("productId", request.productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .toString()
            // This signature is a Base64 SHA-256 digest of the JSON, not a store-signed signature
            // like Bazaar's, so an RSA public-key check would reject it.
            val signature = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(json.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP
            )
            return PurchaseInfo(token, json, signature, type)
        }
    }
}

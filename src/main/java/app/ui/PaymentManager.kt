/*
 * Holds the payment connection state and performs product consumption. payment is created lazily
 * on first use through CallbackInvoker(this, 4). consumeReceipt hands it a purchase token along
 * with a kind-0 ConsumeCallbackHandler that carries the two outcome lambdas.
 */
package app.ui

import com.bririlix.minierp.MainActivity
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.ConnectionState
import ir.cafebazaar.poolakey.Payment

class PaymentManager(val activity: MainActivity) {
    val serviceHolder = lazy(PaymentConfigFactory())
    var connection: Connection? = null

    val payment: Payment by lazy(CallbackInvoker(this, 4) as () -> Payment)

    fun consumeReceipt(
        receipt: PurchaseRecord,
        onConsumed: () -> Any?,
        onFailed: () -> Any?
    ) {
        val purchaseToken = receipt.purchaseToken.trim().toString()

        // A blank token, such as one made only of spaces, fails at once without touching payment.
        if (purchaseToken.isBlank()) {
            onFailed()
            return
        }

        payment.consumeProduct(
            purchaseToken = purchaseToken,
            callback = ConsumeCallbackHandler(
                0,
                onConsumed,
                onFailed
            )
        )
    }

    fun isConnected(): Boolean {
        // Reads connection once, so the null check and the state check see the same object.
        val current = connection
        return current != null && current.state == ConnectionState.Connected
    }
}

/*
 * Adapts a store callback to the function it wraps. Kind 2 turns the PurchaseInfo it receives
 * into a PurchaseRecord and passes that on; kind 3 ignores its argument (a Throwable) and calls
 * the no-argument function.
 */
package app.callbacks

import app.ui.PurchaseRecord
import ir.cafebazaar.poolakey.entity.PurchaseInfo

class CallbackAdapter(
    private val fn: Any,
    private val kind: Int
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        when (kind) {
            2 -> {
                val info = value as PurchaseInfo
                (fn as (Any?) -> Any?)(PurchaseRecord(info.originalJson, info.dataSignature, info.purchaseToken))
            }
            else -> (fn as () -> Any?)()
        }
    }
}

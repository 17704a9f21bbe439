/*
 * Adapts a purchase query callback to PurchaseVerifyCallback through three kinds of the same
 * class. Kind 0 registers two new handlers that share the same target: kind 1 for success and kind
 * 2 for failure. Kind 1 converts each PurchaseInfo to a PurchaseRecord, keeping originalJson,
 * dataSignature as signature, and purchaseToken, then delivers Result.success. Any other kind
 * delivers the Throwable as Result.failure.
 */
package app.ui

import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback
import ir.cafebazaar.poolakey.entity.PurchaseInfo

class PurchaseQueryHandler(
    val target: PurchaseVerifyCallback,
    val kind: Int
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val callback = p1 as PurchaseQueryCallback
                callback.apply {
                    querySucceed(
                        PurchaseQueryHandler(
                            target = target,
                            kind = 1
                        )
                    )

                    queryFailed(
                        PurchaseQueryHandler(
                            target = target,
                            kind = 2
                        )
                    )
                }
            }

            1 -> {
                // An empty list still gives Result.success, with an empty list.
                val purchases = p1 as List<PurchaseInfo>

                target.invoke(
                    Result.success(purchases.map { purchase ->
                        PurchaseRecord(
                            originalJson = purchase.originalJson,
                            signature = purchase.dataSignature,
                            purchaseToken = purchase.purchaseToken
                        )
                    })
                )
            }

            else -> {
                target.invoke(
                    Result.failure<List<PurchaseRecord>>(p1 as Throwable)
                )
            }
        }
    }
}

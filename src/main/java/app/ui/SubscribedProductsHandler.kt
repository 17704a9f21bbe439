/*
 * Feeds SubscriptionsCallback directly with the same three-kind pattern. Kind 0 registers success
 * (kind 1) and failure (kind 2) handlers on the query callback. Kind 1 maps each PurchaseInfo to a
 * PurchaseRecord, taking signature from dataSignature.
 */
package app.ui

import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback
import ir.cafebazaar.poolakey.entity.PurchaseInfo

class SubscribedProductsHandler(
    val target: SubscriptionsCallback,
    val kind: Int
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val callback = p1 as PurchaseQueryCallback
                callback.apply {
                    querySucceed(
                        SubscribedProductsHandler(
                            target = target,
                            kind = 1
                        )
                    )

                    queryFailed(
                        SubscribedProductsHandler(
                            target = target,
                            kind = 2
                        )
                    )
                }
            }

            1 -> {
                val purchases = p1 as List<PurchaseInfo>

                target.invoke(
                    purchases.map { purchase ->
                        PurchaseRecord(
                            originalJson = purchase.originalJson,
                            signature = purchase.dataSignature,
                            purchaseToken = purchase.purchaseToken
                        )
                    }
                )
            }

            else -> {
                p1 as Throwable
                // A failed query is reported as an empty list, so the target cannot tell it apart
                // from having no subscriptions.
                target.invoke(emptyList<PurchaseRecord>())
            }
        }
    }
}

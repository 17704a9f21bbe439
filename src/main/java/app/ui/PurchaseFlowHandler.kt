/*
 * Registers the lambdas on a PurchaseCallback. onFailed serves both a flow that could not begin
 * and a purchase that failed, so the two cases are not told apart there.
 */
package app.ui

import app.callbacks.CallbackAdapter
import ir.cafebazaar.poolakey.callback.PurchaseCallback

class PurchaseFlowHandler(
    val onFlowBegan: () -> Unit,
    val onFailed: () -> Unit,
    val onCanceled: () -> Unit,
    val onSucceeded: PurchaseStartCallback
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        val callback = p1 as PurchaseCallback

        callback.apply {
            purchaseFlowBegan(CallbackInvoker(onFlowBegan, 1))
            failedToBeginFlow(ThrowableCallback(onFailed, 0))
            purchaseCanceled(CallbackInvoker(onCanceled, 2))
            purchaseFailed(ThrowableCallback(onFailed, 1))
            purchaseSucceed(CallbackAdapter(onSucceeded, 2))
        }
    }
}

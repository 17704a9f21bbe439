/*
 * A single function object whose behaviour is chosen by kind. Kind 0 wires a ConsumeCallback with
 * first as the success action and second as the failure action.
 */
package app.ui

import app.callbacks.CallbackAdapter
import ir.cafebazaar.poolakey.callback.ConsumeCallback

class ConsumeCallbackHandler(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val callback = p1 as ConsumeCallback
                callback.apply {
                    consumeSucceed(
                        CallbackInvoker(first as () -> Unit, 3)
                    )
                    consumeFailed(CallbackAdapter(second as () -> Unit, 3))
                }
            }
        }
    }
}

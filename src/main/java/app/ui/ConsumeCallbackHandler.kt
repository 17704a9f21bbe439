/*
 * A single function object whose behaviour is chosen by kind. Kind 0 wires a ConsumeCallback with
 * first as the success action and second as the failure action. Kind 1 removes the ResumeTask in
 * second from the dispatcher's handler. Any other kind casts second to LockWaiter, then unlocks
 * the OwnedLock in first with a null owner.
 */
package app.ui

import app.callbacks.CallbackAdapter
import app.dispatch.HandlerDispatcher
import app.scheduling.ResumeTask
import app.sync.LockWaiter
import app.sync.OwnedLock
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
            1 -> {
                val dispatcher = first as HandlerDispatcher
                dispatcher.handler.removeCallbacks(second as ResumeTask)
            }

            else -> {
                second as LockWaiter
                (first as OwnedLock).unlock(null)
            }
        }
    }
}

/*
 * Stand-in for Poolakey's callback builders (see Payment.kt): each keeps the blocks the app
 * registers and runs the one that matches the store's answer.
 */
package ir.cafebazaar.poolakey.callback

import ir.cafebazaar.poolakey.entity.PurchaseInfo

class ConnectionCallback {
    internal var succeedBlock: () -> Any? = {}
    internal var failedBlock: (Throwable) -> Any? = {}
    internal var disconnectedBlock: () -> Any? = {}

    fun connectionSucceed(block: () -> Any?) { succeedBlock = block }
    fun connectionFailed(block: (Throwable) -> Any?) { failedBlock = block }
    fun disconnected(block: () -> Any?) { disconnectedBlock = block }
}

class PurchaseCallback {
    internal var flowBeganBlock: () -> Any? = {}
    internal var failedToBeginBlock: (Throwable) -> Any? = {}
    internal var canceledBlock: () -> Any? = {}
    internal var failedBlock: (Throwable) -> Any? = {}
    internal var succeedBlock: (PurchaseInfo) -> Any? = {}

    fun purchaseFlowBegan(block: () -> Any?) { flowBeganBlock = block }
    fun failedToBeginFlow(block: (Throwable) -> Any?) { failedToBeginBlock = block }
    fun purchaseCanceled(block: () -> Any?) { canceledBlock = block }
    fun purchaseFailed(block: (Throwable) -> Any?) { failedBlock = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Any?) { succeedBlock = block }
}

class PurchaseQueryCallback {
    internal var succeedBlock: (List<PurchaseInfo>) -> Any? = {}
    internal var failedBlock: (Throwable) -> Any? = {}

    fun querySucceed(block: (List<PurchaseInfo>) -> Any?) { succeedBlock = block }
    fun queryFailed(block: (Throwable) -> Any?) { failedBlock = block }
}

class ConsumeCallback {
    internal var succeedBlock: () -> Any? = {}
    internal var failedBlock: (Throwable) -> Any? = {}

    fun consumeSucceed(block: () -> Any?) { succeedBlock = block }
    fun consumeFailed(block: (Throwable) -> Any?) { failedBlock = block }
}

/*
 * Registers the three outcomes of a store connection: onSucceed when it connects, onFailed when
 * it cannot (the Throwable is not needed) and onDisconnected when it drops.
 */
package billing

import ir.cafebazaar.poolakey.callback.ConnectionCallback

class ConnectionListener(
    private val onSucceed: () -> Any?,
    private val onFailed: () -> Any?,
    private val onDisconnected: () -> Any?
) : (ConnectionCallback) -> Unit {
    override fun invoke(callback: ConnectionCallback) {
        callback.connectionSucceed { onSucceed() }
        callback.connectionFailed { onFailed() }
        callback.disconnected { onDisconnected() }
    }
}

/* Stand-in for Poolakey's Connection (see Payment.kt): the state of one store connection. */
package ir.cafebazaar.poolakey

interface Connection {
    val state: ConnectionState
    fun disconnect()
}

sealed class ConnectionState {
    object Connected : ConnectionState()
    object Disconnected : ConnectionState()
}

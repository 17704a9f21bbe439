/*
 * Stand-in for Cafe Bazaar's Poolakey billing library (ir.cafebazaar.poolakey), which no registry
 * here serves. It plays the store on the device: connecting succeeds, the user owns what this
 * process bought, a purchase flow begins and ends unpaid (canceled) and consumption removes only a
 * purchase the store holds. Only test code may put a paying Store in Payment.store.
 */
package ir.cafebazaar.poolakey

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback
import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest

class Payment(context: Context, private val config: PaymentConfiguration) {
    private val packageName = context.packageName
    private val main = Handler(Looper.getMainLooper())

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val listener = ConnectionCallback().apply(callback)
        val connection = StoreConnection(listener)
        main.post { if (connection.state == ConnectionState.Connected) listener.succeedBlock() }
        return connection
    }

    fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) =
        purchase(request, "inapp", callback)

    fun subscribeProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) =
        purchase(request, "subs", callback)

    private fun purchase(request: PurchaseRequest, type: String, callback: PurchaseCallback.() -> Unit) {
        val listener = PurchaseCallback().apply(callback)
        if (type == "subs" && !config.shouldSupportSubscription) {
            listener.failedToBeginBlock(IllegalStateException("subscriptions are not supported"))
            return
        }
        listener.flowBeganBlock()
        // The store's purchase screen answers after the flow began, as a returning activity would.
        main.post {
            if (!store.checkout(request, type)) {
                listener.canceledBlock()
                return@post
            }
            val info = PurchaseInfo.of(packageName, request, type)
            synchronized(store.owned) { store.owned.add(info) }
            listener.succeedBlock(info)
        }
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val listener = ConsumeCallback().apply(callback)
        val removed = synchronized(store.owned) { store.owned.removeAll { it.purchaseToken == purchaseToken && it.type == "inapp" } }
        main.post {
            if (removed) listener.succeedBlock() else listener.failedBlock(IllegalStateException("purchase $purchaseToken is not owned"))
        }
    }

    fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) = query("inapp", callback)

    fun getSubscribedProducts(callback: PurchaseQueryCallback.() -> Unit) = query("subs", callback)

    private fun query(type: String, callback: PurchaseQueryCallback.() -> Unit) {
        val listener = PurchaseQueryCallback().apply(callback)
        val owned = synchronized(store.owned) { store.owned.filter { it.type == type } }
        main.post { listener.succeedBlock(owned) }
    }

    /** The store account of this device: what it owns and how its checkout answers. */
    open class Store {
        val owned = mutableListOf<PurchaseInfo>()

        /** True when the user pays; the store on this device never takes a payment. */
        open fun checkout(request: PurchaseRequest, type: String): Boolean = false
    }

    companion object {
        @JvmStatic
        var store: Store = Store()
    }

    private class StoreConnection(private val listener: ConnectionCallback) : Connection {
        override var state: ConnectionState = ConnectionState.Connected
            private set

        override fun disconnect() {
            if (state != ConnectionState.Connected) return
            state = ConnectionState.Disconnected
            listener.disconnectedBlock()
        }
    }
}

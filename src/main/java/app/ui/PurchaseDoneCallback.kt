/*
 * The new consumable purchase, started once no old purchase of the same SKU is left in the store:
 * it runs PurchaseRequestTask (challenge, then the store flow) on the background executor.
 */
package app.ui

import com.bririlix.minierp.MainActivity

class PurchaseDoneCallback(
    private val targetUserId: Int,
    private val activity: MainActivity,
    private val productSku: String,
    private val moduleKey: String,
    private val csrf: String,
    private val challengePath: String,
    private val challengeAction: String,
    private val verifyPath: String,
    private val verifyAction: String,
    private val consumable: Boolean
) : () -> Unit {
    override fun invoke() {
        activity.backgroundExecutor.execute(
            PurchaseRequestTask(
                targetUserId, activity, moduleKey, productSku, challengeAction, challengePath,
                csrf, verifyPath, verifyAction, consumable
            )
        )
    }
}

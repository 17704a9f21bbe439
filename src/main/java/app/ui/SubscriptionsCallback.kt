/*
 * Forwards a subscription query result in one of two ways, chosen by kind. Kind 0 turns a list of
 * PurchaseRecord into a JavaScript event for the activity's page. Any other kind passes a
 * Throwable to a FailureHandler.
 */
package app.ui

import app.jobs.FailureHandler
import com.bririlix.minierp.MainActivity
import org.json.JSONArray
import org.json.JSONObject

class SubscriptionsCallback(
    val kind: Int,
    val receiver: Any
) : (Any?) -> Unit {

    override fun invoke(items: Any?) {
        when (kind) {
            0 -> {
                val purchases = items as List<PurchaseRecord>
                val activity = receiver as MainActivity
                activity.apply {
                    val json = JSONArray()

                    // Records whose originalJson fails to parse are skipped silently. For example,
                    // three records with one malformed give a detail array of two, and an empty
                    // list gives detail:[].
                    purchases.forEach { purchase ->
                        val item = runCatching {
                            JSONObject(purchase.originalJson)
                        }.getOrNull()

                        if (item != null) {
                            json.put(item)
                        }
                    }

                    val script =
                        "window.dispatchEvent(new CustomEvent('minilomezh:subscriptions',{detail:$json}));"

                    // The script is posted through mainHandler rather than run here, so it
                    // executes on that handler's thread.
                    mainHandler.post(
                        ActivityTask(
                            activity,
                            script,
                            10
                        )
                    )
                }
            }

            else -> {
                val throwable = items as Throwable
                (receiver as FailureHandler).handleFailure(
                    throwable
                )
            }
        }
    }
}

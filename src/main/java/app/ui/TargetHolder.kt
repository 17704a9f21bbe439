/*
 * Records the owner of a target. The activity constructor enables it with kind 0, and the
 * fragment-host constructor leaves it disabled with kind 1. listeners is copy-on-write, so it can
 * be iterated while it is being changed.
 */
package app.ui

import androidx.fragment.app.C_2
import com.bririlix.minierp.MainActivity
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.i_2

class TargetHolder(var enabled: Boolean) {
    var invoker: i_2? = null

    // 0 when the owner is the activity, 1 when it is the fragment host
    var kind: Int = 0
    var owner: Any? = null
    val listeners: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList()

    constructor(activity: MainActivity) : this(true) {
        kind = 0
        owner = activity
    }

    constructor(fragmentHost: C_2) : this(false) {
        kind = 1
        owner = fragmentHost
    }
}

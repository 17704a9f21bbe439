/*
 * Casts its argument to Throwable, then runs action without it; both kinds behave alike.
 */
package app.ui

class ThrowableCallback(
    val action: () -> Unit,
    val kind: Int
) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        p1 as Throwable
        when (kind) {
            0 -> action()
            else -> action()
        }
    }
}

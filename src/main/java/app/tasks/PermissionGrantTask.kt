/*
 * Grants a page's permission request every resource it asked for; run on the UI thread.
 */
package app.tasks

import android.webkit.PermissionRequest

class PermissionGrantTask(
    private val request: PermissionRequest,
    private val kind: Int
) : Runnable {
    override fun run() {
        request.grant(request.resources)
    }
}

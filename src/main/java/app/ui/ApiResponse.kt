/*
 * Pairs an integer response code with its parsed JSON body as one value.
 */
package app.ui

import org.json.JSONObject

data class ApiResponse(
    @JvmField
    val code: Int,
    @JvmField
    val json: JSONObject
)

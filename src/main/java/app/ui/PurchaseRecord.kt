/*
 * Holds a store purchase's raw JSON, its signature and its purchase token together.
 */
package app.ui

data class PurchaseRecord(
    val originalJson: String,
    val signature: String,
    val purchaseToken: String
)

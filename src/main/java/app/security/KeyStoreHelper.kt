/*
 * Builds the master key of the app's encrypted preferences in the Android keystore: prepare sets
 * the AES-256-GCM scheme and build creates the key, or loads it when it already exists.
 */
package app.security

import android.content.Context
import androidx.security.crypto.MasterKey

class KeyStoreHelper(context: Context) {
    private val builder = MasterKey.Builder(context)

    fun prepare() {
        builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
    }

    fun build(): MasterKey = builder.build()
}

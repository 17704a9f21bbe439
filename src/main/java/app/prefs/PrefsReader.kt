/*
 * The app's encrypted preferences (tokens of the signed-in account), opened with the master key
 * from KeyStoreHelper. Keys and values are stored encrypted in the "minilomezh_secure_store" file.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class PrefsReader private constructor(store: SharedPreferences) : SharedPreferences by store {
    companion object {
        @JvmStatic
        fun create(context: Context, key: MasterKey): PrefsReader = PrefsReader(
            EncryptedSharedPreferences.create(
                context, "minilomezh_secure_store", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        )
    }
}

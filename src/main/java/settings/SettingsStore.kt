/*
 * Wraps a private SharedPreferences file. The static instance is set in Application.onCreate and
 * stays null before then, which is why callers use ?. on it.
 */
package settings

import android.content.Context
import com.wireguard.android.Application

/**
 * The app's settings, kept in its SharedPreferences.
 */
class SettingsStore(application: Application) {
    private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getString(key: String, default: String): String? = prefs.getString(key, default)

    fun putString(key: String, value: String) {
        // apply makes the value readable at once and writes it to disk in the background.
        prefs.edit().putString(key, value).apply()
    }

    /**
     * LicenseTest reads the expiry under this same key.
     */
    fun setLicenseExpiry(value: String) = putString("PROTECTED_licenseExpDate", value)

    companion object {
        @JvmField
        var instance: SettingsStore? = null

        fun getInstance(): SettingsStore? = instance
    }
}

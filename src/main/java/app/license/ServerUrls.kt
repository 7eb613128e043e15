/*
 * Supplies the license code with the server's base URL, the device ID and a blocking XML POST, and
 * clears every tunnel through the shared tunnel manager. The URL and the device ID each fall back
 * to an empty string when nothing is stored.
 */
package app.license

import android.provider.Settings
import com.wireguard.android.Application
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import logging.AppLogger
import settings.SettingsStore

object ServerUrls {
    /** The setting that holds the managing server's base URL, e.g. "https://host/Windows". */
    const val BASE_URL = "PROTECTED_baseUrl"

    /**
     * Returns an empty string when the setting is unset and also when SettingsStore has no
     * instance yet, which is the case before Application.onCreate runs.
     */
    fun baseUrl(): String = SettingsStore.getInstance()?.getString(BASE_URL, "") ?: ""

    fun deleteTunnel() {
        val manager = Application.tunnelManager()
        // toList copies the list first because delete removes each tunnel from the same list while
        // it is being walked.
        manager.getTunnels().toList().forEach(manager::delete)
    }

    fun onLicenseUpdated() {
        AppLogger.d("License data updated")
    }
}

object DeviceIdHelper {
    /**
     * A missing ANDROID_ID comes back as an empty string, not null.
     */
    fun getDeviceId(): String =
        Settings.Secure.getString(Application.get().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}

/**
 * Posts the XML body to the URL and returns the answer's body; throws when the request fails.
 */
fun PostRequestCoroutine(body: String, url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Any status outside 200 to 299, such as a 400 for a refused request, throws an
        // IOException carrying the code and the URL; the finally block still disconnects.
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} from $url")
        return connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}

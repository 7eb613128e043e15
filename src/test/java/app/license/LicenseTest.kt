/*
 * Runs the license flow under Robolectric against a local HTTP server that records each accepted
 * DeviceID and answers without any VPNLicenseExpiryDate. The tests cover the request made at
 * startup, a refused request, the summary text built from the stored expiry, reading the expiry
 * from an answer, and releasing the license. Every check reads results back through SettingsStore.
 */
package app.license

import android.os.Looper
import android.provider.Settings
import com.wireguard.android.Application
import com.wireguard.android.activity.MainActivity
import config.ConfigParser
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.LicenseServerStandIn
import settings.SettingsStore

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val app = Application.get()
    private val settings = SettingsStore.getInstance()!!

    private fun summary() = settings.getString("license_summary", "")
    private fun expiry() = settings.getString("PROTECTED_licenseExpDate", "")

    @Test
    fun startAsksServerForLicenceAndStoresNone() = LicenseServerStandIn().use { server ->
        settings.putString(ServerUrls.BASE_URL, server.baseUrl)
        // Gives the request a DeviceID, so the server accepts it and records this value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 10_000
        // The scope runs on the main thread, so the main looper must be idled for its children to
        // finish; the wait stops after 10 seconds.
        while (app.coroutineScope.coroutineContext.job.children.any() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Exactly one request was sent, and it carried the set ID.
        assertEquals(listOf("a1b2c3"), server.deviceIds)
        // The answer has no expiry, so the stored expiry is empty and the summary reports no
        // license.
        assertEquals("", expiry())
        assertEquals("No license purchased", summary())
    }

    @Test
    fun failedRequestGivesEmptyAnswer() = LicenseServerStandIn().use { server ->
        settings.putString(ServerUrls.BASE_URL, server.baseUrl)
        // No ANDROID_ID: the request carries no DeviceID, which the server refuses.
        assertEquals("", runBlocking { LicenseManager.requestCurrentSettings() })
        // The server rejects the request with 400 and records nothing; the test expects this to
        // come back as an empty string rather than an exception.
        assertTrue(server.deviceIds.isEmpty())
    }

    @Test
    fun summaryTellsNoLicenceOrExpiry() {
        // The stored value reads as month/day/year with a 24-hour time, so "12/01/2020 18:29:59"
        // shows as 1st Dec at 06:29 PM; text that does not parse is shown as it stands.
        val cases = mapOf(
            "" to "No license purchased",
            "12/01/2020 18:29:59" to "License expired on 1st Dec 2020, 06:29 PM",
            "not a date" to "License expired on not a date",
        )
        cases.forEach { (stored, text) ->
            settings.setLicenseExpiry(stored)
            LicenseManager.updateLicenseSummary()
            assertEquals(text, summary())
        }
        // These cover the ordinal suffixes: 2nd, 3rd, and 11th rather than 11st.
        assertEquals("2nd Jan 2021, 09:05 AM", LicenseManager.formatExpiryDate("01/02/2021 09:05:00"))
        assertEquals("3rd Jan 2021, 09:05 AM", LicenseManager.formatExpiryDate("01/03/2021 09:05:00"))
        assertEquals("11th Jan 2021, 09:05 AM", LicenseManager.formatExpiryDate("01/11/2021 09:05:00"))
    }

    @Test
    fun expiryDateIsReadFromAnswer() {
        val answer = "<Response><VPNLicenseExpiryDate>12/21/2020 18:29:59</VPNLicenseExpiryDate></Response>"
        assertEquals("12/21/2020 18:29:59", LicenseManager.parseExpiryDate(answer))
        // An answer without the element gives an empty string.
        assertEquals("", LicenseManager.parseExpiryDate("<Response><DeviceID>a1</DeviceID></Response>"))
    }

    @Test
    fun releaseClearsLicenceAndTunnel() {
        settings.setLicenseExpiry("12/01/2020 18:29:59")
        Application.tunnelManager().create("home", ConfigParser.parse("[Interface]\nAddress = 10.0.0.2/32\n".reader().buffered()))
        runBlocking { LicenseManager.releaseLicense() }
        assertEquals("", expiry())
        assertEquals(0, Application.tunnelManager().getTunnels().size)
        // Checks the files on disk as well as the in-memory list.
        assertEquals(0, app.fileList().count { it.endsWith(".conf") })
        assertEquals("No license purchased", summary())
    }
}

package app.license

import com.gears42.vpntunnel.R
import com.wireguard.android.Application
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.AppLogger
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import settings.SettingsStore
import util.StringUtils

/**
 * Manages the VPN license expiry date stored locally and its summary text.
 */
object LicenseManager {
    /**
     * Returns at once; the fetch runs in the launched coroutine.
     */
    fun requestLicenseUpdate() {
        AppLogger.d("Update vpn license data called...")
        Application.get().i.launch {
            LicenseExpiryFetcher()
        }
    }

    /**
     * Requests the current settings from the server on Dispatchers.IO.
     * Returns the resulting string or an empty string on failure.
     */
    suspend fun requestCurrentSettings(): String {
        val requestXml = AppLogger.format(
            """
        <Request>
            <MsgType>Admission</MsgType>
            <SubMsgType>GetCurrentSettings</SubMsgType>
            <DeviceID>${DeviceIdHelper.getDeviceId()}</DeviceID>
        </Request>
    """
        )
        // Strips "/Windows" only when it ends the base URL: "base/Windows" becomes
        // "base/deviceservices.ashx".
        val url = ServerUrls.baseUrl().removeSuffix("/Windows") + "/deviceservices.ashx"
        AppLogger.d("Posting to: $url")
        AppLogger.d("Request body:\n$requestXml")
        // Any exception yields "", which callers treat as failure.
        return try {
            val result: String =
                withContext<String>(Dispatchers.IO) {
                    PostRequestCoroutine(requestXml, url)
                }
            result
        } catch (e: Exception) {
            AppLogger.e(e)
            ""
        }
    }

    /**
     * Returns the text of the VPNLicenseExpiryDate element in the given XML, or an empty string.
     */
    fun parseExpiryDate(xml: String): String {
        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(StringReader(xml))

            var eventType = parser.eventType
            // The first VPNLicenseExpiryDate element wins.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.name == "VPNLicenseExpiryDate") {
                        // Moves onto the element's text; an empty element gives END_TAG with null
                        // text, hence "".
                        eventType = parser.next()
                        return parser.text ?: ""
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            AppLogger.e(e)
        }
        return ""
    }

    /**
     * Formats the raw expiry date string for display.
     *
     * Input  format : MM/dd/yyyy HH:mm:ss   e.g. "12/21/2030 18:29:59"
     * Output format : d MMM yyyy, hh:mm a   e.g. "21st Dec 2030, 06:29 PM"
     */
    fun formatExpiryDate(rawDate: String): String {
        if (!StringUtils.isNotEmpty(rawDate)) return ""
        try {
            val inputFormat = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault())
            val outputFormat = SimpleDateFormat("d MMM yyyy, hh:mm a", Locale.getDefault())
            val date = inputFormat.parse(rawDate)
            if (date != null) {
                val day = SimpleDateFormat("d", Locale.getDefault()).format(date).toInt()
                val suffix: String = when {
                    // 11, 12 and 13 take "th"; 21 gives "21st", 22 gives "22nd", 23 gives "23rd".
                    day % 100 in 11..13 -> "th"
                    day % 10 == 1 -> "st"
                    day % 10 == 2 -> "nd"
                    day % 10 == 3 -> "rd"
                    else -> "th"
                }
                // The output pattern starts with the day, so the first digit run is the day: "21
                // Dec 2030, 06:29 PM" becomes "21st Dec 2030, 06:29 PM".
                return outputFormat.format(date).replaceFirst("""\d+""".toRegex(), "$day$suffix")
            }
        } catch (e: Exception) {
            AppLogger.e(e)
        }
        // Unparseable input comes back unchanged rather than empty.
        return rawDate
    }

    /**
     * Returns true if licenseExpDate is present and, with three days of grace, not yet expired.
     */
    fun isLicenseActive(): Boolean {
        val expDateStr: String = SettingsStore.getInstance()?.getString("PROTECTED_licenseExpDate", "") ?: ""
        var isActive = false
        if (expDateStr.isNotEmpty()) {
            val sdf = SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US)
            var expDate: Date? = null
            try {
                // An unparseable stored date leaves expDate null, so the license counts as
                // inactive.
                expDate = sdf.parse(expDateStr)
            } catch (e: ParseException) {
                AppLogger.e(e)
            }
            if (expDate != null) {
                val calendar = Calendar.getInstance()
                calendar.setTime(expDate)
                // Active until three calendar days after the stored time, compared strictly
                // against the current device time.
                calendar.add(Calendar.DATE, 3)
                val expDateWithGrace = calendar.getTime()
                val currentDate = Date()
                if (expDateWithGrace.after(currentDate)) isActive = true
            }
        }
        AppLogger.d("License active check : $isActive")
        return isActive
    }

    /**
     * Updates the app settings with the appropriate license text:
     * no license purchased, active with expiry date, or expired with expiry date.
     */
    fun updateLicenseSummary() {
        val sb: String
        val ctx = Application.get()
        // Kept when there is no stored date or an exception occurs.
        var summary = ctx.getString(R.string.no_license_purchased)
        try {
            val isActive: Boolean = isLicenseActive()
            val expiryFormatted = formatExpiryDate(
                SettingsStore.getInstance()?.getString("PROTECTED_licenseExpDate", "") ?: ""
            )

            // Only an empty stored date gives an empty string; an unparseable one comes back raw
            // and, being inactive, is shown as expired.
            if (!StringUtils.isNotEmpty(expiryFormatted)) {
                // No expiry date here

            } else if (isActive) {
                sb = ctx.getString(R.string.license_status_active) + " " + expiryFormatted
                summary = sb
            } else {
                sb = ctx.getString(R.string.vpn_license_expired) + " " + expiryFormatted
                summary = sb
            }
        } catch (e: Exception) {
            AppLogger.e(e)
        }

        AppLogger.d("Setting license summary: $summary")
        // Written even for the no-license text, so a stale summary is always replaced.
        SettingsStore.getInstance()?.putString("license_summary", summary)
    }

    /**
     * Clears the stored expiry date after the license was released, deletes the tunnel
     * and refreshes the summary.
     */
    suspend fun releaseLicense() {
        AppLogger.d("VPN License successfully released, deleting tunnel now")
        // Must be cleared before updateLicenseSummary so the summary falls back to the no-license
        // text.
        SettingsStore.getInstance()?.setLicenseExpiry("")
        ServerUrls.deleteTunnel()
        updateLicenseSummary()
    }
}

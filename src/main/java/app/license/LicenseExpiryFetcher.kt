package app.license

import logging.AppLogger
import settings.SettingsStore

// Fetches the license expiry date and stores it
internal suspend fun LicenseExpiryFetcher() {
    val str = LicenseManager.parseExpiryDate(LicenseManager.requestCurrentSettings())

    val logMsg: String
    // Empty means the request failed or the answer held no expiry date; the stored expiry is then left unchanged.
    if (str.isNullOrEmpty()) {
        logMsg = "Failed to fetch or save VPN license expiry date."
    } else {
        SettingsStore.getInstance()?.setLicenseExpiry(str)
        logMsg = "VPN License Expiry Date saved: $str"
    }
    AppLogger.d(logMsg)
}

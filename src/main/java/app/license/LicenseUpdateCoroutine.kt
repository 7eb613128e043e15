package app.license

// Refreshes the license data and summary
suspend fun LicenseUpdateCoroutine() {
    // Only launches the fetch and returns, so the summary uses whatever expiry is stored at that
    // moment.
    LicenseManager.requestLicenseUpdate()
    LicenseManager.updateLicenseSummary()
    ServerUrls.onLicenseUpdated()
}

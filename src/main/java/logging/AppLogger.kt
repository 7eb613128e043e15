package logging

import android.util.Log

object AppLogger {
    private const val TAG = "VpnTunnel"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun e(e: Throwable) {
        Log.e(TAG, e.toString(), e)
    }

    /**
     * Joins the trimmed lines of an XML literal, so that its indentation is not sent.
     */
    fun format(xml: String): String = xml.lines().joinToString("") { it.trim() }
}

package util

import android.text.format.DateUtils
import java.util.Locale

object StringUtils {
    /**
     * False for both null and "".
     */
    fun isNotEmpty(s: String?): Boolean = !s.isNullOrEmpty()
}

object StatsFormatter {
    private val UNITS = arrayOf("B", "KiB", "MiB", "GiB")

    fun formatBytes(bytes: Long): String {
        var value = bytes.toDouble()
        var unit = 0
        // The unit stops at GiB, so larger values stay in GiB.
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        // 500 gives "500 B" and 1536 gives "1.50 KiB"; the default locale chooses the decimal
        // separator.
        return if (unit == 0) "$bytes B" else String.format(Locale.getDefault(), "%.2f %s", value, UNITS[unit])
    }

    /**
     * The time since the given moment, e.g. "5 seconds ago".
     */
    fun formatDuration(epochMillis: Long): CharSequence =
        DateUtils.getRelativeTimeSpanString(epochMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS)
}

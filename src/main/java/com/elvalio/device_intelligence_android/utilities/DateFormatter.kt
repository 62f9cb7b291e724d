/*
 * Converts epoch milliseconds to a Date and formats it as an ISO-8601 timestamp in the default
 * time zone, with a colon in the offset.
 */
package com.elvalio.device_intelligence_android.utilities

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateFormatter {
    fun fromMilliseconds(millis: Long): Date {
        return Date(millis)
    }

    fun formatISO8601WithOffset(date: Date): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)
        val formattedDate = formatter.format(date)
        // The Z pattern yields an offset such as +0530, which this rewrites as +05:30.
        return formattedDate.replace("[+-][0-9][0-9][0-9][0-9]".toRegex()) {
            val offset = it.value
            "${offset.substring(0, 3)}:${offset.substring(3)}"
        }
    }
}

/*
 * Converts between DateTime values and text. ISO-8601 parsing goes through java.time and returns
 * null after logging any failure. ISO-8601 output always uses the UTC instant form. The
 * pattern-based pair uses SimpleDateFormat fixed to the US locale and UTC, so that parsing and
 * formatting agree.
 */
package net.belteria.common.util

import net.belteria.common.logger.Logging
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Any exception from parsing is logged and turned into null, including an empty string failing at
 * last().
 */
fun dateTimeFromISO8601(string: String): DateTime? {
    return try {
        dateTimeFromISO8601JavaTime(string)
    } catch (ex: Throwable) {
        logger.error("dateTimeFromISO8601", ex) {
            "Exception while trying to parse date from '${string}'"
        }
        null
    }
}

/**
 * ISO_INSTANT always writes the UTC 'Z' form, so an offset given in a parsed input does not come
 * back out.
 */
fun dateTimeToISO8601(dateTime: DateTime): String =
    DateTimeFormatter.ISO_INSTANT.format(dateTime.toDate().toInstant())

fun dateTimeFromString(str: String, format: String): DateTime? {
    val formatter = SimpleDateFormat(format, Locale.US)
    // UTC applies unless the pattern itself carries a zone field, and parse failures throw and are
    // logged as null.
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return try {
        DateTime(formatter.parse(str) ?: return null)
    } catch (error: Throwable) {
        logger.error("dateTimeFromString", error) { "Could not parse date with format: $str $format" }
        null
    }
}

fun dateTimeToString(dateTime: DateTime, format: String): String {
    val formatter = SimpleDateFormat(format, Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(dateTime.toDate())
}

private val logger = Logging.logger("DateTime")

private fun TimeZone.toZFormat(): String {
    val formatter = SimpleDateFormat("Z", Locale.US)
    formatter.timeZone = this
    return formatter.format(Date())
}

// Accepts UTC ('Z' or "+0000"), explicit "+" or "-" offsets, or local times in the default time zone
private fun dateTimeFromISO8601JavaTime(string: String): DateTime {
    val instant = when {
        string.last() == 'Z' ->
            Instant.parse(string)

        string.contains("+0000") ->
            Instant.parse(string.replace("+0000", "Z"))

        // "+" offsets, and "-" offsets after the time part, reach this branch.
        string.contains("+") || string.substringAfter('T').contains('-') ->
            OffsetDateTime.parse(string).toInstant()

        else -> {
            // A string with no offset is read as wall time in the device's current default zone.
            val id = ZoneId.of(TimeZone.getDefault().id)
            LocalDateTime.parse(string).atZone(id).toInstant()
        }
    }
    // Whole epoch milliseconds become fractional seconds; for example, 1500 ms gives 1.5.
    val d = instant.toEpochMilli() / 1000.0
    return DateTime(d)
}

package net.belteria.common.util

import kotlinx.serialization.Serializable
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A point in time, held as seconds since 1970 (with fractions). The calendar fields, [date],
 * [time] and [format] read it in the device's time zone unless a zone is given.
 */
@Serializable(with = ISO8601DateTimeSerializer::class)
class DateTime(val secondsSince1970: Double) : Comparable<DateTime> {
    /** Now. */
    constructor() : this(System.currentTimeMillis() / 1000.0)

    constructor(date: Date) : this(date.time / 1000.0)

    /** A local date and time; the date defaults to today. Days past the month's end roll over. */
    constructor(
        year: Int = DateTime().year,
        month: Int = DateTime().month,
        day: Int = DateTime().day,
        hour: Int = 0,
        minute: Int = 0
    ) : this(
        LocalDateTime.of(year, month, 1, hour, minute).plusDays(day - 1L)
            .atZone(ZoneId.systemDefault()).toEpochSecond().toDouble()
    )

    /**
     * Recomputed on each read, so the fields follow a change of the device's zone.
     */
    private val local: ZonedDateTime get() = zoned("")

    /**
     * An empty zone id means the device's zone. Any other id must be valid, or ZoneId.of throws.
     */
    private fun zoned(timeZone: String): ZonedDateTime =
        toDate().toInstant().atZone(if (timeZone.isEmpty()) ZoneId.systemDefault() else ZoneId.of(timeZone))

    val year: Int get() = local.year
    val month: Int get() = local.monthValue
    val day: Int get() = local.dayOfMonth
    val hour: Int get() = local.hour
    val minute: Int get() = local.minute

    /** `yyyyMMdd`, in [timeZone] (an empty string for the device's zone). */
    fun date(timeZone: String = ""): String = zoned(timeZone).format(DateTimeFormatter.ofPattern("yyyyMMdd"))

    /** `HHmm`, in [timeZone] (an empty string for the device's zone). */
    fun time(timeZone: String = ""): String = zoned(timeZone).format(DateTimeFormatter.ofPattern("HHmm"))

    /** Formats with a [SimpleDateFormat] pattern in the device's zone. */
    fun format(dateFormat: String): String =
        SimpleDateFormat(dateFormat, Locale.US).apply { timeZone = TimeZone.getDefault() }.format(toDate())

    /**
     * Rounds to whole milliseconds, so finer fractions are lost: 1.0004 s becomes 1000 ms.
     */
    fun toDate() = Date(Math.round(secondsSince1970 * 1000))

    operator fun plus(seconds: Int) = DateTime(secondsSince1970 + seconds)
    operator fun plus(seconds: Double) = DateTime(secondsSince1970 + seconds)
    operator fun minus(seconds: Int) = DateTime(secondsSince1970 - seconds)

    /** The seconds from [other] to this. */
    operator fun minus(other: DateTime): Double = secondsSince1970 - other.secondsSince1970

    override fun compareTo(other: DateTime) = secondsSince1970.compareTo(other.secondsSince1970)

    /**
     * Equal only for exactly the same seconds, and the hash uses the same value.
     */
    override fun equals(other: Any?) = other is DateTime && other.secondsSince1970 == secondsSince1970

    override fun hashCode() = secondsSince1970.hashCode()

    /** ISO 8601 in UTC, as the servers read it. */
    override fun toString() = dateTimeToISO8601(this)
}

package net.belteria.ticketing.data.shop

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * The end of validity of a ticket activated at [from], as ISO 8601, by its validity model, counted
 * in [timeZone]: Minutes adds the model's minutes, Day runs to the end of that day, SevenDays to
 * the end of the seventh day, Week to the end of Sunday, Month to the end of the month. Null when
 * the ticket has no model or its period is unknown.
 */
fun OrderResultTicket.calculateValidToFromValidityModel(from: DateTime, timeZone: String): String? {
    val model = validityModel ?: return null
    // DateTime holds fractional seconds. Rounding to ms turns 1.2345 s into 1235 ms.
    val start = Instant.ofEpochMilli(Math.round(from.secondsSince1970 * 1000)).atZone(ZoneId.of(timeZone))
    // The last second of the day, one second before the next midnight. atStartOfDay keeps this
    // right on days when clocks change.
    val endOfDay = { day: java.time.ZonedDateTime -> day.toLocalDate().plusDays(1).atStartOfDay(day.zone).minusSeconds(1) }
    val validTo = when (model.period) {
        ValidityModelPeriod.Minutes -> start.plusMinutes(model.minutes.toLong())
        ValidityModelPeriod.Day -> endOfDay(start)
        // The start day counts as day one, so six more days are added.
        ValidityModelPeriod.SevenDays -> endOfDay(start.plusDays(6))
        // nextOrSame: a ticket activated on a Sunday ends that same night.
        ValidityModelPeriod.Week -> endOfDay(start.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)))
        ValidityModelPeriod.Month -> endOfDay(start.with(TemporalAdjusters.lastDayOfMonth()))
        ValidityModelPeriod.Unknown -> return null
    }
    // Any fraction of a second is dropped here.
    return ISO8601Formatter.format(DateTime(validTo.toEpochSecond().toDouble()))
}

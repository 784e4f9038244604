/*
 * Holds the shared logger and the fixed request payload for active tickets that the file-backed
 * ticket store uses.
 */
@file:JvmName("TicketFilePersistenceKt")

package net.belteria.ticketing.util.ticketstorage

import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.http.model.shop.TicketFilter
import net.belteria.ticketing.http.model.shop.TimeFilter
import net.belteria.ticketing.http.model.shop.bitmaskOf

internal val logger by lazy { Logging.logger("TicketStorage") }

/**
 * Leaves the first four fields unset and selects active and future orders of every ticket type;
 * setOrders requires an exact match with it.
 */
val activeTicketsPayload = ListOrdersV2Request.Payload(
    null,
    null,
    null,
    null,
    bitmaskOf(TimeFilter.Active, TimeFilter.Future),
    bitmaskOf(TicketFilter.all)
)

/** Whether both lie on the same calendar day (device time zone). */
internal fun DateTime.isSameDay(other: DateTime): Boolean =
    year == other.year && month == other.month && day == other.day

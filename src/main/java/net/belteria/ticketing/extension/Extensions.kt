package net.belteria.ticketing.extension

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.belteria.common.util.DateTime
import net.belteria.ticketing.Price
import net.belteria.ticketing.Product
import net.belteria.ticketing.data.TicketDetail

/** The product's first option of type [T] (configurable, then required, then optional), or null. */
inline fun <reified T> Product.getProductOption(): T? =
    listOf(configurableOptions, customRequiredOptions, customOptionalOptions).flatten().filterIsInstance<T>().firstOrNull()

/** The same local time [days] days later (or earlier, for a negative count). */
fun DateTime.add(days: Int): DateTime = DateTime(year, month, day + days, hour, minute)

/** The start (00:00) of the Monday of this week. */
fun DateTime.lastMonday(): DateTime =
    DateTime(year, month, day - (toDate().let { java.util.Calendar.getInstance().apply { time = it } }
        .get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7, 0, 0)

/** The start (00:00) of the first day of this month. */
fun DateTime.firstOfMonth(): DateTime = DateTime(year, month, 1, 0, 0)

/** The object's primitive values as text, by key; other values are left out. */
fun JsonObject.toStringMap(): Map<String, String> =
    mapNotNull { (key, value) -> (value as? JsonPrimitive)?.let { key to it.content } }.toMap()

/** The price of a ticket detail (see [price]). */
@JvmName("priceOf")
fun getPrice(ticketDetail: TicketDetail?): Price = ticketDetail.price

/**
 * Same result as priceOf, as an extension on a nullable detail. Both functions would compile to a
 * static getPrice(TicketDetail) on the JVM, so the two JvmNames keep them apart.
 */
@JvmName("priceOfDetail")
fun TicketDetail?.getPrice(): Price = price

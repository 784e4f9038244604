/*
 * Serializable snapshot used by both stores: a timestamp written as ISO 8601 text and the orders
 * it holds.
 */
package net.belteria.ticketing.util.ticketstorage

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.data.shop.OrderResult

@Serializable
internal data class Entry(
    @Serializable(with = ISO8601DateTimeSerializer::class) val timestamp: DateTime,
    val orders: List<OrderResult>
)

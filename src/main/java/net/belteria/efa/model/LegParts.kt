package net.belteria.efa.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A real-time status of a leg as the server names it, e.g. "MONITORED".
 */
@Serializable
@JvmInline
value class RealtimeStatus(val value: String)

/**
 * The foot path at a change of vehicle; its details are not read.
 */
@Serializable
class FootPathInfo

/**
 * The change to the next leg; its details are not read.
 */
@Serializable
class Interchange

/**
 * The validity times of an info; they are not read.
 */
@Serializable
class Timestamps

/**
 * A ticket of a tariff relation, with its id and gross price.
 */
@Serializable
data class Ticket(
    val id: String = "",
    val priceBrutto: Double = 0.0,
)

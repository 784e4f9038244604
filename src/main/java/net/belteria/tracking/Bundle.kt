package net.belteria.tracking

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/** The events of one trip, as they are uploaded. */
@Serializable
data class Bundle(
    val deviceToken: String,
    val tripId: String,
    val additionalInfo: AdditionalInfo,
    val timestamps: Timestamps,
    val events: List<Event>,
) {
    /** The device the events come from. */
    @Serializable
    data class AdditionalInfo(val os: String, val osVersion: String, val device: String) {
        companion object
    }

    @Serializable
    data class Timestamps(
        @Serializable(with = ISO8601DateTimeSerializer::class) val firstEvent: DateTime,
        @Serializable(with = ISO8601DateTimeSerializer::class) val lastEvent: DateTime,
        @Serializable(with = ISO8601DateTimeSerializer::class) val createdAt: DateTime,
    )
}

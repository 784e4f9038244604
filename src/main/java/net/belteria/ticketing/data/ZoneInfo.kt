package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/** A fare zone that a stop lies in, for one tariff authority. */
@Serializable
data class ZoneInfo(
    val id: String = "",
    val name: String? = null,
    val tariffAuthority: String = "",
    val zones: List<String>? = null,
)

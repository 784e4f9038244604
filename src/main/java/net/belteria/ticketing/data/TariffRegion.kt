package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

/** A tariff region of a relation; its shape is a feature of the GIS server. */
@Serializable
data class TariffRegion(
    val id: String,
    val name: String? = null,
) {
    /** The line net the region was asked for. */
    var net: String = ""

    /** The id of the region's feature at the GIS server: `{net}_{id}`. */
    fun toGetFeatureID(): String = "${net}_$id"
}

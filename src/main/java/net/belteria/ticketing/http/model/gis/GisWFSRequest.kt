/*
 * Builds the query string for a WFS GetFeature request over a list of tariff regions, and declares
 * the serializable response, which carries either map objects or an error.
 */
package net.belteria.ticketing.http.model.gis

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TariffRegion
import net.belteria.ticketing.data.gis.GisMapObjects
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

class GisWFSRequest {
    @Serializable
    data class Response(@SerialName("mapObjects") val mapObject: GisMapObjects? = null, override val error: ResponseError? = null) : IResponse

    companion object {
        fun generatePayLoad(tariffRegions: List<TariffRegion>): String {
            // Feature IDs are joined with a URL-encoded comma
            val idBuilder = StringBuilder()
            // For two regions with feature IDs A and B the ID value becomes A%2CB; an empty list
            // leaves ID empty.
            tariffRegions.forEachIndexed { i, it ->
                if (i > 0) {
                    idBuilder.append("%2C")
                }
                idBuilder.append(it.toGetFeatureID())
            }

            return "request=GetFeature&service=wfs&version=1.0.0" +
                    "&OUTPUTFORMAT=GeoJSON&typename=GisAll&ID=$idBuilder&"
        }
    }
}

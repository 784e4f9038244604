/*
 * Each ticketing query is built with an EFA request generator, sent through HTTP.EfaModule against
 * defaultEfa, and the resulting Result is unwrapped into data or a TicketingError. Every request
 * except the relation lookup is tagged with a single-entry additionalParameters map whose one
 * macro flag is "1". On failure, most methods cast the exception to ErrorException and return its
 * error beside a null data slot; on success they pick one field from the response, some after
 * mapping or patching it. The class keeps no state besides defaultEfa, so calls don't depend on
 * one another and need no set order.
 */
package net.belteria.ticketing.provider.network

import kotlinx.serialization.Serializable

import net.belteria.common.util.DateTime
import net.belteria.efa.http.generator.ProductInstanceRequestGenerator
import net.belteria.efa.http.generator.RelationsForOrigDestRequestGenerator
import net.belteria.efa.http.generator.StopTariffRequestGenerator
import net.belteria.efa.http.generator.StopZoneRequestGenerator
import net.belteria.efa.http.generator.TariffScopeRequestGenerator
import net.belteria.efa.http.generator.TicketDetailsRequestGenerator
import net.belteria.efa.http.response.RelationsForOrigDestResponse
import net.belteria.efa.model.EFA
import net.belteria.ticketing.Municipality
import net.belteria.ticketing.data.ProductInstance
import net.belteria.ticketing.data.StopTariff
import net.belteria.ticketing.data.TariffRegion
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.ZoneInfo
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.ErrorException
import net.belteria.ticketing.http.HTTP
import net.belteria.ticketing.http.generator.MunicipalityRequestGenerator
import net.belteria.ticketing.http.generator.TariffAreaRequestGenerator
import net.belteria.ticketing.http.generator.TicketProductRequestGenerator
import net.belteria.ticketing.http.generator.TicketTypeRequestGenerator

/**
 * Serializable, with defaultEfa as the only constructor property, so that EFA instance is what
 * gets written and read back.
 */
@Serializable
class DefaultTicketingEfaNetworkProvider(override var defaultEfa: EFA) : TicketingEfaNetworkProvider() {

    /**
     * Unlike the other methods, errors are dropped here: a failed request gives null, and so does
     * a response whose instances is null.
     */
    override suspend fun requestProductInstance(priceLevel: String,
                                                productId : String,
                                                tariffAuthority: String): List<ProductInstance>? =
            HTTP.EfaModule.requestProductInstance(ProductInstanceRequestGenerator().apply {
                this.priceLevel = priceLevel
                this.productId = productId
                this.tariffAuthority = tariffAuthority
                // The map replaces whatever additionalParameters the generator held, so the macro
                // flag is the only extra parameter sent.
                this.additionalParameters = mapOf("ticketLibProductInstanceMacro" to "1")
            }.request(defaultEfa)).getOrNull()?.instances

    /**
     * Only the zoneInfos of the first instance are returned; a null or empty instances list yields
     * Pair(null, null), meaning neither data nor an error.
     */
    override suspend fun requestStopZone(priceLevel: String?, name_szi: String, dateTime : DateTime): Pair<List<ZoneInfo>?, TicketingError?> {
        val result = HTTP.EfaModule
                .requestStopZone(StopZoneRequestGenerator().apply { this.priceLevel = priceLevel; this.name_szi = name_szi; this.dateTime = dateTime
                    this.additionalParameters = mapOf("ticketLibStopZoneMacro" to "1")
                }
                    .request(defaultEfa))
        val responseObject = result.getOrNull()
        // The failure branch expects the exception to be an ErrorException; its error becomes the
        // second value of the pair.
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        // A success whose value is null also falls to the else branch and returns Pair(null,
        // null), since error is null there.
        return if (error == null && responseObject != null) {
            Pair(responseObject.instances?.firstOrNull()?.zoneInfos, null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun requestTicketDetails(tariff: String,
                                              ticketId: String,
                                              dateTime: DateTime,
                                              relationId: String?,
                                              priceLevel: String?,
                                              originZone: String?,
                                              targetZone: String?,
                                              productID: String?,
                                              viaZone: String?): Pair<TicketDetail?, TicketingError?> {

        val result = HTTP.EfaModule
                .requestTicketDetails(TicketDetailsRequestGenerator().apply {
                    // The tariff is lowercased before sending, so "ABC" and "abc" produce the same
                    // request.
                    this.tariff = tariff.lowercase()
                    this.ticketID = ticketId
                    this.dateTime = dateTime
                    // An empty relationId is turned into null, so "" and null are sent the same
                    // way; the other optional zones and ids are passed unchanged.
                    this.relationId = if (relationId.isNullOrEmpty()) null else relationId
                    this.pricelevel = priceLevel
                    this.originZone = originZone
                    this.targetZone = targetZone
                    this.viaZone1 = viaZone
                    this.productID = productID
                    this.additionalParameters = mapOf("ticketLibTicketDetailMacro" to "1")
                }
                        .request(defaultEfa))
        val responseObject = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        return if (error == null && responseObject != null) {
            // ticketDetail is returned as the response holds it, so a success can still carry a
            // null detail with no error.
            Pair(responseObject.ticketDetail, null)
        } else {
            Pair(null, error)
        }
    }

    /**
     * type selects which ticket types the service lists for the lowercased tariff at dateTime.
     */
    override suspend fun requestTicketType(tariff: String, dateTime : DateTime, type : String): Pair<List<TicketDetail>?, TicketingError?>  {
        val result = HTTP.EfaModule
                .requestTicketType(TicketTypeRequestGenerator().apply {
                    this.tariff = tariff.lowercase()
                    this.type = type
                    this.dateTime = dateTime
                    this.additionalParameters = mapOf("ticketLibTicketTypeMacro" to "1")
                }
                        .request(defaultEfa))
        val responseObject = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        return if (error == null && responseObject != null) {
            // A null or empty ticketDetails list becomes TicketDetailsNotAvailable with an empty
            // message instead of an empty success.
            if(responseObject.ticketDetails.isNullOrEmpty()) Pair(null, TicketingError(TicketingErrorCodes.TicketDetailsNotAvailable.code, ""))
            else {
                Pair(responseObject.ticketDetails, null)
            }
        } else {
            Pair(null, error)
        }
    }

    /**
     * relationIdParameters is handed to the generator as a whole map, so its keys and values reach
     * the request without checks here.
     */
    override suspend fun requestTicketProduct(tariff: String, dateTime : DateTime, ticketID : String, relationIdParameters : Map<String, String>): Pair<List<TicketDetail>?, TicketingError?>  {
        val result = HTTP.EfaModule
                .requestTicketProduct(TicketProductRequestGenerator().apply {
                    this.tariff = tariff.lowercase()
                    this.ticketID = ticketID
                    this.dateTime = dateTime
                    this.relationIdParameters = relationIdParameters
                    this.additionalParameters = mapOf("ticketLibTicketProductMacro" to "1")
                }
                    .request(defaultEfa))
        val responseObject = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        return if (error == null && responseObject != null) {
            // Same rule as in requestTicketType: a null or empty ticketDetails list becomes
            // TicketDetailsNotAvailable.
            if(responseObject.ticketDetails.isNullOrEmpty()) Pair(null, TicketingError(TicketingErrorCodes.TicketDetailsNotAvailable.code, ""))
            else {
                Pair(responseObject.ticketDetails, null)
            }
        } else {
            Pair(null, error)
        }
    }

    /**
     * priceLevel is required, while startTariffArea may be null and is set on the generator as
     * given.
     */
    override suspend fun requestTariffArea(tariff: String, dateTime : DateTime, ticketID : String, priceLevel: String, startTariffArea: String?): Pair<List<TicketDetail>?, TicketingError?>  {
        val result = HTTP.EfaModule
                .requestTariffArea(TariffAreaRequestGenerator().apply {
                    this.tariff = tariff.lowercase()
                    this.ticketID = ticketID
                    this.dateTime = dateTime
                    this.priceLevel = priceLevel
                    this.startTariffArea = startTariffArea
                    this.additionalParameters = mapOf("ticketLibTariffAreaMacro" to "1")
                }
                    .request(defaultEfa))
        val responseObject = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        return if (error == null && responseObject != null) {
            // An absent or empty list here also becomes TicketDetailsNotAvailable, so callers
            // never get an empty list from this method.
            if(responseObject.ticketDetails.isNullOrEmpty()) Pair(null, TicketingError(TicketingErrorCodes.TicketDetailsNotAvailable.code, ""))
            else {
                Pair(responseObject.ticketDetails, null)
            }
        } else {
            Pair(null, error)
        }
    }

    /**
     * The stop id goes into the generator's name_tfs field.
     */
    override suspend fun requestStopTariff(tariff: String, ticketType: String, stopId: String, dateTime: DateTime): Pair<List<StopTariff>?, TicketingError?> {
        val result = HTTP.EfaModule
                .requestStopTariff(StopTariffRequestGenerator().apply {
                    this.name_tfs = stopId
                    // The tariff is sent unchanged here, unlike the ticket methods above that
                    // lowercase it.
                    this.tariff = tariff
                    this.dateTime = dateTime
                    this.ticketType = ticketType
                    this.additionalParameters = mapOf("ticketLibStopTariffMacro" to "1")
                }.request(defaultEfa))
        val responseObject = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        return if (error == null && responseObject != null) {
            // stopTariffs is passed through as is, so a null or empty list counts as success with
            // no error.
            Pair(responseObject.stopTariffs, null)
        } else {
            Pair(null, error)
        }
    }


    /**
     * relationId follows the empty-to-null rule, and lineNumber is lowercased for the request's
     * net value.
     */
    override suspend fun requestTariffRegions(relationId: String?, lineNumber: String): Pair<List<TariffRegion>?, TicketingError?>  {
        val result = HTTP.EfaModule
                .requestTariffScope(TariffScopeRequestGenerator().apply {
                    this.relationID = if (relationId.isNullOrEmpty()) null else relationId
                    this.net = lineNumber.lowercase()
                    this.additionalParameters = mapOf("ticketLibTariffScopeMacro" to "1")
                }
                    .request(defaultEfa))
        val responseObject = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error

        return if (error == null && responseObject != null) {
            // Each returned region is patched in place with the caller's original lineNumber, so
            // "S1" is sent as "s1" but the regions come back with net "S1".
            responseObject.tariffRegions?.forEach { it.net = lineNumber }
            Pair(responseObject.tariffRegions, null)
        } else {
            Pair(null, error)
        }
    }

    override suspend fun requestMunicipalities(tariff: String): Pair<List<Municipality>?, TicketingError?> {
        val result = HTTP.EfaModule.requestMunicipalities(
                MunicipalityRequestGenerator().apply {
                    this.tariff = tariff.lowercase()
                    // A freshly constructed DateTime is used, since the method takes no time from
                    // the caller.
                    this.dateTime = DateTime()
                    this.additionalParameters = mapOf("ticketLibMunicipalityMacro" to "1")
                }.request(defaultEfa))

        val responseObject = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
        return if (error == null && responseObject != null) {
            // Each entry is reduced to a Municipality of its id and name; a null municipalities
            // list stays null in the pair.
            Pair(responseObject.municipalities?.map { Municipality(it.id, it.name) }, null)
        } else {
            Pair(null, error)
        }
    }

    /**
     * The Triple holds the stops, the ticketInfo id and the error; on failure both data slots are
     * null.
     */
    override suspend fun requestMunicipalityStops(tariff: String, municipalityId: Int): Triple<List<TicketStop>?, String?, TicketingError?> {
        val result = HTTP.EfaModule.requestMunicipalityStops(
                MunicipalityRequestGenerator().apply {
                    this.tariff = tariff.lowercase()
                    this.municipalityId = municipalityId
                    this.dateTime = DateTime()
                    // The generator and macro key are the same as in requestMunicipalities; what
                    // differs is the municipalityId set here and the EfaModule call that sends the
                    // request.
                    this.additionalParameters = mapOf("ticketLibMunicipalityMacro" to "1")
                }.request(defaultEfa))

        val responseObject = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
        return if (error == null && responseObject != null) {
            Triple(
                    responseObject.municipalityLocations?.map {
                        // Each location becomes a TicketStop with the caller's tariff in its
                        // original case, the parent's name, the "stopId" property when present and
                        // the requested municipalityId.
                        TicketStop(it.id,
                                it.name,
                                tariff,
                                it.parent?.name,
                                it.properties?.get("stopId"),
                                municipalityId = municipalityId)
                    },
                    responseObject.ticketInfo?.id, null)
        } else {
            Triple(null, null, error)
        }
    }

    override suspend fun requestRelationOrigDest(origin: String, destination: String, tariff: String, productId: String?, dateTime: DateTime): Pair<RelationsForOrigDestResponse?, TicketingError?> {
        // The generator takes its values by constructor, and no macro parameter is added; a null
        // productId is sent as an empty string.
        val result = HTTP.EfaModule.requestRelationOrigDest( RelationsForOrigDestRequestGenerator(tariff.lowercase(), dateTime, origin, destination, productId ?: "").request(defaultEfa))

        val responseObject = result.getOrNull()
        val error = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
        // Both values are returned without the null check used elsewhere, so a success gives
        // (response, null) and a failure gives (null, error).
        return Pair(responseObject, error)
    }

}

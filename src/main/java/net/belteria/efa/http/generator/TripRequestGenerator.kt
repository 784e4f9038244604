/*
 * Builds a trip request from an ordered list of ODVs. The first ODV becomes the origin, the last
 * the destination, and any between are vias, each sent as a type and a name parameter. A set
 * dateTime adds a date, a time and a departure marker. The trip count and every switch are always
 * sent.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.http.ODV
import net.belteria.efa.model.EFA

/**
 * A trip request from the first ODV to the last, through the ones between; flags are sent as 1 or
 * 0, and the date and time in the EFA's time zone when [dateTime] is set (else the server's now).
 */
class TripRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {
    override val requestName: String = "XML_TRIP_REQUEST2"

    var odvs: List<ODV> = listOf()
    var calcNumberOfTrips: Int = 1
    var dateTime: DateTime? = null
    var noAlt = false
    var calcOneDirection = false
    var coordOutputZ = false
    var coordOutputNiveau = false
    var useElevationData = false
    var bikeTakeAlong = false
    var allInterchangesAsLegs = false
    var immediateStart = false

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        builder.parameters.apply {
            // With three ODVs, indexes 0, 1 and 2 give origin, via and destination. With a single
            // ODV, index 0 matches the first branch, so it goes out only as origin and no
            // destination is written. Each further via appends type_via and name_via again. An
            // empty list writes no place at all.
            odvs.forEachIndexed { index, odv ->
                val usage = when (index) {
                    0 -> "origin"
                    odvs.size - 1 -> "destination"
                    else -> "via"
                }
                append("type_$usage", odv.queryType())
                append("name_$usage", odv.queryId())
            }
            dateTime?.let {
                append("itdDate", it.date(efa.timeZone))
                append("itdTime", it.time(efa.timeZone))
                // A given time is always read as a departure time.
                append("itdTripDateTimeDepArr", "dep")
            }
            append("calcNumberOfTrips", calcNumberOfTrips.toString())
            append("noAlt", flag(noAlt))
            append("calcOneDirection", flag(calcOneDirection))
            append("coordOutputZ", flag(coordOutputZ))
            append("coordOutputNiveau", flag(coordOutputNiveau))
            append("useElevationData", flag(useElevationData))
            append("bikeTakeAlong", flag(bikeTakeAlong))
            append("allInterchangesAsLegs", flag(allInterchangesAsLegs))
            append("immediateStart", flag(immediateStart))
        }
    }

    private fun flag(value: Boolean) = if (value) "1" else "0"
}

/*
 * Builds the waypoint-recalculation request by adding one numbered group per waypoint, then a
 * single targetPerson entry, on top of the base generator's parameters. Callers create it from a
 * waypoint list, either directly or through fromDefault. fromDefault uses a companion-level
 * default generator, which falls back to the shared EFARequestGenerator default until one is set.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

class RecalcWayPointsRequestGenerator(
    generator: EFARequestGenerator? = null
) : EFARequestGenerator(generator) {

    constructor(
        wayPoints : List<WayPoint>,
        generator: EFARequestGenerator?
    ) : this(generator) {
        this.wayPoints = wayPoints
    }

    companion object {
        private var defaultGenerator: EFARequestGenerator? = null

        /**
         * Reading returns the generator set here if there is one, otherwise whatever
         * EFARequestGenerator.default holds at the moment of reading.
         */
        var default: EFARequestGenerator
            get() = if (defaultGenerator != null) defaultGenerator!! else EFARequestGenerator.default
            set(value) {
                defaultGenerator = value
            }

        fun fromDefault(
            wayPoints : List<WayPoint>,
            generator: EFARequestGenerator? = default
        ): RecalcWayPointsRequestGenerator {
            return RecalcWayPointsRequestGenerator(wayPoints,generator)
        }
    }

    var wayPoints = listOf<WayPoint>()
    override val requestName: String = "XML_RECALCWAYPOINTS_REQUEST"
    var targetPerson: String = "ADULT"

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        super.appendParameters(efa, builder)
        // way point parameters are numbered starting at 1
        wayPoints.forEachIndexed { index, wayPoint ->
            val idx = index+1
            // Waypoint index 0 yields the names tWP1Date and tWP1Time, and both values are
            // formatted in the EFA's time zone.
            val date = "tWP${idx}Date"
            val time = "tWP${idx}Time"

            builder.parameters.append(date,wayPoint.dateTime.date(efa.timeZone))
            builder.parameters.append(time,wayPoint.dateTime.time(efa.timeZone))

            // Null point fields are left out, and several points on one waypoint each append under
            // the same tWP{n} names.
            wayPoint.points.forEach {  point ->
                point.accuracy?.let { builder.parameters.append("tWP${idx}Accuracy", it.toString()) }
                point.pointGid?.let { builder.parameters.append("tWP${idx}PointGid", it) }
                point.gid?.let { builder.parameters.append("tWP${idx}Gid", it) }
            }

            // Each vehicle adds a Source of VEHICLE plus a TripKey built as
            // systemName:lineName:direction.
            wayPoint.vehicles.forEach {  vehicle ->
                builder.parameters.append("tWP${idx}Source", "VEHICLE")
                builder.parameters.append("tWP${idx}TripKey", "${vehicle.systemName}:${vehicle.lineName}:${vehicle.direction}")
            }
        }
        // Appended once, after all the waypoint groups.
        builder.parameters.append("targetPerson", targetPerson)
    }

    data class WayPoint(
        val dateTime: DateTime,
        val points: List<Point>,
        val vehicles: List<Vehicle> = listOf()
    )

    data class Point(
        val accuracy: Int? = null,
        val pointGid: String? = null,
        val gid: String? = null
    )

    data class Vehicle(
        val systemName: String,
        val lineName: String,
        val direction: String
    )
}

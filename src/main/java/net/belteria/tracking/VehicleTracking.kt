package net.belteria.tracking

import net.belteria.standin.Radio
import net.belteria.tracking.util.BinaryReader
import net.belteria.tracking.vehicleInfo.ivanto.IParserImpl
import net.belteria.tracking.vehicleInfo.ivanto.ParserV0095

/**
 * Follows the vehicles whose on-board units the device's radio hears: each unit's record is read
 * into its [net.belteria.tracking.vehicleInfo.ivanto.Line], whose line id names the vehicle (a
 * record of a route/trip pair the parser does not know is dropped). Reports VehicleUpdate with
 * the vehicles near (an empty list when none is), EnterVehicle as a vehicle comes and ExitVehicle
 * as it goes, at the device's last [location] with the stops that [stopsAround] gives.
 */
internal class VehicleTracking(
    private val update: (Event) -> Unit,
    private val stopsAround: () -> List<Event.StopInfo>?,
) : Radio.Listener {
    private val parser: IParserImpl = ParserV0095()
    /**
     * Keyed by unit; insertion order keeps each VehicleUpdate list in order of first announcement,
     * and a repeated announcement keeps its place.
     */
    private val near = LinkedHashMap<Connectible, Event.VehicleInfo>()
    /**
     * Null until the controller's first position.
     */
    var location: Event.Location? = null

    fun start() = Radio.listen(this)

    fun stop() {
        Radio.stopListening(this)
        // Cleared with no ExitVehicle, so a later announcement counts as entering again.
        near.clear()
    }

    override fun onAnnounce(record: ByteArray, unit: Connectible) {
        // A record that doesn't parse is dropped without an event; a unit already near stays near.
        val line = parser.parseLine(BinaryReader(record)) ?: return
        val vehicle = Event.VehicleInfo(id = line.lineId, connectible = unit)
        // put returns the previous value, so null means a first announcement; a repeat replaces
        // the line but sends no EnterVehicle.
        val entered = near.put(unit, vehicle) == null
        // On arrival the list goes out before EnterVehicle; on leaving, after ExitVehicle.
        update(Event(Event.Action.VehicleUpdate, vehicleInfo = near.values.toList()))
        if (entered) report(Event.Action.EnterVehicle, vehicle)
    }

    override fun onGone(unit: Connectible) {
        // A unit not near is ignored.
        val vehicle = near.remove(unit) ?: return
        report(Event.Action.ExitVehicle, vehicle)
        update(Event(Event.Action.VehicleUpdate, vehicleInfo = near.values.toList()))
    }

    private fun report(action: Event.Action, vehicle: Event.VehicleInfo) =
        update(Event(action, location = location, stopInfo = stopsAround(), vehicleInfo = listOf(vehicle)))
}

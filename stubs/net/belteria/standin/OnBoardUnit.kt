// Stands in for a vehicle's on-board unit, a device, and for the device's short-range radio on
// which such units announce themselves (a plain stand-in, not a rebuild): a unit broadcasts the
// record of its route and trip and takes the requests that navigation sends it (stop request,
// service request, door signal); the host puts a unit near the device or takes it away.
package net.belteria.standin

import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet
import net.belteria.tracking.Connectible

/** The on-board unit of a vehicle serving [route] on [trip]; [agencyType] is its record's first byte. */
class OnBoardUnit(val route: Int, val trip: Int, private val agencyType: Byte = 1) : Connectible {
    override val services = listOf(
        Connectible.Service(STOP_REQUEST, "StopRequest"),
        Connectible.Service(SERVICE_REQUEST, "ServiceRequest"),
        Connectible.Service(DOOR_SIGNAL, "DoorSignal"),
    )

    /** Takes a request of a service it offers, answering its code; any other is answered 0. */
    override fun requestService(code: Int, result: (Int) -> Unit) =
        result(if (services.any { it.code == code }) code else 0)

    /** What it broadcasts: agency type, a byte (0), route and trip as big-endian ints, nothing after. */
    val record: ByteArray get() = ByteBuffer.allocate(10).put(agencyType).put(0).putInt(route).putInt(trip).array()

    companion object {
        const val STOP_REQUEST = 1
        const val SERVICE_REQUEST = 2
        const val DOOR_SIGNAL = 4
    }
}

/** The device's short-range radio: what listens to it hears the units near the device come and go. */
object Radio {
    interface Listener {
        /** [unit] near the device announced itself with [record]. */
        fun onAnnounce(record: ByteArray, unit: Connectible)

        /** [unit] is no longer heard. */
        fun onGone(unit: Connectible)
    }

    private val near = CopyOnWriteArraySet<OnBoardUnit>()
    private val listeners = CopyOnWriteArraySet<Listener>()

    /** A new device: no unit near, nothing listening. */
    fun reset() {
        near.clear()
        listeners.clear()
    }

    /** [listener] hears the units near from now on, first those near already. */
    fun listen(listener: Listener) {
        if (listeners.add(listener)) near.forEach { listener.onAnnounce(it.record, it) }
    }

    fun stopListening(listener: Listener) {
        listeners.remove(listener)
    }

    fun near(unit: OnBoardUnit) {
        near.add(unit)
        listeners.forEach { it.onAnnounce(unit.record, unit) }
    }

    fun away(unit: OnBoardUnit) {
        if (near.remove(unit)) listeners.forEach { it.onGone(unit) }
    }
}

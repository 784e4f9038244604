package net.belteria.navigation.util

import net.belteria.navigation.LookUpTable
import net.belteria.navigation.Record
import net.belteria.navigation.StateChange
import net.belteria.tracking.Event
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Collects events and state changes for one navigation session; save builds a record from
 * everything added so far.
 */
sealed class Recorder {
    // The logger adds notes from the recalculation's threads while a save encodes the lists.
    private val events = CopyOnWriteArrayList<Event>()
    private val stateChanges = CopyOnWriteArrayList<StateChange>()

    fun addEvent(event: Event) {
        events.add(event)
    }

    fun addNotification(text: String) {
        events.add(
            Event(
                action = Event.Action.Notification,
                vehicleIds = listOf(text),
            ),
        )
    }

    /**
     * Repeated lookup tables of one trip are dropped so the record does not carry a copy per state
     * change.
     */
    open fun addStateChange(stateChange: StateChange) {
        val last = stateChanges.lastOrNull()
        if (last != null && last.lookUpTable.isSameTrip(stateChange.lookUpTable))
            stateChanges.add(stateChange.copy(lookUpTable = LookUpTable.empty)) // the lookup table of the same trip is not recorded again
        else
            stateChanges.add(stateChange)
    }

    open fun save(): Record = Record(events, stateChanges)
}

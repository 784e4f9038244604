/*
 * Handles stop events while the user is waiting to enter a vehicle, by moving a look-up table to a
 * new entry. A found stop that matches an upcoming exit means the user is already riding, so the
 * table skips ahead. A lost stop at the current boarding stop advances the table to its next
 * entry. When several tables match, the one whose scheduled time is nearest the event time wins.
 */
package net.belteria.navigation

import kotlin.math.abs
import net.belteria.common.util.DateTime
import net.belteria.navigation.logging.Logger
import net.belteria.navigation.util.containsStopId
import net.belteria.navigation.util.isLastExitVehicle
import net.belteria.tracking.Event

internal class EnterVehicleBehavior(logger: Logger) : Behavior(logger) {
  override fun onStopFound(
      lookUpTables: List<LookUpTable>,
      dateTime: DateTime,
      stopInfo: List<Event.StopInfo>
  ): StateChange? {
    val result = lookUpTables
        .filter { it.currentEntry.state == State.EnterVehicle }
        .mapNotNull { table ->
          table.entries
              .firstOrNull {
                // Looks for the earliest uncompleted exit entry at a reported stop; a stop that
                // matches only a boarding entry is ignored here.
                !it.completed && it.state == State.ExitVehicle &&
                    stopInfo.containsStopId(it.stopGid)
              }
              ?.let { Pair(table, it) }
        }
        .minByOrNull { abs(dateTime.minus(it.second.arrivalTime!!)) }


    // After the last exit of a trip the table moves on to the next main entry, not to the exit
    // entry itself.
    return result?.let { (table, entry) ->
      if (table.isLastExitVehicle(entry)) {
        table.stateChange(dateTime, table.nextMainEntry(entry))
      } else {
        table.stateChange(dateTime, entry)
      }
    }
  }

  override fun onStopLost(
      lookUpTables: List<LookUpTable>,
      dateTime: DateTime,
      stopInfo: List<Event.StopInfo>
  ): StateChange? {
    // Only boarding tables whose current stop was reported as lost are candidates, and a null
    // departureTime or nextEntry throws.
    return lookUpTables
        .filter { it.currentEntry.state == State.EnterVehicle && stopInfo.containsStopId(it.currentEntry.stopGid) }
        .minByOrNull { abs(dateTime.minus(it.currentEntry.departureTime!!)) }
        ?.let { table ->
          return table.stateChange(dateTime, table.nextEntry!!)
        }
  }

  /**
   * Actions offered to the user while waiting to board.
   */
  override val avatarActions: List<Action>
    get() = listOf(
        Action(Action.Type.AlreadyOnVehicle),
        Action(Action.Type.VehicleLost),
        Action(Action.Type.DestinationArrived),
        Action(Action.Type.Stop)
    )

}

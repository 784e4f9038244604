/*
 * Handles stop events while the user rides toward an exit, by choosing which look-up table entry
 * to move to. A found stop is matched against uncompleted exit and boarding entries across all
 * tables in the exit state. The match whose arrival time is nearest the event wins. A lost stop
 * only checks the first table and advances past the matching exit entry. Both handlers return null
 * unless the first table's current state is ExitVehicle.
 */
package net.belteria.navigation

import kotlin.math.abs
import net.belteria.common.util.DateTime
import net.belteria.navigation.logging.Logger
import net.belteria.navigation.util.containsStopId
import net.belteria.navigation.util.isLastExitVehicle
import net.belteria.tracking.Event

internal class ExitVehicleBehavior(logger: Logger) : Behavior(logger) {
  override fun onStopFound(
      lookUpTables: List<LookUpTable>,
      dateTime: DateTime,
      stopInfo: List<Event.StopInfo>
  ): StateChange? {

    return when (lookUpTables.first().currentEntry.state) {

      State.ExitVehicle -> {
        lookUpTables
            .filter { it.currentEntry.state == State.ExitVehicle }
            .mapNotNull { table ->
              table.entries
                  .firstOrNull {
                    // Boarding entries also match, so a stop that belongs to a later transfer can
                    // move the table forward.
                    !it.completed && (it.state == State.ExitVehicle || it.state == State.EnterVehicle) &&
                        stopInfo.containsStopId(it.stopGid)
                  }
                  ?.let { Pair(table, it) }
            }
            .minByOrNull { abs(dateTime.minus(it.second.arrivalTime!!)) }
            ?.let { (table, entry) ->
              if (table.isLastExitVehicle(entry)) {
                table.stateChange(
                    dateTime,
                    table.nextMainEntry(entry),
                    when (table.nextEntry?.state) {
                      // The table's own nextEntry decides this, not the matched entry. When it is
                      // DestinationReached, 15 is added to the event time and passed as the third
                      // argument; otherwise null is passed.
                      State.DestinationReached -> dateTime.plus(15)
                      else -> null
                    }
                )
              } else {
                table.stateChange(dateTime, entry)
              }
            }
      }
      else -> null
    }
  }

  override fun onStopLost(
      lookUpTables: List<LookUpTable>,
      dateTime: DateTime,
      stopInfo: List<Event.StopInfo>
  ): StateChange? {
    val table = lookUpTables.first()
    return when (table.currentEntry.state) {
      State.ExitVehicle -> {
        // Example: if the exit stop is reported lost, the table moves to the entry that follows
        // that exit entry.
        table.entries
            .firstOrNull {
              !it.completed && it.state == State.ExitVehicle &&
                  stopInfo.containsStopId(it.stopGid)
            }
            ?.let {
              return table.stateChange(dateTime, table.nextEntry(it))
            }
      }
      else -> null
    }
  }

  /**
   * Actions offered to the user while riding.
   */
  override val avatarActions: List<Action>
    get() = listOf(
        Action(Action.Type.DestinationArrived),
        Action(Action.Type.Stop)
    )
}

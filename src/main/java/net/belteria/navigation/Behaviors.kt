/*
 * Routes navigation work to one of four behaviors, one per navigation State, chosen by the state
 * of the current look-up table entry. Calls to avatarActions and onUpdate consult the State of the
 * current entry, while onStateChange is passed on to all four behaviors. On an update, every
 * behavior runs, but only the result from the behavior matching the first table's state is
 * returned.
 */
package net.belteria.navigation

import net.belteria.common.util.DateTime
import net.belteria.navigation.logging.Logger
import net.belteria.tracking.Event

internal class Behaviors(
  private val walkBehavior: Behavior,
  private val enterVehicleBehavior: Behavior,
  private val exitVehicleBehavior: Behavior,
  private val destinationReachedBehavior: Behavior
) {

  companion object {
    /**
     * Gives all four default behaviors the same logger.
     */
    fun defaults(logger: Logger): Behaviors {
      return Behaviors(
          WalkBehavior(logger),
          EnterVehicleBehavior(logger),
          ExitVehicleBehavior(logger),
          DestinationReachedBehaviour(logger)
      )
    }
  }

  fun avatarActions(lookUpTable: LookUpTable): List<Action> {
    return when (lookUpTable.currentEntry.state) {
      State.Walk -> walkBehavior.avatarActions
      State.EnterVehicle -> enterVehicleBehavior.avatarActions
      State.ExitVehicle -> exitVehicleBehavior.avatarActions
      State.DestinationReached -> destinationReachedBehavior.avatarActions
    }
  }

  fun onStateChange(lookUpTable: LookUpTable) {
    walkBehavior.onStateChange(lookUpTable)
    enterVehicleBehavior.onStateChange(lookUpTable)
    exitVehicleBehavior.onStateChange(lookUpTable)
    destinationReachedBehavior.onStateChange(lookUpTable)
  }

  fun onUpdate(lookUpTable: LookUpTable, now: DateTime, event: Event): StateChange? {
    // Wraps the single table in a list so both overloads share one selection path.
    return onUpdate(listOf(lookUpTable), now, event)
  }

  fun onUpdate(lookUpTables: List<LookUpTable>, now: DateTime, event: Event): StateChange? {
    // All four behaviors are called on every update whatever the current state, so any work inside
    // their onUpdate happens each time; the state only decides which result is returned.
    val walkStateChange = walkBehavior.onUpdate(lookUpTables, now, event)
    val enterVehicleStateChange = enterVehicleBehavior.onUpdate(lookUpTables, now, event)
    val exitVehicleStateChange = exitVehicleBehavior.onUpdate(lookUpTables, now, event)
    val destinationReachedStateChange = destinationReachedBehavior.onUpdate(lookUpTables, now, event)

    // The first table decides the state, so an empty list throws NoSuchElementException here,
    // after all four behaviors have already run.
    return when (lookUpTables.first().currentEntry.state) {
      State.Walk -> walkStateChange
      State.EnterVehicle -> enterVehicleStateChange
      State.ExitVehicle -> exitVehicleStateChange
      State.DestinationReached -> destinationReachedStateChange
    }
  }
}

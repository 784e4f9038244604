/*
 * Sealed base for behaviors that turn tracking events into optional state changes. onUpdate sends
 * each event to one hook based on its action, and each hook returns null unless a subclass
 * overrides it. Unhandled actions also give null. Subclasses can react to state changes and expose
 * avatar actions, which are empty by default.
 */
package net.belteria.navigation

import net.belteria.common.util.DateTime
import net.belteria.navigation.logging.Logger
import net.belteria.tracking.Event

sealed class Behavior(
    logger: Logger
) {
    /**
     * Each instance's logger is named after its runtime subclass, or gets an empty name if the
     * class has no simple name.
     */
    protected val logger: Logger = logger.named(this::class.simpleName.orEmpty())

    open fun onStateChange(lookUpTable: LookUpTable) {}

    fun onUpdate(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        event: Event,
    ): StateChange? =
        when (event.action) {
            // Stop events use the dateTime argument, while the other branches pass the event's own
            // datetime. Each !! requires the payload for that action to be present and throws if
            // it is missing.
            Event.Action.StopFound, Event.Action.StopUpdate -> onStopFound(
                lookUpTables,
                dateTime,
                event.stopInfo!!
            )

            Event.Action.StopLost -> onStopLost(
                lookUpTables,
                event.datetime,
                event.stopInfo!!
            )

            Event.Action.AltitudeUpdate -> onAltitudeUpdate(
                lookUpTables,
                event.datetime,
                event.altitude!!
            )

            Event.Action.LocationUpdate -> onLocationUpdate(
                lookUpTables,
                event.datetime,
                event.location!!
            )

            else -> null
        }

    open val avatarActions: List<Action>
        get() = listOf()

    open fun onStopFound(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        stopInfo: List<Event.StopInfo>,
    ): StateChange? =
        null

    open fun onStopLost(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        stopInfo: List<Event.StopInfo>,
    ): StateChange? =
        null

    open fun onAltitudeUpdate(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        altitude: Event.Altitude,
    ): StateChange? =
        null

    open fun onLocationUpdate(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        location: Event.Location,
    ): StateChange? =
        null
}

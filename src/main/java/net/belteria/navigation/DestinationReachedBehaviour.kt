/*
 * Behavior for the destination-reached state that overrides nothing from Behavior.
 */
package net.belteria.navigation

import net.belteria.navigation.logging.Logger

internal class DestinationReachedBehaviour(logger: Logger) :
    Behavior(logger)

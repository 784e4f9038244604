/*
 * Forwards each navigation listener callback to the logger as a single message: location and
 * vehicle-info updates go out at trace level, while vehicle-info responses, state changes and
 * navigation stop go out at info level.
 */
package net.belteria.navigation.util

import net.belteria.navigation.NavigationManager
import net.belteria.navigation.StateChange
import net.belteria.navigation.logging.Logger

class LoggingListener(private val logger: Logger) : NavigationManager.Listener {
    override fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Int) {
        logger.trace("onLocationUpdate") { "$latitude, $longitude, $accuracy" }
    }

    override fun onVehicleInfoUpdate(lineId: String?, serviceList: List<String>) {
        logger.trace("onVehicleInfoUpdate") { "$lineId, $serviceList" }
    }

    override fun onVehicleInfoResponse(result: Int, code: Int) {
        logger.info("onVehicleInfoResponse") { "$result, $code" }
    }

    override fun onStateChange(change: StateChange) {
        // The message holds the state with its ptIndex and index on the first line and the lookup
        // table's debug string on the second.
        logger.info("onStateChange") {
            """${change.state} (${change.ptIndex}, ${change.index})
${change.lookUpTable.debugString}"""
        }
    }

    override fun onStopNavigation() {
        logger.info("onStopNavigation") { "" }
    }
}

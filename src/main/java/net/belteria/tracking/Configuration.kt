/*
 * Holds the options a tracking controller is built with: the stop-info lookup settings.
 */
package net.belteria.tracking

import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration

data class Configuration(
    val stopInfo: StopInfoProviderConfiguration,
)

package net.belteria.navigation.http

import net.belteria.efa.http.generator.TripRequestGenerator
import net.belteria.navigation.NavigationManager

/**
 * Adds the user's routing settings to the request: each excluded means of transport as
 * `exclMOT_<n>=1`, the texts when set, the switches when on.
 */
internal fun TripRequestGenerator.applyEfaSettings(settings: NavigationManager.EFASettings) {
    val parameters = mutableMapOf<String, String>()
    // Each excluded entry gets its own key, so 5 gives exclMOT_5=1.
    settings.exclMOT.forEach { parameters["exclMOT_$it"] = "1" }
    if (settings.changeSpeed.isNotEmpty()) parameters["changeSpeed"] = settings.changeSpeed
    if (settings.trITMOTvalue100.isNotEmpty()) parameters["trITMOTvalue100"] = settings.trITMOTvalue100
    if (settings.routeType.isNotEmpty()) parameters["routeType"] = settings.routeType
    if (settings.useProxFootSearch) parameters["useProxFootSearch"] = "1"
    if (settings.noSolidStairs) parameters["noSolidStairs"] = "1"
    if (settings.noEscalators) parameters["noEscalators"] = "1"
    if (settings.noElevators) parameters["noElevators"] = "1"
    if (settings.wheelchair) parameters["wheelchair"] = "1"
    // Merged into the existing parameters; on a key clash these settings win, because the
    // right-hand map of + overrides.
    additionalParameters = additionalParameters + parameters
}

/*
 * Declares the contract for a navigation session. Callers receive location, state, stop and
 * vehicle-info events through Listener. They trigger avatar actions by type, ask for a route
 * recalculation from a coordinate, and stop the session. Configuration is read from JSON and holds
 * the EFA settings, an optional bundle upload, and the recalculation and playback values, which
 * take their declared defaults when a key is absent.
 */
package net.belteria.navigation

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

interface NavigationManager {

    interface Listener {
        fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Int)

        fun onStateChange(change: StateChange)

        fun onStopNavigation()

        fun onVehicleInfoResponse(result: Int, code: Int)

        fun onVehicleInfoUpdate(lineId: String?, serviceList: List<String>)
    }

    val avatarActions: List<Action>

    fun performAction(type: Action.Type)

    fun recalculateFromCoordinate(lat: Double, lon: Double)

    fun stop()

    /**
     * exclMOT has no default, so any efaSettings object in the JSON must include it or decoding
     * fails. Every other field may be omitted.
     */
    @Serializable
    data class EFASettings(
        val exclMOT: List<String>,
        val changeSpeed: String = "",
        val trITMOTvalue100: String = "",
        val useProxFootSearch: Boolean = false,
        val routeType: String = "",
        val noSolidStairs: Boolean = false,
        val noEscalators: Boolean = false,
        val noElevators: Boolean = false,
        val wheelchair: Boolean = false,
    )

    @Serializable
    data class Configuration(
        val efa: String,
        val efaSettings: EFASettings? = null,
        val bundleUpload: BundleUpload? = null,
        val recalc: Recalc = Recalc(),
        val playback: Playback = Playback(),
    ) {
        @Serializable
        data class BundleUpload(
            val url: String,
            val client: String,
            val tripIdPrefix: String,
            val bundleID: String = "navigation",
        )

        @Serializable
        data class Recalc(
            val enterVehicleMaxOffset: Duration = 2.minutes,
            val enterVehicleFirstJourneyMustHavePassed: Boolean = true,
            val exitVehicleMaxOffset: Duration = 2.minutes,
            val exitVehicleMaxDistance: Double = 500.0,
            val walkMaxAccuracy: Double = 50.0,
            val walkMaxDistance: Double = 500.0,
        )

        @Serializable
        data class Playback(
            val walkSpeed: Double = 2.0,
            val exitVehicleSpeed: Double = 30.0,
            val enterVehicleSpeed: Double = 30.0,
        )

        companion object {
            /**
             * Uses the default Json instance, so an unknown key or a missing efa throws a
             * SerializationException instead of being ignored.
             */
            fun fromJson(json: String) = Json.decodeFromString<Configuration>(json)
        }
    }
}

package net.belteria.tracking

import net.belteria.common.util.Context
import net.belteria.gisprovider.GisProvider

/**
 * The tracking: while running it hands each [Event] to its listeners.
 */
interface Controller {
    val gisProvider: GisProvider
    val context: Context

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun isRunning(): Boolean
    fun pause()
    /**
     * LocationController ignores [previousEvents] and only starts again.
     */
    fun resumeTracking(previousEvents: List<Event>)

    fun start()
    /**
     * LocationController reports [event] first, then starts.
     */
    fun start(event: Event)
    fun stop()
    /**
     * LocationController stops first, then reports [event], so no position or vehicle follows it.
     */
    fun stop(event: Event)

    /**
     * LocationController only acts on Location; StopInfo is ignored there.
     */
    fun setProviderStatus(type: Provider, enabled: Boolean)

    interface Listener {
        fun onUpdate(event: Event)
    }

    /**
     * The sources of events.
     */
    enum class Provider {
        Location,
        StopInfo,
    }
}

package net.belteria.tracking

import kotlinx.serialization.Serializable

/**
 * A vehicle that can be asked for a service (stop request, door signal) over its connection.
 */
interface Connectible {
    /**
     * The services the vehicle offers; their codes are what requestService takes.
     */
    val services: List<Service>

    /**
     * Asks for the service [code]; [result] gets the vehicle's answer.
     */
    fun requestService(code: Int, result: (Int) -> Unit)

    /**
     * Serializable, so the list of services can be written as JSON.
     */
    @Serializable
    data class Service(
        val code: Int,
        val name: String,
    )
}

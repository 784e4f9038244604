package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.UpperCaseAPI

/**
 * Holds only the request payload for fetching one order; field names follow the upper-case API
 * convention.
 */
object DetailOrder {


    /**
     * Get order info by id
     * @param id Id of the order
     */
    @UpperCaseAPI
    @Serializable
    data class Payload(
        val id: Long
    )

}

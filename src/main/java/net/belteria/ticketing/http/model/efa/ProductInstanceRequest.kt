package net.belteria.ticketing.http.model.efa

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.ProductInstance

/** EFA answer: the instances of a ticket product. */
class ProductInstanceRequest {
    /**
     * The list is null when the answer carries no instances field.
     */
    @Serializable
    data class Response(
        val instances: List<ProductInstance>? = null,
    )
}

/*
 * Decodes a product list answer into parent product blueprints.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

/** A product list: the products a customer offers, as blueprints. */
class ProductListRequest {
    /**
     * Defaults to an empty list, so an answer without the key yields no products rather than null.
     */
    @Serializable
    data class Response(
        @SerialName("Products") val products: List<ParentProductBlueprint> = listOf(),
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}

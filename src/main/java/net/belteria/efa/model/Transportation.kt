package net.belteria.efa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The means of transport of a leg; a leg without a product is a walk.
 */
@Serializable
data class Transportation(
    val id: String? = null,
    val name: String? = null,
    val number: String? = null,
    val product: Product? = null,
    val properties: Properties? = null,
) {
    /**
     * The product's class is the mode of transport; -1 when the server sends none.
     */
    @Serializable
    data class Product(
        @SerialName("class")
        val cls: Int = -1,
        val iconId: Int = -1,
    )

    /**
     * Inside Transportation this nested class shadows the package's Properties, so the properties
     * field above uses it.
     */
    @Serializable
    data class Properties(
        val tripCode: Int? = null,
    )
}

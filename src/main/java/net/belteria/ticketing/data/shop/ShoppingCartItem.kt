/*
 * Represents one shopping-cart line as a serializable record that converts to and from JSON
 * through the shared ticketing Json instance, with every decode failure returning null instead of
 * throwing.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import net.belteria.ticketing.Product
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

@Serializable
data class ShoppingCartItem(
    val id: Double,
    val groupId: String? = null,
    val quantity: Int,
    val product: Product,
    @SerialName("isUndeletable") val isArtificial: Boolean = false,
) {
    fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    companion object {
        fun fromJson(str: String): ShoppingCartItem? {
            return kotlin.runCatching {
                jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), str)
            }.getOrNull()
        }

        // Because the list serializer is nullable, a JSON null literal and malformed input both
        // return null, so callers cannot tell them apart.
        fun fromJsonList(str: String): List<ShoppingCartItem>? {
            return kotlin.runCatching {
                jsonTicketingParserEncodingDefaults.decodeFromString(
                    ListSerializer(serializer()).nullable,
                    str
                )
            }.getOrNull()
        }
    }
}

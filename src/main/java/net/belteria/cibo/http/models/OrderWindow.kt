/*
 * Defines the kotlinx.serialization models for order-window HTTP traffic: a Response that wraps a
 * list of OrderWindow records, and a Payload whose fields are all optional and default to null.
 * Payload's type travels as an integer through a private custom serializer, so the enum's
 * declaration order is part of the wire format.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Suppress("unused")
object OrderWindow {

    @Serializable
    data class Response(
        @SerialName("OrderWindows") val orderWindows: List<OrderWindow>
    )

    /**
     * Start is kept as the raw string from the wire and is not parsed here.
     */
    @Serializable
    data class OrderWindow(
        @SerialName("ID") val id: Long,
        @SerialName("Start") val start: String,
        @SerialName("Days") val days: Int,
        @SerialName("Active") val active: Boolean
    )

    @Serializable
    data class Payload(
        @SerialName("OrderWindowType") @Serializable(with = OrderWindowTypeSerializer::class)
        val type: OrderWindowType? = null,

        @SerialName("ID") val id: Int? = null,

        @SerialName("Days") val days: Int? = null
    ) {
        /**
         * Declaration order sets the wire integers, from First as 0 up to Unknown as 5, so
         * reordering or inserting entries changes what is sent and read.
         */
        enum class OrderWindowType {
            First,
            Last,
            All,
            Previous,
            Next,
            Unknown
        }

        // Encodes the type as its ordinal; ordinals that match no entry decode to Unknown.
        private class OrderWindowTypeSerializer : KSerializer<OrderWindowType> {
            /**
             * The INT kind makes formats such as JSON write a bare number rather than a name.
             */
            override val descriptor = PrimitiveSerialDescriptor("OrderWindowType", PrimitiveKind.INT)

            override fun deserialize(decoder: Decoder): OrderWindowType {
                val intValue: Int = decoder.decodeSerializableValue(Int.serializer())
                // The entries are searched linearly: 2 decodes to All, while 9 or -1 fall back to
                // Unknown.
                return OrderWindowType.values().firstOrNull { it.ordinal == intValue } ?: OrderWindowType.Unknown
            }

            override fun serialize(encoder: Encoder, value: OrderWindowType) {
                encoder.encodeSerializableValue(Int.serializer(), value.ordinal)
            }
        }
    }
}

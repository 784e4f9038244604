/*
 * Describes a POST call to /CiCo/OrderWindow, with a payload that picks order windows by type, ID
 * and day count, and a response that holds either a list of windows or an error. The request class
 * gives CiCoRequest its endpoint, HTTP method, log tag and the serializers for both bodies. The
 * window type is sent as a bare integer by a private serializer, not by its name.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.http.HTTPMethod

class OrderWindowRequest(payload: Payload) : CiCoRequest<OrderWindowRequest.Payload, OrderWindowRequest.Response>(payload) {

    override val endPoint = "/CiCo/OrderWindow"
    override val httpMethod = HTTPMethod.POST
    override val logTag = "OrderWindowRequest"
    override val payloadSerializer: KSerializer<Payload>
        get() = Payload.serializer()
    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()

    @Serializable
    data class Payload(
            @SerialName("OrderWindowType")
            @Serializable(OrderWindowTypeSerializer::class)
            val type: OrderWindowType? = null,
            @SerialName("ID")
            val id: Int? = null,
            @SerialName("Days")
            val days: Int? = null) {

        // Ordinals are the wire values, from first = 0 to unkown = 5, so reordering or inserting
        // constants changes what is sent and how replies decode.
        enum class OrderWindowType {
            first, last, all, previous, next, unkown
        }

    }

    @Serializable
    data class Response(
            @SerialName("OrderWindows")
            val orderWindows: List<OrderWindow>? = null,
            @SerialName("Error")
            override val error: ResponseError? = null) : CiCoRequest.Response

    // Encodes the window type as its ordinal; unknown ordinals decode to unkown.
    private class OrderWindowTypeSerializer : KSerializer<Payload.OrderWindowType> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("OrderWindowType", PrimitiveKind.INT)
        override fun deserialize(decoder: Decoder): Payload.OrderWindowType {
            val index = Int.serializer().deserialize(decoder)
            // Linear scan over all constants, e.g. index 4 returns next, while 6 or -1 match
            // nothing and fall through.
            Payload.OrderWindowType.values().forEach { type ->
                if (type.ordinal == index) return type
            }

            return Payload.OrderWindowType.unkown
        }

        override fun serialize(encoder: Encoder, value: Payload.OrderWindowType) {
            Int.serializer().serialize(encoder, value.ordinal)
        }
    }

    @Serializable
    data class OrderWindow(
            @SerialName("ID") val id: Long,
            @SerialName("Start") val start: String,
            @SerialName("Days") val days: Int,
            @SerialName("Active") val active: Boolean)
}

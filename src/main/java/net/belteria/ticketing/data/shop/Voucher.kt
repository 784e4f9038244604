/*
 * Models a shop voucher that is converted to and from JSON through jsonTicketingParser. SerialName
 * maps each property to its PascalCase JSON key, and ISO8601DateTimeSerializer handles the two
 * validity dates. The nested Type enum is written as a bare integer by its companion serializer,
 * so reordering its constants changes what stored ids mean.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.jsonTicketingParser

/**
 * clientId and voucherNumber have defaults, so these keys may be missing from the input.
 */
@Serializable
data class Voucher(
        @SerialName("TotalPrice") val totalPrice: Double,
        @SerialName("UsedPrice") val usedPrice: Double,
        @SerialName("Redeemed") val redeemed: Boolean,
        @SerialName("VatRate") val vatRate: Double,
        @SerialName("DiscountRate") val discountRate: Double,
        @Serializable(with = ISO8601DateTimeSerializer::class) @SerialName("ValidFrom") val validFrom: DateTime,
        @Serializable(with = ISO8601DateTimeSerializer::class) @SerialName("ValidUntil") val validUntil: DateTime,
        @SerialName("Usage") val usage: Int,
        @SerialName("ClientId") val clientId: String = "",
        @SerialName("VoucherType") val type: Type,
        @SerialName("VoucherNumber") val voucherNumber: String? = null,
        @SerialName("RedeemedBy") val redeemedBy: String?
) {

    // Serialized as its ordinal; ids out of range map to Unknown.
    @Serializable(with = Type.Companion::class)
    enum class Type {
        Unknown,
        Numeric,
        Percentage4Ticket,
        Percentage4Cart,
        Percentage4User,
        Numeric4User,
        CiBoVoucher,
        CiBoAdultVoucher,
        CiBoChildVoucher,
        CiBoBicycleVoucher;

        companion object: KSerializer<Type> {

            /**
             * Bounds are checked against lastIndex, which is 9. For example, fromId(3) gives
             * Percentage4Cart, while fromId(10) and fromId(-1) both give Unknown.
             */
            fun fromId(id: Int): Type = if (id < 0 || id > Type.values().lastIndex) Unknown else Type.values()[id]

            override val descriptor: SerialDescriptor
                get() = PrimitiveSerialDescriptor("net.belteria.ticketing.data.shop.Voucher.Type", PrimitiveKind.INT)

            /**
             * The ordinal is the wire id, so it round-trips through fromId.
             */
            override fun serialize(encoder: Encoder, value: Type) = encoder.encodeInt(value.ordinal)

            override fun deserialize(decoder: Decoder): Type = fromId(decoder.decodeInt())

        }
    }
    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

    companion object {
        // Any Throwable during decoding yields null, so callers cannot tell malformed JSON apart
        // from other failures.
        fun fromJson(str: String): Voucher? = try {
            jsonTicketingParser.decodeFromString(serializer(), str)
        } catch (ignore: Throwable) {
            null
        }

    }
}

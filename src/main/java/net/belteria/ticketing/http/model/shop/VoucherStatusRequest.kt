/*
 * Defines the JSON shapes of a voucher status exchange: Payload holds the voucher number and
 * client name to send, and Response is decoded from the reply, with PascalCase keys fixed by
 * SerialName and both validity dates parsed by the ISO 8601 serializer. Response exposes its error
 * through IResponse and converts itself into the domain Voucher.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

class VoucherStatusRequest {

  @Serializable
  data class Payload(
    @SerialName("VoucherNumber") val voucherNumber: String,
    @SerialName("ClientName") val clientName: String,
  )

  @Serializable
  data class Response(
    @SerialName("TotalPrice") val totalPrice: Double,
    @SerialName("UsedPrice") val usedPrice: Double,
    @SerialName("Redeemed") val redeemed: Boolean,
    @SerialName("VatRate") val vatRate: Double,
    @SerialName("DiscountRate") val discountRate: Double,
    @SerialName("ValidFrom") @Serializable(with = ISO8601DateTimeSerializer::class) val validFrom: DateTime,
    @SerialName("ValidUntil") @Serializable(with = ISO8601DateTimeSerializer::class) val validUntil: DateTime,
    @SerialName("Usage") val usage: Int,
    @SerialName("ClientId") val clientId: String?,
    @SerialName("VoucherType") val voucherType: Int,
    @SerialName("VoucherNumber") val voucherNumber: String?,
    @SerialName("RedeemedBy") val redeemedBy: String?,
    @SerialName("Error") override val error: ResponseError?,
  ) : IResponse {
    /**
     * Arguments go to Voucher by position, so their order must match its constructor; a null
     * clientId becomes an empty string and the voucherType number is mapped through
     * Voucher.Type.fromId.
     */
    fun toVoucher(): Voucher {
      return Voucher(
        totalPrice,
        usedPrice,
        redeemed,
        vatRate,
        discountRate,
        validFrom,
        validUntil,
        usage,
        clientId ?: "",
        Voucher.Type.fromId(voucherType),
        voucherNumber,
        redeemedBy,
      )
    }
  }

}

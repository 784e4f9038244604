/*
 * Holds the serializable body and reply for validating a guest order, with Response meeting
 * IResponse through its error field.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.shop.CommonOption
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

class ValidateGuestOrderRequest {

    /**
     * Without a CommonOptions key, decoding gives an empty list.
     */
    @Serializable
    data class Payload(
            @SerialName("Id") val id: String,
            @SerialName("CommonOptions") val commonOptions: List<CommonOption> = listOf()
    )

    /**
     * PayerDetails may be absent; Error has no default, so default Json settings require its key,
     * though its value may be null.
     */
    @Serializable
    data class Response(
            @SerialName("PayerDetails") val payerDetails: Payer? = null,
            @SerialName("Error") override val error: ResponseError?
    ) : IResponse
}

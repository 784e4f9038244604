package net.belteria.ticketing.http.model.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

/** The answer to an entitlement upload: the ids of the proofs stored. */
class UploadTicketEntitlementImageRequest {
    /**
     * ProofIds defaults to empty, so an answer without ids still decodes.
     */
    @Serializable
    data class Response(
        @SerialName("ProofIds") val proofIds: List<Long> = listOf(),
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}

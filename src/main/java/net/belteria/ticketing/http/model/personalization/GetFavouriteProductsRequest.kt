package net.belteria.ticketing.http.model.personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.data.personalization.PersonalizationTicket

/** The tickets (favourites or saved external products) of the user, as an OData list. */
class GetFavouriteProductsRequest {
    /**
     * OData puts the list under "value"; a missing key gives an empty list, and a failure is
     * carried in Error.
     */
    @Serializable
    data class Response(
        @SerialName("value") val tickets: List<PersonalizationTicket> = listOf(),
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}

/*
 * Decodes the answer of the delete-dependency check; requestCheckDeleteDependecies passes on only
 * its dependencies.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.data.shop.DeleteDependencies

/** Asks what keeps the customer's account from being deleted. */
class CheckDeleteDependencies {
    /**
     * Null when the answer lacks the key, which the provider passes on as a null value with no
     * error.
     */
    @Serializable
    data class Response(
        @SerialName("Dependencies") val dependencies: DeleteDependencies? = null,
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}

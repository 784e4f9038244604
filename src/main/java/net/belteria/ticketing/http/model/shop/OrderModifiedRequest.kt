/*
 * Defines the JSON bodies for asking whether orders changed after a given time: the payload sends
 * "Since" as ISO 8601 text, and the reply carries an optional "Changed" flag and an error.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

class OrderModifiedRequest {
    @Serializable
    data class Payload(@SerialName("Since") @Serializable(with = ISO8601DateTimeSerializer::class) var since: DateTime)


    /**
     * A reply with no "Changed" key still decodes, with hasChanged left null; error has no
     * default, so under kotlinx default settings its key must be present, even if null.
     */
    @Serializable
    data class Response(@SerialName("Changed") val hasChanged: Boolean? = null, @SerialName("Error") override val error: ResponseError?

    ) : IResponse
}

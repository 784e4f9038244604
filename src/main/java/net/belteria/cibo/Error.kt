/*
 * Holds a serializable error with a numeric code, message and optional nested inner error, which
 * encodes to JSON.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n

@Serializable
data class Error(val code: Int, val message: String, val inner: Error? = null) {

    /**
     * Fills the message from I18n using the error code and optional location.
     */
    constructor(code: ErrorCode, location: ErrorLocation? = null, inner: Error? = null) : this(
        code = code.code,
        message = I18n.get(code, location),
        inner = inner
    )

    fun toJson(): String {
        return json.encodeToString(Error.serializer(), this)
    }
}

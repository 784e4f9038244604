package net.belteria.common.error

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonCommonParser

/** A failure of the connection or the server, shared by the libraries. */
@Serializable
class CommonError(
    override val code: Int,
    override val message: String,
    override val tag: String = "net.belteria.common"
) : BelteriaError() {
    /**
     * jsonCommonParser writes default values, so the default tag is in the JSON too.
     */
    override fun toJson(): String = jsonCommonParser.encodeToString(serializer(), this)
}

/**
 * Unauthorized keeps the HTTP status number 401.
 */
enum class CommonErrorCodes(val code: Int) {
    InternalError(1),
    RequestTimeOut(2),
    NoInternetConnection(3),
    NoSSLConnection(4),
    Unauthorized(401);
}

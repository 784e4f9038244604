package net.belteria.common.http.jwt

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonNonstrict

/** Reads a JSON Web Token's claims; the signature is not checked. */
object JWT {
    @Serializable
    data class Payload(val sub: String? = null)

    class Token(val payload: Payload)

    /** Throws for a string that is no token or whose payload is no JSON object. */
    fun parse(token: String): Token {
        val parts = token.split('.')
        require(parts.size == 3) { "a JWT has three parts" }
        /**
         * The claims are the middle part, Base64url encoded. Trailing padding is trimmed, since
         * the decoder also reads unpadded input.
         */
        val payload = String(java.util.Base64.getUrlDecoder().decode(parts[1].trimEnd('=')))
        return Token(jsonNonstrict.decodeFromString(Payload.serializer(), payload))
    }
}

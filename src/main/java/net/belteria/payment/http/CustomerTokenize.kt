/*
 * Pairs the customer tokenize endpoint path with a kotlinx-serializable response holding a
 * redirect URL and three Boolean flags.
 */
package net.belteria.payment.http

import kotlinx.serialization.Serializable

object CustomerTokenize {

    const val endpoint = "/Payment/Customer/Tokenize"

    @Serializable
    data class Response(
        val unknownPaymentProvider: Boolean,
        val redirectUrl: String,
        val requiresDob: Boolean,
        val success: Boolean
    )
}

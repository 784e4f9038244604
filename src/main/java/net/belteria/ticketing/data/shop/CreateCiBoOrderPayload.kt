/*
 * Carries an order request's fields and converts them to and from JSON through the shared
 * jsonTicketingParser.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.ticketing.UpperCaseAPI
import net.belteria.ticketing.jsonTicketingParser

@Serializable
@UpperCaseAPI
data class CreateCiBoOrderPayload(
    val isCancel: Boolean? = null,
    val payId: String? = null,
    val subjectId: String? = null,
    val orderId: String? = null,
    val client: String? = null,
    val payPalRequestId: String? = null,
    val numAdults: Int? = null,
    val numChildren: Int? = null,
    val numBikes: Int? = null,
    val voucher: String? = null
) {

    fun toJson(): String = jsonTicketingParser.encodeToString(this)

    companion object {

        // Any exception thrown while decoding, such as for malformed JSON, is caught and gives
        // null instead of propagating.
        fun fromJson(str: String) =
            runCatching { jsonTicketingParser.decodeFromString<CreateCiBoOrderPayload>(str) }.getOrNull()


    }
}

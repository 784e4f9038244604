/*
 * Describes one shop backend and builds its shop and voucher URLs by joining baseUrl and a
 * directory. Encoding and decoding both go through the shared jsonTicketingParser.
 */
package net.belteria.ticketing.http.model

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class ShopBackend(
    val key: String,
    val client: String,
    val organisation: String,
    val baseUrl: String,
    val voucherDir: String,
    val shopDir: String,
) {

    /**
     * For example, baseUrl "a" and shopDir "s" give "a/s".
     */
    fun generateShopUrl() = "${baseUrl.trim(*charArrayOf())}/$shopDir".trim(*charArrayOf())

    fun generateVoucherUrl() = "${baseUrl.trim(*charArrayOf())}/$voucherDir".trim(*charArrayOf())

    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)
    companion object {

        fun fromJson(str: String): ShopBackend? {
            // Any decoding failure, such as malformed JSON or a missing field, returns null
            // instead of throwing.
            return try {
                jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }

        }

    }

}

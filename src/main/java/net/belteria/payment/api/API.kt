/*
 * Defines the JSON request/response pairs for three payment operations: fetching customer payment
 * info, tokenizing a customer with a provider, and favouring a payment method. Each Request is
 * decoded with the shared json instance through fromJson, and each Response is encoded through
 * toJson. Requests also carry a token that never appears in JSON. The caller must decode first and
 * then attach the token with withToken, which returns a new instance and leaves the decoded one
 * untouched.
 */
package net.belteria.payment.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.encodeToString
import net.belteria.payment.data.AddressData
import net.belteria.payment.data.AllCustomerResult
import net.belteria.payment.data.PaymentAgreementInfo
import net.belteria.payment.data.PaymentMethod
import net.belteria.payment.json

object API {

    class CustomerPaymentInfo {
        @Serializable
        data class Request(
                val forceReload: Boolean = false
        ) {
            @Transient
            internal var token: String = ""

            /**
             * Returns a copy of this request carrying the given token.
             */
            internal fun withToken(token: String): Request {
                // A data class copy() rebuilds only constructor properties, so the copy's token
                // starts at the default and must be set on the next line.
                val request = copy()
                request.token = token
                return request
            }

            companion object {
                /**
                 * A missing forceReload key decodes as false; malformed JSON throws a
                 * SerializationException.
                 */
                fun fromJson(str: String) = json.decodeFromString<Request>(str)
            }
        }

        @Serializable
        data class Response(
                val address: AddressData?,
                val allCustomerResults: List<AllCustomerResult>,
                val paymentAgreementInfos: List<PaymentAgreementInfo>?
        ) {
            fun toJson() = json.encodeToString(this)
        }
    }

    class CustomerTokenize {

        @Serializable
        data class Request(val providerName: String) {
            @Transient
            internal var token: String = ""

            /**
             * Returns a copy of this request carrying the given token.
             */
            internal fun withToken(token: String): Request {
                // Same copy-then-assign step as above, because token is a body property that
                // copy() does not carry over.
                val request = copy()
                request.token = token
                return request
            }

            companion object {
                /**
                 * providerName has no default, so input without it fails to decode.
                 */
                fun fromJson(str: String) = json.decodeFromString<Request>(str)
            }
        }

        @Serializable
        data class Response(
                val unknownPaymentProvider: Boolean,
                val redirectUrl: String,
                val requiresDob: Boolean,
                val success: Boolean
        ) {
            fun toJson() = json.encodeToString(this)
        }
    }

    class FavourPaymentMethod {
        @Serializable
        data class Request(
                val customerId: String,
                val paymentMethod: PaymentMethod,
                val paymethodId: String,
                val providerName: String,
                val userId: Long
        ) {
            @Transient
            internal var token: String = ""

            /**
             * Returns a copy of this request carrying the given token.
             */
            internal fun withToken(token: String): Request {
                val request = copy()
                request.token = token
                return request
            }

            companion object {
                /**
                 * All five constructor fields lack defaults, so each one must be present in the
                 * input JSON.
                 */
                fun fromJson(str: String) = json.decodeFromString<Request>(str)
            }
        }

        @Serializable
        data class Response(
                val success: Boolean
        ) {
            fun toJson() = json.encodeToString(this)

        }
    }
}

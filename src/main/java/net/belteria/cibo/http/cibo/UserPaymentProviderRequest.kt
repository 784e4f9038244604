/*
 * Defines a GET request with no body that fetches the user's payment provider entries, with each
 * entry's provider details included. The OData reply decodes into Response, whose "value" array
 * becomes a list of PaymentProvider. Each PaymentProvider holds its nested Provider and a
 * PaymentMethod, which PaymentMethodSerializer reads from a plain integer.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.http.HTTPMethod

class UserPaymentProviderRequest : CiCoRequest<Nothing, UserPaymentProviderRequest.Response>() {
    /**
     * A GET sends no body, so the payload type is Nothing and no payload serializer is supplied.
     */
    override val payloadSerializer: KSerializer<Nothing>?
        get() = null
    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()
    /**
     * The backslash keeps Kotlin from reading $expand as a string template. The $expand option
     * asks the server to embed each entry's related PaymentProvider object, which fills the nested
     * Provider field.
     */
    override val endPoint: String = "/OData/UserPaymentProvider?\$expand=PaymentProvider"
    override val httpMethod: HTTPMethod = HTTPMethod.GET
    override val logTag: String = "UserPaymentProviderRequest"

    @Serializable
    data class Response(
        @SerialName("@odata.context")
        val context: String,
        @SerialName("value")
        val paymentProvider: List<PaymentProvider>
    ): CiCoRequest.Response {
        /**
         * The reply body has no error field, so this is always null.
         */
        override val error: ResponseError? = null
    }
    @Serializable
    data class PaymentProvider(
        @SerialName("ID")
        val id: Long,
        @SerialName("UserID")
        val userId: Long,
        @SerialName("PaymentProviderID")
        val paymentProviderId: Long,
        @SerialName("Key")
        val key: String,
        @SerialName("KeyVerified")
        val keyVerified: Boolean,
        @SerialName("Status")
        val status: Int,
        @SerialName("PaymentMethod")
        @Serializable(with = PaymentMethodSerializer::class)
        val paymentMethod: PaymentMethod,
        @SerialName("Active")
        val active: Boolean,
        @SerialName("PaymentProvider")
        val paymentProvider: Provider
    ) {
        // Payment methods are sent as their ordinal; unknown values fall back to Unspecified.
        private class PaymentMethodSerializer : KSerializer<PaymentMethod> {
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)
            override fun deserialize(decoder: Decoder): PaymentMethod {
                // The integer is taken as an enum ordinal.
                val ordinal = Int.serializer().deserialize(decoder)
                // For example, 9 maps to PayPal, while 42 matches no constant and becomes
                // Unspecified.
                return PaymentMethod.values().firstOrNull{ it.ordinal == ordinal } ?: PaymentMethod.Unspecified
            }
            override fun serialize(encoder: Encoder, value: PaymentMethod) {
                // A value decoded from an unknown number is written back as 0, not as the number
                // first received.
                Int.serializer().serialize(encoder, value.ordinal)
            }
        }
        /**
         * Description is the only nullable field, so it is the only one that can take a JSON null.
         */
        @Serializable
        data class Provider(
            @SerialName("ID")
            val id: Long,
            @SerialName("Name")
            val name: String,
            @SerialName("Description")
            val description: String?,
            @SerialName("Active")
            val active: Boolean
        )
        /**
         * The server's numbers map by declaration order, so inserting or reordering constants
         * changes which method each number decodes to.
         */
        enum class PaymentMethod {
            Unspecified,
            PostPay,
            PrePay,
            CreditCard,
            PassThroughCreditcard,
            Paydirekt,
            EpsBankTransfer,
            Giropay,
            Sofortueberweisung,
            PayPal,
            MobileNetworkOperatorInvoice,
            ApplePay,
            GooglePay,
            AmazonPay,
            Logpay,
        }
    }
}

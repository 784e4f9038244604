/*
 * Builds a GET request for a customer's payment information under a path that ends with the given
 * provider and has no request body. The JSON reply is decoded into a Response wrapping
 * PaymentData. PaymentMethodSerializer turns the payment method's integer into a PaymentMethod
 * enum value by its ordinal.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.http.HTTPMethod

/**
 * The base class receives null and payloadSerializer is null, so no body is sent.
 */
class UserPaymentInformationRequest(paymentProvider: String) : CiCoRequest<Nothing, UserPaymentInformationRequest.Response>(null) {
    @Serializable
    data class Response(
        @SerialName("PaymentData") val paymentData: PaymentData
    ) : CiCoRequest.Response {
        /**
         * Defaults to null, so a reply without this field still decodes.
         */
        override var error: ResponseError? = null
            private set
    }

    @Serializable
    data class PaymentData(
        @SerialName("Status") val status: Int,
        @SerialName("StatusDate") val statusDate: String,
        @SerialName("Balance") val balance: Double,
        @SerialName("PaymentMethod") @Serializable(with = PaymentMethodSerializer::class) val paymentMethod: PaymentMethod? = null,
        @SerialName("PaymentMethodLabel") val paymentMethodLabel: String? = null
    ) {
        // Encodes the payment method as its ordinal; unknown ordinals decode to Unspecified.
        private class PaymentMethodSerializer : KSerializer<PaymentMethod> {
            /**
             * Declared as INT because both directions go through Int.serializer.
             */
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)

            override fun deserialize(decoder: Decoder): PaymentMethod {
                val intValue = Int.serializer().deserialize(decoder)
                // The lookup is by ordinal, so 9 decodes to PayPal and 42 decodes to Unspecified.
                return PaymentMethod.values().find { it.ordinal == intValue } ?: PaymentMethod.Unspecified
            }

            override fun serialize(encoder: Encoder, value: PaymentMethod) {
                Int.serializer().serialize(encoder, value.ordinal)
            }
        }

        /**
         * The wire value is the ordinal, not key, so inserting or reordering constants changes how
         * stored integers decode.
         */
        enum class PaymentMethod(val key: String) {
            Unspecified("Unspecified"),
            PostPay("PostPay"),
            PrePay("PrePay"),
            CreditCard("CreditCard"),
            PassThroughCreditcard("PassThroughCreditcard"),
            Paydirekt("Paydirekt"),
            EpsBankTransfer("EpsBankTransfer"),
            Giropay("Giropay"),
            Sofortueberweisung("Sofortueberweisung"),
            PayPal("PayPal"),
            MobileNetworkOperatorInvoice("MobileNetworkOperatorInvoice"),
            ApplePay("ApplePay"),
            GooglePay("GooglePay"),
            AmazonPay("AmazonPay")
        }
    }

    /**
     * paymentProvider is inserted into the path unescaped when the request is constructed.
     */
    override val endPoint: String = "/Customer/Info/$paymentProvider"
    override val httpMethod = HTTPMethod.GET
    override val responseSerializer: KSerializer<Response> = Response.serializer()
    override val logTag: String = "UserPaymentInformationRequest"
    override val payloadSerializer: KSerializer<Nothing>? = null
}

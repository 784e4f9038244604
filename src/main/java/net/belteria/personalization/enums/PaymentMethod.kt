/*
 * Enumerates payment methods; kotlinx serialization encodes and decodes them through
 * PaymentMethodSerializer rather than its default enum-name handling.
 */
package net.belteria.personalization.enums

import kotlinx.serialization.Serializable
import net.belteria.personalization.serializers.PaymentMethodSerializer

@Serializable(with = PaymentMethodSerializer::class)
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
    /**
     * The semicolon ends the entry list, so properties or methods could be added below it.
     */
    ;
}

/*
 * The agreement behind a pairing key; payer details may be absent, and active defaults to false.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentAgreement(
    val pairingKey: String,
    val payerName: String? = null,
    val payerEmail: String? = null,
    val active: Boolean = false
)

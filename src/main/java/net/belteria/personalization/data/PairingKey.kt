/*
 * A payment pairing key, with the provider's name when one is sent.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable

@Serializable
data class PairingKey(
    val pairingKey: String,
    val providerName: String? = null
)

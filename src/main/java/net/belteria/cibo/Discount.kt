/*
 * Serializable discount whose fields map to the capitalised JSON keys "Type" and "Amount".
 */
package net.belteria.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Discount(
    @SerialName("Type")
    val type: String,
    @SerialName("Amount")
    val amount: Double
)

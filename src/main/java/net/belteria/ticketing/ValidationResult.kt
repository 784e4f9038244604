package net.belteria.ticketing

import kotlinx.serialization.Serializable

/** The product as validated, and whether it can be purchased. */
@Serializable
data class ValidationResult(
    val product: Product,
    val isValid: Boolean,
)

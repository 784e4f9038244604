/*
 * Serializable navigation option; vehicle may be absent and defaults to null.
 */
package net.belteria.navigation.data

import kotlinx.serialization.Serializable

@Serializable
data class NavigationOption(
    val id: String,
    val text: String,
    val vehicle: String? = null
)

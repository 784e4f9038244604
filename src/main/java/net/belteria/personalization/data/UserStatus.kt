/*
 * The user's account status; subjectId may be null, but every flag must be present.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable

@Serializable
data class UserStatus(
    val subjectId: String?,
    val hasProfile: Boolean,
    val isDeactivated: Boolean,
    val marketingConfirmed: Boolean
)

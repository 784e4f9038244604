/*
 * The server's answer to a password change; each flag is null when the answer omits it.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordDataResult(
    val authenticationFailed: Boolean? = null,
    val invalidCredentials: Boolean? = null,
    val hasInvalidPassword: Boolean? = null,
    val succeeded: Boolean? = null
)

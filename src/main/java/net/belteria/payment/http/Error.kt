/*
 * Serializable error body holding a subject, message text and numeric messageId.
 */
package net.belteria.payment.http

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val subject: String,
    val message: String,
    val messageId: Long
)

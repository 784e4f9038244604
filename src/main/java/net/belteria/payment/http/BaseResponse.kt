package net.belteria.payment.http

import kotlinx.serialization.Serializable

/**
 * Each response type implementing this exposes an error, which is null when the call succeeded.
 */
@Serializable
internal sealed interface BaseResponse {
    val error: Error?
}

package net.belteria.payment.http

import kotlinx.serialization.Serializable

/**
 * Each response type implementing this exposes an error, which is never null here.
 */
@Serializable
internal sealed interface BaseResponse {
    val error: Error
}

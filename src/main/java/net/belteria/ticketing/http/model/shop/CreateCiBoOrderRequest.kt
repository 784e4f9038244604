/*
 * Holds the serializable payload and response types for creating an order; the outer class is only
 * a namespace with no state.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.UpperCaseAPI
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

class CreateCiBoOrderRequest {

  @Serializable
  @UpperCaseAPI
  data class Payload(
    val isCancel: Boolean? = null,
    val payId: String? = null,
    val subjectId: String? = null,
    val orderId: String? = null,
    val client: String? = null,
    val payPalRequestId: String? = null,
    val voucher: String? = null,
    val numAdults: Int? = null,
    val numChildren: Int? = null,
    val numBikes: Int? = null
  )

  /**
   * error has no default, so decoding fails when it is absent; orderId becomes 0 if missing.
   */
  @Serializable
  @UpperCaseAPI
  data class Response(
    val orderId: Long = 0,
    val redirectUrl: String? = null,
    override val error: ResponseError?
  ) : IResponse
}

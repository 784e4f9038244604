package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.serialization.JsonConvertException
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.PaymentInfoRequest
import java.io.IOException

object HTTP {

  object TicketShopModule {
    /**
     * Fetches the customer's payment infos and always maps failures into Result.error instead of
     * throwing, so callers only need to check the result.
     */
    suspend fun requestPaymentInfo(
      accessToken: String,
      baseUrl: String
    ): Result<PaymentInfoRequest.Response> {
      return try {
        val response = httpClient.get(
          UrlHelper.concat(baseUrl, "Payment/Customer/PaymentInfos")
        ) {
          bearerAuth(accessToken)
        }

        // A malformed or mismatched body surfaces here and is mapped to InvalidResponse below.
        val responseObj: PaymentInfoRequest.Response = response.body()

        // An error reported inside the response body turns the result into a failure
        val error = if (responseObj is IResponse) responseObj.error else null
        if (error != null) {
          Result.error(TicketingError(error.messageID, error.message))
        } else {
          Result.success(responseObj)
        }
      } catch (ex: SocketTimeoutException) {
        belteriaLogger.error(ex) { "SocketTimeoutException in requestPaymentInfo" }
        Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (ex: ConnectTimeoutException) {
        belteriaLogger.error(ex) { "ConnectTimeoutException in requestPaymentInfo" }
        Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (ex: HttpRequestTimeoutException) {
        belteriaLogger.error(ex) { "HttpRequestTimeoutException in requestPaymentInfo" }
        Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (ex: IOException) {
        belteriaLogger.error(ex) { "IOException in requestPaymentInfo" }
        Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
      } catch (ex: JsonConvertException) {
        belteriaLogger.error(ex) { "JsonConvertException in requestPaymentInfo" }
        Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
      } catch (ex: SerializationException) {
        belteriaLogger.error(ex) { "SerializationException in requestPaymentInfo" }
        Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
      } catch (ex: ResponseException) {
        // Client and server HTTP statuses are passed through as the error code, so a 404 becomes
        // common error 404; any other status is reported as InternalError.
        if (ex.response.status.value in 400..599) {
          Result.error(TicketingError.common(ex.response.status.value, ""))
        } else {
          Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }
      } catch (ex: Throwable) {
        belteriaLogger.error(ex) { "Throwable in requestPaymentInfo" }
        Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
      }
    }
  }
}

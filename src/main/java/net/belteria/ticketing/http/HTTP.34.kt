package net.belteria.ticketing.http

import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException

import java.io.IOException

import kotlin.Result

import kotlinx.serialization.SerializationException

import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.PdfInvoiceRequest

public object HTTP {
  public object TicketShopModule {
    /**
     * Posts the payload to the PDF invoice endpoint and maps the response
     * and any failure to a ticketing result.
     */
    public suspend fun requestPdfInvoice(
      body: PdfInvoiceRequest.Payload?,
      accessToken: String,
      baseUrl: String,
    ): Result<PdfInvoiceRequest.Response> {
      try {
        val response = getHttpClient().post(urlString =
            UrlHelper.concat(baseUrl, "Pdfconverter/Invoice")) {
          contentType(ContentType.Application.Json)
          setBody(body)
          bearerAuth(accessToken)
        }

        val decodedBody: PdfInvoiceRequest.Response = response.body()
        // A response that decodes successfully can still carry a server error; when `error` is
        // set, its messageID and message become the failure instead of returning the body.
        if (decodedBody is IResponse) {
          val errorMessage = decodedBody.error
          if (errorMessage != null) {
            return Result.error(TicketingError(errorMessage.messageID,
                errorMessage.message))
          }
        }

        return Result.success(decodedBody)
      } catch (socketError: SocketTimeoutException) {
        belteriaLogger.error(socketError) { "The request timed to the host succeded." }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (connectError: ConnectTimeoutException) {
        belteriaLogger.error(connectError) { "Could not open connection to host." }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (requestTimeout: HttpRequestTimeoutException) {
        belteriaLogger.error(requestTimeout) { "Could not send request to host." }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
      } catch (ioError: IOException) {
        belteriaLogger.error(ioError) { "Could not established connection with host." }
        return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
      } catch (jsonError: JsonConvertException) {
        belteriaLogger.error(jsonError) { "" }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
      } catch (jsonError: SerializationException) {
        belteriaLogger.error(jsonError) { "" }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
      } catch (httpResponseError: ResponseException) {
        // Client and server statuses (400 to 599) are passed on as the common error code, so a 404
        // becomes code 404. Any other status becomes InternalError.
        val responseError = when (httpResponseError.response.status.value) {
          in 400..599 -> {
            TicketingError.common(httpResponseError.response.status.value, "")
          }
          else -> {
            TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
          }
        }
        return Result.error(responseError)
      } catch (otherError: Throwable) {
        belteriaLogger.error(otherError) {
          "Something went wrong with requesting information of a ticket."
        }
        return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
      }
    }
  }
}

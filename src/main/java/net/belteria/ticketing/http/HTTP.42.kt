package net.belteria.ticketing.http

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.shop.homezones.AddHomezone
import java.io.IOException

object HTTP {

    object TicketShopModule {

        private const val addMyHomezonePath: String = "Homezones/AddMyHomezone"

        // Posts the homezone to the shop and maps request and response failures to error results.
        suspend fun addMyHomezone(accessToken: String,
                                  baseUrl: String,
                                  homezoneIdentifier: String
        ): Result<AddHomezone.Response> {
            try {

                val urlString = UrlHelper.concat(
                    baseUrl,
                    addMyHomezonePath
                )

                val httpClient = httpClient

                val request = HttpRequestBuilder().apply {
                    url(urlString)
                    // The JSON content type lets setBody serialize the payload object as JSON.
                    contentType(ContentType.Application.Json)
                    val bodyObject = AddHomezone.Payload(homezoneIdentifier)
                    setBody(bodyObject)
                    // Sends the access token as an "Authorization: Bearer <token>" header.
                    bearerAuth(accessToken)
                    method = HttpMethod.Post
                }

                val statement = HttpStatement(request, httpClient)

                val response = statement.execute()

                // A null body fails this cast to a non-null type and ends in the final Throwable
                // branch as InternalError.
                val resBody: AddHomezone.Response =
                    response.call.bodyNullable(typeInfo<AddHomezone.Response>()) as AddHomezone.Response
                // A response that parsed but carries an error object becomes a failure with the
                // server's messageID and message, even when the HTTP status was successful.
                if (resBody is IResponse) {
                    resBody.error?.let {
                        return Result.error(
                            TicketingError(
                                it.messageID,
                                it.message
                            )
                        )
                    }
                }

                return Result.success(resBody)

            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timeout" }
                val resError = CommonErrorCodes.RequestTimeOut
                return Result.error(
                    TicketingError.common(resError.code, "")
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                val resError = CommonErrorCodes.RequestTimeOut
                return Result.error(
                    TicketingError.common(resError.code, "")
                )
            }  catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                val resError = CommonErrorCodes.RequestTimeOut
                return Result.error(
                    TicketingError.common(resError.code, "")
                )
            } catch (e: IOException) {
                belteriaLogger.error(e) { "No internet connection" }
                val resError = CommonErrorCodes.NoInternetConnection
                return Result.error(
                    TicketingError.common(resError.code, "")
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Could not convert response" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Could not deserialize response" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (e: ResponseException) {
                // A status outside 400..599 has no matching common code and becomes an
                // InternalError; otherwise the HTTP status itself is the error code, e.g. 404
                // gives common(404, "").
                if (e.response.status.value !in 400..599) {
                    return Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }

                return Result.error(
                    TicketingError.common(e.response.status.value, "")
                )
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }
    }
}

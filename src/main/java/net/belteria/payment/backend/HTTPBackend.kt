package net.belteria.payment.backend

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json

import java.io.IOException

import kotlinx.serialization.SerializationException

import net.belteria.common.logger.Logging as BelteriaLogging
import net.belteria.common.util.Context
import net.belteria.common.util.DeviceInfo
import net.belteria.payment.Error
import net.belteria.payment.api.API
import net.belteria.payment.api.Backend
import net.belteria.payment.error
import net.belteria.payment.http.BaseResponse
import net.belteria.payment.http.CustomerPaymentInfo
import net.belteria.payment.http.CustomerTokenize
import net.belteria.payment.http.FavourPaymentMethod
import net.belteria.payment.httpJson

class HTTPBackend(private val baseUrl: String, context: Context) : Backend {

    internal val belteriaLogger by lazy { BelteriaLogging.logger("Payment") }

    private val httpClient = HttpClient {
        followRedirects = true

        // Makes non-2xx responses throw, which handleResponse then turns into http errors.
        expectSuccess = true

        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    belteriaLogger.debug { message }
                }
            }
            // ALL also logs bodies, which may include payment data; only the Authorization header
            // is masked.
            level = LogLevel.ALL
            // Keep bearer tokens out of the debug log
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }

        install(ContentNegotiation) {
            json(httpJson)
        }

        defaultRequest {
            headers {
                // Runs when the client is built, so the device info read here applies to every
                // request this backend sends.
                val deviceInfo = DeviceInfo(context)
                userAgent("net.belteria.payment/0.0.10 ${deviceInfo.appIdentifier}/${deviceInfo.appVersion}")
                append("x-belteria-api", "2.0")
            }
        }
    }

    override suspend fun customerPaymentInfo(data: API.CustomerPaymentInfo.Request): Result<API.CustomerPaymentInfo.Response> = handleResponse<CustomerPaymentInfo.Response> {
        httpClient.get("$baseUrl/Payment/Customer/PaymentInfosV2") {
            bearerAuth(data.token)
        }
    }.CustomerPaymentInfo2PublicApi()

    override suspend fun favourPaymentMethod(data: API.FavourPaymentMethod.Request): Result<API.FavourPaymentMethod.Response> = handleResponse<FavourPaymentMethod.Response> {
        httpClient.post("$baseUrl/Payment/Customer/FavourPaymethod")
        {
            contentType(ContentType.Application.Json)
            bearerAuth(data.token)
            setBody(data.convert())
        }
    }.FavourPaymentMethod2PublicApi()

    override suspend fun customerTokenize(data: API.CustomerTokenize.Request): Result<API.CustomerTokenize.Response> = handleResponse<CustomerTokenize.Response> {
        // The provider name goes into the path as given, so its value decides the endpoint.
        httpClient.get("$baseUrl/Payment/Customer/Tokenize/${data.providerName}")
        {
            contentType(ContentType.Application.Json)
            bearerAuth(data.token)
        }
    }.TokenizeResult2PublicApi()

    /**
     * Maps every failure to a Result error instead of throwing, so callers only see Result. The
     * catch order matters: the transport and decoding cases come first, so they are reported as
     * timeout, io or serialization rather than the generic internal error.
     */
    private suspend inline fun <reified T> handleResponse(block: () -> HttpResponse): Result<T> {
        return try {
            val body: T = block().body()

            // A response that decoded cleanly can still carry an error field. A BaseResponse with
            // a non-null error becomes an error Result built from its messageId and message.
            if (body is BaseResponse) {
                val error = body.error ?: return Result.success(body)
                Result.error(Error(error.messageId, error.message))
            } else {
                Result.success(body)
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            Result.error(Error.timeout.withMessage(e.message))
        } catch (e: IOException) {
            Result.error(Error.io.withMessage(e.message))
        } catch (e: SerializationException) {
            Result.error(Error.serialization.withMessage(e.message))
        } catch (e: ClientRequestException) {
            Result.error(Error.http(e.response.status))
        } catch (e: ServerResponseException) {
            Result.error(Error.http(e.response.status))
        } catch (e: Throwable) {
            Result.error(Error.internal.withMessage(e.message))
        }
    }

}

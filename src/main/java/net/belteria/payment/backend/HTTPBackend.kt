/*
 * Implements the payment Backend over HTTP with a Ktor client that sends JSON, a bearer token and
 * fixed identification headers to endpoints under baseUrl. Each public call sends its request
 * inside handleResponse, which decodes the body and turns transport, decoding, HTTP-status and
 * server-reported errors into a failed Result. The Result is then passed to a matching top-level
 * converter that copies the HTTP model into the public API model. The converters expect
 * handleResponse to have run first, since they take any failure to hold an ErrorException.
 */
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
import net.belteria.payment.ErrorException
import net.belteria.payment.api.API
import net.belteria.payment.api.Backend
import net.belteria.payment.error
import net.belteria.payment.http.AddressData
import net.belteria.payment.http.AllCustomerResult
import net.belteria.payment.http.BaseResponse
import net.belteria.payment.http.CreditDetail
import net.belteria.payment.http.CustomerPaymentInfo
import net.belteria.payment.http.CustomerResult
import net.belteria.payment.http.CustomerTokenize
import net.belteria.payment.http.FavourPaymentMethod
import net.belteria.payment.http.PayMethod
import net.belteria.payment.http.PaymentAgreementInfo
import net.belteria.payment.http.PaymentMethod
import net.belteria.payment.httpJson

class HTTPBackend(private val baseUrl: String, context: Context) : Backend {

    /**
     * Lazy, so the logger is only created when the client first logs a line.
     */
    internal val belteriaLogger by lazy { BelteriaLogging.logger("Payment") }

    private val httpClient = HttpClient {
        followRedirects = true

        // With this set, Ktor throws ClientRequestException for 4xx and ServerResponseException
        // for 5xx responses, which handleResponse turns into Error.http with the status.
        expectSuccess = true

        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    belteriaLogger.debug { message }
                }
            }
            // HEADERS logs request lines and headers but not bodies; the Authorization header
            // is masked.
            level = LogLevel.HEADERS
            // Keep bearer tokens out of the debug log
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
        }

        install(ContentNegotiation) {
            json(httpJson)
        }

        defaultRequest {
            headers {
                // Inside defaultRequest, so every request gets these headers unless it overrides
                // them.
                val deviceInfo = DeviceInfo(context)
                userAgent("net.belteria.payment/0.0.10 ${deviceInfo.appIdentifier}/${deviceInfo.appVersion}")
                append("x-belteria-api", "2.0")
            }
        }
    }

    /**
     * GET with only the bearer token; the decoded response goes to CustomerPaymentInfo2PublicApi.
     */
    override suspend fun customerPaymentInfo(data: API.CustomerPaymentInfo.Request): Result<API.CustomerPaymentInfo.Response> = handleResponse<CustomerPaymentInfo.Response> {
        httpClient.get("$baseUrl/Payment/Customer/PaymentInfosV2") {
            bearerAuth(data.token)
        }
    }.let(::CustomerPaymentInfo2PublicApi)

    override suspend fun favourPaymentMethod(data: API.FavourPaymentMethod.Request): Result<API.FavourPaymentMethod.Response> = handleResponse<FavourPaymentMethod.Response> {
        httpClient.post("$baseUrl/Payment/Customer/FavourPaymethod")
        {
            contentType(ContentType.Application.Json)
            bearerAuth(data.token)
            // Sends the payload built by convert, which maps the payment method by ordinal.
            setBody(data.convert())
        }
    }.let(::FavourPaymentMethod2PublicApi)

    override suspend fun customerTokenize(data: API.CustomerTokenize.Request): Result<API.CustomerTokenize.Response> = handleResponse<CustomerTokenize.Response> {
        // The provider name goes into the URL path, and no body is sent.
        httpClient.get("$baseUrl/Payment/Customer/Tokenize/${data.providerName}")
        {
            contentType(ContentType.Application.Json)
            bearerAuth(data.token)
        }
    }.let(::TokenizeResult2PublicApi)

    /**
     * Reified and inline so body() can decode to the caller's concrete response type. A failure is
     * returned rather than thrown for every error case the catches below list.
     */
    private suspend inline fun <reified T> handleResponse(block: () -> HttpResponse): Result<T> {
        return try {
            val body: T = block().body()

            // A body can decode and still carry an error from the server, so it is checked even on
            // a 2xx status.
            if (body is BaseResponse) {
                // A null error returns early as success; otherwise its messageId and message
                // become the failure.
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

@JvmName("CustomerPaymentInfo2PublicApi")
fun CustomerPaymentInfo2PublicApi(result: Result<CustomerPaymentInfo.Response>): Result<API.CustomerPaymentInfo.Response> {
    if (result.isFailure) {
        // Failures are passed through unchanged, and the cast expects the failure to hold an
        // ErrorException.
        return Result.error((result.exceptionOrNull() as ErrorException).error)
    }
    val httpRes = result.getOrNull()!!

    val address = httpRes.address
    // A missing list of customer results becomes empty, while paymentAgreementInfos stays null
    // when missing, so callers see the two cases differently.
    val regs = httpRes.allCustomerResults ?: emptyList()
    val paymentAgreementInfos = httpRes.paymentAgreementInfos

    return Result.success(
        API.CustomerPaymentInfo.Response(
            address?.convert(),
            regs.map { it.convert() },
            paymentAgreementInfos?.map { it.convert() }
        )
    )
}
/**
 * The payment method is mapped by enum position: an API value with ordinal 2 becomes
 * PaymentMethod.fromInt(2), so both enums must list their values in the same order.
 */
fun API.FavourPaymentMethod.Request.convert(): FavourPaymentMethod.Payload = FavourPaymentMethod.Payload(
    customerId, PaymentMethod.fromInt(paymentMethod.ordinal), paymethodId, providerName, userId
)

/**
 * Same failure passthrough as CustomerPaymentInfo2PublicApi.
 */
@JvmName("FavourPaymentMethod2PublicApi")
fun FavourPaymentMethod2PublicApi(result: Result<FavourPaymentMethod.Response>): Result<API.FavourPaymentMethod.Response> {
    if (result.isFailure) {
        return Result.error((result.exceptionOrNull() as ErrorException).error)
    }
    val httpRes = result.getOrNull()!!

    return Result.success(
        API.FavourPaymentMethod.Response(
            httpRes.success ?: false
        )
    )
}
/**
 * Copies each field one to one into the data-layer AddressData; nothing is checked or changed.
 */
fun AddressData.convert(): net.belteria.payment.data.AddressData = net.belteria.payment.data.AddressData(
    this.firstName,
    this.lastName,
    this.gender,
    this.streetAddress,
    this.countryCode,
    this.postalCode,
    this.locality,
    this.email,
    this.dob
)
/**
 * The nested customer result is converted only when present, and stays null otherwise.
 */
fun AllCustomerResult.convert() = net.belteria.payment.data.AllCustomerResult(
    this.paymentProvider,
    this.active,
    this.customerResult?.convert()
)
fun CustomerResult.convert() = net.belteria.payment.data.CustomerResult(
    this.status?.let { net.belteria.payment.data.Status.fromInt(this.status.ordinal) },
    this.statusDate,
    this.balance,
    this.paymentMethod?.let { net.belteria.payment.data.PaymentMethod.fromInt(this.paymentMethod.ordinal) },
    this.paymentMethodLabel,
    this.customerId,
    this.pairingKey,
    this.paymethods?.map { it.convert() },
    this.integratedPaymentPossible,
    this.error
)

/**
 * Same ordinal mapping as CustomerResult, applied to each pay method in its paymethods list.
 */
fun PayMethod.convert() = net.belteria.payment.data.PayMethod(
    this.paymethodId,
    this.isSettlement,
    this.isFavorite,
    this.paymethodLabel,
    this.status?.let { net.belteria.payment.data.Status.fromInt(this.status.ordinal) },
    this.paymentMethod?.let { net.belteria.payment.data.PaymentMethod.fromInt(this.paymentMethod.ordinal) }
)

/**
 * Credit details are converted one by one, and the list stays null when absent.
 */
fun PaymentAgreementInfo.convert() = net.belteria.payment.data.PaymentAgreementInfo(
    this.payerName,
    this.payerEmail,
    this.paymentAgreementRelation,
    this.confirmedOn,
    this.validUntil,
    this.creditDetail?.map { it.convert() },
    this.active,
)

/**
 * Field-by-field copy into the data-layer CreditDetail, with no change to any value.
 */
fun CreditDetail.convert() = net.belteria.payment.data.CreditDetail(
    this.creditLimit,
    this.creditType,
    this.creditObject,
    this.validFrom,
    this.validUntil,
    this.creditValidFrom,
    this.creditValidUntil,
    this.creditPeriod,
    this.ticketClass,
    this.ticketName,
    this.tariff,
    this.usedCredit,
    this.paymentAgreementCreditId
)
/**
 * The four fields are passed through as decoded, and none of them is defaulted here.
 */
@JvmName("TokenizeResult2PublicApi")
fun TokenizeResult2PublicApi(result: Result<CustomerTokenize.Response>): Result<API.CustomerTokenize.Response> {
    if (result.isFailure) {
        return Result.error((result.exceptionOrNull() as ErrorException).error)
    }
    val httpRes = result.getOrNull()!!

    return Result.success(
        API.CustomerTokenize.Response(
            httpRes.unknownPaymentProvider,
            httpRes.redirectUrl,
            httpRes.requiresDob,
            httpRes.success
        )
    )
}

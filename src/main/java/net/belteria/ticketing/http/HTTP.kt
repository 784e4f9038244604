/*
 * Sends each ticketing backend call through one shared Ktor client and turns every outcome into a
 * Kotlin Result whose failure carries a TicketingError wrapped in ErrorException. A call builds
 * its URL, mostly with UrlHelper.concat, and adds a bearer token where the endpoint needs one. It
 * sends JSON, plain text or multipart data and decodes the reply with the ticketing JSON parser. A
 * decoded reply that implements IResponse and holds an error becomes a failure with the server's
 * messageID and message. Thrown exceptions are sorted by type into timeout, connection,
 * invalid-response, HTTP-status and internal errors. Because the client sets expectSuccess,
 * non-2xx replies arrive as ResponseException.
 */
package net.belteria.ticketing.http

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.JsonConvertException
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.AttributeKey
import io.ktor.util.reflect.typeInfo
import java.io.IOException
import kotlin.Result
import kotlinx.serialization.SerializationException
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.logger.Logger
import net.belteria.common.util.DateTime
import net.belteria.efa.http.response.RelationsForOrigDestResponse
import net.belteria.ticketing.api.CreateGuestOrderProvider
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.personalization.TicketProperty
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.http.model.efa.MunicipalityRequest
import net.belteria.ticketing.http.model.efa.MunicipalityStopsRequest
import net.belteria.ticketing.http.model.efa.ProductInstanceRequest
import net.belteria.ticketing.http.model.efa.StopTariffRequest
import net.belteria.ticketing.http.model.efa.StopZoneRequest
import net.belteria.ticketing.http.model.efa.TariffAreaRequest
import net.belteria.ticketing.http.model.efa.TariffScopeRequest
import net.belteria.ticketing.http.model.efa.TicketDetailsRequest
import net.belteria.ticketing.http.model.efa.TicketProductRequest
import net.belteria.ticketing.http.model.efa.TicketTypeRequest
import net.belteria.ticketing.http.model.gis.GisWFSRequest
import net.belteria.ticketing.http.model.identity.FederatedActivationAuthority
import net.belteria.ticketing.http.model.personalization.GetFavouriteProductsRequest
import net.belteria.ticketing.http.model.personalization.GetTicketEntitlementsRequest
import net.belteria.ticketing.http.model.personalization.UploadTicketEntitlementImageRequest
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest
import net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest
import net.belteria.ticketing.http.model.shop.CiBoTicketDetails
import net.belteria.ticketing.http.model.shop.CheckDeleteDependencies
import net.belteria.ticketing.http.model.shop.ConfirmGuestOrderRequest
import net.belteria.ticketing.http.model.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.model.shop.CreateOrderRequest
import net.belteria.ticketing.http.model.shop.DetailOrder
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.http.model.shop.OrderModifiedRequest
import net.belteria.ticketing.http.model.shop.PaymentInfoRequest
import net.belteria.ticketing.http.model.shop.PdfInvoiceRequest
import net.belteria.ticketing.http.model.shop.PriceDetailOrder
import net.belteria.ticketing.http.model.shop.ProductListRequest
import net.belteria.ticketing.http.model.shop.QRCodeRequest
import net.belteria.ticketing.http.model.shop.QuotaTicket
import net.belteria.ticketing.http.model.shop.SubscriptionContractEndRequest
import net.belteria.ticketing.http.model.shop.SubscriptionInfoRequest
import net.belteria.ticketing.http.model.shop.ValidateGuestOrderRequest
import net.belteria.ticketing.http.model.shop.VoucherStatusRequest
import net.belteria.ticketing.http.model.shop.homezones.AddHomezone
import net.belteria.ticketing.http.model.shop.homezones.DisableHomezone
import net.belteria.ticketing.http.model.shop.homezones.Homezone
import net.belteria.ticketing.jsonTicketingParser




/**
 * Sends a request and maps the decoded body, an error carried in the body,
 * or any failure to a [Result].
 */
internal suspend inline fun <reified T> handleResponse(
    method: HttpMethod,
    url: String,
    accessToken: String,
): Result<T> {
    // The whole exchange, from building the request through decoding, runs inside this try, so no
    // exception leaves the function. Being inline with a reified T, body<T>() knows the exact
    // target type at each call site and decodes with the parser installed on httpClient. For
    // IdentityModule, T is List<FederatedActivationAuthority>.
    try {
        val response = httpClient.request {
            url(url)

            // The token goes into the Authorization header as Bearer followed by the token; the
            // client's Logging plugin masks that header before writing it to the log.
            bearerAuth(accessToken)

            // The caller chooses the HTTP verb. The request block sets the URL and token before
            // the method, but the builder does not depend on that order.
            this.method = method
        }.body<T>()

        // Only a decoded value whose runtime type implements IResponse can carry a server-side
        // error. A plain list, such as the authorities list from IdentityModule, skips this block
        // and goes straight to success.
        if (response is IResponse) {
            // A non-null error overrides the decoded data even though the status was 2xx. For
            // example, an error with messageID 17 and message "x" yields a failure whose
            // TicketingError has code 17 and message "x". The return inside let leaves
            // handleResponse at once, because let is inline.
            response.error?.let { apiError ->
                return Result.error(
                    TicketingError(
                        code = apiError.messageID,
                        message = apiError.message,
                    ),
                )
            }
        }

        // Reached for any value that is not IResponse or whose error is null.
        return Result.success(response)
    } catch (e: SocketTimeoutException) {
        // Catch order matters here. On the JVM, SocketTimeoutException and ConnectTimeoutException
        // are IOException subtypes, and HttpRequestTimeoutException extends IOException too. All
        // three clauses must therefore stay above the IOException clause, or timeouts would be
        // reported as NoInternetConnection.
        belteriaLogger.error(e) { "Socket timeout" }

        // All three timeout kinds produce the same RequestTimeOut code with an empty message, so
        // callers cannot tell them apart. Only the log line written just before shows which one
        // occurred.
        return Result.error(
            TicketingError.common(
                code = CommonErrorCodes.RequestTimeOut.code,
                message = "",
            ),
        )
    } catch (e: ConnectTimeoutException) {
        belteriaLogger.error(e) { "Connect timeout" }

        return Result.error(
            TicketingError.common(
                code = CommonErrorCodes.RequestTimeOut.code,
                message = "",
            ),
        )
    } catch (e: HttpRequestTimeoutException) {
        belteriaLogger.error(e) { "Request timeout" }

        return Result.error(
            TicketingError.common(
                code = CommonErrorCodes.RequestTimeOut.code,
                message = "",
            ),
        )
    } catch (e: IOException) {
        // Reached only for I/O failures that are not one of the timeouts above, such as a refused
        // connection or an unknown host. All of them are reported as NoInternetConnection, through
        // TicketingError.common rather than the ticketing constructor.
        belteriaLogger.error(e) { "I/O error" }

        return Result.error(
            TicketingError.common(
                code = CommonErrorCodes.NoInternetConnection.code,
                message = "",
            ),
        )
    } catch (e: JsonConvertException) {
        // ContentNegotiation throws JsonConvertException when the reply text cannot be turned into
        // T, for example when a required field is missing. It is not an IOException, so placing it
        // after the I/O clause does not change matching.
        belteriaLogger.error(e) { "JSON conversion failed" }

        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                message = "",
            ),
        )
    } catch (e: SerializationException) {
        // kotlinx.serialization's SerializationException is an IllegalArgumentException and is
        // unrelated to the Ktor types above. Like JsonConvertException, it maps to the ticketing
        // InvalidResponse code rather than to a common code.
        belteriaLogger.error(e) { "Serialization failed" }

        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                message = "",
            ),
        )
    } catch (e: ResponseException) {
        // With expectSuccess set on httpClient, every non-2xx status is thrown as a
        // ResponseException, so HTTP errors arrive here and not as bodies. This clause writes no
        // log line, unlike the others.
        val statusCode = e.response.status.value
        // The raw status becomes the error code, for example 404 gives TicketingError.common(404,
        // "") and 503 gives common(503, "").
        return if (statusCode in 400..599) {
            Result.error(
                TicketingError.common(
                    code = statusCode,
                    message = "",
                ),
            )
        } else {
            // A status outside 400..599, such as a 3xx that still raised the exception, has no
            // code of its own and is reported as InternalError with the text "Unknown error".
            Result.error(
                TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    message = "Unknown error",
                ),
            )
        }
    } catch (e: Throwable) {
        // Catch-all clause. Anything not matched above, including a failure while building the
        // request URL, is logged and turned into InternalError.
        belteriaLogger.error(e) { "Unknown error" }

        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = "Unknown error",
            ),
        )
    }
}


// The personalization module's call that deletes a saved external product
// from the server and turns the reply into a result.


// Nested objects that hold the HTTP calls of the ticketing modules.



// Maps a failed request to the matching ticketing error.
internal suspend inline fun <reified T> Throwable.handleResponse(): Result<T> {

    // Maps an exception that the caller has already caught; no body is decoded, and T only fixes
    // the type of the returned Result. The when branches are tested from top to bottom, so the
    // timeout branches must stay above the IOException branch, which would also match them.
    return when (this) {

        is kotlinx.serialization.SerializationException -> {
            // The kotlinx serialization exception is tested first. It shares no supertype with the
            // Ktor network exceptions below, so its position does not shadow them.
            belteriaLogger.error(this){ "Serialization request." }
            // Treated as a reply that does not match the expected model, under the ticketing
            // InvalidResponse code with an empty message.
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        }

        is SocketTimeoutException -> {
            belteriaLogger.error(this){ "SocketTimeoutException request." }
            // Socket, connect and request timeouts all collapse to RequestTimeOut, the same
            // mapping the catch chains elsewhere in this file use.
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        }

        is ConnectTimeoutException -> {
            belteriaLogger.error(this) { "ConnectTimeoutException request." }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        }

        is HttpRequestTimeoutException -> {
            belteriaLogger.error(this) { "HttpRequestTimeoutException request." }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        }

        is IOException -> {
            // Only I/O exceptions that are not timeouts reach this branch, because the timeout
            // branches above match first. They are reported as a missing connection.
            belteriaLogger.error(this) { "IOException request." }
            Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
        }

        is io.ktor.serialization.JsonConvertException -> {
            belteriaLogger.error(this) { "JsonConvertException request." }
            // Decoding through ContentNegotiation failed. The fully qualified name is the same
            // JsonConvertException class that the imports refer to.
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        }

        is ResponseException -> {
            // This branch writes no log line. Only the status decides the error, for example 500
            // gives common(500, ""), while 301 gives InternalError.
            if (this.response.status.value in 400..599){
                // Uses an explicit return inside the when branch. The result is the same as
                // yielding the value, because the when is itself the returned expression.
                return Result.error(TicketingError.common(this.response.status.value, ""))
            } else {
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        else -> {
            // Any other throwable, for example a NullPointerException during request setup,
            // becomes InternalError with the text "Unknown error".
            belteriaLogger.error(this){ "Unknown error." }
            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }
    }
}

/**
 * Decodes the body as T and applies the IResponse error check, but catches nothing. A decoding or
 * transport exception escapes to the caller, which is why requestQuotaTickets and
 * requestTicketType wrap their calls in their own try.
 */
internal suspend inline fun <reified T> HttpResponse.handleResponse(): Result<T> {
    // The when subject binds the decoded value once. The IResponse branch returns a failure when
    // error is set and otherwise falls back through the Elvis to success.
    return when (val ret = body<T>()) {
        is IResponse -> ret.error?.let { error ->
            Result.error(
                TicketingError(
                    error.messageID,
                    error.message
                )
            )
        } ?: Result.success(ret)
        else -> Result.success(ret)
    }
}


/**
 * Runs a request and maps its response and any failure to a [Result] carrying a [TicketingError].
 * A response that reports an error of its own becomes a failure as well.
 */
internal inline fun <T> handleBody(call: () -> T): Result<T> {
    // Because handleBody is inline, the lambda is pasted into its suspend caller and may call
    // suspending Ktor functions, even though handleBody itself is not suspend. Any exception from
    // those calls is caught by the clauses below.
    try {
        // call must return the decoded model, not the HttpResponse. An HttpResponse would become
        // T, skip the IResponse check and hand an unread response to the caller.
        val response = call()
        if (response is IResponse) {
            // A server error inside a 2xx reply wins over the data; the return inside let exits
            // handleBody with the failure.
            response.error?.let { error ->
                return Result.error(TicketingError(error.messageID, error.message))
            }
        }
        return Result.success(response)
    } catch (error: SocketTimeoutException) {
        // Same sorting as the method-based handleResponse above: the three timeouts first, then
        // generic I/O, then decoding, HTTP status and everything else.
        belteriaLogger.error(error) { "Socket timeout" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (error: ConnectTimeoutException) {
        belteriaLogger.error(error) { "Connect timeout" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (error: HttpRequestTimeoutException) {
        belteriaLogger.error(error) { "Request timeout" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (error: IOException) {
        belteriaLogger.error(error) { "Network error" }
        // Any I/O failure that is not a timeout ends up here, reported with the common
        // NoInternetConnection code.
        return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
    } catch (error: JsonConvertException) {
        belteriaLogger.error(error) { "Failed to convert response" }
        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                message = ""
            )
        )
    } catch (error: SerializationException) {
        belteriaLogger.error(error) { "Failed to deserialize response" }
        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InvalidResponse.code,
                message = ""
            )
        )
    } catch (error: ResponseException) {
        // The status from 400 to 599 is passed on unchanged as a common code, for example 401
        // reaches the caller as code 401. Other statuses become InternalError.
        return when (error.response.status.value) {
            in 400..599 -> Result.error(TicketingError.common(error.response.status.value, ""))
            else -> Result.error(
                TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    message = "Unknown error"
                )
            )
        }
    } catch (error: Throwable) {
        // Last resort for exceptions of any other type, logged before being mapped to
        // InternalError.
        belteriaLogger.error(error) { "Unknown error" }
        return Result.error(
            TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = "Unknown error"
            )
        )
    }
}


// <editor-fold desc="EXTRAS">
private const val socketTimeoutMessage = "Response Error: Socket Timeout Exception"
/**
 * These private texts are used only as log messages in requestCheckDeleteDependencies. They never
 * reach a TicketingError, whose messages stay empty or read "Unknown error".
 */
private const val connectTimeoutMessage = "Response Error: Connect Timeout Exception"
private const val requestTimeoutMessage = "Response Error: Http Request Timeout Exception"
private const val ioExceptionMessage = "Response Error: IOException"
private const val jsonConvertMessage = "Response Error: Failed to convert json to model class"
private const val serializationMessage = "Response Error: Failed to serialize json"
private const val unknownErrorMessage = "Response Error: Unknown error"
// </editor-fold>


/**
 * HTTP function collection
 * */


// Order-detail request of the ticket shop: performs the call, decodes the order
// and maps each failure to a result.


internal val belteriaLogger: Logger by lazy {
    // Created on the first access and then reused. Both the client's Logging plugin and the
    // logging error branches of every request function write through this logger named "Ktor".
    net.belteria.common.logger.Logging.logger("Ktor")
}

/**
 * Key that the Logging filter below looks up. A request whose attributes map this key to true is
 * left out of the log. The key is private, so only code in this file can refer to this instance.
 */
private val disableLoggingAttributeKey = AttributeKey<Boolean>("disableLogging")

/**
 * One client is shared by every request function in this file, so its plugins and settings apply
 * to all modules at once. Changing a plugin here changes the behaviour of every call.
 */
val httpClient = HttpClient {
    // Makes Ktor throw a ResponseException subtype for every non-2xx status instead of returning
    // the response. Every ResponseException clause in this file relies on this; without it, an
    // error body would be decoded as if it were data.
    expectSuccess = true
    install(Logging) {
        // Adapter that forwards each line produced by Ktor's Logging plugin to belteriaLogger at
        // debug level.
        logger = object : io.ktor.client.plugins.logging.Logger {
            override fun log(message: String) {
                belteriaLogger.debug { message }
            }
        }
        // HEADERS logs request and response lines with their headers but no bodies, so JSON
        // payloads and multipart uploads do not appear in the log.
        level = LogLevel.HEADERS
        // The Authorization header, which holds the bearer token set by bearerAuth, is masked in
        // the logged headers.
        sanitizeHeader { header -> header == HttpHeaders.Authorization }
        // Requests flagged with disableLoggingAttributeKey are not logged
        filter { it.attributes.getOrNull(disableLoggingAttributeKey) != true }
    }

    // ContentNegotiation applies jsonTicketingParser in both directions. setBody with a model
    // object is encoded as JSON when the request content type is JSON, and body<T>() decodes with
    // it. It throws JsonConvertException when the text does not fit T.
    install(ContentNegotiation) {
        json(jsonTicketingParser)
    }

    install(DefaultRequest) {
        // DefaultRequest adds the header x-belteria-api with value 2.0 to every request sent
        // through this client, including the guest calls that send no bearer token.
        headers.append("x-belteria-api", "2.0")
    }
}

/**
 * Returns null for a success. For a failure, the exception must be the ErrorException built by
 * Result.error, because the cast below throws for any other exception type.
 */
fun <T> Result<T>.errorOrNull(): TicketingError? {
    if (isSuccess)
        return null

    // exceptionOrNull is non-null here, because the isSuccess check above has already returned for
    // successes.
    val e = exceptionOrNull()

    return (e as ErrorException).error
}

/**
 * Unlike errorOrNull, there is no success check. On a successful Result exceptionOrNull() returns
 * null and the cast throws, so call this only after confirming isFailure.
 */
fun <T> Result<T>.error(): TicketingError {
    val e = exceptionOrNull()

    return (e as ErrorException).error
}

/**
 * Result.failure accepts only a Throwable, so the TicketingError travels wrapped in
 * ErrorException. errorOrNull and error() unwrap it again with the matching cast.
 */
fun <T> Result.Companion.error(error: TicketingError): Result<T> {
    return Result.failure(ErrorException(error))
}

internal suspend inline fun <reified T> handleResponse(
    block: () -> HttpResponse
): Result<T> {
    // block runs inside the try, so failures while building the URL or sending the request become
    // error results, not only decoding failures. createGuestOrder and createOrderResult rely on
    // this.
    try {
        val result = block()
        // bodyNullable with typeInfo<T>() decodes through ContentNegotiation into the reified T.
        // The cast then gives the value the static type T for the checks below.
        val body = result.call.bodyNullable(typeInfo<T>()) as T

        // Only IResponse bodies can carry a server error. Others, such as CiBoTicketDetails
        // replies, go straight to success unless they implement IResponse.
        if (body is IResponse) {
            body.error?.let {
                // Example: an error with messageID 5 and message "m" returns a failure carrying
                // code 5 and message "m" through the ticketing constructor, not through
                // TicketingError.common.
                return Result.error(TicketingError(it.messageID, it.message))
            }
        }

        return Result.success(body)
    } catch (e: SocketTimeoutException) {
        // The timeouts precede the IOException clause, because all three are IOException subtypes
        // and would otherwise be reported as NoInternetConnection.
        belteriaLogger.error(e) { "SocketTimeoutException" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (e: ConnectTimeoutException) {
        belteriaLogger.error(e) { "ConnectTimeoutException" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (e: HttpRequestTimeoutException) {
        belteriaLogger.error(e) { "HttpRequestTimeoutException" }
        return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (e: IOException) {
        belteriaLogger.error(e) { "IOException" }
        // Every non-timeout I/O failure maps to NoInternetConnection.
        return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
    } catch (e: io.ktor.serialization.JsonConvertException) {
        belteriaLogger.error(e) { "Failed to deserialize." }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
    } catch (e: SerializationException) {
        belteriaLogger.error(e) { "Failed to deserialize." }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
    } catch (e: ResponseException) {
        // ResponseException writes no log line here. A 404 gives common(404, ""), and a status
        // outside 400..599 falls through to the InternalError return below.
        if (e.response.status.value in 400..599) {
            return Result.error(TicketingError.common(e.response.status.value, ""))
        }
        return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
    } catch (e: Throwable) {
        // Catch-all for every other throwable, logged as "Other Exception" before being mapped to
        // InternalError.
        belteriaLogger.error(e) { "Other Exception" }

        return Result.error(
            TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
        )
    }
}

/**
 * Namespace object with no shared state besides a few private log texts. It groups request
 * functions into nested objects per backend area, and those functions use the file-level
 * httpClient, logger and Result helpers directly.
 */
internal object HTTP {

    /**
     *
     * MODULES
     *
     */

    /**
     * EFA API
     */




    private val socketTimeoutLog = "SocketTimeoutException while handling response"
    /**
     * Private log texts used by activateTicket. The nested TicketShopModule can read them, because
     * nested declarations see the private members of their enclosing object.
     */
    private val connectTimeoutLog = "ConnectTimeoutException while handling response"
    private val requestTimeoutLog = "HttpRequestTimeoutException while handling response"
    private val ioLog = "IOException while handling response"
    private val jsonConvertLog = "JsonConvertException while handling response"
    private val serializationLog = "SerializationException while handling response"
    private val unknownLog = "Throwable while handling response"


    /**
     * Extension property on TicketingError.Companion declared as a member of HTTP, so it resolves
     * only where HTTP is available as a dispatch receiver. Each read builds a new TicketingError
     * with the NoSSLConnection code and the text "Connection problem".
     */
    val TicketingError.Companion.ConnectionSecurityProblem : TicketingError
        get() = TicketingError(CommonErrorCodes.NoSSLConnection.code, "Connection problem" )



    /**
     * Performs the same decoding and IResponse check as the file-level
     * HttpResponse.handleResponse. It catches nothing, so its callers must handle decoding and
     * transport exceptions themselves.
     */
    suspend inline fun <reified T> HttpResponse.handleJustResponse(): Result<T> {
        return when (val ret = body<T>()) {
            is IResponse -> ret.error?.let { error ->
                Result.error(
                    TicketingError(
                        error.messageID,
                        error.message
                    )
                )
            } ?: Result.success(ret)
            else -> Result.success(ret)
        }
    }


    // ticket shop


    /* TicketShopModule */

    object EfaModule {
        // Fetches the municipality list; failures and error responses come back as TicketingError results.
        suspend fun requestMunicipalities(url: String): Result<MunicipalityRequest.Response> = handleBody {
            // The lambda returns the decoded body, and handleBody then checks it for a server
            // error and maps exceptions. Only a URL is given, so no token is sent, as in the other
            // EfaModule calls.
            httpClient.get(url).body<MunicipalityRequest.Response>()
        }

        /**
         * Expression-bodied try: the try block and each catch clause yield a Result directly, so
         * no return statements are needed.
         */
        suspend fun requestMunicipalityStops(url: String): Result<MunicipalityStopsRequest.Response> = try {
            // request with method Get behaves the same as the get helper used in
            // requestMunicipalities.
            val responseBody = httpClient.request(url) {
                method = HttpMethod.Get
            }.body<MunicipalityStopsRequest.Response>()

            // This if has no braces; the else further down belongs to it. In between, the Elvis
            // returns success whenever error is null.
            if (responseBody is IResponse)
                responseBody.error?.let { err ->
                    Result.error(TicketingError(err.messageID, err.message))
                } ?: Result.success(responseBody)
            else
                Result.success(responseBody)
        } catch (e: SocketTimeoutException) {
            // Every clause logs the same tag, so the log separates the failures only by the
            // exception passed along with it.
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: IOException) {
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
        } catch (e: JsonConvertException) {
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: ResponseException) {
            // Example: a 503 becomes TicketingError.common(503, ""), while a status outside
            // 400..599 becomes InternalError with "Unknown error".
            if (e.response.status.value in 400..599) {
                Result.error(TicketingError.common(e.response.status.value, ""))
            } else
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        } catch (e: Throwable) {
            // Any throwable not matched above is logged under the same tag and reported as
            // InternalError.
            belteriaLogger.error(e) { "requestStopsResults" }
            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }

        suspend fun requestProductInstance(
            url: String,
        ): Result<ProductInstanceRequest.Response> {
            // Block-bodied version of the same pattern, in which every path leaves through an
            // explicit return.
            try {
                val response = httpClient.request(url) {
                    method = HttpMethod.Get
                }.body<ProductInstanceRequest.Response>()

                if(response is IResponse) {
                    // The Elvis turns a present error into a failure and otherwise returns
                    // success. The else branch below covers models that cannot carry an error.
                    return response.error?.let {
                        Result.error(TicketingError(it.messageID, it.message))
                    } ?: Result.success(response)
                } else {
                    return Result.success(response)
                }

            } catch (e: HttpRequestTimeoutException) {
                // HttpRequestTimeoutException is tested first here, and the socket types are fully
                // qualified but are the same classes as the imports. None of the three timeouts is
                // a subtype of another, so their order among themselves does not matter; only
                // their place before IOException does.
                belteriaLogger.error(e) { "handleResponse" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: io.ktor.client.network.sockets.SocketTimeoutException) {
                belteriaLogger.error(e) { "handleResponse" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: io.ktor.client.network.sockets.ConnectTimeoutException) {
                belteriaLogger.error(e) { "handleResponse" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // Non-timeout I/O failures, such as a refused connection, map to
                // NoInternetConnection.
                belteriaLogger.error(e) { "handleResponse" }
                return Result.error(
                    TicketingError.common(
                        CommonErrorCodes.NoInternetConnection.code,
                        "",
                    ),
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "handleResponse" }
                // TODO: if the response difers from what is expected from client side. Or some message from server, parse would crash.
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "handleResponse" }
                // TODO: if the response didnt fit from client side. Or some message from server, parse would crash.
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Statuses from 400 to 599 pass through as common codes, for example 429 gives
                // common(429, "").
                if (e.response.status.value in 400..599) {
                    return Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                // Fallback for every other throwable, mapped to InternalError after logging.
                belteriaLogger.error(e) { "handleResponse" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        // Fetches the stop tariff and maps each kind of failure to a ticketing error result.
        suspend fun requestStopTariff(url: String): Result<StopTariffRequest.Response> {
            return try {
                // The declared type of response fixes T for body(), so no type argument is
                // written.
                val response: StopTariffRequest.Response = httpClient.request { url(url); method = HttpMethod.Get }.body()
                // The safe cast yields null for models that are not IResponse, folding the type
                // test and the error read into one null check.
                val error = (response as? IResponse)?.error
                if (error != null) {
                    // Named arguments pass the server's messageID as code and its text as message.
                    Result.error(TicketingError(code = error.messageID, message = error.message))
                } else {
                    Result.success(response)
                }
            } catch (ex: SocketTimeoutException) {
                // The timeout clauses precede IOException, their common supertype, so each timeout
                // keeps the RequestTimeOut code.
                belteriaLogger.error(ex) { "Socket timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Connect timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "No internet connection" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(code = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(code = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (ex: ResponseException) {
                // when on the status: the 400..599 branch is taken for client and server errors,
                // and else covers anything else that was thrown as ResponseException.
                when (ex.response.status.value) {
                    in 400..599 -> Result.error(TicketingError.common(ex.response.status.value, ""))
                    else -> Result.error(TicketingError(message = "Unknown error", code = TicketingErrorCodes.InternalError.code))
                }
            } catch (ex: Throwable) {
                // Everything not matched above becomes InternalError with "Unknown error".
                belteriaLogger.error(ex) { "Unknown error" }
                Result.error(
                    TicketingError(
                        message = "Unknown error",
                        code = TicketingErrorCodes.InternalError.code,
                    ),
                )
            }
        }

        suspend fun requestStopZone(
            url: String,
        ): Result<StopZoneRequest.Response> =
            try {
                // Decoding runs inside the try before let, so a malformed reply throws before the
                // IResponse check and lands in the single catch below.
                httpClient
                    .get(url)
                    .body<StopZoneRequest.Response>()
                    .let { response ->
                        if (response is IResponse) {
                            // error is copied to a local so the null check can smart-cast it; a
                            // property declared in an interface cannot be smart-cast after a
                            // check.
                            val error = response.error
                            if (error != null) {
                                Result.error(
                                    TicketingError(error.messageID, error.message),
                                )
                            } else {
                                Result.success(response)
                            }
                        } else {
                            Result.success(response)
                        }
                    }
            } catch (throwable: Throwable) {
                // Maps each kind of request failure to a ticketing error
                when (throwable) {
                    is SocketTimeoutException -> {
                        // Within this when, branches are tested in order, so the timeout branches
                        // must stay above the IOException branch that would also match them.
                        belteriaLogger.error(throwable) { "Socket timeout" }
                        val error = TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                        Result.error(error)
                    }

                    is ConnectTimeoutException -> {
                        belteriaLogger.error(throwable) { "Connect timeout" }
                        val error = TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                        Result.error(error)
                    }

                    is HttpRequestTimeoutException -> {
                        belteriaLogger.error(throwable) { "Request timeout" }
                        val error = TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                        Result.error(error)
                    }

                    is IOException -> {
                        // Only non-timeout I/O failures reach this branch, reported as
                        // NoInternetConnection.
                        belteriaLogger.error(throwable) { "No internet connection" }
                        val error = TicketingError.common(CommonErrorCodes.NoInternetConnection.code, "")
                        Result.error(error)
                    }

                    is JsonConvertException -> {
                        belteriaLogger.error(throwable) { "Invalid JSON response" }
                        val error = TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                        Result.error(error)
                    }

                    is SerializationException -> {
                        belteriaLogger.error(throwable) { "Serialization failed" }
                        val error = TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                        Result.error(error)
                    }

                    is ResponseException -> {
                        // Example: a 429 gives statusCode 429 and a common error with code 429. A
                        // status outside 400..599 takes the else branch and becomes InternalError.
                        val statusCode = throwable.response.status.value
                        if (statusCode in 400..599) {
                            val error = TicketingError.common(throwable.response.status.value, "")
                            Result.error(error)
                        } else {
                            val error =
                                TicketingError(
                                    TicketingErrorCodes.InternalError.code,
                                    "Unknown error",
                                )
                            Result.error(error)
                        }
                    }

                    else -> {
                        // Any remaining throwable is logged and wrapped as InternalError.
                        belteriaLogger.error(throwable) { "Unknown error" }
                        val error =
                            TicketingError(
                                TicketingErrorCodes.InternalError.code,
                                "Unknown error",
                            )
                        Result.error(error)
                    }
                }
            }

        // Requests the tariff area from the given URL and maps each failure to a ticketing error.
        suspend fun requestTariffArea(url: String): Result<TariffAreaRequest.Response> {
            return try {
                // Decoding into TariffAreaRequest.Response happens inside the try, so transport
                // failures and JSON failures both reach the clauses below.
                val response = httpClient.get {
                    url(url)
                }.body<TariffAreaRequest.Response>()

                if (response is IResponse) {
                    // A present error becomes the failure; the Elvis returns success when error is
                    // null.
                    response.error?.let {
                        Result.error(
                            TicketingError(it.messageID, it.message)
                        )
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException) {
                // The timeouts are caught before IOException, their supertype, so none of them is
                // reported as NoInternetConnection.
                belteriaLogger.error(e) { "Socket timed out." }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connection timed out." }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timed out." }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: IOException) {
                belteriaLogger.error(e) { "No internet connection." }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid response." }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch(e: SerializationException) {
                // A SerializationException thrown directly by kotlinx.serialization rather than
                // wrapped by Ktor is caught here, with the same InvalidResponse result.
                belteriaLogger.error(e) { "Could not deserialize response." }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Map HTTP error statuses to common errors
                if (e.response.status.value in 400..599) {
                    // Example: a 500 gives common(500, ""), while any other status becomes
                    // InternalError.
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error." }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        suspend fun requestTariffScope(url: String): Result<TariffScopeRequest.Response> {
            return try {
                // The named argument urlString selects the String overload of url, which parses
                // the full address into the builder.
                val response = httpClient.get {
                    url(urlString = url)
                }.body<TariffScopeRequest.Response>()

                if (response is IResponse) {
                    // response.error is read again with !! below, because an interface property
                    // cannot be smart-cast after a null check.
                    if (response.error != null) {
                        Result.error(
                            TicketingError(
                                response.error!!.messageID,
                                response.error!!.message
                            )
                        )
                    } else {
                        Result.success(response)
                    }
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException) {
                // These clauses log with an empty message, so only the exception attached to the
                // log entry identifies the failure.
                belteriaLogger.error(e) { "" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "" }
                Result.error(TicketingError(code = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "" }
                Result.error(TicketingError(code = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (e: ResponseException) {
                // Statuses 400 to 599 map to common codes; the spaces in 400 .. 599 do not change
                // the range.
                if (e.response.status.value in 400 .. 599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            code = TicketingErrorCodes.InternalError.code,
                            message = "Unknown error"
                        )
                    )
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "" }

                Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InternalError.code,
                        message = "Unknown error"
                    )
                )
            }
        }

        // Fetches ticket details and maps each failure to a ticketing error.
        suspend fun requestTicketDetails(url: String): Result<TicketDetailsRequest.Response> =
            runCatching {
                // runCatching turns any exception from sending or decoding into a failed outer
                // Result. The block itself returns the inner ticketing Result, so the value is a
                // Result of a Result until getOrElse unwraps it.
                httpClient.request {
                    url(url)
                    method = HttpMethod.Get
                }.body<TicketDetailsRequest.Response>().run {
                    // An error returned inside the response body turns into a failed result
                    val responseError = (this as? IResponse)?.error
                    // Example: an error with messageID 9 yields a failure with code 9. Without an
                    // error, or for models that are not IResponse, the decoded body is returned as
                    // success.
                    if (responseError == null) {
                        Result.success(this)
                    } else {
                        Result.error(
                            TicketingError(
                                responseError.messageID,
                                responseError.message
                            )
                        )
                    }
                }
            }.getOrElse {
                // getOrElse returns the inner Result on success and otherwise maps the caught
                // exception. ConnectTimeoutException is tested before SocketTimeoutException,
                // which is harmless because neither is a subtype of the other; both stay above
                // IOException.
                when (it) {
                    is ConnectTimeoutException -> {
                        belteriaLogger.error(it) { "Connect timeout" }
                        Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
                    }

                    is SocketTimeoutException -> {
                        belteriaLogger.error(it) { "Socket timeout" }
                        Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
                    }

                    is HttpRequestTimeoutException -> {
                        belteriaLogger.error(it) { "Request timeout" }
                        Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
                    }

                    is IOException -> {
                        // Only non-timeout I/O failures arrive here and become
                        // NoInternetConnection.
                        belteriaLogger.error(it) { "No internet connection" }
                        Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
                    }

                    is JsonConvertException -> {
                        belteriaLogger.error(it) { "Could not convert response" }
                        Result.error(
                            TicketingError(
                                TicketingErrorCodes.InvalidResponse.code,
                                ""
                            )
                        )
                    }

                    is SerializationException -> {
                        belteriaLogger.error(it) { "Could not deserialize response" }
                        Result.error(
                            TicketingError(
                                TicketingErrorCodes.InvalidResponse.code,
                                ""
                            )
                        )
                    }

                    is ResponseException -> {
                        // 4xx and 5xx statuses become common codes; other statuses become
                        // InternalError.
                        if (it.response.status.value in 400..599) {
                            Result.error(TicketingError.common(it.response.status.value, ""))
                        } else {
                            Result.error(
                                TicketingError(
                                    TicketingErrorCodes.InternalError.code,
                                    "Unknown error"
                                )
                            )
                        }
                    }

                    else -> {
                        // Every other exception becomes InternalError after logging.
                        belteriaLogger.error(it) { "Unknown error" }
                        Result.error(
                            TicketingError(
                                TicketingErrorCodes.InternalError.code,
                                "Unknown error"
                            )
                        )
                    }
                }
            }

        suspend fun requestTicketProduct(url: String): Result<TicketProductRequest.Response> {
            return try {
                // The explicit type on response lets body() infer its type argument.
                val response: TicketProductRequest.Response = httpClient
                    .request {
                        url(url)
                        method = HttpMethod.Get
                    }.body()
                // Only IResponse models are checked for a server error; others return success
                // directly.
                if (response is IResponse) {
                    response.error?.let { responseError ->
                        Result.error(TicketingError(code = responseError.messageID, message = responseError.message))
                    } ?: Result.success(response)
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException) {
                // Each log line adds the exception message and simple class name, for example
                // "SocketTimeoutException: Read timed out (SocketTimeoutException)".
                belteriaLogger.error(e) { "SocketTimeoutException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "ConnectTimeoutException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "HttpRequestTimeoutException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IOException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JsonConvertException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError(code = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException: ${e.message} (${e::class.java.simpleName})" }
                Result.error(TicketingError(code = TicketingErrorCodes.InvalidResponse.code, message = ""))
            } catch (e: ResponseException) {
                // Only 4xx and 5xx statuses are passed on as common errors
                val status = e.response.status.value
                // 400 until 600 excludes 600, so it covers the same statuses as the 400..599
                // ranges elsewhere; 600 itself would become InternalError.
                if (status in 400 until 600) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(code = TicketingErrorCodes.InternalError.code, message = "Unknown error"))
                }
            } catch (t: Throwable) {
                // Catch-all for anything not matched above, logged with its message and class
                // name.
                belteriaLogger.error(t) { "Throwable: ${t.message} (${t::class.java.simpleName})" }
                Result.error(TicketingError(code = TicketingErrorCodes.InternalError.code, message = "Unknown error"))
            }
        }

        suspend fun requestTicketType(url: String): Result<TicketTypeRequest.Response> {
            return try {
                // The inner return leaves the function with the Result from
                // HttpResponse.handleResponse, whose T is inferred from the declared return type.
                // That extension catches nothing, so exceptions from get or decoding fall to the
                // clauses below.
                return httpClient.get(url).handleResponse()
            } catch (ex: HttpRequestTimeoutException) {
                // HttpRequestTimeoutException is caught first here. The three timeout types are
                // unrelated to each other, so only their position above IOException matters.
                belteriaLogger.error(ex) { "request time out" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "connection time out" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: SocketTimeoutException) {
                belteriaLogger.error(ex) { "socket time out" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "no internet connection" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: SerializationException) {
                // SerializationException is caught before JsonConvertException here. The two types
                // are unrelated, so their order between themselves changes nothing.
                belteriaLogger.error(ex) { "could not deserialize response object" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "could not convert JSON to object" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // Example: a 403 gives common(403, ""), and a status outside 400..599 gives
                // InternalError.
                if (ex.response.status.value in 400..599) {
                    Result.error(TicketingError.common(ex.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (throwable: Throwable) {
                belteriaLogger.error(throwable) { "unknown throwable" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        suspend fun requestRelationOrigDest(
            url: String,
        ): Result<RelationsForOrigDestResponse> {
            try {
                // The HttpResponse is kept separately and decoded on the next step, so an
                // exception from decoding is still inside the try.
                val response = httpClient.get(url)

                // A response that carries an error object is reported as a failure
                val res = response.body<RelationsForOrigDestResponse>().also { it ->
                    (it as? IResponse)?.error?.let { error ->
                        return Result.error(TicketingError(error.messageID, error.message))
                    }
                }

                // Reached only when also found no error, or when the body is not IResponse.
                return Result.success(res)
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Http_Request_TimeOut" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect_TimeOut" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket_TimeOut" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IOException" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            }catch (e : JsonConvertException){
                belteriaLogger.error(e) { "JsonConvertException" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Each when branch returns on its own; a 502 returns common(502, "").
                when (e.response.status.value) {
                    in 400..599 -> return Result.error(TicketingError.common(e.response.status.value, ""))
                    else -> return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Throwable" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

    }

    /**
     * Its one request sends a raw text body instead of JSON.
     */
    object GisModule {
        // Posts the body as plain text to the given URL and maps the response or its failures to a Result.
        suspend fun requestGisMapObjects(body: String, fullUrl: String): Result<GisWFSRequest.Response> {
            try {
                // The caller's string is sent with a text/plain content type rather than JSON, to
                // the full URL given by the caller, with no token.
                val response = httpClient.post(fullUrl) {
                    contentType(ContentType.Text.Plain)
                    setBody(body)
                }
                // response.call.body() decodes the reply into GisWFSRequest.Response through
                // ContentNegotiation, even though the request itself was plain text.
                val json: GisWFSRequest.Response = response.call.body()
                // Early exit for models that cannot carry an error; past this line json is
                // smart-cast to IResponse.
                if (json !is IResponse) return Result.success(json)
                json.error?.let {
                    return Result.error(TicketingError(it.messageID, it.message))
                }
                return Result.success(json)
            } catch (t: HttpRequestTimeoutException) {
                // The timeout clauses precede IOException, which is the supertype of all three.
                belteriaLogger.error(t) { "Request timed out" }
                return Result.error(
                        TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (t: ConnectTimeoutException) {
                belteriaLogger.error(t) { "Connection timed out" }
                return Result.error(
                        TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (t: SocketTimeoutException) {
                belteriaLogger.error(t) { "Socket timed out" }
                return Result.error(
                        TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (t: IOException) {
                belteriaLogger.error(t) { "Network error" }
                return Result.error(
                        TicketingError.common(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (t: JsonConvertException) {
                belteriaLogger.error(t) { "Invalid JSON response" }
                return Result.error(
                        TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (t: SerializationException) {
                belteriaLogger.error(t) { "Response could not be deserialized" }
                return Result.error(
                        TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (t: ResponseException) {
                // Picks the error inside Result.error: 400..599 keep the status as a common code,
                // anything else becomes InternalError.
                return Result.error(
                        if (t.response.status.value in 400..599)
                            TicketingError.common(t.response.status.value, "")
                        else
                            TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            } catch (t: Throwable) {
                // Every other throwable is logged and mapped to InternalError.
                belteriaLogger.error(t) { "Unknown error" }
                return Result.error(
                        TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

    }

    /**
     * Groups the identity calls; its request uses the method-and-URL overload of handleResponse.
     */
    object IdentityModule {
        suspend fun requestFederatedActivationAuthorities(
            baseUrl: String,
            accessToken: String,
        ): Result<List<FederatedActivationAuthority>> {
            return handleResponse(
                HttpMethod.Get,
                "$baseUrl/GetAuthorities",
                accessToken,
            )
        }

    }

    /**
     * Calls under the personalization base URL; every request in this object sends the bearer
     * token.
     */
    object PersonalizationModule {
        // Sends a DELETE request and maps the response body or any failure to a Result.
        suspend fun deleteFavouriteProduct(fullUrl: String, accessToken:String): Result<String> {
            return try {
                // DELETE to the full URL given by the caller, carrying the bearer token.
                val response: HttpResponse = httpClient.delete {
                        url(fullUrl)
                        bearerAuth(accessToken)
                }
                // The reply is read as text and becomes the success value unchanged.
                val data = response.body<String>()
                // Widening to Any lets the compiler accept an is IResponse test on a value whose
                // static type is String.
                val body: Any = data
                if (body is IResponse) {
                    body.error?.let { error ->
                        Result.error(TicketingError(error.messageID,error.message))
                    } ?: run {
                        Result.success(data)

                    }
                } else {
                    Result.success(data)
                }
            } catch (e: SocketTimeoutException) {
                // The timeouts are caught before IOException, their supertype, so each keeps the
                // RequestTimeOut code.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IO error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JSON conversion error" }
                Result.error(
                    TicketingError(
                        message = "",
                        code = TicketingErrorCodes.InvalidResponse.code
                    )
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                Result.error(
                    TicketingError(
                        message = "",
                        code = TicketingErrorCodes.InvalidResponse.code
                    )
                )
            } catch (e: ResponseException) {
                // This clause returns explicitly, while the neighbouring clauses yield their value
                // to the outer return try.
                return if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value,""))
                } else {
                    Result.error(
                        TicketingError(
                            message = "Unknown error",
                            code = TicketingErrorCodes.InternalError.code
                        )
                    )
                }
            } catch (e: Throwable) {
                // Catch-all for any other throwable, logged and mapped to InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                Result .error(
                    TicketingError(
                        message = "Unknown error",
                        code = TicketingErrorCodes.InternalError.code
                    )
                )
            }
        }

        suspend fun deleteSavedExternalProduct(
            fullUrl: String,
            accessToken: String
        ): Result<String> {
            return try {
                // request with method Delete builds the same kind of call as the delete helper in
                // deleteFavouriteProduct.
                httpClient.request {
                    url(fullUrl)
                    bearerAuth(accessToken)
                    method = HttpMethod.Delete
                }.run {
                    // Inside run the HttpResponse is the receiver, so body<String>() reads this
                    // response's text.
                    val str = body<String>()
                    // Replies that carry an error object are turned into a failure
                    val reply: Any = str
                    if (reply is IResponse) {
                        val error = reply.error
                        // A null error gives success with the text; otherwise the server's
                        // messageID and message form the failure.
                        if (error == null) Result.success(str)
                        else Result.error(
                            TicketingError(error.messageID, error.message)
                        )
                    } else {
                        Result.success(str)
                    }
                }
            } catch (ex: SocketTimeoutException) {
                // Same sorting as deleteFavouriteProduct: timeouts first, then generic I/O,
                // decoding, HTTP status and the catch-all.
                belteriaLogger.error(ex) { "Socket timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Connect timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "Network error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // Statuses 400 to 599 keep their value as a common code; others become
                // InternalError.
                if (ex.response.status.value in 400..599)
                    Result.error(TicketingError.common(ex.response.status.value, ""))
                else
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (ex: Throwable) {
                belteriaLogger.error(ex) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        suspend fun requestFavouriteProducts(
            baseUrl: String,
            accessToken: String
        ): Result<GetFavouriteProductsRequest.Response> {
            // handleBody supplies the IResponse check and the exception mapping; the lambda only
            // builds the GET and decodes the reply.
            return handleBody {
                // load favourite products
                httpClient.request {
                    // The OData query asks for tickets with Usage 0, oldest Created first,
                    // starting at offset 0, with a total count. The backslash escapes stop Kotlin
                    // from reading $count, $filter, $orderby and $skip as string templates.
                    url(
                        UrlHelper.concat(
                            baseUrl,
                            "/OData/Ticket/?\$count=true&\$filter=(Usage eq 0)&\$orderby=Created asc&\$skip=0"
                        )
                    )
                    bearerAuth(accessToken)
                    method = HttpMethod.Get
                }.body<GetFavouriteProductsRequest.Response>()
            }
        }

        /**
         * Same OData resource as requestFavouriteProducts, but filtered to Usage 2, with
         * TicketProperty expanded and newest first. Its path has no leading slash, unlike the
         * favourite-products path; both are joined with UrlHelper.concat.
         */
        suspend fun requestSavedExternalProducts(baseUrl: String, accessToken: String): Result<GetFavouriteProductsRequest.Response> = handleBody {
            val requestUrl = UrlHelper.concat(
                baseUrl,
                "OData/Ticket/?\$expand=TicketProperty&\$count=true&\$filter=(Usage eq 2)&\$orderby=Created desc&\$skip=0"
            )
            val httpResponse = httpClient.request {
                url(requestUrl)
                bearerAuth(accessToken)
                method = HttpMethod.Get
            }
            // The decoded model is the lambda's result, so handleBody checks it for a server
            // error.
            httpResponse.body<GetFavouriteProductsRequest.Response>()
        }

        suspend fun requestTicketEntitlements(
            fullUrl: String,
            accessToken: String,
        ): Result<GetTicketEntitlementsRequest.Response> {
            // The block form of handleResponse runs the GET inside its own try. map runs only on
            // success and passes a failure through unchanged.
            return handleResponse<GetTicketEntitlementsRequest.Response> {
                httpClient.get {
                    url(fullUrl)
                    bearerAuth(accessToken)
                }
            }.map { response ->
                response.copy(
                    entitlements = response.entitlements.map { entitlement ->
                        // Merge the single document and all non-empty entitlement documents into one list
                        val documents = mutableListOf<String>()
                        // Example: document "a" with entitlementDocument entries "" and "b" gives
                        // documents ["a", "b"]. The single document comes first, the list follows
                        // in its order, and empty strings are dropped. A null or empty list adds
                        // nothing.
                        if (!entitlement.document.isNullOrEmpty()) documents.add(entitlement.document)

                        if (!entitlement.entitlementDocument.isNullOrEmpty()) {
                            entitlement.entitlementDocument.forEach { document ->
                                if (document.document.isNotEmpty()) documents.add(document.document)
                            }
                        }

                        // copy keeps every other entitlement field and replaces only documents;
                        // the outer copy likewise replaces only the entitlements list.
                        entitlement.copy(
                            documents = documents,
                        )
                    }
                )
            }
        }

        suspend fun requestTicketPermissions(
            baseUrl: String,
            accessToken: String
        ): Result<GetTicketEntitlementsRequest.Response> {

            return try {
                // The OData query expands the related Ticket and selects only the listed
                // entitlement fields. Unlike requestTicketEntitlements, this call returns the
                // entitlements without building a documents list.
                val ticketUrl = UrlHelper.concat(
                    baseUrl,
                    "/OData/TicketEntitlement/?\$expand=Ticket&\$select=ID,UserID,Created,Annotation,EligibleUntil,EligibleFrom,Approved,Usage,Status"
                )

                // prepareGet builds an unsent statement. execute() without a block sends it, and
                // call.body() then decodes the reply into the declared type.
                val response: GetTicketEntitlementsRequest.Response = httpClient
                    .prepareGet {
                        url(ticketUrl)
                        bearerAuth(accessToken)
                    }.execute().call.body()


                // Only IResponse models are checked; a present error becomes the failure, and
                // otherwise the decoded reply is the success.
                if (response is IResponse) {
                    val responseError: ResponseError? = response.error
                    if (responseError != null) {
                        Result.error(
                            TicketingError(
                                responseError.messageID,
                                responseError.message
                            )
                        )
                    } else {
                        Result.success(response)
                    }
                } else {
                    Result.success(response)
                }

            } catch (e: SocketTimeoutException) {
                // The timeout clauses precede IOException so that none of them is reported as a
                // missing connection.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (e: IOException) {
                belteriaLogger.error(e) { "I/O error" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JSON conversion failed" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization failed" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (e: ResponseException) {
                // 4xx and 5xx statuses become common codes; anything else becomes InternalError.
                return if (e.response.status.value in 400..599) {
                    Result.error(
                        TicketingError.common(e.response.status.value, "")
                    )
                } else {
                    Result.error(
                        TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                    )
                }
            } catch (e: Throwable) {
                // Any throwable not matched above is logged and returned as InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

        // Posts a ticket property; handleResponse turns response errors and
        // network, timeout and parsing failures into TicketingError results.
        suspend fun saveTicketProperty(
            body: TicketProperty,
            baseUrl: String,
            accessToken: String
        ): Result<TicketProperty> = handleBody {

            // The property is posted as JSON, and the caller receives the decoded reply, not the
            // object it passed in.
            val urlString = UrlHelper.concat(baseUrl, "OData/TicketProperty")

            httpClient.post(urlString) {
                contentType(ContentType.Application.Json)
                setBody(body)
                bearerAuth(accessToken)
            }.body<TicketProperty>()
        }

        /**
         * Calls 'OData/Ticket' (POST) to save a purchased product and returns the product entry from the response.
         */
        suspend fun saveExternalProduct(
            body: PersonalizationTicket?,
            baseUrl: String,
            accessToken :String
        ): Result<PersonalizationTicket> {
            return try {
                // Posts the ticket as JSON to OData/Ticket; saveFavouriteProduct sends the same
                // request to the same path.
                val response = httpClient.post(UrlHelper.concat(baseUrl, "OData/Ticket")) {
                    contentType(ContentType.Application.Json)

                    // body is nullable here, and setBody receives it with its nullable declared
                    // type.
                    setBody(body)
                    bearerAuth(accessToken)

                }.body<PersonalizationTicket>()

                // A response carrying an error is turned into a failure
                val error: ResponseError? = (response as? IResponse)?.error
                // Models that are not IResponse give a null error and so succeed.
                if (error != null) {
                    Result.error(TicketingError(error.messageID, error.message))
                } else {
                    Result.success(response)
                }


            } catch (e: SocketTimeoutException) {
                // Each timeout is caught ahead of IOException, their common supertype.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "Network error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid JSON response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Response could not be deserialized" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
               // Example: a 409 gives common(409, ""), and statuses outside 400..599 give
               // InternalError.
               if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                // Catch-all for every other throwable, logged and mapped to InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }

        }

        suspend fun saveFavouriteProduct(
            body: PersonalizationTicket?,
            baseUrl: String,
            accessToken: String,
        ): Result<PersonalizationTicket> {
            return try {
                val response = httpClient.post(UrlHelper.concat(baseUrl, "OData/Ticket")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                // The reply is decoded as PersonalizationTicket before the error check below.
                val result = response.body<PersonalizationTicket>()
                // The && test reads error only for IResponse models. The !! on each later read
                // asserts it again, because an interface property cannot be smart-cast.
                if (result is IResponse && result.error != null) {
                    return Result.error(TicketingError(result.error!!.messageID, result.error!!.message))
                }
                Result.success(result)
            } catch (ex: SocketTimeoutException) {
                // The timeout clauses stay above IOException, which would otherwise catch them
                // first.
                belteriaLogger.error(ex) { "Socket timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Connect timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "No internet connection" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // Statuses from 400 to 599 return as common codes; any other status falls to the
                // InternalError return on the next line.
                if (ex.response.status.value in 400..599) {
                    return Result.error(TicketingError.common(ex.response.status.value, ""))
                }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (ex: Throwable) {
                belteriaLogger.error(ex) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Tells the detekt linter to accept the catch of Throwable at the end of this function.
         */
        @Suppress("TooGenericExceptionCaught")
        suspend fun uploadTicketEntitlement(
            uploadData: EntitlementUploadData,
            baseUrl: String,
            accessToken: String,
        ): Result<UploadTicketEntitlementImageRequest.Response> {
            try {
                val client = httpClient
                val ticketEntitlementUrl = UrlHelper.concat(baseUrl, "TicketEntitlement")
                // The value built from uploadData is handed to formData, which produces the form
                // parts. MultiPartFormDataContent then carries the multipart/form-data type with
                // its boundary, which is why no contentType call is made below.
                val imageData = EntitlementFormData(uploadData)
                val multipartData = MultiPartFormDataContent(formData(imageData))

                // POST to TicketEntitlement with the bearer token and the multipart body.
                val response: HttpResponse = client.post {
                    url(ticketEntitlementUrl)
                    bearerAuth(accessToken)
                    setBody(multipartData)
                }

                // The server's reply is decoded as JSON into the upload response model.
                val responseContent = response.body<UploadTicketEntitlementImageRequest.Response>()
                if (responseContent is IResponse) {
                    responseContent.error?.let { responseError ->
                        val error = TicketingError(responseError.messageID, responseError.message)
                        return Result.error(error)
                    }
                }

                return Result.success(responseContent)
            } catch (e: SocketTimeoutException) {
                // Timeouts are caught ahead of the general IOException clause.
                belteriaLogger.error(e) { "socket timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "connection timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "request timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "io exception" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "invalid response from server" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "invalid response from server" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // statusCode decides the mapping: 400 to 599 keep the status, any other status
                // becomes InternalError.
                val statusCode = e.response.status.value
                if (statusCode in 400..599) {
                    return Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                // Anything else is logged and reported as InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

    }

    /**
     * Holds the product-list request; it sends no token.
     */
    object ProductListModule {
        suspend fun requestProductList(fullUrl: String?): Result<ProductListRequest.Response> {
            // The URL is logged before the cache suffix is added, so the log shows the address
            // exactly as the caller passed it.
            belteriaLogger.debug { "requesting product list with url: $fullUrl" }
            try {
                // The seconds suffix keeps caches from serving an old product list
                val url = "$fullUrl?_${DateTime().secondsSince1970}"
                // The request stores true under an attribute key named disableLogging, the same
                // name used by the key that the client's Logging filter checks.
                val response = httpClient.get(url) {
                    attributes.put(AttributeKey("disableLogging"), true)
                }
                // The product list is decoded into ProductListRequest.Response, then checked for a
                // server error.
                val responseBody = response.body<ProductListRequest.Response>()

                if (responseBody is IResponse) {
                    val error = responseBody.error
                    if (error != null) {
                        return Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )
                    }
                }
                return Result.success(responseBody)
            } catch (exception: SocketTimeoutException) {
                // The timeout clauses precede IOException, their common supertype.
                belteriaLogger.error(exception) { "socket timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: ConnectTimeoutException) {
                belteriaLogger.error(exception) { "connect timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: HttpRequestTimeoutException) {
                belteriaLogger.error(exception) { "request timeout" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: IOException) {
                belteriaLogger.error(exception) { "no internet connection" }
                return Result.error(
                    TicketingError.common(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (exception: JsonConvertException) {
                belteriaLogger.error(exception) { "invalid response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: SerializationException) {
                belteriaLogger.error(exception) { "invalid response" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: ResponseException) {
                // 4xx and 5xx statuses keep their value as a common code; other statuses become
                // InternalError.
                return if (exception.response.status.value in 400..599) {
                    Result.error(TicketingError.common(exception.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (exception: Throwable) {
                // Catch-all for every other throwable.
                belteriaLogger.error(exception) { "unknown error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

    }

    /**
     * Shop, payment and homezone calls. Most of them send the bearer token; the guest order calls
     * do not.
     */
    object TicketShopModule {
        suspend fun activateTicket(
            body: ActivateTicketRequest.Payload?,
            accessToken: String,
            baseUrl: String,
        ): Result<ActivateTicketRequest.Response> = try {
            // The return inside let exits activateTicket directly with an error result. Otherwise
            // let yields the success, so response holds a Result, not the decoded model.
            val response = httpClient
                .post {
                    url(UrlHelper.concat(baseUrl, "Shop/Activation"))
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                .body<ActivateTicketRequest.Response>().let {
                    if (it is IResponse) {
                        it.error?.let { error ->
                            return Result.error(
                                TicketingError(
                                    code = error.messageID,
                                    message = error.message
                                )
                            )
                        }
                    }
                    Result.success(it)
                }

            response
        } catch (e: SocketTimeoutException) {
            // Uses the HTTP object's private log texts, which are readable here because nested
            // objects see private members of their enclosing object.
            belteriaLogger.error(e) { socketTimeoutLog }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: ConnectTimeoutException) {
            belteriaLogger.error(e) { connectTimeoutLog }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: HttpRequestTimeoutException) {
            belteriaLogger.error(e) { requestTimeoutLog }
            Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
        } catch (e: IOException) {
            belteriaLogger.error(e) { ioLog }
            Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
        } catch (e: JsonConvertException) {
            belteriaLogger.error(e) { jsonConvertLog }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: SerializationException) {
            belteriaLogger.error(e) { serializationLog }
            Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
        } catch (e: ResponseException) {
            // Statuses 400 to 599 become common codes; everything else becomes InternalError.
            if (e.response.status.value in 400..599)
                Result.error(TicketingError.common(e.response.status.value, ""))
            else
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        } catch (e: Throwable) {
            belteriaLogger.error(e) { unknownLog }
            Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
        }

        suspend fun cancelSubscription(
            body: CancelSubscriptionRequest.Payload?,
            accessToken: String,
            baseUrl: String
        ): Result<CancelSubscriptionRequest.Response> {
            return try {
                // Posts the optional payload as JSON with the bearer token to the
                // subscription-cancel path.
                val response =
                    httpClient.post(UrlHelper.concat(baseUrl, "Shop/CancelSubscripton")) {
                            contentType(ContentType.Application.Json)
                            setBody(body)
                            bearerAuth(accessToken)
                        }.body<CancelSubscriptionRequest.Response>()

                // The is branch handles models that can carry a server error; else returns every
                // other model as success.
                when (response) {
                    is IResponse -> {
                        val error = response.error
                        if (error != null) {
                            Result.error(
                                TicketingError(
                                    code = error.messageID,
                                    error.message
                                )
                            )
                        } else {
                            Result.success(response)
                        }
                    }

                    else -> {
                        Result.success(response)
                    }
                }
            } catch (err: SocketTimeoutException) {
                // The timeouts are caught ahead of IOException so that each keeps the
                // RequestTimeOut code.
                belteriaLogger.error(err) { "Socket timeout" }
                Result.error(
                    TicketingError.common(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (err: ConnectTimeoutException) {
                belteriaLogger.error(err) { "Connect timeout" }
                Result.error(
                    TicketingError.common(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (err: HttpRequestTimeoutException) {
                belteriaLogger.error(err) { "Request timeout" }
                Result.error(
                    TicketingError.common(
                        CommonErrorCodes.RequestTimeOut.code,
                        ""
                    )
                )
            } catch (err: IOException) {
                belteriaLogger.error(err) { "Network error" }
                Result.error(
                    TicketingError.common(
                        CommonErrorCodes.NoInternetConnection.code,
                        ""
                    )
                )
            } catch (err: JsonConvertException) {
                belteriaLogger.error(err) { "Invalid JSON response" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (err: SerializationException) {
                belteriaLogger.error(err) { "Serialization error" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        ""
                    )
                )
            } catch (err: ResponseException) {
                // Client and server error statuses are passed on as common error codes
                if (err.response.status.value in 400..599) {
                    Result.error(
                        TicketingError.common(
                            err.response.status.value,
                            ""
                        )
                    )
                } else
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
            } catch (err: Throwable) {
                // Catch-all: logged and mapped to InternalError.
                belteriaLogger.error(err) { "Unknown error" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }

        suspend fun createCiBoOrder(
            body: CreateCiBoOrderRequest.Payload?,
            accessToken: String,
            baseUrl: String
        ): Result<CreateCiBoOrderRequest.Response> {
            try {
                val response: HttpResponse =
                    httpClient.post(UrlHelper.concat(baseUrl, "Shop/CreateCiBoOrder")) {
                        contentType(ContentType.Application.Json)
                        setBody(body)
                        bearerAuth(accessToken)
                    }

                // The declared type of responseData fixes the decoding target of body().
                val responseData: CreateCiBoOrderRequest.Response = response.body()

                val err = (responseData as? IResponse)?.error

                // Models without an error, including those that are not IResponse, return early as
                // success; only a present error reaches the next line.
                if (err == null) return Result.success(responseData)

                return Result.error(TicketingError(code = err.messageID, err.message))
            } catch (e: SocketTimeoutException) {
                // The timeout clauses come before IOException, their common supertype.
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "Network error" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Could not convert response" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        message = ""
                    )
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Could not deserialize response" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        message = ""
                    )
                )
            } catch (e: ResponseException) {
                // Client and server error statuses are passed on as common errors
                if (e.response.status.value in 400..599) {
                    // A ResponseException outside 400..599 does not return here. Control leaves
                    // the try statement and reaches the InternalError return at the end.
                    return Result.error(TicketingError.common(e.response.status.value, ""))
                }
            } catch (e: Throwable) {
                // A Throwable not matched above is only logged here; the final return below
                // supplies its InternalError result.
                belteriaLogger.error(e) { "Unexpected error" }
            }
            // Shared exit for a status outside 400..599 and for any unmatched throwable. Both end
            // as InternalError with "Unknown error".
            return Result.error(
                TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "Unknown error"
                )
            )
        }

        suspend fun createOrder(
            body: CreateOrderRequest.Payload,
            accessToken: String,
            baseUrl: String,
        ): Result<CreateOrderRequest.Response> {
            return try {
                val requestUrl = UrlHelper.concat(baseUrl, "Shop/CreateOrder")
                // request with an explicit Post method builds the same call as the post helper
                // used by the other shop functions.
                val response = httpClient.request {
                    url(requestUrl)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                    method = HttpMethod.Post
                }.body<CreateOrderRequest.Response>()
                // Only IResponse models are checked; a present error becomes the failure.
                if (response is IResponse) {
                    // A response carrying an error object is reported as a failure
                    val error: ResponseError? = response.error
                    if (error != null) {
                        Result.error(
                            TicketingError(error.messageID, error.message)
                        )
                    } else {
                        Result.success(response)
                    }
                } else {
                    Result.success(response)
                }
            } catch (exception: SocketTimeoutException) {
                // The timeouts are caught before IOException so that none is reported as a missing
                // connection.
                belteriaLogger.error(exception) { "Socket timeout" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: ConnectTimeoutException) {
                belteriaLogger.error(exception) { "Connect timeout" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: HttpRequestTimeoutException) {
                belteriaLogger.error(exception) { "Request timeout" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, "")
                )
            } catch (exception: IOException) {
                belteriaLogger.error(exception) { "IO error" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.NoInternetConnection.code, "")
                )
            } catch (exception: JsonConvertException) {
                belteriaLogger.error(exception) { "JSON conversion error" }
                Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: SerializationException) {
                belteriaLogger.error(exception) { "Serialization error" }
                Result.error(
                    TicketingError(TicketingErrorCodes.InvalidResponse.code, "")
                )
            } catch (exception: ResponseException) {
                // 4xx and 5xx statuses keep their value as a common code; other statuses become
                // InternalError.
                if (exception.response.status.value in 400..599) {
                    Result.error(
                        TicketingError.common(exception.response.status.value, "")
                    )
                } else {
                    Result.error(
                        TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                    )
                }
            } catch (exception: Throwable) {
                belteriaLogger.error(exception) { "Unknown error" }
                Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

        /**
         * Creates a guest order for a specific provider.
         *
         * @param body Payload for the order
         * @param paymentProvider Payment provider to determine endpoint
         * @param paymentMethod Payment method type
         * @param baseUrl Base URL for requests
         * @return Result with create order response or error
         */
        suspend fun createGuestOrder(
            body: CreateOrderRequest.Payload,
            paymentProvider: CreateGuestOrderProvider,
            paymentMethod: Int,
            baseUrl: String
        ): Result<CreateOrderRequest.Response> {
            // Building the URL and sending the request both run inside the error handling
            val response = handleResponse<CreateOrderRequest.Response> {
                // Example: a provider named X with paymentMethod 3 gives the path
                // Shop/CreateGuestOrder/X/3 appended to the base URL. This request sends no bearer
                // token.
                val endpoint = "Shop/CreateGuestOrder/${paymentProvider.name}/${paymentMethod}"
                val requestUrl = UrlHelper.concat(baseUrl, endpoint)

                httpClient.post(requestUrl) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
            }

            // response is already the mapped Result from handleResponse, so it is returned
            // unchanged.
            return response
        }

    suspend fun createOrderResult(
      body: CreateOrderResultPayload,
      accessToken: String,
      baseUrl: String,
    ): Result<CreateOrderRequest.Response> {
      // T is inferred as CreateOrderRequest.Response from the return type, so the block overload
      // decodes the reply into that model and checks it for a server error.
      return handleResponse {
        httpClient.post(UrlHelper.concat(baseUrl, "Shop/CreatOrderResult")) {
          contentType(ContentType.Application.Json)
          setBody(body)
          bearerAuth(accessToken)
        }
      }
    }

        // Sends a modified-orders payload to the shop and maps the reply or any failure into a Result.
        suspend fun requestOrdersModified(body: OrderModifiedRequest.Payload, accessToken: String, baseUrl: String): Result<OrderModifiedRequest.Response> {
            try {
                // Posts the modified-orders payload as JSON with the bearer token.
                val url = UrlHelper.concat(baseUrl, "Shop/OrderModified")
                val response: HttpResponse = httpClient.post(url) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                // The declared type of result selects the decoding target.
                val result: OrderModifiedRequest.Response = response.body()

                if (result is IResponse) {
                    val error: ResponseError? = result.error
                    // Example: messageID 3 with message "m" returns a failure carrying code 3 and
                    // message "m".
                    if (error != null) return Result.error(TicketingError(error.messageID, error.message))
                }
                return Result.success(result)
            } catch (e: HttpRequestTimeoutException) {
                // Request, connect and socket timeouts are caught first, all before the
                // IOException clause that covers them.
                belteriaLogger.error(e) { "Request timed out" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connection timed out" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timed out" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "No internet connection" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Statuses 400 to 599 keep their value; any other status becomes InternalError.
                return if (e.response.status.value in 400..599) Result.error(
                    TicketingError.common(
                        e.response.status.value,
                        ""
                    )
                )
                else Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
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

        suspend fun requestListOrdersV2(
            body: ListOrdersV2Request.Payload?,
            accessToken: String,
            baseUrl: String,
        ): Result<ListOrdersV2Request.Response> =
            try {
                // Local alias of the shared client; requests still go through the same plugins.
                val client = httpClient
                val httpResult = client.post(UrlHelper.concat(baseUrl, "Shop/ListOrdersV2")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                // From here on body names the decoded reply and shadows the payload parameter,
                // which has already been sent above.
                val body = httpResult.body<ListOrdersV2Request.Response>()
                // A response carrying an error object is turned into a failure
                val error = if (body is IResponse) body.error else null
                // A null error, including the case of a model that is not IResponse, gives
                // success.
                if (error != null) {
                    Result.error(
                        TicketingError(
                            error.messageID,
                            error.message
                        )
                    )
                } else {
                    Result.success(body)
                }

            } catch (e: SocketTimeoutException) {
                // The timeout clauses stay ahead of IOException, their common supertype.
                belteriaLogger.error(e) { "Socket timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "Network error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Example: a 401 returns common(401, ""), and statuses outside 400..599 return
                // InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error"
                        )
                    )
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }

    suspend fun requestPaymentInfo(
      accessToken: String,
      baseUrl: String
    ): Result<PaymentInfoRequest.Response> {
      return try {
        // GET with only the bearer header and no request body.
        val response = httpClient.get(
          UrlHelper.concat(baseUrl, "Payment/Customer/PaymentInfos")
        ) {
          bearerAuth(accessToken)
        }

        // The reply is decoded into PaymentInfoRequest.Response before the error check.
        val responseObj: PaymentInfoRequest.Response = response.body()

        // An error reported inside the response body turns the result into a failure
        val error = if (responseObj is IResponse) responseObj.error else null
        if (error != null) {
          Result.error(TicketingError(error.messageID, error.message))
        } else {
          Result.success(responseObj)
        }
      } catch (ex: SocketTimeoutException) {
        // Each log line names the function, so failures from this call can be found in the log.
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
        // 4xx and 5xx statuses become common codes; anything else becomes InternalError.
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
        // The named urlString argument selects the String overload of post; the payload is sent as
        // JSON with the bearer token.
        val response = httpClient.post(urlString =
            UrlHelper.concat(baseUrl, "Pdfconverter/Invoice")) {
          contentType(ContentType.Application.Json)
          setBody(body)
          bearerAuth(accessToken)
        }

        val decodedBody: PdfInvoiceRequest.Response = response.body()
        // A present error in an IResponse model ends the call with that server error.
        if (decodedBody is IResponse) {
          val errorMessage = decodedBody.error
          if (errorMessage != null) {
            return Result.error(TicketingError(errorMessage.messageID,
                errorMessage.message))
          }
        }

        return Result.success(decodedBody)
      } catch (socketError: SocketTimeoutException) {
        // The socket, connect and request timeouts are caught before IOException, their supertype.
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
        // The decoding clauses log with an empty message, so only the attached exception
        // identifies the problem.
        belteriaLogger.error(jsonError) { "" }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
      } catch (jsonError: SerializationException) {
        belteriaLogger.error(jsonError) { "" }
        return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
      } catch (httpResponseError: ResponseException) {
        // The when picks the error once and a single return follows; 400..599 keep the status as a
        // common code.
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

        /**
         * Get price details due to a ticketshop order.
         *
         * @param baseUrl base URL the request path is appended to
         * @param accessToken bearer token sent with the request
         * @param body If null, [io.ktor.http.content.NullBody] is used.
         */
        suspend fun requestPriceDetailOrder(
            body: PriceDetailOrder.Payload?,
            accessToken: String,
            baseUrl: String,
        ): Result<PriceDetailOrder.Response> {
            return try {
                httpClient.post {
                    url(UrlHelper.concat(baseUrl, "Shop/PriceDetailOrder"))
                    contentType(ContentType.Application.Json)
                    // The explicit nullable type argument makes setBody record Payload? as the
                    // body's type, which ContentNegotiation uses to pick the serializer.
                    setBody<PriceDetailOrder.Payload?>(body)
                    bearerAuth(accessToken)
                }.body<PriceDetailOrder.Response>()
                    .run {
                        // A model that is not IResponse gives a null error and goes to success.
                        val responseError = if (this is IResponse) this.error else null
                        if (responseError != null) {
                            Result.error(
                                TicketingError(
                                    responseError.messageID,
                                    responseError.message,
                                ),
                            )
                        } else {
                            Result.success(this)
                        }
                    }
            } catch (e: SocketTimeoutException) {
                // Timeout clauses come before IOException so that each keeps the RequestTimeOut
                // code.
                belteriaLogger.error(e) { "SocketTimeoutException" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""),
                )
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "ConnectTimeoutException" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""),
                )
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "HttpRequestTimeoutException" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""),
                )
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IOException" }
                Result.error(
                    TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""),
                )
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JsonConvertException" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        "",
                    ),
                )
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InvalidResponse.code,
                        "",
                    ),
                )
            } catch (e: ResponseException) {
                // 400..<600 uses the open-ended range operator and covers the same statuses, 400
                // to 599, as the other clauses.
                if (e.response.status.value in 400..<600) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(
                        TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "Unknown error",
                        ),
                    )
                }
            } catch (e: Throwable) {
                // Catch-all for every other throwable, logged and reported as InternalError.
                belteriaLogger.error(e) { "Throwable" }
                Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error",
                    ),
                )
            }
        }

        suspend fun requestQRCode(
            body: QRCodeRequest.Payload,
            accessToken: String,
            baseUrl: String,
        ): Result<QRCodeRequest.Response> {
            return try {
                // Posts the QR code payload as JSON with the bearer token to Shop/QRCode.
                httpClient.post {
                    url(UrlHelper.concat(baseUrl, "Shop/QRCode"))
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                }
                    .body<QRCodeRequest.Response>()
                    .let {
                        // The explicit type argument on Result.error below gives the failure the
                        // same type as the success on the other side of the Elvis.
                        if (it is IResponse) {
                            it.error?.let { error ->
                                Result.error<QRCodeRequest.Response>(TicketingError(error.messageID, error.message))
                            }
                                ?: Result.success(it)
                        } else Result.success(it)
                    }

            } catch (e: HttpRequestTimeoutException) {
                // HttpRequestTimeoutException is listed first; the three timeout types are
                // unrelated, so only their place above IOException matters.
                belteriaLogger.error(e) { "QRCodeShopCall requestException error" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "QRCodeShopCall socketException error" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "QRCodeShopCall connectException error" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) { //Catch some other io exceptions
                belteriaLogger.error(e) { "QRCodeShopCall ioException error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "QRCodeShopCall unmarshal error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, "")) //The response doesn't meet the expected format
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "QRCodeShopCall unmarshal error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, "")) //The response doesn't meet the expected format
            } catch (e: ResponseException) {
                // Statuses from 400 to 599 keep their value as common codes; others become
                // InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "QRCodeShopCall generel error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        suspend fun requestQuotaTickets(
            accessToken: String,
            baseUrl : String
        ): Result<QuotaTicket.Response> {
            return try {
                val httpClient = httpClient

                // The HttpStatement is built by hand from a request builder and the client.
                // execute() sends it, and HttpResponse.handleResponse decodes the reply with T
                // taken from the return type and checks it for a server error.
                HttpStatement(HttpRequestBuilder().apply {
                    url(UrlHelper.concat(baseUrl, "Shop/QuotaTicket"))
                    bearerAuth(accessToken)
                    method = HttpMethod.Get
                }, httpClient)
                    .execute()
                    .handleResponse()

            } catch (ex: Throwable) {
                // Every exception from sending or decoding goes to Throwable.handleResponse, which
                // applies the same type-to-error mapping as the explicit catch chains in the other
                // functions.
                ex.handleResponse()
            }
        }

        suspend fun requestSubscriptionContractEnd(
            body: SubscriptionContractEndRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<SubscriptionContractEndRequest.Response> = handleBody {
            // The lambda returns the decoded model, which handleBody then checks and wraps;
            // exceptions are mapped by handleBody.
            httpClient.post(
                UrlHelper.concat(
                    baseUrl, "Shop/SubscriptionContractEnd"
                )
            ) {
                contentType(ContentType.Application.Json)
                setBody(body)
                bearerAuth(accessToken)
            }.body<SubscriptionContractEndRequest.Response>()
        }

        /**
         * Sends a JSON POST HTTP request to the TicketShop API to get the subscription info for the given [SubscriptionInfoRequest.Payload]
         *
         * @param body The object to be serialized as JSON and sent to the api
         *
         * @param accessToken bearer token for the authentication header
         *
         * @param baseUrl the base url the request will be sent to
         *
         * @return a successful [Result] holding the [SubscriptionInfoRequest.Response],
         * or a failed [Result] built from the relevant [TicketingError]
         *
         * */
        suspend fun requestSubscriptionInfo(
            body: SubscriptionInfoRequest.Payload, accessToken: String, baseUrl: String
        ): Result<SubscriptionInfoRequest.Response> {
            return try {
                val httpClient = httpClient
                val finalUrl = UrlHelper.concat(baseUrl, "Shop/SubscriptionInfo")
                // The request is built in an HttpRequestBuilder first and passed to
                // request(builder), which sends it the same way as configuring it inside a request
                // block.
                val request = HttpRequestBuilder().apply {
                    url(finalUrl)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)
                    method = HttpMethod.Post
                }
                // call.body decodes the reply through ContentNegotiation into
                // SubscriptionInfoRequest.Response.
                val response = httpClient.request(request).call.body<SubscriptionInfoRequest.Response>()

                (response as? IResponse)?.error?.let {
                    // The return leaves the function with the server error, skipping the success
                    // line below.
                    return Result.error(TicketingError(it.messageID, it.message))
                }
                Result.success(response)
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timeout" }
                // Socket has timed out waiting for data.
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                // Host didn't accept the connection in time.
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                // Request has timed out.
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IO error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Json convert error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Serialization error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                if (e.response.status.value in 400..599)
                    Result.error(TicketingError.common(e.response.status.value, ""))
                else
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        suspend fun requestVoucherStatus(
            body: VoucherStatusRequest.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<VoucherStatusRequest.Response> {
            return try {
                // The path is GetVoucherStatus with no Shop/ prefix, unlike the other shop calls.
                val url = UrlHelper.concat(baseUrl, "GetVoucherStatus")

                httpClient.request {
                    url(url)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    bearerAuth(accessToken)

                    method = HttpMethod.Post
                }.body<VoucherStatusRequest.Response>().also {
                    // A response that carries an error becomes a failure
                    (it as? IResponse)?.error?.let {
                        // Non-local return from inside also: a present error ends the function,
                        // and otherwise the decoded model flows on to Result.success.
                        return Result.error(
                            TicketingError(
                                it.messageID,
                                it.message
                            )
                        )
                    }
                }.let { Result.success(it) }
            } catch (e: SocketTimeoutException) {
                // The timeout clauses stay above IOException, their common supertype.
                belteriaLogger.error(e) { "Socket Timeout Exception" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect Timeout Exception" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request Timeout Exception" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "IO Exception" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "JsonConvertException" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "SerializationException" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // 400..599 become common codes; every other status becomes InternalError.
                when (e.response.status.value) {
                    in 400..599 -> {
                        Result.error(TicketingError.common(e.response.status.value, ""))
                    }

                    else -> {
                        Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                    }
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Request voucher status: Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Method to Check if a customer is deletable.
         *
         * It performs an http call with the given parameters.
         *
         * @param accessToken The access token to authenticate the http call.
         * @param baseUrl     The base url for the http call.
         * @return Response information containing information about the delete-dependencies that possibly exist for the user.
         */
        suspend fun requestCheckDeleteDependencies(
            accessToken: String,
            baseUrl: String,
        ): Result<CheckDeleteDependencies.Response> {
            try {
                // POST to Customer/CheckDeleteDependencies with the bearer token.
                val response = httpClient.post(
                    urlString = UrlHelper.concat(baseUrl, "Customer/CheckDeleteDependencies")
                ) {
                    contentType(ContentType.Application.Json)
                    // The request body is always the literal text {} with a JSON content type.
                    setBody("{}")
                    bearerAuth(accessToken)
                }.body<CheckDeleteDependencies.Response>()

                // Models that are not IResponse return success at once; otherwise the Elvis
                // chooses between the server error and success.
                if (response !is IResponse) return Result.success(response)
                return response.error
                    ?.let { Result.error(TicketingError(it.messageID, it.message)) }
                    ?: Result.success(response)

            } catch (e: SocketTimeoutException) {
                // Uses the file-level log texts from the EXTRAS block.
                belteriaLogger.error(e) { socketTimeoutMessage }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { connectTimeoutMessage }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { requestTimeoutMessage }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                // IOException is the parent of SocketTimeoutException so keep this line after that one
                // IO exceptions are most likely no internet connection issues
                belteriaLogger.error(e) { ioExceptionMessage }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { jsonConvertMessage }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { serializationMessage }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // This is a special exception thrown by Ktor, when the expectSuccess feature is used and
                // an error occurs (2xx codes are allowed)
                return if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                // This is the catch all clause. Which means that all unhandled (aka unexpected) exceptions will be
                // caught by this segment.
                belteriaLogger.error(e) { unknownErrorMessage }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Relative path that addMyHomezone joins to the base URL.
         */
        private const val addMyHomezonePath: String = "Homezones/AddMyHomezone"

        // Posts the homezone to the shop and maps request and response failures to error results.
        suspend fun addMyHomezone(accessToken: String,
                                  baseUrl: String,
                                  homezoneIdentifier: String
        ): Result<AddHomezone.Response> {
            try {

                // UrlHelper.concat joins the base URL and the homezone path.
                val urlString = UrlHelper.concat(
                    baseUrl,
                    addMyHomezonePath
                )

                val httpClient = httpClient

                val request = HttpRequestBuilder().apply {
                    url(urlString)
                    contentType(ContentType.Application.Json)
                    // The payload wraps only the homezone identifier and is encoded as JSON by
                    // ContentNegotiation.
                    val bodyObject = AddHomezone.Payload(homezoneIdentifier)
                    setBody(bodyObject)
                    bearerAuth(accessToken)
                    method = HttpMethod.Post
                }

                // The statement pairs the prebuilt request with the shared client; execute() on
                // the next line sends it.
                val statement = HttpStatement(request, httpClient)

                val response = statement.execute()

                // bodyNullable with typeInfo decodes without a reified call, and the cast gives
                // the Any? result the response type. Decoding errors still surface as the
                // exceptions caught below.
                val resBody: AddHomezone.Response =
                    response.call.bodyNullable(typeInfo<AddHomezone.Response>()) as AddHomezone.Response
                // Only IResponse models are checked; a present error returns the server's code and
                // message.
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
                // Timeouts are caught before IOException so that each keeps the RequestTimeOut
                // code.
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
                // The test is inverted compared with the other functions: a status outside
                // 400..599 returns InternalError first, and the common status error is the
                // fall-through. For example, 404 skips this block and returns common(404, "").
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
                // Catch-all for every other throwable.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(
                    TicketingError(
                        TicketingErrorCodes.InternalError.code,
                        "Unknown error"
                    )
                )
            }
        }

        /**
         * Disables the user's homezone. Network, parsing and HTTP failures are
         * mapped to a failed result carrying a [TicketingError].
         */
        suspend fun disableMyHomezone(
            accessToken: String,
            baseUrl: String,
            homezoneIdentifier: String,
        ): Result<DisableHomezone.Response> {
            try {
                // Posts the homezone identifier wrapped in DisableHomezone.Payload as JSON with
                // the bearer token.
                val url = UrlHelper.concat(baseUrl, "Homezones/DisableMyHomezone")
                val response =
                    httpClient.post(url) {
                        contentType(ContentType.Application.Json)
                        setBody(DisableHomezone.Payload(homezoneIdentifier))
                        bearerAuth(accessToken)
                    }.body<DisableHomezone.Response>()

                (response as? IResponse)?.error?.let {
                    // Return from inside let: a present error ends the call before the success
                    // line.
                    return Result.error(TicketingError(it.messageID, it.message))
                }

                return Result.success(response)

            } catch (ex: SocketTimeoutException) {
                // The timeout clauses precede IOException, their supertype.
                belteriaLogger.error(ex) { "Socket timeout" }
                return Result.error(
                    TicketingError.common(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        message = ""
                    )
                )
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Connect timeout" }
                return Result.error(
                    TicketingError.common(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        message = ""
                    )
                )
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request timeout" }
                return Result.error(
                    TicketingError.common(
                        code = CommonErrorCodes.RequestTimeOut.code,
                        message = ""
                    )
                )
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "No internet connection" }
                return Result.error(
                    TicketingError.common(
                        code = CommonErrorCodes.NoInternetConnection.code,
                        message = ""
                    )
                )
            } catch (ex: JsonConvertException) {
                belteriaLogger.error(ex) { "Invalid response" }
                return Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InvalidResponse.code,
                        message = ""
                    )
                )
            } catch (ex: SerializationException) {
                belteriaLogger.error(ex) { "Invalid response" }
                return Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InvalidResponse.code,
                        message = ""
                    )
                )
            } catch (ex: ResponseException) {
                // Each branch returns on its own; 400..599 keep the status as a common code.
                when (ex.response.status.value) {
                    in 400..599 -> return Result.error(
                        TicketingError.common(
                            code = ex.response.status.value,
                            message = ""
                        )
                    )

                    else -> return Result.error(
                        TicketingError(
                            code = TicketingErrorCodes.InternalError.code,
                            message = "Unknown error"
                        )
                    )
                }
            } catch (ex: Throwable) {
                // Every other throwable is logged and mapped to InternalError.
                belteriaLogger.error(ex) { "Unknown error" }
                return Result.error(
                    TicketingError(
                        code = TicketingErrorCodes.InternalError.code,
                        message = "Unknown error"
                    )
                )
            }
        }

        suspend fun getMyHomezones(accessToken: String, baseUrl: String): Result<List<Homezone>> {

            return try {
                val url = UrlHelper.concat(baseUrl, "Homezones/GetMyHomezones")

                // preparePost returns an unsent statement that execute() sends on the next step.
                // The body is the literal {}.
                val statement = httpClient.preparePost(url) {
                    bearerAuth(accessToken)
                    contentType(ContentType.Application.Json)
                    setBody("{}")
                }

                // The reply is a JSON array decoded into List<Homezone>. A decoded list cannot
                // implement IResponse, so the error below is always null and only an exception
                // leads to a failure.
                val response: List<Homezone> = statement.execute().body()

                // A response that carries its own error is reported as a failure
                val error = (response as? IResponse)?.error
                if (error == null) {
                    Result.success(response)
                } else {
                    Result.error(TicketingError(error.messageID, error.message))
                }

            } catch (e: SocketTimeoutException) {
                // Timeouts are caught before the general IOException clause.
                belteriaLogger.error(e) { "SocketTimeout in getHomezones" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "ConnectTimeout in getHomezones" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "RequestTimeout in getHomezones" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "No Internet Connection" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Unexpected Json in getHomezones" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid response in getHomezones" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // 4xx and 5xx statuses become common codes; other statuses become InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "Unexpected exception occurred in getHomezones" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        /**
         * Sends a GET request to the server to fetch a list of homezones based on the provided parameters.
         *
         * @param accessToken The access token used for the query.
         * @param baseUrl The base URL for the request.
         * @return A [Result] containing a list of [Homezone] objects if the request succeeds, or a [TicketingError] if it fails.
         */
        suspend fun getHomezoneList(
            accessToken: String,
            baseUrl: String
        ): Result<List<Homezone>> {

            return try {
                val url = UrlHelper.concat(baseUrl, "Homezones/GetHomezoneList")
                // This list is fetched with GET, while getMyHomezones uses POST.
                val result = httpClient.request {
                    url(url)
                    bearerAuth(accessToken)
                    method = HttpMethod.Get
                }
                // Decoded as a list, so the IResponse branch below does not apply to it.
                val response = result.body<List<Homezone>>()

                // Responses that carry a server error are turned into a ticketing error
                if (response is IResponse) {
                    val error = response.error
                    if (error != null) {
                        return Result.error(
                            TicketingError(
                                error.messageID,
                                error.message
                            )
                        )
                    }
                }
                return Result.success(response)
            } catch (e: SocketTimeoutException) {
                belteriaLogger.error(e) { "Socket timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException) {
                belteriaLogger.error(e) { "Connect timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException) {
                belteriaLogger.error(e) { "Request timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "No internet connection" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "Invalid response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // run makes the response the receiver, and each when branch returns from
                // getHomezoneList directly.
                e.response.run {
                    when (this.status.value) {
                        in 400..599 -> {
                            return Result.error(TicketingError.common(this.status.value, ""))
                        }

                        else -> {
                            return Result.error(
                                TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                            )
                        }
                    }
                }
            } catch (e: Throwable) {
                // Catch-all: logged and reported as InternalError.
                belteriaLogger.error(e) { "Unknown error" }
                return Result.error(
                    TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error")
                )
            }
        }

        // Sends the guest order for validation and maps every failure to a TicketingError result.
        suspend fun validateGuestOrder(body: ValidateGuestOrderRequest.Payload, baseUrl: String): Result<ValidateGuestOrderRequest.Response> {
            return try {
                val client = httpClient

                val nativeUrl = UrlHelper.concat(baseUrl, "Shop/ValidateGuestOrder")

                // Guest call: only the JSON payload is sent, without a bearer token.
                val response = client.post(nativeUrl) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }.body<ValidateGuestOrderRequest.Response>()

                // A model that is not IResponse gives a null error and goes to success.
                val error = if (response is IResponse) response.error else null
                if (error != null) {
                    Result.error(TicketingError(error.messageID, error.message))
                } else {
                    Result.success(response)
                }
            } catch (e: SocketTimeoutException ) {
                // Every clause logs the same text, so only the attached exception tells the
                // failures apart.
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: ConnectTimeoutException ) {
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: HttpRequestTimeoutException ) {
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (e: IOException) {
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (e: JsonConvertException) {
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: SerializationException) {
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (e: ResponseException) {
                // Statuses 400 to 599 keep their value; other statuses become InternalError.
                if (e.response.status.value in 400..599) {
                    Result.error(TicketingError.common(e.response.status.value, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (e: Throwable) {
                belteriaLogger.error(e) { "handle response" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

        suspend fun confirmGuestOrder(
            body: ConfirmGuestOrderRequest.Payload?,
            baseUrl: String,
        ): Result<CreateOrderRequest.Response> {
            return try {
                // Guest confirmation: the JSON payload is posted without a bearer token.
                val response = httpClient.post(UrlHelper.concat(baseUrl, "Shop/ConfirmGuestOrder")) {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }

                // The reply is decoded as CreateOrderRequest.Response, the same model that
                // createOrder and createGuestOrder return.
                val result = response.body<CreateOrderRequest.Response>()

                (result as? IResponse)?.error?.let {
                    // Return from inside let, so a present error ends the function before the
                    // success line.
                    return Result.error(TicketingError(it.messageID, it.message))
                }

                Result.success(result)
            } catch (ex: SocketTimeoutException) {
                belteriaLogger.error(ex) { "Socket timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: ConnectTimeoutException) {
                belteriaLogger.error(ex) { "Connect timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: HttpRequestTimeoutException) {
                belteriaLogger.error(ex) { "Request timeout" }
                Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (ex: IOException) {
                belteriaLogger.error(ex) { "Network error" }
                Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (ex: JsonConvertException){
                belteriaLogger.error(ex) { "Invalid JSON response" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: SerializationException){
                belteriaLogger.error(ex) { "Serialization error" }
                Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (ex: ResponseException) {
                // The status is read once into code: 400 to 599 become a common error, others
                // become InternalError.
                val code = ex.response.status.value
                if (code in 400..599) {
                    Result.error(TicketingError.common(code, ""))
                } else {
                    Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (ex: Throwable) {
                belteriaLogger.error(ex) { "Unknown error" }
                Result.error(TicketingError(TicketingErrorCodes.InternalError.code,  "Unknown error"))
            }
        }

        /** The details (trips, prices, caps) of a CiBo ticket. */
        suspend fun requestCiBoTicketDetails(
            ticketId: String,
            accessToken: String,
            baseUrl: String
        ): Result<CiBoTicketDetails> = handleResponse {
            // ticketId is inserted into the path as given, so 42 gives Shop/CiBoTicketDetails/42.
            // T comes from the declared CiBoTicketDetails return type.
            httpClient.get(UrlHelper.concat(baseUrl, "Shop/CiBoTicketDetails/$ticketId")) {
                bearerAuth(accessToken)
            }
        }

        suspend fun getDetailOrder(
            body: DetailOrder.Payload,
            accessToken: String,
            baseUrl: String
        ): Result<OrderResult> {
            try {
                val resourceURL = UrlHelper.concat(baseUrl, "Shop/DetailOrder")
                // The token is set before the body here. The order of calls in the builder does
                // not change the request that is sent.
                val response = httpClient.post(resourceURL) {
                    contentType(ContentType.Application.Json)
                    bearerAuth(accessToken)
                    setBody(body)
                }
                // The reply is decoded into OrderResult before the error check.
                val result = response.body<OrderResult>()
                if (result is IResponse) {
                    // Return from inside let, so a present error ends the function with the
                    // server's code and message.
                    result.error?.let {
                        return Result.error(TicketingError(it.messageID, it.message))
                    }
                }
                return Result.success(result)
            } catch (es: SocketTimeoutException) {
                // The timeout clauses precede IOException, their common supertype.
                belteriaLogger.error(es) { "Socket timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (es: ConnectTimeoutException) {
                belteriaLogger.error(es) { "Connect timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (es: HttpRequestTimeoutException) {
                belteriaLogger.error(es) { "Request timeout" }
                return Result.error(TicketingError.common(CommonErrorCodes.RequestTimeOut.code, ""))
            } catch (es: IOException) {
                belteriaLogger.error(es) { "Network error" }
                return Result.error(TicketingError.common(CommonErrorCodes.NoInternetConnection.code, ""))
            } catch (es: JsonConvertException) {
                belteriaLogger.error(es) { "Could not convert response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (es: SerializationException) {
                belteriaLogger.error(es) { "Could not deserialize response" }
                return Result.error(TicketingError(TicketingErrorCodes.InvalidResponse.code, ""))
            } catch (es: ResponseException) {
                // Each when branch returns: 400..599 as common codes, others as InternalError.
                when (es.response.status.value) {
                    in 400..599 -> return Result.error(TicketingError.common(es.response.status.value, ""))
                    else -> return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
                }
            } catch (t: Throwable) {
                // Catch-all for every other throwable, logged and mapped to InternalError.
                belteriaLogger.error(t) { "Unknown error" }
                return Result.error(TicketingError(TicketingErrorCodes.InternalError.code, "Unknown error"))
            }
        }

    }
}

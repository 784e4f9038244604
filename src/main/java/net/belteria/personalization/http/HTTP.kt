/*
 * Sets up the shared Ktor client and JSON format, and wraps each personalization backend call so
 * that it returns a Result instead of throwing. Every call in the nested HTTP objects builds its
 * request inside a lambda passed to handleResponse. handleResponse runs the request, reads the
 * body as text, checks it for an error payload, and then decodes it into the expected type.
 * Exceptions become CommonError or PersonalizationError results. httpJson is used both by the
 * client's content negotiation for request bodies and by handleResponse for response bodies, so
 * its key capitalization applies in both directions. context must be assigned before any request
 * is sent, because the default-request setup reads it.
 */
package net.belteria.personalization.http

import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.parameters
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import net.belteria.common.error.CommonError
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.logger.Logger as BelteriaLogger
import net.belteria.common.logger.Logging as BelteriaLogging
import net.belteria.common.util.Context
import net.belteria.common.util.DeviceInfo
import net.belteria.personalization.data.AccessTokenRequestParameters
import net.belteria.personalization.data.AllPaymentInfoResult
import net.belteria.personalization.data.BookingOnDemandTrip
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangePasswordDataResult
import net.belteria.personalization.data.ChangeSecurityQuestionParameter
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.ChangeUserNameResult
import net.belteria.personalization.data.CreateSessionData
import net.belteria.personalization.data.CreateSessionResult
import net.belteria.personalization.data.DeleteUserProfileResponse
import net.belteria.personalization.data.FavourPaymethodData
import net.belteria.personalization.data.FavourPaymethodResult
import net.belteria.personalization.data.IdVerificationSessionInfo
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.PairingKey
import net.belteria.personalization.data.PaymentAgreement
import net.belteria.personalization.data.PaymentData
import net.belteria.personalization.data.PaymentUpdateConfirmResponse
import net.belteria.personalization.data.PaymentUpdateResponse
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.data.TokenResultParameters
import net.belteria.personalization.data.UserPaymentProvider
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.UserStatus
import net.belteria.personalization.data.customer.deactivate.request.DeactivationData
import net.belteria.personalization.data.customer.deactivate.response.DeactivationResult
import net.belteria.personalization.data.customer.marketing.request.MarketingData
import net.belteria.personalization.data.customer.marketing.response.MarketingResult
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData
import net.belteria.personalization.util.error

/**
 * Runs the request in block and turns the outcome into a Result. The block runs inside the try, so
 * transport and status exceptions thrown by the request are mapped below like decoding ones.
 * Because the function is inline and reified, T's serializer is resolved at each call site.
 */
private suspend inline fun <reified T> handleResponse(block: () -> HttpResponse): Result<T> {
    return try {
        val response = block()
        val data = response.bodyAsText()

        // An error payload in the body takes precedence over the regular content
        runCatching {
            // Any JSON object decodes here, because ignoreUnknownKeys drops the regular result's
            // fields and leaves error null. A body that is not an object makes the decode throw,
            // and runCatching swallows it. For example, {"Error":{"MessageId":7,"Message":"x"}}
            // matches through the capitalizing naming strategy, and the non-local return yields
            // PersonalizationError(7, "x").
            val errorResponse = httpJson.decodeFromString(HTTP.ErrorResponse.serializer().nullable, data)
            val error = errorResponse?.error
            if (error != null) {
                return Result.error(PersonalizationError(error.messageId, error.message))
            }
        }

        // For Unit the body is never decoded, so an empty or non-JSON success body still succeeds.
        if (T::class == Unit::class)
            Result.success(Unit as T)
        else
            Result.success(httpJson.decodeFromString<T>(data))

    } catch (e: ClientRequestException) {
        belteriaLogger.error(e) { "ClientRequestException" }
        Result.error(CommonError(e.response.status.value, e.response.status.description))
    } catch (e: ServerResponseException) {
        belteriaLogger.error(e) { "ServerResponseException" }
        Result.error(CommonError(e.response.status.value, e.response.status.description))
    } catch (e: SocketTimeoutException) {
        belteriaLogger.error(e) { "SockeTimeoutException" }
        Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (e: ConnectTimeoutException) {
        belteriaLogger.error(e) { "ConnectTimeoutException" }
        Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (e: HttpRequestTimeoutException) {
        belteriaLogger.error(e) { "HttpRequestTimeoutException" }
        Result.error(CommonError(CommonErrorCodes.RequestTimeOut.code, ""))
    } catch (e: IOException) {
        belteriaLogger.error(e) { "IOException" }
        Result.error(CommonError(CommonErrorCodes.NoInternetConnection.code, ""))
    } catch (e: SerializationException) {
        belteriaLogger.error(e) { "SerializationException" }
        Result.error(PersonalizationError(PersonalizationErrorCodes.UnknownPersonalizationError.code, ""))
    } catch (e: ResponseException) {
        belteriaLogger.error(e) { "ResponseException" }
        if (e.response.status == HttpStatusCode.Unauthorized) {
            Result.error(CommonError(CommonErrorCodes.Unauthorized.code, e.message ?: ""))
        } else {
            Result.error(PersonalizationError(PersonalizationErrorCodes.UnknownPersonalizationError.code, ""))
        }
    } catch (e: Throwable) {
        belteriaLogger.error(e) { "Other Exception" }
        e.message?.let {
            Result.error(CommonError(CommonErrorCodes.InternalError.code, it))
        } ?: run {
            Result.error(PersonalizationError(PersonalizationErrorCodes.UnknownPersonalizationError.code, ""))
        }
    }
}

/**
 * Must be assigned before the first request, because the DefaultRequest block builds DeviceInfo
 * from it; reading it unassigned throws.
 */
lateinit var context: Context

/**
 * Created on first use and shared by handleResponse and the client's Logging plugin under the tag
 * "Ktor".
 */
val belteriaLogger: BelteriaLogger by lazy {
    BelteriaLogging.logger("Ktor")
}

@OptIn(ExperimentalSerializationApi::class)
val httpJson = Json {
    // Fields the backend sends that the data classes do not declare are dropped instead of failing
    // the decode.
    ignoreUnknownKeys = true
    // Properties still equal to their declared defaults are left out of serialized request bodies.
    encodeDefaults = false

    // Capitalize the first letter of each key unless the class is marked with @LowerCaseAPI
    namingStrategy = object : JsonNamingStrategy {
        override fun serialNameForJson(
            descriptor: SerialDescriptor,
            elementIndex: Int,
            serialName: String,
        ): String {

            var newName = serialName
            // The annotations checked belong to the class that owns the property, so @LowerCaseAPI
            // switches off capitalization for all of that class's fields. Example: messageId
            // becomes MessageId, unless its class is marked. The isNotEmpty check keeps first()
            // from throwing on an empty name.
            if (descriptor.annotations.none { it is LowerCaseAPI }
                && serialName.isNotEmpty()) {
                newName = "${serialName.first().uppercaseChar()}${serialName.substring(1)}"
            }

            return newName
        }
    }
}

/**
 * One client is shared by every call. expectSuccess makes non-2xx statuses throw, and
 * handleResponse relies on that to map them.
 */
val httpClient = HttpClient {
    expectSuccess = true

    install(Logging) {
        // Routes Ktor's log lines into the debug level of belteriaLogger.
        logger = object : Logger {
            override fun log(message: String) {
                belteriaLogger.debug { message }
            }
        }
        // INFO logs request lines and response status at debug level, without headers or bodies.
        level = LogLevel.INFO
    }

    install(ContentNegotiation) {
        // Request objects passed to setBody are serialized with httpJson, so they follow the same
        // key naming as decoded responses.
        json(httpJson)
    }

    install(DefaultRequest) {
        // This block is applied to each request, so DeviceInfo is built from context when a
        // request is made. It adds the app identifier and version to the user agent, and the
        // x-belteria-api header is added to every call.
        val deviceInfo = DeviceInfo(context)
        userAgent("net.belteria.personalization/2.1.12 ${deviceInfo.appIdentifier}/${deviceInfo.appVersion}")
        headers.append("x-belteria-api", "2.0")
    }
}

/**
 * The personalization backend's calls, by module. Paths are relative to MainRequestParameters.baseUrl
 * (createUserProfile: to the URL it is given); every call but the sign-in ones carries the access
 * token as a bearer.
 */
object HTTP {

    /**
     * The error payload the backend may send in place of a result: {"Error":{"MessageId":n,"Message":"..."}}.
     */
    @Serializable
    data class ErrorResponse(val error: Error? = null) {
        /**
         * Both fields are required, so an Error object missing either one fails to decode and is
         * treated as no error payload.
         */
        @Serializable
        data class Error(val messageId: Int, val message: String)
    }

    /**
     * Trims trailing slashes from baseUrl so that exactly one slash separates it from path.
     * Example: base/api// with Customer/PaymentInfo gives base/api/Customer/PaymentInfo.
     */
    private fun MainRequestParameters.url(path: String) = "${baseUrl.trimEnd('/')}/$path"

    /**
     * The sign-in server (OAuth 2.0 token endpoint at AccessTokenRequestParameters.tokenUrl).
     */
    object Authentication {
        /**
         * Exchanges an authorization code for tokens by posting a form to tokenUrl, with no bearer
         * header. The reply is decoded into TokenResultParameters, unless it matches the error
         * payload.
         */
        suspend fun accessToken(
            tokenRequest: AccessTokenRequestParameters,
            code: String,
            codeVerifier: String
        ): Result<TokenResultParameters> = handleResponse {
            httpClient.submitForm(tokenRequest.tokenUrl, parameters {
                append("grant_type", tokenRequest.grantType)
                append("code", code)
                // An empty verifier leaves code_verifier out of the form entirely instead of
                // sending it blank.
                if (codeVerifier.isNotEmpty()) append("code_verifier", codeVerifier)
                append("client_id", tokenRequest.identifier)
                append("client_secret", tokenRequest.secret)
                append("redirect_uri", tokenRequest.redirectUrl)
            })
        }

        /**
         * Always sends the grant type refresh_token, whatever tokenRequest.grantType holds, and
         * omits redirect_uri and code_verifier.
         */
        suspend fun refreshToken(
            tokenRequest: AccessTokenRequestParameters,
            refreshToken: String
        ): Result<TokenResultParameters> = handleResponse {
            httpClient.submitForm(tokenRequest.tokenUrl, parameters {
                append("grant_type", "refresh_token")
                append("refresh_token", refreshToken)
                append("client_id", tokenRequest.identifier)
                append("client_secret", tokenRequest.secret)
            })
        }
    }

    object Customer {
        /**
         * A plain GET with no body; the reply decodes into AllPaymentInfoResult.
         */
        suspend fun paymentInfo(mrp: MainRequestParameters, token: String): Result<AllPaymentInfoResult> = handleResponse {
            httpClient.get(mrp.url("Customer/PaymentInfo")) { bearerAuth(token) }
        }

        suspend fun favourPaymethod(mrp: MainRequestParameters, token: String, data: FavourPaymethodData): Result<FavourPaymethodResult> = handleResponse {
            httpClient.post(mrp.url("Customer/FavourPaymethod")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(data)
            }
        }

        suspend fun deactivate(mrp: MainRequestParameters, token: String, data: DeactivationData): Result<DeactivationResult> = handleResponse {
            httpClient.post(mrp.url("Customer/Deactivate")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(data)
            }
        }

        suspend fun confirmMarketing(mrp: MainRequestParameters, token: String, data: MarketingData): Result<MarketingResult> = handleResponse {
            httpClient.post(mrp.url("Customer/ConfirmMarketing")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(data)
            }
        }
    }

    object Profile {
        /**
         * Answers the HTTP status of the registry's answer.
         */
        suspend fun createUserProfile(url: String, token: String, data: CreateProfileRequestData): Result<Int> {
            // Filled by the request lambda; map only runs on success, so the returned value is
            // always a status that was actually captured.
            var status = 0
            // Decodes as Unit so that the body is ignored, then replaces Unit with the captured
            // status; a 201 answer yields a successful 201.
            return handleResponse<Unit> {
                // Posts the Provider and IdToken form fields to the given url rather than baseUrl,
                // with the request configured by CreateUserProfileBearer(token).
                httpClient.submitForm("${url.trimEnd('/')}/Profile/CreateUserProfile", parameters {
                    append("Provider", data.provider)
                    append("IdToken", data.idToken)
                }, block = CreateUserProfileBearer(token)).also { status = it.status.value }
            }.map { status }
        }

        /**
         * Answers the HTTP status of the backend's answer.
         */
        suspend fun refreshProfile(mrp: MainRequestParameters, token: String): Result<Int> {
            // Same pattern as createUserProfile: the status is captured and returned in place of
            // the ignored body.
            var status = 0
            return handleResponse<Unit> {
                httpClient.post(mrp.url("Profile/RefreshProfile")) { bearerAuth(token) }.also { status = it.status.value }
            }.map { status }
        }

        suspend fun userStatus(mrp: MainRequestParameters, token: String): Result<UserStatus> = handleResponse {
            httpClient.get(mrp.url("Profile/UserStatus")) { bearerAuth(token) }
        }

        suspend fun userProfile(mrp: MainRequestParameters, token: String): Result<UserProfile> = handleResponse {
            httpClient.get(mrp.url("Profile/UserProfile")) { bearerAuth(token) }
        }

        /**
         * A PUT with id in the path; the result is Unit, so the reply body is not decoded.
         */
        suspend fun updateUserProfile(mrp: MainRequestParameters, token: String, id: String, userProfile: UserProfile): Result<Unit> = handleResponse {
            httpClient.put(mrp.url("Profile/UpdateUserProfile/$id")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(userProfile)
            }
        }

        suspend fun changePassword(mrp: MainRequestParameters, token: String, data: ChangePasswordData): Result<ChangePasswordDataResult> = handleResponse {
            httpClient.post(mrp.url("Profile/ChangePassword")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(data)
            }
        }

        /**
         * Like updateUserProfile, a PUT keyed by the id in the path whose reply body is ignored.
         */
        suspend fun changeSecurityQuestion(mrp: MainRequestParameters, token: String, userPropertyId: String, data: ChangeSecurityQuestionParameter): Result<Unit> = handleResponse {
            httpClient.put(mrp.url("Profile/ChangeSecurityQuestion/$userPropertyId")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(data)
            }
        }

        suspend fun changeUserName(mrp: MainRequestParameters, token: String, data: ChangeUserNameData): Result<ChangeUserNameResult> = handleResponse {
            httpClient.post(mrp.url("Profile/ChangeUserName")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(data)
            }
        }

        suspend fun deleteUserProfile(mrp: MainRequestParameters, token: String, name: String, password: String): Result<DeleteUserProfileResponse> = handleResponse {
            httpClient.post(mrp.url("Profile/DeleteUserProfile")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                // The body combines the given name and password with mrp.client.
                setBody(ProfileDeleteUserProfilePayload(name, password, mrp.client))
            }
        }

        suspend fun createIdVerificationSession(mrp: MainRequestParameters, token: String, data: CreateSessionData): Result<CreateSessionResult> = handleResponse {
            httpClient.post(mrp.url("Profile/CreateIdVerificationSession")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(data)
            }
        }

        /**
         * The numeric session id becomes the last path segment.
         */
        suspend fun idVerificationSessionInfo(mrp: MainRequestParameters, token: String, sessionId: Long): Result<IdVerificationSessionInfo> = handleResponse {
            httpClient.get(mrp.url("Profile/IdVerificationSessionInfo/$sessionId")) { bearerAuth(token) }
        }

        /**
         * The reply must be a JSON array; an object body is checked for an error payload and, if
         * it has none, fails to decode.
         */
        suspend fun idVerificationSessionInfos(mrp: MainRequestParameters, token: String): Result<List<IdVerificationSessionInfo>> = handleResponse {
            httpClient.get(mrp.url("Profile/IdVerificationSessionInfos")) { bearerAuth(token) }
        }
    }

    object Payment {
        suspend fun pairingKeys(mrp: MainRequestParameters, token: String): Result<List<PairingKey>> = handleResponse {
            httpClient.get(mrp.url("Payment/PairingKeys")) { bearerAuth(token) }
        }

        suspend fun getPaymentAgreement(mrp: MainRequestParameters, token: String, pairingKey: String): Result<PaymentAgreement> = handleResponse {
            httpClient.post(mrp.url("Payment/GetPaymentAgreement")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(PaymentGetPaymentAgreementPayload(pairingKey))
            }
        }

        suspend fun userPaymentProviders(mrp: MainRequestParameters, token: String): Result<List<UserPaymentProvider>> = handleResponse {
            httpClient.get(mrp.url("Payment/UserPaymentProviders")) { bearerAuth(token) }
        }

        /**
         * Decodes the wrapper response and returns only its paymentData, which may be null on
         * success.
         */
        suspend fun getPaymentData(mrp: MainRequestParameters, token: String): Result<PaymentData?> = handleResponse<PaymentGetPaymentDataResponse> {
            httpClient.get(mrp.url("Payment/GetPaymentData")) { bearerAuth(token) }
        }.map { it.paymentData }

        /**
         * A POST without a body, with the provider name in the path; the wrapper is converted by
         * its getPaymentUpdateResponse().
         */
        suspend fun updatePaymentData(mrp: MainRequestParameters, token: String, providerName: String): Result<PaymentUpdateResponse> = handleResponse<PaymentUpdateDataResponse> {
            httpClient.post(mrp.url("Payment/UpdatePaymentData/$providerName")) { bearerAuth(token) }
        }.map { it.getPaymentUpdateResponse() }

        /**
         * Sends the provider name and subject id as JSON and returns only the wrapper's
         * paymentUpdateConfirmResponse.
         */
        suspend fun confirmPaymentProvider(mrp: MainRequestParameters, token: String, providerName: String, subjectId: String): Result<PaymentUpdateConfirmResponse> = handleResponse<PaymentConfirmPaymentProviderResponse> {
            httpClient.post(mrp.url("Payment/ConfirmPaymentProvider")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(PaymentConfirmPaymentProviderPayload(providerName, subjectId))
            }
        }.map { it.paymentUpdateConfirmResponse }
    }

    object BookingOnDemand {
        suspend fun get(mrp: MainRequestParameters, token: String, minDate: String): Result<List<BookingOnDemandTrip>> = handleResponse {
            httpClient.get(mrp.url("BookingOnDemand/Get")) {
                bearerAuth(token)
                // minDate is sent as a query parameter exactly as given; no date formatting
                // happens here.
                parameter("minDate", minDate)
            }
        }

        /**
         * The trip is posted as JSON, and the backend's version of the trip is decoded from the
         * reply.
         */
        suspend fun add(mrp: MainRequestParameters, token: String, trip: BookingOnDemandTrip): Result<BookingOnDemandTrip> = handleResponse {
            httpClient.post(mrp.url("BookingOnDemand/Add")) {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                setBody(trip)
            }
        }

        /**
         * A DELETE with the trip id in the path; the reply body is ignored.
         */
        suspend fun delete(mrp: MainRequestParameters, token: String, tripId: String): Result<Unit> = handleResponse {
            httpClient.delete(mrp.url("BookingOnDemand/Delete/$tripId")) { bearerAuth(token) }
        }
    }
}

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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import java.io.IOException
import kotlinx.serialization.ExperimentalSerializationApi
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
import net.belteria.personalization.data.PersonalizationError
import net.belteria.personalization.data.PersonalizationErrorCodes
import net.belteria.personalization.util.error

/**
 * Runs the request and maps every outcome to a Result; no exception escapes except cancellation of
 * the caller through Throwable, which is also caught.
 */
private suspend inline fun <reified T> handleResponse(block: () -> HttpResponse): Result<T> {
    return try {
        val response = block()
        val data = response.bodyAsText()

        // An error payload in the body takes precedence over the regular content
        runCatching {
            // A body that is not an error payload fails to decode here and is ignored by
            // runCatching, so normal content falls through.
            val errorResponse = httpJson.decodeFromString(HTTP.ErrorResponse.serializer().nullable, data)
            val error = errorResponse?.error
            if (error != null) {
                // Non-local return from the inline function: the error wins even when the status
                // is 2xx.
                return Result.error(PersonalizationError(error.messageId, error.message))
            }
        }

        // Unit responses skip decoding, so an empty body does not raise SerializationException.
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
        // A message maps to an internal error; a message-less throwable falls back to the unknown
        // personalization code.
        e.message?.let {
            Result.error(CommonError(CommonErrorCodes.InternalError.code, it))
        } ?: run {
            Result.error(PersonalizationError(PersonalizationErrorCodes.UnknownPersonalizationError.code, ""))
        }
    }
}

/**
 * Must be set before httpClient is first touched, because DefaultRequest reads it when the client
 * is built.
 */
lateinit var context: Context

val belteriaLogger: BelteriaLogger by lazy {
    BelteriaLogging.logger("Ktor")
}

@OptIn(ExperimentalSerializationApi::class)
val httpJson = Json {
    ignoreUnknownKeys = true
    // Properties left at their default values are omitted from request bodies.
    encodeDefaults = false

    // Capitalize the first letter of each key unless the class is marked with @LowerCaseAPI
    namingStrategy = object : JsonNamingStrategy {
        override fun serialNameForJson(
            descriptor: SerialDescriptor,
            elementIndex: Int,
            serialName: String,
        ): String {

            var newName = serialName
            if (descriptor.annotations.none { it is LowerCaseAPI }
                && serialName.isNotEmpty()) {
                // Example: "userId" becomes "UserId"; only the first character changes.
                newName = "${serialName.first().uppercaseChar()}${serialName.substring(1)}"
            }

            return newName
        }
    }
}

/**
 * Built on first access of this top-level property, so context must be initialised by then.
 */
val httpClient = HttpClient {
    expectSuccess = true

    install(Logging) {
        logger = object : Logger {
            override fun log(message: String) {
                belteriaLogger.debug { message }
            }
        }
        // ALL also logs headers and bodies at debug level.
        level = LogLevel.ALL
    }

    install(ContentNegotiation) {
        json(httpJson)
    }

    install(DefaultRequest) {
        val deviceInfo = DeviceInfo(context)
        userAgent("net.belteria.personalization/2.1.12 ${deviceInfo.appIdentifier}/${deviceInfo.appVersion}")
        headers.append("x-belteria-api", "2.0")
    }
}

package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.json
import net.belteria.common.http.HTTPMethod
import net.belteria.common.logger.Logging
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * One exchange with the CiCo backend: [payload] goes to [endPoint] as JSON, the answer is decoded
 * as [R]. [send] makes it.
 */
abstract class CiCoRequest<P, R : CiCoRequest.Response>(val payload: P? = null) {
    abstract val endPoint: String
    abstract val httpMethod: HTTPMethod
    abstract val logTag: String
    abstract val payloadSerializer: KSerializer<P>?
    abstract val responseSerializer: KSerializer<R>

    open fun baseUrlForConfiguration(config: Configuration): String = config.baseUrl.trim('/')

    interface Response {
        val error: ResponseError?
    }

    /** Sends the request with the bearer [token]; throws [RequestException] when it fails. */
    fun send(config: Configuration, token: String?): R {
        // payloadSerializer must be set whenever payload is non-null, otherwise !! throws.
        val body = payload?.let { json.encodeToString(payloadSerializer!!, it) }
        val answer = exchange(baseUrlForConfiguration(config) + endPoint, httpMethod, body, token, logTag)
        // An empty 2xx body arrives as "{}", so R must decode from it. Keys unknown to R are
        // ignored.
        return json.decodeFromString(responseSerializer, answer)
    }

    companion object {
        private val logger = Logging.logger("CiCoRequest")

        /** The body of a 2xx answer to [method] [url]; the [body], if any, is sent as JSON. */
        internal fun exchange(url: String, method: HTTPMethod, body: String?, token: String?, logTag: String): String {
            // Only the method and URL are logged, never the body or the token.
            logger.debug(logTag) { "${method.name} $url" }
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method.name
                // Timeouts are in milliseconds (15 s to connect, 30 s to read). A timeout throws
                // SocketTimeoutException, an IOException that is not a RequestException.
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.setRequestProperty("Accept", "application/json")
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    // The body is written as UTF-8 before responseCode is read; responseCode
                    // completes the request.
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                // Network failures throw here as plain IOExceptions.
                val status = connection.responseCode
                // Answers of 400 and above only have an errorStream, which may be null; then the
                // text is empty.
                val text = (if (status < 400) connection.inputStream else connection.errorStream)
                    ?.use { it.readBytes().decodeToString() }.orEmpty()
                // Answers outside 2xx but below 400, such as 304, are thrown too.
                if (status !in 200..299) {
                    // A non-JSON error body or a missing "Error" key gives a null error, not a
                    // parse failure.
                    val error = runCatching { json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                    throw RequestException(status, error)
                }
                // An empty 2xx answer, such as a 204, becomes "{}".
                return text.ifEmpty { "{}" }
            } finally {
                // The connection is released on every path, including throws.
                connection.disconnect()
            }
        }
    }

    /**
     * The backend wraps its error in the key "Error".
     */
    @Serializable
    private class ErrorBody(@SerialName("Error") val error: ResponseError? = null)
}

/** The error the backend sends, as `{"Error": {…}}`. */
@Serializable
data class ResponseError(
    @SerialName("Subject") val subject: String = "",
    @SerialName("Message") val message: String = "",
    @SerialName("MessageID") val messageID: Int = -1,
)

/** A request the backend answered with an error [status] (and maybe its [error]). */
class RequestException(val status: Int, val error: ResponseError?) :
    IOException("HTTP $status${error?.let { ": ${it.message}" } ?: ""}")

/*
 * Declares the HTTP method choice, aliases for Ktor's URL and parameter builders, and Base64
 * decoding through the JDK decoder.
 */
package net.belteria.common.http

enum class HTTPMethod {
    GET, POST
}

typealias URLBuilder = io.ktor.http.URLBuilder
typealias ParametersBuilder = io.ktor.http.ParametersBuilder

object Base64 {
    fun decodeFromBase64(data: String): ByteArray = java.util.Base64.getDecoder().decode(data)
}

/*
 * Base for POST requests that carry a typed payload. A subclass supplies generateBody and
 * payloadSerializer. Each request call builds the body afresh and passes it to client.post,
 * together with the inherited response type, protocol and content type.
 */
package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class PostHttpRequest<PayloadType : Any, ResponseType : Any>(
    val payload: PayloadType
) :
    BelteriaHttpRequest<ResponseType>() {

    abstract fun generateBody(): Any

    protected abstract val payloadSerializer: KSerializer<PayloadType>

    /**
     * Path segments come from splitting on "/" and dropping empty pieces, so "a//b/" yields ["a",
     * "b"] and a null path yields no segments. Null maps are replaced by empty ones.
     */
    override suspend fun request(
        host: String,
        path: String?,
        queryParameters: Map<String, String>?,
        headers: Map<String, String>?,
        auth: BelteriaAuth
    ): BelteriaHttpResponse =
        client.post(
            host,
            generateBody(),
            httpResponseReturnType,
            httpProtocol,
            path?.split("/")?.filter { it.isNotEmpty() } ?: emptyList(),
            queryParameters ?: emptyMap(),
            headers ?: emptyMap(),
            auth,
            httpContentType
        )

    /**
     * This overload takes no path or query parameters. The URL is passed unchanged, and only
     * headers fall back to an empty map.
     */
    override suspend fun request(
        fullUrl: String,
        headers: Map<String, String>?,
        auth: BelteriaAuth
    ): BelteriaHttpResponse =
        client.post(
            fullUrl,
            generateBody(),
            httpResponseReturnType,
            headers ?: emptyMap(),
            auth,
            httpContentType
        )

}

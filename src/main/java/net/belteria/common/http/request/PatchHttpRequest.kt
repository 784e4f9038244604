/*
 * Base for PATCH requests that carry a typed payload. A subclass supplies the body through
 * generateBody and a serializer for its payload type. Both request overloads build that body again
 * on each call and pass it to client.patch, along with the inherited response type, protocol,
 * content type and the given auth.
 */
package net.belteria.common.http.request

import kotlinx.serialization.KSerializer
import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResponse

abstract class PatchHttpRequest<PayloadType : Any, ResultType : Any>( val payload: PayloadType) : BelteriaHttpRequest<ResultType>(){

  abstract fun generateBody(): Any

  protected abstract val payloadSerializer: KSerializer<PayloadType>

  /**
   * The path is split on "/" and empty pieces are dropped, so "/v1//items/" becomes ["v1",
   * "items"] and null becomes an empty list. Null query or header maps become empty maps.
   */
  override suspend fun request(host: String, path: String?, queryParameters: Map<String, String>?, headers: Map<String, String>?, auth: BelteriaAuth): BelteriaHttpResponse =
      client.patch(host, generateBody(), httpResponseReturnType, httpProtocol, path?.split("/")?.filter { it.isNotEmpty() } ?: emptyList(), queryParameters ?: emptyMap(), headers ?: emptyMap(), auth, httpContentType)

  override suspend fun request(fullUrl: String, headers: Map<String, String>?, auth: BelteriaAuth): BelteriaHttpResponse =
      client.patch(fullUrl, generateBody(), httpResponseReturnType, headers ?: emptyMap(), auth, httpContentType)

}

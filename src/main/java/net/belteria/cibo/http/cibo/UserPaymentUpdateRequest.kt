/*
 * Builds a POST request to a provider-specific customer update endpoint, sending an optional
 * client value and supplying kotlinx serializers that map the payload and the response fields to
 * their capitalized JSON names.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.HTTPMethod

class UserPaymentUpdateRequest(
	provider: String,
	payload: Payload?
) : CiCoRequest<UserPaymentUpdateRequest.Payload, UserPaymentUpdateRequest.Response>(
	payload ?: UserPaymentUpdateRequest.Payload()
) {
	@Serializable
	data class Response(
		@SerialName("RedirectUrl")
		val redirectUrl: String,
		@SerialName("UnknownPaymentProvider")
		val unknownPaymentProvider: Boolean,
		@SerialName("SubjectId")
		val subjectId: String?,
		@SerialName("Success")
		val success: Boolean
	) : CiCoRequest.Response {
		override var error: ResponseError? = null
	}

	@Serializable
	data class Payload(
		@SerialName("Client")
		val client: String? = null
	)

	override val logTag: String
		get() = "UserPaymentUpdateRequest"

	override val httpMethod: HTTPMethod
		get() = HTTPMethod.POST

	/**
	 * Fixed at construction: provider "abc" gives "/Customer/Update/abc".
	 */
	override val endPoint: String = "/Customer/Update/${provider}"

	override val payloadSerializer: KSerializer<Payload>
		get() = Payload.serializer()

	override val responseSerializer: KSerializer<Response>
		get() = Response.serializer()
}

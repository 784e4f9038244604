/*
 * Describes a POST that sends a tracking Bundle unchanged, using the Bundle's own serializer as
 * the payload format. The reply holds a numeric return code and an optional error, and the host
 * comes from the configuration's tracking URL.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.http.HTTPMethod
import net.belteria.tracking.Bundle

class TrackingBundleRequest(bundle: Bundle) : CiCoRequest<Bundle, TrackingBundleRequest.Response>(bundle) {

    /**
     * returnCode defaults to 0 when the key is absent, so such a reply reads the same as one that
     * reports 0.
     */
    @Serializable
    data class Response(
            @SerialName("ReturnCode") val returnCode: Int = 0,
            @SerialName("Error") override val error: ResponseError? = null
    ) : CiCoRequest.Response

    override val logTag: String = "TrackingBundleRequest"
    override val endPoint: String = "/App/TrackingBundle"
    override val httpMethod: HTTPMethod = HTTPMethod.POST

    override val payloadSerializer: KSerializer<Bundle> get() = Bundle.serializer()
    override val responseSerializer: KSerializer<Response> get() = Response.serializer()

    // Tracking bundles go to the configured tracking URL rather than the default base URL.
    override fun baseUrlForConfiguration(config: Configuration): String = config.trackingUrl.trim('/')
}

/*
 * Serializable response holding a single return code.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object TrackingBundle {
    /**
     * A missing ReturnCode decodes as 0.
     */
    @Serializable
    data class Response(
        @SerialName("ReturnCode")
        val returnCode: Int = 0,
    )
}

/*
 * These are kotlinx.serialization models for an attribute list: Payload holds one usage number,
 * and Response decodes a list of attributes; @SerialName maps the capitalized JSON field names.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object AttributeList {

    @Serializable
    data class Payload(
        @SerialName("Usage")
        val usage: Int
    )

    @Serializable
    data class Response(
        @SerialName("Attributes")
        val attributes: List<Attribute>
    ) {
        /**
         * Each attribute has its own usage number, alongside its id, key and description.
         */
        @Serializable
        data class Attribute(
            @SerialName("Id")
            val id: Int,

            @SerialName("Key")
            val key: String,

            @SerialName("Description")
            val description: String,

            @SerialName("Usage")
            val usage: Int
        )
    }

}

/*
 * Describes an identity verification session and converts it to and from JSON with the shared
 * personalization parser, so both directions use the same format settings.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * lastModified is written and read through ISO8601DateTimeSerializer. submittedDocumentType may be
 * null. fromJson returns null when any decoding step fails.
 */
@Serializable
data class IdVerificationSessionInfo(
    val id: Long,
    val sessionStatus: String,
    val documentType: String,
    val submittedDocumentType: String?,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val lastModified: DateTime,
) {
    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)
    companion object {
        fun fromJson(str: String) = runCatching { jsonPersonalizationParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}

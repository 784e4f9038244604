package net.belteria.efa.http

import kotlinx.serialization.Serializable

/**
 * What every answer of the journey planner carries besides its own content.
 */
interface EFAResponse {
    /**
     * Null when the server sent none.
     */
    val error: EFAError?
    val serverInfo: EFAServerInfo?
    val systemMessages: List<EFASystemMessage>
    val version: String
}

/**
 * Every field has a default, so a missing key decodes to null instead of failing.
 */
@Serializable
data class EFAError(
    val message: String? = null,
)

@Serializable
data class EFAServerInfo(
    val serverID: String? = null,
)

@Serializable
data class EFASystemMessage(
    val type: String? = null,
    val module: String? = null,
    val code: Int? = null,
    val text: String? = null,
)

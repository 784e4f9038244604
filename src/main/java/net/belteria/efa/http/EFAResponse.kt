package net.belteria.efa.http

import kotlinx.serialization.Serializable

/** What every EFA JSON answer carries besides its payload. */
interface EFAResponse {
    val error: EFAError?
    val serverInfo: EFAServerInfo?
    val systemMessages: List<EFASystemMessage>
    val version: String
}

@Serializable
data class EFAError(
    val code: Int? = null,
    val message: String? = null,
)

@Serializable
data class EFAServerInfo(
    val controllerVersion: String? = null,
    val serverID: String? = null,
)

@Serializable
data class EFASystemMessage(
    val type: String? = null,
    val module: String? = null,
    val code: Int? = null,
    val text: String? = null,
)

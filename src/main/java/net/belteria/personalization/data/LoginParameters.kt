/*
 * Turns a client ID and token result parameters into JSON text, writing the ID under the key
 * "clientID".
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class LoginParameters(
    @SerialName("clientID") val clientId: String,
    val tokenResultParameters: TokenResultParameters
) {

    companion object

    fun toJson() : String {
        // Encodes with the default Json instance, so its settings, not the shared personalization
        // parser's, govern the output.
        return Json.encodeToString(this)
    }
}

/*
 * Describes a server connection by key, protocol, host, port, path and optional credentials, and
 * builds one from JSON through the shared parser or from an http(s) URL.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonCommonParser

@Serializable
class EFA(
    val key: String,
    val protocol: String,
    val host: String,
    val path: String,
    val port: Int = 0,
    val usename: String? = null,
    val password: String? = null
) {
    var xmlEncoding: String = "8859-1"
    var urlEncoding: String = "8859-1"
    var timeZone: String = ""

    fun toJson(): String = jsonCommonParser.encodeToString(serializer(), this)

    companion object {
        // Any decoding failure yields null instead of an exception.
        fun fromJson(str: String): EFA? = try {
            jsonCommonParser.decodeFromString(serializer(), str)
        } catch (e: Throwable) {
            null
        }

        // protocol://[user:password@]host[:port][/path]
        fun fromUrl(url: String, key: String): EFA? {
            Regex("(https?)://((\\w+):(\\w+)@)?([\\w.-]+)(:(\\d+))?(/.*)?").matchEntire(url)?.let { result ->
                return EFA(
                    key = key,
                    protocol = result.groups[1]?.value ?: return null,
                    usename = result.groups[3]?.value,
                    password = result.groups[4]?.value,
                    host = result.groups[5]?.value ?: return null,
                    port = result.groups[7]?.value?.toInt() ?: 0,
                    path = result.groups[8]?.value?.trimEnd('/') ?: "/"
                )
            }
            // URLs the pattern rejects, such as ftp ones, return null.
            return null
        }
    }
}

/*
 * Holds an information message as kotlinx.serialization data classes: provider, version, priority,
 * timestamps, link texts and the lines, places and stops it affects. Every field is nullable with
 * a null default except InfoLink.properties, so an InfoLink missing that key fails to decode.
 */
package net.belteria.efa.model

import kotlinx.serialization.Serializable

@Serializable
data class Info(
    val type: String? = null,
    val providerCode: String? = null,
    val id: String? = null,
    val version: Long? = null,
    val priority: String? = null,
    val blockingType: String? = null,
    val timestamps: Timestamps? = null,
    val infoLinks: List<InfoLink>? = null,
    val affected: Affected? = null
) {
    /**
     * Prints only id and type instead of the generated form listing all nine properties, so nested
     * links and lists stay out of logs.
     */
    override fun toString(): String = "Info(id=$id, type=$type)"

    /**
     * Reached through InfoLink.additionalLinks; any absent key decodes to null.
     */
    @Serializable
    data class AdditionalLink(
        val id: String? = null,
        val urlText: String? = null,
        val url: String? = null,
        val subtitle: String? = null,
        val type: String? = null,
        val path: String? = null,
        val fileName: String? = null,
        val virtPath: String? = null,
        val linkText: String? = null,
        val linkTarget: String? = null,
        val size: Long? = null
    )

    /**
     * Null lists mean the key was missing, which differs from an empty list.
     */
    @Serializable
    data class Affected(
        val lines: List<Transportation>? = null,
        val places: List<Location>? = null,
        val stops: List<Location>? = null
    )

    @Serializable
    data class InfoLink(
        val language: String? = null,
        val urlText: String? = null,
        val url: String? = null,
        val content: String? = null,
        val subtitle: String? = null,
        val title: String? = null,
        val additionalText: String? = null,
        val htmlText: String? = null,
        val wapText: String? = null,
        val smsText: String? = null,
        val speechText: String? = null,
        val attachments: String? = null,
        val image: String? = null,
        val internalNotes: String? = null,
        val additionalLinks: List<AdditionalLink>? = null,
        val properties: Properties
    ) {
        /**
         * Repeats several InfoLink and Info field names, but nothing here copies between them;
         * incidentDateTime stays an unparsed String.
         */
        @Serializable
        data class Properties(
            val publisher: String?=null,
            val infoType: String?=null,
            val incidentDateTime: String?=null,
            val providerCode: String?=null,
            val htmlText: String?=null,
            val speechText: String?=null,
            val smsText: String?=null,
            val wapText: String?=null,
            val subnet: String?=null
        )
    }
}

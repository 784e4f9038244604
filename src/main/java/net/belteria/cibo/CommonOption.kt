package net.belteria.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A key/value option of a check-in or ticket, as the app hands it in. */
@Serializable
data class CommonOption(val key: String, val value: String)

/** Reads and writes options in the server's shape, `[{"Key": …, "Value": …}]`; entries may be null. */
object CommonOptionServerSerializer : KSerializer<List<CommonOption?>> {
    /**
     * Entries are nullable, so a null entry stays null both ways.
     */
    private val server = ListSerializer(net.belteria.cibo.http.models.CommonOption.serializer().nullable)
    /**
     * The server's descriptor, so the format sees the `[{"Key", "Value"}]` shape.
     */
    override val descriptor = server.descriptor

    override fun serialize(encoder: Encoder, value: List<CommonOption?>) = encoder.encodeSerializableValue(
        server, value.map { it?.let { net.belteria.cibo.http.models.CommonOption(it.key, it.value) } }
    )

    override fun deserialize(decoder: Decoder): List<CommonOption?> =
        decoder.decodeSerializableValue(server).map { it?.let { CommonOption(it.key, it.value) } }
}
